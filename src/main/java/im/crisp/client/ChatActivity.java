package im.crisp.client;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import im.crisp.client.internal.cache.ChatCache;
import im.crisp.client.internal.network.NetworkUtils;
import im.crisp.client.internal.core.CrispController;
import im.crisp.client.internal.core.StrictModeConfig;
import im.crisp.client.internal.theme.ThemeHelper;
import im.crisp.client.internal.threading.UiHandler;
import im.crisp.client.internal.ui.ChatFragment;
import im.crisp.client.internal.util.KeyboardInsetsHandler;

/**
 *  Hosts the chat UI in a bottom sheet. The sheet is configured to:
 *      - Start in a hidden state
 *      - Animate into view: The sheet expands right after being set up
 *      - Handle dismissal: When the sheet gets hidden, the activity terminates
 */
public final class ChatActivity extends AppCompatActivity {

    /**
     * Null until setupBottomSheet runs. expandBottomSheet is only posted from there, so it never
     * sees it unset.
     */
    private BottomSheetBehavior<FrameLayout> bottomSheetBehavior;

    /**
     * Configured means the cache holds a website ID, which Crisp.configure writes. finish() only
     * schedules the end of the activity, so the caller keeps running afterwards.
     */
    private void finishIfNotConfigured() {
        final boolean isConfigured = ChatCache.getInstance(getApplicationContext()).getWebsite() != null;
        if (!isConfigured) {
            Log.e("CRISP", "Crisp ChatBox SDK has not been configured yet. " +
                    "Please make sure to call Crisp.configure(String websiteID) first!");
            finish();
        }
    }

    private void expandBottomSheet() {
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    private void showChatFragment() {
        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        final ChatFragment f = new ChatFragment();
        ft.add(R.id.crisp_sdk_fragment_content_placeholder, f);
        ft.commit();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        finishIfNotConfigured();

        Crisp.setContext(this);

        StrictModeConfig.setEnabled(true);

        super.onCreate(savedInstanceState);

        // Apply the chatbox theme
        setTheme(ThemeHelper.getNoActionBarThemeId(this));

        // The theme is set before inflating so the layout resolves its attributes against the
        // chatbox theme.
        setContentView(R.layout.crisp_sdk_activity_chat);
        setupBottomSheet();

        final View overlay = findViewById(R.id.crisp_sdk_overlay);
        final KeyboardInsetsHandler keyboardInsetsHandler = new KeyboardInsetsHandler(getWindow());
        ViewCompat.setOnApplyWindowInsetsListener(overlay, keyboardInsetsHandler);
        ViewCompat.setWindowInsetsAnimationCallback(overlay, keyboardInsetsHandler);

        // On recreation the fragment manager restores the existing ChatFragment, and adding
        // another would put a second one in the placeholder.
        if (savedInstanceState == null) {
            showChatFragment();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        NetworkUtils.registerCallback(getApplicationContext());
        Crisp.onChatStarted(this);
        CrispController.getInstance().start(getApplicationContext());
    }

    @Override
    protected void onStop() {
        // Undoes onStart in reverse order, using the same application context that registered the
        // network callback.
        Crisp.onChatStopped(this);
        NetworkUtils.unregisterCallback(getApplicationContext());
        super.onStop();
    }

    /**
     * Sets up the bottom sheet behavior. In the beginning the sheet is placed hidden off-screen.
     *      - Then it is moved smoothly into the expanded state.
     *      - Once hidden, the sheet is dismissed and the activity is finished with no transition
     * This method should be used after {@link #setContentView(int)}.
     */
    public void setupBottomSheet() {
        FrameLayout bottomSheet = findViewById(R.id.crisp_sdk_bottomsheet);
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
        // The sheet starts hidden so the posted expand below animates it up from off-screen.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        // A downward drag then goes straight from expanded to hidden, which finishes the activity.
        bottomSheetBehavior.setSkipCollapsed(true);

        //If the sheet gets hidden, finish the activity
        bottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    finish();
                    // Zero animations: the sheet has already slid away, so no window exit
                    // transition is played.
                    overridePendingTransition(0, 0);
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

            }
        });

        // Even with a zero delay this runs after the current message, so the hidden state is
        // applied before expanding.
        UiHandler.postDelayed(this::expandBottomSheet, 0);
    }
}
