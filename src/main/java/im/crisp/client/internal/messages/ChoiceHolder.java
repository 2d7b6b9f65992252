/*
 * Shared by the picker, feedback, game-invite and identity rows, which reuse its prompt and choice
 * container. Each bind clears and rebuilds the buttons, marking the selected ones with a check and
 * the selected state.
 */
package im.crisp.client.internal.messages;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import im.crisp.client.R;
import im.crisp.client.internal.blocks.ChoiceField;
import im.crisp.client.internal.bridge.ChatBridge;

/**
 * A prompt with its choices; a click on a choice selects it alone and hands the picker on to the
 * chat screen.
 */
class ChoiceHolder extends MessageHolder {

    protected final TextView prompt;
    protected final LinearLayout choices;
    /**
     * Kept for the buttons that setContent builds after the state was set.
     */
    private boolean enabled = true;

    ChoiceHolder(@NonNull View itemView) {
        super(itemView);
        prompt = itemView.findViewById(R.id.crisp_sdk_message_prompt);
        choices = itemView.findViewById(R.id.crisp_sdk_message_choices);
    }

    void setContent(@NonNull ChoiceField field, long fingerprint) {
        prompt.setText(field.getPromptText());
        prompt.setTextColor(getTextColor());
        choices.removeAllViews();
        for (ChoiceField.Choice choice : field.getChoices()) {
            final Button button = new Button(context);
            final String icon = choice.getIcon();
            // A selected choice with an icon reads "✓ <icon> <label>"; an unselected one without
            // an icon shows just its label.
            button.setText((choice.isSelected() ? "✓ " : "") + (icon != null ? icon + " " : "") + choice.getLabel());
            button.setSelected(choice.isSelected());
            button.setEnabled(enabled);
            button.setOnClickListener(v -> {
                // The field is updated before the bridge hears of it, so the bridge receives the
                // new selection.
                field.selectChoice(choice);
                ChatBridge.getInstance().onMessageContentClicked(fingerprint, field);
            });
            choices.addView(button);
        }
    }

    @Override
    void setInteractionState(boolean interactive, boolean locked) {
        super.setInteractionState(interactive, locked);
        // Buttons are usable only when interactive and not locked; interactive but locked, for
        // instance, disables them all.
        enabled = interactive && !locked;
        for (int i = 0; i < choices.getChildCount(); i++) {
            choices.getChildAt(i).setEnabled(enabled);
        }
    }
}
