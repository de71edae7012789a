// Base of the device stand-in's content providers (contacts, call log, calendar): each keeps an
// in-memory SQLite database filled in onCreate from the seed file device-seed.txt.
package device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public abstract class SeedProvider extends ContentProvider {

    protected static final long HOUR = 60L * 60 * 1000;
    protected static final long DAY = 24 * HOUR;

    protected SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        load(System.currentTimeMillis());
        return true;
    }

    /** Creates the tables and fills them; seed times are relative to now, the moment of loading. */
    protected abstract void load(long now);

    /** The seed lines of one kind, split at '|' into fields (the kind itself is field 0). */
    protected List<String[]> seed(String kind) {
        List<String[]> lines = new ArrayList<String[]>();
        InputStream in = getClass().getClassLoader().getResourceAsStream("device-seed.txt");
        if (in == null) throw new IllegalStateException("device-seed.txt is not on the classpath");
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try {
                for (String line; (line = reader.readLine()) != null; ) {
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("#")) continue;
                    String[] fields = line.split("\\|", -1);
                    for (int i = 0; i < fields.length; i++) fields[i] = fields[i].trim();
                    if (fields[0].equals(kind)) lines.add(fields);
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read device-seed.txt", e);
        }
        return lines;
    }

    /** Comma-separated seed field as a list; an empty field gives an empty list. */
    protected static List<String> list(String field) {
        List<String> items = new ArrayList<String>();
        for (String item : field.split(",")) if (!item.trim().isEmpty()) items.add(item.trim());
        return items;
    }

    /** The provider's own condition joined with the caller's selection, if any. */
    protected static String where(String own, String selection) {
        return selection == null || selection.isEmpty() ? own : own + " AND (" + selection + ")";
    }

    /** The provider's own arguments followed by the caller's. */
    protected static String[] args(String[] selectionArgs, String... own) {
        if (selectionArgs == null) return own;
        String[] all = new String[own.length + selectionArgs.length];
        System.arraycopy(own, 0, all, 0, own.length);
        System.arraycopy(selectionArgs, 0, all, own.length, selectionArgs.length);
        return all;
    }

    /**
     * Every URI gives a null type; device providers return a MIME type.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Unless overridden, inserts, deletes and updates change nothing and report null or 0; device
     * providers apply them.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
