/*
 * Base type for message content. By default a block is always valid and visible, and takes nothing
 * from the block it replaces; subclasses override these hooks.
 */
package im.crisp.client.internal.blocks;

import androidx.annotation.NonNull;

/**
 * Content of a message. Subclasses are read from and written to JSON by Gson.
 */
public abstract class MessageBlock {

    /**
     * Whether the block still needs input before it can be sent.
     */
    public boolean isInvalid() {
        return false;
    }

    /**
     * Carries local state over from the block this one replaces.
     */
    public void mergeFrom(@NonNull MessageBlock other) {
    }

    /**
     * Whether the block shows anything to the visitor.
     */
    public boolean isVisible() {
        return true;
    }
}
