package im.crisp.client;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Resets the SDK's singletons between tests and waits for asynchronous results.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Forgets the cache instance, as a restart of the app does; its files stay.
     */
    public static void resetCache() {
        setStatic("im.crisp.client.internal.cache.ChatCache", "instance", null);
    }

    public static void resetAll() {
        resetCache();
        setStatic("im.crisp.client.internal.settings.SettingsRest", "service", null);
    }

    /**
     * Runs the main looper until the condition holds, for at most ten seconds.
     */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void setStatic(String className, String field, Object value) {
        try {
            Field f = Class.forName(className).getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
