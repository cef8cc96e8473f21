package io.avm.r7;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the closed start-up module that Entry runs. Its server is not here: it shows
 * nothing and only logs that.
 */
public final class s {
    private s() {}

    public static void g(Activity host) {
        Log.i("startup", "start-up module stand-in: no server here, nothing shown for "
                + host.getClass().getSimpleName());
    }
}
