/*
 * Opens the camera to take a photo into a file the app owns, then returns where that photo is. A
 * caller first gets a content Uri from createImageUri and launches the contract with it.
 * createIntent keeps that Uri in photoUri, and parseResult hands it back on success. A recreated
 * screen can restore the pending Uri through the second constructor.
 */
package im.crisp.client.internal.attachment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import im.crisp.client.internal.util.ClientInfo;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class AttachmentCaptureContract extends ActivityResultContract<Uri, Uri> {

	public static final String EXTRA_STATE_URI = "im.crisp.client.intent.AttachmentTakeIntent.STATE_URI";

	private static final String ATTACHMENTS_PATH = "im.crisp.client/attachments";

	private static final String FILE_PREFIX = "IMG_";

	private static final String FILE_SUFFIX = ".jpg";

	@SuppressLint("SimpleDateFormat")
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd_HHmmss");

	/**
	 * Holds the target Uri between launching the camera and getting its result.
	 */
	private Uri photoUri;

	public AttachmentCaptureContract() {
	}

	public AttachmentCaptureContract(@Nullable Uri savedUri) {
		this.photoUri = savedUri;
	}

	@Nullable
	public static Uri createImageUri(@NonNull Context context) {
		File attachmentsDir = context.getFilesDir();
		StringBuilder attachmentsDirPathBuilder = new StringBuilder()
			.append(attachmentsDir.getAbsolutePath())
			.append(File.separator)
	        .append(ATTACHMENTS_PATH);

		final File resolvedDir = new File(attachmentsDirPathBuilder.toString());
		// The folder is made on first use under the app's private files directory; if it is
		// missing and cannot be made, the method returns null.
		if (resolvedDir.exists() || resolvedDir.mkdirs()) {
			File capturedFile;
			try {
				// createTempFile puts generated characters between the timestamped prefix and the
				// .jpg suffix, so two captures in the same second get distinct files.
				capturedFile = File.createTempFile(
						FILE_PREFIX + DATE_FORMAT.format(new Date()),
						FILE_SUFFIX,
						resolvedDir
				);
				// A FileProvider content Uri lets the camera app write into this private file.
				return FileProvider.getUriForFile(context, ClientInfo.getFileProviderAuthority(context), capturedFile);
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}
		return null;
	}

	public Uri getPhotoUri() {
		return photoUri;
	}

	@NonNull
	@Override
	public Intent createIntent(@NonNull Context context, @NonNull Uri inputUri) {
		this.photoUri = inputUri;
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
		return intent;
	}

	@Nullable
	@Override
	public Uri parseResult(int resultCode, @Nullable Intent intent) {
		// On cancel or failure this returns Uri.EMPTY and leaves photoUri as it was.
		if (resultCode != Activity.RESULT_OK) {
			return Uri.EMPTY;
		}
		// The stored Uri is copied and the field cleared, so each capture result is handed out
		// once.
		Uri result = photoUri.buildUpon().build();
		photoUri = null;
		return result;
	}

}
