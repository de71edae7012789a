/*
 * Static helpers shared by the screens. They sort contacts by how overdue a call is, update Friend
 * rows in the db database through codeslap persistence, schedule call alarms, place phone calls
 * and load contact photos. They also apply asset typefaces and the custom action bar title. Each
 * database helper opens an adapter per call and finds a row through an example Friend that carries
 * only the lookup key. Roboto typefaces are created once and cached in static fields, while the
 * miso and hand typefaces are loaded from assets on every call.
 */
package de.dorrodex.android.phonetracks.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.codeslap.persistence.Persistence;
import com.codeslap.persistence.SqlAdapter;

import de.dorrodex.android.phonetracks.AlarmHelper;
import de.dorrodex.android.phonetracks.ContactInformation;
import de.dorrodex.android.phonetracks.R;
import de.dorrodex.android.phonetracks.bean.Friend;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@SuppressWarnings({"ALL"})
public class Helper {
    // The limit checked by maximumFreeContactsReached: it turns true once five Friend rows are
    // stored.
    public static final int FREE_CONTACTS = 5;
    public static final int PRO_CONTACTS = Integer.MAX_VALUE;
    // Filled by setupRobotoTypeface the first time each weight is used, then reused for as long as
    // the process lives.
    public static Typeface robotoBold;
    public static Typeface robotoRegular;
    public static Typeface robotoLight;
    public static Typeface robotoThin;

    // Sorts the list in place, ascending by bucket. Bucket 0 means overdue or unknown, bucket 1
    // means at least half the frequency has passed, and bucket 2 means less than half. Ties are
    // ordered by largest lastCall first.
    public static void sortContacts(List<ContactInformation> infos) {
        Collections.sort(infos, new Comparator<ContactInformation>() {
            @Override
            public int compare(ContactInformation object1, ContactInformation object2) {

                Integer value1 = getContactInformationValue(object1);
                Integer value2 = getContactInformationValue(object2);
                // A missing lastCall counts as never called, as in ContactInformation.
                Integer lastCall1 = object1.lastCall == null ? Integer.MAX_VALUE : object1.lastCall;
                Integer lastCall2 = object2.lastCall == null ? Integer.MAX_VALUE : object2.lastCall;
                // Example with frequency 10: lastCall values 12, 7 and 3 fall into buckets 0, 1
                // and 2 and sort in that order. Two contacts at 12 and 15 are both bucket 0, so 15
                // comes first because of the negated compare.
                if (value1.equals(value2))
                    return -lastCall1.compareTo(lastCall2);
                else
                    return getContactInformationValue(object1).compareTo(getContactInformationValue(object2));
            }

            private Integer getContactInformationValue(ContactInformation contactInformation) {
                // A missing or zero frequency or lastCall gives bucket 0, so such contacts sort
                // together with the overdue ones.
                if (contactInformation.callFrequency != null && contactInformation.lastCall != null
                        && contactInformation.callFrequency != 0 && contactInformation.lastCall != 0) {
                    // The half is an integer division: with frequency 9 the half is 4, so lastCall
                    // 4 already falls in bucket 1.
                    if (contactInformation.lastCall < (contactInformation.callFrequency / 2))
                        return 2;
                    else if (contactInformation.lastCall < contactInformation.callFrequency)
                        return 1;
                    else
                        return 0;
                } else
                    return 0;
            }
        });
    }

    // Reads the row for the lookup key, sets its snooze to time, and writes it back matched on
    // that key. It expects a row for id to be stored already.
    public static void updateSnooze(Context context, String id, long time) {
        SqlAdapter adapter = Persistence.getAdapter(context, "db");
        Friend whereFriend = new Friend();
        whereFriend.setId(id);
        Friend friend = adapter.findFirst(whereFriend);
        friend.setSnooze(time);
        adapter.update(friend, whereFriend);
    }

    // Does the same read, change and write as updateSnooze, but stamps the current epoch
    // milliseconds as the manual reset time.
    public static void resetContact(Context context, ContactInformation info) {
        SqlAdapter adapter = Persistence.getAdapter(context, "db");
        Friend whereFriend = new Friend();
        whereFriend.setId(info.mLookupKey);
        Friend friend = adapter.findFirst(whereFriend);
        friend.setManualReset(System.currentTimeMillis());
        adapter.update(friend, whereFriend);
    }

    // Stores the given object as is, so its id must already be set.
    public static void resetContact(Context context, Friend friend) {
        SqlAdapter adapter = Persistence.getAdapter(context, "db");
        friend.setManualReset(System.currentTimeMillis());
        // Uses store on the whole object rather than update with an example, so every value the
        // caller set is written.
        adapter.store(friend);
    }

