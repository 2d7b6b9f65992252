/*
 * Checked base exception for SDK errors, built from either a message or a wrapped cause.
 */
package im.crisp.client.internal.exception;

/**
 * Base of the SDK's own errors.
 */
public class ChatException extends Exception {

    public ChatException(String message) {
        super(message);
    }

    public ChatException(Throwable cause) {
        super(cause);
    }
}
