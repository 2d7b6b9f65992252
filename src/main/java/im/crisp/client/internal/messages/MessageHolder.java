/*
 * Base of every message row: the constructor looks up the shared views by id, so each row layout
 * must contain them. setFromUser sets alignment and bubble colour and decides getTextColor, which
 * subclasses read while binding content, so it must run before their setContent. setUserState
 * first resets the status through setInteractionState, then shows at most one line, with retry
 * ahead of read; refresh is an empty hook for rows with local state.
 */
package im.crisp.client.internal.messages;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.avatar.OperatorAvatarLoader;
import im.crisp.client.internal.data.MessageAuthor;
import im.crisp.client.internal.theme.ThemeHelper.ChatStrings;
import im.crisp.client.internal.theme.ThemeHelper.ThemeColor;
import im.crisp.client.internal.util.ResourceUtils;

/**
 * A message row: the author, the content in a bubble, and a status line (retry or read).
 */
abstract class MessageHolder extends RecyclerView.ViewHolder {

    /**
     * Operator bubble and text colours; messages from the user take the theme colours instead.
     */
    private static final int OPERATOR_BUBBLE = 0xFFF1F3F4;
    private static final int OPERATOR_TEXT = 0xDE000000;

    @NonNull
    protected final Context context;
    @NonNull
    protected final View content;
    private final View author;
    private final TextView authorName;
    private final OperatorAvatarLoader avatarLoader;
    private final TextView status;
    /**
     * Set only by setFromUser; getTextColor and subclasses such as the text row read it.
     */
    protected boolean fromUser;

    MessageHolder(@NonNull View itemView) {
        super(itemView);
        context = itemView.getContext();
        content = itemView.findViewById(R.id.crisp_sdk_message_content);
        author = itemView.findViewById(R.id.crisp_sdk_message_author);
        authorName = itemView.findViewById(R.id.crisp_sdk_message_author_name);
        avatarLoader = new OperatorAvatarLoader(itemView.findViewById(R.id.crisp_sdk_message_author_avatar));
        status = itemView.findViewById(R.id.crisp_sdk_message_status);
    }

    void setFromUser(boolean fromUser) {
        this.fromUser = fromUser;
        ((LinearLayout) itemView).setGravity(fromUser ? Gravity.END : Gravity.START);
        content.setBackgroundColor(fromUser ? ThemeColor.getThemeColor().getRegular(context) : OPERATOR_BUBBLE);
    }

    @ColorInt
    int getTextColor() {
        return fromUser ? ThemeColor.getThemeColor().getReverse(context) : OPERATOR_TEXT;
    }

    void setAuthor(@NonNull MessageAuthor messageAuthor) {
        authorName.setText(messageAuthor.getNickname());
        avatarLoader.load(messageAuthor.getAvatar());
    }

    void setAuthorVisible(boolean visible) {
        author.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    void setInteractionState(boolean interactive, boolean locked) {
        content.setAlpha(locked ? 0.6f : 1f);
        // Hiding the status on every call clears whatever a recycled row showed; setUserState may
        // show it again right after.
        status.setVisibility(View.GONE);
    }

    /**
     * @param lastRead          Whether this is the visitor's last message read by the operator.
     * @param readStatusEnabled Whether the website shows read marks.
     * @param interactive       For the visitor's messages, whether it failed and can be retried.
     */
    void setUserState(boolean lastRead, boolean readStatusEnabled, boolean interactive, boolean locked) {
        setInteractionState(interactive, locked);
        // Retry takes precedence: interactive, unlocked and last read shows only the retry error,
        // and the read mark needs both lastRead and readStatusEnabled.
        if (interactive && !locked) {
            showStatus(ChatStrings.getRetryError(context));
        } else if (lastRead && readStatusEnabled) {
            showStatus(ChatStrings.getReadInfo(context));
        }
    }

    private void showStatus(@NonNull String text) {
        status.setText(text);
        status.setVisibility(View.VISIBLE);
    }

    void setBottomSpacing(boolean hasSeparator, boolean isLastInGroup) {
        // Last in group gets 16 dp whatever the separator, a separator alone gets 10 dp, and
        // otherwise 2 dp; left and right padding are reset to zero.
        int spacing = isLastInGroup ? 16 : hasSeparator ? 10 : 2;
        itemView.setPadding(0, itemView.getPaddingTop(), 0, ResourceUtils.dpToPx(context, spacing));
    }

    /**
     * Shows again what local state the content holds.
     */
    void refresh() {
    }
}
