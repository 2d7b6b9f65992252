/*
 * Shows one of three panes: the message list with its compose bar, the helpdesk search, or an
 * article WebView. onCreate registers the attachment launchers and restores the capture URI.
 * onCreateView finds the views, registers this fragment with ClientManager and ChatBridge, applies
 * the settings and builds a MessageAdapter from ChatCache; onDestroyView unregisters it. The
 * listener callbacks then forward cache changes to the adapter, while clicks go out through
 * Dispatcher. Local prompts for identity, feedback and game are answered in place and removed
 * through settle.
 */
package im.crisp.client.internal.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.TooltipCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.Crisp;
import im.crisp.client.R;
import im.crisp.client.internal.attachment.AttachmentCaptureContract;
import im.crisp.client.internal.attachment.AttachmentSelectContract;
import im.crisp.client.internal.avatar.OperatorAvatarLoader;
import im.crisp.client.internal.blocks.ChoiceField;
import im.crisp.client.internal.blocks.InputField;
import im.crisp.client.internal.blocks.MessageBlock;
import im.crisp.client.internal.blocks.TextBlock;
import im.crisp.client.internal.bridge.ChatBridge;
import im.crisp.client.internal.cache.ChatCache;
import im.crisp.client.internal.core.CrispController;
import im.crisp.client.internal.core.Dispatcher;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.SessionState.Interactions.Feedback;
import im.crisp.client.internal.data.SessionState.Interactions.Game;
import im.crisp.client.internal.data.SessionState.Interactions.Identity;
import im.crisp.client.internal.data.model.PickerValues;
import im.crisp.client.internal.data.settings.ContactChannel;
import im.crisp.client.internal.manager.ClientManager;
import im.crisp.client.internal.messages.MessageAdapter;
import im.crisp.client.internal.model.HelpdeskArticle;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.theme.ThemeHelper;
import im.crisp.client.internal.theme.ThemeHelper.ChatStrings;
import im.crisp.client.internal.theme.ThemeHelper.ThemeColor;
import im.crisp.client.internal.util.LinkUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The conversation: a header with the website, the messages by day, and the compose bar. It
 * follows the cache through {@link ClientManager}, marks the messages it shows as seen, and answers
 * clicks on messages: retries, fields, pickers and the local prompts.
 */
public final class ChatFragment extends Fragment implements ClientManager.Listener, ChatBridge.Listener {

