package de.dorrodex.android.phonetracks;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import de.dorrodex.android.phonetracks.bean.Note;
import de.dorrodex.android.phonetracks.helper.Helper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * Provide views for a {@link android.widget.ListView} to display all notes for a given contact
 * The note at position 0 is the first note and is shown on multiple lines,
 * the other notes on a single line
 */
class NotesAdapter extends CursorAdapter {

    public NotesAdapter(Context context, Cursor c) {
        super(context, c);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = LayoutInflater.from(context).inflate(R.layout.notes_item, parent, false);
        v.setTag(new ViewHolder(v, context));
        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        Note note = createFromCursor(cursor);
        // Strips the year and its surrounding separators from the locale's date pattern. For
        // example, "MMM d, yyyy" becomes "MMM d".
        SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getDateInstance();
        sdf.applyPattern(sdf.toPattern().replaceAll("[^\\w]*y+[^\\w]*", ""));
        //Set note
        holder.note.setText(note.getNote());
        //Set timestamp
        holder.timestamp.setText(sdf.format(note.getTimestamp()));
        //If the provided cursor's position is 0 -> It's the first note
        if (cursor.getPosition() == 0) {
            holder.note.setSingleLine(false);
        } else {
            holder.note.setSingleLine(true);
        }
    }

    /**
     * Create the model by providing the columns it needs
     */
    private Note createFromCursor(Cursor c) {
        Note n = new Note();
        n.setId(c.getLong(c.getColumnIndex(BaseColumns._ID)));
        // The cursor has to supply the _id, note, phone_number and timestamp columns, or
        // getColumnIndex returns -1.
        n.setNote(c.getString(c.getColumnIndex("note")));
        n.setPhoneNumber(c.getString(c.getColumnIndex("phone_number")));
        n.setTimestamp(c.getLong(c.getColumnIndex("timestamp")));
        return n;
    }

    /**
     * View holder pattern
     * Holds the views that will be displayed
     */
    private class ViewHolder {

        public TextView note;
        public TextView timestamp;

        /**
         * The typeface is applied once, when the row view is created, not on every bind.
         */
        public ViewHolder(View v, Context c) {
            note = (TextView) v.findViewById(R.id.note);
            timestamp = (TextView) v.findViewById(R.id.timestamp);
            Helper.setupTypeface(c, false, note, timestamp);
        }
    }

}
