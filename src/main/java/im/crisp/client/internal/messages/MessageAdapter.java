/*
 * Feeds a RecyclerView with a chat transcript held as date-keyed groups of messages. The
 * constructor and reload() flatten the groups into a list of Row records: one optional date header
 * per group, then one row per message. They also index the rows by message fingerprint.
 * getItemViewType, onCreateViewHolder and onBindViewHolder read those rows to choose a layout and
 * fill a holder. Each message event handler re-reads the whole map from ChatCache and rebuilds the
 * rows before notifying the list, so row positions hold only until the next event.
 */
package im.crisp.client.internal.messages;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.blocks.AnimationBlock;
import im.crisp.client.internal.blocks.Carousel;
import im.crisp.client.internal.blocks.ChoiceField;
import im.crisp.client.internal.blocks.FileField;
import im.crisp.client.internal.blocks.InputField;
import im.crisp.client.internal.blocks.TextBlock;
import im.crisp.client.internal.blocks.VideoBlock;
import im.crisp.client.internal.bridge.ChatBridge;
import im.crisp.client.internal.cache.ChatCache;
import im.crisp.client.internal.core.CrispController;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.MessageAuthor;
import im.crisp.client.internal.data.SessionState.Interactions.Identity;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.util.ClientInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Works with the base ViewHolder type because rows use different holder classes; during binding,
 * every holder except DateHolder is cast to MessageHolder.
 */
