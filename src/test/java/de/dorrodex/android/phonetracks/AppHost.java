package de.dorrodex.android.phonetracks;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.CallLog;
import android.provider.ContactsContract;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import device.CalendarProvider;
import device.CallLogProvider;
import device.ContactsProvider;

/**
 * The host's part for the start and the tests: the device stand-in (contacts, call log, calendar
 * from stubs/) on the Robolectric host, and a clean persistence registry after each run.
 */
public abstract class AppHost {

    @Before
    public void installDevice() {
        // Installed before every test so that screens querying contacts, the call log and the
        // calendar get the rows from stubs/.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
    }

    @After
    public void resetPersistence() throws Exception {
        // Reset after each test so registered specs and adapters carry no friends or notes into
        // the next one.
        PersistenceReset.reset();
    }

    /**
     * Runs the main looper until background work (loaders, photo threads) has posted its results.
     */
    protected static void idle() throws InterruptedException {
        // 20 rounds of 20 ms, about 400 ms in all, give background threads time to post. The last
        // idle runs what the final sleep let in.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
