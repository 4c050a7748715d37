// Stand-in for the Facebook SDK's FacebookSdk: only remembers that it was initialized.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static volatile boolean initialized;

    private FacebookSdk() {
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Ignores the context; the SDK reads its app id from it.
     */
    public static void sdkInitialize(Context context) {
        initialized = true;
    }
}