public final class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    
    /**
     * Set while the adapter is attached and null otherwise; refreshHolder and updateIdentity do
     * nothing while it is null.
     */
    @Nullable
    private RecyclerView recyclerView;
    
    /**
     * Source of all rows, kept in TreeMap key order, so groups and their header rows appear in
     * ascending key order. reload() replaces the whole map.
     */
    @NonNull
    private TreeMap<Date, ArrayList<ChatMessage>> messagesByDate;
    /**
     * Flat list indexed by adapter position. Item types and binding both read it, so it must be
     * rebuilt whenever messagesByDate changes, or positions point at the wrong messages.
     */
    private ArrayList<Row> rows;
    /**
     * Lets getPositionForMessage find a row without scanning; if two messages share a fingerprint,
     * the later one overwrites the earlier entry.
     */
    private TreeMap<Long, Row> rowsById;
    
    /**
     * Null until setSettings is called when the adapter was built without settings; binding then
     * treats read status as enabled.
     */
    @Nullable
    private SettingsEvent settings;
    
    /**
     * View types for the list. getItemViewType returns a constant's ordinal and onCreateViewHolder
     * maps it back with values(), so both ends use the same numbering.
     */
    enum MessageType {
        DATE,
        MESSAGE_ANIMATION,
        MESSAGE_AUDIO,
        MESSAGE_FIELD,
        MESSAGE_FILE,
        MESSAGE_IDENTITY,
        MESSAGE_IMAGE,
        MESSAGE_PICKER,
        MESSAGE_TEXT,
        MESSAGE_TYPING,
        MESSAGE_CAROUSEL,
        MESSAGE_FEEDBACK,
        MESSAGE_GAME_INVITE;
        
        @NonNull
        private static MessageType fromMessage(@NonNull ChatMessage message) {
            final ChatMessage.MessageType key = message.getType();
            switch (key) {
                case ANIMATION:
                    return MESSAGE_ANIMATION;
                case FILE:
                    // Expects FILE content to be a FileField; any other content type throws
                    // ClassCastException here.
                    final FileField fileField = (FileField) message.getContent();
                    return (fileField.isImage()) ? MESSAGE_IMAGE : MESSAGE_FILE;
                case AUDIO:
                    return MESSAGE_AUDIO;
                case FIELD:
                    return MESSAGE_FIELD;
                case PICKER:
                    // Picker fingerprints are compared against fixed ids to route particular
                    // pickers to their own layouts; any other picker becomes a generic picker.
                    final long id = message.getFingerprint();
                    if (id == CrispController.IDENTITY_ID) {
                        return MESSAGE_IDENTITY;
                    } else if (id == CrispController.FEEDBACK_ID) {
                        return MESSAGE_FEEDBACK;
                    } else if (id == CrispController.GAME_ID) {
                        return MESSAGE_GAME_INVITE;
                    } else {
                        return MESSAGE_PICKER;
                    }
                case CAROUSEL:
                    return MESSAGE_CAROUSEL;
                default:
                    // All remaining message types land here; only the typing indicator is told
                    // apart, by its fingerprint, and everything else renders as text.
                    final long fingerprint = message.getFingerprint();
                    if (fingerprint == CrispController.TYPING_ID) {
                        return MESSAGE_TYPING;
                    }
                    return MESSAGE_TEXT;
            }
        }
        
        /**
         * Row types that hasNoFollowingAnswer inspects when scanning later rows; audio, pickers,
         * fields, carousels and the rest are passed over.
         */
        private static boolean isUserMessage(@NonNull MessageType type) {
            switch (type) {
                case MESSAGE_ANIMATION:
                case MESSAGE_FILE:
                case MESSAGE_IMAGE:
                case MESSAGE_TEXT:
                    return true;
                default:
                    return false;
            }
        }
    
        /**
         * For a message not sent by the user, only these types forward a click to
         * ChatBridge.onMessageContentClicked; other non-user messages ignore clicks.
         */
        private static boolean isUpdatableMessage(@NonNull MessageType type) {
            switch (type) {
                case MESSAGE_FIELD:
                case MESSAGE_IDENTITY:
                case MESSAGE_PICKER:
                    return true;
                default:
                    return false;
            }
        }
    }
    
    /**
     * One adapter position, either a date header or a message. It is located by its group's index
     * in messagesByDate iteration order and by the message's index inside that group.
     */
    private static final class Row {
        
        private final MessageType type;
        
        /**
         * An index into the map's entry order, not a date; getGroupMessages and the header lookup
         * in onBindViewHolder resolve it.
         */
        private final int groupIndex;
        
        /**
         * Set to -1 for date rows, which must never be used for a message lookup.
         */
        private final int messageIndex;
        
        /**
         * Position at build time; it stays correct only until the next rebuildRows.
         */
        private final int position;
        
        private Row(@NonNull MessageType type, int groupIndex, int messageIndex, int position) {
            this.type = type;
            this.groupIndex = groupIndex;
            this.messageIndex = messageIndex;
            this.position = position;
        }
        
        @NonNull
        private static Row dateRow(int groupIndex, int position) {
            return new Row(MessageType.DATE, groupIndex, -1, position);
        }
        
        @NonNull
        private static Row messageRow(
                @NonNull ChatMessage message,
                int groupIndex,
                int messageIndex,
                int position
        ) {
            // The type is fixed when the row is built, so a message whose content changes needs a
            // rebuild to get a different layout.
            final MessageType type = MessageType.fromMessage(message);
            return new Row(type, groupIndex, messageIndex, position);
        }
    }
    
    /**
     * Builds rows at once so that item types are ready before the first layout pass.
     */
    public MessageAdapter(
            @NonNull TreeMap<Date, ArrayList<ChatMessage>> messagesByDate,
            @Nullable SettingsEvent settings
    ) {
        this.messagesByDate = messagesByDate;
        this.settings = settings;
        
        rebuildRows();
    }
    
    /**
     * Takes the current message map from ChatCache, rebuilds every row and reports a full data
     * change rather than per-item inserts or moves.
     */
    private void reload() {
        messagesByDate = ChatCache.peekInstance().getMessagesByDate();
        rebuildRows();
        notifyDataSetChanged();
    }
    
    /**
     * Walks the groups in map order and assigns consecutive positions. Example: if the map
     * iterates day1 with [a, b] and then UNDATED_END with [c], the rows are 0 date(day1), 1 a, 2
     * b, 3 c, and rowsById maps a to 1, b to 2 and c to 3.
     */
    private void rebuildRows() {
        rows = new ArrayList<>();
        rowsById = new TreeMap<>();
        int position = 0;
        int groupIndex = 0;
        
        for (Map.Entry<Date, ArrayList<ChatMessage>> group : messagesByDate.entrySet()) {
            final Date date = group.getKey();
            // Groups keyed by these special dates get no date header row
            if (!date.equals(ClientInfo.UNDATED_START)
                    && !date.equals(ClientInfo.UNDATED_END)) {
                rows.add(Row.dateRow(groupIndex, position++));
            }
            
            // Restarts for each group because messageIndex indexes into that group's own list.
            int messageIndex = 0;
            for (ChatMessage message : group.getValue()) {
                final Row row = Row.messageRow(message, groupIndex, messageIndex++, position++);
                rows.add(row);
                rowsById.put(message.getFingerprint(), row);
            }
            // Advances for every group, headerless ones included, so it keeps matching the entry's
            // iteration index.
            groupIndex += 1;
        }
    }
    
    @NonNull
    private List<ChatMessage> getGroupMessages(@NonNull Row row) {
        // Converts the entry set to an array on each call to reach a group by index. The index is
        // meaningful only if the map has not changed since rebuildRows.
        final Map.Entry<Date, ArrayList<ChatMessage>> group =
                (Map.Entry<Date, ArrayList<ChatMessage>>) messagesByDate.entrySet().toArray()[row.groupIndex];
        return group.getValue();
    }
    
    @NonNull
    private ChatMessage getMessage(@NonNull List<ChatMessage> messages, @NonNull Row row) {
        // A date row would throw here because its messageIndex is -1; callers pass only message
        // rows.
        return messages.get(row.messageIndex);
    }
    
    // True when no later user message is both sent by the user and read
    private boolean hasNoFollowingAnswer(int position) {
        // A negative position cannot be followed by anything, so it counts as unanswered.
        if (position < 0) {
            return true;
        }

        boolean hasAnswer = false;
        int nextPosition = position;
        final int lastPosition = rows.size() - 1;
        // Stops at the first match or at the last row. Example: for rows [0 own seen text, 1
        // operator picker, 2 own seen text] starting from 0, row 1 is skipped as a picker, row 2
        // is own and seen, so the result is false.
        while (!hasAnswer && nextPosition < lastPosition) {
            final Row candidate = rows.get(++nextPosition);
            if (MessageType.isUserMessage(candidate.type)) {
                final List<ChatMessage> group = getGroupMessages(candidate);
                final ChatMessage other = getMessage(group, candidate);
                // An operator's text after the user's message does not end the search; only a
                // later message that is the user's own and already seen does.
                hasAnswer = other.isFromUser() && other.isSeen();
            }
        }
        return !hasAnswer;
    }
    
    private boolean isLastInGroup(long fingerprint, @NonNull List<ChatMessage> messages, @NonNull Row row) {
        // The welcome and typing messages always count as last in their group; any other message
        // counts as last only at the group's final index.
        return fingerprint == CrispController.WELCOME_ID || fingerprint == CrispController.TYPING_ID ||
                row.messageIndex == messages.size() - 1;
    }
    
    @Nullable
    private ChatMessage getPreviousMessage(
            long fingerprint,
            @NonNull List<ChatMessage> messages,
            @NonNull Row row
    ) {
        // Returns null for the welcome and typing messages and for the first message of a group, so
        // grouping never reaches across date groups.
        return fingerprint == CrispController.WELCOME_ID || fingerprint == CrispController.TYPING_ID ? null :
                (row.messageIndex > 0) ? messages.get(row.messageIndex - 1) : null;
    }
    
    @Nullable
    private ChatMessage getNextMessage(@NonNull List<ChatMessage> messages, @NonNull Row row) {
        // Returns null at the end of a group, so the last message of a group has no next sender to
        // compare with.
        return (row.messageIndex < messages.size() - 1) ? messages.get(row.messageIndex + 1) : null;
    }
    
    private boolean isSameSender(@Nullable MessageAuthor author, @Nullable ChatMessage other) {
        // Objects.equals treats two nulls as equal, so a message with no author followed by
        // another authorless message counts as the same sender.
        return Objects.equals(author, other != null ? other.getAuthor() : null);
    }
    
    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        // Kept so that position-based lookups can reach on-screen holders.
        this.recyclerView = recyclerView;
    }
    
    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        this.recyclerView = null;
    }
    
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parentView, int viewType) {
        RecyclerView.ViewHolder holder = null;
        // viewType is the ordinal that getItemViewType produced.
        final MessageType type = MessageType.values()[viewType];
        // All thirteen types have a case, so holder is set for every ordinal getItemViewType can
        // return. Content types share one row layout and put a type-specific layout into its
        // ViewStub.
        switch (type) {
            case MESSAGE_FIELD:
                final View rootLayoutField = LayoutInflater.from(parentView.getContext()).inflate(
                        R.layout.crisp_sdk_row_message_content,
                        parentView,
                        false
                );
                final ViewStub stubField = rootLayoutField.findViewById(R.id.crisp_sdk_message_content_placeholder);
                // Field, identity, picker, feedback, game invite and carousel stubs fill the row
                // width; animation, file, image, text, audio and typing stubs wrap their content.
                stubField.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                stubField.setLayoutResource(R.layout.crisp_sdk_message_content_field);
                // Inflating replaces the stub with the chosen content layout inside the root view,
                // which is then handed to the holder.
                stubField.inflate();
                holder = new FieldHolder(rootLayoutField);
                break;
            case MESSAGE_IDENTITY:
                final View rootLayoutAsk = LayoutInflater.from(parentView.getContext()).inflate(
                        R.layout.crisp_sdk_row_message_content,
                        parentView,
                        false
                );
                final ViewStub stubAsk = rootLayoutAsk.findViewById(R.id.crisp_sdk_message_content_placeholder);
                stubAsk.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                stubAsk.setLayoutResource(R.layout.crisp_sdk_message_content_ask);
                stubAsk.inflate();
                holder = new IdentityHolder(rootLayoutAsk);
                break;
            case MESSAGE_PICKER:
                final View rootLayoutPicker = LayoutInflater.from(parentView.getContext()).inflate(
                        R.layout.crisp_sdk_row_message_content,
                        parentView,
                        false
                );
                final ViewStub stubPicker = rootLayoutPicker.findViewById(R.id.crisp_sdk_message_content_placeholder);
                stubPicker.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                stubPicker.setLayoutResource(R.layout.crisp_sdk_message_content_picker);
                stubPicker.inflate();
                holder = new PickerHolder(rootLayoutPicker);
                break;
            case MESSAGE_ANIMATION:
                final View rootLayoutAnimation = LayoutInflater.from(parentView.getContext()).inflate(
                        R.layout.crisp_sdk_row_message_content,
                        parentView,
                        false
                );
                final ViewStub stubAnimation = rootLayoutAnimation.findViewById(R.id.crisp_sdk_message_content_placeholder);
                stubAnimation.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                stubAnimation.setLayoutResource(R.layout.crisp_sdk_message_content_animation);
                stubAnimation.inflate();
                holder = new AnimationHolder(rootLayoutAnimation);
                break;
            case MESSAGE_FILE:
                final View rootLayoutFile = LayoutInflater.from(parentView.getContext()).inflate(
                        R.layout.crisp_sdk_row_message_content,
                        parentView,
                        false
                );
                final ViewStub stubFile = rootLayoutFile.findViewById(R.id.crisp_sdk_message_content_placeholder);
                stubFile.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                stubFile.setLayoutResource(R.layout.crisp_sdk_message_content_file);
                stubFile.inflate();
                holder = new FileHolder(rootLayoutFile);
                break;
            case MESSAGE_IMAGE:
                final View rootLayoutImage = LayoutInflater.from(parentView.getContext()).inflate(
                        R.layout.crisp_sdk_row_message_content,
                        parentView,
                        false
                );
                final ViewStub stubImage = rootLayoutImage.findViewById(R.id.crisp_sdk_message_content_placeholder);
                stubImage.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                stubImage.setLayoutResource(R.layout.crisp_sdk_message_content_image);
                stubImage.inflate();
                holder = new ImageHolder(rootLayoutImage);
                break;
            case MESSAGE_TEXT:
                final View rootLayoutText = LayoutInflater.from(parentView.getContext()).inflate(
                        R.layout.crisp_sdk_row_message_content,
                        parentView,
                        false
                );
                final ViewStub stubText = rootLayoutText.findViewById(R.id.crisp_sdk_message_content_placeholder);
                stubText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                stubText.setLayoutResource(R.layout.crisp_sdk_message_content_text);
                stubText.inflate();
                holder = new TextHolder(rootLayoutText);
                break;
            case DATE:
                // Date headers use their own row layout and have no content stub.
                final View date = LayoutInflater.from(parentView.getContext()).inflate(
                        R.layout.crisp_sdk_row_message_date,
                        parentView,
                        false
                );
                holder = new DateHolder(date);
                break;
            case MESSAGE_AUDIO:
                final View rootLayoutAudio = LayoutInflater.from(parentView.getContext()).inflate(
                        R.layout.crisp_sdk_row_message_content,
                        parentView,
                        false
                );
                final ViewStub stubAudio = rootLayoutAudio.findViewById(R.id.crisp_sdk_message_content_placeholder);
                stubAudio.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                stubAudio.setLayoutResource(R.layout.crisp_sdk_message_content_audio);
                stubAudio.inflate();
                holder = new AudioHolder(rootLayoutAudio);
                break;
            case MESSAGE_FEEDBACK:
                final View rootLayoutFeedback = LayoutInflater.from(parentView.getContext()).inflate(
                        R.layout.crisp_sdk_row_message_content,
                        parentView,
                        false
                );
                final ViewStub stubFeedback = rootLayoutFeedback.findViewById(R.id.crisp_sdk_message_content_placeholder);
                stubFeedback.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // Feedback and game invite reuse the identity prompt layout and differ only in
                // their holder class.
                stubFeedback.setLayoutResource(R.layout.crisp_sdk_message_content_ask);
                stubFeedback.inflate();
                holder = new FeedbackHolder(rootLayoutFeedback);
                break;
            case MESSAGE_GAME_INVITE:
                final View rootLayoutGameInvite = LayoutInflater.from(parentView.getContext()).inflate(
                        R.layout.crisp_sdk_row_message_content,
                        parentView,
                        false
                );
                final ViewStub stubGameInvite = rootLayoutGameInvite.findViewById(R.id.crisp_sdk_message_content_placeholder);
                stubGameInvite.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                stubGameInvite.setLayoutResource(R.layout.crisp_sdk_message_content_ask);
                stubGameInvite.inflate();
                holder = new GameInviteHolder(rootLayoutGameInvite);
                break;
            case MESSAGE_TYPING:
                final View rootLayoutTyping = LayoutInflater.from(parentView.getContext()).inflate(
                        R.layout.crisp_sdk_row_message_content,
                        parentView,
                        false
                );
                final ViewStub stubTyping = rootLayoutTyping.findViewById(R.id.crisp_sdk_message_content_placeholder);
                stubTyping.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                stubTyping.setLayoutResource(R.layout.crisp_sdk_message_content_typing);
                stubTyping.inflate();
                holder = new TypingHolder(rootLayoutTyping);
                break;
            case MESSAGE_CAROUSEL:
                final View rootLayoutCarousel = LayoutInflater.from(parentView.getContext()).inflate(
                        R.layout.crisp_sdk_row_message_content,
                        parentView,
                        false
                );
                final ViewStub stubCarousel = rootLayoutCarousel.findViewById(R.id.crisp_sdk_message_content_placeholder);
                stubCarousel.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                stubCarousel.setLayoutResource(R.layout.crisp_sdk_message_content_carousel);
                stubCarousel.inflate();
                holder = new CarouselHolder(rootLayoutCarousel);
                break;
        }
        return holder;
    }
    
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Date rows find their header date by the row's group index in key order; they get no
        // click listener and no sender or read state.
        if (holder instanceof DateHolder) {
            final Row row = rows.get(position);
            final Date date =
                    (Date) messagesByDate.keySet().toArray()[row.groupIndex];
            DateHolder dateHolder = (DateHolder) holder;
            dateHolder.setDate(date);
        } else {

            final Row row = rows.get(position);
            final List<ChatMessage> group = getGroupMessages(row);
            final ChatMessage message = getMessage(group, row);
            
            // The values below come from the row's neighbours inside its own group only, never
            // from other date groups.
            final long fingerprint = message.getFingerprint();
            final boolean isOwn = message.isFromUser();
            // The last read message: the user's own, read, and no later user-type row holds another
            // own, read message.
            final boolean isLastRead = isOwn && message.isSeen() && hasNoFollowingAnswer(position);
            final MessageAuthor author = message.getAuthor();
            final boolean isLastInGroup = isLastInGroup(fingerprint, group, row);
            final ChatMessage previousMessage = getPreviousMessage(fingerprint, group, row);
            // The next message is looked up only when this one is not last, so the welcome and
            // typing messages never look ahead.
            final ChatMessage nextMessage = isLastInGroup ? null : getNextMessage(group, row);
            // A separator goes under a message that ends its group or is followed by another
            // author. Example: for operator A, A, then user U in one group, the second A gets one
            // because U differs, and U gets one as last in the group.
            final boolean hasSeparator = isLastInGroup || !isSameSender(author, nextMessage);
            // Compared with the previous message to decide whether the author's name needs
            // repeating.
            final boolean isSameSender = isSameSender(author, previousMessage);
            
            final MessageHolder messageHolder = (MessageHolder) holder;
            messageHolder.setFromUser(isOwn);
            
            // A message not from an operator, or an operator message without an author, takes the
            // else branch and is styled with the user's read state.
            final MessageAuthor holderAuthor = message.isFromOperator() ? message.getAuthor() : null;
            if (holderAuthor != null) {
                // The name is always shown for the welcome message and never for the typing one.
                // Otherwise it is shown only when the previous message in the group has a different
                // author.
                final boolean hasName = fingerprint == CrispController.WELCOME_ID || (fingerprint != CrispController.TYPING_ID && !isSameSender);
                if (hasName) {
                    messageHolder.setAuthor(holderAuthor);
                }
                messageHolder.setAuthorVisible(hasName);
                messageHolder.setInteractionState(message.isInteractive(), message.isLocked());
            } else {
                messageHolder.setAuthorVisible(false);
                // Read status counts as enabled while no settings have arrived.
                final boolean isReadStatusEnabled = settings != null ? settings.isReadStatusEnabled() : true;
                messageHolder.setUserState(isLastRead, isReadStatusEnabled,
                        message.isInteractive(), message.isLocked());
            }
            // Set after both branches, because spacing depends only on grouping and not on who
            // sent the message.
            messageHolder.setBottomSpacing(hasSeparator, isLastInGroup);
            
            // Each bind replaces the listener, so a click acts on the message last bound to this
            // holder, captured together with its row.
            holder.itemView.setOnClickListener(v -> {
                // Messages that are not interactive, or are locked, ignore clicks.
                if (!message.isInteractive()
                    || message.isLocked()) {
                    return;
                }
                
                // The user's own messages go to the bridge whatever their type; other messages are
                // forwarded only for field, identity and picker rows.
                if (isOwn) {
                    final ChatBridge bridge = ChatBridge.getInstance();
                    bridge.onOwnMessageClicked(message);
                } else if (MessageType.isUpdatableMessage(row.type)) {
                    final ChatBridge bridge = ChatBridge.getInstance();
                    bridge.onMessageContentClicked(message.getFingerprint(), message.getContent());
                }
            });
            
            // Each branch casts the content to the block type that fromMessage paired with that
            // layout; for example, FileHolder and ImageHolder both receive the FILE message's
            // FileField.
            if (holder instanceof TextHolder) {
                final TextBlock block = (TextBlock) message.getContent();
                final TextHolder textHolder = (TextHolder) holder;
                textHolder.setText(block.getText());
                textHolder.setTextAttributes(message.getTextAttributes());
            } else if (holder instanceof AnimationHolder) {
                final AnimationHolder animationHolder = (AnimationHolder) holder;
                animationHolder.setContent((AnimationBlock) message.getContent());
            } else if (holder instanceof AudioHolder) {
                final AudioHolder audioHolder = (AudioHolder) holder;
                audioHolder.setContent((VideoBlock) message.getContent());
            } else if (holder instanceof FieldHolder) {
                final FieldHolder fieldHolder = (FieldHolder) holder;
                // Field and picker holders also receive the message fingerprint along with their
                // content.
                fieldHolder.setContent((InputField) message.getContent(), message.getFingerprint());
            } else if (holder instanceof FileHolder) {
                final FileHolder fileHolder = (FileHolder) holder;
                fileHolder.setContent((FileField) message.getContent());
            } else if (holder instanceof ImageHolder) {
                final ImageHolder imageHolder = (ImageHolder) holder;
                imageHolder.setContent((FileField) message.getContent());
            } else if (holder instanceof PickerHolder) {
                final PickerHolder pickerHolder = (PickerHolder) holder;
                pickerHolder.setContent((ChoiceField) message.getContent(), message.getFingerprint());
            } else if (holder instanceof ChoiceHolder) {
                final ChoiceHolder choiceHolder = (ChoiceHolder) holder;
                choiceHolder.setContent((ChoiceField) message.getContent(), message.getFingerprint());
            } else if (holder instanceof CarouselHolder) {
                final CarouselHolder carouselHolder = (CarouselHolder) holder;
                carouselHolder.setContent((Carousel) message.getContent());
            }
        }
    }
    
    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        // Only audio and typing holders receive attach calls; all other holders ignore window
        // changes.
        if (holder instanceof AudioHolder) {
            final AudioHolder audioHolder = (AudioHolder) holder;
            audioHolder.onAttached();
        }
        if (holder instanceof TypingHolder) {
            final TypingHolder typingHolder = (TypingHolder) holder;
            typingHolder.onAttached();
        }
    }
    
    @Override
    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
        // Mirrors onViewAttachedToWindow, so each attach sent to these holders has a matching
        // detach.
        if (holder instanceof AudioHolder) {
            final AudioHolder audioHolder = (AudioHolder) holder;
            audioHolder.onDetached();
        }
        if (holder instanceof TypingHolder) {
            final TypingHolder typingHolder = (TypingHolder) holder;
            typingHolder.onDetached();
        }
    }
    
    @Override
    public int getItemCount() {
        // Counts from the map, using the same header rule as rebuildRows, and agrees with rows
        // only while they were built from the current map. Example: day1 with 2 messages plus
        // UNDATED_END with 1 gives 1 + 2 + 1 = 4.
        final Iterator<Map.Entry<Date, ArrayList<ChatMessage>>> iterator =
                messagesByDate.entrySet().iterator();
        int count = 0;
        
        while (iterator.hasNext()) {
            final Map.Entry<Date, ArrayList<ChatMessage>> entry = iterator.next();
            final Date date = entry.getKey();
            if (!date.equals(ClientInfo.UNDATED_START)
                    && !date.equals(ClientInfo.UNDATED_END)) {
                count += 1;
            }
            count += entry.getValue().size();
        }
        return count;
    }
    
    @Override
    public int getItemViewType(int position) {
        // Returns the ordinal so that onCreateViewHolder can map it back through
        // MessageType.values().
        final Row row = rows.get(position);
        return row.type.ordinal();
    }
    
    /**
     * Stores the settings without rebinding; visible rows pick up the new read-status flag on
     * their next bind.
     */
    public void setSettings(@NonNull SettingsEvent settings) {
        this.settings = settings;
    }
    
    /**
     * Each event handler ignores its argument and reloads everything from ChatCache, so the cache
     * must already hold the change when these are called.
     */
    public void onMessageReceived(@NonNull ChatMessage message) {
        reload();
    }
    
    public void onMessageUpdated(@NonNull ChatMessage message) {
        reload();
    }
    
    public void onMessageSent(@NonNull ChatMessage message) {
        reload();
    }
    
    public void onMessagesRead(@NonNull List<Long> fingerprints) {
        reload();
    }
    
    public void onMessageDeleted(@NonNull ChatMessage message) {
        reload();
    }
    
    public void onMessageFailed(@NonNull ChatMessage message) {
        reload();
    }
    
    /**
     * Returns -1 for an unknown fingerprint; a known position reflects the last rebuild.
     */
    public int getPositionForMessage(long fingerprint) {
        final Row row = rowsById.get(fingerprint);
        return row != null ? row.position : -1;
    }
    
    // Fingerprints of messages up to the given position that still need a read receipt
    public List<Long> getSeenMessageIds(int firstVisiblePosition) {
        final List<Long> seen = new ArrayList<>();
        // Recomputes positions with the same header rule as rebuildRows instead of reading rows.
        int currentPosition = 0;
        // Iterates a new TreeMap copied from the map, which keeps the same key order.
        final TreeMap<Date, ArrayList<ChatMessage>> sorted =
                new TreeMap<>(messagesByDate);

        for (Map.Entry<Date, ArrayList<ChatMessage>> dateGroup : sorted.entrySet()) {
            if (!dateGroup.getKey().equals(ClientInfo.UNDATED_START)
                    && !dateGroup.getKey().equals(ClientInfo.UNDATED_END)) {
                currentPosition += 1;
            }
            for (ChatMessage message : dateGroup.getValue()) {
                // The post-increment checks the message's own position. Example: with a header at
                // 0 and messages at 1 and 2, firstVisiblePosition 1 considers the message at 1,
                // then stops at the message at 2 because 2 > 1.
                if (currentPosition++ > firstVisiblePosition) {
                    return seen;
                }
                // A message at or before the position is added only when needsReadReceipt() is
                // true.
                if (message.needsReadReceipt()) {
                    seen.add(message.getFingerprint());
                }
            }
        }
        return seen;
    }
    
    /**
     * Refreshes a holder in place without rebinding it; nothing happens when detached, when the
     * position has no laid-out holder, or when it is a date row.
     */
    public void refreshHolder(int position) {
        if (recyclerView != null) {
            final RecyclerView.ViewHolder holder =
                    recyclerView.findViewHolderForAdapterPosition(position);
            if (holder instanceof MessageHolder) {
                final MessageHolder messageHolder = (MessageHolder) holder;
                messageHolder.refresh();
            }
        }
    }
    
    /**
     * Passes the identity straight to the identity holder on screen at that position. Any other
     * row kind, or a position with no laid-out holder, is ignored, and the message map stays
     * unchanged.
     */
    public void updateIdentity(int position, @NonNull Identity identity) {
        if (recyclerView != null) {
            final RecyclerView.ViewHolder holder =
                    recyclerView.findViewHolderForAdapterPosition(position);
            if (holder instanceof IdentityHolder) {
                final IdentityHolder identityHolder = (IdentityHolder) holder;
                identityHolder.setIdentity(identity);
            }
        }
    }
}
