/*
 * Builds a snapshot of one contact by combining the Android contacts provider, the call log and
 * the app's stored Friend record. Both factory methods run the same steps: query every phone row
 * for a lookup key; for each number, scan its call log for the newest long enough incoming or
 * outgoing call; turn that into whole days ago, which a later manual reset can replace; then
 * gather email addresses through the contact id. createFromLookupKey returns null when no phone
 * row matches, while createFromFriend always returns an object seeded from the Friend.
 */
package de.dorrodex.android.phonetracks;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.text.TextUtils;
import android.util.Log;

import com.codeslap.persistence.Persistence;
import com.codeslap.persistence.SqlAdapter;

import de.dorrodex.android.phonetracks.bean.Friend;
import de.dorrodex.android.phonetracks.helper.Helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ContactInformation {

    public String mLookupKey;

    public String mName;

    public String mPhotoId;

    /**
     * Whole days since the newest qualifying call on any of the contact's numbers, or
     * Integer.MAX_VALUE when there is none.
     */
    public Integer lastCall;

    /**
     * One entry per phone row in provider order; duplicates are kept.
     */
    public List<String> phoneNumbers;

    public List<String> emails;

    public Long snooze;

    public Long callFrequency;

    @Override
    public String toString() {
        return "ContactInformation [callFrequency=" + callFrequency + ", lastCall=" + lastCall + ", lookupKey=" +
                mLookupKey + ", name=" + mName + ", phoneNumbers=" + phoneNumbers + ", photoId=" + mPhotoId + ", " +
                "snooze=" + snooze + "]";
    }

    /**
     * Returns null when the contacts provider has no phone row for the key; snooze and
     * callFrequency stay null when no Friend row matches.
     */
    public static ContactInformation createFromLookupKey(Context context, String lookupKey) {
        ContactInformation t = new ContactInformation();
        t.mLookupKey = lookupKey;
        Cursor cursor = context
                .getContentResolver()
                .query(Phone.CONTENT_URI, null, Phone.LOOKUP_KEY + " = ?",
                        new String[] { t.mLookupKey }, null);
        if (cursor.moveToFirst()) {
            // The stored Friend is looked up by its lookupkey column so the contact's snooze, call
            // frequency and manual reset can be merged in.
            SqlAdapter adapter = Persistence.getAdapter(context, "db");
            Friend friend = adapter.findFirst(Friend.class, "lookupkey = ?", new String[] { lookupKey });
            if (friend != null) {
                t.snooze = friend.getSnooze();
                t.callFrequency = friend.getCallFrequency();
            }
            t.phoneNumbers = new ArrayList<String>();
            // Shared by all phone rows, so it holds the newest qualifying call across every number
            // seen so far, not just the current one.
            long latestMissedIncomingCallDate = 0;
            do {
                int nameColumn = cursor.getColumnIndex(Phone.DISPLAY_NAME);
                int numberColumn = cursor.getColumnIndex(Phone.NUMBER);
                t.mName = cursor.getString(nameColumn);
                String number = cursor.getString(numberColumn);
                t.phoneNumbers.add(number);
                Log.d(context.getPackageName(), "Querying call log for number " + number);
                Uri filterUri = Uri.withAppendedPath(CallLog.Calls.CONTENT_FILTER_URI, Uri.encode(number));
                Cursor callLog = context
                        .getContentResolver()
                        .query(filterUri,
                                new String[] { Calls.TYPE, Calls.DATE, Calls.NEW, Calls.DURATION },
                                null, null,
                                CallLog.Calls.DATE + " DESC");
                Log.d(context.getPackageName(), "Found " + callLog.getCount() + " calls");
                // Rows come newest first, so the first row that passes all checks is this number's
                // latest qualifying call and the loop stops there.
                while (callLog.moveToNext()) {
                    int duration = callLog.getInt(3);
                    // Calls.DURATION is in seconds; only calls strictly longer than the configured
                    // limit count.
                    if (duration > Helper.getCallLengthLimit(context)) {
                        // Only incoming and outgoing types count, so missed or rejected calls are
                        // skipped.
                        if ((callLog.getInt(0) == Calls.INCOMING_TYPE) || (callLog.getInt(0) == Calls.OUTGOING_TYPE)) {
                            // A call only wins if it is newer than one found for an earlier
                            // number; otherwise this number's rows are scanned to the end without
                            // a break.
                            if (callLog.getLong(1) > latestMissedIncomingCallDate) {
                                latestMissedIncomingCallDate = callLog.getLong(1);
                                break;
                            }
                        }
                    }
                }
                // Still zero means no qualifying call on any number so far.
                if (latestMissedIncomingCallDate == 0) {
                    t.lastCall = Integer.MAX_VALUE;
                } else {
                    Date date = new Date(latestMissedIncomingCallDate);
                    Date today = new Date();
                    // Integer division truncates, e.g. a call 90,000,000 ms ago gives 90000 s,
                    // 1500 min, 25 h, then 1 day.
                    int diff = (int) (((today.getTime() - date.getTime()) / 1000) / 60 / 60 / 24);
                    t.lastCall = diff;
                }
                if (t.lastCall == null) {
                    t.lastCall = Integer.MAX_VALUE;
                }
                Log.d("ContactInformation", "lastcall: " + t.lastCall);
                callLog.close();
                // The photo id comes from the first phone row where it is not null; later rows
                // cannot override it.
                if (t.mPhotoId == null) {
                    t.mPhotoId = cursor.getString(cursor.getColumnIndex(Phone.PHOTO_ID));
                }
                try {
                    // Any exception while reading the reset is logged, and lastCall keeps the
                    // call-log value.
                    long manualReset = friend.getManualReset();
                    long now = new Date().getTime();
                    // When the manual reset is later than the last qualifying call, lastCall is
                    // replaced by the whole days counted from the reset.
                    if (manualReset > latestMissedIncomingCallDate) {
                        // For example, a reset 3.5 days ago gives lastCall 3, even when an older
                        // call would have given a larger count.
                        t.lastCall = (int) ((now - manualReset) / 1000 / 60 / 60 / 24);
                    }
                } catch (Exception e) {
                    Log.e(context.getPackageName(), "Error getting manual reset", e);
                }
            } while (cursor.moveToNext());
            cursor.close();

            // Query email
            t.emails = new ArrayList<String>();
            // Email rows are keyed by contact id, so the lookup URI is resolved to that id first;
            // if it resolves to nothing, emails stays empty.
            Cursor contactCursor = context.getContentResolver().query(
                    Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, t.mLookupKey), null, null,
                    null, null);
            if (contactCursor.moveToFirst()) {
                long contactId = contactCursor.getLong(contactCursor.getColumnIndex(Contacts._ID));
                Cursor emails = context
                        .getContentResolver()
                        .query(Email.CONTENT_URI, null, Email.CONTACT_ID + "=?",
                                new String[] { "" + contactId }, null);
                while (emails.moveToNext()) {
                    int emailAdressColumn = emails.getColumnIndex(Email.DATA);
                    String emailAddress = emails.getString(emailAdressColumn);
                    // Null or empty addresses are dropped.
                    if (!TextUtils.isEmpty(emailAddress)) {
                        t.emails.add(emailAddress);
                    }
                }
                emails.close();
            }
            contactCursor.close();

            return t;
        }
        // A contact with no phone numbers is reported as absent, even if a Friend record exists.
        cursor.close();
        return null;
    }

    /**
     * Unlike createFromLookupKey, this method never returns null: the Friend's id is used as the
     * lookup key, and its call frequency and snooze are copied before any provider query.
     */
    public static ContactInformation createFromFriend(Context context, Friend friend) {
        ContactInformation t = new ContactInformation();
        t.mLookupKey = friend.getId();
        t.callFrequency = friend.getCallFrequency();
        t.snooze = friend.getSnooze();
        Cursor cursor = context
                .getContentResolver()
                .query(Phone.CONTENT_URI, null, Phone.LOOKUP_KEY + " = ?",
                        new String[] {t.mLookupKey}, null);
        // When no phone row matches, the result keeps only the Friend fields; phoneNumbers,
        // emails, lastCall, name and photo id stay null.
        if (cursor.moveToFirst()) {
            t.phoneNumbers = new ArrayList<String>();
            long latestMissedIncomingCallDate = 0;
            do {
                int nameColumn = cursor.getColumnIndex(Phone.DISPLAY_NAME);
                int numberColumn = cursor.getColumnIndex(Phone.NUMBER);
                t.mName = cursor.getString(nameColumn);
                // A phone row without a display name falls back to the localized unknown label, so
                // mName is never null once a row is read.
                if (t.mName == null) {
                    t.mName = context.getString(R.string.unknown);
                }
                String number = cursor.getString(numberColumn);
                t.phoneNumbers.add(number);
                Log.d(context.getPackageName(), "Querying call log for number " + number);
                Uri filterUri = Uri.withAppendedPath(CallLog.Calls.CONTENT_FILTER_URI,
                        Uri.encode(number));
                Cursor callLog = context
                        .getContentResolver()
                        .query(filterUri,
                                new String[]{Calls.TYPE, Calls.DATE, Calls.NEW, Calls.DURATION},
                                null, null,
                                CallLog.Calls.DATE + " DESC");
                Log.d(context.getPackageName(), "Found " + callLog.getCount() + " calls");
                // As in createFromLookupKey, the newest matching call ends the scan because rows
                // are sorted by date descending.
                while (callLog.moveToNext()) {
                    int duration = callLog.getInt(3);
                    if (duration > Helper.getCallLengthLimit(context)) {
                        if ((callLog.getInt(0) == Calls.INCOMING_TYPE) || (callLog.getInt(0) == Calls.OUTGOING_TYPE)) {
                            // The running maximum spans all numbers, so lastCall after the final
                            // row reflects the newest call on any number.
                            if (callLog.getLong(1) > latestMissedIncomingCallDate) {
                                latestMissedIncomingCallDate = callLog.getLong(1);
                                break;
                            }
                        }
                    }
                }
                // Recomputed on every phone row from the running maximum, so only the last row's
                // value survives the loop.
                if (latestMissedIncomingCallDate == 0) {
                    t.lastCall = Integer.MAX_VALUE;
                } else {
                    Date date = new Date(latestMissedIncomingCallDate);
                    Date today = new Date();
                    int diff = (int) (((today.getTime() - date.getTime()) / 1000) / 60 / 60 / 24);
                    t.lastCall = diff;
                }
                if (t.lastCall == null) {
                    t.lastCall = Integer.MAX_VALUE;
                }
                Log.d("ContactInformation", "lastcall: " + t.lastCall);
                callLog.close();
                if (t.mPhotoId == null) {
                    t.mPhotoId = cursor.getString(cursor.getColumnIndex(Phone.PHOTO_ID));
                }
                try {
                    // The reset is compared with the newest call across all numbers seen so far; a
                    // failure here only logs, leaving lastCall unchanged.
                    long manualReset = friend.getManualReset();
                    long now = new Date().getTime();
                    // When the manual reset is later than the last qualifying call, the day
                    // count restarts from the reset.
                    if (manualReset > latestMissedIncomingCallDate) {
                        // Whole days since the reset, truncated, e.g. a reset 47 hours ago gives
                        // 1.
                        t.lastCall = (int) ((now - manualReset) / 1000 / 60 / 60 / 24);
                    }
                } catch (Exception e) {
                    Log.e(context.getPackageName(), "Error getting manual reset", e);
                }
            } while (cursor.moveToNext());
            cursor.close();

            // Query email
            t.emails = new ArrayList<String>();
            // Emails are only gathered when at least one phone row exists; otherwise emails stays
            // null.
            Cursor contactCursor = context.getContentResolver().query(
                    Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, t.mLookupKey), null, null,
                    null, null);
            if (contactCursor.moveToFirst()) {
                long contactId = contactCursor.getLong(contactCursor.getColumnIndex(Contacts._ID));
                Cursor emails = context
                        .getContentResolver()
                        .query(Email.CONTENT_URI, null, Email.CONTACT_ID + "=?",
                                new String[] { "" + contactId }, null);
                while (emails.moveToNext()) {
                    int emailAdressColumn = emails.getColumnIndex(Email.DATA);
                    String emailAddress = emails.getString(emailAdressColumn);
                    if (!TextUtils.isEmpty(emailAddress)) {
                        t.emails.add(emailAddress);
                    }
                }
                emails.close();
            }
            contactCursor.close();
        } else {
            cursor.close();
        }
        // Returned both when phone rows were found and when none were, in which case only the
        // Friend-derived fields are set.
        return t;
    }
}
