/*
 * Extends the choice row with a question, a text input and a submit button, added once beside the
 * choice container. On each bind the buttons are rebuilt, and the selected channel decides which
 * question and hint show. Submit stores the trimmed input as the field's excerpt, then reports the
 * field with the fingerprint to ChatBridge.
 */
package im.crisp.client.internal.messages;

import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import im.crisp.client.internal.blocks.ChoiceField;
import im.crisp.client.internal.bridge.ChatBridge;
import im.crisp.client.internal.data.SessionState.Interactions.Identity;
import im.crisp.client.internal.data.settings.ContactChannel;
import im.crisp.client.internal.theme.ThemeHelper.ChatStrings;

/**
 * The prompt asking how the visitor wants to be reached.
 */
final class IdentityHolder extends ChoiceHolder {

    private final TextView ask;
    private final EditText input;
    private final Button submit;

    IdentityHolder(@NonNull View itemView) {
        super(itemView);
        ask = new TextView(context);
        input = new EditText(context);
        submit = new Button(context);
        submit.setText(ChatStrings.getSendHint(context));
        // The choices container's parent must be a LinearLayout; the three views follow it in this
        // order.
        final LinearLayout parent = (LinearLayout) choices.getParent();
        parent.addView(ask);
        parent.addView(input);
        parent.addView(submit);
    }

    @Override
    void setContent(@NonNull ChoiceField field, long fingerprint) {
        super.setContent(field, fingerprint);
        // With no selected choice the row stays undecided; if several are selected, the last one
        // wins, and any selected value other than the email channel's counts as phone.
        Identity identity = Identity.UNDECIDED;
        for (ChoiceField.Choice choice : field.getChoices()) {
            if (choice.isSelected()) {
                identity = choice.getValue().equals(ContactChannel.EMAIL.getValue()) ? Identity.EMAIL : Identity.PHONE;
            }
        }
        setIdentity(identity);
        submit.setOnClickListener(v -> {
            // Trimming drops surrounding spaces, so "  hello " is stored as "hello".
            field.setExcerpt(input.getText().toString().trim());
            ChatBridge.getInstance().onMessageContentClicked(fingerprint, field);
        });
    }

    /**
     * Shows the field of the channel picked, or none while undecided.
     */
    void setIdentity(@NonNull Identity identity) {
        final boolean email = identity == Identity.EMAIL;
        final boolean picked = email || identity == Identity.PHONE;
        ask.setText(!picked ? null : email ? ChatStrings.getAskEmailText(context) : ChatStrings.getAskPhoneText(context));
        input.setHint(!picked ? null : email ? ChatStrings.getAskFieldEmailText(context) : ChatStrings.getAskFieldPhoneText(context));
        // While undecided, the phone input type is applied, but the loop below hides all three
        // views.
        input.setInputType(email ? InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT : InputType.TYPE_CLASS_PHONE);
        for (View view : new View[]{ask, input, submit}) {
            view.setVisibility(picked ? View.VISIBLE : View.GONE);
        }
    }
}
