/*
 * Serializes a SessionEvent with Gson and checks its text, its color written in lowercase, and its
 * data map.
 */
package im.crisp.client.data;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;

public class SessionEventTest {

    @Test
    public void serializesToDataTextAndLowercaseColor() {
        SessionEvent event = new SessionEvent("Signed up", SessionEvent.Color.BLUE);
        event.setString("plan", "free");
        // The second setString replaces "free" for the same key, so data ends with three keys
        // rather than four.
        event.setString("plan", "pro");
        event.setInt("seats", 3);
        event.setBool("trial", true);

        JsonObject json = new Gson().toJsonTree(event).getAsJsonObject();

        assertEquals("Signed up", json.get("text").getAsString());
        assertEquals("blue", json.get("color").getAsString());
        JsonObject data = json.getAsJsonObject("data");
        assertEquals(3, data.size());
        assertEquals("pro", data.get("plan").getAsString());
        assertEquals(3, data.get("seats").getAsInt());
        assertEquals(true, data.get("trial").getAsBoolean());
    }
}
