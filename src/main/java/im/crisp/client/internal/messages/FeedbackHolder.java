/*
 * Adds nothing to ChoiceHolder; its own type lets the rating prompt be bound and laid out
 * separately.
 */
package im.crisp.client.internal.messages;

import android.view.View;

import androidx.annotation.NonNull;

/**
 * The prompt to rate the conversation.
 */
final class FeedbackHolder extends ChoiceHolder {

    FeedbackHolder(@NonNull View itemView) {
        super(itemView);
    }
}
