/*
 * Tests the two attachment result contracts. The select contract wraps a typed pick intent in a
 * chooser with a title. The capture contract sends the camera a FileProvider URI and later reports
 * that URI back. Both contracts turn a cancelled result into Uri.EMPTY.
 */
package im.crisp.client.internal.attachment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AttachmentContractsTest {

    /**
     * The application is enough as context, because creating intents and URIs needs no activity.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void selectBuildsAChooserAndParsesThePick() {
        AttachmentSelectContract contract = new AttachmentSelectContract();

        Intent photo = contract.createIntent(context, AttachmentSelectContract.SELECT_IMAGE);
        assertEquals(Intent.ACTION_CHOOSER, photo.getAction());
        assertEquals("Choose a photo", photo.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("image/*", ((Intent) photo.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        Intent any = contract.createIntent(context, AttachmentSelectContract.SELECT_ANY);
        assertEquals("Choose a file", any.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("*/*", ((Intent) any.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

        Uri picked = Uri.parse("content://files/1");
        // The three outcomes stay distinct: a picked URI, null when an OK result carries no
        // intent, and Uri.EMPTY when cancelled.
        assertEquals(picked, contract.parseResult(Activity.RESULT_OK, new Intent().setData(picked)));
        assertNull(contract.parseResult(Activity.RESULT_OK, null));
        assertEquals(Uri.EMPTY, contract.parseResult(Activity.RESULT_CANCELED, null));
    }

    @Test
    public void captureWritesIntoAFileProviderUri() {
        Uri target = AttachmentCaptureContract.createImageUri(context);
        assertEquals("im.crisp.client.crisp.fileprovider", target.getAuthority());
        assertTrue(target.getLastPathSegment().startsWith("IMG_"));

        AttachmentCaptureContract contract = new AttachmentCaptureContract();
        Intent intent = contract.createIntent(context, target);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, intent.getAction());
        assertEquals(target, intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // An OK result with no data still yields the target, because the contract kept the URI
        // passed to createIntent.
        assertEquals(target, contract.parseResult(Activity.RESULT_OK, null));
        // The constructor taking a URI gives a contract that holds a target without createIntent
        // having been called.
        assertEquals(Uri.EMPTY, new AttachmentCaptureContract(target).parseResult(Activity.RESULT_CANCELED, null));
    }
}
