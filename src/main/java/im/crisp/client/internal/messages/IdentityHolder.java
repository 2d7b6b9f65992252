package im.crisp.client.internal.messages;

import android.view.View;

import androidx.annotation.NonNull;

import im.crisp.client.internal.data.SessionState.Interactions.Identity;

/**
 * The prompt asking how the visitor wants to be reached.
 */
final class IdentityHolder extends ChoiceHolder {

    private Identity identity;

    IdentityHolder(@NonNull View itemView) {
        super(itemView);
    }

    void setIdentity(@NonNull Identity identity) {
        this.identity = identity;
    }
}
