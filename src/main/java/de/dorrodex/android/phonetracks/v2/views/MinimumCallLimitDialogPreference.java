/*
 * Shows a single-choice list of minimum call lengths in a preference dialog and pre-selects the
 * stored value. When the dialog is confirmed, it saves the chosen entry's value string. Labels and
 * values come from two parallel resource arrays loaded at construction, so a list position picks
 * the matching value.
 */
package de.dorrodex.android.phonetracks.v2.views;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import de.dorrodex.android.phonetracks.R;

import java.util.Arrays;

public class MinimumCallLimitDialogPreference extends DialogPreference {

    private String[] mEntries;
    /**
     * Parallel to mEntries by index. The persisted preference is one of these strings.
     */
    private String[] mEntryValues;
    private ListView mListView;

    public MinimumCallLimitDialogPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    public MinimumCallLimitDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    private void init() {
        mEntries = getContext().getResources().getStringArray(R.array.v2_min_call_length_entries);
        mEntryValues = getContext().getResources().getStringArray(R.array.v2_min_call_length_entry_values);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        mListView = (ListView) view.findViewById(R.id.list);
        mListView.setAdapter(ArrayAdapter.createFromResource(getContext(), R.array.v2_min_call_length_entries, android.R.layout.simple_list_item_single_choice));
        // The value is read under the fixed key call_length_limit, with a default of 120.
        // persistString writes under this preference's own key, which must be call_length_limit
        // for a saved choice to be pre-selected.
        String currentValue = getSharedPreferences().getString("call_length_limit", "120");
        // A stored value that is not in mEntryValues gives -1, so nothing is checked.
        int position = Arrays.asList(mEntryValues).indexOf(currentValue);
        if(position != -1) mListView.setItemChecked(position, true);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if(positiveResult) {
            int checkedPosition = mListView.getCheckedItemPosition();
            // If nothing is checked, pressing OK leaves the stored value unchanged.
            if(checkedPosition != ListView.INVALID_POSITION) {
                persistString(mEntryValues[checkedPosition]);
            }
        }
    }
}
