/*
 * Gson-filled view of a session's interaction state: interactions holds identity, feedback and
 * game, each an enum or null. Every level is nullable, so a reader must null-check interactions
 * before reading its parts.
 */
package im.crisp.client.internal.data;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

/**
 * State of the session's prompts, as session:joined carries it.
 */
public final class SessionState {

    @SerializedName("interactions")
    @Nullable
    private Interactions interactions;

    @Nullable
    public Interactions getInteractions() {
        return interactions;
    }

    public static final class Interactions {

        @SerializedName("identity")
        @Nullable
        private Identity identity;

        @SerializedName("feedback")
        @Nullable
        private Feedback feedback;

        @SerializedName("game")
        @Nullable
        private Game game;

        @Nullable
        public Identity getIdentity() {
            return identity;
        }

        @Nullable
        public Feedback getFeedback() {
            return feedback;
        }

        @Nullable
        public Game getGame() {
            return game;
        }

        public enum Game {
            POSSIBLE,
            ALREADY_PLAYED_OR_DECLINED
        }

        public enum Feedback {
            DEFAULT,
            RATE,
            SUBMITTED,
            IGNORE
        }

        /**
         * The channel picked in the identity prompt.
         */
        public enum Identity {
            UNDECIDED,
            EMAIL,
            PHONE,
            PROVIDED_OR_NOT_REQUIRED
        }
    }
}
