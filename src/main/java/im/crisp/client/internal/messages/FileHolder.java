/*
 * Shows the file's name in the content view, which must be a TextView, and sets a new click
 * listener on each bind, so a recycled row opens the current file.
 */
package im.crisp.client.internal.messages;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import im.crisp.client.internal.blocks.FileField;

/**
 * A file by its name; a click opens it.
 */
final class FileHolder extends MessageHolder {

    FileHolder(@NonNull View itemView) {
        super(itemView);
    }

    void setContent(@NonNull FileField file) {
        ((TextView) content).setText(file.getName());
        ((TextView) content).setTextColor(getTextColor());
        content.setOnClickListener(v -> file.open(context));
    }
}
