/*
 * Plays an audio block with a MediaPlayer that exists only while playing: the first click creates
 * and prepares it, and the next click, the end of the track or any setup error releases it through
 * onDetached, which also puts the label back to its paused form. setContent must run before any
 * click, since toggle reads the stored block.
 */
package im.crisp.client.internal.messages;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.internal.blocks.VideoBlock;

import java.io.IOException;
import java.util.Locale;

/**
 * An audio message with its length; a click plays or pauses it, and it stops when scrolled away.
 */
final class AudioHolder extends MessageHolder {

    private final TextView label;
    private VideoBlock audio;
    @Nullable
    private MediaPlayer player;

    AudioHolder(@NonNull View itemView) {
        super(itemView);
        label = (TextView) content;
        content.setOnClickListener(v -> toggle());
    }

    void setContent(@NonNull VideoBlock audio) {
        this.audio = audio;
        label.setTextColor(getTextColor());
        showLabel(false);
    }

    private void showLabel(boolean playing) {
        final int seconds = audio.getDuration();
        // Locale.ROOT keeps ASCII digits; a 75-second clip reads "▶ 1:15", and %02d pads 5 seconds
        // to "0:05".
        label.setText(String.format(Locale.ROOT, "%s %d:%02d", playing ? "❚❚" : "▶", seconds / 60, seconds % 60));
    }

    private void toggle() {
        if (player == null) {
            player = new MediaPlayer();
            try {
                player.setDataSource(audio.getUrl().toString());
                // Playback starts only once asynchronous preparation finishes, though the label
                // switches to the pause sign at once.
                player.setOnPreparedListener(MediaPlayer::start);
                player.setOnCompletionListener(p -> onDetached());
                player.prepareAsync();
                showLabel(true);
            } catch (IOException | IllegalArgumentException | IllegalStateException e) {
                // Releasing the half-built player here lets the next click start over from null.
                onDetached();
            }
        } else {
            onDetached();
        }
    }

    void onAttached() {
        if (audio != null) showLabel(false);
    }

    void onDetached() {
        if (player != null) {
            player.release();
            player = null;
        }
        if (audio != null) showLabel(false);
    }
}
