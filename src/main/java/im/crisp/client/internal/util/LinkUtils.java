/*
 * Opens a URL through an ACTION_VIEW intent, and logs instead of throwing when no installed app
 * can handle it.
 */
package im.crisp.client.internal.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;

public final class LinkUtils {

    /**
     * Opens the URL in the app that handles it, such as the browser.
     */
    public static void open(@NonNull Context context, @NonNull String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // A non-Activity context such as the application cannot start an activity without
        // FLAG_ACTIVITY_NEW_TASK, while an Activity context starts it in its own task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException exc) {
            // The failure is only logged, so callers get no signal that nothing opened.
            Log.w("Crisp", "No app opens " + url);
        }
    }
}
