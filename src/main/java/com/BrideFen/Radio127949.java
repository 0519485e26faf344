/*
 * Shows a radio playlist as a list screen and drives playback by sending start intents to a bound
 * audio service, whose broadcasts then update the controls and the list. On creation the playlist
 * is either built at once from resource arrays or requested from a separate playlist manager
 * service (load, expand, save); that service answers through the `PlaylistManagerReceiver`
 * broadcast receiver, which installs the result and hands it to the audio service. `onStart` binds
 * the audio service and registers three receivers, and `onStop` undoes both in the same order, so
 * receivers exist only while the screen is visible. The `playlist` field, the `audioService`
 * reference and the `firstStart` flag are shared by the lifecycle methods, the service connection
 * and the receivers, and most actions act only when `isPlayingPlaylist` says the service is
 * playing this same playlist. A context menu per row adds track info dialogs fed by background
 * lookups, ringtone setting, sharing, and cache downloads.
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
 * List activity for the radio playlist, and the click listener for its play, pause, stop,
 * previous, next, shuffle and repeat controls.
 */
public class Radio127949 extends SherlockListActivity implements View.OnClickListener {
    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance; `onCreate` asks it to resolve the "list" value that is passed into
     * the action bar setup.
     */
    private static ActionBarHelper.ThemeResolver themeHelper = new ActionBarHelper.ThemeResolver();
    /**
     * Registered in `onStart` and set back to null after unregistering in `onStop`, so a null
     * value means "not registered" and guards against registering twice.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and dropped in `onStop`; its `owner` field must point at this activity before it
     * runs, because `doInBackground` reads everything through it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track info dialog (id 2), inflated in `onCreateDialog`;
     * `onPrepareDialog` fills its sections and `onSaveInstanceState` reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog; saved in the bundle, re-applied by a posted
     * `scrollTo`, and reset to 0 each time fresh info is fetched.
     */
    int trackInfoScrollY;
    /**
     * The `trackInfo*` strings hold the text of the info dialog; the lookup callbacks fill them,
     * the bundle keeps them across recreation, and an empty or null value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up; `onPrepareDialog` for the progress dialog (id 3) reads
     * it to pick the lookup, and it is cleared when a lookup ends or is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running lookup task, if any; cancelling the progress dialog or destroying the activity
     * cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True when the track list has to be expanded through the playlist manager service; then the
     * playlist is loaded, expanded and saved there instead of being read straight from resources.
     */
    private boolean playlistIsExpandable;
    private boolean firstStart;
    private boolean retainingInstance;
    /**
     * List scroll state from the last save or restore; `onResume` applies it once and clears it,
     * so later resumes do not jump back to an old position.
     */
    private Parcelable listState;
    /**
     * Refresh item of the options menu; null before the menu is built or when the refresh action
     * was removed, which is what `showRefreshProgress` checks.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when progress was requested before the menu existed; `onCreateOptionsMenu` then shows
     * the spinner and the flag is cleared.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides in `onCreateOptionsMenu` whether the refresh item stays in the menu; it follows
     * `playlistIsExpandable` and is kept across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open; its OK button and cancel clear it, and a restore
     * with it set makes `onCreate` request the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Added to list positions to get playlist indices, and subtracted again when scrolling to the
     * current track.
     */
    private int playlistOffset;
    /**
     * The playlist this screen shows; replaced whenever the manager delivers a loaded or expanded
     * playlist, and swapped for the service's instance when both describe the same list.
     */
    private Playlist playlist;
    private CacheSession cacheBinding;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageView albumArtView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private String statusText;
    /**
     * Set when the binder connects and nulled only in `onDestroy`, so it can outlive an unbind in
     * `onStop`; every use checks it for null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * -1 means not yet resolved; `onCreate` resolves it once and later theme calls reuse it.
     */
    int themeId = -1;
    /**
     * Re-read from the podcast preferences on every `onStart`.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by `showToast`, so a new message replaces the text of the same toast.
     */
    private Toast statusToast = null;
    /**
     * True between `onServiceConnected` and either a disconnect or the unbind in `onStop`.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as `bindService` is called, so a second `onStart` before the connection arrives
     * does not bind again; cleared with `serviceBound` in `onStop`.
     */
    private boolean serviceBindRequested = false;
    /**
     * The three `canSet*` flags gate both adding the ringtone, notification and alarm entries to
     * the context menu and acting on them in `onContextItemSelected`.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    /**
     * Gates the share entry of the context menu and its handling.
     */
    private boolean shareContextEnabled = true;
    /**
     * Keeps the share action provider in the options menu when true; otherwise the share item is
     * removed.
     */
    private boolean showShareOption = false;
    /**
     * Blink phase of the time label; the blink runnable reads it and then flips it.
     */
    private boolean labelVisible = false;
    /**
     * Created with the activity, so it posts to the thread that created it; used to defer dialog
     * removal out of `onPrepareDialog`.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation recorded at creation.
     */
    private int displayRotation = -1;
    /**
     * Connection to the audio service; on connect it reconciles this screen's playlist with the
     * service's and may start the first track.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a `ServiceBinder` whose `getService` returns an `AudioService`;
            // any other binder makes this cast throw.
            audioService = (AudioService) ((ServiceBinder) service).getService();
            serviceBound = true;
            // Runs before the playlist reconciliation below, so title, time and buttons show the
            // service's current state first.
            syncWithService();

            if (audioService != null) {
                // A service paused on this same playlist makes the time label blink, as the
                // `Paused` broadcast would.
                if (isPlayingPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkAnimator != null) {
                            blinkAnimator.start();
                        }
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service with no playlist or an empty one simply takes ours; autoplay is
                    // turned off so the handover alone does not start sound.
                    if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.refreshPlaylist();
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.refreshPlaylist();
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter listAdapter = (PlaylistAdapter)getListAdapter();
                        if (listAdapter != null) {
                            listAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // `firstStart` is true only when `onCreate` had no saved state. Whichever of
                    // this callback and `populateList` first sees a bound service clears the flag,
                    // and starts track 0 under the same rule. Playback is therefore started at
                    // most once per fresh launch.
                    if (firstStart) {
                        // Example: service stopped, so track 0 starts; service paused on another
                        // playlist, so track 0 starts; service playing, or paused on this
                        // playlist, so nothing starts.
                        if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(servicePlaylist))) {
                            playTrack(0);
                        }
                        firstStart = false;
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service; on connect it points the service at this screen's cache
     * data file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
            cacheBound = true;
            audioCacheService.selectFile("Radio127949_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Losing the cache service also drops the cache binding.
            cacheBinding = null;
        }
    };

    /**
     * Each tick shows the time label if `labelVisible` is set, hides it otherwise, and then flips
     * the flag, so ticks alternate; started on pause, stopped on stop, prepare and play with the
     * label forced visible.
     */
    private BlinkTimer blinkAnimator = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (labelVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                labelVisible = !labelVisible;
            }
        }
    });

    /**
     * Pulls the playback position from the service and reschedules itself one second later only
     * while the service reports playing, so a pause or stop ends the cycle.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means the service has none; the label then shows "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(positionUpdater, 1000L);
                }
            } else {
                // Without a seek bar only the label is updated, and the next tick is posted on the
                // label view instead.
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(positionUpdater, 1000L);
                }
            }
        }
    };

    /**
     * True only when the cache service is connected, the URI is non-empty and a file exists at the
     * path the cache service maps that URI to; a null or empty URI gives false without touching
     * the cache.
     */
    private boolean cachedFileExists(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Hands a newly obtained playlist to the service while keeping the service's current track
     * selected in it; a null playlist or a missing service does nothing.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null) {
            if (newPlaylist == null) {
                return;
            }

            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // If the service's playlist differs from this screen's playlist and does not match
                // the new one either, the service is left as it is and nothing is handed over.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // Starts from the service's own index; if that is -1 or no longer points at
                    // the item the service is playing, the playing item is searched in the new
                    // playlist, first as an item and then by URI.
                    int newPosition = servicePlaylist.getCurrentIndex();
                    // Example: the service is at index 4 but its current item now sits at 6 in the
                    // new list, so the lookup gives 6; an item found nowhere gives -1.
                    if (newPosition == -1 || !AudioItem.areSame(servicePlaylist.getItem(newPosition), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            newPosition = newPlaylist.indexOf(item);
                            if (newPosition == -1) {
                                newPosition = newPlaylist.indexOfUri(item.getUri());
                            }
                        } else {
                            newPosition = -1;
                        }
                    }

                    // An invalid result such as -1 leaves the new playlist's current index
                    // untouched.
                    if (newPlaylist.isValidIndex(newPosition)) {
                        newPlaylist.setCurrentIndex(newPosition);
                    }
                }
                // The playback state is copied over even when the index was left alone.
                newPlaylist.setState(audioService.getState());
            }
            // Reached whenever the service exists and the playlist is non-null, including when the
            // service had no playlist before.
            audioService.setPlaylist(newPlaylist);
            audioService.refreshPlaylist();
        }
    }

    /**
     * Builds the controls, restores saved fields, then gets the playlist in one of three ways:
     * straight from resources, through a load request to the manager, or by waiting for a manager
     * request that is already running.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        // The radio controls are inflated into the stub before any button lookup, because the
        // buttons live inside that layout.
        ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // The inflated layout keeps its own root id.
            controlsStub.setInflatedId(View.NO_ID);
            final View inflated = controlsStub.inflate();
            if (inflated == null) {
                // No inflated view means no controls, so the stub itself is hidden.
                controlsStub.setVisibility(View.GONE);
            }
            else {
                final TextView trackTitle = (TextView)inflated.findViewById(R.id.track_title);
                if (trackTitle != null) {
                    // A parse failure only leaves the title at its default colour.
                    try {
                        trackTitle.setTextColor(ColorParser.parse("#bebebe"));
                    }
                    catch (IllegalArgumentException ex) {}
                }
            }
        }
        // Each button is looked up only if not already held, and wired only if the layout has it.
        if (playButton == null) {
            playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)this.findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        // Resolved once; a value already set is kept.
        if (themeId == -1) {
            themeId = ActionBarHelper.getThemeId(this);
        }
        final ActionBar supportActionBar = this.getSupportActionBar();
        if (supportActionBar != null) {
            // The action bar is set up and themed only when the support action bar exists.
            ActionBarHelper.setupActionBar(supportActionBar, false, Radio127949.themeHelper.resolve(this, "list"));
            ActionBarHelper.applyTheme(this, supportActionBar, themeId);
        }
        final ListView listView = this.getListView();
        // Row long-presses open the context menu built in `onCreateContextMenu`.
        this.registerForContextMenu(listView);
        // True when the saved state shows an info lookup in progress or the info dialog open.
        boolean gettingTrackInfo = false;
        // These keys are the ones `onSaveInstanceState` writes; a missing key yields false, null
        // or 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (pendingTrackInfoItem != null || showingTrackInfo);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored title is written back into the title view and into `statusText`.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Only a launch without saved state may auto-start playback.
        firstStart = (savedInstanceState == null);
        // The manager is asked to do work only when it is not already loading or expanding.
        if (!Radio127949_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio127949_track_types, R.array.Radio127949_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // 24 × 60 × 60 × 1000 = 86400000, one day in milliseconds, passed to the manager
                // as the maximum age of a saved playlist file.
                long maxAgeMillisecs = 86400000L;
                // With the info dialog being shown or fetched, the max age passed becomes 0
                // instead of one day.
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAgeMillisecs = 0L;
                }
                loadPlaylist(maxAgeMillisecs);
            } else {
                // Without expansion the playlist is built here from the resource arrays with
                // automatic advance, the stored shuffle mode and repeat off, and the list is
                // filled at once.
                playlist = new Playlist.PlaylistBuilder(this).setName("Radio127949/radio_playlist_510201_378700_127949").loadFromResources(this, R.array.Radio127949_track_files, R.array.Radio127949_track_titles, R.array.Radio127949_track_descriptions, R.array.Radio127949_track_types).setAdvanceMode(Playlist.AdvanceMode.AUTOMATIC).setShuffleMode(this.getPlayMode()).setRepeatMode(Playlist.RepeatMode.OFF).setOwner(this.getClass().getName()).build();
                populateList(listView);
            }
        } else {
            // The manager is already busy: a fresh start recomputes the expandable flag, a restart
            // keeps the restored one, and the playlist arrives later by broadcast.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio127949_track_types, R.array.Radio127949_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            // While an expansion is running the spinner is requested; if the menu does not exist
            // yet it is shown once the menu is built.
            if (Radio127949_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        this.setVolumeControlStream(3);
        ActivityTracker.onCreate(this, (LinearLayout)this.findViewById(R.id.contentLayout));
        ActivityHelper.init(this);
        // The default display may be missing, in which case the rotation stays -1.
        final Display defaultDisplay = ((WindowManager)this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
    }

    /**
     * Binds the audio service once and registers the three receivers; each is created only when
     * its field is null, which `onStop` restores after unregistering.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ActivityTracker.onStart(this);
        ActionBarHelper.refreshTheme(this.getSupportActionBar(), themeId);
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // Both flags are checked, so a bind already pending is not repeated.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            final Intent intent = new Intent("com.BrideFen.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.BrideFen.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
        }
        // Service broadcasts: state, now-playing text, position, track change and error; the
        // receiver acts on them only while this playlist is playing.
        if (audioServiceReceiver == null) {
            final IntentFilter audioFilter = new IntentFilter("com.BrideFen.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.BrideFen.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.BrideFen.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.BrideFen.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.BrideFen.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                this.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            // Results of the ringtone service started by `setAsRingtone`.
            final IntentFilter ringtoneFilter = new IntentFilter("com.BrideFen.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.BrideFen.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                this.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            // Results of the load, expand and save requests sent to the playlist manager.
            final IntentFilter playlistFilter = new IntentFilter("com.BrideFen.Radio127949.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.BrideFen.Radio127949.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.BrideFen.Radio127949.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.BrideFen.Radio127949.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.BrideFen.Radio127949.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                this.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
        // `audioService` survives `onStop`, so on a restart this refreshes the controls from the
        // previous reference before the new connection callback arrives.
        this.syncWithService();
    }

    /**
     * For expandable playlists only: an expansion the manager finished while the screen was hidden
     * is run again, and a saved playlist is reloaded with a one-day max age; other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            ActivityTracker.onRestart();
            final PlaylistStatus status = Radio127949_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The scroll state is applied once and then dropped.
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

    /**
     * Each pause stores the list scroll and the playlist's state and index.
     */
    @Override
    protected void onPause() {
        ActivityTracker.onPause(this);
        super.onPause();
        savePlaybackPosition();
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
        final AudioService audioService = this.audioService;
    }

    /**
     * Saves the playlist unless the manager is busy, stops background work, unbinds, and
     * unregisters the receivers, nulling each so `onStart` registers fresh ones.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Saving is skipped while the manager is saving or expanding, so no second request is
        // sent.
        if (playlistIsExpandable && !Radio127949_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding resets both flags, so the next `onStart` binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping the cached title view makes the next `syncWithService` write the service's
        // now-playing text again, because it sets the title only when this view is null.
        trackTitleView = null;
        seekBar = null;
        // Clears the spinner and any deferred request to show it.
        hideRefreshProgress();
        ActivityTracker.onStop(this);
    }

    /**
     * Cancels a running info lookup and releases the service reference and the album art
     * drawables.
     */
    @Override
    protected void onDestroy() {
        ActivityTracker.onDestroy(this);
        super.onDestroy();
        final AudioService audioService = this.audioService;
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        this.audioService = null;
        if (albumArtView != null) {
            albumArtView.setImageDrawable(null);
            albumArtView.setBackgroundDrawable(null);
            albumArtView = null;
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks that the activity is being recreated with a retained instance; `onPause` clears
        // it.
        retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Writes the keys `onCreate` reads back; the info dialog's scroll is stored only while that
     * dialog is open and its view exists, so otherwise `onCreate` falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Also kept in the field so `onResume` can apply it.
        listState = this.getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Applied and cleared in the next `onResume`.
        listState = savedInstanceState.getParcelable("listState");
    }

    /**
     * Asks the playlist manager to expand the track list: an empty playlist shell with this
     * screen's name and modes is handed over, the intent carries the resource ids and file name,
     * and the result comes back as a broadcast.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.BrideFen.Radio127949.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio127949_PlaylistManager.class);
        final Playlist playlist = new Playlist.PlaylistBuilder(this).setName("Radio127949/radio_playlist_510201_378700_127949").setAdvanceMode(Playlist.AdvanceMode.AUTOMATIC).setShuffleMode(this.getPlayMode()).setRepeatMode(Playlist.RepeatMode.OFF).setOwner(this.getClass().getName()).build();
        if (playlist != null) {
            // The shell travels through the manager's static field, not the intent, so it must be
            // set before `startService`.
            Radio127949_PlaylistManager.setPlaylist(playlist);
            intent.putExtra("com.BrideFen.PlaylistManager.extra.FILES_RES_ID", R.array.Radio127949_track_files);
            intent.putExtra("com.BrideFen.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio127949_track_titles);
            intent.putExtra("com.BrideFen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio127949_track_descriptions);
            intent.putExtra("com.BrideFen.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio127949_track_types);
            intent.putExtra("com.BrideFen.PlaylistManager.extra.FILENAME", "Radio127949_playlist.json");
            // Asks the manager to save the expanded playlist itself, so the expanded branch of the
            // receiver does not save again.
            intent.putExtra("com.BrideFen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            this.startService(intent);
            showRefreshProgress();
        }
        else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            populateList(getListView());
        }
    }

    /**
     * Fills or refreshes the list from `playlist`, restores the scroll position saved in
     * `savePlaybackPosition`, and on a fresh launch may start track 0 under the rule described in
     * the service connection.
     */
    private void populateList(ListView listView) {
        if (listView != null) {
            // The adapter is created once; later calls only swap its playlist.
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio127949));
            }
            else {
                final PlaylistAdapter playlistAdapter = (PlaylistAdapter)getListAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            // Per-activity preferences; with nothing stored, index and offset default to 0, the
            // top of the list.
            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final int listIndex = preferences.getInt("listIndex", 0);
                final int listTop = preferences.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }
            if (firstStart && playlist != null && audioService != null) {
                final boolean isThisPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(0);
                }
                else if (audioService.isPaused() && !isThisPlaylist) {
                    playTrack(0);
                }
                firstStart = false;
            }
        }
    }

    /**
     * Selects the track in the playlist, hands the playlist to the service and sends a play intent
     * with the track index; binds first if the service is not bound yet.
     */
    private void playTrack(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // Plays only when the adapter has an item at this position and the service is connected;
        // otherwise only the playlist index has changed.
        if (getListAdapter().getItem(position) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.refreshPlaylist();
            // Autoplay is turned off; the explicit play intent below starts playback.
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.BrideFen.extra.TRACK_INDEX", position);
            this.startService(intent);
            // Clearing the cached title view makes the next sync rewrite the title for the new
            // track.
            trackTitleView = null;
            // Not bound yet: bind with the same intent and let `onServiceConnected` sync; already
            // bound: sync the controls now.
            if (!serviceBound) {
                serviceBindRequested = true;
                this.bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
            }
            else {
                this.syncWithService();
            }
        }
    }

    @Override
    protected void onListItemClick(final ListView listView, final View view, final int position, final long id) {
        // Example: with an offset of 0, tapping row 3 plays playlist index 3; a negative index is
        // ignored.
        final int index = playlistOffset + position;
        if (index >= 0) {
            playTrack(index);
        }
        super.onListItemClick(listView, view, position, id);
    }

    /**
     * Applies the repeat mode to the service and to this playlist, stores it, and shows the
     * message if one is given.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
        final SharedPreferences sharedPreferences = getSharedPreferences("com.BrideFen.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                // The mode is stored by enum name under "REPEAT_MODE" in the shared
                // "com.BrideFen.AudioActivity" preferences. `commit` writes synchronously.
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the shuffle mode to this playlist and to the service's playlist, which may be the
     * same object after adoption, stores it under "PLAYLIST_MODE", and shows the message if one is
     * given.
     */
    private void setPlayMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (playlist != null) {
            playlist.setShuffleMode(shuffleMode);
        }
        // This local shadows the `playlist` field and holds the service's playlist.
        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.setShuffleMode(shuffleMode);
        }
        final SharedPreferences sharedPreferences = getSharedPreferences("com.BrideFen.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Picks the shuffle mode in order: the stored preference, then this playlist, then the
     * service, then `SEQUENTIAL`; a stored name that is not a `ShuffleMode` constant makes
     * `valueOf` throw.
     */
    private Playlist.ShuffleMode getPlayMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences sharedPreferences = getSharedPreferences("com.BrideFen.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            final String storedMode = sharedPreferences.getString("PLAYLIST_MODE", null);
            if (storedMode != null) {
                shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);
            }
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.getShuffleMode();
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first visible row and its pixel offset, plus the playlist's state and current
     * index, for `populateList` to restore.
     */
    private void savePlaybackPosition() {
        final int firstVisiblePosition = getListView().getFirstVisiblePosition();
        int top = 0;
        final View childAt = getListView().getChildAt(0);
        if (childAt != null) {
            // Example: row 12 first visible and scrolled 30 px up gives top -30, and
            // `setSelectionFromTop(12, -30)` later restores exactly that view.
            top = childAt.getTop();
        }
        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putInt("listIndex", firstVisiblePosition);
                edit.putInt("listTop", top);
                if (playlist != null) {
                    edit.putString("playerState", playlist.getState().name());
                    edit.putInt("currentTrack", playlist.getCurrentIndex());
                }
                edit.commit();
            }
        }
    }

    /**
     * Builds the options menu from two resources, keeps or removes the share and refresh items by
     * their flags, and shows a spinner that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater supportMenuInflater = this.getSupportMenuInflater();
        supportMenuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareOption) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // The share provider records its history in "share_history.xml" and offers the
                // text built by `createShareIntent`.
                final ShareActionProvider shareActionProvider = (ShareActionProvider)item.getActionProvider();
                if (shareActionProvider != null) {
                    shareActionProvider.setShareHistoryFileName("share_history.xml");
                    shareActionProvider.setShareIntent(createShareIntent());
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        supportMenuInflater.inflate(R.menu.default_options_menu, menu);
        if (needRefreshAction) {
            // Capturing the refresh item here lets `showRefreshProgress` work from now on.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items not handled here fall through to `ActionBarHelper` and then to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            default: {
                handled = false;
                break;
            }
            // The repeat items act only when a playlist exists; otherwise they are passed on.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    // Stop is sent to the service only when connected, but the item counts as
                    // handled either way.
                    this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The list position is saved before expanding, so the refill after expansion
                // returns to the same place.
                savePlaybackPosition();
                expandPlaylist();
                handled = true;
                break;
            }
            case R.id.share: {
                this.startActivity(createShareIntent());
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlayMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlayMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.goto_current_track: {
                if (playlist != null) {
                    final AudioService service = this.audioService;
                    // Scrolls to the service's current index minus the offset only while this
                    // playlist is playing and that index is valid; otherwise a toast says there is
                    // no current track.
                    if (isPlayingPlaylist() && playlist.isValidIndex(service.getPlaylist().getCurrentIndex())) {
                        getListView().setSelection(service.getPlaylist().getCurrentIndex() - playlistOffset);
                        handled = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }
        return handled || ActionBarHelper.handleOptionsItem(this, menuItem) || super.onOptionsItemSelected(menuItem);
    }

    /**
     * True only when the service is connected, a playlist exists and the service's playlist
     * matches it; most playback actions and every service broadcast are gated on this.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Each entry uses the row position as its item id and the action as its group id;
     * `onContextItemSelected` adds the offset back to reach the track.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu contextMenu, final View view, final ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
        final AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo)contextMenuInfo;
        // Example: with an offset of 0, long-pressing row 2 titles the menu after track 2, and
        // each entry carries item id 2.
        final int index = adapterContextMenuInfo.position + playlistOffset;
        if (playlist != null && playlist.isValidIndex(index)) {
            final AudioItem item = playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.getTitle());
                contextMenu.add(6, adapterContextMenuInfo.position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone-type device, while notification and alarm
            // sounds do not.
            if (canSetRingtone && isPhoneDevice()) {
                contextMenu.add(1, adapterContextMenuInfo.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound) {
                contextMenu.add(2, adapterContextMenuInfo.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound) {
                contextMenu.add(3, adapterContextMenuInfo.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareContextEnabled) {
                contextMenu.add(4, adapterContextMenuInfo.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id set when the menu was built; an item id of -1 or an unknown group
     * goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final android.view.MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        boolean handled = false;
        if (itemId != -1) {
            final int index = itemId + playlistOffset;
            switch (menuItem.getGroupId()) {
                // Groups 1, 2 and 3 map to the ringtone, notification and alarm types. These are
                // the only values `getRingtoneTypeName` accepts.
                case 1: {
                    if (canSetRingtone) {
                        setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    }
                    handled = true;
                    break;
                }
                case 2: {
                    if (canSetNotificationSound) {
                        this.setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    handled = true;
                    break;
                }
                case 3: {
                    if (canSetAlarmSound) {
                        this.setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    }
                    handled = true;
                    break;
                }
                // Remembers the item and opens the progress dialog; the lookup itself starts in
                // `onPrepareDialog`.
                case 6: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.getSource().isLiveStream();
                            this.pendingTrackInfoItem = audioItem;
                            this.showDialog(3);
                            handled = true;
                            break;
                        }
                    }
                    handled = true;
                    break;
                }
                default: {
                    handled = super.onContextItemSelected(menuItem);
                    break;
                }
                // Deletes the cached copy through the bound cache service, or by a DELETE intent
                // to that service when it is not connected.
                case 19: {
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(audioItem.getUri());
                            }
                            else {
                                final Intent intent = new Intent("com.BrideFen.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.BrideFen.extra.FROM_URI", audioItem.getUri());
                                this.startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                // Resets the stored progress of the track; if it is the current track of the
                // playing playlist, the service's position is reset too, and the list redraws
                // whenever something changed.
                case 18: {
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed = false;
                        if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                            this.audioService.refreshPlaylist();
                            this.audioService.setAutoPlay(false);
                            this.audioService.resetPosition();
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getTrackUri(index), 0);
                            }
                            changed = true;
                        }
                        else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getTrackUri(index), 0);
                            changed = true;
                        }
                        if (changed) {
                            final BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                // Stops only when the chosen row is the current track of the playlist the service
                // is playing.
                case 17: {
                    if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.refreshPlaylist();
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    handled = true;
                    break;
                }
                // Pauses under the same rule as stop: the row must be the current track of the
                // playing playlist.
                case 16: {
                    if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.refreshPlaylist();
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    handled = true;
                    break;
                }
                // Groups 15 and 14 both play the chosen track.
                case 15: {
                    this.playTrack(index);
                    handled = true;
                    break;
                }
                case 14: {
                    this.playTrack(index);
                    handled = true;
                    break;
                }
                case 13: {
                    // Cancelling a download needs a connected cache service; otherwise nothing
                    // happens.
                    if (this.playlist != null && this.audioCacheService != null) {
                        final AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    handled = true;
                    break;
                }
                // Queues a download without autoplay, only for downloadable items that are not
                // live streams; a DOWNLOAD intent is used when the cache service is not connected.
                case 12: {
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.getSource().isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadFile(audioItem.getUri(), false, false);
                            }
                            else {
                                final Intent intent = new Intent("com.BrideFen.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.BrideFen.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("com.BrideFen.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                // Same as the entry above, but the download is started with autoplay on.
                case 11: {
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.getSource().isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadFile(audioItem.getUri(), false, true);
                            }
                            else {
                                final Intent intent = new Intent("com.BrideFen.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.BrideFen.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("com.BrideFen.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                // Shares the row's now-playing text as plain text, falling back to "listening to"
                // the app title; a missing playlist or item shows a toast and no share.
                case 4: {
                    if (shareContextEnabled) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            final AudioItem audioItem = this.playlist.getItem(index);
                            if (audioItem != null) {
                                String nowPlayingText = this.buildNowPlayingText(audioItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = this.getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, this.themeId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    handled = true;
                    break;
                }
            }
        }
        else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Dialog ids: 0 comes from `DialogFactory`, 2 is the track info view, 3 is the indeterminate
     * progress shown during a lookup.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
            case 0: {
                dialog = DialogFactory.create(this);
                break;
            }
            case 2: {
                // The inflated view is kept in `trackInfoView`, so `onPrepareDialog` and the save
                // can reach it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = (Dialog)progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling acts only while a task runs: the task is cancelled, the pending item
                // dropped, and the dialog removed so it is created anew next time.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
        }
        return dialog;
    }

    /**
     * For id 2, fills the info sections from the `trackInfo*` fields; for id 3, starts a lookup
     * for `pendingTrackInfoItem` whose callback closes the progress dialog and opens id 2.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled unless the dialog is meant to be showing and its view exists.
            if (showingTrackInfo && trackInfoView != null) {
                final TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows the "no title" string instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    }
                    else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section (artist, album, year, Shoutcast, description) shows its heading,
                // rule line and text only when its value is non-empty. Otherwise all three are
                // hidden.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out; it
                        // is restored only when the description section is shown.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // Live streams get their info from Shoutcast metadata fetched by URI; artist,
                // album and year are always blank for them.
                if (item.getSource().isLiveStream()) {
                    pendingTrackInfoItem = item;
                    trackInfoTask = new ShoutcastInfoTask(new ShoutcastInfoTask.LocalTrackInfoCallback() {
                        @Override
                        public final void onResult(final ShoutcastInfo shoutcastInfo) {
                            removeDialog(3);
                            pendingTrackInfoItem = null;
                            // A null result or the empty sentinel leaves only the item title and
                            // an empty Shoutcast section.
                            if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
                                trackInfoTitle = item.getTitle();
                                trackInfoShoutcast = "";
                            }
                            else {
                                final String property = System.getProperty("line.separator");
                                if (shoutcastInfo.getSongTitle().length() > 0) {
                                    // Example: title "A" and song "B" give "A", a blank line, then
                                    // "B", using the platform line separator.
                                    trackInfoTitle = item.getTitle() + property + property + shoutcastInfo.getSongTitle();
                                }
                                else {
                                    trackInfoTitle = item.getTitle();
                                }
                                String status;
                                // Any non-zero status counts as online.
                                if (shoutcastInfo.getStatus() != 0) {
                                    status = getString(R.string.metadata_status_online);
                                }
                                else {
                                    status = getString(R.string.metadata_status_offline);
                                }
                                // The Shoutcast section lists status, current and unique
                                // listeners, peak, maximum, and bitrate, one per line.
                                trackInfoShoutcast = String.valueOf(status) + property + getString(R.string.metadata_current_listeners, shoutcastInfo.getCurrentListeners(), shoutcastInfo.getUniqueListeners()) + property + getString(R.string.metadata_peak_listeners, shoutcastInfo.getPeakListeners()) + property + getString(R.string.metadata_max_listeners, shoutcastInfo.getMaxListeners()) + property + getString(R.string.metadata_bitrate, shoutcastInfo.getBitrate());
                            }
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.getDescription();
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            trackInfoTask = null;
                            Radio127949.this.showDialog(2);
                        }
                    });
                    trackInfoTask.execute(new String[] { item.getUri() });
                }
                else {
                    pendingTrackInfoItem = item;
                    // Shared by the asset and remote lookups; missing metadata leaves artist,
                    // album and year empty.
                    final MetadataListener metadataListener = new MetadataListener() {
                        @Override
                        public final void onMetadata(final TrackMetadata trackMetadata) {
                            removeDialog(3);
                            pendingTrackInfoItem = null;
                            trackInfoTitle = item.getTitle();
                            if (trackMetadata != null) {
                                trackInfoArtist = trackMetadata.getArtist();
                                trackInfoAlbum = trackMetadata.getAlbum();
                                trackInfoYear = trackMetadata.getYear();
                            }
                            else {
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                            }
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.getDescription();
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            trackInfoTask = null;
                            Radio127949.this.showDialog(2);
                        }
                    };
                    if (item.isAsset()) {
                        final AssetTrackInfoTask assetTask = new AssetTrackInfoTask(metadataListener);
                        this.trackInfoTask = assetTask;
                        try {
                            // Example: folder "audio" and URI "a.mp3" open the asset
                            // "audio/a.mp3"; with no folder the URI is used as it stands.
                            String assetFilename = item.getUri();
                            final String audioFolder = (this.playlist != null) ? this.playlist.getFolder() : null;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                assetFilename = audioFolder + "/" + assetFilename;
                            }
                            assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(assetFilename) });
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        pendingTrackInfoItem = null;
                                        trackInfoTask = null;
                                        trackInfoTitle = item.getTitle();
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.getDescription();
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        Radio127949.this.showDialog(2);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        final RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(metadataListener);
                        this.trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] { item.getUri() });
                    }
                }
            }
            else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                        Toast.makeText(Radio127949.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private boolean isPhoneDevice() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
        // A missing telephony manager counts as a phone. Only `PHONE_TYPE_NONE` does not.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Starts the ringtone service for one track; it needs mounted external storage, a valid index,
     * a non-live item, and a phone for the ringtone type, and each failed check shows its own
     * toast.
     */
    private void setAsRingtone(final int index, final int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.getSource().isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (this.isPhoneDevice() || type != RingtoneManager.TYPE_RINGTONE) {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        // The service gets the item, the playlist's folder and the sound type; its
                        // result arrives as a broadcast to `SetRingtoneReceiver`.
                        intent.putExtra("com.BrideFen.SetRingtoneService.AUDIO_ITEM", (Parcelable)audioItem);
                        intent.putExtra("com.BrideFen.SetRingtoneService.AUDIO_FOLDER", this.playlist.getFolder());
                        intent.putExtra("com.BrideFen.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(final int type) {
        switch (type) {
            default: {
                // Only the ringtone, notification and alarm types are valid; any other value throws.
                throw new IllegalArgumentException("Invalid type: " + type);
            }
            case RingtoneManager.TYPE_RINGTONE: {
                return this.getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return this.getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return this.getString(R.string.alarm_sound);
            }
        }
    }

    /**
     * Builds the plain-text share intent: from the service's now-playing text and shareable URI
     * while the service is active, else from the playlist's current item, else "listening to" the
     * app title.
     */
    private Intent createShareIntent() {
        String shareText = "";
        if (audioService != null && audioService.isActive()) {
            final String value = audioService.getNowPlayingText();
            // The service's "no track" placeholder is not shared as a title.
            if (value != null && value.length() > 0 && !value.equals(getString(R.string.no_track))) {
                shareText = getString(R.string.listening_to, value);
            }
            final AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null && currentItem.isUriShareable()) {
                if (shareText.length() > 0) {
                    shareText = shareText + " ";
                }
                shareText = shareText + currentItem.getUri();
            }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
            shareText = buildNowPlayingText(playlist.getCurrentItem());
        }
        if (shareText.length() == 0) {
            shareText = getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, themeId));
        }
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        return intent;
    }

    /**
     * Example: title "T", artist "A", no album, year "Y" gives "T (A, Y)", plus " " and the URI if
     * it is shareable; the result is wrapped in the "listening to" string.
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        String value = "";
        if (audioItem != null) {
            value = audioItem.getTitle();
            // Without a title the URI stands in, and no details or second copy of the URI are
            // added.
            if (value == null || value.length() <= 0) {
                final String uri = audioItem.getUri();
                if (uri != null && uri.length() > 0) {
                    value = audioItem.getUri();
                }
                else {
                    value = "";
                }
            }
            else {
                final String trackArtist = audioItem.getArtist();
                final String trackAlbum = audioItem.getAlbum();
                final String trackYear = audioItem.getYear();
                boolean hasArtist = false;
                if (trackArtist != null && trackArtist.length() > 0) {
                    hasArtist = true;
                }
                boolean hasAlbum = false;
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    hasAlbum = true;
                }
                boolean hasYear = false;
                if (trackYear != null && trackYear.length() > 0) {
                    hasYear = true;
                }
                if (hasArtist || hasAlbum || hasYear) {
                    String details = value + " (";
                    if (hasArtist) {
                        details = details + trackArtist;
                        if (hasAlbum) {
                            details = details + ", " + trackAlbum;
                        }
                        if (hasYear) {
                            details = details + ", " + trackYear;
                        }
                    }
                    else if (hasAlbum) {
                        details = details + trackAlbum;
                        if (hasYear) {
                            details = details + ", " + trackYear;
                        }
                    }
                    else if (hasYear) {
                        details = details + trackYear;
                    }
                    value = details + ")";
                }
                if (audioItem.isUriShareable()) {
                    if (value.length() > 0) {
                        value = value + " ";
                    }
                    value = value + audioItem.getUri();
                }
            }
        }
        return this.getString(R.string.listening_to, value);
    }

    /**
     * Handles the control buttons: play, pause and stop go to the service as intents; previous and
     * next go to the service only while this playlist is playing, otherwise they move the
     * playlist's index locally and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.refreshPlaylist();
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Plays the playlist's current index, or 0 when there is no playlist.
                serviceIntent.putExtra("com.BrideFen.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.BrideFen.extra.PLAYER_TYPE", 3);
                startService(serviceIntent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle_box) {
            // Toggles between sequential and shuffle based on `getPlayMode`, and shows the new
            // mode.
            if (getPlayMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlayMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlayMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat_box) {
            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF from the stored mode; with nothing stored
            // the mode counts as OFF, so the first tap gives ONE_TRACK.
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            final SharedPreferences repeatPreferences = getSharedPreferences("com.BrideFen.AudioActivity", MODE_PRIVATE);
            if (repeatPreferences != null) {
                final String storedRepeat = repeatPreferences.getString("REPEAT_MODE", null);
                if (storedRepeat != null) {
                    repeatMode = Playlist.RepeatMode.valueOf(storedRepeat);
                }
            }
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            // Replaces the refresh icon with the indeterminate progress layout.
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            // The menu is not built yet; show progress once it is.
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the refresh icon and cancels any deferred request.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView((View)null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Brings title, time and buttons in line with the service, but only while it plays this
     * playlist.
     */
    private void syncWithService() {
        if (audioService == null) {
            return;
        }

        if (isPlayingPlaylist()) {
            if (audioService.isActive()) {
                // The title is rewritten only when no title view is cached, which `onStop` and
                // `playTrack` arrange by clearing it.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                // Starts the one-second position updates while playing.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(positionUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Asks the manager to load the saved playlist file if it is not older than the given age; the
     * answer is `PLAYLIST_LOADED` or `PLAYLIST_NOT_LOADED`.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.BrideFen.Radio127949.PlaylistManager.action.LOAD", null, this,
                Radio127949_PlaylistManager.class);
        intent.putExtra("com.BrideFen.PlaylistManager.extra.FILENAME", "Radio127949_playlist.json");
        intent.putExtra("com.BrideFen.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.BrideFen.Radio127949.PlaylistManager.action.SAVE", null, this,
                Radio127949_PlaylistManager.class);
        intent.putExtra("com.BrideFen.PlaylistManager.extra.FILENAME", "Radio127949_playlist.json");
        // The playlist travels through the manager's static field, so it is set before the service
        // starts.
        Radio127949_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows either play or pause: pause only when playing and the service plays this playlist;
     * buttons are looked up lazily and skipped if missing.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Ignores null or empty messages; a new message replaces the text of the one reused toast.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", 0);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * Looks the label up lazily, so calls made before the controls exist do nothing.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // The text is stored even when there is no view yet, so it is saved in the bundle and
        // restored in `onCreate`.
        this.statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentString = intent.getAction();
            if (!"com.BrideFen.SetRingtoneService.RINGTONE_SET".equals(intentString)) {
                "com.BrideFen.SetRingtoneService.ERROR".equals(intentString);
            }
        }
    }

    /**
     * Receives the manager's results: a loaded or expanded playlist replaces this screen's
     * playlist and is handed to the service, a failed load triggers an expansion, and an expansion
     * error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean haveAudioServicePlaylist = false;

            String intentString = intent.getAction();
            if ("com.BrideFen.Radio127949.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentString)) {
                // Computed before the field is replaced, so it checks whether the service had no
                // playlist or the old one.
                haveAudioServicePlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // An incoming playlist always gets repeat off and the stored shuffle mode.
                Playlist.ShuffleMode shuffleMode = getPlayMode();
                Playlist intentPlaylist = Radio127949_PlaylistManager.getPlaylist();
                if (intentPlaylist != null) {
                    playlist = intentPlaylist;
                    playlist.setRepeatMode(repeatMode);
                    playlist.setShuffleMode(shuffleMode);
                    syncServicePlaylist(playlist);
                    populateList(getListView());
                    // A loaded playlist is saved again at once; an expanded one is not, because
                    // expansion was asked to save it.
                    savePlaylist();
                    if (haveAudioServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.refreshPlaylist();
                    }
                    syncWithService();
                    // After a load, a service paused on this playlist makes the time label blink.
                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkAnimator != null) {
                                    blinkAnimator.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.BrideFen.Radio127949.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentString)) {
                // A missing or too old saved playlist leads to a full expansion.
                expandPlaylist();
            } else if ("com.BrideFen.Radio127949.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentString)) {
                haveAudioServicePlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayMode();
                Playlist intentPlaylist = Radio127949_PlaylistManager.getPlaylist();
                if (intentPlaylist != null) {
                    playlist = intentPlaylist;
                    playlist.setRepeatMode(repeatMode);
                    playlist.setShuffleMode(shuffleMode);
                    syncServicePlaylist(playlist);
                    populateList(getListView());
                    if (haveAudioServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.refreshPlaylist();
                    }
                }
                hideRefreshProgress();
            } else if ("com.BrideFen.Radio127949.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentString)) {
            } else if ("com.BrideFen.Radio127949.PlaylistManager.broadcast.ERROR".equals(intentString)) {
                String errorStatus = intent.getStringExtra("com.BrideFen.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    // The status must be a `PlaylistStatus` name, otherwise `valueOf` throws; only
                    // `ERROR_EXPANDING` has an effect.
                    PlaylistStatus intentStatus = PlaylistStatus.valueOf(errorStatus);
                    switch (intentStatus) {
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
     * Mirrors the service's broadcasts onto the controls; every broadcast is ignored unless the
     * service is playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentString = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.BrideFen.broadcast.STATE_CHANGED".equals(intentString)) {
                    String playerState = intent.getStringExtra("com.BrideFen.extra.STATE");
                    intent.getIntExtra("com.BrideFen.extra.PLAYER_TYPE", 0);
                    // The state extra must hold a `PlaybackState` name; a missing or unknown one
                    // makes `valueOf` throw.
                    switch (AudioService.PlaybackState.valueOf(playerState)) {
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayButtons(false);
                            if (blinkAnimator != null && timeCurrentView != null) {
                                blinkAnimator.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            // Stopping clears the title, unless it already shows the "no track"
                            // text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        // Preparing shows the new now-playing text, the pause button and a zeroed
                        // time.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayButtons(true);
                            if (blinkAnimator != null && timeCurrentView != null) {
                                blinkAnimator.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;

                        case Playing:
                            syncWithService();
                            updatePlayButtons(true);
                            if (blinkAnimator != null && timeCurrentView != null) {
                                blinkAnimator.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Paused keeps the time but makes it blink.
                        case Paused:
                            updatePlayButtons(false);
                            if (blinkAnimator != null) {
                                blinkAnimator.start();
                            }
                            break;

                        default:
                            break;
                    }
                    // Any state change redraws the rows, so the playing row's look follows the
                    // state.
                    BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                } else if ("com.BrideFen.broadcast.POSITION_CHANGED".equals(intentString)) {
                    if (seekBar != null) {
                        // The seek position extra defaults to 0 when absent.
                        int position = intent.getIntExtra("com.BrideFen.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("com.BrideFen.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.BrideFen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentString)) {
                    String nowPlayingText = intent.getStringExtra("com.BrideFen.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the "no track" string; while stopped, a real title is
                    // blanked unless the current title is that placeholder.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if (!"com.BrideFen.broadcast.TRACK_CHANGED".equals(intentString)
                        && "com.BrideFen.broadcast.ERROR".equals(intentString)) {
                    String nowPlayingText = intent.getStringExtra("com.BrideFen.extra.ERROR_MESSAGE");
                    if (nowPlayingText != null) {
                        setTrackTitle(nowPlayingText);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        Radio127949 owner;

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles cache records with the playlist and playback in the background and, if anything
     * changed and it was not cancelled, redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio127949 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean targetIsCurrentPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
                    // Outside the playing playlist the empty item stands in; `currentItemActive`
                    // is then never used, since every check pairs it with
                    // `targetIsCurrentPlaylist`.
                    AudioItem currentItem = targetIsCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    // The loop also ends as soon as the task is cancelled.
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem item = owner.playlist.getItem(index);
                        if (item != null) {
                            final String filePath = item.getUri();
                            boolean currentItemActive = item.isSameAs(currentItem);

                            if (owner.audioCacheService.hasItem(filePath)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(filePath);
                                // A cached entry whose file is gone (or caching is off) is marked as not cached.
                                if (cacheItem.isDownloaded() && !(cacheEnabled && owner.cachedFileExists(filePath))) {
                                    owner.audioCacheService.setDownloaded(filePath, false);
                                    changed = true;
                                }

                                // Queued items are downloaded when auto-download is on and the
                                // item is downloadable and not live; a row marked playing or
                                // streaming that is not the service's current item is set back to
                                // stopped.
                                switch (cacheItem.getState()) {
                                    case QUEUED:
                                        if (autoDownload) {
                                            if (item.isDownloadable() && !item.getSource().isLiveStream()) {
                                                owner.audioCacheService.downloadFile(item.getUri(), false, false);
                                            }
                                        }
                                        break;
                                    case PLAYING:
                                    case STREAMING:
                                        if (!targetIsCurrentPlaylist || !currentItemActive) {
                                            owner.audioCacheService.setStatus(filePath, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }

                            // The service's current item gets streaming, playing or paused to
                            // match the service; in any other state it keeps its status.
                            if (targetIsCurrentPlaylist && currentItemActive) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(filePath, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        owner.audioCacheService.setStatus(filePath, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(filePath, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only stale downloaded flags are cleared.
                    int count = owner.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem audioItem = owner.playlist.getItem(index);
                        if (audioItem != null) {
                            final String audioItemPath = audioItem.getUri();
                            if (owner.audioCacheService.hasItem(audioItemPath) && owner.audioCacheService.getItem(audioItemPath).isDownloaded() && !(cacheEnabled && owner.cachedFileExists(audioItemPath))) {
                                owner.audioCacheService.setDownloaded(audioItemPath, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService audioCacheService = owner.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // A cancelled task and a run with no changes skip the redraw.
            if (!this.isCancelled() && changed) {
                BaseAdapter adapter = (BaseAdapter)this.owner.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
