/*
 * Builds a chooser that picks one file, limited to images when asked, and turns the picker's
 * answer into a Uri.
 */
package im.crisp.client.internal.attachment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.R;

public final class AttachmentSelectContract extends ActivityResultContract<Integer, Uri> {

	/**
	 * Callers pass one of these two codes as the launch input to choose the MIME filter.
	 */
	public static final int SELECT_ANY = 29155;

	public static final int SELECT_IMAGE = 30105;

	@NonNull
	@Override
	public Intent createIntent(@NonNull Context context, Integer typeFilter) {
		String chooserTitle;

		Resources ctxResources = context.getResources();
		chooserTitle = ctxResources.getString(R.string.crisp_sdk_chat_chat_attachment_select_file);

		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
		// Only SELECT_ANY and SELECT_IMAGE set a MIME type; any other value leaves the type unset
		// and keeps the generic file title.
		switch (typeFilter) {
			case SELECT_ANY:
				intent.setType("*/*");
				break;
			case SELECT_IMAGE:
				intent.setType("image/*");
				chooserTitle = ctxResources.getString(R.string.crisp_sdk_chat_chat_attachment_select_photo);
				break;
		}
		return Intent.createChooser(intent, chooserTitle);
	}

	@Nullable
	@Override
	public Uri parseResult(int resultCode, @Nullable Intent intent) {
		// Uri.EMPTY marks a cancelled selection
		if (resultCode != Activity.RESULT_OK) {
			return Uri.EMPTY;
		}
		// On success the picked item's Uri comes from the returned intent's data; a missing intent
		// gives null, which differs from the Uri.EMPTY returned on cancel.
		return intent != null ? intent.getData() : null;
	}

}
