// Stand-in for the device's contacts provider (authority com.android.contacts): contacts, their
// phone numbers, emails and photos from the seed's "contact" lines.
package device;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Unlike the device's contacts provider, which accepts inserts, updates and deletes, this one
 * takes no writes: it keeps the base class's insert, update and delete, which give null and 0 and
 * leave the tables as seeded.
 */
public class ContactsProvider extends SeedProvider {

    private static final int PHONES = 1, EMAILS = 2, LOOKUP = 3, LOOKUP_ID = 4, CONTACT = 5, CONTACT_PHOTO = 6;
    private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        matcher.addURI("com.android.contacts", "data/phones", PHONES);
        matcher.addURI("com.android.contacts", "data/emails", EMAILS);
        matcher.addURI("com.android.contacts", "contacts/lookup/*", LOOKUP);
        matcher.addURI("com.android.contacts", "contacts/lookup/*/#", LOOKUP_ID);
        matcher.addURI("com.android.contacts", "contacts/#", CONTACT);
        matcher.addURI("com.android.contacts", "contacts/#/photo", CONTACT_PHOTO);
    }

    // Seed line: contact|<lookup key>|<display name>|<numbers>|<emails>|<photo yes/no>
    @Override
    protected void load(long now) {
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, lookup TEXT NOT NULL UNIQUE, "
                + "display_name TEXT, photo_id INTEGER)");
        // Phone and email rows hold only data1, so device columns such as the number type in data2
        // do not exist here, and asking for them makes the query fail.
        for (String kind : new String[] {"phone", "email"}) {
            db.execSQL("CREATE TABLE " + kind + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER NOT NULL, data1 TEXT)");
            db.execSQL("CREATE VIEW " + kind + "s AS SELECT d._id AS _id, d.contact_id AS contact_id, c.lookup AS lookup, "
                    + "c.display_name AS display_name, c.photo_id AS photo_id, d.data1 AS data1 "
                    + "FROM " + kind + " d JOIN raw_contacts c ON c._id = d.contact_id");
        }
        db.execSQL("CREATE TABLE photo (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER NOT NULL, data15 BLOB)");
        db.execSQL("CREATE VIEW contacts AS SELECT c._id AS _id, c.lookup AS lookup, c.display_name AS display_name, "
                + "EXISTS (SELECT 1 FROM phone p WHERE p.contact_id = c._id) AS has_phone_number, c.photo_id AS photo_id "
                + "FROM raw_contacts c");
        // Every contact whose seed says yes gets this same 96-pixel image of one colour, where a
        // device stores each contact's own picture.
        byte[] png = solidPng(96, 0x3F7FBF);
        for (String[] f : seed("contact")) {
            ContentValues contact = new ContentValues();
            contact.put("lookup", f[1]);
            contact.put("display_name", f[2]);
            long id = db.insertOrThrow("raw_contacts", null, contact);
            for (String number : list(f[3])) insertRow("phone", id, "data1", number);
            for (String email : list(f[4])) insertRow("email", id, "data1", email);
            if (f[5].equalsIgnoreCase("yes")) {
                ContentValues photo = new ContentValues();
                photo.put("photo_id", insertRow("photo", id, "data15", png));
                db.update("raw_contacts", photo, "_id = ?", new String[] {String.valueOf(id)});
            }
        }
    }

    private long insertRow(String table, long contactId, String column, Object value) {
        ContentValues values = new ContentValues();
        values.put("contact_id", contactId);
        if (value instanceof byte[]) values.put(column, (byte[]) value);
        else values.put(column, (String) value);
        return db.insertOrThrow(table, null, values);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (matcher.match(uri)) {
            case PHONES:
                return db.query("phones", projection, selection, selectionArgs, null, null, sortOrder == null ? "_id" : sortOrder);
            case EMAILS:
                return db.query("emails", projection, selection, selectionArgs, null, null, sortOrder == null ? "_id" : sortOrder);
            case LOOKUP:
            case LOOKUP_ID:
                // The lookup key decides; a trailing contact id is only a hint, as on a device.
                return db.query("contacts", projection, where("lookup = ?", selection),
                        args(selectionArgs, uri.getPathSegments().get(2)), null, null, sortOrder);
            case CONTACT:
                return db.query("contacts", projection, where("_id = ?", selection),
                        args(selectionArgs, uri.getPathSegments().get(1)), null, null, sortOrder);
            case CONTACT_PHOTO:
                return db.query("photo", projection, where("contact_id = ?", selection),
                        args(selectionArgs, uri.getPathSegments().get(1)), null, null, sortOrder);
            default:
                throw new IllegalArgumentException("Unknown contacts URI " + uri);
        }
    }

    /** A size x size PNG of one RGB colour, written by hand so it needs no graphics library. */
    static byte[] solidPng(int size, int rgb) {
        try {
            ByteArrayOutputStream pixels = new ByteArrayOutputStream();
            DeflaterOutputStream zip = new DeflaterOutputStream(pixels);
            for (int y = 0; y < size; y++) {
                zip.write(0); // filter type "none" for each scanline
                for (int x = 0; x < size; x++) {
                    zip.write(rgb >> 16);
                    zip.write(rgb >> 8);
                    zip.write(rgb);
                }
            }
            zip.close();
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream ihdr = new DataOutputStream(header);
            ihdr.writeInt(size);
            ihdr.writeInt(size);
            ihdr.write(new byte[] {8, 2, 0, 0, 0}); // 8 bits, truecolour, deflate, no filter, no interlace
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(png, "IHDR", header.toByteArray());
            chunk(png, "IDAT", pixels.toByteArray());
            chunk(png, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        DataOutputStream out = new DataOutputStream(png);
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("US-ASCII"));
        crc.update(data);
        out.writeInt(data.length);
        out.writeBytes(type);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }
}
