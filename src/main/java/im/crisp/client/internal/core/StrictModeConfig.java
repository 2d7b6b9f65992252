/*
 * Switches StrictMode between detect-everything-and-log and the lax defaults, and does nothing at
 * all unless the compile-time flag is set.
 */
package im.crisp.client.internal.core;

import android.os.StrictMode;

import im.crisp.client.Crisp;

/**
 * Turns on StrictMode's logging while the SDK is built with {@link Crisp#STRICT_MODE}.
 */
public final class StrictModeConfig {

    public static void setEnabled(boolean enabled) {
        if (!Crisp.STRICT_MODE) return;
        if (enabled) {
            // The thread policy applies only to the calling thread, so the call must come from the
            // thread to be watched; the VM policy covers the whole process.
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build());
        } else {
            StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
            StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
        }
    }
}
