/*
 * Backs a list of friends with two lists: the full list passed in, and a filtered list that holds
 * what is shown. The count, item lookup and row views all read the filtered list, so each method
 * that changes the full list also refills or updates the filtered one and calls
 * notifyDataSetChanged. Each row shows the contact's name, a reminder state and icon, and a photo
 * loaded on a background thread. Tapping the alarm icon opens a dialog for setting a reminder
 * date.
 */
package de.dorrodex.android.phonetracks.v2.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import de.dorrodex.android.phonetracks.ContactInformation;
import de.dorrodex.android.phonetracks.R;
import de.dorrodex.android.phonetracks.bean.Friend;
import de.dorrodex.android.phonetracks.helper.Helper;
import de.dorrodex.android.phonetracks.v2.activities.MainActivity;
import de.dorrodex.android.phonetracks.v2.fragments.SetReminderDateDialogFragment;

import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class FriendAdapter extends ArrayAdapter<Friend> {

    /**
     * The same list object passed to the constructor, which the ArrayAdapter superclass also
     * holds, so changes made through super act on it too.
     */
    private List<Friend> mItems;
    /**
     * The rows actually displayed. It starts as a copy of the full list and is replaced by filter
     * results.
     */
    private List<Friend> mFilteredItems;
    /**
     * Created on the thread that constructs the adapter. Photo results are posted back through it
     * so that the ImageView is touched on that thread.
     */
    private Handler mHandler;
    private DateFormat mDateFormat;

    public FriendAdapter(Context context, List<Friend> items) {
        super(context, android.R.layout.simple_list_item_1, items);
        mDateFormat = new SimpleDateFormat(context.getString(R.string.dateformat_friendlist));
        mItems = items;
        mFilteredItems = new ArrayList<Friend>(items);
        mHandler = new Handler();
    }

    @Override
    public void sort(Comparator<? super Friend> comparator) {
        super.sort(comparator);
        // Sorting reorders the shared full list, and the filtered list is then rebuilt from it in
        // the new order. Any active filter is dropped as a result.
        mFilteredItems = new ArrayList<Friend>(mItems);
        notifyDataSetChanged();
    }

    @Override
    public void clear() {
        super.clear();
        mFilteredItems.clear();
        mItems.clear();
        notifyDataSetChanged();
    }

    @Override
    public void add(Friend object) {
        // Appends to both lists directly without calling super.add, so the new friend is visible
        // even while a filter is active.
        mItems.add(object);
        mFilteredItems.add(object);
        notifyDataSetChanged();
    }

    /**
     * Copies the given friends into the existing full list rather than replacing the reference, so
     * the list the superclass holds stays the same object.
     */
    public void setFriends(List<Friend> friends) {
        mItems.clear();
        mItems.addAll(friends);
        mFilteredItems.clear();
        mFilteredItems.addAll(friends);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mFilteredItems.size();
    }

    @Override
    public Friend getItem(int i) {
        return mFilteredItems.get(i);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(
                    CharSequence charSequence) {
                FilterResults results = new FilterResults();
                // A null or empty query gives back the full list itself. publishResults copies it
                // into the separate filtered list.
                if (charSequence == null || "".equals(charSequence)) {
                    results.values = mItems;
                    results.count = mItems.size();
                } else {
                    List<Friend> filteredList = new ArrayList<Friend>();
                    for (Friend f : mItems) {
                        ContactInformation contactInformation = ContactInformation.createFromFriend(getContext(), f);
                        // Case-insensitive substring match on the contact name looked up for each
                        // friend, so a query of "ann" matches "Joanna".
                        if (contactInformation.mName.toLowerCase().contains(charSequence.toString().toLowerCase())) {
                            filteredList.add(f);
                        }
                    }
                    results.count = filteredList.size();
                    results.values = filteredList;
                }
                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence charSequence,
                                          FilterResults filterResults) {
                // Runs on the main thread. It empties the shown list and refills it from the
                // results, so the filtered list never becomes the same object as the full list.
                mFilteredItems.clear();
                mFilteredItems.addAll((List<Friend>) filterResults.values);
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call, and convertView is not used.
        final View v = LayoutInflater.from(getContext()).inflate(R.layout.item_friend, parent, false);
        final Friend friend = getItem(position);
        final ContactInformation contactInformation = ContactInformation.createFromFriend(getContext(), friend);
        // The adapter's context must be an Activity here, or the cast throws.
        Helper.setupRobotoTypeface((Activity) getContext(), Helper.ROBOTO_FONT.ROBOTO_DEFAULT,
                (TextView) v.findViewById(R.id.reminder));
        Helper.setupRobotoTypeface((Activity) getContext(), Helper.ROBOTO_FONT.ROBOTO_LIGHT,
                (TextView) v.findViewById(R.id.name));
        ((TextView) v.findViewById(R.id.name)).setText(contactInformation.mName.toUpperCase());
        // 259200000 ms = three days after which a reminder counts as missed
        ((ImageView) v.findViewById(R.id.set_reminder)).setImageResource(
                friend.getNextReminder() > 0 && System.currentTimeMillis() - friend.getNextReminder() < 259200000L ?
                        R.drawable.ic_device_access_alarms : R.drawable.ic_device_access_alarms_faded);
        // A next-reminder value of 0 means no reminder is set. Otherwise the value is treated as
        // epoch milliseconds.
        if (friend.getNextReminder() == 0) {
            ((TextView) v.findViewById(R.id.reminder)).setText(R.string.reminder_not_set);
        } else {
            // A reminder more than three days in the past shows as missed. A future or recent one
            // shows its formatted date. For example, one set two days ago gives 172800000, which
            // is under the limit, so the date is shown.
            if (System.currentTimeMillis() - friend.getNextReminder() > 259200000L) {
                ((TextView) v.findViewById(R.id.reminder)).setText(R.string.reminder_missed);
            } else {
                ((TextView) v.findViewById(R.id.reminder)).setText(getContext().getString(R.string.all_set_call_reminder_hint, mDateFormat.format(friend.getNextReminder())));
            }
        }
        final ImageView imageView = (ImageView) v.findViewById(R.id.image);
        // The friend id is stored as a tag so the posted callback can check that this ImageView
        // still belongs to the same friend before setting the bitmap.
        imageView.setTag(friend.getId());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Decoding happens off the main thread. A null stream or an undecodable image
                    // leaves the default image in place, and any exception is only logged.
                    InputStream photoInputStream = Helper.getContactPhoto(getContext(), contactInformation.mLookupKey);
                    if (photoInputStream != null) {
                        final Bitmap bitmap = BitmapFactory.decodeStream(photoInputStream);
                        photoInputStream.close();
                        if (bitmap != null) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (friend.getId().equals(imageView.getTag())) {
                                        imageView.setImageBitmap(bitmap);
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    Log.e(getClass().getSimpleName(), "Error loading image", e);
                }
            }
        }).start();
        v.findViewById(R.id.set_reminder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SetReminderDateDialogFragment dialog = new SetReminderDateDialogFragment();
                Bundle args = new Bundle();
                // The dialog receives the friend's id under the "friend-id" argument key.
                args.putString("friend-id", friend.getId());
                dialog.setArguments(args);
                dialog.setOnDateTimeSetCallback(new SetReminderDateDialogFragment.OnDateTimeSetCallback() {
                    @Override
                    public void onDateTimeSet(long datetime) {
                        // When a date is chosen, the tabs are refreshed only if the context is a
                        // MainActivity.
                        if (getContext() instanceof MainActivity) {
                            ((MainActivity) getContext()).updateTabs(true);
                        }
                    }
                });
                // Shows the dialog with a fragment tag that includes the friend id, such as
                // "set-date:42".
                dialog.show(((MainActivity) getContext()).getSupportFragmentManager(), "set-date:" + friend.getId());
            }
        });
        return v;
    }
}
