/*
 * Template for loading a remote image into an image view. load cancels any request in flight,
 * shows the subclass placeholder, then fetches the URL with OkHttp and posts the decoded bitmap
 * through UiHandler. The call field holds the latest request, and done drops any result whose call
 * is no longer that one, so a late reply for an earlier URL never overwrites a newer image. A
 * failed or undecodable load leaves the placeholder showing.
 */
package im.crisp.client.internal.loader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.facebook.shimmer.ShimmerFrameLayout;

import im.crisp.client.internal.network.NetworkUtils;
import im.crisp.client.internal.threading.UiHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Loads an image from its URL into a view, shimmering while it loads. Subclasses say what shows
 * before it arrives and how it is shown.
 */
public abstract class AvatarLoader {

    @NonNull
    private final AppCompatImageView imageView;
    @Nullable
    private final ShimmerFrameLayout shimmerFrameLayout;
    @Nullable
    private Call call;

    protected AvatarLoader(@NonNull AppCompatImageView imageView) {
        this(imageView, null);
    }

    protected AvatarLoader(@NonNull AppCompatImageView imageView,
                           @Nullable ShimmerFrameLayout shimmerFrameLayout) {
        this.imageView = imageView;
        this.shimmerFrameLayout = shimmerFrameLayout;
    }

    /**
     * Shows the placeholder, then the image at the URL once loaded; a later call replaces an
     * earlier one still loading.
     */
    public final void load(@Nullable URL url) {
        // Cancelling the old request makes OkHttp fail its callback. If that callback still
        // arrives, the identity check in done ignores it.
        if (call != null) call.cancel();
        call = null;
        showPlaceholder(imageView);
        // A null URL leaves just the placeholder, with no shimmer and no request.
        if (url == null) return;
        if (shimmerFrameLayout != null) shimmerFrameLayout.showShimmer(true);
        // The call is captured in a final local, so each callback reports the request it belongs
        // to, whatever call holds by then.
        final Call current = NetworkUtils.createHttpClient().newCall(new Request.Builder().url(url).build());
        call = current;
        current.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call failed, @NonNull IOException e) {
                UiHandler.post(() -> done(current, null));
            }

            @Override
            public void onResponse(@NonNull Call loaded, @NonNull Response response) {
                Bitmap bitmap = null;
                // try-with-resources closes the body stream even on a non-2xx reply or a read
                // error. decodeStream returns null for data it cannot decode.
                try (InputStream body = response.body().byteStream()) {
                    if (response.isSuccessful()) bitmap = BitmapFactory.decodeStream(body);
                } catch (IOException ignored) {
                }
                final Bitmap result = bitmap;
                UiHandler.post(() -> done(current, result));
            }
        });
    }

    private void done(@NonNull Call finished, @Nullable Bitmap bitmap) {
        // For example, with load(A) then load(B), if A's reply arrives later, finished is A's call
        // while call is B's, so done returns without touching the shimmer or the view.
        if (finished != call) return;
        call = null;
        if (shimmerFrameLayout != null) shimmerFrameLayout.hideShimmer();
        // On a null bitmap the shimmer still stops, and the placeholder from load stays in place.
        if (bitmap != null) {
            showDrawable(imageView, new BitmapDrawable(imageView.getResources(), bitmap));
        }
    }

    /**
     * Runs at the start of every load, before any request is made, including when the URL is null.
     */
    protected abstract void showPlaceholder(@NonNull AppCompatImageView imageView);

    protected abstract void showDrawable(@NonNull AppCompatImageView imageView, @NonNull Drawable drawable);
}
