/*
 * Streams audio from a URL through one MediaPlayer and relays its prepared, completion and error
 * events to a VideoDetailActivity held only weakly, so playback does not keep that activity alive.
 * create starts asynchronous preparation at once, and the preparing and stopRequested flags let
 * stop arrive before preparation ends. Every ending goes through onCompletion, which releases the
 * player, so an instance plays at most once. The MediaPlayerControl methods pass straight to the
 * player so a MediaController can drive it.
 */
package mobi.jalvato.android.checkout;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.widget.MediaController;

import java.lang.ref.WeakReference;

/**
 * Plays an audio stream and forwards the player events to a weakly held listener
 */
class AudioPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener, MediaController.MediaPlayerControl {

    /**
     * Caller-chosen identifier returned by getId; playback never reads it.
     */
    private final int id;
    private final MediaPlayer player = new MediaPlayer();
    private final WeakReference listenerRef;

    /**
     * True from a successful prepareAsync until onPrepared or onCompletion runs.
     */
    private boolean preparing = false;
    /**
     * Set by stop during preparation; onPrepared then releases the player instead of starting it.
     */
    private boolean stopRequested = false;

    private AudioPlayer(int id, VideoDetailActivity listener) {
        this.id = id;
        this.listenerRef = new WeakReference<>(listener);

        this.player.setOnCompletionListener(this);
        this.player.setOnPreparedListener(this);
        this.player.setOnErrorListener(this);
    }

    static AudioPlayer create(int id, String mediaUrl, VideoDetailActivity listener) {
        // Returns null when setup throws, after the listener has already received onCompletion.
        return new AudioPlayer(id, listener).startPlayback(mediaUrl);
    }

    private AudioPlayer startPlayback(String mediaUrl) {
        AudioPlayer _return = this;

        try {
            this.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            this.player.setDataSource(mediaUrl);
            this.player.prepareAsync();
            this.preparing = true;
        } catch (Exception e) {
            // A failure in setDataSource or prepareAsync releases the player and reports
            // completion, so the listener sees the same end event as a finished track.
            onCompletion(this.player);
            _return = null;
        }
        return _return;
    }

    void stop() {
        if (this.preparing) {
            // The stop is recorded instead of releasing during the pending prepare, and onPrepared
            // applies it.
            this.stopRequested = true;
        } else {
            onCompletion(this.player);
        }
    }

    int getId() {
        return id;
    }

    boolean isPreparing() {
        return preparing;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        this.preparing = false;
        // After release this player cannot be used again, including through the MediaPlayerControl
        // methods.
        mp.release();

        VideoDetailActivity target = (VideoDetailActivity)
                listenerRef.get();
        if (target != null) {
            target.onCompletion(mp);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        VideoDetailActivity target = (VideoDetailActivity)
                listenerRef.get();
        // Returning false when the listener is gone tells MediaPlayer the error was unhandled, so
        // it goes on to call onCompletion, which releases the player.
        return target != null && target.onError(mp, what, extra);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        preparing = false;

        VideoDetailActivity target = (VideoDetailActivity)
                listenerRef.get();
        // A stop requested during preparation, or a listener already collected, releases the
        // player instead of starting audio that nothing controls.
        if (stopRequested || target == null) {
            onCompletion(mp);
        } else {
            mp.start();
            target.onPrepared(mp);
        }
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
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        return this.player.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return this.player.getDuration();
    }

    @Override
    public boolean isPlaying() {
        return this.player.isPlaying();
    }

    @Override
    public void pause() {
        this.player.pause();
    }

    @Override
    public void seekTo(int pos) {
        this.player.seekTo(pos);
    }

    @Override
    public void start() {
        this.player.start();
    }

    @Override
    public int getAudioSessionId() {
        return this.player.getAudioSessionId();
    }
}
