// Stand-in for Firebase Remote Config. Its only values are the recording library's licence keys,
// a licence server's answer: every fetch is refused, so no value is ever set.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null)
            instance = new FirebaseRemoteConfig();
        return instance;
    }

    public Task<Void> fetch(long cacheExpirationSeconds) {
        return Task.forException(new IllegalStateException("remote config refused"));
    }

    /** Nothing was fetched, so nothing is activated. */
    public boolean activateFetched() {
        return false;
    }

    /** The value of a key that holds none. */
    public long getLong(String key) {
        return 0;
    }

    /** The value of a key that holds none. */
    public String getString(String key) {
        return "";
    }
}
