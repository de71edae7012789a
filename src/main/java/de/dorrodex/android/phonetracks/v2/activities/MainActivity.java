/*
 * Hosts the main screen: a two-page ViewPager, with a friend list and a friend detail page,
 * mirrored by two action bar tabs. It also sets up in-app billing and a reminder snooze flow. The
 * preference "detail.tab.friend.id" is the state that ties these together. A tapped notification
 * writes it, the tab and swipe guards check whether it is null, and the title and dialogs load the
 * friend from the "db" store by it. Page changes and tab selections call each other so that pager
 * and tabs stay in step. Snoozing shifts the friend's next reminder, replaces its calendar event,
 * stores the friend and re-arms its alarm.
 */
package de.dorrodex.android.phonetracks.v2.activities;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.codeslap.persistence.Persistence;

import de.dorrodex.android.phonetracks.AlarmHelper;
import de.dorrodex.android.phonetracks.App;
import de.dorrodex.android.phonetracks.ContactInformation;
import de.dorrodex.android.phonetracks.R;
import de.dorrodex.android.phonetracks.bean.Friend;
import de.dorrodex.android.phonetracks.helper.FlurryHelper;
import de.dorrodex.android.phonetracks.helper.Helper;
import de.dorrodex.android.phonetracks.v2.adapters.MainFragmentAdapter;
import de.dorrodex.android.phonetracks.v2.fragments.FriendFragment;
import de.dorrodex.android.phonetracks.v2.helper.CalendarHelper;

import net.robotmedia.billing.BillingController;
import net.robotmedia.billing.BillingRequest;
import net.robotmedia.billing.helper.AbstractBillingObserver;
import net.robotmedia.billing.model.Transaction;

/**
 * Acts as its own tab listener, page listener and billing configuration, so the action bar, the
 * pager and BillingController all call back into this one instance.
 */
public class MainActivity extends SherlockFragmentActivity implements ActionBar.TabListener, ViewPager.OnPageChangeListener, BillingController.IConfiguration {
    /**
     * Receives billing callbacks; it is created and registered in setupIAP, whose restore check
     * reads its isTransactionsRestored flag.
     */
    public AbstractBillingObserver abstractBillingObserver;
    /**
     * Stays false until onBillingChecked reports otherwise, so any read before that callback sees
     * false.
     */
    public boolean billingSupported = false;
    /**
     * Its adapter is replaced by setupViewPager and updateViewPagerAdapter, so code reads the
     * adapter from the pager rather than keeping a reference.
     */
    private ViewPager mViewPager;

    /**
     * The FlurryHelper start and end calls are paired across onStart and onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        FlurryHelper.flurryStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryHelper.flurryEnd(this);
    }

    /**
     * Order matters here. setupActionBar requests a window feature, which has to happen before
     * setContentView. The pager must exist before the tabs are added, since selecting a tab moves
     * the pager. handleIntent comes last because it rebuilds the pager and tabs and opens a
     * dialog.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
        Helper.setupCustomActionBarTitle(this);

        setContentView(R.layout.activity_main);

        setupViewPager();
        setupTabs(true);
        setupIAP();
        handleIntent();
    }

    /**
     * Runs only when the activity was started with a "notification-id" extra. The id becomes the
     * selected detail friend, the notification is dismissed, the detail tab is shown and the
     * call-or-snooze dialog opens.
     */
    private void handleIntent() {
        if (getIntent().hasExtra("notification-id")) {
            String notificationId = getIntent().getStringExtra("notification-id");
            getIntent().removeExtra("notification-id");
            // The id is stored rather than passed along because the dialogs, the swipe guard, the
            // tab guard and the title code all read it from preferences.
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("detail.tab.friend.id", notificationId).commit();
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Cancels by the id's hashCode, so this dismisses the notification only if it was
            // posted under that same int id.
            notificationManager.cancel(notificationId.hashCode());
            // false selects tab 1, the detail page, before the dialog appears over it.
            updateTabs(false);
            showNotificationDialog();
        }
    }