    private View header;
    private TextView title;
    private TextView subtitle;
    private RecyclerView list;
    private LinearLayoutManager layoutManager;
    private MessageAdapter adapter;
    private EditText field;
    private Button send;
    private Button attach;
    private Button mode;
    private View compose;
    private View helpdesk;
    private EditText search;
    private TextView searchStatus;
    private TextView searchHeader;
    private LinearLayout results;
    private View viewer;
    private WebView page;
    private Button openPage;
    /**
     * Where back goes from the article viewer: the search, or the chat it was opened over.
     */
    private boolean viewerFromSearch;
    /**
     * Starts disabled, and showMode enables it whenever a pane other than the list shows. Back
     * from the viewer returns to the helpdesk only when the article came from a search; from
     * anywhere else, back goes to the list.
     */
    private final OnBackPressedCallback back = new OnBackPressedCallback(false) {
        @Override
        public void handleOnBackPressed() {
            showMode(viewer.getVisibility() == View.VISIBLE && viewerFromSearch ? helpdesk : list);
        }
    };
    /**
     * Both launchers deliver the chosen or captured Uri to upload.
     */
    private ActivityResultLauncher<Integer> select;
    private AttachmentCaptureContract captureContract;
    private ActivityResultLauncher<Uri> capture;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Launchers must be registered while the fragment is being created, before it starts,
        // which is why this happens here and not in onCreateView.
        select = registerForActivityResult(new AttachmentSelectContract(), this::upload);
        // Reads the URI saved by onSaveInstanceState, null on a first creation, so a contract
        // rebuilt after recreation holds the same photo URI as before.
        captureContract = new AttachmentCaptureContract(savedInstanceState != null
                ? savedInstanceState.getParcelable(AttachmentCaptureContract.EXTRA_STATE_URI) : null);
        capture = registerForActivityResult(captureContract, this::upload);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same key that onCreate reads.
        outState.putParcelable(AttachmentCaptureContract.EXTRA_STATE_URI, captureContract.getPhotoUri());
    }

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
        attach = view.findViewById(R.id.crisp_sdk_chat_compose_attach);
        attach.setOnClickListener(v -> chooseAttachment());
        compose = view.findViewById(R.id.crisp_sdk_chat_compose);
        mode = view.findViewById(R.id.crisp_sdk_chat_header_mode);
        // From the list, the button opens the helpdesk and runs a search; from the helpdesk or the
        // viewer, it returns to the list.
        mode.setOnClickListener(v -> {
            if (list.getVisibility() == View.VISIBLE) onSearchHelpdesk();
            else showMode(list);
        });
        helpdesk = view.findViewById(R.id.crisp_sdk_helpdesk);
        search = view.findViewById(R.id.crisp_sdk_helpdesk_search);
        searchStatus = view.findViewById(R.id.crisp_sdk_helpdesk_status);
        searchHeader = view.findViewById(R.id.crisp_sdk_helpdesk_header);
        results = view.findViewById(R.id.crisp_sdk_helpdesk_results);
        viewer = view.findViewById(R.id.crisp_sdk_helpdesk_viewer);
        page = view.findViewById(R.id.crisp_sdk_helpdesk_viewer_page);
        openPage = view.findViewById(R.id.crisp_sdk_helpdesk_viewer_open);
        // Opens whatever URL the viewer currently shows, through LinkUtils.
        openPage.setOnClickListener(v -> LinkUtils.open(requireContext(), page.getUrl()));
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit searches the trimmed text; searchArticles drops results for older
                // text.
                searchArticles(s.toString().trim());
            }
        });
        // Bound to the view's lifecycle, so each onCreateView adds a fresh registration, and it
        // goes away with the view.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), back);
        new OperatorAvatarLoader(view.findViewById(R.id.crisp_sdk_chat_header_avatar)).load(null);

        layoutManager = new LinearLayoutManager(inflater.getContext());
        // Stacking from the end keeps a short conversation at the bottom, next to the compose bar.
        layoutManager.setStackFromEnd(true);
        list.setLayoutManager(layoutManager);
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Every scroll, in either direction, re-checks which messages are visible.
                markSeen();
            }
        });
        send.setOnClickListener(v -> sendText());

        // Registered after all views are found, since the callbacks use them; onDestroyView clears
        // both listeners again.
        ClientManager.getInstance().setListener(this);
        ChatBridge.getInstance().setListener(this);
        showSettings(CrispController.getInstance().getSettings());
        // reload creates the adapter that markSeen and the message callbacks use.
        reload();
        return view;
    }

    @Override
    public void onDestroyView() {
        ClientManager.getInstance().setListener(null);
        ChatBridge.getInstance().setListener(null);
        super.onDestroyView();
    }

    /**
     * Builds a new adapter from the cache's messages grouped by date, dropping the previous one.
     * It runs on creation and again when a session is joined.
     */
    private void reload() {
        final ChatCache cache = ChatCache.getInstance(requireContext().getApplicationContext());
        adapter = new MessageAdapter(cache.getMessagesByDate(), CrispController.getInstance().getSettings());
        list.setAdapter(adapter);
        scrollToEnd();
    }

    private void scrollToEnd() {
        // The guard avoids scrolling to -1 on an empty list.
        if (adapter.getItemCount() > 0) list.scrollToPosition(adapter.getItemCount() - 1);
    }

    private void showSettings(@Nullable SettingsEvent settings) {
        final Context context = requireContext();
        final ThemeColor color = ThemeColor.getThemeColor();
        header.setBackgroundColor(color.getRegular(context));
        title.setTextColor(color.getReverse(context));
        subtitle.setTextColor(color.getReverse(context));
        // Without settings the title is emptied.
        title.setText(settings != null ? settings.name : null);
        subtitle.setText(ChatStrings.getDefaultChatText(context));
        field.setHint(ChatStrings.getFormFieldMessage(context, true));
        search.setHint(ChatStrings.getSearchFormFieldText(context));
        openPage.setText(ChatStrings.getViewerOpenTooltip(context));
        mode.setTextColor(color.getReverse(context));
        // Reapplies the pane already shown, so the mode button's label and visibility follow the
        // new settings; if neither the list nor the helpdesk is visible, the viewer is kept.
        showMode(list.getVisibility() == View.VISIBLE ? list : helpdesk.getVisibility() == View.VISIBLE ? helpdesk : viewer);
        send.setText(ChatStrings.getSendHint(context));
        attach.setText(ChatStrings.getAttachTooltip(context));
        attach.setTextColor(color.getShade700(context));
        TooltipCompat.setTooltipText(attach, ChatStrings.getAttachTooltip(context));
        send.setTextColor(color.getReverse(context));
        ViewCompat.setBackgroundTintList(send, ColorStateList.valueOf(color.getRegular(context)));
    }

    private void sendText() {
        final String text = field.getText().toString().trim();
        // Blank text is never sent. The field is cleared only when Dispatcher accepts the message,
        // so rejected text stays for another try; "  hi " goes out as "hi".
        if (!text.isEmpty() && Dispatcher.getInstance().sendTextMessage(text)) {
            field.setText(null);
        }
    }

    /**
     * Shows the chat, the helpdesk search or the article viewer; the header's button switches
     * between the chat and the helpdesk while the website has one.
     */
    private void showMode(@NonNull View shown) {
        final Context context = requireContext();
        final SettingsEvent settings = CrispController.getInstance().getSettings();
        list.setVisibility(shown == list ? View.VISIBLE : View.GONE);
        // The compose bar belongs to the chat pane and hides with it.
        compose.setVisibility(shown == list ? View.VISIBLE : View.GONE);
        helpdesk.setVisibility(shown == helpdesk ? View.VISIBLE : View.GONE);
        viewer.setVisibility(shown == viewer ? View.VISIBLE : View.GONE);
        // The button offers the helpdesk while the chat shows, and the chat otherwise.
        mode.setText(shown == list ? ChatStrings.getHelpdeskModeLabel(context) : ChatStrings.getChatModeLabel(context));
        // Hidden while there are no settings or the helpdesk is off, so no pane switch is offered
        // then.
        mode.setVisibility(settings != null && settings.isHelpdeskEnabled() ? View.VISIBLE : View.GONE);
        // Enabled away from the list, so system back first returns within the fragment; on the
        // list, back goes to the activity's normal handling.
        back.setEnabled(shown != list);
    }

    private void searchArticles(@NonNull String query) {
        final Context context = requireContext();
        // Searches in the device's default language.
        Dispatcher.getInstance().searchArticles(Locale.getDefault().getLanguage(), query, articles -> {
            // Drops the results when the box text has changed since this search started, so only
            // the latest query fills the pane.
            if (!query.equals(search.getText().toString().trim())) return;
            // An empty query shows the unpopulated text and a query with no hits shows the empty
            // text. When there are hits the status is null, and the next line hides it because its
            // length is 0.
            searchStatus.setText(query.isEmpty() ? ChatStrings.getSearchUnpopulatedText(context)
                    : articles.isEmpty() ? ChatStrings.getSearchEmptyText(context) : null);
            searchStatus.setVisibility(searchStatus.length() > 0 ? View.VISIBLE : View.GONE);
            // An empty query lists curated articles under their own label; the header hides when
            // there are no articles.
            searchHeader.setText(query.isEmpty() ? ChatStrings.getCuratedHelpdeskLabel(context)
                    : ChatStrings.getHelpdeskResultsLabel(context));
            searchHeader.setVisibility(articles.isEmpty() ? View.GONE : View.VISIBLE);
            // Clears earlier results before adding the new ones.
            results.removeAllViews();
            for (HelpdeskArticle article : articles) {
                final TextView item = new TextView(context);
                item.setText(article.getTitle() + "\n" + article.getDescription());
                // Padding is in pixels.
                item.setPadding(0, 16, 0, 16);
                item.setOnClickListener(v -> openArticle(article.getParams(), true));
                results.addView(item);
            }
        });
    }

    private void openArticle(@NonNull HelpdeskArticle.Params article, boolean fromSearch) {
        final SettingsEvent settings = CrispController.getInstance().getSettings();
        // Without settings or a helpdesk URL, the tap does nothing and the current pane stays.
        if (settings == null || settings.getHelpdeskUrl() == null) return;
        // Set before showMode, so the back callback knows where the viewer returns.
        viewerFromSearch = fromSearch;
        page.loadUrl(HelpdeskArticle.getUrl(settings.getHelpdeskUrl(), article));
        showMode(viewer);
    }

    @Override
    public void onSearchHelpdesk() {
        showMode(helpdesk);
        // Re-runs the search with the box's current text, so the pane is filled as soon as it
        // opens.
        searchArticles(search.getText().toString().trim());
    }

    @Override
    public void onOpenArticle(@NonNull HelpdeskArticle.Params article) {
        openArticle(article, false);
    }

    /**
     * Offers to choose a file or a photo, or to take one.
     */
    private void chooseAttachment() {
        final Context context = requireContext();
        final String[] choices = {getString(R.string.crisp_sdk_chat_chat_attachment_select_file),
                getString(R.string.crisp_sdk_chat_chat_attachment_select_photo),
                getString(R.string.crisp_sdk_chat_chat_attachment_take_photo)};
        new AlertDialog.Builder(context, ThemeHelper.getDialogThemeId(context))
                .setItems(choices, (dialog, which) -> {
                    // Choice 0 picks any file and choice 1 an image. Choice 2 first creates a
                    // photo URI and launches the camera only when one was created.
                    if (which == 0) select.launch(AttachmentSelectContract.SELECT_ANY);
                    if (which == 1) select.launch(AttachmentSelectContract.SELECT_IMAGE);
                    final Uri photo = which == 2 ? AttachmentCaptureContract.createImageUri(context) : null;
                    if (photo != null) capture.launch(photo);
                })
                .show();
    }

    /**
     * Uploads the picked or taken file; a cancelled pick sends nothing.
     */
    private void upload(@Nullable Uri file) {
        // A cancelled pick or capture arrives as null or Uri.EMPTY.
        if (file == null || Uri.EMPTY.equals(file)) return;
        final Context context = requireContext();
        // On acceptance, the hint shows that the attachment is being prepared until
        // onUploadChanged reports; a refusal shows the quota alert instead.
        if (Dispatcher.getInstance().uploadFile(context, file)) {
            field.setHint(ChatStrings.getPreparingAttachText(context));
        } else {
            Toast.makeText(context, ChatStrings.getQuotaAlert(context), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onUploadChanged(boolean uploading, boolean failed) {
        final Context context = requireContext();
        // The normal message hint comes back once no upload is running.
        field.setHint(uploading ? ChatStrings.getUploadingAttachText(context) : ChatStrings.getFormFieldMessage(context, true));
        if (failed) Toast.makeText(context, ChatStrings.getErrorAlert(context), Toast.LENGTH_LONG).show();
    }

    private void markSeen() {
        // The position is -1 while nothing is laid out, so nothing is marked then.
        final int last = layoutManager.findLastVisibleItemPosition();
        if (last < 0) return;
        // The adapter works out which message ids up to this position to report; an empty list
        // sends nothing.
        final List<Long> seen = adapter.getSeenMessageIds(last);
        if (!seen.isEmpty()) Dispatcher.getInstance().markMessagesRead(seen);
    }

    @Override
    public void onOwnMessageClicked(@NonNull ChatMessage message) {
        // Tapping one of the visitor's own messages sends it again through Dispatcher.
        Dispatcher.getInstance().resendMessage(message);
    }

    @Override
    public void onMessageContentClicked(long fingerprint, @NonNull MessageBlock content) {
        // The click carries only the fingerprint; a message no longer in the cache is ignored.
        final ChatMessage message = ChatCache.peekInstance().getMessage(fingerprint);
        if (message == null) return;
        if (content instanceof InputField) {
            editField(message, (InputField) content);
            return;
        }
        // Content that is not an InputField is treated as a ChoiceField, so only these two block
        // types may reach this method.
        final ChoiceField field = (ChoiceField) content;
        ChoiceField.Choice picked = null;
        for (ChoiceField.Choice choice : field.getChoices()) {
            // Without a break the last selected choice wins; with none selected, nothing happens.
            if (choice.isSelected()) picked = choice;
        }
        if (picked == null) return;
        // Local prompts are told apart by their fixed fingerprints. Any other fingerprint is a
        // real message, which is sent back updated and may open the choice's action target.
        if (fingerprint == CrispController.IDENTITY_ID) {
            answerIdentity(message, field, picked);
        } else if (fingerprint == CrispController.FEEDBACK_ID && picked.getValue().equals(PickerValues.Feedback.getPickValue(PickerValues.Feedback.RATE))) {
            rate();
        } else if (fingerprint == CrispController.FEEDBACK_ID) {
            settle(fingerprint, "feedback", Feedback.IGNORE, picked.getValue());
        } else if (fingerprint == CrispController.GAME_ID) {
            settle(fingerprint, "game", Game.ALREADY_PLAYED_OR_DECLINED, picked.getValue());
        } else {
            Dispatcher.getInstance().updateMessage(message);
            if (picked.getAction() != null) LinkUtils.open(requireContext(), picked.getAction().getTarget());
        }
    }

    /**
     * Records the answer to a local prompt, which then goes away.
     */
    private static void settle(long fingerprint, @NonNull String name, @NonNull Object state, @NonNull String answer) {
        // The answers map has one entry: the prompt's name mapped to the picked value, such as
        // "game" to the choice's value.
        final Map<String, Object> answers = new HashMap<>();
        answers.put(name, answer);
        Dispatcher.getInstance().setInteraction(name, state, answers);
        // Done after setInteraction, so the prompt leaves only once the answer has gone to
        // Dispatcher.
        CrispController.getInstance().removeLocalMessage(fingerprint);
    }

    /**
     * A picked channel shows its field; a value typed there is sent as the visitor's email or
     * phone, which settles the prompt.
     */
    private void answerIdentity(@NonNull ChatMessage message, @NonNull ChoiceField field, @NonNull ChoiceField.Choice picked) {
        final Context context = requireContext();
        // The channel is email when the picked value matches ContactChannel.EMAIL, and phone for
        // anything else.
        final boolean email = picked.getValue().equals(ContactChannel.EMAIL.getValue());
        final String value = field.getExcerpt();
        // Only the send that set it submits it; a channel tap after a rejected value switches.
        field.setExcerpt(null);
        // With no value yet, the message is replaced in the cache and its row switches to the
        // picked channel's field.
        if (value.isEmpty()) {
            ChatCache.peekInstance().replaceMessage(message, true);
            adapter.updateIdentity(adapter.getPositionForMessage(message.getFingerprint()), email ? Identity.EMAIL : Identity.PHONE);
        } else if (email ? Crisp.setUserEmail(value) : Crisp.setUserPhone(value)) {
            settle(message.getFingerprint(), "identity", Identity.PROVIDED_OR_NOT_REQUIRED, picked.getValue());
        } else {
            Toast.makeText(context, email ? ChatStrings.getInvalidEmailAlert(context)
                    : ChatStrings.getWarnReplyPhoneAlert(context, true), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The rating form; its rating and comment are sent, then the thanks show in place of the prompt.
     */
    private void rate() {
        final Context context = requireContext();
        final LinearLayout form = new LinearLayout(context);
        form.setOrientation(LinearLayout.VERTICAL);
        final RatingBar stars = new RatingBar(context);
        // Five stars in whole steps, so the rating is 1 to 5 once chosen, or 0 when left
        // untouched.
        stars.setNumStars(5);
        stars.setStepSize(1);
        final EditText comment = new EditText(context);
        comment.setHint(ChatStrings.getRatePlaceholder(context));
        form.addView(stars, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        form.addView(comment);
        new AlertDialog.Builder(context, ThemeHelper.getDialogThemeId(context))
                .setTitle(ChatStrings.getRateTitle(context))
                .setView(form)
                .setPositiveButton(ChatStrings.getRateSubmit(context), (dialog, which) -> {
                    final Map<String, Object> answers = new HashMap<>();
                    answers.put("feedback", PickerValues.Feedback.getPickValue(PickerValues.Feedback.RATE));
                    // Math.round of the float rating gives an int, so 4.0 becomes 4.
                    answers.put("rating", Math.round(stars.getRating()));
                    answers.put("comment", comment.getText().toString());
                    Dispatcher.getInstance().setInteraction("feedback", Feedback.SUBMITTED, answers);
                    // Only the positive button records anything; closing the form any other way
                    // leaves the feedback prompt as it was.
                    CrispController.getInstance().showLocalMessage(CrispController.FEEDBACK_ID,
                            new TextBlock(ChatStrings.getFeedbackSubmittedText(context)));
                })
                .show();
    }

    /**
     * Asks for the field's value; it is sent once given, and what was typed is kept as a draft
     * otherwise.
     */
    private void editField(@NonNull ChatMessage message, @NonNull InputField field) {
        final Context context = requireContext();
        final EditText input = new EditText(context);
        // Prefills the draft kept from an earlier cancel.
        input.setText(field.getExcerpt());
        input.setHint(field.getExplain());
        new AlertDialog.Builder(context, ThemeHelper.getDialogThemeId(context))
                .setTitle(field.getText())
                .setView(input)
                .setPositiveButton(ChatStrings.getSendHint(context), (dialog, which) -> {
                    final String value = input.getText().toString().trim();
                    // An empty value closes the dialog without sending. A button press does not
                    // run the cancel listener, so nothing is kept as a draft either.
                    if (value.isEmpty()) return;
                    field.setValue(value);
                    field.setExcerpt(null);
                    // The message goes out carrying the field value set just above.
                    Dispatcher.getInstance().updateMessage(message);
                })
                .setOnCancelListener(dialog -> {
                    // Cancelling with back or an outside tap keeps the typed text as the field's
                    // draft, stores the message and redraws its row.
                    field.setExcerpt(input.getText().toString());
                    ChatCache.peekInstance().replaceMessage(message, true);
                    adapter.refreshHolder(adapter.getPositionForMessage(message.getFingerprint()));
                })
                .show();
    }

    @Override
    public void onSettingsReceived(@NonNull SettingsEvent settings) {
        showSettings(settings);
        adapter.setSettings(settings);
        // Every row is rebound so it picks up the new settings.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onSessionJoined(@NonNull SessionJoinedEvent session) {
        // A joined session rebuilds the adapter from the cache rather than patching it.
        reload();
    }

    @Override
    public void onMessageReceived(@NonNull ChatMessage message) {
        adapter.onMessageReceived(message);
        // New or sent messages scroll the list to the end; updates, deletions and reads below
        // leave the position as it is.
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
