package im.crisp.client.internal.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.avatar.OperatorAvatarLoader;
import im.crisp.client.internal.cache.ChatCache;
import im.crisp.client.internal.core.CrispController;
import im.crisp.client.internal.core.Dispatcher;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.manager.ClientManager;
import im.crisp.client.internal.messages.MessageAdapter;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.theme.ThemeHelper.ChatStrings;
import im.crisp.client.internal.theme.ThemeHelper.ThemeColor;

import java.util.List;

/**
 * The conversation: a header with the website, the messages by day, and the compose bar. It
 * follows the cache through {@link ClientManager} and marks the messages it shows as seen.
 */
public final class ChatFragment extends Fragment implements ClientManager.Listener {

    private View header;
    private TextView title;
    private TextView subtitle;
    private RecyclerView list;
    private LinearLayoutManager layoutManager;
    private MessageAdapter adapter;
    private EditText field;
    private Button send;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.crisp_sdk_fragment_chat, container, false);
        header = view.findViewById(R.id.crisp_sdk_chat_header);
        title = view.findViewById(R.id.crisp_sdk_chat_header_title);
        subtitle = view.findViewById(R.id.crisp_sdk_chat_header_subtitle);
        list = view.findViewById(R.id.crisp_sdk_chat_messages);
        field = view.findViewById(R.id.crisp_sdk_chat_compose_field);
        send = view.findViewById(R.id.crisp_sdk_chat_compose_send);
        new OperatorAvatarLoader(view.findViewById(R.id.crisp_sdk_chat_header_avatar)).load(null);

        layoutManager = new LinearLayoutManager(inflater.getContext());
        layoutManager.setStackFromEnd(true);
        list.setLayoutManager(layoutManager);
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                markSeen();
            }
        });
        send.setOnClickListener(v -> sendText());

        ClientManager.getInstance().setListener(this);
        showSettings(CrispController.getInstance().getSettings());
        reload();
        return view;
    }

    @Override
    public void onDestroyView() {
        ClientManager.getInstance().setListener(null);
        super.onDestroyView();
    }

    private void reload() {
        final ChatCache cache = ChatCache.getInstance(requireContext().getApplicationContext());
        adapter = new MessageAdapter(cache.getMessagesByDate(), CrispController.getInstance().getSettings());
        list.setAdapter(adapter);
        scrollToEnd();
    }

    private void scrollToEnd() {
        if (adapter.getItemCount() > 0) list.scrollToPosition(adapter.getItemCount() - 1);
    }

    private void showSettings(@Nullable SettingsEvent settings) {
        final Context context = requireContext();
        final ThemeColor color = ThemeColor.getThemeColor();
        header.setBackgroundColor(color.getRegular(context));
        title.setTextColor(color.getReverse(context));
        subtitle.setTextColor(color.getReverse(context));
        title.setText(settings != null ? settings.name : null);
        subtitle.setText(ChatStrings.getDefaultChatText(context));
        field.setHint(ChatStrings.getFormFieldMessage(context, true));
        send.setText(ChatStrings.getSendHint(context));
        send.setTextColor(color.getReverse(context));
        ViewCompat.setBackgroundTintList(send, ColorStateList.valueOf(color.getRegular(context)));
    }

    private void sendText() {
        final String text = field.getText().toString().trim();
        if (!text.isEmpty() && Dispatcher.getInstance().sendTextMessage(text)) {
            field.setText(null);
        }
    }

    private void markSeen() {
        final int last = layoutManager.findLastVisibleItemPosition();
        if (last < 0) return;
        final List<Long> seen = adapter.getSeenMessageIds(last);
        if (!seen.isEmpty()) Dispatcher.getInstance().markMessagesRead(seen);
    }

    @Override
    public void onSettingsReceived(@NonNull SettingsEvent settings) {
        showSettings(settings);
        adapter.setSettings(settings);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onSessionJoined(@NonNull SessionJoinedEvent session) {
        reload();
    }

    @Override
    public void onMessageReceived(@NonNull ChatMessage message) {
        adapter.onMessageReceived(message);
        scrollToEnd();
    }

    @Override
    public void onMessageSent(@NonNull ChatMessage message) {
        adapter.onMessageSent(message);
        scrollToEnd();
    }

    @Override
    public void onMessageUpdated(@NonNull ChatMessage message) {
        adapter.onMessageUpdated(message);
    }

    @Override
    public void onMessageDeleted(@NonNull ChatMessage message) {
        adapter.onMessageDeleted(message);
    }

    @Override
    public void onMessagesRead(@NonNull List<Long> fingerprints) {
        adapter.onMessagesRead(fingerprints);
    }
}
