/*
 * Shows the stored friends in a list backed by FriendsAdapter, which is refilled from the "db"
 * SqlAdapter in onCreate, in onResume and after an entry is added or deleted. A tap on a row opens
 * SingleContactActivity, or in edit mode asks to delete that friend. A tap outside the rows starts
 * adding a contact, which depends on the free-contact limit and the in-app purchase.
 * FriendsAdapter holds the edit-mode flag, and each change to it is followed by updateButtons so
 * that the edit and save buttons match. Launch extras can open a contact or a notifications dialog
 * directly, and billing callbacks record support, report purchase results or trim friends after a
 * refund.
 */
package de.dorrodex.android.phonetracks;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.codeslap.persistence.Persistence;
import com.codeslap.persistence.SqlAdapter;

import de.dorrodex.android.phonetracks.bean.Friend;
import de.dorrodex.android.phonetracks.helper.FlurryHelper;
import de.dorrodex.android.phonetracks.helper.Helper;
import de.dorrodex.android.phonetracks.helper.PurchaseHelper;

import java.util.ArrayList;
import java.util.List;

import net.robotmedia.billing.BillingRequest;
import net.robotmedia.billing.model.Transaction;

public class HomeActivity extends BillingListActivity implements View.OnClickListener {

    /**
     * Request code for NewEntryActivity; onActivityResult reloads the list when that activity
     * returns RESULT_OK.
     */
    static final int NEW_ENTRY = 43443;

    /**
     * Dialog ids are passed to showDialog and matched in onCreateDialog; SETTINGS_ACTIVITY is the
     * request code used when starting SettingsActivity.
     */
    private static final int FIRST_CONTACT_DIALOG = 48305;
    private static final int NOTIFICATIONS_DIALOG = 43543;
    private static final int EXPLAIN_FIRST_CONTACT_DIALOG = 55222;
    private static final int SETTINGS_ACTIVITY = 54223;

    /**
     * Keys read from the launching intent in onCreate: EXTRA_NOTIFICATIONS holds an array of
     * friend ids, and EXTRA_CALL_REMINDER holds a single friend id.
     */
    public static final String EXTRA_NOTIFICATIONS = "notifications";
    public static final String EXTRA_CALL_REMINDER = "call_reminder";

    /**
     * Supplies the list rows and also owns the edit-mode flag that clicks, the back key, the menu
     * and updateButtons all read.
     */
    private FriendsAdapter mFriendsAdapter;
    /**
     * Must be assigned before isListEmpty or populate is first called; onCreate does this before
     * the empty check.
     */
    private SqlAdapter mAdapter;

