/*
 * Models a picker block: a prompt text, a list of choices, and a flag for whether an answer is
 * required. Factory methods build the contact-channel, feedback, game and department pickers, and
 * each one fixes which choices start selected. Selection lives in each Choice and changes only
 * through selectChoice or selectChannel, which keep at most one value selected. isInvalid reports
 * a required picker with nothing selected. The excerpt is kept in memory only, and mergeFrom
 * carries it over from another block.
 */
package im.crisp.client.internal.blocks;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.cache.ChatCache;
import im.crisp.client.internal.data.model.PickerValues;
import im.crisp.client.internal.data.settings.ContactChannel;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.theme.ThemeHelper;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public final class ChoiceField extends MessageBlock {

    private static final String RATE_ICON = "\u2B50"; // Star
    private static final String GAME_ICON = "\uD83D\uDD79"; // Joystick
    private static final String EMAIL_ICON = "\uD83D\uDCE8"; // Incoming Envelope
    private static final String PHONE_ICON = "\u260E\uFE0F"; // Black Telephone
    private static final String CONTACT_PROMPT = "Just in case you leave or we reply later:\n" +
            "how do you want us to get back to you?";

    @SerializedName("id")
    private String fieldId;

    @SerializedName("text")
    private String promptText;

    @SerializedName("choices")
    @NonNull
    private List<Choice> choices;

    @SerializedName("required")
    private boolean required;

    /**
     * Transient, so Gson's default exclusion skips it in both directions despite the annotation;
     * it reaches this object only through setExcerpt or mergeFrom.
     */
    @SerializedName("excerpt")
    private transient String excerpt;

    private ChoiceField(@Nullable String fieldId, @NonNull String promptText, @NonNull List<Choice> choices, boolean required) {
        // A missing id is replaced by "field_" plus a random UUID, so each such call produces a
        // different id.
        this.fieldId = fieldId != null ? fieldId : "field_" + UUID.randomUUID();
        this.promptText = promptText;
        this.choices = choices;
        this.required = required;
    }

    private ChoiceField(@NonNull String promptText, @NonNull List<Choice> choices, boolean required) {
        this(null, promptText, choices, required);
    }

    @Nullable
    public static ChoiceField contactChoices(@NonNull PickerValues.Contact selectedOption) {
        SettingsEvent settings = ChatCache.peekInstance().getSettings();
        // Returns null, meaning no picker is shown, when settings are not loaded yet or the
        // channel picker is turned off.
        if (settings == null || !settings.options.isChannelPickerEnabled()) {
            return null;
        }

        AbstractCollection<ContactChannel> channels = settings.options.getChannels();
        List<Choice> choices = new ArrayList<>(channels.size());
        // Only EMAIL and PHONE add a choice; any other channel adds nothing. A choice starts
        // selected when it matches selectedOption. For example, channels [EMAIL, PHONE] with
        // selectedOption PHONE give two choices, and only the second is selected. If no channel
        // matches, the list is empty.
        for (ContactChannel channel : channels) {
            switch (channel) {
                case EMAIL:
                    choices.add(new Choice(channel.getValue(), channel.getLabel(), EMAIL_ICON,
                            selectedOption == PickerValues.Contact.EMAIL));
                    break;
                case PHONE:
                    choices.add(new Choice(channel.getValue(), channel.getLabel(), PHONE_ICON,
                            selectedOption == PickerValues.Contact.PHONE));
                    break;
            }
        }

        return new ChoiceField(CONTACT_PROMPT, choices, settings.options.isChannelRequired());
    }

    public static @NonNull ChoiceField feedbackPrompt(@NonNull Context context) {
        String text = ThemeHelper.ChatStrings.getFeedbackMainText(context);
        String explain = ThemeHelper.ChatStrings.getFeedbackAskText(context);
        // The prompt is two lines: the main text, a newline, then the explanation.
        String promptText = text + '\n' + explain;

        String rate = ThemeHelper.ChatStrings.getPickRateText(context);
        String ignore = ThemeHelper.ChatStrings.getPickIgnoreText(context);

        // Neither choice is preselected, and the field is built with required set to false, so
        // isInvalid always returns false for it.
        List<Choice> choices = Arrays.asList(
                new Choice(PickerValues.Feedback.getPickValue(PickerValues.Feedback.RATE), rate, RATE_ICON, false),
                new Choice(PickerValues.Feedback.getPickValue(PickerValues.Feedback.IGNORE), ignore, null, false)
        );

        return new ChoiceField(promptText, choices, false);
    }

    public static @NonNull ChoiceField gamePrompt(@NonNull Context context) {
        String text = ThemeHelper.ChatStrings.getGameMainText(context);
        String explain = ThemeHelper.ChatStrings.getGameAskText(context);
        String promptText = text + '\n' + explain;

        String play = ThemeHelper.ChatStrings.getGamePickYesText(context);
        String decline = ThemeHelper.ChatStrings.getGamePickNoText(context);

        List<Choice> choices = Arrays.asList(
                new Choice(PickerValues.Game.getPickValue(PickerValues.Game.POSSIBLE), play, GAME_ICON, false),
                new Choice(PickerValues.Game.getPickValue(PickerValues.Game.ALREADY_PLAYED_OR_DECLINED), decline, null, false)
        );

        return new ChoiceField(promptText, choices, false);
    }

    public static @NonNull ChoiceField departmentPrompt() {
        String promptText = "Hi, what are you looking for?";
        // "sales" is the only choice that starts selected. The explicit null id gets a generated
        // id, just as the three-argument constructor would.
        List<Choice> choices = Arrays.asList(
                new Choice("sales", "Sales", null, true),
                new Choice("accounting", "Accounting", null, false),
                new Choice("support", "Support", null, false)
        );

        return new ChoiceField(null, promptText, choices, false);
    }

    public String getPromptText() {
        return promptText;
    }

    @NonNull
    public List<Choice> getChoices() {
        return choices;
    }

    /**
     * Matches by value through Choice.equals and returns the selected state of the stored choice,
     * not of the target passed in.
     */
    public boolean isChoiceSelected(@NonNull Choice target) {
        for (Choice choice : choices) {
            if (choice.equals(target) && choice.isSelected()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Selects every choice equal to the argument and clears all others. Passing null therefore
     * clears all of them, and choices that share a value are selected together.
     */
    public void selectChoice(@Nullable Choice selectedChoice) {
        for (Choice choice : choices) {
            choice.setSelected(choice.equals(selectedChoice));
        }
    }

    public void selectChannel(@NonNull ContactChannel channel) {
        for (Choice choice : choices) {
            // Matches on the raw value string, so the channel's value must equal the choice value
            // produced in contactChoices.
            choice.setSelected(choice.getValue().equals(channel.getValue()));
        }
    }

    @NonNull
    public String getExcerpt() {
        // A missing excerpt comes back as an empty string, never null.
        return excerpt != null ? excerpt : "";
    }

    public void setExcerpt(@Nullable String excerpt) {
        this.excerpt = excerpt;
    }

    @Override
    public boolean isInvalid() {
        // An optional picker is always valid. A required one is valid once any choice is selected:
        // required with choices [a:unselected, b:selected] returns false, and with none selected
        // it returns true.
        if (!required) {
            return false;
        }

        for (Choice choice : choices) {
            if (choice.isSelected()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Copies only the excerpt, and only from another ChoiceField; choices and their selection stay
     * as they are.
     */
    @Override
    public void mergeFrom(@NonNull MessageBlock other) {
        if (other instanceof ChoiceField) {
            excerpt = ((ChoiceField) other).excerpt;
        }
    }

    public static final class Choice {

        @SerializedName("label")
        @NonNull
        private final String label;

        @SerializedName("selected")
        private boolean selected;

        @SerializedName("value")
        @NonNull
        private final String value;

        @SerializedName("icon")
        @Nullable
        private final String icon;

        @SerializedName("action")
        @Nullable
        private final ChoiceAction action;

        /**
         * Choices built here always have a null action; only deserialized choices can carry one.
         */
        private Choice(@NonNull String value, @NonNull String label, @Nullable String icon, boolean selected) {
            this.label = label;
            this.selected = selected;
            this.value = value;
            this.icon = icon;
            this.action = null;
        }

        private void setSelected(boolean selected) {
            this.selected = selected;
        }

        @NonNull
        public String getValue() {
            return value;
        }

        @NonNull
        public String getLabel() {
            return label;
        }

        @Nullable
        public String getIcon() {
            // An empty icon string is reported as null, so callers need to test for null only.
            return (icon != null && !icon.isEmpty()) ? icon : null;
        }

        @Nullable
        public ChoiceAction getAction() {
            return action;
        }

        public boolean isSelected() {
            return selected;
        }

        @SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
        @Override
        public boolean equals(@Nullable Object object) {
            // Two choices are equal when they are the same object or share the same value,
            // whatever their label, icon or selection.
            return super.equals(object) || object instanceof Choice && value.equals(((Choice) object).getValue());
        }

        public static final class ChoiceAction {

            public enum ActionType {
                /**
                 * The serialized names map the JSON strings "frame" and "link" to these constants.
                 */
                @SerializedName("frame")
                FRAME,
                @SerializedName("link")
                LINK
            }

            @SerializedName("type")
            private ActionType type;

            @SerializedName("target")
            private String target;

            @NonNull
            public ActionType getType() {
                return type;
            }

            @NonNull
            public String getTarget() {
                return target;
            }
        }
    }
}
