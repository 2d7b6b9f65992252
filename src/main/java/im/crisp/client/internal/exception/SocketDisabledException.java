/*
 * Message-only ChatException, so callers can catch it apart from network failures.
 */
package im.crisp.client.internal.exception;

/**
 * The website has no realtime chat to connect to.
 */
public final class SocketDisabledException extends ChatException {

    public SocketDisabledException(String message) {
        super(message);
    }
}