    /**
     * Stays false until onBillingChecked reports support, so a tap at the free limit before that
     * shows the billing-unavailable toast.
     */
    private boolean mBillingSupported;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        //Setup UI
        mFriendsAdapter = new FriendsAdapter(this);
        // Users without the purchase get a clickable upgrade footer. It is added before
        // setListAdapter, because older ListView versions reject footers added after the adapter
        // is set.
        if (!PurchaseHelper.hasPurchasedAdditionalContacts(this)) {
            View footer = LayoutInflater.from(this).inflate(R.layout.click_to_upgrade, null);
            TextView tv = (TextView) footer.findViewById(R.id.click_to_upgrade);
            tv.setOnClickListener(this);
            Helper.setupTypeface(this, true, tv);
            getListView().addFooterView(footer);
        }
        // The adapter starts empty here; populate fills it further down, once mAdapter exists.
        setListAdapter(mFriendsAdapter);
        //Set up Persistance
        mAdapter = Persistence.getAdapter(this, "db");
        //Set up Click Listeners
        findViewById(R.id.help).setOnClickListener(this);
        // The edit button opens settings, and the save button leaves edit mode; updateButtons
        // makes exactly one of them visible.
        findViewById(R.id.edit).setOnClickListener(this);
        findViewById(R.id.save).setOnClickListener(this);
        //Start welcome activity if no contacts are available yet
        if (isListEmpty()) {
            // With no friends stored, the tutorial is started on top of this screen with
            // short_version false, while the help button passes true.
            Intent welcome = new Intent(this, TutorialActivity.class);
            welcome.putExtra("short_version", false);
            startActivity(welcome);
        }
        Intent intent = getIntent();
        //Show notifications dialog if there are notifications to display
        if (intent.hasExtra(EXTRA_NOTIFICATIONS)) {
            // A single id goes straight to that contact's screen, while several ids open
            // NOTIFICATIONS_DIALOG, which reads the same extra again from getIntent.
            String[] names = intent.getStringArrayExtra(EXTRA_NOTIFICATIONS);
            if (names.length == 1) {
                //Only one to display and show single activity intenstead
                Intent singleContactActivity = new Intent(this, SingleContactActivity.class);
                singleContactActivity.putExtra("contact", names[0]);
                singleContactActivity.putExtra("notification", true);
                startActivity(singleContactActivity);
            } else {
                // The activity creates a managed dialog through onCreateDialog on the first
                // showDialog call for an id and reuses it on later calls.
                showDialog(NOTIFICATIONS_DIALOG);
            }
        }
        // populate sets the button visibility for the current mode and loads every stored Friend
        // into the list.
        Helper.setupTypeface(this, true, R.id.title, R.id.keep_track, R.id.allcontacts);
        populate();
        //Show single call reminder activity if necessary
        if (intent.hasExtra(EXTRA_CALL_REMINDER)) {
            // This is checked after the notifications extra, so if both extras are present this
            // contact screen is started last.
            Intent singleCallReminderActivity = new Intent(HomeActivity.this,
                    SingleContactActivity.class);
            singleCallReminderActivity.putExtra("call_reminder", true);
            singleCallReminderActivity.putExtra("contact",
                    intent.getStringExtra(EXTRA_CALL_REMINDER));
            startActivity(singleCallReminderActivity);
        }
    }

    @Override
    public void onBillingChecked(boolean supported) {
        // Read later by onListItemClick to decide whether to offer the purchase.
        mBillingSupported = supported;
    }

    @Override
    public void onPurchaseStateChanged(String itemId, Transaction.PurchaseState state) {
        // After a cancel or refund, every friend beyond the first five in findAll order is
        // deleted; with 8 stored, indices 5, 6 and 7 are removed.
        switch (state) {
            case CANCELLED:
            case REFUNDED:
                List<Friend> friends = mAdapter.findAll(Friend.class);
                if (friends.size() > 5) {
                    for (int i = 5; i < friends.size(); i++) {
                        Friend f = friends.get(i);
                        mAdapter.delete(f);
                    }
                }
                break;
        }
    }

    @Override
    public void onRequestPurchaseResponse(String itemId, BillingRequest.ResponseCode response) {
        // Each response code gets its own toast; RESULT_OK also redraws the list so rows that
        // depend on the purchase state update.
        switch (response) {
            case RESULT_BILLING_UNAVAILABLE:
                Toast.makeText(this, R.string.in_app_billing_unavailable,
                        Toast.LENGTH_LONG).show();
                break;
            case RESULT_SERVICE_UNAVAILABLE:
                Toast.makeText(this, R.string.internet_required_in_app_purchase,
                        Toast.LENGTH_LONG).show();
                break;
            case RESULT_OK:
                mFriendsAdapter.notifyDataSetChanged();
                Toast.makeText(this, R.string.thanks_for_your_purchase, Toast.LENGTH_LONG).show();
                break;
            default:
                Toast.makeText(this, R.string.couldnt_process_in_app_purchase, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Opens the analytics session, which onStop closes with flurryEnd.
        FlurryHelper.flurryStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on each resume, so friends changed or removed on other screens show up here.
        mFriendsAdapter.updateItems(mAdapter.findAll(Friend.class));
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryHelper.flurryEnd(this);
    }

    /**
     * Activity result handler
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled, so a cancelled child activity leaves the list and the mode
        // unchanged.
        super.onActivityResult(requestCode, resultCode, data);
        //We only need to provide special handling if something has been done
        if (RESULT_OK == resultCode)
            switch (requestCode) {
                // If the activity was for a new entry, simply update the adapter
                case NEW_ENTRY:
                    mFriendsAdapter.updateItems(mAdapter.findAll(Friend.class));
                    break;
                // along the use goes back after the settings,
                // the edit mode will called
                // ( exception if the list is empty )
                case SETTINGS_ACTIVITY:
                    // Coming back from settings with RESULT_OK switches to edit mode, unless there
                    // is nothing to edit.
                    if (isListEmpty()) {
                        Toast.makeText(this, R.string.you_have_no_friends, Toast.LENGTH_SHORT).show();
                    } else {
                        mFriendsAdapter.enableEditMode();
                        // also update the menu when editmode is activated
                        updateButtons();
                    }
                    break;
            }
    }

    /**
     * Create menu items
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // If inflation fails, the error is logged and false is returned, so no menu is shown.
        try {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.main, menu);
        } catch (Exception e) {
            Log.e(getPackageName(), "Error creating menu", e);
            return false;
        }
        return true;
    }

    /**
     * Handle clicks on the menu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ids not handled here fall through to the superclass, and its return value is passed on.
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.menu_organize:
                if (isListEmpty()) {
                    Toast.makeText(this, R.string.you_have_no_friends, Toast.LENGTH_SHORT).show();
                } else {
                    mFriendsAdapter.enableEditMode();
                    // also update the buttons which shows if the edit mode is activated
                    updateButtons();
                }
                break;
            case R.id.menu_rate:
                ActivityHelper.launchMarket(this);
                break;
            case R.id.menu_email:
                ActivityHelper.sendFeedback(this);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // In edit mode, the back key only leaves edit mode and the event is consumed; otherwise
        // the default handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && mFriendsAdapter.isEditMode()) {
            result = true;
            disableEditMode();
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onListItemClick(ListView l, View v, final int position, long id) {
        super.onListItemClick(l, v, position, id);

        // hasContact is false for positions that are not friend rows, such as the footer or an
        // empty list.
        if (mFriendsAdapter.hasContact(position)) {
            // if we hit a valid contact, we get the data of the contact and distinguish between
            // normal mode and edit mode
            ContactInformation currentContact = mFriendsAdapter.getContactInfo(position);
            if (mFriendsAdapter.isEditMode()) {
                showDeleteDialog(currentContact);
            } else {
                // normal mode
                Intent singleContactActivity = new Intent(this, SingleContactActivity.class);
                // The lookup key identifies the friend to SingleContactActivity.
                singleContactActivity
                        .putExtra("contact", currentContact.mLookupKey);
                startActivity(singleContactActivity);
                overridePendingTransition(R.anim.slide_left, R.anim.slide_out_left);
            }
        } else {
            // we clicked in the empty space under the list or on an empty list
            // outside of edit mode: add a new contact if allowed
            if (!mFriendsAdapter.isEditMode()) {
                // Called even though edit mode is already off, so the button visibility is
                // refreshed before a contact is added.
                disableEditMode();
                // Decision order: a buyer always adds; a non-buyer under the free limit adds; a
                // non-buyer at the limit is offered the purchase if billing is supported, and
                // otherwise gets a toast.
                if (PurchaseHelper.hasPurchasedAdditionalContacts(this)) {
                    //User has already purchased additional contacts
                    addNewContact(false);
                } else if (Helper.maximumFreeContactsReached(this)) {
                    //User has NOT purchased additional contacts and has reached limit
                    if (mBillingSupported) {
                        //User can make in-app purchase -> Ask him
                        requestPurchase("add.ten.contacts");
                    } else {
                        //Show Toast to enable in-app billing
                        Toast.makeText(this, R.string.in_app_billing_unavailable, Toast.LENGTH_LONG)
                                .show();
                    }

                } else {
                    //User has NOT purchased additional contacts and has NOT reached limit
                    addNewContact(false);
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(View v) {
        // Clicks from the help, edit and save buttons and from the upgrade footer all arrive here.
        switch (v.getId()) {
            case R.id.help:
                Intent help = new Intent(this, HelpActivity.class);
                help.putExtra("short_version", true);
                startActivity(help);
                break;
            case R.id.edit:
                startActivityForResult(new Intent(this, SettingsActivity.class), SETTINGS_ACTIVITY);
                break;
            case R.id.save:
                disableEditMode();
                break;
            case R.id.click_to_upgrade:
                requestPurchase("add.ten.contacts");
                break;
        }

    }

    /**
     * Handle input dialogs
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case NOTIFICATIONS_DIALOG:
                // Each id is looked up with findFirst on a Friend that has only its id set, and
                // the stored result is turned into a ContactInformation row.
                String[] names = getIntent().getStringArrayExtra(EXTRA_NOTIFICATIONS);
                List<ContactInformation> infos = new ArrayList<ContactInformation>();
                for (String name : names) {
                    Friend f = new Friend();
                    f.setId(name);
                    Friend stored = mAdapter.findFirst(f);
                    infos.add(ContactInformation.createFromFriend(this, stored));
                }
                dialog = new AlertDialog.Builder(this).setTitle(R.string.notifications_title)
                        .setAdapter(new NotificationsAdapter(this, infos), null)
                        .setPositiveButton(R.string.ok, null)
                        .setIcon(android.R.drawable.ic_dialog_alert).create();
                break;
            case FIRST_CONTACT_DIALOG:
                // Both dialog paths end in addNewContact(true); force skips the empty-list check,
                // so the first-contact dialog is not shown again.
                dialog = DialogHelper.dialogFirstContact(this, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        addNewContact(true);
                    }
                }, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showDialog(EXPLAIN_FIRST_CONTACT_DIALOG);
                    }
                });
                break;
            case EXPLAIN_FIRST_CONTACT_DIALOG:
                dialog = DialogHelper.explainFirstContact(this, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        addNewContact(true);
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);

        }
        return dialog;
    }

    /** {@inheritDoc} */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The organize item is hidden while already in edit mode or when there are no friends.
        menu.findItem(R.id.menu_organize).setVisible(
                !mFriendsAdapter.isEditMode() && !isListEmpty());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public byte[] getObfuscationSalt() {
        return App.OBFUSCATION_SALT;
    }

    @Override
    public String getPublicKey() {
        return "YOUR_BASE64_ENCODED_PUBLIC_KEY";
    }

    /**
     * Add a new contact
     *
     * @param force Skip First Contact Check
     */
    private void addNewContact(boolean force) {
        // The first contact goes through FIRST_CONTACT_DIALOG; force true, passed from that
        // dialog, goes straight to NewEntryActivity.
        if (!force && isListEmpty()) {
            showDialog(FIRST_CONTACT_DIALOG);
        } else {
            startActivityForResult(new Intent(this, NewEntryActivity.class), HomeActivity.NEW_ENTRY);
        }
    }

    /**
     * Checks if list is empty
     */
    private boolean isListEmpty() {
        // Runs a count query on every call, so it always reflects the current table.
        return mAdapter.count(Friend.class) == 0;
    }

    /**
     * Creates a Dialog to delete a contact
     */
    private void showDeleteDialog(final ContactInformation info) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Deletes rows whose lookupkey column equals the chosen contact's key, then
                // populate reloads the list; edit mode stays on.
                mAdapter.delete(Friend.class, "lookupkey = ?", new String[]{info.mLookupKey});
                populate();
            }
        });
        builder.setMessage(getString(R.string.confirm_delete_user, info.mName));
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(R.string.confirm_delete);
        builder.show();

    }

    /**
     * Populate List
     */
    private void populate() {
        updateButtons();
        mFriendsAdapter.updateItems(mAdapter.findAll(Friend.class));
    }

    /**
     * The edit and save buttons are mutually exclusive: edit mode shows save, normal mode shows
     * edit.
     */
    private void updateButtons() {
        if (mFriendsAdapter.isEditMode()) {
            findViewById(R.id.edit).setVisibility(View.GONE);
            findViewById(R.id.save).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.save).setVisibility(View.GONE);
            findViewById(R.id.edit).setVisibility(View.VISIBLE);
        }
    }

    /**
     * The adapter flag is cleared first, because updateButtons reads it.
     */
    private void disableEditMode() {
        mFriendsAdapter.disableEditMode();
        updateButtons();
    }

}
