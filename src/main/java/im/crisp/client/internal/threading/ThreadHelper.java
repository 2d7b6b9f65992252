/*
 * Keeps one lazily created single-thread scheduler. scheduleOnUi waits out the delay there, then
 * hands the work to UiHandler for the main thread. Both methods lock the class, so creation and
 * shutdown don't overlap.
 */
package im.crisp.client.internal.threading;

import androidx.annotation.NonNull;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The SDK's background timer, such as for reconnecting; stopped with the chat.
 */
public final class ThreadHelper {

    private static ScheduledExecutorService executor;

    /**
     * Runs the work on the main thread after the delay, unless the helper is stopped first.
     */
    public static synchronized void scheduleOnUi(@NonNull Runnable runnable, long delayMillis) {
        if (executor == null) {
            executor = Executors.newSingleThreadScheduledExecutor();
        }
        executor.schedule(() -> UiHandler.post(runnable), delayMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Drops the scheduled work.
     */
    public static synchronized void stop() {
        if (executor != null) {
            // shutdownNow drops tasks still waiting. Work already posted to the main thread still
            // runs, and the next scheduleOnUi starts a new executor.
            executor.shutdownNow();
            executor = null;
        }
    }
}
