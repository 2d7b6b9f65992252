/*
 * Enums for the local prompt choices. Feedback and game choices convert to short strings through
 * getPickValue; Contact has no such conversion.
 */
package im.crisp.client.internal.data.model;

import androidx.annotation.NonNull;

/**
 * Values of the choices of the local prompts.
 */
public final class PickerValues {

    public enum Contact {
        /**
         * No channel picked yet.
         */
        NONE,
        EMAIL,
        PHONE
    }

    public enum Feedback {
        RATE,
        IGNORE;

        @NonNull
        public static String getPickValue(@NonNull Feedback feedback) {
            // Only RATE maps to "rate", and any other value maps to "ignore". Game works the same
            // way: POSSIBLE gives "play" and ALREADY_PLAYED_OR_DECLINED gives "decline".
            return feedback == RATE ? "rate" : "ignore";
        }
    }

    public enum Game {
        POSSIBLE,
        ALREADY_PLAYED_OR_DECLINED;

        @NonNull
        public static String getPickValue(@NonNull Game game) {
            return game == POSSIBLE ? "play" : "decline";
        }
    }
}
