/*
 * An Android list screen that shows a radio playlist and drives a bound AudioService to play it.
 * onCreate builds the playlist from resource arrays, or asks the playlist manager service to load
 * or expand it. onStart binds the audio service and registers three broadcast receivers, and
 * onStop saves the list, cancels work, unbinds and unregisters. Broadcasts from the audio service
 * update the title, time label, seek bar and play/pause buttons, and broadcasts from the playlist
 * manager swap in a new playlist and hand it to the service. The nested receivers, the cache task
 * and the separate track-info callback classes all read and write this activity's fields, chiefly
 * playlist, audioService and the trackInfo* values that fill the track-info dialog.
 */
package com.BrideFen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Radio127954 extends SherlockListActivity implements View.OnClickListener {

    /**
     * Receives the replies of SetRingtoneService, which setAsSound starts. It is registered in
     * onStart for the RINGTONE_SET and ERROR actions and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.BrideFen.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.BrideFen.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        Radio127954 activity;

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager service's replies to loadPlaylist, expandPlaylist and
     * savePlaylist. A loaded or expanded list is read from Radio127954_PlaylistManager's shared
     * current playlist, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // reloadList stays true only when the service exists and holds either no playlist or
            // one matching the activity's list. When it is true, the new list is pushed into the
            // service once more after syncServicePlaylist.
            boolean reloadList = true;
            String action = intent.getAction();
            if ("com.BrideFen.Radio127954.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Clearing reloadList when audioService is null also keeps the
                // audioService.setPlaylist call further down from running on a null service.
                if (audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(Radio127954.this.playlist))) {
                    reloadList = false;
                }
                // A freshly loaded list always starts with repeat OFF. Its shuffle mode comes from
                // the stored preference through getShuffleMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // A null result from the manager leaves the current list, the service and the
                // screen unchanged.
                Playlist playlist = Radio127954_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio127954.this.playlist = playlist;
                    Radio127954.this.playlist.setRepeatMode(repeatMode);
                    Radio127954.this.playlist.setShuffleMode(shuffleMode);
                    // The service is synced before the list view refreshes. That way the service
                    // keeps its current track index, and refreshListView's pending-sync check then
                    // sees the service already holding the new list.
                    syncServicePlaylist(Radio127954.this.playlist);
                    refreshListView(getListView());
                    // The list is saved after a load. After an expand there is no save here,
                    // because expandPlaylist asks the manager to save once expanding is done.
                    savePlaylist();
                    if (reloadList) {
                        audioService.setPlaylist(Radio127954.this.playlist);
                        audioService.refreshPlaylist();
                    }
                    syncPlaybackState();
                    // If the service is paused on this list, the time label starts blinking again,
                    // the same as after a fresh bind.
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkRunner != null) {
                                blinkRunner.start();
                            }
                        }
                    }
                }
            } else if ("com.BrideFen.Radio127954.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, the list is built afresh by expansion,
                // which also shows the refresh spinner.
                expandPlaylist();
            } else if ("com.BrideFen.Radio127954.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(Radio127954.this.playlist))) {
                    reloadList = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Radio127954_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio127954.this.playlist = playlist;
                    Radio127954.this.playlist.setRepeatMode(repeatMode);
                    Radio127954.this.playlist.setShuffleMode(shuffleMode);
                    syncServicePlaylist(Radio127954.this.playlist);
                    refreshListView(getListView());
                    if (reloadList) {
                        audioService.setPlaylist(Radio127954.this.playlist);
                        audioService.refreshPlaylist();
                    }
                }
                // The refresh spinner is hidden whether or not the manager returned a playlist.
                hideRefreshProgress();
            } else if ("com.BrideFen.Radio127954.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.BrideFen.Radio127954.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.BrideFen.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
                    // Only ERROR_EXPANDING hides the spinner; every other error status leaves it
                    // running.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors the audio service's broadcasts onto the control bar, but only while
     * isPlayingPlaylist is true. Broadcasts that arrive while the service is playing some other
     * list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.BrideFen.broadcast.STATE_CHANGED".equals(action)) {
                    String stateText = intent.getStringExtra("com.BrideFen.extra.STATE");
                    intent.getIntExtra("com.BrideFen.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold the name of a PlaybackState constant; valueOf
                    // throws for any other string, including null.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                    switch (state) {
                    case Stopped:
                        // The seek bar reference is looked up again here because onStop sets it to
                        // null.
                        if (progressBar == null) {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        // blinkRunner may have left the label hidden in mid-blink, so each stop
                        // forces it back to VISIBLE.
                        if (blinkRunner != null) {
                            if (timeLabel != null) {
                                blinkRunner.stop();
                                timeLabel.setVisibility(View.VISIBLE);
                            }
                        }
                        // On stop, the title is cleared unless it shows the no-track text. A "no
                        // track" message therefore survives a stop, while a song title is removed.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    case Preparing:
                        // Preparing shows the service's now-playing text at once and resets the
                        // time to 0:00 before the first position broadcast arrives.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkRunner != null) {
                            if (timeLabel != null) {
                                blinkRunner.stop();
                                timeLabel.setVisibility(View.VISIBLE);
                            }
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        // syncPlaybackState also posts progressUpdater, which keeps polling the
                        // position once a second while the service is playing.
                        syncPlaybackState();
                        updatePlayPauseButtons(true);
                        if (blinkRunner != null) {
                            if (timeLabel != null) {
                                blinkRunner.stop();
                                timeLabel.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkRunner != null) {
                            // While paused, the time label blinks on and off until a Stopped,
                            // Preparing or Playing broadcast stops it.
                            blinkRunner.start();
                        }
                        break;
                    default:
                        break;
                    }
                    // The rows are redrawn so each track's playback indicator reflects the new
                    // state.
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.BrideFen.broadcast.POSITION_CHANGED".equals(action)) {
                    // The seek bar moves only if it has already been looked up. The time text is
                    // always updated, because setTimeText looks up its own label.
                    if (progressBar != null) {
                        int position = intent.getIntExtra("com.BrideFen.extra.SEEK_POSITION", 0);
                        progressBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("com.BrideFen.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.BrideFen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.BrideFen.extra.NOW_PLAYING_TEXT");
                    // An empty text shows the no-track string. While stopped, a new text replaces
                    // the title only if the title shows no-track. For example, if "Song A" is on
                    // screen when "Song B" arrives, the title becomes empty; if no-track is on
                    // screen, it becomes "Song B".
                    if (text == null || text.length() == 0) {
                        setTrackTitle(getString(R.string.no_track));
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        } else {
                            setTrackTitle(text);
                        }
                    } else {
                        setTrackTitle(text);
                    }
                } else if ("com.BrideFen.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.BrideFen.broadcast.ERROR".equals(action)) {
                    String errorText = intent.getStringExtra("com.BrideFen.extra.ERROR_MESSAGE");
                    if (errorText != null) {
                        // A service error message replaces the track title, and it is stored in
                        // statusText like any other title.
                        setTrackTitle(errorText);
                    }
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the player
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * Must be assigned before execute. doInBackground dereferences it on the worker thread
         * without a null check.
         */
        Radio127954 activity;

        @Override
        protected final Boolean doInBackground(Object... params) {
            // Set whenever a downloaded flag or status is written. onPostExecute then redraws the
            // list only when this is true.
            boolean dataChanged = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean disableCache = CacheSettings.isCacheEnabled();
                boolean queueFiles = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // isPlaying means the service is playing this same list. If it is not,
                    // AudioItem.empty() is used instead of null as the item to compare against.
                    boolean isPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem nowPlaying;
                    if (isPlaying) {
                        nowPlaying = activity.audioService.getCurrentItem();
                    } else {
                        nowPlaying = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked on every item, so a cancel(true) from onStop ends the loop at
                        // the next track.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromURI = item.getUri();
                            boolean isItemPlaying = item.isSameAs(nowPlaying);
                            if (activity.audioCacheService.hasItem(fromURI)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromURI);
                                // A cached item stays marked cached only when isCacheEnabled()
                                // is true and its file is on disk. In every other case the flag is
                                // cleared.
                                if (cacheItem.isDownloaded()
                                        && !(disableCache && activity.cachedFileExists(fromURI))) {
                                    activity.audioCacheService.setDownloaded(fromURI, false);
                                    dataChanged = true;
                                }
                                CacheItem.CacheState status = cacheItem.getState();
                                // With auto-download on, a QUEUED entry starts downloading, unless
                                // the item is not downloadable or is a live stream.
                                if (queueFiles && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.getSource().isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.getUri(), false, false);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark is reset to STOPPED on every
                                    // entry except the one the service is currently on in this
                                    // list.
                                    if (!isPlaying || !isItemPlaying) {
                                        activity.audioCacheService.setStatus(fromURI, CacheItem.CacheState.STOPPED);
                                        dataChanged = true;
                                    }
                                }
                            }
                            // The track the service is on gets its status from the service:
                            // STREAMING or PLAYING while it plays, PAUSED while paused. Any other
                            // service state leaves the status as it was.
                            if (isPlaying) {
                                if (isItemPlaying) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setStatus(fromURI, CacheItem.CacheState.STREAMING);
                                            dataChanged = true;
                                        } else {
                                            activity.audioCacheService.setStatus(fromURI, CacheItem.CacheState.PLAYING);
                                            dataChanged = true;
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setStatus(fromURI, CacheItem.CacheState.PAUSED);
                                        dataChanged = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // audio service isn't active, see if we should disable anything
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromURI = item.getUri();
                            if (activity.audioCacheService.hasItem(fromURI)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromURI);
                                if (cacheItem.isDownloaded()
                                        && !(disableCache && activity.cachedFileExists(fromURI))) {
                                    activity.audioCacheService.setDownloaded(fromURI, false);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
            }
            return new Boolean(dataChanged);
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            boolean dataChanged = result.booleanValue();
            // A cancelled task does not touch the adapter, even when it changed cache data.
            if (!isCancelled() && dataChanged) {
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * The list this screen shows. When isPlayingPlaylist is true it is also the list the service
     * plays. It is replaced by playlist manager broadcasts and, on binding, possibly by the
     * service's own list object.
     */
    private Playlist playlist;
    /**
     * Set by onSaveInstanceState and onRestoreInstanceState, applied once in onResume, then
     * cleared.
     */
    private Parcelable listState;

    /**
     * Added to list positions to turn them into playlist indices, and subtracted again when
     * scrolling to the current track.
     */
    private int listOffset;
    /**
     * -1 means not yet resolved. onCreate fills it once from ActionBarHelper.getThemeId.
     */
    int actionBarFlags = -1;

    private int displayRotation = -1;

    // cleared after the first playlist sync
    private boolean pendingPlaylistSync;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed. onCreateOptionsMenu shows the
     * spinner when it finds this set.
     */
    private boolean startProgressWhenReady;

    private PlayerType sourceType = PlayerType.STREAM;

    private boolean retainingInstance;

    private CacheSyncTask cacheSyncTask;
    private AudioService audioService;
    /**
     * serviceBound is set in onServiceConnected. serviceBinding guards onStart against a second
     * bindService while the first is still pending; onStop resets both.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * These flags decide which context menu entries appear and whether their handlers act.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareProviderEnabled = false;

    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Whether the track arrays call for expansion through the playlist manager rather than a
     * direct build from resources. It is kept across recreation in the saved state.
     */
    private boolean playlistExpandable;

    private CacheSession helper;
    /**
     * Set only by cacheConnection. While it is null, the download and delete actions fall back to
     * startService intents for AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    private SeekBar progressBar;
    private ImageView albumArt;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView titleLabel;
    private TextView timeLabel;
    private String statusText;
    /**
     * Flipped by blinkRunner on each tick to alternate the time label between visible and
     * invisible.
     */
    private boolean titleBlinkState = false;
    /**
     * One Toast is reused by showToast, so repeated messages update the same toast rather than
     * creating new ones.
     */
    private Toast toast = null;

    private static boolean enabled = true;

    private static ActionBarHelper.ThemeResolver themeResolver = new ActionBarHelper.ThemeResolver();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        // The control bar is inflated from a ViewStub. If inflation yields no view, the stub is
        // hidden, and the later button and label lookups return null and are skipped.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            final View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            } else {
                TextView textView = (TextView) inflated.findViewById(R.id.track_title);
                if (textView != null) {
                    try {
                        // If the colour string fails to parse, the title keeps its layout colour.
                        textView.setTextColor(ColorParser.parse("#bebebe"));
                    } catch (IllegalArgumentException e) {
                    }
                }
            }
        }
        // The buttons live in the inflated control layout, so they are looked up only after the
        // stub has been inflated.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        if (actionBarFlags == -1) {
            actionBarFlags = ActionBarHelper.getThemeId(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Each of these ActionBarHelper calls is made only when the activity has an action
            // bar.
            ActionBarHelper.setupActionBar(actionBar, false, themeResolver.resolve(this, "list"));
            ActionBarHelper.applyTheme(this, actionBar, actionBarFlags);
        }
        ListView listView = getListView();
        registerForContextMenu(listView);
        boolean showTrackInfo;
        // Restores the track-info dialog data. showTrackInfo is also true if a lookup was in
        // progress (trackInfoItem was saved), which makes the load below refuse the day-old cached
        // list in that case too.
        if (savedInstanceState != null) {
            showTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle puts the saved title back on screen and also restores statusText.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showTrackInfo = false;
        }
        // Only a fresh start (no saved state) may start playback automatically, once the list and
        // the service are both available.
        pendingPlaylistSync = savedInstanceState == null;
        // While the manager is already loading or expanding, no new request is sent. The pending
        // result arrives through PlaylistManagerReceiver, because the receiver is registered in
        // onStart.
        if (!Radio127954_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio127954_track_types,
                    R.array.Radio127954_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // a saved playlist may be up to a day old unless track info is being shown
                loadPlaylist(!showingTrackInfo && !showTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable list is built synchronously from the resource arrays and shown
                // at once. Its repeat is OFF and its shuffle mode comes from the stored
                // preference.
                playlist = new Playlist.PlaylistBuilder(this).setName("Radio127954/radio_playlist_510201_378700_127954")
                        .loadFromResources(this, R.array.Radio127954_track_files, R.array.Radio127954_track_titles,
                                R.array.Radio127954_track_descriptions, R.array.Radio127954_track_types)
                        .setAdvanceMode(Playlist.AdvanceMode.AUTOMATIC)
                        .setShuffleMode(getShuffleMode())
                        .setRepeatMode(Playlist.RepeatMode.OFF)
                        .setOwner(getClass().getName())
                        .build();
                refreshListView(listView);
            }
        } else {
            // After recreation these flags were already restored from the bundle. On a fresh start
            // during a busy manager, they are computed the same way as in the branch above.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio127954_track_types, R.array.Radio127954_track_files);
            }
            // The spinner request may come before the menu exists; showRefreshProgress then defers
            // it through startProgressWhenReady.
            if (Radio127954_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityTracker.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
        ActivityHelper.init(this);
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActivityTracker.onStart(this);

        ActionBarHelper.refreshTheme(getSupportActionBar(), actionBarFlags);
        // Reads the default play mode from PodcastPreferences into sourceType.
        sourceType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                // Sends the same PLAYER_TYPE extra value as the play button. BIND_AUTO_CREATE
                // creates the service if it is not running.
                Intent intent = new Intent("com.BrideFen.audio.action.START", null, Radio127954.this, AudioService.class);
                intent.putExtra("com.BrideFen.extra.PLAYER_TYPE", 3);
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // Each receiver is registered only when its field is null. onStop unregisters it and sets
        // the field back to null, so every start registers it exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.BrideFen.broadcast.STATE_CHANGED");
            filter.addAction("com.BrideFen.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.BrideFen.broadcast.POSITION_CHANGED");
            filter.addAction("com.BrideFen.broadcast.TRACK_CHANGED");
            filter.addAction("com.BrideFen.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.BrideFen.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.BrideFen.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.BrideFen.Radio127954.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.BrideFen.Radio127954.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.BrideFen.Radio127954.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.BrideFen.Radio127954.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.BrideFen.Radio127954.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // onStop unbinds but only onDestroy clears audioService. On a restart, this call therefore
        // works from the previous connection's service object until onServiceConnected runs again.
        syncPlaybackState();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On returning to an expandable list, the saved status decides what to do: EXPANDED
        // re-expands, SAVED reloads with a 24-hour limit (86400000 ms), and any other status does
        // nothing.
        if (playlistExpandable) {
            ActivityTracker.onRestart();
            PlaylistStatus playlistStatus = Radio127954_PlaylistManager.getSavedStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The saved scroll state is applied once and then dropped, so a later resume keeps the
        // current scroll position.
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        ActivityTracker.onResume(this);
    }

    @Override
    public void onBackPressed() {
        ActivityTracker.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        ActivityTracker.onPause(this);
        super.onPause();
        // Saves the scroll position before the screen may be stopped, so refreshListView can
        // restore it from the activity's preferences.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService service = audioService;
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            // The list is saved only when the manager is not already saving or expanding; an
            // expand already saves afterwards.
            if (!Radio127954_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            // cancel(true) makes the cache task stop at its next item and skip its adapter update.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            // Both binding flags are reset so that the next onStart binds again.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Both views are looked up again on demand. A null titleLabel also makes syncPlaybackState
        // refresh the title from the service.
        titleLabel = null;
        progressBar = null;
        hideRefreshProgress();
        ActivityTracker.onStop(this);
    }

    @Override
    protected void onDestroy() {
        ActivityTracker.onDestroy(this);
        super.onDestroy();
        AudioService service = audioService;
        // Stops a pending track-info lookup and drops the references that tie it to this activity.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        trackInfoItem = null;
        audioService = null;
        // Releases the album art image and background drawables before the activity goes away.
        if (albumArt != null) {
            albumArt.setImageDrawable(null);
            albumArt.setBackgroundDrawable(null);
            albumArt = null;
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The list state is written both to the bundle and to listState. onResume then applies it
        // even when the activity is not recreated.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        // Saving the item of a lookup still in progress makes onCreate treat the track-info dialog
        // as showing and load the playlist with no age allowance.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the dialog shows; otherwise onCreate reads the
        // default 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle outState) {
        super.onRestoreInstanceState(outState);
        listState = outState.getParcelable("listState");
    }

    /**
     * Registers an empty named playlist as the manager's current list. The manager then fills it
     * from the resource arrays and saves it to Radio127954_playlist.json, and the result comes
     * back as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.BrideFen.Radio127954.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio127954_PlaylistManager.class);
        Playlist newPlaylist = new Playlist.PlaylistBuilder(this).setName("Radio127954/radio_playlist_510201_378700_127954")
                .setAdvanceMode(Playlist.AdvanceMode.AUTOMATIC)
                .setShuffleMode(getShuffleMode())
                .setRepeatMode(Playlist.RepeatMode.OFF)
                .setOwner(getClass().getName())
                .build();
        // If the builder returns null, the user gets a toast, the list is redrawn with the old
        // playlist, and no spinner is shown.
        if (newPlaylist != null) {
            Radio127954_PlaylistManager.setCurrentPlaylist(newPlaylist);
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshListView(getListView());
            return;
        }
        intent.putExtra("com.BrideFen.PlaylistManager.extra.FILES_RES_ID", R.array.Radio127954_track_files);
        intent.putExtra("com.BrideFen.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio127954_track_titles);
        intent.putExtra("com.BrideFen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio127954_track_descriptions);
        intent.putExtra("com.BrideFen.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio127954_track_types);
        intent.putExtra("com.BrideFen.PlaylistManager.extra.FILENAME", "Radio127954_playlist.json");
        intent.putExtra("com.BrideFen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner is hidden again by the EXPANDED broadcast, an ERROR_EXPANDING error, or
        // onStop.
        showRefreshProgress();
    }

    /**
     * Creates the adapter on the first call; after that it only swaps the adapter's playlist.
     * Either way it restores the saved scroll position and may start the first-run playback.
     */
    private void refreshListView(ListView listView) {
        if (listView != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio127954));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // Both values default to 0, which scrolls to the top of the list. For example,
                // index 12 with top -30 puts row 12 thirty pixels above the list's top edge.
                int index = prefs.getInt("listIndex", 0);
                int top = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, top);
            }
            if (pendingPlaylistSync) {
                if (playlist != null) {
                    // If the service is not bound yet, pendingPlaylistSync stays set and
                    // onServiceConnected makes the same check.
                    if (audioService != null) {
                        boolean isPlayingThisList = playlist.matches(audioService.getPlaylist());
                        // The rule: if the service is stopped, play track 0; if it is paused on a
                        // different list, play track 0. If it is playing anything, or paused on
                        // this list, it is left alone.
                        if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisList)) {
                            playTrackAt(0);
                        }
                        pendingPlaylistSync = false;
                    }
                }
            }
        }
    }

    // Hands a newly loaded playlist to the service, keeping the track it is on selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service has no playlist, the new list is handed over directly without any index
        // transfer.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.reset();
                // When called from the receivers, the playlist field already refers to
                // newPlaylist, so this test asks whether the service already holds the new list.
                // If the service holds an unrelated list, the method returns and the service keeps
                // its own list.
                if (!currentPlaylist.isEqualTo(playlist)) {
                    if (!currentPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // If the service list's index does not point at the service's current item,
                    // the item is looked up in the new list, first with indexOf, then by URI. For
                    // example, if the service is on item X and the new list has X at position 6,
                    // index becomes 6.
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state before it replaces the
                // service's list.
                newPlaylist.setState(audioService.getState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.refreshPlaylist();
        }
    }

    /**
     * Returns false with no cache service or an empty URI. Otherwise it checks for the file at the
     * path the cache service gives for that URI.
     */
    private boolean cachedFileExists(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    // Playback methods
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            // The list's index is set before the service gets the list, so the service starts from
            // the chosen track.
            playlist.setCurrentIndex(trackIndex);
        }
        // Requires the list adapter to exist, since refreshListView creates it. The adapter
        // position is taken as the same index as the track.
        AudioItem item = (AudioItem) getListAdapter().getItem(trackIndex);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.refreshPlaylist();
                // Auto-play is switched off; the play intent with TRACK_INDEX is what starts
                // playback.
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, Radio127954.this, audioService.getClass());
                intent.putExtra("com.BrideFen.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Clearing titleLabel makes the next syncPlaybackState rewrite the title from the
                // service.
                titleLabel = null;
                // If the activity is not bound, for example after onStop left a stale reference,
                // it binds again with the same intent and leaves the refresh to
                // onServiceConnected.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                } else {
                    syncPlaybackState();
                }
            }
        }
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        // listOffset is added to the row position to get the playlist index, and negative results
        // are ignored.
        int trackIndex = listOffset + position;
        if (trackIndex >= 0) {
            playTrackAt(trackIndex);
        }
        super.onListItemClick(listView, view, position, id);
    }

    /**
     * Applies the repeat mode to both the service and the list. It stores the mode's name under
     * REPEAT_MODE, which onClick reads to cycle through the modes. A toast appears only for a
     * non-empty label; the menu passes null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String label) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
        SharedPreferences prefs;
        prefs = getSharedPreferences("com.BrideFen.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (label != null && label.length() > 0) {
            showToast(label);
        }
    }

    /**
     * The activity's list and the service's list may be different objects, so both are updated.
     * The mode's name is stored under PLAYLIST_MODE for getShuffleMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String label) {
        if (playlist != null) {
            playlist.setShuffleMode(shuffleMode);
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.setShuffleMode(shuffleMode);
        }
        SharedPreferences prefs;
        prefs = getSharedPreferences("com.BrideFen.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (label != null && label.length() > 0) {
            showToast(label);
        }
    }

    /**
     * The stored preference comes first, and valueOf throws if it is not a ShuffleMode name. With
     * nothing stored, the list's mode is used, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        String storedMode = getSharedPreferences("com.BrideFen.AudioActivity", MODE_PRIVATE).getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.getShuffleMode();
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the first visible row and the pixel offset of its top edge; an empty list gives offset
     * 0. refreshListView reads back only listIndex and listTop.
     */
    private void saveListPosition() {
        int scrollPosition = getListView().getFirstVisiblePosition();
        View itemView = getListView().getChildAt(0);
        int scrollOffset = itemView == null ? 0 : itemView.getTop();
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", scrollPosition);
                editor.putInt("listTop", scrollOffset);
                if (playlist != null) {
                    editor.putString("playerState", playlist.getState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    // action bar support
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getSupportMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareProviderEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                ShareActionProvider shareProvider =
                        (ShareActionProvider) item.getActionProvider();
                if (shareProvider != null) {
                    shareProvider.setShareHistoryFileName("share_history.xml");
                    shareProvider.setShareIntent(createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        menuInflater.inflate(R.menu.default_options_menu, menu);
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.stop:
                AudioService service = audioService;
                if (service != null) {
                    Intent stopIntent = new Intent(service.getStopAction(), null, this, service.getClass());
                    startService(stopIntent);
                }
                consumed = true;
                break;

            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                consumed = true;
                break;

            case R.id.share:
                startActivity(createShareIntent());
                consumed = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;

            case R.id.goto_current_track:
                if (playlist != null) {
                    service = audioService;
                    // isPlayingPlaylist guarantees a non-null service before service.getPlaylist()
                    // runs. The playlist index is converted back to a list position by subtracting
                    // listOffset.
                    if (isPlayingPlaylist() && playlist.isValidIndex(service.getPlaylist().getCurrentIndex())) {
                        getListView().setSelection(service.getPlaylist().getCurrentIndex() - listOffset);
                        consumed = true;
                        break;
                    }
                }
                // Reached both when there is no list and when the service is not on a valid track
                // of this list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;

            default:
                break;
        }
        if (!consumed) {
            return ActionBarHelper.handleOptionsItem(this, item) ? true : super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    // Context menu support
    private boolean isPlayingPlaylist() {
        // True only when both the service and the list exist and the list matches the one the
        // service holds.
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int index = info.position + listOffset;
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                // The ringtone entry appears only on devices that report a phone type.
                if (hasTelephony()) {
                    menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled)
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean consumed = false;
        int index = item.getItemId();
        if (index != -1) {
            index = listOffset + index;
            switch (item.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                }
                consumed = true;
                break;
            case 2:
                if (notificationEnabled) {
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                }
                consumed = true;
                break;
            case 3:
                if (alarmEnabled) {
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                }
                consumed = true;
                break;
            case 4:
                // Shares the chosen item's description as plain text. When the list or the item is
                // missing, a toast is shown instead.
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(index);
                        if (playlistItem != null) {
                            String itemText = describeItem(playlistItem);
                            if (itemText.length() == 0) {
                                itemText = getString(R.string.listening_to,
                                        ActionBarHelper.getAppTitle(this, actionBarFlags));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, itemText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                consumed = true;
                break;
            case 6:
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(index);
                    if (playlistItem != null) {
                        playlistItem.getSource().isLiveStream();
                        // Stores the item and opens the progress dialog; onPrepareDialog then
                        // starts the lookup for trackInfoItem.
                        trackInfoItem = playlistItem;
                        showDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                }
                consumed = true;
                break;
            // Groups 11 and 12 both download a downloadable, non-live item, with auto-play on and
            // off respectively. They use the bound cache service, or a DOWNLOAD intent when it is
            // not bound.
            case 11:
                if (playlist != null) {
                    AudioItem cachedItem = playlist.getItem(index);
                    if (cachedItem != null) {
                        if (cachedItem.isDownloadable() && !cachedItem.getSource().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(cachedItem.getUri(), false, true);
                            } else {
                                Intent cacheIntent = new Intent("com.BrideFen.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.BrideFen.extra.FROM_URI", cachedItem.getUri());
                                cacheIntent.putExtra("com.BrideFen.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                        }
                    }
                }
                consumed = true;
                break;
            case 12:
                if (playlist != null) {
                    AudioItem cachedItem = playlist.getItem(index);
                    if (cachedItem != null) {
                        if (cachedItem.isDownloadable() && !cachedItem.getSource().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(cachedItem.getUri(), false, false);
                            } else {
                                Intent cacheIntent = new Intent("com.BrideFen.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.BrideFen.extra.FROM_URI", cachedItem.getUri());
                                cacheIntent.putExtra("com.BrideFen.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                }
                consumed = true;
                break;
            case 13:
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem cachedItem = playlist.getItem(index);
                        if (cachedItem != null) {
                            audioCacheService.cancelDownload(cachedItem.getUri());
                        }
                    }
                }
                consumed = true;
                break;
            case 14:
                playTrackAt(index);
                consumed = true;
                break;
            case 15:
                playTrackAt(index);
                consumed = true;
                break;
            case 17:
                // Stop and pause act only when the chosen row is the service's current track in
                // this same list.
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.refreshPlaylist();
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                consumed = true;
                break;
            case 16:
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.refreshPlaylist();
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                consumed = true;
                break;
            case 18:
                // On the service's current track of this list, the player position and the cached
                // progress are both reset. On any other row, only the cached progress is reset,
                // and only when the cache service is bound.
                if (audioService != null && playlist != null) {
                    boolean needListRefresh = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.refreshPlaylist();
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getTrackUri(index), 0);
                        }
                        needListRefresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getTrackUri(index), 0);
                        needListRefresh = true;
                    }
                    if (needListRefresh) {
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                consumed = true;
                break;
            case 19:
                if (playlist != null) {
                    AudioItem cachedItem = playlist.getItem(index);
                    if (cachedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(cachedItem.getUri());
                        } else {
                            Intent cacheIntent = new Intent("com.BrideFen.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.BrideFen.extra.FROM_URI", cachedItem.getUri());
                            startService(cacheIntent);
                        }
                    }
                }
                consumed = true;
                break;
            default:
                return super.onContextItemSelected(item);
            }
        } else {
            consumed = super.onContextItemSelected(item);
        }
        return consumed;
    }

    // Dialog methods
    static final int AUDIO_BUSY_DIALOG = 0;
    /**
     * Dialog ids used with showDialog and removeDialog. The callback classes pass 3 directly for
     * the progress dialog.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case AUDIO_BUSY_DIALOG:
                dialog = DialogFactory.create(this);
                break;
            case TRACK_INFO_DIALOG:
                // The inflated view is kept in trackInfoView so that onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                     .setTitle(R.string.track_info_dialog_title)
                     .setView(trackInfoView)
                     .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                         @Override
                         public final void onClick(DialogInterface dialog, int which) {
                             // Clearing showingTrackInfo on OK or cancel stops the dialog from
                             // being restored after recreation.
                             showingTrackInfo = false;
                         }
                   })
                   .setOnCancelListener(new DialogInterface.OnCancelListener() {
                       @Override
                       public final void onCancel(DialogInterface dialog) {
                           showingTrackInfo = false;
                       }
                  })
                  .create();
                break;
            case TRACK_INFO_PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops a running lookup and removes the dialog so the next
                        // showDialog builds it afresh. With no loader running, the cancel only
                        // dismisses the dialog.
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            trackInfoItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
               });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            // Each of the artist, album, year, stream and description sections shows its heading,
            // rule and text only when its string is non-empty, and hides all three otherwise.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            // An empty title falls back to the "no title" string.
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View ruler = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (ruler != null) {
                            ruler.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (ruler != null) {
                            ruler.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    ruler = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (ruler != null) {
                            ruler.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (ruler != null) {
                            ruler.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    ruler = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (ruler != null) {
                            ruler.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (ruler != null) {
                            ruler.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    ruler = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (ruler != null) {
                            ruler.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (ruler != null) {
                            ruler.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    ruler = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (ruler != null) {
                            ruler.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The saved scroll offset is applied after layout, by posting to
                                // the scroll view; scrolling right away could have no effect.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (ruler != null) {
                            ruler.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == TRACK_INFO_PROGRESS_DIALOG) {
            // Because the lookup starts here, it starts again each time the dialog is shown,
            // including after recreation, when trackInfoItem comes from the saved state.
            if (trackInfoItem != null) {
                final AudioItem item = trackInfoItem;
                // Live streams get a ShoutcastInfoTask on their URI. Assets get an
                // AssetTrackInfoTask on a file descriptor. Everything else gets a
                // RemoteTrackInfoTask on its URI.
                if (item.getSource().isLiveStream()) {
                    trackInfoItem = item;
                    ShoutcastTrackInfoCallback callback = new ShoutcastTrackInfoCallback(this, item);
                    ShoutcastInfoTask shoutcastInfoTask = new ShoutcastInfoTask(callback);
                    trackInfoLoader = shoutcastInfoTask;
                    shoutcastInfoTask.execute(item.getUri());
                } else {
                    trackInfoItem = item;
                    MetadataTrackInfoCallback metadataListener = new MetadataTrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask infoTask = new AssetTrackInfoTask(metadataListener);
                        trackInfoLoader = infoTask;
                        try {
                            String fileName = item.getUri();
                            // The playlist's folder, when set, prefixes the asset name. For
                            // example, folder "radio" and URI "a.mp3" open "radio/a.mp3".
                            String folderName = playlist != null ? playlist.getFolder() : null;
                            if (folderName != null && !"".equals(folderName)) {
                                fileName = folderName + "/" + fileName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            infoTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoLoader = null;
                            trackInfoItem = null;
                            // When the asset cannot be opened, a fallback is posted that shows
                            // only the title and description. It runs after this callback returns,
                            // not while the dialog is being prepared.
                            if (handler != null) {
                                handler.post(new TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        RemoteTrackInfoTask infoTask = new RemoteTrackInfoTask(metadataListener);
                        trackInfoLoader = infoTask;
                        infoTask.execute(item.getUri());
                    }
                }
            } else {
                // With no item, an error toast is posted, and the notifier removes the progress
                // dialog.
                if (handler != null) {
                    handler.post(new TrackInfoErrorNotifier(this));
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode,
            int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Assumes telephony when there is no TelephonyManager; otherwise true unless the phone type is
     * PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            hasTelephony = telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasTelephony;
    }

    /**
     * Requires mounted external storage and a valid index. It refuses live streams, and refuses
     * ringtones on devices without telephony. Otherwise it passes the item, the folder and the
     * sound type to SetRingtoneService.
     */
    private void setAsSound(int trackIndex, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audio = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audio = playlist.getItem(trackIndex);
                }
                if (audio != null) {
                    if (audio.getSource().isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else {
                        boolean hasTelephony = hasTelephony();
                        if (!hasTelephony && soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent setIntent = new Intent(this, SetRingtoneService.class);
                            setIntent.putExtra("com.BrideFen.SetRingtoneService.AUDIO_ITEM", audio);
                            setIntent.putExtra("com.BrideFen.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            setIntent.putExtra("com.BrideFen.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(setIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String soundTypeName(int soundType) {
        String type;
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                type = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                type = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                type = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return type;
    }

    /**
     * An active service comes first: its now-playing text is wrapped in the listening_to string,
     * then the current item's URI is appended if it is shareable. Without an active service, the
     * list's current item is described instead. An empty result falls back to the app title.
     */
    private Intent createShareIntent() {
        String msg = "";
        AudioItem playlistItem;
        if (audioService != null && audioService.isActive()) {
            msg = audioService.getNowPlayingText();
            // Now-playing text equal to the no-track string counts as empty. If the URI is
            // shareable in that case, the message becomes the bare URI.
            if (msg == null || msg.length() <= 0 || msg.equals(getString(R.string.no_track))) {
                msg = "";
            } else {
                msg = getString(R.string.listening_to, msg);
            }
            playlistItem = audioService.getCurrentItem();
            if (playlistItem != null) {
                if (playlistItem.isUriShareable()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }
                    msg += playlistItem.getUri();
                }
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            msg = describeItem(playlist.getCurrentItem());
        }
        String itemText = msg;
        if (itemText.length() == 0) {
            itemText = getString(R.string.listening_to,
                    ActionBarHelper.getAppTitle(this, actionBarFlags));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, itemText);
        return shareIntent;
    }

    /**
     * Builds "Title (Artist, Album, Year)" from the parts that are present, then appends the URI
     * when it is shareable. For example, title "Song", artist "Band", album "Live" and no year
     * gives "Song (Band, Live)". An untitled item falls back to its URI. A null item still returns
     * listening_to formatted with an empty string.
     */
    private String describeItem(AudioItem item) {
        String itemText = "";
        if (item != null) {
            itemText = item.getTitle();
            if (itemText != null && itemText.length() > 0) {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    itemText += " (";
                    if (hasArtist) {
                        itemText += artist;
                        if (hasAlbum) {
                            itemText += ", " + album;
                        }
                        if (hasYear) {
                            itemText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        itemText += album;
                        if (hasYear) {
                            itemText += ", " + year;
                        }
                    } else if (hasYear) {
                        itemText += year;
                    }
                    itemText += ")";
                }
                if (item.isUriShareable()) {
                    if (itemText.length() > 0) {
                        itemText += " ";
                    }
                    itemText += item.getUri();
                }
            } else {
                String url = item.getUri();
                if (url != null && url.length() > 0) {
                    itemText = item.getUri();
                } else {
                    itemText = "";
                }
            }
        }
        return getString(R.string.listening_to, itemText);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewID = view.getId();
            if (viewID == R.id.play) {
                // Play pushes this list into the service and asks it to play the list's current
                // index, or 0 when there is no list.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.refreshPlaylist();
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.BrideFen.extra.TRACK_INDEX",
                             playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.BrideFen.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                }
            } else if (viewID == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewID == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewID == R.id.prev) {
                // While the service plays this list, previous and next go to the service.
                // Otherwise only the list's own index moves, and the rows are redrawn.
                if (isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewID == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewID == R.id.indicator_shuffle_box) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewID == R.id.indicator_repeat_box) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, starting from the
                // stored mode, which defaults to OFF.
                Playlist.RepeatMode mode = Playlist.RepeatMode.valueOf(
                        getSharedPreferences("com.BrideFen.AudioActivity", MODE_PRIVATE)
                                .getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // progress display management
    private void showRefreshProgress() {
        // Without a refresh item yet, the request is recorded so onCreateOptionsMenu can show the
        // spinner later.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Created when the activity is constructed, so posted runnables run on that thread's looper.
     */
    private final Handler handler = new Handler();

    /**
     * Does anything only while the service plays this list. The title is refreshed only when
     * titleLabel is null, that is after onStop or playTrackAt. A position of -1 shows 0:00.
     */
    private void syncPlaybackState() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.isActive()) {
                if (titleLabel == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (timeLabel != null) {
                        // Starts the one-second progress polling; progressUpdater keeps posting
                        // itself only while the service is playing.
                        timeLabel.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Each run reads the position, updates the seek bar if it exists and the time text, and posts
     * itself again after 1000 ms while playing. The chain ends on the first run that finds the
     * service not playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        progressBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        progressBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeLabel.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }};

    /**
     * Each tick flips the time label between visible and invisible. The audio receiver starts it
     * on pause and stops it on other states.
     */
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeLabel != null) {
              if (titleBlinkState) {
                  timeLabel.setVisibility(View.VISIBLE);
              } else {
                  timeLabel.setVisibility(View.INVISIBLE);
              }
              titleBlinkState = !titleBlinkState;
            }
        }});

    /**
     * Asks the manager to read Radio127954_playlist.json, subject to the given maximum age. It
     * answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.BrideFen.Radio127954.PlaylistManager.action.LOAD",
                null, this, Radio127954_PlaylistManager.class);
        intent.putExtra("com.BrideFen.PlaylistManager.extra.FILENAME", "Radio127954_playlist.json");
        intent.putExtra("com.BrideFen.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.BrideFen.Radio127954.PlaylistManager.action.SAVE",
                null, this, Radio127954_PlaylistManager.class);
        intent.putExtra("com.BrideFen.PlaylistManager.extra.FILENAME", "Radio127954_playlist.json");
        // The manager saves its shared current playlist, so this list is published there before
        // the SAVE request is sent.
        Radio127954_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of the two buttons is visible: pause only while playing this list, play in
        // every other case.
        boolean showPause = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTimeText(String value) {
        if (timeLabel == null) {
            timeLabel = (TextView) findViewById(R.id.time_current);
        }
        if (timeLabel != null) {
            timeLabel.setText(value);
        }
    }

    private void setTrackTitle(String value) {
        // statusText is updated even when no title view exists. That keeps it available for saving
        // and for the no-track checks in the audio receiver.
        statusText = value;
        if (titleLabel == null) {
            titleLabel = (TextView) findViewById(R.id.track_title);
        }
        if (titleLabel != null) {
            titleLabel.setText(value);
        }
    }

    // service connections
    private ServiceConnection serviceConnection =
            new ServiceConnection() {
                @Override
                public final void onServiceConnected(ComponentName className, IBinder service) {
                    // Keeps the service's list if it has the same source as this one, so both
                    // share one index and state. An empty or missing service list is replaced by
                    // this one. A fresh start then plays track 0 under the same rule as
                    // refreshListView.
                    ServiceBinder binder = (ServiceBinder) service;
                    // The binder is cast to ServiceBinder, and getService is expected to return an
                    // AudioService.
                    audioService = (AudioService) binder.getService();
                    serviceBound = true;
                    syncPlaybackState();
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkRunner != null) {
                                blinkRunner.start();
                            }
                        }
                    }
                    if (playlist != null && audioService != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (servicePlaylist != null && servicePlaylist.size() != 0) {
                            if (playlist.isSameAs(servicePlaylist)) {
                                // The service's list object replaces the activity's own, so both
                                // share one index and state. When the service holds a non-empty
                                // list from another source, neither side changes.
                                playlist = servicePlaylist;
                                audioService.refreshPlaylist();
                                audioService.setAutoPlay(false);
                                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                                if (adapter != null) {
                                    adapter.setPlaylist(servicePlaylist);
                                }
                            }
                        } else {
                            audioService.setPlaylist(playlist);
                            audioService.refreshPlaylist();
                            audioService.setAutoPlay(false);
                        }
                        if (pendingPlaylistSync) {
                            boolean isPlayingThisList = playlist.matches(audioService.getPlaylist());
                            if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisList)) {
                                playTrackAt(0);
                            }
                            pendingPlaylistSync = false;
                        }
                    }
                }

                @Override
                public final void onServiceDisconnected(ComponentName arg0) {
                    // Only the bound flag is cleared; the audioService reference stays until
                    // onDestroy.
                    serviceBound = false;
                }
        };

    private ServiceConnection cacheConnection =
            new ServiceConnection() {
                @Override
                public final void onServiceConnected(ComponentName className, IBinder service) {
                    ServiceBinder binder = (ServiceBinder) service;
                    audioCacheService = (AudioCacheService) binder.getService();
                    cacheBound = true;
                    // Points the cache service at this screen's own cache file,
                    // Radio127954_cache.dat.
                    audioCacheService.selectFile("Radio127954_cache.dat");
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    cacheBound = false;
                    helper = null;
                }};

    /**
     * trackInfoView is the dialog's inflated content, created once in onCreateDialog.
     * trackInfoLoader is the running lookup, cleared by each callback.
     */
    private View trackInfoView;
    TrackInfoTask trackInfoLoader;
    boolean showingTrackInfo;
    /**
     * A non-null trackInfoItem means a lookup is pending, and it is what the progress dialog's
     * preparation reads.
     */
    AudioItem trackInfoItem;
    /**
     * Each of these strings fills one section of the dialog; a null or empty one hides that
     * section. trackInfoScrollY restores the scroll position.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

}
