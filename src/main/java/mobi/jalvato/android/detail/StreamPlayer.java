/*
 * Wraps one MediaPlayer for a single audio stream, preparing it asynchronously and exposing it to
 * a MediaController. Its MediaPlayer callbacks are forwarded to the owning DetailPagerFragment,
 * held only weakly so a pending stream does not keep a closed fragment alive. Endings, whether
 * completion, failed setup, a stop or a prepare after a stop request, go through onCompletion,
 * which releases the MediaPlayer and notifies the owner.
 */
package mobi.jalvato.android.detail;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.widget.MediaController;

import java.lang.ref.WeakReference;

/**
 * Wrapper around the MediaPlayer class that handles preparation asynchronously
 */
class StreamPlayer implements MediaController.MediaPlayerControl, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

    /**
     * Item position the stream belongs to, compared by playStream to spot repeat requests.
     */
    private final int id;
    private final MediaPlayer player = new MediaPlayer();
    private final WeakReference owner;
    private boolean preparing = false;
    private boolean stopRequested = false;

    private StreamPlayer(int id, DetailPagerFragment owner) {
        this.id = id;
        this.owner = new WeakReference(owner);
        player.setOnCompletionListener(this);
        player.setOnPreparedListener(this);
        player.setOnErrorListener(this);
    }

    private StreamPlayer prepare(String source) {
        StreamPlayer player = this;
        try {
            this.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            this.player.setDataSource(source);
            // preparing is set only after prepareAsync returns; any exception during setup
            // releases the player, notifies the owner and makes create return null.
            this.player.prepareAsync();
            preparing = true;
        } catch (Exception e) {
            player = null;
            onCompletion(this.player);
        }
        return player;
    }

    static StreamPlayer create(int id, String source, DetailPagerFragment owner) {
        return new StreamPlayer(id, owner).prepare(source);
    }

    void stop() {
        // A MediaPlayer still preparing is not released at once; the request is remembered and
        // honoured in onPrepared.
        if (preparing) {
            stopRequested = true;
        } else {
            onCompletion(player);
        }
    }

    int getId() {
        return id;
    }

    boolean isPreparing() {
        return preparing;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getBufferPercentage() {
        // Always 0, so the controller shows no buffering progress.
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        return player.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return player.getDuration();
    }

    @Override
    public boolean isPlaying() {
        return player.isPlaying();
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        preparing = false;
        player.release();
        DetailPagerFragment owner = (DetailPagerFragment) this.owner.get();
        if (owner != null) {
            owner.onCompletion(player);
        }
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        DetailPagerFragment owner = (DetailPagerFragment) this.owner.get();
        return owner != null && owner.onError(player, what, extra);
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        preparing = false;
        DetailPagerFragment owner;
        // If a stop was requested or the fragment is gone, the prepared player is released instead
        // of started.
        if (stopRequested || (owner = (DetailPagerFragment) this.owner.get()) == null) {
            onCompletion(player);
        } else {
            player.start();
            owner.onPrepared(player);
        }
    }

    @Override
    public void pause() {
        player.pause();
    }

    @Override
    public void seekTo(int seconds) {
        player.seekTo(seconds);
    }

    @Override
    public void start() {
        player.start();
    }

    @Override
    public int getAudioSessionId() {
        return player.getAudioSessionId();
    }
}
