/*
 * Text content that counts as visible only when it holds a character other than whitespace.
 */
package im.crisp.client.internal.blocks;

import androidx.annotation.NonNull;

/**
 * Text content; on the wire it is the bare string under "content".
 */
public final class TextBlock extends MessageBlock {

    @NonNull
    private final String text;

    public TextBlock(@NonNull String text) {
        this.text = text;
    }

    @NonNull
    public String getText() {
        return text;
    }

    @Override
    public boolean isVisible() {
        // Trimming first means a block of only spaces reports invisible, as does the empty block
        // the controller uses for operator typing.
        return !text.trim().isEmpty();
    }
}
