/*
 * Holds a carousel message block: a caption text and a list of slides. Each slide carries a title,
 * a description, an optional image and a list of actions, and each action pairs a label with a
 * URL. Gson fills the fields by their serialized names, and the getters hand the stored values
 * back unchanged. Apart from deserialization, the only way to build an instance is the fixed
 * sample().
 */
package im.crisp.client.internal.blocks;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class Carousel extends MessageBlock {

    @SerializedName("text")
    @NonNull
    private String text;

    @SerializedName("targets")
    @NonNull
    private List<Slide> targets;

    /**
     * Private no-arg constructor that Gson can use to create an empty instance before it sets the
     * fields by reflection.
     */
    private Carousel() {
    }

    private Carousel(@NonNull String text, @NonNull List<Slide> targets) {
        this.text = text;
        this.targets = targets;
    }

    /**
     * Builds a fixed demo carousel with two slides that differ only in title and image. Its lists
     * come from Arrays.asList and Collections.singletonList, so they cannot grow or shrink.
     */
    public static Carousel sample() {
        // One action list is shared by both slides, so both slides show the same single action.
        List<Slide.SlideAction> actions = Collections.singletonList(new Slide.SlideAction("Whats The Story", "https://brand.example/"));
        Slide slide1 = new Slide(
                "Sample Brand",
                "See how they leverage our features to scale globally",
                "https://media.example/mockup_carousel_1.jpg",
                actions
        );
        Slide slide2 = new Slide(
                "Demo Brand",
                "See how they leverage our features to scale globally",
                "https://media.example/mockup_carousel_2.gif",
                actions
        );

        return new Carousel("Here are 3 other brands that are using our feature", Arrays.asList(slide1, slide2));
    }

    @NonNull
    public String getText() {
        return text;
    }

    @NonNull
    public List<Slide> getTargets() {
        // Returns the stored list itself rather than a copy, so changes made through it alter this
        // carousel.
        return targets;
    }

    public static final class Slide {

        @SerializedName("title")
        @NonNull
        private String title;

        @SerializedName("description")
        @NonNull
        private String description;

        /**
         * Nullable: a slide may come without an image, so callers must handle null here.
         */
        @SerializedName("image")
        @Nullable
        private String image;

        @SerializedName("actions")
        @NonNull
        private List<SlideAction> actions;

        private Slide() {
        }

        private Slide(@NonNull String title, @NonNull String description, @Nullable String image, @NonNull List<SlideAction> actions) {
            this.title = title;
            this.description = description;
            this.image = image;
            this.actions = actions;
        }

        @NonNull
        public String getTitle() {
            return title;
        }

        @NonNull
        public String getDescription() {
            return description;
        }

        @Nullable
        public String getImage() {
            return image;
        }

        @NonNull
        public List<SlideAction> getActions() {
            return actions;
        }

        public static final class SlideAction {

            @SerializedName("label")
            @NonNull
            private String label;

            @SerializedName("url")
            @NonNull
            private String url;

            private SlideAction() {
            }

            private SlideAction(@NonNull String label, @NonNull String url) {
                this.label = label;
                this.url = url;
            }

            @NonNull
            public String getLabel() {
                return label;
            }

            @NonNull
            public String getUrl() {
                return url;
            }
        }
    }
}
