package de.dorrodex.android.phonetracks;

import android.app.Application;

import com.codeslap.persistence.DatabaseSpec;
import com.codeslap.persistence.PersistenceConfig;

import de.dorrodex.android.phonetracks.bean.Friend;
import de.dorrodex.android.phonetracks.bean.LastConfig;
import de.dorrodex.android.phonetracks.bean.Note;
import de.dorrodex.android.phonetracks.bean.UserPrefs;

/**
 * Registers the persisted beans before any screen uses them: friends keyed by their lookup key,
 * notes by a generated id, and the preference beans.
 */
public class App extends Application {
    /**
     * Salt for the billing library's obfuscation of stored transactions.
     */
    public static final byte[] OBFUSCATION_SALT = new byte[]{41, -90, -116, -41, 66, -53, 122, -110, -127, -96, -88, 77, 127, 115, 1, 73, 57, 110, 48, -116};

    @Override
    public void onCreate() {
        super.onCreate();
        // This sits in Application.onCreate, which runs before any activity or service, so every
        // adapter opened later finds the beans matched.
        DatabaseSpec spec = PersistenceConfig.registerSpec(1);
        // Without auto-increment, a friend must have its id set before it is stored.
        spec.matchNotAutoIncrement(Friend.class);
        spec.match(Note.class);
        PersistenceConfig.getPreference().match(UserPrefs.class, LastConfig.class);
    }
}