    // The snooze and the alarm get the same instant, because getTime().getTime() and
    // getTimeInMillis() both return the calendar's epoch milliseconds.
    public static void updateSnoozeAndAddCallAlarm(Context context, Calendar calendar, ContactInformation info) {
        updateSnooze(context, info.mLookupKey, calendar.getTime().getTime());
        AlarmHelper.addCallAlarm(context, info.mLookupKey, calendar.getTimeInMillis());
    }

    // Counts every stored Friend and compares the count with FREE_CONTACTS.
    public static boolean maximumFreeContactsReached(Context context) {
        return Persistence.getAdapter(context, "db").count(Friend.class) >= FREE_CONTACTS;
    }

    public static boolean maximumContactsReached(Context context) {
        return Persistence.getAdapter(context, "db").count(Friend.class) >= PRO_CONTACTS;
    }

    // Returns null when the contact or its photo is missing; the failure is only logged.
    public static InputStream getContactPhoto(Context context, String keyLookup) {
        InputStream photo = null;
        try {
            // First resolves the lookup key to the contact's current id, because the photo stream
            // is opened through a content URI built from that id.
            Uri contactIdUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, Uri.encode(keyLookup));

            Cursor cursor = context.getContentResolver().query(contactIdUri, new String[]{ContactsContract.Contacts._ID}, null, null, null);
            // An empty result becomes an exception, so the catch below logs it and null is
            // returned.
            if (!cursor.moveToFirst()) {
                cursor.close();
                throw new Exception("Contact not found");
            }
            long contactId = cursor.getLong(0);
            cursor.close();
            Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
            photo = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contactUri);

