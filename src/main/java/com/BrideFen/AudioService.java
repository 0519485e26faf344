/*
 * Owns one MediaPlayer at a time and drives it through the Playlist it is given. Commands arrive
 * through onStartCommand, and play() builds and prepares a new player for an index. The player's
 * callbacks take it from there: onPrepared starts it, onCompletion advances or stops, and onError
 * fails. Every change of state, track and now-playing text is broadcast, and while playing a
 * main-thread Handler broadcasts the position each second. setPlaylist must come before play
 * commands have any effect, since play() with no list only stops.
 */
package com.BrideFen;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.IOException;

/**
 * Plays the items of a playlist with Android's MediaPlayer. Station screens bind it, command it
 * with the play, pause, stop, next and previous actions, and follow it through its broadcasts,
 * each in CATEGORY_DEFAULT.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Stopped is the starting state; play() moves to Preparing, onPrepared to Playing, pause to
     * Paused, and stop or an error back to Stopped.
     */
    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    public static final String ACTION_START = "com.BrideFen.audio.action.START";
    public static final String ACTION_PLAY = "com.BrideFen.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.BrideFen.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.BrideFen.audio.action.STOP";
    public static final String ACTION_NEXT = "com.BrideFen.audio.action.NEXT";
    public static final String ACTION_PREVIOUS = "com.BrideFen.audio.action.PREVIOUS";

    public static final String EXTRA_TRACK_INDEX = "com.BrideFen.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = "com.BrideFen.extra.PLAYER_TYPE";
    public static final String EXTRA_STATE = "com.BrideFen.extra.STATE";
    public static final String EXTRA_SEEK_POSITION = "com.BrideFen.extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.BrideFen.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = "com.BrideFen.extra.ERROR_MESSAGE";

    public static final String BROADCAST_STATE_CHANGED = "com.BrideFen.broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.BrideFen.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.BrideFen.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.BrideFen.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.BrideFen.broadcast.ERROR";

    /**
     * Delay between position broadcasts while playing.
     */
    private static final long POSITION_INTERVAL_MILLIS = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Null whenever no track is loaded; releasePlayer sets it back to null.
     */
    private MediaPlayer player;
    private Playlist playlist;
    /** The item being played, which stays current when the playlist is swapped. */
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    /**
     * Set by ACTION_PLAY and sent in every state broadcast; kept as it is when a command lacks the
     * extra.
     */
    private int playerType;
    /**
     * When true, setPlaylist starts the list's current item if nothing is playing.
     */
    private boolean autoPlay;

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // The loop ends by itself once the state leaves Playing, and releasePlayer also
            // removes any pending run.
            if (state == PlaybackState.Playing) {
                Intent intent = broadcast(BROADCAST_POSITION_CHANGED);
                intent.putExtra(EXTRA_SEEK_POSITION, getPosition());
                sendBroadcast(intent);
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent counts as having no action, so nothing happens.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            // Without a TRACK_INDEX extra the list's current index is used, or 0 when there is no
            // list.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
            // Resumes only when paused on the same index and the item there is the very instance
            // being played; a swapped list with another object at that index restarts the track
            // instead.
            if (state == PlaybackState.Paused && playlist != null && playlist.isCurrentIndex(index)
                    && currentItem == playlist.getItem(index)) {
                resume();
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                // play() stops when the list gives no item for the index that advance returns.
                play(playlist.advance(Playlist.AdvanceReason.MANUAL));
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                play(playlist.previous());
            }
        }
        // After killing the service, the system does not restart it for a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stop();
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes a list; with autoplay on, its current item starts playing. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Only starts from Stopped, so swapping lists during playback leaves the current track
        // playing.
        if (autoPlay && playlist != null && state == PlaybackState.Stopped) {
            play(playlist.getCurrentIndex());
        }
    }

    /** Points the list's current index at the item being played, when the list holds it. */
    public void refreshPlaylist() {
        if (playlist != null && currentItem != null && state != PlaybackState.Stopped) {
            // Matches by URI and title first, then by URI alone; if both fail, -1 is passed on as
            // the index.
            int index = playlist.indexOf(currentItem);
            if (index == -1) {
                index = playlist.indexOfUri(currentItem.getUri());
            }
            playlist.setCurrentIndex(index);
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // With no list, SEQUENTIAL is reported.
        return playlist != null ? playlist.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Whether a track is preparing, playing or paused. */
    public boolean isActive() {
        return state != PlaybackState.Stopped;
    }

    /** Whether the track playing is a live stream. */
    public boolean isStreaming() {
        // A paused or preparing stream does not count as streaming.
        return isPlaying() && currentItem != null && currentItem.getSource().isLiveStream();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** The position in the track in seconds, or -1 when none is playing or paused. */
    public int getPosition() {
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            // Integer division drops the remainder: 65,400 ms gives 65.
            return player.getCurrentPosition() / 1000;
        }
        return -1;
    }

    public void resetPosition() {
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            player.seekTo(0);
        }
    }

    private void play(int index) {
        // The old player is released first, so only one player exists at a time.
        releasePlayer();
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        // With no list, or no item at the index, playback ends instead of throwing.
        if (item == null) {
            stop();
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.getFolder();
                // Asset URIs are relative to the playlist's folder: folder tracks with URI a.mp3
                // opens tracks/a.mp3, and a null or empty folder uses the URI alone.
                String path = folder != null && folder.length() > 0 ? folder + "/" + item.getUri() : item.getUri();
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // MediaPlayer lets the caller close the descriptor once setDataSource has
                // returned.
                afd.close();
            } else {
                player.setDataSource(item.getUri());
            }
        } catch (IOException | RuntimeException e) {
            // A source that cannot be set stops playback and broadcasts an error; the exception's
            // toString stands in when it has no message.
            fail(e.getMessage() != null ? e.getMessage() : e.toString());
            return;
        }
        // Listeners hear the title and the track index before the Preparing state.
        setNowPlayingText(item.getTitle());
        Intent trackChanged = broadcast(BROADCAST_TRACK_CHANGED);
        trackChanged.putExtra(EXTRA_TRACK_INDEX, index);
        sendBroadcast(trackChanged);
        setState(PlaybackState.Preparing);
        // Preparation is asynchronous; onPrepared starts playback when it finishes.
        player.prepareAsync();
    }

    private void pause() {
        // Only a playing track pauses; in any other state the command is ignored, so player is set
        // whenever this runs.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        // Reached from onPrepared or from a paused state, when player is set.
        player.start();
        setState(PlaybackState.Playing);
        handler.post(positionUpdater);
    }

    private void stop() {
        releasePlayer();
        // Stopping while already stopped sends no broadcast.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
            setNowPlayingText("");
        }
    }

    private void releasePlayer() {
        // Pending position broadcasts are cancelled before the player goes away.
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Callbacks from a player that has since been replaced are ignored.
        if (mediaPlayer == player) {
            resume();
        }
    }

    /** At a track's end the list moves on as its repeat and shuffle modes say, or playback stops. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (mediaPlayer != player) {
            return;
        }
        int next = -1;
        // Only AUTOMATIC lists move on by themselves; otherwise, or when advance gives -1, the end
        // of the track stops playback.
        if (playlist != null && playlist.getAdvanceMode() == Playlist.AdvanceMode.AUTOMATIC) {
            next = playlist.advance(Playlist.AdvanceReason.TRACK_END);
        }
        if (next != -1) {
            play(next);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail("Playback error " + what + " (" + extra + ")");
        // Returning true tells MediaPlayer the error was handled, so it does not also call
        // onCompletion.
        return true;
    }

    private void fail(String message) {
        // Unlike stop(), this always broadcasts Stopped and leaves the now-playing text as it was.
        releasePlayer();
        setState(PlaybackState.Stopped);
        Intent error = broadcast(BROADCAST_ERROR);
        error.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(error);
    }

    private void setState(PlaybackState newState) {
        state = newState;
        Intent intent = broadcast(BROADCAST_STATE_CHANGED);
        // The state goes by name, so receivers compare strings such as Playing.
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        sendBroadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        sendBroadcast(intent);
    }

    /**
     * Every broadcast of the service carries CATEGORY_DEFAULT.
     */
    private static Intent broadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
