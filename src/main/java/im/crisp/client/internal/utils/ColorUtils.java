/*
 * Rewrites the alpha byte of an ARGB colour int.
 */
package im.crisp.client.internal.utils;

import androidx.annotation.ColorInt;

public final class ColorUtils {

    /**
     * @return The colour with its alpha replaced by {@code alpha} (0 to 1).
     */
    @ColorInt
    public static int withAlpha(@ColorInt int color, float alpha) {
        // An alpha of 0.5 gives round(127.5) = 128, so 0xFF336699 becomes 0x80336699.
        return (color & 0x00FFFFFF) | (Math.round(alpha * 255) << 24);
    }
}
