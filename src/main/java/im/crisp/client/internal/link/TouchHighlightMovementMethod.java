/*
 * Link movement method that keeps the usual link clicks and also shows a pressed look on a
 * separate view while a finger is down. On API 23 and up, the constructor gives that view the
 * theme's selectableItemBackground as its foreground. ACTION_DOWN saves the foreground's drawable
 * state and forces it to pressed, and ACTION_UP or ACTION_CANCEL puts the saved state back.
 */
package im.crisp.client.internal.link;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;

public final class TouchHighlightMovementMethod extends LinkMovementMethod {

    private final View view;

    /**
     * Foreground state captured at ACTION_DOWN. It is null when no press is in progress, so a
     * restore happens at most once per press.
     */
    private int[] savedState;

    public TouchHighlightMovementMethod(@NonNull View view) {
        this.view = view;
        // ensure click events
        view.setClickable(true);
        // allow focus
        view.setFocusable(true);
        // View.setForeground is only available from API 23, so below that no highlight is set up
        // and the press helpers do nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final Context context = view.getContext();
            final Resources.Theme theme = context.getTheme();
            final TypedValue typedValue = new TypedValue();
            theme.resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
            final int resId = typedValue.resourceId;
            // A resource id of 0 means the attribute did not resolve to a resource, so the
            // foreground is left as it was.
            if (resId != 0) {
                final Drawable drawable = ResourcesCompat.getDrawable(context.getResources(), resId, theme);
                view.setForeground(drawable);
            }
        }
    }

    private void applyPressedState() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final Drawable drawable = view.getForeground();
            savedState = drawable.getState();
            drawable.setState(new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed});
        }
    }

    private void restoreState() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (savedState != null) {
                view.getForeground().setState(savedState);
                savedState = null;
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                applyPressedState();
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                restoreState();
                break;
        }
        // Every event is still passed on so LinkMovementMethod can find and click links.
        return super.onTouchEvent(widget, buffer, event);
    }
}
