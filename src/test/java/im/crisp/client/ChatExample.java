/*
 * Runs one whole chat inside the real ChatActivity under Robolectric, with native graphics and a
 * fixed phone-sized screen. It resets shared state, starts the backend and sets a nickname before
 * the chat opens. It then types and sends a visitor message and posts an operator reply through
 * TestSupport.operator. Each step waits on the ChatCache singleton rather than on a delay, so the
 * operator answers only after the visitor's message is delivered. Last, it prints the message rows
 * and draws the window into a PNG under target.
 */
package im.crisp.client;

import static im.crisp.client.TestSupport.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.internal.cache.ChatCache;
import im.crisp.client.internal.data.ChatMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: a host app opens the chat against the backend stand-in, the visitor sends a message,
 * the operator answers; prints the rows and saves a screenshot. Outside the default test run:
 * mvn -B -ntp test -Dtest=ChatExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h800dp-xxhdpi")
public class ChatExample {

    @Test
    public void chat() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        TestSupport.resetAll();
        TestSupport.backend();

        // Set before a session exists, so the nickname is buffered and sent when the chat joins.
        Crisp.setUserNickname("Ada");
        ChatActivity activity = TestSupport.openChat("website-acme");

        ((EditText) activity.findViewById(R.id.crisp_sdk_chat_compose_field)).setText("Hi! Do you ship to **Lisbon**? :)");
        activity.findViewById(R.id.crisp_sdk_chat_compose_send).performClick();
        await(() -> ChatCache.peekInstance().getMessages().stream().anyMatch(ChatMessage::isDelivered));
        TestSupport.operator("POST", "/messages", "{\"type\":\"text\",\"content\":\"Yes, in ${color}[#00897B](2 days). See [rates](https://acme.example/rates).\","
                + "\"user\":{\"user_id\":\"op-1\",\"nickname\":\"Joana\",\"type\":\"operator\"}}");
        // The condition needs an operator message with a positive fingerprint, not just any
        // operator entry in the cache.
        await(() -> ChatCache.peekInstance().getMessages().stream().anyMatch(m -> m.isFromOperator() && m.getFingerprint() > 0));
        // Idling the main looper runs the UI work that was posted, so the list shows the reply
        // before its rows are read.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Rows the chat shows:");
        for (String row : TestSupport.rows((RecyclerView) activity.findViewById(R.id.crisp_sdk_chat_messages))) {
            System.out.println("  " + row);
        }

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, fixed by the qualifiers above; PNG is
        // lossless, so the quality argument 100 has no effect.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/chat-example.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
    }
}
