/*
 * Validates visitor-entered URLs, emails and phone numbers with pattern and protocol checks.
 */
package im.crisp.client.internal.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Pattern;

/**
 * Checks visitor data before it is sent.
 */
public final class Validator {

    private static final Pattern EMAIL = Pattern.compile("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$");
    /**
     * Allows an optional plus, then a digit, 3 to 18 digits, spaces, parentheses, dots or hyphens,
     * and a final digit; +33 1 23 45 67 89 has 16 characters after the plus and matches.
     */
    private static final Pattern PHONE = Pattern.compile("^\\+?[0-9][0-9 ().-]{3,18}[0-9]$");

    /**
     * @return The http or https URL, or null when it is not one.
     */
    @Nullable
    public static URL toUrl(@NonNull String url) {
        try {
            URL result = new URL(url);
            boolean web = result.getProtocol().equals("http") || result.getProtocol().equals("https");
            return web && !result.getHost().isEmpty() ? result : null;
        } catch (MalformedURLException e) {
            return null;
        }
    }

    public static boolean isValidEmail(@NonNull String email) {
        return EMAIL.matcher(email).matches();
    }

    public static boolean isValidPhone(@NonNull String phone) {
        return PHONE.matcher(phone).matches();
    }
}
