/*
 * Turns a count of seconds into a rounded, localized duration in a single unit, and turns a Date
 * into a phrase relative to the current time; both come back as plain strings.
 */
package im.crisp.client.internal.theme;

import android.content.Context;
import android.icu.util.Measure;
import android.icu.util.MeasureUnit;
import android.icu.text.MeasureFormat;
import android.text.format.DateUtils;

import androidx.annotation.NonNull;

import java.util.Date;
import java.util.Locale;

/**
 * Durations and dates in words, for the header's labels.
 */
public final class DateFormatter {

    /**
     * @param seconds A duration in seconds, such as the usual reply time.
     * @return The duration in minutes, hours or days, such as "5 minutes".
     */
    @NonNull
    public static String formatDuration(@NonNull Context context, long seconds) {
        // Rounds to whole minutes, with at least one. So 10 s gives 1 minute, 90 s gives 2
        // minutes, and 5400 s is 90 minutes and therefore 2 hours; 0 or a negative count also
        // gives 1 minute.
        long minutes = Math.max(1, Math.round(seconds / 60.0));
        Measure measure;
        if (minutes < 60) {
            measure = new Measure(minutes, MeasureUnit.MINUTE);
        } else if (minutes < 24 * 60) {
            measure = new Measure(Math.round(minutes / 60.0), MeasureUnit.HOUR);
        } else {
            measure = new Measure(Math.round(minutes / (24 * 60.0)), MeasureUnit.DAY);
        }
        // Uses the first locale of the resources' configuration, so the text follows the app's
        // language; WIDE spells the unit out.
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        return MeasureFormat.getInstance(locale, MeasureFormat.FormatWidth.WIDE).format(measure);
    }

    /**
     * @return The date relative to now, such as "5 minutes ago".
     */
    @NonNull
    public static String formatDate(@NonNull Context context, @NonNull Date date) {
        return DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS).toString();
    }
}
