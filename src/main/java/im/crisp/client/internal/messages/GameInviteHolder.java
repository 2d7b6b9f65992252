/*
 * Adds nothing to ChoiceHolder; a separate type keeps the game invite apart from the other choice
 * rows.
 */
package im.crisp.client.internal.messages;

import android.view.View;

import androidx.annotation.NonNull;

/**
 * The invite to play while waiting.
 */
final class GameInviteHolder extends ChoiceHolder {

    GameInviteHolder(@NonNull View itemView) {
        super(itemView);
    }
}
