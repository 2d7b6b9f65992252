/*
 * Keeps the bound field, so refresh can redraw its value later without a new bind; refresh must
 * follow setContent, since the field is null before it.
 */
package im.crisp.client.internal.messages;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import im.crisp.client.R;
import im.crisp.client.internal.blocks.InputField;

/**
 * A field the operator asks the visitor to fill: its question, and the value, what was typed so
 * far, or the explanation.
 */
final class FieldHolder extends MessageHolder {

    private final TextView prompt;
    private final TextView value;
    private InputField field;

    FieldHolder(@NonNull View itemView) {
        super(itemView);
        prompt = itemView.findViewById(R.id.crisp_sdk_message_prompt);
        // Made once and appended to the choices container, so rebinding never adds a second value
        // view.
        value = new TextView(context);
        ((LinearLayout) itemView.findViewById(R.id.crisp_sdk_message_choices)).addView(value);
    }

    void setContent(@NonNull InputField field, long fingerprint) {
        this.field = field;
        prompt.setText(field.getText());
        prompt.setTextColor(getTextColor());
        refresh();
    }

    @Override
    void refresh() {
        // A set value wins over the excerpt; when the chosen text is empty, the explanation is
        // shown dimmed to 0.6, for example with a null value and an empty excerpt.
        final String current = field.getValue() != null ? field.getValue() : field.getExcerpt();
        value.setText(current.isEmpty() ? field.getExplain() : current);
        value.setAlpha(current.isEmpty() ? 0.6f : 1f);
    }
}
