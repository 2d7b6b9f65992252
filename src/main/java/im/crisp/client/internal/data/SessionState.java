package im.crisp.client.internal.data;

/**
 * State of the session's prompts, as session:joined carries it.
 */
public final class SessionState {

    public static final class Interactions {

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
