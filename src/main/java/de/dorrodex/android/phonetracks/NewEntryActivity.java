package de.dorrodex.android.phonetracks;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.widget.Toast;

import com.codeslap.persistence.Persistence;
import com.codeslap.persistence.SqlAdapter;

import de.dorrodex.android.phonetracks.bean.Friend;

/**
 * Show a contact picker and save contact if it has a phone number<br/>
 * <br/>
 * Displays a toast if the contact isn't valid and starts contact picker again.
 */
public class NewEntryActivity extends BaseActivity {

    /**
     * Request code for the system contact picker.
     */
    private static final int PICK_CONTACT = 222;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After the activity is recreated, the picker is not started again; its result still
        // arrives in onActivityResult.
        if (savedInstanceState == null)
            pickContact();/* Current impl doesn't need any views...We can display the dialog as soon as activity has been created */
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        // A RESULT_OK with another request code, or any other result code, leaves the activity
        // open without setting a result.
        switch (resultCode) {
            case RESULT_OK:

                if (reqCode == PICK_CONTACT) {
                    try {
                        // If handling throws, the error is only logged and the activity stays open
                        // with no result.
                        handleContact(data);
                    } catch (Exception e) {
                        Log.e(getPackageName(), "Error picking contact", e);
                    }
                }
                break;
            case RESULT_CANCELED:
                setResult(RESULT_CANCELED);
                finish();
                break;
        }
    }

    /**
     * Start a intent to pick a contact
     */
    private void pickContact() {
        Intent contactList = new Intent(Intent.ACTION_PICK);
        contactList.setType("vnd.android.cursor.dir/contact");
        startActivityForResult(contactList, PICK_CONTACT);
    }

    /**
     * Handle picked contact
     */
    private void handleContact(Intent intent) {
        // Only the lookup key, display name and phone flag are read from the picked contact URI.
        Cursor cursor = getContentResolver().query(intent.getData(), new String[]{ContactsContract.Contacts.LOOKUP_KEY,
                ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER}, null, null, null);
        if (cursor.moveToFirst()) {
            String lookupKey = cursor.getString(cursor
                    .getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
            int hasPhoneNumber = cursor.getInt(cursor
                    .getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

            // HAS_PHONE_NUMBER is 0 for contacts without a number. Such picks end with
            // RESULT_CANCELED.
            if (hasPhoneNumber == 0) {
                //Contact doesn't have a phone number
                Toast.makeText(this, R.string.no_phone_number, Toast.LENGTH_LONG).show();
                setResult(RESULT_CANCELED);
                finish();
            } else {
                //Try to create contact information. If it's null it's an invalid contact
                ContactInformation currentContact = ContactInformation.createFromLookupKey(this, lookupKey);
                if (currentContact == null) {
                    //Contact is invalid -> Try again
                    Toast.makeText(this, R.string.invalid_contact, Toast.LENGTH_LONG).show();
                    // Reopens the picker and keeps this activity alive. The cursor is still closed
                    // below.
                    pickContact();
                } else {
                    //Store the new friend
                    SqlAdapter adapter = Persistence.getAdapter(this, "db");
                    Friend newFriend = new Friend();
                    newFriend.setId(lookupKey);
                    // A new friend starts with zero call frequency and no snooze.
                    newFriend.setCallFrequency(0L);
                    newFriend.setSnooze(0L);
                    adapter.store(newFriend);
                    //Show a single contact activity
                    Intent singleContactActivity = new Intent(this, SingleContactActivity.class);
                    singleContactActivity.putExtra("contact",
                            lookupKey);
                    startActivity(singleContactActivity);
                    // RESULT_OK makes HomeActivity reload its list when this activity finishes.
                    setResult(RESULT_OK);
                    finish();
                }
            }
        } else {
            // An empty cursor is reported the same way as a contact without a phone number.
            Toast.makeText(this, R.string.no_phone_number, Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED);
            finish();
        }
        cursor.close();

    }

}
