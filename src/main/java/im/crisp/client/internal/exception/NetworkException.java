/*
 * Wraps the underlying failure as its cause, so the original stack trace stays attached.
 */
package im.crisp.client.internal.exception;

/**
 * The server could not be reached or its answer could not be read.
 */
public final class NetworkException extends ChatException {

    public NetworkException(Throwable cause) {
        super(cause);
    }
}
