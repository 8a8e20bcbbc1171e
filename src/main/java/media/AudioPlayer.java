package media;

import android.content.Context;

import androidx.media3.common.ForwardingPlayer;
import androidx.media3.exoplayer.ExoPlayer;

/**
 * The meeting screen's media player (an ExoPlayer), shown in a PlayerView for stream previews.
 */
public class AudioPlayer extends ForwardingPlayer {

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public AudioPlayer build() {
            return new AudioPlayer(new ExoPlayer.Builder(context).build());
        }
    }

    /**
     * Private, so instances come only from Builder, which wraps a new ExoPlayer that every call
     * forwards to.
     */
    private AudioPlayer(ExoPlayer player) {
        super(player);
    }

    /**
     * Lets go of the current media while keeping the player for the next one; release() ends the
     * player.
     */
    public void releasePlayer() {
        // After this, setMediaItem and prepare are needed again before play, as togglePreview
        // does.
        clearMediaItems();
    }
}
