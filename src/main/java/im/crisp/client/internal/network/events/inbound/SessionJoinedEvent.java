/*
 * Gson fills the session ID and state; for Java serialization, writeReplace substitutes a JsonForm
 * built from the class and this object.
 */
package im.crisp.client.internal.network.events.inbound;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.data.SessionState;

import im.crisp.client.internal.util.ObjectStreamReader;

import java.io.Serializable;

/**
 * Payload of the session:joined event.
 */
public final class SessionJoinedEvent implements Serializable {

    @SerializedName("session_id")
    private String sessionId;

    @SerializedName("state")
    private SessionState state;

    /**
     * Java serialization calls this and writes the returned object in place of the event.
     */
    protected Object writeReplace() {
        return new ObjectStreamReader.JsonForm(SessionJoinedEvent.class, this);
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * Null when the payload carries no state.
     */
    @Nullable
    public SessionState getState() {
        return state;
    }
}
