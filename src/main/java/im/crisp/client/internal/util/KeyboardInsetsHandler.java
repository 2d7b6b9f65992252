/*
 * Keeps a content view clear of the system bars and the on-screen keyboard in an edge-to-edge
 * window. onApplyWindowInsets sets the view's margins from settled insets; while a keyboard
 * animation runs, onProgress translates the view each frame instead, and onEnd reapplies the last
 * insets and resets the translation. The animating flag, state and savedBottomInset carry
 * information between these callbacks, and onProgress uses the contentView that
 * onApplyWindowInsets stores, so that method must have run first.
 */
package im.crisp.client.internal.util;

import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsAnimationCompat;
import androidx.core.view.WindowInsetsCompat;


import java.util.List;

/**
 * Handles keyboard insets animation and layout behavior for edge-to-edge UI.
 */
public final class KeyboardInsetsHandler extends WindowInsetsAnimationCompat.Callback implements OnApplyWindowInsetsListener {

    private AnimationState state = AnimationState.HIDDEN;
    private boolean animating;
    private int savedBottomInset;
    private View contentView;
    private WindowInsetsCompat lastInsets;
    /**
     * Static, so every instance shares it; it is set once to 10dp on first construction.
     */
    private static int topOffset = 0;

    public KeyboardInsetsHandler(@NonNull Window window) {
        // Continue-on-subtree mode also passes animation events on to the view's children.
        super(DISPATCH_MODE_CONTINUE_ON_SUBTREE);
        if (KeyboardInsetsHandler.topOffset == 0) {
            KeyboardInsetsHandler.topOffset = ResourceUtils.dpToPx(window.getContext(), 10);
        }
        // Turning off decor fitting makes the window draw behind the bars, so the insets reach
        // this listener to handle.
        WindowCompat.setDecorFitsSystemWindows(window, false);
    }

    /**
     * Called just before the insets animation starts.
     */
    @Override
    public void onPrepare(@NonNull WindowInsetsAnimationCompat animation) {
        int mask = animation.getTypeMask();
        // Only animations involving the keyboard set the flag; other inset animations are ignored.
        if ((mask & WindowInsetsCompat.Type.ime()) != 0)
            animating = true;
    }

    /**
     * Called when the window insets change. Adjusts layout margins and padding accordingly.
     */
    @NonNull
    @Override
    public WindowInsetsCompat onApplyWindowInsets(@NonNull View view, @NonNull WindowInsetsCompat insets) {
        contentView = view;
        lastInsets = insets;

        int typeMaskIme = WindowInsetsCompat.Type.ime();
        int typeMaskSystemBars = WindowInsetsCompat.Type.systemBars();
        Insets statusAndNavInsets = insets.getInsets(typeMaskSystemBars);
        // The type masks are separate bits, so adding them combines them like a bitwise OR.
        Insets statusAndNavAndImeInsets = insets.getInsets(typeMaskSystemBars + typeMaskIme);
        // Keyboard height beyond the system bars, never negative; for example, a 48 px navigation
        // bar and an 800 px keyboard inset give a keyboard bottom of 752.
        Insets keyboardInsets = Insets.max(Insets.subtract(statusAndNavAndImeInsets, statusAndNavInsets), Insets.NONE);
        boolean isKeyboardVisible = insets.isVisible(typeMaskIme);

        // While an animation runs, state is driven by onProgress and must not be overwritten here.
        if (!animating)
            state = isKeyboardVisible ? AnimationState.EXPANDED : AnimationState.HIDDEN;

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        switch (state) {
            case HIDDEN:
                params.topMargin = KeyboardInsetsHandler.topOffset + statusAndNavInsets.top;
                params.bottomMargin = statusAndNavInsets.bottom;
                if (!animating)
                    savedBottomInset = 0;
                break;
            case EXPANDED:
                // During the animation the translation moves the view, so the margins stay as they
                // were.
                if (animating)
                    break;

                // With the example numbers, the bottom margin becomes 800 and the top margin
                // shrinks by 752; the saved 752 is the starting point for a later hiding
                // animation.
                params.topMargin = KeyboardInsetsHandler.topOffset + statusAndNavInsets.top - keyboardInsets.bottom;
                params.bottomMargin = statusAndNavAndImeInsets.bottom;
                savedBottomInset = keyboardInsets.bottom;
                break;
        }
        view.setLayoutParams(params);
        // Side bars are handled with padding; vertical space is handled by the margins above.
        view.setPadding(statusAndNavInsets.left, 0, statusAndNavInsets.right, 0);

        // Returning CONSUMED keeps the children from receiving these insets.
        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * Called each frame of the animation to update content translation.
     */
    public @NonNull WindowInsetsCompat onProgress(@NonNull WindowInsetsCompat insets, @NonNull List<WindowInsetsAnimationCompat> runningAnimations) {
        int typeMaskSystemBars = WindowInsetsCompat.Type.systemBars();
        int typeMaskIme = WindowInsetsCompat.Type.ime();
        Insets statusAndNavInsets = insets.getInsets(typeMaskSystemBars);
        Insets keyboardInsets = Insets.max(
            Insets.subtract(
                insets.getInsets(typeMaskIme + typeMaskSystemBars),
                statusAndNavInsets
            ),
            Insets.NONE
        );

        switch (state) {
            case HIDING:
                // When hiding, the translation starts at about zero and grows toward the saved
                // height as the keyboard shrinks; with a saved value of 752 and 200 px of keyboard
                // left, the view sits 552 px lower.
                contentView.setTranslationY(savedBottomInset - (keyboardInsets.bottom - keyboardInsets.top));
                break;
            case EXPANDING:
                // When expanding, the view is lifted by the current keyboard height, e.g. -300
                // when the keyboard has risen 300 px.
                contentView.setTranslationY(keyboardInsets.top - keyboardInsets.bottom);
                break;
            case HIDDEN:
            case EXPANDED:
                // The first frame of an animation only switches the settled state to its moving
                // counterpart, so no translation is applied on that frame.
                state = (state == AnimationState.EXPANDED) ? AnimationState.HIDING : AnimationState.EXPANDING;
                break;
        }
        return insets;
    }

    /**
     * Called when the insets animation ends.
     */
    @Override
    public void onEnd(@NonNull WindowInsetsAnimationCompat animation) {
        if (!animating)
            return;
        int mask = animation.getTypeMask();
        if ((mask & WindowInsetsCompat.Type.ime()) != 0) {
            animating = false;
            if (contentView != null && lastInsets != null) {
                // Reapplying with animating now false lets onApplyWindowInsets set the final state
                // and margins; the translation is then cleared so those margins alone position the
                // view.
                ViewCompat.dispatchApplyWindowInsets(contentView, lastInsets);
                contentView.setTranslationY(0);
            }
        }
    }

    /**
     * HIDDEN and EXPANDED are settled states; EXPANDING and HIDING last only while a keyboard
     * animation is running.
     */
    enum AnimationState {
        HIDDEN,
        EXPANDING,
        EXPANDED,
        HIDING
    }
}
