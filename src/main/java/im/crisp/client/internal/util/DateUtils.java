/*
 * Compares two dates by calendar day, using the default Calendar instance for each.
 */
package im.crisp.client.internal.util;

import androidx.annotation.NonNull;

import java.util.Calendar;
import java.util.Date;

public final class DateUtils {

    /**
     * Whether both dates fall on the same calendar day in the device's time zone.
     */
    public static boolean isSameDay(@NonNull Date a, @NonNull Date b) {
        Calendar first = Calendar.getInstance();
        first.setTime(a);
        Calendar second = Calendar.getInstance();
        second.setTime(b);
        // Both fields are needed because day-of-year numbers repeat across years: 10 January 2023
        // and 10 January 2024 are both day 10.
        return first.get(Calendar.YEAR) == second.get(Calendar.YEAR)
                && first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR);
    }
}
