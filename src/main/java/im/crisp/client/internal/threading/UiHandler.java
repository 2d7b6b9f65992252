/*
 * One Handler is bound to the main Looper at class load, so post and postDelayed queue work on the
 * main thread from any thread.
 */
package im.crisp.client.internal.threading;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

/**
 * Runs work on the main thread.
 */
public final class UiHandler {

    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static void post(@NonNull Runnable runnable) {
        handler.post(runnable);
    }

    public static void postDelayed(@NonNull Runnable runnable, long delayMillis) {
        handler.postDelayed(runnable, delayMillis);
    }
}
