/*
 * Builds a horizontal row of slide cards in code on every bind. Each card is a vertical column of
 * an optional image, a bold title, a description and one button per action, all sized to the same
 * fixed width. Only the top text takes the bubble's text colour; the card texts keep the default.
 */
package im.crisp.client.internal.messages;

import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;

import im.crisp.client.R;
import im.crisp.client.internal.avatar.ImageAvatarLoader;
import im.crisp.client.internal.blocks.Carousel;
import im.crisp.client.internal.util.LinkUtils;
import im.crisp.client.internal.util.ResourceUtils;
import im.crisp.client.internal.util.Validator;

/**
 * A line of text and its slides side by side, each with its image, title, description and
 * actions; an action opens its URL.
 */
final class CarouselHolder extends MessageHolder {

    private final TextView text;
    private final LinearLayout slides;

    CarouselHolder(@NonNull View itemView) {
        super(itemView);
        text = itemView.findViewById(R.id.crisp_sdk_message_prompt);
        slides = itemView.findViewById(R.id.crisp_sdk_message_choices);
    }

    void setContent(@NonNull Carousel carousel) {
        text.setText(carousel.getText());
        text.setTextColor(getTextColor());
        // Without this, rebinding a recycled row would append the new cards after the old ones.
        slides.removeAllViews();
        // One width for image, title and description keeps each card's parts aligned in a single
        // column; the 8 dp right padding below separates neighbouring cards.
        final int width = ResourceUtils.dpToPx(context, 220);
        for (Carousel.Slide slide : carousel.getTargets()) {
            final LinearLayout card = new LinearLayout(context);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(0, 0, ResourceUtils.dpToPx(context, 8), 0);
            // A slide without an image gets no image view at all, so its title sits at the top of
            // the card.
            if (slide.getImage() != null) {
                final AppCompatImageView image = new AppCompatImageView(context);
                card.addView(image, new LinearLayout.LayoutParams(width, ResourceUtils.dpToPx(context, 120)));
                new ImageAvatarLoader(image).load(Validator.toUrl(slide.getImage()));
            }
            final TextView title = new TextView(context);
            title.setText(slide.getTitle());
            title.setTypeface(Typeface.DEFAULT_BOLD);
            card.addView(title, new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT));
            final TextView description = new TextView(context);
            description.setText(slide.getDescription());
            card.addView(description, new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT));
            for (Carousel.Slide.SlideAction action : slide.getActions()) {
                final Button button = new Button(context);
                button.setText(action.getLabel());
                // The lambda captures this iteration's action, so each button opens its own URL.
                button.setOnClickListener(v -> LinkUtils.open(context, action.getUrl()));
                card.addView(button);
            }
            slides.addView(card);
        }
    }
}
