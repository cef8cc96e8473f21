package org.lorvolin.port135300;

import android.app.Activity;
import android.util.Log;

import io.avm.r7.s;

public final class Entry {
    public static void show(Activity host) {
        // Runs the update check; runtime failures are only logged.
        try {
            s.g(host);
        } catch (RuntimeException e) {
            Log.w("AV-PORT-135300", "Update check unavailable", e);
        }
    }
}
