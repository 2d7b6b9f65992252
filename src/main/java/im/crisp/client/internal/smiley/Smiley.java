/*
 * Enum of the chat smileys and the logic that turns their text forms into inline images. Each
 * constant's Gson name is what JSON uses, while its key names the drawable crisp_smiley_ plus key.
 * getSmileySpans runs each smiley's regex over a string in getList order, decodes and scales the
 * drawable once per kind, and returns ImageSpans with offsets; getSmiledString applies them to a
 * whole string. NONE has an empty text form and no regex, and is left out of the scan.
 */
package im.crisp.client.internal.smiley;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.util.ResourceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public enum Smiley {
    @SerializedName("angry")
    ANGRY("angry"),
    @SerializedName("blushing")
    BLUSHING("blushing"),
    @SerializedName("confused")
    CONFUSED("confused"),
    @SerializedName("cool")
    COOL("cool"),
    @SerializedName("crying")
    CRYING("crying"),
    @SerializedName("embarrased")
    EMBARRASED("embarrased"),
    @SerializedName("heart")
    HEART("heart"),
    @SerializedName("laughing")
    LAUGHING("laughing"),
    @SerializedName("sad")
    SAD("sad"),
    @SerializedName("sick")
    SICK("sick"),
    @SerializedName("big-smile")
    BIG_SMILE("bigsmile"),
    @SerializedName("small-smile")
    SMALL_SMILE("smallsmile"),
    @SerializedName("surprised")
    SURPRISED("surprised"),
    @SerializedName("thumbs-up")
    THUMBS_UP("thumbsup"),
    @SerializedName("tongue")
    TONGUE("tongue"),
    @SerializedName("winking")
    WINKING("winking"),
    @SerializedName("none")
    NONE("none");

    /**
     * Suffix of the drawable name; for hyphenated smileys it differs from the serialized name,
     * e.g. BIG_SMILE is "big-smile" in JSON but loads crisp_smiley_bigsmile.
     */
    private @NonNull
    final String key;

    Smiley(@NonNull String key) {
        this.key = key;
    }

    /**
     * Order in which getSmileySpans scans the text. NONE is left out and must stay out, because
     * getSmileySpans calls matcher on getRegex's result, which is null for NONE.
     */
    public static List<Smiley> getList() {
        return Arrays.asList(
                ANGRY,
                BIG_SMILE,
                BLUSHING,
                CONFUSED,
                COOL,
                CRYING,
                EMBARRASED,
                LAUGHING,
                SAD,
                SICK,
                SMALL_SMILE,
                SURPRISED,
                TONGUE,
                WINKING,
                THUMBS_UP,
                HEART
        );
    }

    /**
     * Image edge lengths in dp, converted to pixels in getBitmap; LARGE is used when a smiley
     * match makes up the whole message.
     */
    private enum SmileySize {
        SMALL(16),
        LARGE(32);

        SmileySize(int size) {
            this.size = size;
        }

        private final int size;
    }

    /**
     * Every pattern has three groups: a left boundary (start of text, whitespace or '('), the
     * smiley itself in group 2, and a right boundary (end of text, whitespace or ')'). Most allow
     * ':' or '=' as eyes and an optional '-' nose; e.g. in "ok =-) now" the small-smile pattern
     * matches " =-) " with group 2 "=-)".
     */
    private static final Pattern REGEX_ANGRY = Pattern.compile("(^|\\s|\\()((?:=|:)(?:-)?@)($|\\s|\\))");
    private static final Pattern REGEX_BLUSHING = Pattern.compile("(^|\\s|\\()((?:=|:)(?:-)?\\$)($|\\s|\\))");
    private static final Pattern REGEX_CONFUSED = Pattern.compile("(^|\\s|\\()(x(?:-)?\\))($|\\s|\\))");
    private static final Pattern REGEX_COOL = Pattern.compile("(^|\\s|\\()(8(?:-)?\\))($|\\s|\\))");
    private static final Pattern REGEX_CRYING = Pattern.compile("(^|\\s|\\()((?:=|:)(?:'|’)(?:-)?\\()($|\\s|\\))");
    private static final Pattern REGEX_EMBARRASED = Pattern.compile("(^|\\s|\\()((?:=|:)(?:-)?\\/)($|\\s|\\))");
    private static final Pattern REGEX_HEART = Pattern.compile("(^|\\s|\\()(<3)($|\\s|\\))");
    private static final Pattern REGEX_LAUGHING = Pattern.compile("(^|\\s|\\()((?:=|:)(?:-)?(?:'|’)D)($|\\s|\\))");
    private static final Pattern REGEX_SAD = Pattern.compile("(^|\\s|\\()((?:=|:)(?:-)?(?:\\(|\\|))($|\\s|\\))");
    private static final Pattern REGEX_SICK = Pattern.compile("(^|\\s|\\()((?:=|:)(?:-)?S)($|\\s|\\))");
    private static final Pattern REGEX_BIG_SMILE = Pattern.compile("(^|\\s|\\()((?:=|:)(?:-)?D)($|\\s|\\))");
    private static final Pattern REGEX_SMALL_SMILE = Pattern.compile("(^|\\s|\\()((?:=|:)(?:-)?\\))($|\\s|\\))");
    private static final Pattern REGEX_SURPRISED = Pattern.compile("(^|\\s|\\()((?:=|:)(?:-)?o)($|\\s|\\))");
    private static final Pattern REGEX_THUMBS_UP = Pattern.compile("(^|\\s|\\()(\\+1)($|\\s|\\))");
    private static final Pattern REGEX_TONGUE = Pattern.compile("(^|\\s|\\()((?:=|:)(?:-)?P)($|\\s|\\))");
    private static final Pattern REGEX_WINKING = Pattern.compile("(^|\\s|\\()(;(?:-)?\\))($|\\s|\\))");

    /**
     * ImageSpan.ALIGN_CENTER exists only from API 29, so older versions align the image to the
     * bottom of the line.
     */
    private static final int ALIGN = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ? ImageSpan.ALIGN_BOTTOM : ImageSpan.ALIGN_CENTER;

    /**
     * Canonical text form of each smiley; NONE falls to the default and gives an empty string.
     */
    public final String toText() {
        switch (this) {
            case ANGRY:
                return ":@";
            case BLUSHING:
                return ":$";
            case SURPRISED:
                return ":o";
            case CONFUSED:
                return "x)";
            case COOL:
                return "8)";
            case CRYING:
                return ":'(";
            case EMBARRASED:
                return ":/";
            case HEART:
                return "<3";
            case LAUGHING:
                return ":'D";
            case SAD:
                return ":(";
            case SICK:
                return ":S";
            case TONGUE:
                return ":P";
            case BIG_SMILE:
                return ":D";
            case SMALL_SMILE:
                return ":)";
            case THUMBS_UP:
                return "+1";
            case WINKING:
                return ";)";
            default:
                return "";
        }
    }

    public final int getDrawableResId(@NonNull Context context) {
        return ResourceUtils.getDrawableId(context, "crisp_smiley_" + key);
    }

    @Nullable
    private Bitmap getBitmap(@NonNull Context context, SmileySize smileySize) {
        final int resId = getDrawableResId(context);
        // An id of 0 means no drawable was found for this key, so no bitmap is made.
        if (resId == 0) {
            return null;
        }
        // The dp size becomes device pixels. Decoding may return null; otherwise the result is
        // scaled to a square without filtering.
        final int size = ResourceUtils.dpToPx(context, smileySize.size);
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
        if (bitmap != null) {
            bitmap = Bitmap.createScaledBitmap(bitmap, size, size, false);
        }
        return bitmap;
    }

    /**
     * Maps each smiley to its pattern; NONE gets null.
     */
    private Pattern getRegex() {
        switch (this) {
            case ANGRY:
                return REGEX_ANGRY;
            case BLUSHING:
                return REGEX_BLUSHING;
            case SURPRISED:
                return REGEX_SURPRISED;
            case CONFUSED:
                return REGEX_CONFUSED;
            case COOL:
                return REGEX_COOL;
            case CRYING:
                return REGEX_CRYING;
            case EMBARRASED:
                return REGEX_EMBARRASED;
            case HEART:
                return REGEX_HEART;
            case LAUGHING:
                return REGEX_LAUGHING;
            case SAD:
                return REGEX_SAD;
            case SICK:
                return REGEX_SICK;
            case TONGUE:
                return REGEX_TONGUE;
            case BIG_SMILE:
                return REGEX_BIG_SMILE;
            case SMALL_SMILE:
                return REGEX_SMALL_SMILE;
            case THUMBS_UP:
                return REGEX_THUMBS_UP;
            case WINKING:
                return REGEX_WINKING;
            default:
                return null;
        }
    }

    @NonNull
    public static SpannableStringBuilder getSmiledString(@NonNull Context context, @NonNull String text) {
        final SpannableStringBuilder stringBuilder = new SpannableStringBuilder(text);
        // Passing the full text length as size makes a smiley large only when its whole match
        // spans the text. For example, " :) " matches with its spaces, length 4, so it is large,
        // while "ok :)" matches " :)", length 3, so it is small.
        final List<SmileySpan> spans = getSmileySpans(context, text, text.length());

        for (SmileySpan smileySpan : spans) {
            stringBuilder.setSpan(smileySpan.getSpan(), smileySpan.getStart(), smileySpan.getEnd(), smileySpan.getFlags());
        }

        return stringBuilder;
    }

    /**
     * size is compared with the length of the whole match, boundary characters included, not just
     * the smiley; ChatMarkdownPlugin passes the trimmed message length.
     */
    @NonNull
    public static List<SmileySpan> getSmileySpans(@NonNull Context context, @NonNull String text, int size) {
        final List<SmileySpan> spans = new ArrayList<>();

        for (Smiley smiley : getList()) {
            // One bitmap per smiley kind, decoded at the size chosen for its first match and
            // shared by every later ImageSpan of that kind, even if a later match would have
            // chosen another size.
            Bitmap bitmap = null;
            final Matcher matcher = smiley.getRegex().matcher(text);
            while (matcher.find()) {
                final String group = matcher.group();
                final int groupMatch = 2;
                final int textSize = group.length();
                final SmileySize smileySize = textSize == size ? SmileySize.LARGE : SmileySize.SMALL;
                // Group 2 bounds leave out the boundary characters, so the image replaces only the
                // smiley text.
                final int start = matcher.start(groupMatch);
                final int end = matcher.end(groupMatch);
                if (bitmap == null) {
                    bitmap = smiley.getBitmap(context, smileySize);
                }
                // With no drawable the match gets no span and stays as typed; bitmap stays null,
                // so loading is tried again on the next match.
                if (bitmap != null) {
                    final ImageSpan imageSpan = new ImageSpan(context, bitmap, ALIGN);
                    spans.add(new SmileySpan(imageSpan, start, end));
                }
            }
        }

        return spans;
    }
}
