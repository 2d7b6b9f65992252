/*
 * Checked error that carries only a message and can be caught as a ChatException.
 */
package im.crisp.client.internal.exception;

/**
 * The server answered without a usable body.
 */
public final class EmptyResponseException extends ChatException {

    public EmptyResponseException(String message) {
        super(message);
    }
}
