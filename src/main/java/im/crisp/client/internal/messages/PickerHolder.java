/*
 * Adds nothing to ChoiceHolder; its distinct type marks operator picker rows.
 */
package im.crisp.client.internal.messages;

import android.view.View;

import androidx.annotation.NonNull;

/**
 * A picker message of the operator.
 */
final class PickerHolder extends ChoiceHolder {

    PickerHolder(@NonNull View itemView) {
        super(itemView);
    }
}