    /**
     * Loads the friend by the stored id and offers two choices: call the contact now, or open the
     * snooze picker.
     */
    private void showNotificationDialog() {
        String id = PreferenceManager.getDefaultSharedPreferences(this).getString("detail.tab.friend.id", null);
        Friend f = new Friend();
        f.setId(id);
        final Friend friend = Persistence.getAdapter(this, "db").findFirst(f);
        final ContactInformation contactInformation = ContactInformation.createFromFriend(this, friend);
        new AlertDialog.Builder(this).setMessage(getString(R.string.dialog_snooze_message, contactInformation.mName)).setNeutralButton(R.string.dialog_snooze_call, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Helper.placeCall(MainActivity.this, contactInformation);
            }
        }).setPositiveButton(R.string.dialog_snooze_snooze, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                showSnoozeDialog();
            }
        }).show();
    }

    /**
     * Offers snooze lengths from v2_snooze_values with the last choice preselected. The minutes
     * come from the parallel v2_snooze_minutes array at the same index, so both arrays must keep
     * the same length and order.
     */
    private void showSnoozeDialog() {
        String id = PreferenceManager.getDefaultSharedPreferences(this).getString("detail.tab.friend.id", null);
        Friend f = new Friend();
        f.setId(id);
        final Friend friend = Persistence.getAdapter(this, "db").findFirst(f);
        final ContactInformation contactInformation = ContactInformation.createFromFriend(this, friend);
        // A mutable holder, because the anonymous listeners can only capture final locals and the
        // choice listener must change the value that the OK listener reads.
        final SnoozeSelection snoozeSelection = new SnoozeSelection();
        // The saved index defaults to 0 on first use. A tapped choice is saved at once, so it is
        // preselected next time even if the user then cancels.
        int index = PreferenceManager.getDefaultSharedPreferences(this).getInt("last.snooze.index", 0);
        snoozeSelection.minutes = getResources().getIntArray(R.array.v2_snooze_minutes)[index];
        new AlertDialog.Builder(this).setSingleChoiceItems(R.array.v2_snooze_values, index, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                snoozeSelection.minutes = getResources().getIntArray(R.array.v2_snooze_minutes)[i];
                PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putInt("last.snooze.index", i).commit();
            }
        }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                FlurryHelper.pack(MainActivity.this, "Snooze Time", "minutes", snoozeSelection.minutes);
                // The snooze is added to the existing reminder time, not to the current time; for
                // example, 15 minutes adds 15 × 60000 = 900000 ms.
                long nextReminder = friend.getNextReminder() + (snoozeSelection.minutes * DateUtils.MINUTE_IN_MILLIS);
                friend.setNextReminder(nextReminder);
                // The old calendar event is deleted before the new one is inserted, and the new
                // event id is set on the friend before store. This way the stored record points at
                // the event that now exists.
                CalendarHelper.getInstance().deleteEvent(MainActivity.this, friend.getNextReminderEventId());
                // The event spans ten minutes from the new reminder time: end = start + 600000 ms.
                friend.setNextReminderEventId(CalendarHelper.getInstance().insertEvent(MainActivity.this, getString(R.string.calendar_title, contactInformation.mName), nextReminder, nextReminder + (10 * DateUtils.MINUTE_IN_MILLIS)));
                Persistence.getAdapter(MainActivity.this, "db").store(friend);
                // Set after the friend is stored, so the alarm uses the shifted reminder time.
                AlarmHelper.setupAlarmFor(MainActivity.this, friend);
            }
        }).setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * The observer is registered and the configuration set before the support check and restore
     * requests, so their responses reach this observer.
     */
    private void setupIAP() {
        abstractBillingObserver = new AbstractBillingObserver(this) {
            @Override
            public void onBillingChecked(boolean supported) {
                Log.d(MainActivity.class.getSimpleName(), "onBillingChecked(" + supported + ")");
                billingSupported = supported;
            }

            @Override
            public void onPurchaseStateChanged(String itemId, Transaction.PurchaseState purchaseState) {
                Log.d(MainActivity.class.getSimpleName(), "onPurchaseStateChanged(" + itemId + ")");
            }

            @Override
            public void onRequestPurchaseResponse(String itemId, BillingRequest.ResponseCode responseCode) {
                Log.d(MainActivity.class.getSimpleName(), "onRequestPurchaseResponse(" + itemId + ")");
                // Every code shows a toast. Only RESULT_OK also rebuilds the pager and tabs and
                // returns to the friend list, and any code not listed gets the generic failure
                // message.
                switch (responseCode) {
                    case RESULT_BILLING_UNAVAILABLE:
                        Toast.makeText(MainActivity.this, R.string.in_app_billing_unavailable, Toast.LENGTH_LONG).show();
                        break;
                    case RESULT_SERVICE_UNAVAILABLE:
                        Toast.makeText(MainActivity.this, R.string.internet_required_in_app_purchase, Toast.LENGTH_LONG).show();
                        break;
                    case RESULT_OK:
                        Toast.makeText(MainActivity.this, R.string.thanks_for_your_purchase, Toast.LENGTH_LONG).show();
                        updateTabs(true);
                        break;
                    default:
                        Toast.makeText(MainActivity.this, R.string.couldnt_process_in_app_purchase, Toast.LENGTH_LONG).show();
                        break;
                }
            }
        };

        BillingController.registerObserver(abstractBillingObserver);
        BillingController.setConfiguration(this);
        BillingController.checkBillingSupported(this);
        // A restore is requested only while the observer's isTransactionsRestored flag is false.
        if (!abstractBillingObserver.isTransactionsRestored()) {
            BillingController.restoreTransactions(this);
        }
    }

    /**
     * Builds a fresh adapter and listeners on each call; updateTabs relies on this to rebuild the
     * pages.
     */
    private void setupViewPager() {
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mViewPager.setAdapter(new MainFragmentAdapter(MainActivity.this, getSupportFragmentManager()));
        mViewPager.setOnPageChangeListener(this);
        mViewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning true consumes the touch so the pager cannot swipe; returning false
                // lets the pager handle it.
                boolean disallowPagerSwipe = true;
                MainFragmentAdapter adapter = (MainFragmentAdapter) mViewPager.getAdapter();
                // Swiping is blocked only when there are two pages: on page 1 while the
                // call-frequency-not-set view is visible, or on any other page while no friend id
                // is stored. On page 1 with that view hidden, the swipe is allowed whatever the
                // id.
                if (adapter.getCount() == 2 && mViewPager.getCurrentItem() == 1) {
                    if (FriendFragment.INSTANCE.getView().findViewById(R.id.call_frequency_not_set).getVisibility() == View.VISIBLE)
                        return disallowPagerSwipe;
                } else if (adapter.getCount() == 2 && PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getString("detail.tab.friend.id", null) == null) {
                    return disallowPagerSwipe;
                }
                return false;
            }
        });
    }

    /**
     * Keeps the user on the same page index across the adapter swap; false jumps there without the
     * scroll animation.
     */
    public void updateViewPagerAdapter() {
        int currentPage = mViewPager.getCurrentItem();
        mViewPager.setAdapter(new MainFragmentAdapter(MainActivity.this, getSupportFragmentManager()));
        mViewPager.setCurrentItem(currentPage, false);
    }

    /**
     * Removes all tabs first, so a repeated call never adds duplicates. With true, position 0 is
     * the friend list and position 1 the detail page, which is the order onTabSelected,
     * onPageSelected and onBackPressed assume.
     */
    public void setupTabs(boolean displayTabs) {
        getSupportActionBar().removeAllTabs();
        if (displayTabs) {
            getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            View tabView = getLayoutInflater().inflate(R.layout.actionbar_custom_tab, null);
            ImageView iconView = (ImageView) tabView.findViewById(R.id.icon);
            iconView.setImageResource(R.drawable.ic_social_group_cut);

            // Friends tab
            getSupportActionBar().addTab(getSupportActionBar().newTab().setIcon(R.drawable.ic_social_group).setTabListener(this));

            //friend detail tab
            getSupportActionBar().addTab(getSupportActionBar().newTab().setIcon(R.drawable.ic_social_person).setTabListener(this));
        } else {
            getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            supportInvalidateOptionsMenu();
        }
    }

    private void setupActionBar() {
        // Must run before setContentView, which onCreate ensures; the progress spinner starts
        // hidden.
        requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
        setSupportProgressBarIndeterminate(true);
        setSupportProgressBarIndeterminateVisibility(false);
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
    }

    /**
     * Picking the detail tab with no stored friend id is undone. updateTabs(true) is posted to run
     * after this callback returns, so the tabs are not rebuilt while the action bar is still
     * dispatching this selection.
     */
    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        if (tab.getPosition() == 1 && PreferenceManager.getDefaultSharedPreferences(this).getString("detail.tab.friend.id", null) == null) {
            Handler h = new Handler();
            h.post(new Runnable() {
                @Override
                public void run() {
                    updateTabs(true);
                }
            });
        } else {
            // Otherwise the pager follows the tab, and onPageSelected then selects the same tab
            // again.
            mViewPager.setCurrentItem(tab.getPosition());
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

    }

    @Override
    public void onPageScrolled(int i, float v, int i2) {

    }

    /**
     * Keeps the tab in step with a swiped page and sets the title. Any tab but 0 with a stored
     * friend id shows the friend's name in upper case; otherwise the default title is shown.
     */
    @Override
    public void onPageSelected(int i) {
        getSupportActionBar().setSelectedNavigationItem(i);
        try {
            String friendId = PreferenceManager.getDefaultSharedPreferences(this).getString("detail.tab.friend.id", null);
            if (getSupportActionBar().getSelectedNavigationIndex() != 0 && !TextUtils.isEmpty(friendId)) {
                try {
                    // Here the stored id is matched against the lookupkey column.
                    Friend f = Persistence.getAdapter(this, "db").findFirst(Friend.class, "lookupkey=?", new String[]{friendId});
                    ContactInformation c = ContactInformation.createFromFriend(this, f);
                    ((TextView) getSupportActionBar().getCustomView().findViewById(R.id.actionbar_title)).setText(c.mName.toUpperCase());
                } catch (Exception e) {
                    // If the friend can't be loaded or named, the default title is shown instead.
                    Log.e(MainActivity.class.getSimpleName(), "Error updating action bar title", e);
                    ((TextView) getSupportActionBar().getCustomView().findViewById(R.id.actionbar_title)).setText(R.string.actionbar_title);
                }
            } else {
                ((TextView) getSupportActionBar().getCustomView().findViewById(R.id.actionbar_title)).setText(R.string.actionbar_title);
            }
        } catch (Exception e) {
            // A failure reaching the title view itself is only logged, so the page change still
            // completes.
            Log.e(MainActivity.class.getSimpleName(), "Error updating action bar title", e);
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    public void updateTabs(boolean showFriendList) {
        // The pager first: the list fragment it re-attaches hands over its last load again, and an
        // empty one turns the tabs off, which must not happen after the tabs are set up.
        setupViewPager();
        setupTabs(true);
        // true lands on tab 0, the list; false lands on tab 1, the detail page.
        if (!showFriendList) {
            getSupportActionBar().setSelectedNavigationItem(1);
        } else {
            getSupportActionBar().setSelectedNavigationItem(0);
        }
    }

    /**
     * This value and the string from getPublicKey are read by BillingController through this
     * activity, which setupIAP passes to setConfiguration.
     */
    @Override
    public byte[] getObfuscationSalt() {
        return App.OBFUSCATION_SALT;
    }

    @Override
    public String getPublicKey() {
        return "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAkMo7+wcivraj/GoNNERBm9s158rkGNmcvHIBn/0HWgsOLGl2UHLht8cIMszoDFAFPaONy7DpiFhzAZ8IfHBC+6hkk3wHOHsdQGT8Bx1sv08HxEA5D1dnEmUA2whOdSJ5nh9XxPowv713rNbpsG6DEp68UmGXECSt8BBf9ftlIkG+w7owd6MisG/TLHV86eOBw9SKV2njM5qZQ1YCncjupZhI2yRrH1MfnI4Lu+tg/w/xweIIsacrxji0KtrSpoBEeqscVUML+0RV1GiasO6Dea2kLTcV8Y9Ofq/KGXwxG0fsjTjhEtH1J4jT8Etd0Gst//+VP+H1qTlQRwPvddFQ6QIDAQAB";
    }

    @Override
    public void onBackPressed() {
        // On the detail tab, Back returns to the friend list instead of leaving the activity.
        if (getSupportActionBar().getSelectedNavigationIndex() == 1) {
            getSupportActionBar().setSelectedNavigationItem(0);
        } else {
            super.onBackPressed();
        }
    }

    private static class SnoozeSelection {
        /**
         * This default is overwritten from the saved index before the snooze dialog is shown.
         */
        int minutes = 5;
    }
}