            // Thrown only to reach the shared warning log. photo is already null, so the returned
            // value does not change.
            if (photo == null)
                throw new NullPointerException("No contact photo available");
        } catch (Exception e) {
            Log.w(context.getPackageName(), "Error loading photo");
        }
        return photo;
    }

    // With several numbers, the user picks one from a dialog and the chosen index selects it. With
    // a single number it is dialed at once. phoneNumbers must hold at least one entry, because the
    // else branch reads index 0. ACTION_CALL dials directly and needs the CALL_PHONE permission.
    public static void placeCall(final Activity context, final ContactInformation contact) {
        if (contact.phoneNumbers.size() > 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setItems(contact.phoneNumbers.toArray(new String[contact.phoneNumbers.size()]), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    String number = contact.phoneNumbers.get(i);
                    // The number is URI-encoded so characters such as # or spaces survive inside
                    // the tel: URI.
                    String encoded = Uri.encode(number);
                    Uri callUri = Uri.parse(String.format("tel:%s", encoded));
                    Intent intent = new Intent(Intent.ACTION_CALL, callUri);
                    context.startActivity(intent);
                }
            });
            builder.show();
        } else {
            String encoded = Uri.encode(contact.phoneNumbers.get(0));
            Uri callUri = Uri.parse(String.format("tel:%s", encoded));
            Intent intent = new Intent(Intent.ACTION_CALL, callUri);
            context.startActivity(intent);
        }
    }

    // Picks the bold or regular miso asset font, creates it fresh on each call, and skips null
    // views.
    public static void setupTypeface(Context context, boolean bold, TextView... tvs) {
        Typeface typeface;
        if (bold)
            typeface = Typeface.createFromAsset(context.getAssets(), "miso-bold.otf");
        else
            typeface = Typeface.createFromAsset(context.getAssets(), "miso.otf");
        for (TextView tv : tvs) {
            if (tv != null)
                tv.setTypeface(typeface);
        }
    }

    // Looks each id up in the activity's content view, so call it after setContentView. Ids
    // missing from the layout are skipped.
    public static void setupHandTypeface(Activity activity, Integer... handTextViews) {
        Typeface typeface = Typeface.createFromAsset(activity.getAssets(), "handsean.ttf");
        for (int id : handTextViews) {
            TextView tv = (TextView) activity.findViewById(id);
            if (tv != null)
                tv.setTypeface(typeface);
        }
    }

    // Same font choice as the TextView overload, but each view is found by its id through
    // findViewById.
    public static void setupTypeface(Activity activity, boolean bold, Integer... tvs) {
        Typeface typeface;
        if (bold)
            typeface = Typeface.createFromAsset(activity.getAssets(), "miso-bold.otf");
        else
            typeface = Typeface.createFromAsset(activity.getAssets(), "miso.otf");
        for (Integer id : tvs) {
            TextView tv = (TextView) activity.findViewById(id);
            if (tv != null)
                tv.setTypeface(typeface);
        }
    }

    // Buckets elapsed time against frequency the same way sortContacts does. With frequency 10,
    // lastCall below 5 gives GREEN, 5 to 9 gives YELLOW, and 10 or more gives RED. A null on
    // either side also gives RED.
    public static ColorState getColorState(Long frequency, Integer lastCall) {
        if (frequency != null && lastCall != null) {
            if (lastCall < (frequency / 2))
                return ColorState.GREEN;
            else if (lastCall < frequency)
                return ColorState.YELLOW;
            else
                return ColorState.RED;
        } else
            return ColorState.RED;
    }

    // Parses the call_length_limit string preference that UserPrefs declares. A missing key gives
    // 120, and a value that is not an integer is logged and also leaves 120.
    public static int getCallLengthLimit(Context context) {
        int limit = 120;
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            limit = Integer.parseInt(preferences.getString("call_length_limit", "120"));
        } catch (Exception e) {
            Log.e(Helper.class.getSimpleName(), "Error getting call length limit", e);
        }
        return limit;
    }

    // Keeps only ids that resolve to TextView instances, dropping missing ids and other view
    // types, then hands the rest to the TextView overload.
    public static void setupRobotoTypeface(Activity activity, ROBOTO_FONT robotoFont, int... resIds) {
        List<TextView> textViews = new ArrayList<TextView>();
        for (int id : resIds) {
            View v = activity.findViewById(id);
            if (v != null && v instanceof TextView)
                textViews.add((TextView) v);
        }
        setupRobotoTypeface(activity, robotoFont, textViews.toArray(new TextView[0]));
    }

    // Creates each Roboto weight from assets only the first time it is asked for, then reuses the
    // cached field. If robotoFont is null, typeface stays null and is passed to every view. Unlike
    // the id overload, the views here must be non-null.
    public static void setupRobotoTypeface(Activity activity, ROBOTO_FONT robotoFont, TextView... textViews) {
        Typeface typeface = null;
        if (robotoFont == ROBOTO_FONT.ROBOTO_BOLD) {
            if (robotoBold == null)
                robotoBold = Typeface.createFromAsset(activity.getAssets(), "Roboto-Bold.ttf");
            typeface = robotoBold;
        } else if (robotoFont == ROBOTO_FONT.ROBOTO_DEFAULT) {
            if (robotoRegular == null)
                robotoRegular = Typeface.createFromAsset(activity.getAssets(), "Roboto-Regular.ttf");
            typeface = robotoRegular;
        } else if (robotoFont == ROBOTO_FONT.ROBOTO_LIGHT) {
            if (robotoLight == null)
                robotoLight = Typeface.createFromAsset(activity.getAssets(), "Roboto-Light.ttf");
            typeface = robotoLight;
        } else if (robotoFont == ROBOTO_FONT.ROBOTO_THIN) {
            if (robotoThin == null) {
                robotoThin = Typeface.createFromAsset(activity.getAssets(), "Roboto-Thin.ttf");
            }
            typeface = robotoThin;
        }
        for (TextView tv : textViews) {
            tv.setTypeface(typeface);
        }
    }

    // Replaces the standard action bar title with a custom layout whose title text is in Roboto
    // Light. If anything fails, the error is logged and the default title stays.
    public static void setupCustomActionBarTitle(Activity activity) {
        Class<?> cls = activity.getClass();
        try {
            // Found by reflection, so this works for any activity class with a public
            // getSupportActionBar. getMethod finds public methods only.
            Method m = cls.getMethod("getSupportActionBar");
            ActionBar actionBar = (ActionBar) m.invoke(activity);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            // Inflated without a parent, then handed to the action bar through setCustomView.
            View v = LayoutInflater.from(activity).inflate(R.layout.actionbar_custom_title, null);
            Helper.setupRobotoTypeface(activity, Helper.ROBOTO_FONT.ROBOTO_LIGHT, (TextView) v.findViewById(R.id.actionbar_title));
            actionBar.setCustomView(v);
        } catch (Exception e) {
            Log.e(Helper.class.getSimpleName(), "Error setting up custom actionbar title", e);
        }
    }

    // Shows the help text with an info icon and an OK button whose null listener just closes the
    // dialog.
    public static void showHelpDialog(Activity activity) {
        new AlertDialog.Builder(activity).setMessage(R.string.help_dialog).setTitle(R.string.help).setIcon(android.R.drawable.ic_dialog_info).setPositiveButton(R.string.ok, null).show();
    }

    // Chooses which Roboto asset and which cached field setupRobotoTypeface uses.
    public static enum ROBOTO_FONT {
        ROBOTO_DEFAULT, ROBOTO_BOLD, ROBOTO_THIN, ROBOTO_LIGHT
    }

    public static enum ColorState {
        GREEN, YELLOW, RED
    }
}
