/*
 * Exercises the attach flow end to end against the stub backend. Each test opens a chat and then
 * drives the attach menu's dialog. Robolectric shadows answer the started picker or camera
 * activity. The test then waits for the uploaded file to appear as a delivered message, and checks
 * the served bytes and the row that shows the file.
 */
package im.crisp.client;

import static im.crisp.client.TestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.internal.blocks.FileField;
import im.crisp.client.internal.cache.ChatCache;
import im.crisp.client.internal.core.Dispatcher;
import im.crisp.client.internal.data.ChatMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import stub.Backend;

/**
 * Robolectric runs the Android framework in the JVM, so dialogs, loopers and started activities
 * can be inspected through shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class AttachmentsTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private Backend backend;
    private ChatActivity activity;

    @Before
    public void setUp() {
        // State is reset before each test, so cached messages and uploads from one test cannot
        // leak into the next.
        TestSupport.resetAll();
        backend = TestSupport.backend();
        // Every test starts from an open chat for the website-plain setup.
        activity = TestSupport.openChat("website-plain");
    }

    private static byte[] png() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A 40 by 30 bitmap, so the displayed image's width can later be checked against 40; PNG
        // ignores the quality argument.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, bytes);
        return bytes.toByteArray();
    }

    private Uri file(String name, byte[] bytes) throws Exception {
        // The file is written under a directory the file provider must expose, otherwise
        // getUriForFile throws.
        File dir = new File(context.getFilesDir(), "im.crisp.client/attachments");
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        // Same authority ClientInfo derives for the package im.crisp.client, giving a content URI
        // like the one a real picker returns.
        return FileProvider.getUriForFile(context, "im.crisp.client.crisp.fileprovider", file);
    }

    /**
     * Picks the attach menu's item and answers the activity it starts.
     */
    private Intent attach(int item, int resultCode, Intent result) {
        activity.findViewById(R.id.crisp_sdk_chat_compose_attach).performClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Menu positions used by these tests: 0 picks a file, 1 picks an image and 2 takes a
        // photo.
        menu.getListView().performItemClick(null, item, item);
        // Idling runs the click's posted work, so the picker activity has been started before it
        // is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Delivers the result as if the user had finished in the picker.
        shadowOf(activity).receiveResult(started.intent, resultCode, result);
        // Idles again so that the result handling and the upload start before the caller waits.
        shadowOf(Looper.getMainLooper()).idle();
        return started.intent;
    }

    private ChatMessage lastMessage() {
        List<ChatMessage> messages = ChatCache.peekInstance().getMessages();
        return messages.get(messages.size() - 1);
    }

    private byte[] served(FileField file) throws Exception {
        // Downloads the uploaded file's URL with a plain OkHttp call to compare what the backend
        // serves with what was picked.
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(file.getUrl()).build()).execute()) {
            return response.body().bytes();
        }
    }

    @Test
    public void pickedImagesAndFilesAreUploadedAndSent() throws Exception {
        byte[] image = png();
        attach(1, Activity.RESULT_OK, new Intent().setData(file("shot.png", image)));
        // The upload and send are asynchronous, so the test polls until the last cached message is
        // a delivered file.
        await(() -> lastMessage().isFile() && lastMessage().isDelivered());
        FileField sent = (FileField) lastMessage().getContent();
        assertEquals("shot.png", sent.getName());
        assertTrue(sent.isImage());
        // Byte-for-byte equality proves the image was uploaded without being re-encoded.
        assertArrayEquals(image, served(sent));
        RecyclerView list = activity.findViewById(R.id.crisp_sdk_chat_messages);
        // The newest message is the last adapter position, so its holder holds the sent image.
        ImageView shown = list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 1).itemView.findViewById(R.id.crisp_sdk_message_image);
        // The image loads after the row is bound, so the test polls for the bitmap drawable.
        await(() -> shown.getDrawable() instanceof BitmapDrawable);
        assertEquals(40, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());

        attach(0, Activity.RESULT_OK, new Intent().setData(file("notes.txt", "hello".getBytes())));
        await(() -> lastMessage().isFile() && ((FileField) lastMessage().getContent()).getName().equals("notes.txt"));
        List<String> rows = TestSupport.rows(list);
        // The visitor's own file row has no sender label, unlike the operator's file row in
        // ChatActivityTest.
        assertEquals("FileHolder | notes.txt", rows.get(rows.size() - 1));
        ((FileField) lastMessage().getContent()).open(activity);
        // Opening the file is expected to start a view activity whose data is the file's URL.
        assertEquals(((FileField) lastMessage().getContent()).getUrl().toString(), shadowOf(context).getNextStartedActivity().getDataString());
    }

    @Test
    public void takenPhotosGoThroughTheFileProvider() throws Exception {
        activity.findViewById(R.id.crisp_sdk_chat_compose_attach).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        // Idles so the camera intent has been started before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        // The camera writes to this URI, so the test plays the camera by writing the photo bytes
        // there itself.
        Uri target = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        byte[] photo = png();
        try (OutputStream out = context.getContentResolver().openOutputStream(target)) {
            out.write(photo);
        }
        // The result carries no data because the photo is already at the target URI.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);

        await(() -> lastMessage().isFile() && lastMessage().isDelivered());
        // Taken photos get a generated name starting with IMG_ rather than a picked file name.
        assertTrue(((FileField) lastMessage().getContent()).getName().startsWith("IMG_"));
        assertArrayEquals(photo, served((FileField) lastMessage().getContent()));
    }

    @Test
    public void cancelledConcurrentAndRefusedUploadsSendNothing() throws Exception {
        // The message count from before is kept to prove that none of the cases below adds a
        // message.
        int before = ChatCache.peekInstance().getMessages().size();
        // Cancelling the picker must leave no upload pending.
        attach(1, Activity.RESULT_CANCELED, null);
        assertNull(ChatCache.peekInstance().getUpload());

        Uri image = file("a.png", png());
        // The backend now refuses uploads, so this upload starts but then fails.
        backend.setAcceptingUploads(false);
        assertTrue(Dispatcher.getInstance().uploadFile(context, image));
        // A second upload is refused while the first is still running.
        assertFalse(Dispatcher.getInstance().uploadFile(context, image));
        // The refused upload surfaces only as this toast.
        await(() -> "The file could not be uploaded.".equals(ShadowToast.getTextOfLatestToast()));
        // Uploads are accepted again for anything that runs after this point.
        backend.setAcceptingUploads(true);

        // After the failure the pending upload is cleared, and no message was created.
        assertNull(ChatCache.peekInstance().getUpload());
        assertEquals(before, ChatCache.peekInstance().getMessages().size());
    }
}
