package im.crisp.client.internal.model;

/**
 * Asks the backend for a new session (session:reset); it answers with session:joined.
 */
public final class ResetSessionEvent {
}
