/*
 * Runs the screen for one radio playlist: a list of stations with play, pause, stop, previous and
 * next controls, a time display and a track-info dialog. Playback runs in a bound audio service,
 * and per-item download state lives in a bound cache service. The activity learns about playback
 * and playlist changes only through broadcasts, from the audio service and from the playlist
 * manager service. When the playlist is marked expandable it is loaded, expanded and saved
 * asynchronously by the manager service, which hands the result back through its static current
 * playlist and a broadcast. Otherwise the playlist is built at once from resource arrays.
 * Receivers and the audio service binding are set up in onStart and torn down in onStop, and the
 * shared fields playlist, audioService and initialLoad decide which UI updates and auto-play steps
 * run.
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

/**
 * Handles clicks on the control buttons itself through onClick, and maps list rows to playlist
 * indices by adding playlistOffset.
 */
public class Radio128002 extends SherlockListActivity implements View.OnClickListener {

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED both replace the activity's
     * playlist with the manager's current playlist. NOT_LOADED falls back to expanding from
     * resources, and an ERROR carrying ERROR_EXPANDING only clears the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.BrideFen.Radio128002.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed before the playlist field is replaced, because matches must
                // compare the service's playlist against the old one. It is also true when the
                // service holds no playlist yet, so the new playlist is handed over in that case
                // too.
                boolean wasPlaying =    (audioService != null) &&
                                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // Whatever modes the playlist was saved with, repeat is forced to OFF and shuffle
                // comes from the stored preference, falling back as getShuffleMode describes.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Radio128002_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.setRepeatMode(repeatMode);
                    playlist.setShuffleMode(shuffleMode);
                    // The field already points at the loaded playlist here, so restoreCurrentTrack
                    // compares the service's playlist with the new one. It copies the service's
                    // current index and state into it before the adapter is rebound.
                    restoreCurrentTrack(playlist);
                    bindListAdapter(getListView());
                    // Writes the loaded playlist back through the manager straight away. The
                    // expanded branch below skips this because the expand request asks the manager
                    // to save after expanding.
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.refreshPlaylist();
                    }
                    updatePlaybackUi();
                    // A reload while this playlist is paused in the service restarts the time
                    // blink, matching what the Paused broadcast does.
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }
                    }
                }
            } else if ("com.BrideFen.Radio128002.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When nothing could be loaded from the saved file, the playlist is rebuilt from
                // the resource arrays through the manager's expand action. The answer arrives
                // later as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.BrideFen.Radio128002.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement steps as the loaded case, minus the save, since expandPlaylist
                // sets SAVE_AFTER_EXPANDING to true.
                boolean wasPlaying =    (audioService != null) &&
                                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Radio128002_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.setRepeatMode(repeatMode);
                    playlist.setShuffleMode(shuffleMode);
                    restoreCurrentTrack(playlist);
                    bindListAdapter(getListView());
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.refreshPlaylist();
                    }
                }
                // The spinner is hidden even when the manager had no expanded playlist to hand
                // back.
                hideRefreshProgress();
            } else if ("com.BrideFen.Radio128002.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.BrideFen.Radio128002.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.BrideFen.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf requires the extra to be an exact PlaylistStatus constant name. Any
                    // other non-null string throws IllegalArgumentException, which would escape
                    // onReceive.
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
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
     * Drives the playback controls from audio service broadcasts. Every action is ignored unless
     * isPlaylistPlaying is true, so playback of some other playlist in the shared service never
     * changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistPlaying()) {
                if ("com.BrideFen.broadcast.STATE_CHANGED".equals(action)) {
                    String stateStr = intent.getStringExtra("com.BrideFen.extra.STATE");
                    intent.getIntExtra("com.BrideFen.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be present and must name a PlaybackState constant. A
                    // null value or an unknown name throws from valueOf.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                    switch (state) {
                    // While a new track is being prepared, the title is refreshed from the
                    // service, the pause button is shown, any blinking stops, and the seek bar and
                    // time return to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkRunner != null) {
                            if (timeView != null) {
                                blinkRunner.stop();
                                // Stop blinking and keep the time visible
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkRunner != null) {
                            if (timeView != null) {
                                blinkRunner.stop();
                                // Stop blinking and keep the time visible
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // In the paused state the time display blinks until a Preparing, Playing or
                    // Stopped broadcast stops it again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }
                        break;
                    case Stopped:
                        // onStop clears the seekBar field, so it is looked up again here before
                        // being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkRunner != null) {
                            if (timeView != null) {
                                blinkRunner.stop();
                                // Stop blinking and keep the time visible
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // statusText holds the last title set. The title is blanked on stop unless
                        // it already reads the no-track string, which is kept so the user still
                        // sees that message.
                        if (statusText != null &&
                            statusText.equals(getString(R.string.no_track)) == false) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                    }
                    
                    // Rows show per-item playback state, so every state change redraws the visible
                    // rows.
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.BrideFen.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // When the extra is missing the position defaults to 0. The same value
                        // feeds the seek bar and TimeFormatter, so both use the same units.
                        int pos = intent.getIntExtra("com.BrideFen.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        int pos = intent.getIntExtra("com.BrideFen.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(pos));
                    }
                } else if ("com.BrideFen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.BrideFen.extra.NOW_PLAYING_TEXT");
                    // Trace: a null or empty text shows the no-track string. A non-empty text
                    // while the service is Stopped becomes "" unless the title currently shows
                    // no-track, so a stopped player keeps a blank title instead of showing stale
                    // station text.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            statusText.equals(getString(R.string.no_track)) == false) {
                            text = "";
                        }
                        
                    }
                    
                    setTrackTitle(text);
                    
                } else if ("com.BrideFen.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.BrideFen.broadcast.ERROR".equals(action)) {
                    String errText = intent.getStringExtra("com.BrideFen.extra.ERROR_MESSAGE");
                    // The error message replaces the title. A missing message leaves the title as
                    // it was.
                    if (errText != null) {
                        setTrackTitle(errText);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        Radio128002 owner;

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.BrideFen.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.BrideFen.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reconciles cache service records with the playlist on a background thread, and returns true
     * when any record changed so onPostExecute can redraw the rows. It reads owner's playlist,
     * audioService and cacheService fields from that background thread, so it relies on them being
     * set before execution.
     */
    final class CacheRefreshTask extends AsyncTask<Object, Object, Boolean> {
        Radio128002 owner;

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean modified = false;
            // Both a playlist and a bound cache service are needed. Without either, nothing is
            // checked and the result is false.
            if (owner.playlist != null && owner.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    // If the service is on another playlist, nowPlaying becomes the placeholder
                    // AudioItem.empty(), and isNowPlaying is used below only together with
                    // playlistPlaying.
                    boolean playlistPlaying = owner.playlist.matches(owner.audioService.getPlaylist());
                    AudioItem nowPlaying =      playlistPlaying ?
                                                owner.audioService.getCurrentItem() :
                                                AudioItem.empty();
                    int n = owner.playlist.size();
                    modified = false;
                    for (int i = 0; i < n; i++) {
                        // Cancellation is checked once per item, so cancel(true) from onStop stops
                        // the loop at the next item.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String path = item.getUri();
                            boolean isNowPlaying = item.isSameAs(nowPlaying);
                            // A record marked downloaded keeps that mark only if caching is
                            // enabled and its file exists at the cache path. With caching disabled
                            // exists stays false, so every downloaded record is marked not
                            // downloaded.
                            if (owner.cacheService.hasItem(path)) {
                                CacheItem ci = owner.cacheService.getItem(path);
                                if (ci.isDownloaded()) {
                                    boolean exists = false;
                                    if (cacheEnabled) {
                                        if (owner.cacheService != null) {
                                            if (path != null && path.length() > 0) {
                                                File file = new File(owner.cacheService.getFilePath(path));
                                                if (file.exists()) {
                                                    exists = true;
                                                }
                                            }
                                        }
                                    }
                                    if (exists == false) {
                                        owner.cacheService.setDownloaded(path, false);
                                        modified = true;
                                    }
                                }
                                
                                CacheItem.CacheState cacheState = ci.getState();
                                // With auto-download on, queued items start downloading through
                                // the same downloadFile call the cache-without-play menu action
                                // uses. Items that are not downloadable, or that are live streams,
                                // are skipped.
                                if (downloadQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && item.getSource().isLiveStream() == false) {
                                        owner.cacheService.downloadFile(item.getUri(), false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                           cacheState == CacheItem.CacheState.STREAMING) {
                                    if (playlistPlaying == false ||
                                        isNowPlaying == false) {
                                        owner.cacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }
                            // The current item's status is then set from the live service state:
                            // STREAMING or PLAYING while playing, PAUSED while paused. This runs
                            // even when the cache service had no record for the path.
                            if (playlistPlaying && isNowPlaying) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                                        modified = true;
                                    } else {
                                        owner.cacheService.setStatus(path, CacheItem.CacheState.PLAYING);
                                        modified = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file-existence check runs, so
                    // playback-related statuses are left untouched.
                    int n = owner.playlist.size();
                    modified = false;
                    for (int i = 0; i < n; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String path = item.getUri();
                            if (owner.cacheService.hasItem(path)) {
                                CacheItem ci = owner.cacheService.getItem(path);
                                if (ci.isDownloaded()) {
                                    boolean exists = false;
                                    if (cacheEnabled) {
                                        if (owner.cacheService != null) {
                                            if (path != null && path.length() > 0) {
                                                File file = new File(owner.cacheService.getFilePath(path));
                                                if (file.exists()) {
                                                    exists = true;
                                                }
                                            }
                                        }
                                    }
                                    if (exists == false) {
                                        owner.cacheService.setDownloaded(path, false);
                                        modified = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (owner.playlist != null) {
                    AudioCacheService service = owner.cacheService;
                }
            }
            // Trace: one downloaded record whose file was deleted and nothing else changed gives
            // TRUE, and onPostExecute then refreshes the adapter once.
            return Boolean.valueOf(modified);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The rows are redrawn only when at least one record changed, and never after
            // cancellation.
            if (isCancelled() == false) {
                if (result) {
                    BaseAdapter adapter = (BaseAdapter) owner.getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /*
     * Static variables
     */

    private static boolean sAllowRingtoneMenu = true;
    /**
     * One theme resolver is shared by all instances and supplies the action bar setup for the
     * "list" screen in onCreate.
     */
    private static ActionBarHelper.ThemeResolver sActionBarHelper = 
        new ActionBarHelper.ThemeResolver();

    /*
     * Dialog and context menu ids
     */

    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context menu entries are added with one of these group ids and with the row position as the
     * item id. onContextItemSelected switches on the group and adds playlistOffset back to the
     * item id to get the playlist index.
     */
    private static final int GROUP_SET_RINGTONE = 1;
    private static final int GROUP_SET_NOTIFICATION = 2;
    private static final int GROUP_SET_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    /**
     * These values are handled in the same group-id switch as the GROUP_ constants, so they must
     * not share a value with any of them.
     */
    private static final int CONTEXT_MENU_CACHE_AND_PLAY = 11;
    private static final int CONTEXT_MENU_CACHE_WITHOUT_PLAY = 12;
    private static final int CONTEXT_MENU_CHECK = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_HIGHLIGHT = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_REMOVE_FROM_CACHE = 18;
    private static final int CONTEXT_MENU_DELETE = 19;
    
    /*
     * Instance variables
     */

    private PlaylistManagerReceiver playlistManagerReceiver;

    /*
     * Dialog variables
     */
    private CacheRefreshTask cacheRefreshTask;

    /**
     * Inflated by onCreateDialog for the track-info dialog and reused by onPrepareDialog.
     * onSaveInstanceState reads its scroll view offset from it.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info text. It is saved across recreation and reapplied by a
     * posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Fields shown by the track-info dialog. The metadata callbacks fill them, they are saved in
     * the instance state bundle, and an empty or null value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It stays non-null while a fetch is pending and is
     * cleared by the callbacks and by cancel. It is saved across recreation so the fetch can
     * resume.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * True when the playlist comes from the manager service (load, expand, save) rather than
     * straight from resource arrays. It is restored from the bundle and gates the refresh work in
     * onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch. Whichever of onServiceConnected and bindListAdapter first sees
     * both the service and the playlist may auto-play track 0 and then clears it.
     */
    private boolean initialLoad;
    
    boolean showingTrackInfo;
    /**
     * Difference between playlist indices and list row positions. It is added when going from row
     * to track and subtracted when scrolling to a track.
     */
    private int playlistOffset;
    private boolean retainingInstance;

    /**
     * List scroll state captured by onRestoreInstanceState and applied once, then cleared, in
     * onResume.
     */
    private Parcelable listState;
    /**
     * The refresh action item. It is null until the options menu is built, or when refresh is
     * removed from the menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a spinner is requested before refreshMenuItem exists. onCreateOptionsMenu shows the
     * spinner once the item is available.
     */
    private boolean startProgressPending;
    /**
     * Keeps the refresh item in the options menu. It is set for expandable playlists and saved
     * across recreation.
     */
    private boolean refreshNeeded;
    /**
     * -1 means the theme has not been resolved yet. onCreate resolves it once.
     */
    int themeId = -1;
    
    private Playlist playlist;
    private CacheSession cacheConnectionState;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Bound means a connection was delivered. Started means a bind was requested, and it keeps
     * onStart from binding again while a connection is still pending.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceStarted = false;
    /**
     * Flags that decide which entries onCreateContextMenu offers and whether onContextItemSelected
     * acts on them.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareProviderEnabled = false;
    /**
     * Visibility for the next blink tick, flipped on every run of the blink runnable.
     */
    private boolean timeBlinkState = false;
    /**
     * Created with the activity, so posted runnables run on the thread that created it.
     */
    private final Handler mainHandler = new Handler();
    private int lastRotation = -1;
    private SeekBar seekBar;
    private TextView timeView;
    private TextView titleView;
    private ImageView albumArtView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Last title passed to setTrackTitle, stored even when no title view exists. It is saved in
     * the bundle and compared with the no-track string to decide whether to blank the title.
     */
    private String statusText;  
    private AudioService audioService;
    private AudioCacheService     cacheService;
    private boolean cacheServiceBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Keeps the activity's playlist and the service's playlist in step when the binding arrives,
     * then may start the first track on a fresh launch.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder; its getService result is the running audio
            // service.
            audioService = (AudioService) ((ServiceBinder) service).getService();
            audioServiceBound = true;
            // This UI refresh runs before the playlists are reconciled, so it reflects whether the
            // service already matched the current playlist object.
            updatePlaybackUi();
            if (audioService != null) {
                if (isPlaylistPlaying()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }
                    }
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    // If the service already holds a non-empty playlist that isSameAs this one,
                    // the service's instance is adopted so both sides share one current index and
                    // state. If it holds nothing or an empty playlist, this one is handed over. A
                    // different non-empty playlist in the service is left alone.
                    if (p != null && p.size() != 0) {
                        if (playlist.isSameAs(p)) {
                            playlist = p;
                            audioService.refreshPlaylist();
                            // Auto-play is turned off on each path that touches the service's
                            // playlist, so connecting never starts playback by itself; only the
                            // initialLoad block below may.
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(p);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.refreshPlaylist();
                        audioService.setAutoPlay(false);
                    }
                    
                    // On a fresh launch the first track starts once the service is connected, if
                    // the service is stopped or paused on a different playlist. The flag is then
                    // cleared so a later reconnect does not restart playback. bindListAdapter also
                    // clears it; whichever runs first with both the service and the playlist ready
                    // does the start.
                    if (initialLoad) {
                        boolean playing = playlist.matches(audioService.getPlaylist());
                        if (audioService.isStopped() ||
                            (audioService.isPaused() && playing == false)) {
                            playTrack(0);
                        }
                        initialLoad = false;
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            audioServiceBound = false;
        }
    };
    /**
     * When the binding arrives, the cache service is pointed at this screen's own record file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
            cacheServiceBound = true;
            
            cacheService.selectFile("Radio128002_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // The session state is cleared on disconnect, along with the bound flag.
            cacheConnectionState = null;
        }
    };
    /**
     * Blink tick. timeBlinkState starts false, so the first run hides the time, the second shows
     * it, and so on. BlinkTimer decides when ticks run, and the state receivers stop it and force
     * the time visible again.
     */
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeView != null) {
                // Set the time view to blink
                if (timeBlinkState) {
                    timeView.setVisibility(View.VISIBLE);
                } else {
                    timeView.setVisibility(View.INVISIBLE);
                }
                // Toggle for next update
                timeBlinkState = !timeBlinkState;
            }
        }
    });

    /*
     * Private progress update
     */

    private Runnable progressUpdater = new Runnable() {
        
        @Override
        public void run() {
            // Writes the service position into the seek bar and time text, then schedules itself
            // again 1000 ms later only while the service is playing, so the loop ends on its own
            // after a pause or stop. A position of -1 shows 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The repeat is posted on whichever view exists, the seek bar if present
                        // and otherwise the time view.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }

            }
        }
    };

    /*
     * Android lifecycle
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The content view must be set before the stub, buttons and list view are looked up below.
        super.onCreate(savedInstanceState);
        
        // Setup the UI
        setContentView(R.layout.audio_list);
        // The controls come from a stub. setInflatedId(View.NO_ID), which is View.NO_ID, leaves the
        // inflated root with the id from its own layout.
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.radio_controls);
            controlStub.setInflatedId(View.NO_ID);
            // The stub inflates the radio control bar. If inflation returns null the stub is
            // hidden instead.
            View v = controlStub.inflate();
            if (v == null) {
                controlStub.setVisibility(View.GONE);
            } else {
                TextView trackTitle = (TextView) v.findViewById(R.id.track_title);
                if (trackTitle != null) {
                    try {
                        // ColorParser may throw IllegalArgumentException; the title then keeps the
                        // colour from its layout.
                        trackTitle.setTextColor(ColorParser.parse("#bebebe"));
                    } catch (IllegalArgumentException ex) {
                    }
                }
            }
        }
        
        // Each button is looked up and given this activity as its click listener, so onClick
        // dispatches on the view id. Missing buttons are skipped.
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

        // The theme is resolved once, and the same id is applied here and reapplied in onStart
        // through refreshTheme.
        if (themeId == -1) {
            themeId = ActionBarHelper.getThemeId(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.setupActionBar(actionBar, false, sActionBarHelper.resolve(this, "list"));
            ActionBarHelper.applyTheme(this, actionBar, themeId);
        }
        
        ListView listView = getListView();
        // Long-pressing a row opens the menu built by onCreateContextMenu.
        registerForContextMenu(listView);
        
        // - Set up track info data, if any saved in instance
        boolean hasTrackInfoItem = false;
        // Restores the track-info fields, status text and refresh flags. A non-null pending item
        // means a fetch was running, and that affects the playlist load age below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                hasTrackInfoItem = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // These are restored so that a menu built after recreation can show a refresh spinner
            // requested before it.
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        // - Initialize the playlist
        initialLoad = savedInstanceState == null;
        // If the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the result. Otherwise an expandable playlist is loaded from its saved file
        // and a plain one is built here.
        if (Radio128002_PlaylistManager.isLoadingOrExpanding(this) == false) {
            playlistExpandable = Playlist.isExpandable(
                this, R.array.Radio128002_track_types, R.array.Radio128002_track_files
            );
            if (playlistExpandable) {
                refreshNeeded = true;
                // Trace: a fresh launch with no track-info dialog passes 86400000 ms, which is 24
                // hours, as the maximum saved-file age. When a track-info dialog is shown or
                // pending, it passes 0 instead.
                long maxAge = (showingTrackInfo == false && hasTrackInfoItem == false) ?
                               86400000L :
                               0;
                loadPlaylist(maxAge);
            } else {
                // The non-expandable path builds the playlist synchronously from four resource
                // arrays and binds it at once, so no manager broadcast is involved.
                playlist = new Playlist.PlaylistBuilder(this)
                    .setName("Radio128002/radio_playlist_510201_378700_128002")
                    .loadFromResources(this, R.array.Radio128002_track_files,
                       R.array.Radio128002_track_titles,
                       R.array.Radio128002_track_descriptions,
                       R.array.Radio128002_track_types)
                    .setAdvanceMode(Playlist.AdvanceMode.AUTOMATIC)
                    .setShuffleMode(getShuffleMode())
                    .setRepeatMode(Playlist.RepeatMode.OFF)
                    .setOwner(getClass().getName())
                    .build();
                bindListAdapter(listView);
            }
        } else {
            // On a fresh launch the expandable flag is recomputed. After recreation the bundle
            // values from above are kept.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(
                    this, R.array.Radio128002_track_types, R.array.Radio128002_track_files
                );
            }
            // Show a progress spinner if the playlist is being updated
            if (Radio128002_PlaylistManager.isExpanding(this)) {
                // The spinner is requested now, or held as pending until the options menu exists.
                showRefreshProgress();
            }
        }
        
        // Make media volume buttons control music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Hands the content layout to the activity tracker, which also gets the later lifecycle
        // calls.
        ActivityTracker.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
        
        ActivityHelper.init(this);
        
        // The current display rotation is kept in lastRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The theme is refreshed on each start so the action bar follows themeId.
        ActivityTracker.onStart(this);
        
        ActionBarHelper.refreshTheme(getSupportActionBar(), themeId);
        
        // Get the default play mode
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        
        // Establish a connection with the audio service
        if (audioServiceBound == false &&
            audioServiceStarted == false) {
            // The started flag is set before bindService so that a second onStart before
            // onServiceConnected does not bind twice. onStop resets it together with the bound
            // flag.
            audioServiceStarted = true;
            Intent intent = new Intent(
                "com.BrideFen.audio.action.START", null, this, AudioService.class
            );
            // The same player-type extra value is sent with play requests in onClick.
            intent.putExtra("com.BrideFen.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Each receiver is created and registered only when its field is null. onStop unregisters
        // and nulls them, so each start registers exactly one of each.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.BrideFen.broadcast.STATE_CHANGED");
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
            final IntentFilter filter = new IntentFilter("com.BrideFen.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.BrideFen.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        
        // Listens for every manager outcome, including SAVED, which PlaylistManagerReceiver
        // accepts but takes no action on.
        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.BrideFen.Radio128002.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.BrideFen.Radio128002.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.BrideFen.Radio128002.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.BrideFen.Radio128002.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.BrideFen.Radio128002.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        
        // The UI is refreshed here as well as on connect, since the service may already be bound
        // when the activity restarts.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // After a restart, an expandable playlist is refetched according to the manager's status:
        // EXPANDED requests a fresh expansion and SAVED reloads the saved file with a 24-hour
        // maximum age. Other statuses leave things as they are.
        if (playlistExpandable) {
            ActivityTracker.onRestart();
            PlaylistStatus status = Radio128002_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The saved list position is applied only once and then cleared, so later resumes keep the
        // user's scrolling.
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
        // Scroll position and playback state are written on every pause, and bindListAdapter
        // restores the scroll position.
        savePlaybackState();
        retainingInstance = false;
    }
    
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The expandable playlist is saved on stop unless the manager reports a save or expansion
        // in progress.
        if (playlistExpandable) {
            if (Radio128002_PlaylistManager.isSavingOrExpanding(this) == false) {
                savePlaylist();
            }
        }
        // Stop any background tasks
        if (cacheRefreshTask != null) {
            // Cancelling makes the cache task skip its remaining items and its post-execute
            // refresh.
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        // Disconnect from audio service
        if (audioServiceBound) {
            // Both flags are reset so the next onStart binds again.
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceStarted = false;
        }
        
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        // Unregister the receiver
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        
        // Reset the UI control references        
        titleView = null;
        // updatePlaybackUi writes the now-playing title only when titleView is null, so clearing
        // it here makes the next refresh rewrite the title. The seek bar is looked up again on
        // demand.
        seekBar = null;
        
        // Hide any refresh progress indicator
        hideRefreshProgress();
        
        // The spinner is hidden before the tracker is told of the stop, and the pending flag is
        // cleared with it.
        ActivityTracker.onStop(this);
    }

    @Override
    protected void onDestroy() {
        ActivityTracker.onDestroy(this);
        super.onDestroy();
        // Any track-info fetch still running is cancelled and dropped with its item, and the album
        // art view's drawables are released.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        if (albumArtView != null) {
            albumArtView.setImageDrawable(null);
            albumArtView.setBackgroundDrawable(null);
            albumArtView = null;
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks the recreation as a configuration change. onPause clears the mark again.
        retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The list scroll state is saved under listState, then restored by onRestoreInstanceState
        // and applied in onResume.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        
        // Save the track info data, if info was requested
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is shown. Otherwise no offset
        // is stored and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // statusText is stored so onCreate can restore the title text before the service
        // reconnects.
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Stored here and applied in onResume, after the adapter has been bound in onCreate.
        listState = savedInstanceState.getParcelable("listState");
    }

    /**
     * Called when a row in the list is selected
     */
    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        // Row position plus offset gives the playlist index. A negative result is ignored, but
        // super still receives the click.
        int trackIndex = playlistOffset + position;
        if (trackIndex >= 0) {
            playTrack(trackIndex);
        }
        super.onListItemClick(listView, view, position, id);
    }

    /*
     * Private lifecycle methods
     */

    private void expandPlaylist() {
        // Asks the manager to build the playlist from the four resource arrays. An empty playlist
        // carrying the name and modes is registered first as the manager's current playlist. The
        // result comes back as a PLAYLIST_EXPANDED broadcast and is saved under the same file name
        // that load and save use.
        Intent intent = new Intent(
            "com.BrideFen.Radio128002.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio128002_PlaylistManager.class
        );
        Playlist p = new Playlist.PlaylistBuilder(this)
                  .setName("Radio128002/radio_playlist_510201_378700_128002")
                  .setAdvanceMode(Playlist.AdvanceMode.AUTOMATIC)
                  .setShuffleMode(getShuffleMode())
                  .setRepeatMode(Playlist.RepeatMode.OFF)
                  .setOwner(getClass().getName())
                  .build();        
        // If building fails, a toast is shown and the existing playlist stays bound.
        if (p != null) {
            Radio128002_PlaylistManager.setCurrentPlaylist(p);
            intent.putExtra("com.BrideFen.PlaylistManager.extra.FILES_RES_ID", R.array.Radio128002_track_files);
            intent.putExtra("com.BrideFen.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio128002_track_titles);
            intent.putExtra("com.BrideFen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio128002_track_descriptions);
            intent.putExtra("com.BrideFen.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio128002_track_types);
            intent.putExtra("com.BrideFen.PlaylistManager.extra.FILENAME", "Radio128002_playlist.json");
            intent.putExtra("com.BrideFen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showRefreshProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            bindListAdapter(getListView());
        }
    }

    /**
     * Hands the new playlist to the audio service, keeping the track that is currently playing selected
     */
    private void restoreCurrentTrack(Playlist newPlaylist) {
        // Only runs when both the service and the new playlist exist. At its call sites the
        // playlist field already refers to newPlaylist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // Index reconciliation is skipped when the service's playlist isEqualTo the
                // current one. If the service holds a different playlist that does not match,
                // nothing is handed over at all.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Trace: service index 3 whose item is the service's current item keeps 3.
                    // Otherwise the current item is searched in the new playlist, first as an item
                    // and then by URI, and -1 results if neither is found.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An invalid index, such as -1, leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state so rows can show it.
                newPlaylist.setState(audioService.getState());
            }
            // The new playlist replaces the service's playlist even when the service had none.
            audioService.setPlaylist(newPlaylist);
            audioService.refreshPlaylist();
        }
    }

    private void bindListAdapter(ListView listView) {
        if (listView != null) {
            // The adapter is created once. Later calls only swap the playlist, which keeps the
            // list view attached to the same adapter.
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio128002));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Restores the scroll saved by savePlaybackState: the first stored value is the first
            // visible row and the second is that row's pixel top, passed to setSelectionFromTop in
            // that order. Both default to 0.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listTop = prefs.getInt("listIndex", 0);
                int listLeft = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(listTop, listLeft);
            }
            
            // Auto-plays track 0 on a fresh launch when the service is stopped, or paused on
            // another playlist. The flag is cleared only once both the playlist and the service
            // exist, so the connection callback can do the same check if the service arrives
            // later.
            if (initialLoad) {
                if (playlist != null && audioService != null) {
                    boolean playing = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                        (audioService.isPaused() && playing == false)) {
                        playTrack(0);
                    }
                    initialLoad = false;
                }
            }
        }
    }
    
    private void playTrack(int position) {
        if (playlist != null) {
            // The index is set on the playlist before it is handed to the service, so the service
            // starts from it.
            playlist.setCurrentIndex(position);
        }
        // The list adapter must already be set; a null item, as from a position the adapter cannot
        // resolve, makes the call do nothing more.
        AudioItem item = (AudioItem) getListAdapter().getItem(position);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.refreshPlaylist();
                audioService.setAutoPlay(false);
                // Playback starts through an intent to the service's own play action, carrying the
                // track index.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.BrideFen.extra.TRACK_INDEX", position);
                Radio128002.this.startService(intent);
                
                // Clearing titleView makes updatePlaybackUi rewrite the title. If not yet bound,
                // the same intent is used to bind, and onServiceConnected refreshes the UI.
                titleView = null;
                if (audioServiceBound == false) {
                    audioServiceStarted = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                    
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }
    
    /**
     * Applies the mode to the service and the playlist and stores its name under REPEAT_MODE with
     * a synchronous commit. onClick reads that key to cycle the mode. A null or empty message
     * skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
        SharedPreferences playerSettings = getSharedPreferences(
            "com.BrideFen.AudioActivity", MODE_PRIVATE
        );
        if (playerSettings != null) {
            SharedPreferences.Editor settingsEditor = playerSettings.edit();
            if (settingsEditor != null) {
                settingsEditor.putString("REPEAT_MODE", mode.name());
                settingsEditor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }
    
    /**
     * Sets the mode on both the activity's playlist and whatever playlist the service holds, which
     * may belong to another screen, then stores it under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.setShuffleMode(mode);
        }
        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.setShuffleMode(mode);
        }
        SharedPreferences playerSettings = getSharedPreferences(
            "com.BrideFen.AudioActivity", MODE_PRIVATE
        );
        if (playerSettings != null) {
            SharedPreferences.Editor settingsEditor = playerSettings.edit();
            if (settingsEditor != null) {
                settingsEditor.putString("PLAYLIST_MODE", mode.name());
                settingsEditor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }
    
    /**
     * The stored preference wins. Without one, the mode comes from the playlist, then from the
     * service, and finally SEQUENTIAL. A stored name that is not a ShuffleMode constant throws
     * from valueOf.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        String storedMode = getSharedPreferences("com.BrideFen.AudioActivity", MODE_PRIVATE).getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getShuffleMode();
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void savePlaybackState() {
        // Trace: a list scrolled so row 5 is on top and shifted up by 12 pixels stores listIndex 5
        // and listTop -12. An empty list stores 0 for the offset.
        int index = getListView().getFirstVisiblePosition();        
        View v = getListView().getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                // The playlist's state name and current index are stored too, under playerState
                // and currentTrack.
                if (playlist != null) {
                    editor.putString("playerState", playlist.getState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /*
     * Menu methods
     */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        
        // Create the Share action
        if (shareProviderEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider shareProvider = (ShareActionProvider) shareItem.getActionProvider();
                if (shareProvider != null) {
                    shareProvider.setShareHistoryFileName("share_history.xml");
                    shareProvider.setShareIntent(buildShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        
        // The default menu is inflated after the radio menu, and the refresh item comes from it.
        inflater.inflate(R.menu.default_options_menu, menu);
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is shown now; showRefreshProgress then
            // clears the pending flag.
            if (startProgressPending) {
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
    
    /**
     * True only when the service exists and it currently holds a playlist matching this one.
     * Broadcast handling and UI updates are gated on this.
     */
    private boolean isPlaylistPlaying() {
        return  audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning true early stops the item from reaching ActionBarHelper and super. The shuffle
        // cases leave it false, so those items are still passed on after the mode changes.
        boolean callDefaultMethod = false;
        switch (item.getItemId()) {
            case R.id.stop:
                {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        Radio128002.this.startService(intent);
                    }
                    callDefaultMethod = true;
                    break;
                }
            case R.id.refresh:
                savePlaybackState();
                // The scroll position is saved before expansion, so the rebind after
                // PLAYLIST_EXPANDED can restore it.
                expandPlaylist();
                callDefaultMethod = true;
                break;
            case R.id.share:
                startActivity(buildShareIntent());
                callDefaultMethod = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(
                    Playlist.ShuffleMode.SHUFFLE,
                    null
                );
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(
                    Playlist.ShuffleMode.SEQUENTIAL,
                    null
                );
                break;
            case R.id.repeat_mode_off:
                // Repeat changes are applied only when a playlist exists. Otherwise the item falls
                // through to the helper and super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    callDefaultMethod = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    callDefaultMethod = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    callDefaultMethod = true;
                }
                break;
            case R.id.goto_current_track:
                if (playlist != null) {
                    if (audioService != null) {
                        // Scrolls to the service's current track when this playlist is the one
                        // playing and the index is valid. Any other case shows a no-current-track
                        // toast.
                        if (isPlaylistPlaying() && playlist.isValidIndex(audioService.getPlaylist().getCurrentIndex())) {
                            getListView().setSelection(audioService.getPlaylist().getCurrentIndex() - playlistOffset);
                            callDefaultMethod = true;
                            break;
                        }
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                    .show();
                callDefaultMethod = true;
                break;
        }

        return callDefaultMethod || 
               ActionBarHelper.handleOptionsItem(this, item) ||
               super.onOptionsItemSelected(item);
    }

    /*
     * Context menu methods
     */

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Trace: with offset 0, long-pressing row 4 checks playlist index 4. Entries keep the raw
        // row position 4 as their item id, and onContextItemSelected adds the offset back.
        AdapterView.AdapterContextMenuInfo info = 
            (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position + playlistOffset;
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                menu.add(GROUP_TRACK_INFO, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only when enabled and when the device reports a phone
            // radio.
            if (ringtoneMenuEnabled && isPhoneIdle()) {
                menu.add(GROUP_SET_RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(GROUP_SET_NOTIFICATION, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(GROUP_SET_ALARM, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(GROUP_SHARE, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled;
        
        // The item id carries the row position. -1 means the item was not added by this menu, and
        // it goes to super.
        int position = item.getItemId();
        if (position != -1) {
            position += playlistOffset;
            switch (item.getGroupId()) {
            case GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.getSource().isLiveStream();
                        // Setting the pending item before showDialog matters: onPrepareDialog for
                        // the getting-info dialog reads it to start the fetch.
                        Radio128002.this.trackInfoItem = audioItem;
                        Radio128002.this.showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case GROUP_SET_RINGTONE:
                if (ringtoneMenuEnabled) {
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case GROUP_SET_NOTIFICATION:
                if (notificationMenuEnabled) {
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case GROUP_SET_ALARM:
                if (alarmMenuEnabled) {
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                }
                break;
            case GROUP_SHARE:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // When no share text can be built, it falls back to the app title in
                            // the same listening-to format.
                            String shareText = buildShareText(audioItem);
                            if (shareText.length() == 0) {
                                String appName = ActionBarHelper.getAppTitle(this, themeId);
                                shareText = getString(R.string.listening_to, appName);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case CONTEXT_MENU_CACHE_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Only downloadable, non-live items are cached. The bound cache service is
                    // called directly when present; otherwise a DOWNLOAD intent starts the service
                    // with the URI and the AUTOPLAY flag.
                    if (audioItem != null && audioItem.isDownloadable()) {
                        if (audioItem.getSource().isLiveStream() == false) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.getUri(), false, true);
                            } else {
                                Intent intent = new Intent(
                                    "com.BrideFen.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class
                                );
                                intent.putExtra("com.BrideFen.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("com.BrideFen.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            case CONTEXT_MENU_CACHE_WITHOUT_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        if (audioItem.getSource().isLiveStream() == false) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.getUri(), false, false);
                            } else {
                                Intent intent = new Intent(
                                    "com.BrideFen.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class
                                );
                                intent.putExtra("com.BrideFen.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("com.BrideFen.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            case CONTEXT_MENU_CHECK:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Cancels any running download for the row's item when the cache service
                        // is bound.
                        cacheService.cancelDownload(audioItem.getUri());
                    }
                }
                break;
            case CONTEXT_MENU_PLAY:
                playTrack(position);
                break;
            // Handled the same way as play.
            case CONTEXT_MENU_HIGHLIGHT:
                playTrack(position);
                break;
            case CONTEXT_MENU_PAUSE:
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the row is the current track of this playlist
                    // in the service. Other rows are ignored silently.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.refreshPlaylist();
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        Radio128002.this.startService(intent);
                    }
                }
                break;
            case CONTEXT_MENU_STOP:
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.refreshPlaylist();
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        Radio128002.this.startService(intent);
                    }
                }
                break;
            case CONTEXT_MENU_REMOVE_FROM_CACHE:
                // Resets the cached progress for the row's URI to 0. For the track currently
                // playing from this playlist, the service's playback position is reset as well.
                // Rows are redrawn only if a reset happened.
                if (audioService != null && playlist != null) {
                    boolean removeFile = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.refreshPlaylist();
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getTrackUri(position), 0);
                        }
                        removeFile = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getTrackUri(position), 0);
                        removeFile = true;
                    }
                    
                    // Refresh the list rows
                    if (removeFile) {
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case CONTEXT_MENU_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            // Deletes through the bound cache service, or through a DELETE intent
                            // when not bound.
                            cacheService.deleteCachedFile(audioItem.getUri());
                        } else {
                            Intent intent = new Intent(
                                "com.BrideFen.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class
                            );
                            intent.putExtra("com.BrideFen.extra.FROM_URI", audioItem.getUri());
                            startService(intent);
                        }
                    }
                }
                break;
            // Unknown groups go to super and skip the handled flag.
            default:
                return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        
        return handled;
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;  
        switch (id) {
        case 0:
            // Id 0 is not one of the named dialog ids; its dialog comes from DialogFactory.
            dialog = DialogFactory.create(this);
            break;
        case DIALOG_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                
                AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
                dlgBuilder.setTitle(R.string.track_info_dialog_title)
                          .setView(trackInfoView)
                          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Both OK and cancel clear the flag, so recreation does not
                                    // reopen the dialog.
                                    showingTrackInfo = false;
                                }
                            })
                          .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            });
                dialog = dlgBuilder.create();
                break;
            }
        case DIALOG_GETTING_TRACK_INFO:
            {
                // Indeterminate spinner shown while info is fetched. The fetch itself starts in
                // onPrepareDialog.
                ProgressDialog dlg = new ProgressDialog(this);
                dialog = dlg;
                dlg.setMessage(
                    getString(R.string.getting_track_info)
                );
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        // Cancelling aborts a running fetch and removes the dialog, so the next
                        // showDialog builds a new one. With no task running, the dialog is only
                        // dismissed.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case DIALOG_TRACK_INFO:
            // Filled only while the info flag is set. Each section's heading, rule line and text
            // are shown together when the value is non-empty and hidden together otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleControl = (TextView)
                    trackInfoView.findViewById(R.id.title_text);
                if (titleControl != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleControl.setText(trackInfoTitle);
                    } else {
                        titleControl.setText(
                            getString(R.string.track_has_no_title)
                        );
                    }
                }
                View artistHeading =    trackInfoView.findViewById(R.id.artist_heading);
                View artistLine =       trackInfoView.findViewById(R.id.artist_line);
                TextView artistControl = (TextView)
                    trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistControl != null) {
                        artistControl.setText(trackInfoArtist);
                        artistControl.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistControl != null) {
                        artistControl.setVisibility(View.GONE);
                    }
                }
                
                View albumHeading =     trackInfoView.findViewById(R.id.album_heading);
                View albumLine =        trackInfoView.findViewById(R.id.album_line);
                TextView albumControl = (TextView)
                    trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumControl != null) {
                        albumControl.setText(trackInfoAlbum);
                        albumControl.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumControl != null) {
                        albumControl.setVisibility(View.GONE);
                    }
                }
                
                View yearHeading =      trackInfoView.findViewById(R.id.year_heading);
                View yearLine =         trackInfoView.findViewById(R.id.year_line);
                TextView yearControl =  (TextView)
                    trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearControl != null) {
                        yearControl.setText(trackInfoYear);
                        yearControl.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearControl != null) {
                        yearControl.setVisibility(View.GONE);
                    }
                }
                
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastControl = (TextView)
                    trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastControl != null) {
                        shoutcastControl.setText(trackInfoShoutcast);
                        shoutcastControl.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastControl != null) {
                        shoutcastControl.setVisibility(View.GONE);
                    }
                }
                
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionControl = (TextView)
                    trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionControl != null) {
                        descriptionControl.setText(trackInfoDescription);
                        descriptionControl.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, when the description has
                        // its height and the saved offset can be reached.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() { 
                                @Override
                                public void run() { 
                                    scrollView.scrollTo(0, trackInfoScrollY); 
                                } 
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionControl != null) {
                        descriptionControl.setVisibility(View.GONE);
                    }
                }
            }
            break;
        case DIALOG_GETTING_TRACK_INFO:
            {
                // The item is captured in a final local for the callbacks. Live streams query
                // stream statistics, assets are read through a file descriptor, and anything else
                // goes to the remote metadata task.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.getSource().isLiveStream()) {
                        trackInfoItem = item;
                        ShoutcastInfoTask.LocalTrackInfoCallback streamInfoCallback = 
                            new ShoutcastInfoTask.LocalTrackInfoCallback() {
                            
                            @Override
                            public void onResult(ShoutcastInfo info) {
                                // Hide this progress dialog
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                trackInfoItem = null;
                                
                                // Trace: a stream titled "Jazz" whose info reports the song "Blue"
                                // gets the title "Jazz", two line breaks, then "Blue". The stats
                                // text is five lines: online or offline from a non-zero status,
                                // then current and unique listeners, peak, maximum and bitrate.
                                if (info != null && info != ShoutcastInfo.empty()) {
                                    String lineBreak = System.getProperty("line.separator");
                                    if (info.getSongTitle().length() > 0) {
                                        trackInfoTitle = item.getTitle() + lineBreak + lineBreak + info.getSongTitle();
                                    } else {
                                        trackInfoTitle = item.getTitle();
                                    }
                                    trackInfoShoutcast = 
                                          (info.getStatus() != 0 ?
                                           getString(R.string.metadata_status_online) :
                                           getString(R.string.metadata_status_offline)) + lineBreak +
                                          getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getUniqueListeners()) + lineBreak +
                                          getString(R.string.metadata_peak_listeners, info.getPeakListeners()) + lineBreak +
                                          getString(R.string.metadata_max_listeners, info.getMaxListeners()) + lineBreak +
                                          getString(R.string.metadata_bitrate, info.getBitrate());
                                } else {
                                    // With no info, or the empty marker instance, only the item
                                    // title is shown and the stats section is hidden.
                                    trackInfoTitle = item.getTitle();
                                    trackInfoShoutcast = "";
                                }
                                
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                                trackInfoDescription = item.getDescription();
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                trackInfoTask = null;
                                // Show the track info
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };
                        ShoutcastInfoTask streamTask = new ShoutcastInfoTask(streamInfoCallback);
                        trackInfoTask = streamTask;
                        streamTask.execute(item.getUri());
                    } else {
                        trackInfoItem = item;
                        MetadataListener listener = new MetadataListener() {
                            
                            @Override
                            public void onMetadata(TrackMetadata metadata) {
                                // Hide this progress dialog
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                trackInfoItem = null;
                                
                                trackInfoTitle = item.getTitle();
                                if (metadata != null) {
                                    trackInfoArtist = metadata.getArtist();
                                    trackInfoAlbum = metadata.getAlbum();
                                    trackInfoYear = metadata.getYear();
                                } else {
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                }
                                
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.getDescription();
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                trackInfoTask = null;
                                // Show the track info
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };
                        
                        // Asset paths are prefixed with the playlist folder when it is non-empty,
                        // for example "radio" plus "a.mp3" gives "radio/a.mp3".
                        if (item.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String filename = item.getUri();
                                String folder = playlist != null ? playlist.getFolder() : null;
                                if (folder != null && folder.equals("") == false) {
                                    filename = folder + "/" + filename;
                                }
                                // openFd can fail with IOException. The fallback then shows the
                                // dialog with only title and description.
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (mainHandler != null) {
                                    // The fallback is posted rather than run inline because this
                                    // code is still inside onPrepareDialog for the dialog that it
                                    // removes.
                                    mainHandler.post(new Runnable() {
                                        
                                        @Override
                                        public void run() {
                                            // Hide this progress dialog
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            trackInfoItem = null;
                                            trackInfoTask = null;
                                            
                                            trackInfoTitle = item.getTitle();
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.getDescription();
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            // Show the track info
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(item.getUri());
                        }
                    }
                } else {
                    // With no pending item, for example after recreation without one, the spinner
                    // is removed on a later loop pass and an error toast is shown.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            
                            @Override
                            public void run() {
                                // Hide this progress dialog
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                // Show an error that the track info could not be retrieved
                                Toast.makeText(Radio128002.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                            
                        });
                    }
                }
            }
            break;
        }
    }

    /*
     * Activity callback methods
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /*
     * Private user interface methods
     */

    /**
     * Returns true unless the device reports that it has no phone radio
     */
    private boolean isPhoneIdle() {
        // A null telephony service counts as having a phone.
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null ||
                tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    
    /**
     * Set the selected audio track as the device's ringtone
     */
    private void setAsSound(int position, int ringtoneType) {
        // Requires mounted external storage, a valid index, and an item that is not a live stream;
        // ringtones also require a phone radio. Each failure shows its own toast. Otherwise
        // SetRingtoneService gets the item, the playlist folder and the type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ?
                                 playlist.getItem(position) :
                                 null;
                if (item != null) {
                    if (item.getSource().isLiveStream()) {
                        Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG
                        ).show();
                    } else if (isPhoneIdle() == false && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                            this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG
                        ).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.BrideFen.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.BrideFen.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        intent.putExtra("com.BrideFen.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(
                        this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG
                    ).show();
                }
            } else {
                Toast.makeText(
                    this, R.string.error_no_playlist, Toast.LENGTH_LONG
                ).show();
            }
        } else {
            Toast.makeText(
                this, 
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), 
                Toast.LENGTH_LONG
            ).show();
        }
    }
    
    private String getRingtoneTypeName(int ringtoneType) {
        String typeName;
        // Only the ringtone, notification and alarm types have names. Any other value throws, and
        // setAsSound is only called with these three.
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            typeName = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            typeName = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            typeName = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    private Intent buildShareIntent() {
        String shareText = "";
        // An active service supplies the now-playing text, wrapped in the listening-to string
        // unless it is the no-track text, plus the current item's URI when shareable. Trace: text
        // "Night Show" and shareable URI u give the formatted text, a space, then u.
        if (audioService != null && audioService.isActive()) {
            String npText = audioService.getNowPlayingText();
            if (npText != null && 
                npText.length() > 0 && !
                npText.equals(getString(R.string.no_track))) {
                shareText = getString(R.string.listening_to, npText);
            }
            AudioItem item = audioService.getCurrentItem();
            if (   item != null &&
                item.isUriShareable()) {
                if (shareText.length() > 0) {
                    shareText += " ";
                }
                shareText += item.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            AudioItem item = playlist.getCurrentItem();
            shareText = buildShareText(item);
        }
        // Empty text falls back to the app title in the same listening-to format.
        if (shareText.length() == 0) {
            String appName = ActionBarHelper.getAppTitle(this, themeId);
            shareText = getString(R.string.listening_to, appName);
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        return intent;
    }
    
    private String buildShareText(AudioItem item) {
        String shareText;
        // Trace: title "T", artist "A", no album, year "Y" gives "T (A, Y)". With only the album
        // "B" it gives "T (B)". A shareable URI is appended after a space.
        if (item != null) {
            shareText = item.getTitle();
            if (shareText != null && shareText.length() > 0) {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();
                boolean artistExists = (artist != null && artist.length() > 0);
                boolean albumExists = (album != null && album.length() > 0);
                boolean yearExists = (year != null && year.length() > 0);
                if (artistExists || albumExists || yearExists) {
                    shareText += " (";
                    if (artistExists) {
                        shareText += artist;
                        if (albumExists) {
                            shareText += ", " + album;
                        }
                        if (yearExists) {
                            shareText += ", " + year;
                        }
                    } else if (albumExists) {
                        shareText += album;
                        if (yearExists) {
                            shareText += ", " + year;
                        }
                    } else if (yearExists) {
                        shareText += year;
                    }
                    shareText += ")";
                }
                if (item.isUriShareable()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += item.getUri();
                }
            } else {
                // With no title the URI alone is used, or "" when there is none.
                String uri = item.getUri();
                if (uri != null && uri.length() > 0) {
                    shareText = item.getUri();
                } else {
                    shareText = "";
                }
            }
        } else {
            shareText = "";
        }
        // Every result, even "", is passed through the listening-to string.
        return getString(R.string.listening_to, shareText);
    }
    
    /*
     * Overridden callback methods
     */
    
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands this playlist to the service and starts from its current index, or 0
                // without a playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.refreshPlaylist();
                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int track = playlist != null ? playlist.getCurrentIndex() : 0;
                    i.putExtra("com.BrideFen.extra.TRACK_INDEX", track);
                    i.putExtra("com.BrideFen.extra.PLAYER_TYPE", 3);
                    startService(i);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    Radio128002.this.startService(i);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    Radio128002.this.startService(i);
                }
            } else if (id == R.id.prev) {
                // If the service is playing this playlist, previous and next go to the service.
                // Otherwise only the local current index moves and the rows are redrawn, without
                // starting playback.
                if (this.isPlaylistPlaying()) {
                    Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    Radio128002.this.startService(i);
                } else if (playlist != null) {
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                        this, R.string.error_no_playlist, Toast.LENGTH_LONG
                    ).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlaylistPlaying()) {
                    Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    Radio128002.this.startService(i);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                        this, R.string.error_no_playlist, Toast.LENGTH_LONG
                    ).show();
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // Toggles between SEQUENTIAL and SHUFFLE based on getShuffleMode, and shows a
                // toast for the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on)
                    );
                } else {
                    setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off)
                    );
                }
            } else if (id == R.id.indicator_repeat_box) {
                SharedPreferences repeatSettings = getSharedPreferences(
                    "com.BrideFen.AudioActivity", MODE_PRIVATE
                );
                // Cycles the stored mode OFF → ONE_TRACK → ALL_TRACKS → OFF, with a missing value
                // read as OFF. A stored name that is not a RepeatMode constant throws.
                switch (Playlist.RepeatMode.valueOf(
                    repeatSettings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))) {
                case OFF:
                    setRepeatMode(
                        Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song)
                    );
                    break;
                case ONE_TRACK:
                    setRepeatMode(
                        Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs)
                    );
                    break;
                case ALL_TRACKS:
                    setRepeatMode(
                        Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off)
                    );
                    break;
                default:
                    break;
                }
            }

        }
    }
    
    /*
     * Private dependency methods
     */
    
    private void showRefreshProgress() {
        // With the refresh item present, the spinner replaces its icon now. Otherwise the request
        // is remembered for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            // Set the progress action view to a progress spinner
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            // Remove the progress spinner from the refresh action
            refreshMenuItem.setActionView(null);
        }
        // The pending flag is cleared either way, so a menu built later shows no spinner.
        startProgressPending = false;
    }
    
    private void updatePlaybackUi() {
        // Does nothing unless this playlist is the one in the service. The title is written only
        // when titleView is null, as after onStop or playTrack, and the progress loop is started
        // 1000 ms later while playing.
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.isActive()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    setTimeText("0:00");
                }
                
                if (audioService.isPlaying()) {
                    if (timeView != null) {
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                // When the service is not active the time shows 0:00 and the buttons still update.
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
    
    private void loadPlaylist(long maxAge) {
        // Asks the manager to load the saved file if it is no older than maxAge. The answer comes
        // as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        Intent intent = new Intent(
            "com.BrideFen.Radio128002.PlaylistManager.action.LOAD", null, this, Radio128002_PlaylistManager.class
        );
        intent.putExtra("com.BrideFen.PlaylistManager.extra.FILENAME", "Radio128002_playlist.json");
        intent.putExtra("com.BrideFen.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }
    
    private void savePlaylist() {
        Intent intent = new Intent(
            "com.BrideFen.Radio128002.PlaylistManager.action.SAVE", null, this, Radio128002_PlaylistManager.class
        );
        intent.putExtra("com.BrideFen.PlaylistManager.extra.FILENAME", "Radio128002_playlist.json");
        // The intent carries only the file name, so the playlist to save is set as the manager's
        // current playlist before the service is started.
        Radio128002_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    private void updatePlayPauseButtons(boolean playing) {
        // Play and pause are shown one at a time. Pause shows only when the caller reports playing
        // and this playlist is the service's playlist.
        boolean playlistPlaying = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playlistPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playlistPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            // One toast is created and reused, and each message replaces its text.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }
    
    private void setTimeText(String text) {
        // The view is looked up once and kept until onStop. If the layout has no time view, text
        // is dropped.
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }
    
    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so saved state and the no-track
        // checks see the latest title.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }


}
