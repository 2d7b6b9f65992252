/*
 * Shows three dots whose alpha animation runs only between onAttached and onDetached.
 */
package im.crisp.client.internal.messages;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

/**
 * The operator is typing: dots that pulse while the row is on screen.
 */
final class TypingHolder extends MessageHolder {

    private final ObjectAnimator pulse;

    TypingHolder(@NonNull View itemView) {
        super(itemView);
        ((TextView) content).setText("•••");
        // Alpha goes from 1 to 0.3 in 600 ms and back, forever, so one full pulse lasts 1.2 s.
        pulse = ObjectAnimator.ofFloat(content, View.ALPHA, 1f, 0.3f);
        pulse.setDuration(600);
        pulse.setRepeatCount(ValueAnimator.INFINITE);
        pulse.setRepeatMode(ValueAnimator.REVERSE);
    }

    void onAttached() {
        pulse.start();
    }

    void onDetached() {
        pulse.cancel();
        // Cancelling leaves alpha wherever it stopped, so it is reset to fully opaque.
        content.setAlpha(1f);
    }
}
