/*
 * Formats the date in the default locale's medium style into the row view itself, which must
 * therefore be a TextView; it has no author, bubble or status like the message rows.
 */
package im.crisp.client.internal.messages;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DateFormat;
import java.util.Date;

/**
 * The day a group of messages was written.
 */
final class DateHolder extends RecyclerView.ViewHolder {

    DateHolder(@NonNull View itemView) {
        super(itemView);
    }

    void setDate(@NonNull Date date) {
        ((TextView) itemView).setText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(date));
    }
}
