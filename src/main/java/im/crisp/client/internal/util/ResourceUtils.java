/*
 * Resolves resource ids by name at run time in the host app's package, and converts dp to pixels
 * with the display density.
 */
package im.crisp.client.internal.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.TypedValue;

import androidx.annotation.NonNull;

/**
 * Resources looked up by name, and density conversions.
 */
public final class ResourceUtils {

    /**
     * @return The drawable's id, or 0 when there is none of that name.
     */
    @SuppressLint("DiscouragedApi")
    public static int getDrawableId(@NonNull Context context, @NonNull String name) {
        // getIdentifier looks the name up in the app's own package, so an absent name yields 0
        // instead of an exception, and callers must check for 0 before using the id.
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /**
     * @return The string's id, or 0 when there is none of that name.
     */
    @SuppressLint("DiscouragedApi")
    public static int getStringId(@NonNull Context context, @NonNull String name) {
        // Same lookup as for drawables, but in the string resource type.
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }

    /**
     * Scales by the display density and then rounds to the nearest pixel: at density 2.0, 10.3 dp
     * gives 20.6 and returns 21.
     */
    public static int dpToPx(@NonNull Context context, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }
}
