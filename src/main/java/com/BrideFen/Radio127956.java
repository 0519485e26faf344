/*
 * Shows a list of audio tracks with play, pause and stop controls and drives playback through a
 * bound AudioService. The playlist is either built straight from the track resource arrays or,
 * when those arrays make it expandable, loaded, expanded and saved by Radio127956_PlaylistManager,
 * which answers with broadcasts that PlaylistManagerReceiver turns into a new playlist for the
 * list and the service. onStart binds the service and registers three receivers, and onStop undoes
 * both, so the UI only follows service state between those calls. Track info is fetched in the
 * background behind dialog 3 and then shown in dialog 2, with its text kept in fields that survive
 * recreation through the saved Bundle.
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

import com.BrideFen.ActionBarHelper.ThemeResolver;
import com.BrideFen.AudioService.PlaybackState;
import com.BrideFen.CacheItem.CacheState;
import com.BrideFen.Playlist.AdvanceReason;
import com.BrideFen.Playlist.AdvanceMode;
import com.BrideFen.Playlist.PlaylistBuilder;
import com.BrideFen.Playlist.RepeatMode;
import com.BrideFen.Playlist.ShuffleMode;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Radio127956 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Static, so one resolver is shared by every instance; onCreate uses it to pick the action bar
     * setup for the "list" screen.
     */
    private static ThemeResolver themeResolver = new ThemeResolver();

    /**
     * -1 means the theme has not been resolved yet; onCreate fills it once from ActionBarHelper
     * and onStart reapplies it through refreshTheme.
     */
    int themeId = -1;

    private static boolean sEnabled = true;

    /**
     * Non-null exactly while registered: onStart creates and registers it only when null, and
     * onStop unregisters it and sets it back to null.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * True when Playlist.isExpandable accepts the track types and files arrays; it selects the
     * manager-service path (load, expand, save) instead of building the playlist directly, and it
     * is kept in the saved Bundle.
     */
    private boolean playlistExpandable;
    /**
     * True only when onCreate received no saved state; whichever of refreshList or
     * onServiceConnected first sees both a playlist and a service may start track 0 and then
     * clears it, so autoplay happens at most once per fresh creation.
     */
    private boolean freshStart;
    private boolean retainingInstance;
    /**
     * List scroll state taken in onSaveInstanceState or onRestoreInstanceState and applied once in
     * onResume, after which it is cleared so later resumes keep the user's scroll position.
     */
    private Parcelable listState;
    /**
     * Refresh action item, only kept when needRefreshAction is set; it is null until the options
     * menu exists, which is why showRefreshProgress may have to defer its spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the refresh item existed; onCreateOptionsMenu applies
     * it, and it is saved in the Bundle so a recreated activity still shows progress.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; it is set only on the
     * expandable-playlist path.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible; the dialog's OK and cancel
     * listeners clear it, and onCreate restores it from the Bundle.
     */
    boolean showingTrackInfo;
    /**
     * Content view inflated for dialog 2, kept so onPrepareDialog can fill its fields and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * The trackInfo strings are filled by the fetch callbacks in onPrepareDialog and shown by
     * dialog 2; a null or empty value hides that section's heading, divider and text together.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's ScrollView, saved only while the dialog shows and
     * reapplied after layout; fetch callbacks reset it to 0 for a new track.
     */
    int trackInfoScrollY;
    /**
     * The track whose info dialog 3 is fetching; it is saved as a Parcelable, and a non-null value
     * on restore makes onCreate treat the info dialog as showing.
     */
    AudioItem itemBeingFetched;
    /**
     * The running fetch task; onDestroy and the progress dialog's cancel listener cancel it, and
     * each fetch callback clears it when done.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Playlist shown by the list; it is replaced when the manager broadcasts a loaded or expanded
     * playlist, or by the service's own object when onServiceConnected finds them the same.
     */
    private Playlist playlist;
    /**
     * Added to a list row to get a playlist index in clicks and context menus, and subtracted when
     * selecting the current track; with an offset of 0, row 5 is playlist index 5.
     */
    private int playlistOffset;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType sourceType = PlayerType.STREAM;
    private CacheSession cacheHelper;
    /**
     * Cancelled and dropped in onStop so it does not outlive the visible activity.
     */
    private PlaylistCacheSyncTask cacheSyncTask;
    /**
     * Looked up lazily on a Stopped broadcast and cleared in onStop; every position update checks
     * it for null.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private ImageView albumArtView;
    private String statusText;
    /**
     * A single Toast is reused so repeated mode changes replace the visible text instead of
     * queueing several toasts.
     */
    private Toast statusToast = null;
    /**
     * Set in onServiceConnected and cleared in onDestroy; it is null until binding completes, so
     * every use checks it first.
     */
    private AudioService audioService;
    /**
     * True once the connection callback has run; onStop unbinds only when it is set.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so onStart does not bind again while a bind is still
     * pending; onStop resets it with serviceBound.
     */
    private boolean bindRequested = false;
    private boolean cacheBound;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * When this is null, the download, cancel and delete actions fall back to starting
     * AudioCacheService with intents.
     */
    private AudioCacheService cacheService;
    /**
     * The ringtone, notification and alarm flags decide which context menu entries are added and
     * whether their actions run.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    /**
     * shareEnabled controls the context menu share entry; shareMenuEnabled controls the share
     * action provider in the options menu, which is removed while it is false.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = false;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Flipped on each blinkTimer tick; the time text is made visible when this is true and
     * invisible when false, giving the blink while paused.
     */
    private boolean blinkVisible = false;

    /**
     * Posts work to the main thread, used in onPrepareDialog to dismiss dialog 3 and show results
     * after the prepare call has returned.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation captured in onCreate; it stays -1 when no default display is available.
     */
    private int rotation = -1;

    /**
     * Builds the screen and the playlist: inflates the player controls, wires the buttons, applies
     * the theme, restores the saved fields, then either asks the playlist manager for an
     * expandable playlist or builds one from the resource arrays. When the manager is already
     * loading or expanding, no new request is sent and only the refresh spinner is shown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        // The player controls are inflated into the stub before the buttons are looked up below.
        // An inflated id of View.NO_ID keeps the id set in the layout.
        ViewStub playerStub = (ViewStub) findViewById(R.id.music_controls);
        if (playerStub != null) {
            playerStub.setLayoutResource(R.layout.radio_controls);
            playerStub.setInflatedId(View.NO_ID);
            View inflated = playerStub.inflate();
            if (inflated == null) {
                playerStub.setVisibility(View.GONE);
            } else {
                // Colours the inflated title; an IllegalArgumentException from ColorParser leaves
                // the layout's own colour in place.
                TextView trackTitleView = (TextView) inflated.findViewById(R.id.track_title);
                if (trackTitleView != null) {
                    try {
                        trackTitleView.setTextColor(ColorParser.parse("#bebebe"));
                    } catch (IllegalArgumentException e) {
                    }
                }
            }
        }

        // Each control may be missing from the layout, so each is null-checked before the click
        // listener is attached; updatePlayPauseButtons repeats the lookups the same way.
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

        // Resolved only while the sentinel -1 is still present.
        if (themeId == -1) {
            themeId = ActionBarHelper.getThemeId(this);
        }
        // Without an action bar the theme and setup steps are skipped.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.setupActionBar(actionBar, false, themeResolver.resolve(this, "list"));
            ActionBarHelper.applyTheme(this, actionBar, themeId);
        }

        ListView lv = getListView();
        // Enables long-press on rows; the menu itself is built in onCreateContextMenu.
        registerForContextMenu(lv);

        boolean showTrackInfo = false;
        // The keys read here are the ones written by onSaveInstanceState.
        if (savedInstanceState != null) {
            showTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            itemBeingFetched =
                    (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was still in flight counts as showing info, so the 24-hour reuse age
            // below is replaced by 0.
            if (itemBeingFetched != null) {
                showTrackInfo = true;
            }
            trackInfoTitle =
                    savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =
                    savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =
                    savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =
                    savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText =
                    savedInstanceState.getString("StatusText");
            // Re-displays the last title at once instead of waiting for the service to report it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only a brand-new activity may autoplay; a recreated one leaves playback alone.
        freshStart = (savedInstanceState == null);

        // Starts a manager request only when none is already running.
        if (!Radio127956_PlaylistManager.isLoadingOrExpanding(this)) {
            boolean hadTypesArray = playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Radio127956_track_types,
                            R.array.Radio127956_track_files);
            if (hadTypesArray) {
                needRefreshAction = true;
                // 86400000 ms is 24 h (24 × 60 × 60 × 1000), so a saved playlist up to a day old
                // may be reused; 0 is passed instead while track info is showing or being fetched.
                final long maxAge = (!showingTrackInfo && !showTrackInfo)
                        ? 86400000L
                        : 0;
                // The answer arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
                // handled by PlaylistManagerReceiver.
                loadPlaylist(maxAge);
            } else {
                // Non-expandable playlist: built synchronously from the four arrays with automatic
                // advance, the stored shuffle mode and repeat off, owned by this class's name.
                playlist = new PlaylistBuilder(this)
                        .setName("Radio127956/radio_playlist_510201_378700_127956")
                        .loadFromResources(this,
                                R.array.Radio127956_track_files,
                                R.array.Radio127956_track_titles,
                                R.array.Radio127956_track_descriptions,
                                R.array.Radio127956_track_types)
                        .setAdvanceMode(AdvanceMode.AUTOMATIC)
                        .setShuffleMode(getShuffleMode())
                        .setRepeatMode(RepeatMode.OFF)
                        .setOwner(getClass().getName())
                        .build();
                // Attaches the adapter, restores the scroll position and may start autoplay.
                refreshList(lv);
            }
        } else {
            // The manager is already busy; a new activity still works out whether the playlist is
            // expandable so the refresh action appears, while a recreated one already got these
            // flags from the Bundle.
            if (savedInstanceState == null) {
                boolean hadTypesArray = playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Radio127956_track_types,
                                R.array.Radio127956_track_files);
                if (hadTypesArray) {
                    needRefreshAction = true;
                }
            }
            // The spinner is hidden later by the EXPANDED or ERROR broadcast.
            if (Radio127956_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is showing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityTracker.onCreate(this,
                (LinearLayout) findViewById(R.id.contentLayout));
        ActivityHelper.init(this);
        // Read once here; rotation stays -1 if the display is null.
        WindowManager wm =
                (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    /**
     * Binds the audio service once, registers the receivers for service, ringtone and playlist
     * manager broadcasts, then refreshes the controls; each receiver is created only when the
     * field is null, so a start after onStop registers fresh ones and none are registered twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        ActivityTracker.onStart(this);

        ActionBarHelper.refreshTheme(getSupportActionBar(), themeId);

        // Read on every start so a change made in preferences takes effect on return.
        sourceType = PodcastPreferences.getDefaultPlayMode(this);

        // Binds only when neither bound nor already binding; the START intent carries the same
        // player type extra that the play button sends.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent =
                    new Intent("com.BrideFen.audio.action.START", null, this,
                            AudioService.class);
            intent.putExtra("com.BrideFen.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Service broadcasts for state, now-playing text, position, track change and errors;
        // AudioServiceReceiver ignores them unless the service is on this playlist.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.BrideFen.broadcast.STATE_CHANGED");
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

        // Completion and error broadcasts from SetRingtoneService.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.BrideFen.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.BrideFen.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Replies from the playlist manager to the load, save and expand requests made by this
        // activity.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.BrideFen.Radio127956.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.BrideFen.Radio127956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.BrideFen.Radio127956.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.BrideFen.Radio127956.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.BrideFen.Radio127956.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Does nothing until the service is connected; onServiceConnected calls it again once
        // audioService is set.
        refreshPlaybackUi();
    }

    /**
     * For an expandable playlist, re-applies the manager's last result when returning from the
     * background: an EXPANDED status re-expands from resources and a SAVED status reloads the
     * saved file with the 24-hour age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            ActivityTracker.onRestart();

            PlaylistStatus status = Radio127956_PlaylistManager.getStatus(this);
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

        // Applied once, then cleared so later resumes keep the user's own scroll position.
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
     * Persists the list position and current track on every pause, so refreshList can return to
     * the same row when the list is rebuilt.
     */
    @Override
    protected void onPause() {
        ActivityTracker.onPause(this);

        super.onPause();

        savePlaylistState();

        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService service = audioService;
    }

    /**
     * Undoes onStart: saves the playlist, cancels background cache work, unbinds the service and
     * unregisters all receivers, clearing each field so the next onStart starts over.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skips the save while the manager is saving or expanding, so two playlist writes are not
        // requested at once.
        if (playlistExpandable
                && !Radio127956_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Each receiver field is nulled after unregistering because onStart uses null to decide
        // whether to register again.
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

        // Cached views are dropped; setTrackTitle and the Stopped handler look them up again, and
        // refreshPlaybackUi resets the title only while trackTitleView is null.
        this.trackTitleView = null;
        this.seekBar = null;

        // Removes the spinner and cancels any pending spinner request.
        hideRefreshProgress();

        ActivityTracker.onStop(this);
    }

    /**
     * Stops the track info fetch, drops the service reference and clears the album art drawables
     * so the image is released with the activity.
     */
    @Override
    protected void onDestroy() {
        ActivityTracker.onDestroy(this);

        super.onDestroy();

        AudioService service = audioService;

        // Cancelling here keeps a finished fetch from calling showDialog on a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        itemBeingFetched = null;

        audioService = null;

        // Both the image and the background drawable are cleared before the view reference is
        // dropped.
        if (albumArtView != null) {
            albumArtView.setImageDrawable(null);
            albumArtView.setBackgroundDrawable(null);
            albumArtView = null;
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Writes every field that onCreate reads back, using the same keys, plus the list scroll
     * state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Also kept in the field so onResume can reapply it if the activity is not recreated.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        // Written only when a fetch is in flight; onCreate treats its presence as a request to
        // show info.
        if (itemBeingFetched != null) {
            outState.putParcelable("GettingTrackInfo", itemBeingFetched);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is saved.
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
        outState.putBoolean("StartProgressWhenActionReady",
                startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * The list state is held until onResume applies it.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        listState = savedInstanceState.getParcelable("listState");
    }

    /**
     * Starts a background expansion: an empty playlist carrying the name, modes and owner is
     * handed to the manager, then an EXPAND request with the four resource array ids and the save
     * file name is sent. The expanded playlist comes back as a PLAYLIST_EXPANDED broadcast; if the
     * playlist cannot be built, a toast is shown and the current list is redrawn.
     */
    private void expandPlaylist() {
        Intent intent =
                new Intent("com.BrideFen.Radio127956.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(), Radio127956_PlaylistManager.class);
        Playlist expanded = new PlaylistBuilder(this)
                .setName("Radio127956/radio_playlist_510201_378700_127956")
                .setAdvanceMode(AdvanceMode.AUTOMATIC)
                .setShuffleMode(getShuffleMode())
                .setRepeatMode(RepeatMode.OFF)
                .setOwner(getClass().getName())
                .build();
        if (expanded != null) {
            // Stored before startService so the manager has the template when it handles the
            // request.
            Radio127956_PlaylistManager.setLastPlaylist(expanded);
            intent.putExtra("com.BrideFen.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Radio127956_track_files);
            intent.putExtra("com.BrideFen.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Radio127956_track_titles);
            intent.putExtra("com.BrideFen.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Radio127956_track_descriptions);
            intent.putExtra("com.BrideFen.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Radio127956_track_types);
            intent.putExtra("com.BrideFen.PlaylistManager.extra.FILENAME",
                    "Radio127956_playlist.json");
            // The manager saves after expanding, which is why the EXPANDED handler, unlike the
            // LOADED one, does not save again.
            intent.putExtra("com.BrideFen.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                    true);
            startService(intent);
            // Spinner stays until the EXPANDED or ERROR broadcast hides it.
            showRefreshProgress();
        } else {
            Toast.makeText(this,
                    R.string.unable_to_expand_playlist,
                    Toast.LENGTH_LONG).show();
            refreshList(getListView());
        }
    }

    /**
     * Shows the current playlist in the list, creating the adapter the first time and only
     * swapping its playlist afterwards, then restores the saved scroll position and, on a fresh
     * start with the service bound, may start track 0.
     */
    private void refreshList(ListView lv) {
        if (lv != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist,
                        R.layout.audio_list_row_radio127956));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // listIndex and listTop come from savePlaylistState; when nothing is stored both are
            // 0, so the list opens at the top.
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                int index = settings.getInt("listIndex", 0);
                int top = settings.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, top);
            }

            // Autoplay check, run at most once because freshStart is cleared afterwards.
            if (freshStart && playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so this reads stopped OR (paused AND on another
                // playlist): a playing service, or one paused on this same playlist, is left
                // alone.
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
                freshStart = false;
            }
        }
    }

    /**
     * Makes pos the current track, hands the playlist to the service and sends a play request for
     * that index; the service is bound with the same intent if it is not bound yet.
     */
    private void playTrack(int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }

        // The adapter is indexed by row while pos is a playlist index; the two agree while
        // playlistOffset is 0.
        AudioItem item = (AudioItem) getListAdapter().getItem(pos);

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.refreshPlaylist();
            // Autoplay is turned off because the explicit play intent below chooses the track.
            audioService.setAutoPlay(false);

            Intent startIntent =
                    new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
            startIntent.putExtra("com.BrideFen.extra.TRACK_INDEX", pos);
            startService(startIntent);

            // Clearing the cached title view makes refreshPlaybackUi, which sets the title only
            // while that field is null, write the service's now-playing text.
            this.trackTitleView = null;

            // If the bind has not completed yet, onServiceConnected refreshes the UI instead.
            if (!serviceBound) {
                bindRequested = true;
                bindService(startIntent, playerConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    @Override
    protected void onListItemClick(ListView lv, View v, int position, long id) {
        // Converts the list row to a playlist index; a negative result is ignored.
        int pos = playlistOffset + position;
        if (pos >= 0) {
            playTrack(pos);
        }

        super.onListItemClick(lv, v, position, id);
    }

    /**
     * Applies a repeat mode to the service and the local playlist, persists it, and shows
     * statusMsg when it is not empty; options menu items pass null, so they change the mode
     * silently.
     */
    private void setRepeatMode(RepeatMode repeatMode, String statusMsg) {
        RepeatMode currentMode = repeatMode;

        if (audioService != null) {
            audioService.setRepeatMode(currentMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(currentMode);
        }

        // Same preferences file and REPEAT_MODE key that onClick reads to cycle the mode; commit
        // writes synchronously.
        final String PREF_FILE =
                "com.BrideFen.AudioActivity";
        SharedPreferences prefs = getSharedPreferences(PREF_FILE, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", currentMode.name());
                editor.commit();
            }
        }

        if (statusMsg != null && statusMsg.length() > 0) {
            showToast(statusMsg);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to whatever playlist the service holds,
     * persists it under PLAYLIST_MODE, and shows statusMsg when it is not empty.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String statusMsg) {
        if (playlist != null) {
            playlist.setShuffleMode(shuffleMode);
        }

        // The service may hold another playlist object, so both are updated.
        Playlist actualPlaylist =
                audioService != null ? audioService.getPlaylist() : null;
        if (actualPlaylist != null) {
            actualPlaylist.setShuffleMode(shuffleMode);
        }

        // getShuffleMode reads this key first, so the stored value wins over any playlist's own
        // mode.
        final String PREF_FILE =
                "com.BrideFen.AudioActivity";
        SharedPreferences prefs = getSharedPreferences(PREF_FILE, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (statusMsg != null && statusMsg.length() > 0) {
            showToast(statusMsg);
        }
    }

    /**
     * Returns the stored shuffle mode, else the local playlist's mode, else the service's, else
     * SEQUENTIAL. Example: nothing stored, no playlist and no service, as during an early
     * onCreate, gives SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode() {
        String storedMode = getSharedPreferences("com.BrideFen.AudioActivity", MODE_PRIVATE).getString("PLAYLIST_MODE", null);
        // valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode constant
        // name.
        ShuffleMode shuffleMode = storedMode != null ? ShuffleMode.valueOf(storedMode) : null;
        boolean modeSet = shuffleMode != null;
        if (!modeSet) {
            shuffleMode =
                    playlist != null
                        ? playlist.getShuffleMode()
                        : (audioService != null
                           ? audioService.getShuffleMode()
                           : ShuffleMode.SEQUENTIAL);
        }
        return shuffleMode;
    }

    /**
     * Records the first visible row and its pixel offset in the activity's preferences, plus the
     * playlist's state name and current index; refreshList restores the scroll through
     * setSelectionFromTop.
     */
    private void savePlaylistState() {
        int index = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        // The first child's top is 0 or negative when it is partly scrolled off; row 12 pushed up
        // 30 px is stored as index 12, top -30, and an empty list stores 0.
        int top = v == null ? 0 : v.getTop();

        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);

                // Playback fields are written only when a playlist exists; the list position is
                // always written.
                if (playlist != null) {
                    editor.putString("playerState",
                            playlist.getState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Inflates two menu resources into one menu, keeps the share item only when shareMenuEnabled
     * is set and the refresh item only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The provider's intent is built once here, so its text reflects what was playing when the
        // menu was created.
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                ShareActionProvider shareProvider =
                        (ShareActionProvider) shareMenuItem.getActionProvider();
                if (shareProvider != null) {
                    shareProvider.setShareHistoryFileName("share_history.xml");
                    shareProvider.setShareIntent(createShareIntent());
                }
            }
        } else {
            // Removed by id because the inflated resource always contains it.
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);
        // Keeps a reference so showRefreshProgress can swap in the spinner, and applies a spinner
        // request that arrived before the menu existed.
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

    /**
     * Handles the playback, refresh, share, shuffle, repeat and go-to-current items; anything left
     * unhandled is offered to ActionBarHelper and then the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                handled = true;
                break;
            }
            // The scroll position is saved first so the rebuilt list returns to the same row when
            // the expanded playlist arrives.
            case R.id.refresh: {
                savePlaylistState();

                expandPlaylist();
                handled = true;
                break;
            }
            case R.id.share: {
                startActivity(createShareIntent());
                handled = true;
                break;
            }
            // The shuffle cases leave handled false, so after applying the mode the item is still
            // offered to ActionBarHelper and then the superclass.
            case R.id.shuffle_mode_on: {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            }
            // Repeat items act only when a playlist exists; otherwise they fall through as
            // unhandled.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            // Scrolls to the service's current track only when the service holds this playlist and
            // its index is valid here; any other case shows a toast.
            case R.id.goto_current_track: {
                if (playlist != null) {
                    AudioService service = audioService;
                    if (isServicePlayingPlaylist() && playlist.isValidIndex(service.getPlaylist().getCurrentIndex())) {
                        // The service index minus the offset gives the list row.
                        getListView().setSelection(service.getPlaylist().getCurrentIndex() - playlistOffset);
                        handled = true;
                        break;
                    }
                }
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }

        // ActionBarHelper gets the first chance, so its items are consumed before the superclass
        // sees them.
        if (!handled) {
            if (ActionBarHelper.handleOptionsItem(this, item)) {
                handled = true;
            } else {
                handled = super.onOptionsItemSelected(item);
            }
        }

        return handled;
    }

    /**
     * True only when both a service and a playlist exist and the playlist matches the service's
     * playlist; it compares playlists only, so a stopped service holding a matching playlist also
     * gives true.
     */
    private boolean isServicePlayingPlaylist() {
        boolean samePlaylist = audioService != null && playlist != null;
        if (samePlaylist) {
            samePlaylist = playlist.matches(audioService.getPlaylist());
        }
        return samePlaylist;
    }

    /**
     * Builds a per-track menu; the group id says which action an entry performs and the item id
     * carries the list row, which onContextItemSelected turns back into a playlist index.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info =
                (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Menus are built only for rows that map to a valid playlist index; other rows get no
        // entries.
        int pos = playlistOffset + info.position;
        if (playlist != null && playlist.isValidIndex(pos)) {
            AudioItem item = playlist.getItem(pos);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                // Group 6 opens the track info dialog.
                menu.add(6,
                        info.position,
                        0,
                        R.string.audio_context_menu_track_info);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry additionally needs a device that can make calls.
            if (ringtoneEnabled && isVoiceCapable()) {
                menu.add(1,
                        info.position,
                        0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundEnabled) {
                menu.add(2,
                        info.position,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled) {
                menu.add(3,
                        info.position,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4,
                        info.position,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches a context menu choice by group id, after turning the item id (the list row) into
     * a playlist index; every recognised group marks the item handled even when its action is
     * skipped.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = false;

        int id = item.getItemId();
        // Ids of -1 skip the dispatch and go straight to the superclass.
        if (id != -1) {
            id = playlistOffset + id;
            switch (item.getGroupId()) {
                // Groups 1 to 3 re-check their flag; setRingtone does the remaining storage, index
                // and stream checks.
                case 1: {
                    if (ringtoneEnabled) {
                        setRingtone(id,
                                android.media.RingtoneManager.TYPE_RINGTONE);
                    }
                    handled = true;
                    break;
                }
                case 2: {

                    if (notificationSoundEnabled) {
                        setRingtone(id,
                                android.media.RingtoneManager.TYPE_NOTIFICATION);
                    }
                    handled = true;
                    break;
                }
                case 3: {
                    if (alarmSoundEnabled) {
                        setRingtone(id,
                                android.media.RingtoneManager.TYPE_ALARM);
                    }
                    handled = true;
                    break;
                }
                // Shares a single track as plain text built by formatNowPlaying, with the app
                // title as fallback; without a playlist or item, only a toast is shown.
                case 4: {
                    Intent intent = null;

                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem selected = playlist.getItem(id);
                            if (selected != null) {
                                String text = formatNowPlaying(selected);
                                if (text.length() == 0) {
                                    text =
                                            getString(R.string.listening_to,
                                                    ActionBarHelper.getAppTitle(this, themeId));
                                }
                                intent =
                                        new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT,
                                        text);
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                    handled = true;
                    break;
                }
                // Remembers the track and opens the progress dialog; onPrepareDialog for id 3
                // starts the actual fetch.
                case 6: {
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(id);
                        if (selected != null) {
                            selected.getSource().isLiveStream();
                            itemBeingFetched = selected;
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;
                }
                // Groups 11 and 12 queue a download of a downloadable, non-live track, with
                // AUTOPLAY true and false respectively; with no bound cache service the request is
                // sent as a DOWNLOAD intent instead.
                case 11: {
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(id);
                        if (selected != null) {
                            if (selected.isDownloadable()) {
                                if (!selected.getSource().isLiveStream()) {
                                    if (cacheService != null) {
                                        cacheService.downloadFile(selected.getUri(), false, true);
                                    } else {
                                        Intent downloadIntent = new Intent(
                                                "com.BrideFen.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        downloadIntent.putExtra("com.BrideFen.extra.FROM_URI",
                                                selected.getUri());
                                        downloadIntent.putExtra("com.BrideFen.extra.AUTOPLAY",
                                                true);
                                        startService(downloadIntent);
                                    }
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(id);
                        if (selected != null) {
                            if (selected.isDownloadable()) {
                                if (!selected.getSource().isLiveStream()) {
                                    if (cacheService != null) {
                                        cacheService.downloadFile(selected.getUri(), false, false);
                                    } else {
                                        Intent downloadIntent = new Intent(
                                                "com.BrideFen.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        downloadIntent.putExtra("com.BrideFen.extra.FROM_URI",
                                                selected.getUri());
                                        downloadIntent.putExtra("com.BrideFen.extra.AUTOPLAY",
                                                false);
                                        startService(downloadIntent);
                                    }
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                // Cancelling a download is done only through a bound cache service; otherwise
                // nothing happens.
                case 13: {
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem selected = playlist.getItem(id);
                            if (selected != null) {
                                cacheService.cancelDownload(selected.getUri());
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                // Groups 14 and 15 both simply play the chosen track.
                case 14: {
                    playTrack(id);
                    handled = true;
                    break;
                }
                case 15: {
                    playTrack(id);
                    handled = true;
                    break;
                }
                // Pauses only when the service holds this playlist and the chosen track is its
                // current one; any other track leaves playback as it is.
                case 16: {
                    if (audioService != null) {
                        boolean needNotification = false;
                        if (playlist != null) {
                            boolean isSamePlaylist =
                                    playlist.matches(audioService.getPlaylist());
                            if (isSamePlaylist) {
                                needNotification = playlist.isCurrentIndex(id);
                            }
                        }
                        if (needNotification) {
                            audioService.refreshPlaylist();
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass()));
                        }
                    }
                    handled = true;
                    break;
                }
                // Same test as the pause group, sending the stop action instead.
                case 17: {
                    if (audioService != null) {
                        boolean needNotification = false;
                        if (playlist != null) {
                            boolean isSamePlaylist =
                                    playlist.matches(audioService.getPlaylist());
                            if (isSamePlaylist) {
                                needNotification = playlist.isCurrentIndex(id);
                            }
                        }
                        if (needNotification) {
                            audioService.refreshPlaylist();
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass()));
                        }
                    }
                    handled = true;
                    break;
                }
                // Resets a track's saved position: for the service's current track the service
                // position is reset as well as the cache progress, for any other track only the
                // cache progress, and only when a cache service is bound.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean needNotification = false;
                        // The else branch below covers tracks that are not the service's current
                        // one.
                        if (playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(id)) {
                            audioService.refreshPlaylist();
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();

                            if (cacheService != null) {
                                cacheService.setProgress(
                                        playlist.getTrackUri(id),
                                        0);
                            }
                            needNotification = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(
                                    playlist.getTrackUri(id),
                                    0);
                            needNotification = true;
                        }

                        // Rows are redrawn so the reset progress shows.
                        if (needNotification) {
                            BaseAdapter adapter =
                                    (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                // Deletes the cached file through the bound service, or with a DELETE intent when
                // none is bound.
                case 19: {
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(id);
                        if (selected != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(selected.getUri());
                            } else {
                                Intent deleteIntent = new Intent(
                                        "com.BrideFen.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra("com.BrideFen.extra.FROM_URI",
                                        selected.getUri());
                                startService(deleteIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
            }
        }
        // Unrecognised groups, and ids of -1, go to the superclass.
        if (!handled) {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Creates dialogs by id: 0 from DialogFactory, 2 the track info dialog whose content view is
     * kept in trackInfoView, 3 an indeterminate progress dialog shown while info is fetched; other
     * ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        ProgressDialog progressDialog = null;

        switch (id) {
            case 0:
                {
                    dialog = DialogFactory.create(this);
                    break;
                }

            // Built once and then reused, so onPrepareDialog refills its fields each time it is
            // shown.
            case 2:
                {
                    dialog =
                            new AlertDialog.Builder(this)
                                    .setTitle(R.string.track_info_dialog_title)
                                    .setView(
                                            (trackInfoView =
                                                    LayoutInflater.from(this)
                                                            .inflate(R.layout.audio_track_info,
                                                                    null)))
                                    .setPositiveButton(android.R.string.ok,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public final void onClick(
                                                        DialogInterface di,
                                                        int which) {
                                                    // Both OK and cancel clear the flag so a recreated
                                                    // activity does not reopen the dialog.
                                                    showingTrackInfo = false;
                                                }
                                            })
                                    .setOnCancelListener(
                                            new DialogInterface.OnCancelListener() {
                                                @Override
                                                public final void onCancel(DialogInterface di) {
                                                    showingTrackInfo = false;
                                                }
                                            }).create();
                    break;
                }

            // Indeterminate because the fetch tasks report no progress.
            case 3:
                {
                    progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public final void onCancel(DialogInterface dlg) {
                                    // The dialog is removed rather than dismissed so the next
                                    // showDialog(3) creates a fresh one and prepares a new fetch.
                                    if (trackInfoTask != null) {
                                        trackInfoTask.cancel(true);
                                        trackInfoTask = null;
                                        itemBeingFetched = null;
                                        Radio127956.this.removeDialog(3);
                                    }
                                }
                            });
                    dialog = progressDialog;
                    break;
                }

            default:
                {
                    dialog = super.onCreateDialog(id);
                }
        }

        return dialog;
    }

    /**
     * For dialog 2, fills each section from the trackInfo fields; for dialog 3, starts the fetch
     * for itemBeingFetched, whose callback removes dialog 3, stores the results and shows dialog
     * 2.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Fields are filled only while the info is meant to be showing.
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv =
                        (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty or missing title shows a placeholder string instead of a blank
                    // line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist, album, year, stream and description sections share one pattern: heading,
                // divider and text are shown together when the value is non-empty and hidden
                // together otherwise.
                View heading =
                        trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null
                        && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            final ScrollView v = scrollView;
                            // Posted so the scroll runs after layout; before layout the view has
                            // no content height and scrollTo would clamp to 0. It runs only when a
                            // description is present.
                            v.post(new Runnable() {
                                @Override
                                public final void run() {
                                    v.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Without an item to fetch, the progress dialog is removed and a toast is shown
            // instead.
            if (itemBeingFetched != null) {
                final AudioItem item = itemBeingFetched;
                // Live streams are queried for stream information on their URI; other tracks get
                // file metadata.
                if (item.getSource().isLiveStream()) {
                    itemBeingFetched = item;
                    ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(
                            new ShoutcastInfoTask.LocalTrackInfoCallback() {
                                @Override
                                public final void onResult(ShoutcastInfo info) {
                                    removeDialog(3);
                                    itemBeingFetched = null;

                                    // Null and the shared empty instance both mean no stream
                                    // information, giving just the title and an empty stream
                                    // section.
                                    if (info != null
                                            && info != ShoutcastInfo.empty()) {
                                        String separator =
                                                System.getProperty("line.separator");
                                        // With a song title the dialog title becomes track title,
                                        // a blank line and the song; for example "Station", two
                                        // line separators, then "Song".
                                        if (info.getSongTitle().length() > 0) {
                                            trackInfoTitle = item.getTitle()
                                                    + separator
                                                    + separator
                                                    + info.getSongTitle();
                                        } else {
                                            trackInfoTitle = item.getTitle();
                                        }
                                        // One line each for online or offline (a non-zero status
                                        // counts as online), current and unique listeners, peak,
                                        // maximum and bitrate.
                                        trackInfoShoutcast = (info.getStatus() != 0
                                                ? getString(R.string.metadata_status_online)
                                                : getString(R.string.metadata_status_offline))
                                                + separator
                                                + getString(R.string.metadata_current_listeners,
                                                        info.getCurrentListeners(),
                                                        info.getUniqueListeners())
                                                + separator
                                                + getString(R.string.metadata_peak_listeners,
                                                        info.getPeakListeners())
                                                + separator
                                                + getString(R.string.metadata_max_listeners,
                                                        info.getMaxListeners())
                                                + separator
                                                + getString(R.string.metadata_bitrate,
                                                        info.getBitrate());
                                    } else {
                                        trackInfoTitle = item.getTitle();
                                        trackInfoShoutcast = "";
                                    }

                                    // Live streams have no artist, album or year, so those
                                    // sections are hidden.
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                    trackInfoDescription = item.getDescription();
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    trackInfoTask = null;
                                    // Dialog 3 was removed above, so only the info dialog remains.
                                    showDialog(2);
                                }
                            });
                    trackInfoTask = shoutcastTask;
                    shoutcastTask.execute(item.getUri());
                } else {
                    itemBeingFetched = item;
                    // Shared by the asset and remote paths; a null metadata result hides artist,
                    // album and year but still shows title and description.
                    MetadataListener listener = new MetadataListener() {
                        @Override
                        public void onMetadata(TrackMetadata metadata) {
                            removeDialog(3);
                            itemBeingFetched = null;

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
                            showDialog(2);
                        }
                    };
                    // Asset tracks are opened from the APK's assets; other tracks are fetched from
                    // their URI.
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTrackTask =
                                new AssetTrackInfoTask(listener);
                        trackInfoTask = assetTrackTask;
                        try {
                            // The asset path is the playlist folder plus the URI when the folder
                            // is non-empty; folder "tracks" and URI "a.mp3" give "tracks/a.mp3",
                            // an empty folder gives "a.mp3".
                            String baseDir = null;
                            String name = item.getUri();
                            String playlistDir = playlist != null ? playlist.getFolder() : null;
                            if (playlistDir != null && !"".equals(playlistDir)) {
                                baseDir = playlistDir;
                            }
                            String filename = baseDir != null
                                    ? baseDir + "/" + name
                                    : name;

                            AssetFileDescriptor afd =
                                    this.getAssets().openFd(filename);
                            assetTrackTask.execute(afd);
                        } catch (IOException e) {
                            // When the asset cannot be opened, no task runs and the info dialog is
                            // shown with just title and description.
                            e.printStackTrace();
                            trackInfoTask = null;
                            itemBeingFetched = null;

                            // Posted so dialog 3 is removed and dialog 2 shown after this prepare
                            // call returns, while dialog 3 is no longer being set up.
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        itemBeingFetched = null;
                                        trackInfoTask = null;
                                        trackInfoTitle = item.getTitle();
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.getDescription();
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        // Fetches metadata from the track's URI in the background; the listener
                        // finishes the same way as for assets.
                        RemoteTrackInfoTask remoteTrackTask =
                                new RemoteTrackInfoTask(listener);
                        trackInfoTask = remoteTrackTask;
                        remoteTrackTask.execute(item.getUri());
                    }
                }
            } else {
                // Also posted, so the empty progress dialog is removed once it has finished
                // showing.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                            Toast.makeText(Radio127956.this,
                                    R.string.unable_to_get_track_info,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True unless a TelephonyManager reports PHONE_TYPE_NONE, as a device without telephony does;
     * when no TelephonyManager is available it returns true.
     */
    private boolean isVoiceCapable() {
        TelephonyManager telephony =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null
                || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks mounted external storage, a playlist, a valid index, a non-live track and, for
     * ringtones only, a device that can make calls, then asks SetRingtoneService to set the track;
     * each failed check shows its own toast.
     */
    private void setRingtone(int pos, final int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(pos)) {
                    audioItem = playlist.getItem(pos);
                }

                if (audioItem != null) {
                    boolean canSet = true;

                    // Live streams cannot be used as any sound type; the toast names the requested
                    // type through getRingtoneTypeLabel.
                    if (audioItem.getSource().isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                        canSet = false;
                    } else if (!isVoiceCapable()
                            && type == android.media.RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        canSet = false;
                    }

                    // The service gets the item, the playlist folder and the type; its outcome is
                    // broadcast back as RINGTONE_SET or ERROR.
                    if (canSet) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.BrideFen.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                        intent.putExtra("com.BrideFen.SetRingtoneService.AUDIO_FOLDER",
                                playlist.getFolder());
                        intent.putExtra("com.BrideFen.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeLabel(type)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Maps the ringtone, alarm and notification constants to display strings; any other value
     * throws IllegalArgumentException, and callers here pass only those three.
     */
    private String getRingtoneTypeLabel(int type) {
        String label = null;
        switch (type) {
            case android.media.RingtoneManager.TYPE_RINGTONE: {
                label = getString(R.string.ringtone);
                break;
            }

            case android.media.RingtoneManager.TYPE_ALARM: {
                label = getString(R.string.alarm_sound);
                break;
            }

            case android.media.RingtoneManager.TYPE_NOTIFICATION: {
                label = getString(R.string.notification_sound);
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return label;
    }

    /**
     * Builds the plain-text share intent: the service's now-playing text and shareable URI when
     * the service is active, else the local playlist's current track, else a "listening to" line
     * with the app title.
     */
    private Intent createShareIntent() {
        String nowPlaying = "";
        boolean handled = false;

        if (audioService != null) {
            if (audioService.isActive()) {
                String streamTitle = null;

                // Text equal to the no-track placeholder is treated as no title.
                streamTitle = audioService.getNowPlayingText();
                if (streamTitle != null && streamTitle.length() > 0
                        && !streamTitle.equals(getString(R.string.no_track))) {
                    nowPlaying = getString(R.string.listening_to, streamTitle);
                }

                // The URI is appended after a space; with title text "Song" and a shareable URI U
                // the result is the listening-to text for "Song", a space, then U.
                AudioItem stream = audioService.getCurrentItem();
                if (stream != null && stream.isUriShareable()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying = nowPlaying + " ";
                    }
                    nowPlaying = nowPlaying + stream.getUri();
                }

                // An active service counts as handled even when it yields no text, so the local
                // playlist is not consulted and the app-title line is used instead.
                handled = true;
            }
        }

        // Only a playlist with a current index (not -1) supplies the text.
        if (!handled) {
            if (playlist != null && playlist.getCurrentIndex() != -1) {
                nowPlaying =
                        formatNowPlaying(playlist.getCurrentItem());
            }
        }

        if (nowPlaying.length() == 0) {
            nowPlaying =
                    getString(R.string.listening_to,
                            ActionBarHelper.getAppTitle(this, themeId));
        }

        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT,
                nowPlaying);

        return intent;
    }

    /**
     * Formats a track as title plus a bracketed, comma-separated list of whichever of artist,
     * album and year are present, then a space and the URI when it is shareable, all wrapped in
     * the listening-to string; a track without a title uses its URI alone, and a null track gives
     * the wrapper around an empty string.
     */
    private String formatNowPlaying(AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            String title = item.getTitle();
            if (title != null && title.length() > 0) {
                nowPlaying = title;

                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                // Example: title "T", artist "A", no album, year "Y" gives "T (A, Y)"; only an
                // album gives "T (album)"; none of the three gives just "T".
                if (haveArtist || haveAlbum || haveYear) {
                    nowPlaying += " (";
                    if (haveArtist) {
                        nowPlaying += artist;
                        if (haveAlbum) {
                            nowPlaying += (", " + album);
                        }
                        if (haveYear) {
                            nowPlaying += (", " + year);
                        }
                    } else if (haveAlbum) {
                        nowPlaying += album;
                        if (haveYear) {
                            nowPlaying += (", " + year);
                        }
                    } else if (haveYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }

                // The URI is added only for items that allow sharing it.
                if (item.isUriShareable()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying = nowPlaying + " ";
                    }
                    nowPlaying = nowPlaying + item.getUri();
                }
            }
            else {
                // Without a title and URI the inner text stays empty.
                String url = item.getUri();
                if (url != null && url.length() > 0) {
                    nowPlaying = item.getUri();
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Handles the player controls: play, pause and stop go to the service, previous and next go to
     * the service when it holds this playlist and otherwise move the local index, and the shuffle
     * and repeat boxes cycle the stored modes with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // The playlist is handed over again before playing so the service plays what this list
            // shows; without a playlist the index sent is 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.refreshPlaylist();
                    Intent startIntent =
                            new Intent(audioService.getPlayAction(), null, this,
                                    audioService.getClass());
                    startIntent.putExtra("com.BrideFen.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.BrideFen.extra.PLAYER_TYPE", 3);
                    startService(startIntent);
                }
            }

            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
            }

            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
            }

            else if (id == R.id.prev) {
                // When the service is not on this playlist, only the local current index moves and
                // the rows are redrawn, so nothing starts playing.
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }

            else if (id == R.id.next) {
                // Same split as previous: the service advances itself, otherwise the local
                // playlist advances manually.
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(AdvanceReason.MANUAL);
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }

            else if (id == R.id.indicator_shuffle_box) {
                // Toggles relative to the effective mode: SEQUENTIAL becomes SHUFFLE and any other
                // mode becomes SEQUENTIAL.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }

            else if (id == R.id.indicator_repeat_box) {
                // Reads the stored mode, defaulting to OFF, and cycles OFF to ONE_TRACK to
                // ALL_TRACKS and back to OFF.
                RepeatMode repeatMode = RepeatMode.valueOf(getSharedPreferences(
                        "com.BrideFen.AudioActivity", MODE_PRIVATE)
                        .getString("REPEAT_MODE", RepeatMode.OFF.name()));
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Swaps the refresh item for a spinner when the item exists; otherwise remembers the request
     * so onCreateOptionsMenu can apply it.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears a pending request, so a menu created later shows no spinner.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Updates title, time and buttons from the service, but only while it holds this playlist;
     * otherwise the controls are left as they are.
     */
    private void refreshPlaybackUi() {
        if (audioService != null) {
            boolean isSamePlaylist = isServicePlayingPlaylist();
            if (isSamePlaylist) {
                if (audioService.isActive()) {
                    // The title is taken from the service only while no cached title view exists,
                    // which is after onStop or playTrack cleared it.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // A position of -1 means unknown and is shown as "0:00".
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        setTimeText(TimeFormatter.format(currentTime));
                    } else {
                        setTimeText("0:00");
                    }

                    // Starts the once-a-second position updater while playing; it reschedules
                    // itself as long as the service keeps playing.
                    if (audioService.isPlaying() && currentTimeView != null) {
                        currentTimeView.postDelayed(positionUpdater, 1000);
                    }
                } else {
                    setTimeText("0:00");
                }

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than maxAgeMillisecs; the
     * reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the receiver expand
     * from resources.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent =
                new Intent("com.BrideFen.Radio127956.PlaylistManager.action.LOAD", null, this,
                        Radio127956_PlaylistManager.class);
        intent.putExtra("com.BrideFen.PlaylistManager.extra.FILENAME",
                "Radio127956_playlist.json");
        intent.putExtra("com.BrideFen.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Hands the current playlist to the manager and asks it to save to the shared file name; the
     * resulting PLAYLIST_SAVED broadcast needs no action here.
     */
    private void savePlaylist() {
        Intent intent =
                new Intent("com.BrideFen.Radio127956.PlaylistManager.action.SAVE", null, this,
                        Radio127956_PlaylistManager.class);
        intent.putExtra("com.BrideFen.PlaylistManager.extra.FILENAME",
                "Radio127956_playlist.json");
        // Set before the request so the manager saves this playlist.
        Radio127956_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Carries the current track and playback state of the service's playlist over to the
     * given playlist, then hands that playlist to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // When the service's playlist differs from the local one and does not match the
                // new one either, the method returns without handing the new playlist over, so the
                // service keeps its own.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Starts from the service's current index, but if it is -1 or no longer holds
                    // the item the service is playing, the item is looked up in the new playlist
                    // by identity and then by URI; with no current item the index becomes -1.
                    int nextTrackIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service index is 4 but its playing item now sits at 6 in the
                    // new playlist, so 6 is used.
                    if (nextTrackIndex == -1
                            || !AudioItem.areSame(
                                    servicePlaylist.getItem(nextTrackIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            nextTrackIndex =
                                    newPlaylist.indexOf(currentItem);
                            if (nextTrackIndex == -1) {
                                nextTrackIndex =
                                        newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        } else {
                            nextTrackIndex = -1;
                        }
                    }
                    // An index not found (-1) leaves the new playlist's current index unchanged.
                    if (newPlaylist.isValidIndex(nextTrackIndex)) {
                        newPlaylist.setCurrentIndex(nextTrackIndex);
                    }
                }

                // Copies the playback state so the list shows the track as playing, paused or
                // stopped.
                newPlaylist.setState(audioService.getState());
            }
            // Also reached when the service had no playlist, in which case no index or state is
            // copied.
            audioService.setPlaylist(newPlaylist);
            audioService.refreshPlaylist();
        }
    }

    /**
     * When the service is playing this playlist, the play button is hidden and pause shown; in
     * every other case the reverse, so exactly one of the two is visible when both exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean displayAsPlay = isPlaying && isServicePlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (displayAsPlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (displayAsPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reuses one Toast, creating it on first use; empty or null messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(msg);
                statusToast.show();
            }
        }
    }

    /**
     * Looks the view up lazily so it works after onStop cleared cached views.
     */
    private void setTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // Stored even when the view is missing so the text is saved in the Bundle and restored
        // later.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Connection to AudioService: on connect it stores the service, refreshes the controls, starts
     * the blink when paused on this playlist, then reconciles the two playlists and may autoplay
     * on a fresh start.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService =
                    (AudioService) ((ServiceBinder) service).getService();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null && isServicePlayingPlaylist()) {
                if (audioService.getState() == PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service without tracks is given this playlist, with autoplay off so it waits
                // for an explicit play.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.refreshPlaylist();
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // When both describe the same playlist, the service's object is adopted here
                    // and in the adapter so the list shows the service's current track and state.
                    playlist = servicePlaylist;
                    audioService.refreshPlaylist();
                    audioService.setAutoPlay(false);
                    PlaylistAdapter playlistAdapter =
                            (PlaylistAdapter) getListAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }

                // As in refreshList, a service that is already playing is never interrupted.
                if (freshStart) {
                    if (audioService.isStopped()
                            || audioService.isPaused() && !playlist.matches(servicePlaylist)) {
                        playTrack(0);
                    }
                    freshStart = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service: on connect it stores the service and selects this screen's
     * cache data file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                IBinder service) {
            cacheService =
                    (AudioCacheService) ((ServiceBinder) service).getService();
            cacheBound = true;

            cacheService.selectFile("Radio127956_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheHelper = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        Radio127956 activity;

        @Override
        public final void onReceive(Context context, Intent intent) {
            Radio127956 owner = activity;
        }
    }

    /**
     * Each tick flips the time text between visible and invisible while paused; the Preparing,
     * Playing and Stopped handlers stop it and force the text visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Follows service broadcasts, acting only while the service holds this playlist; before
     * binding isServicePlayingPlaylist is false, so every broadcast is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isSamePlaylist = isServicePlayingPlaylist();

            if (isSamePlaylist) {
                if ("com.BrideFen.broadcast.STATE_CHANGED".equals(action)) {
                    String state =
                            intent.getStringExtra("com.BrideFen.extra.STATE");
                    intent.getIntExtra("com.BrideFen.extra.PLAYER_TYPE", 0);

                    // valueOf throws IllegalArgumentException for text that is not a PlaybackState
                    // name.
                    switch (PlaybackState.valueOf(state)) {
                        // A new track is being prepared: its title is shown, pause is offered, the
                        // blink stops and the time and seek bar go back to 0.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        // refreshPlaybackUi also restarts the position updater.
                        case Playing:
                            refreshPlaybackUi();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Play is offered again and the time starts blinking.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        // Resets the seek bar and time; the title is cleared unless it already
                        // shows the no-track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                    }

                    // Rows are redrawn after every state change so each shows its new status.
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else if ("com.BrideFen.broadcast.POSITION_CHANGED".equals(action)) {
                    // The broadcast position updates the seek bar when present and always the time
                    // text; a missing extra reads as 0.
                    if (seekBar != null) {
                        int position =
                                intent.getIntExtra(
                                        "com.BrideFen.extra.SEEK_POSITION",
                                        0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        int position =
                                intent.getIntExtra(
                                        "com.BrideFen.extra.SEEK_POSITION",
                                        0);
                        setTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.BrideFen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text =
                            intent.getStringExtra("com.BrideFen.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no-track placeholder; real text that arrives while
                    // the service is stopped clears the title instead, unless the placeholder is
                    // already showing.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            if (audioService.getState() == PlaybackState.Stopped) {
                                if (statusText != null
                                        && !statusText.equals(getString(R.string.no_track))) {
                                    text = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.BrideFen.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.BrideFen.broadcast.ERROR".equals(action)) {
                    // Error messages replace the title; a broadcast without a message changes
                    // nothing.
                    String errorMsg =
                            intent.getStringExtra("com.BrideFen.extra.ERROR_MESSAGE");
                    if (errorMsg != null) {
                        setTrackTitle(errorMsg);
                    }
                }
            }
        }
    }

    /**
     * Runs once a second while the service plays, updating seek bar and time and rescheduling
     * itself on whichever view it used; it stops rescheduling as soon as the service is no longer
     * playing.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentTime = audioService.getPosition();
                    // -1 means the position is unknown, shown as "0:00".
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setTimeText(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(currentTime);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                } else {
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        setTimeText(TimeFormatter.format(currentTime));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(positionUpdater, 1000);
                    }
                }
            }
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.BrideFen.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.BrideFen.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's replies: a loaded or expanded playlist is installed, a failed
     * load triggers expansion from resources, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.BrideFen.Radio127956.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                loadPlaylist(intent);
            } else if ("com.BrideFen.Radio127956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Qualified with the outer instance because this class declares
                // expandPlaylist(Intent), which hides every outer method of that name.
                Radio127956.this.expandPlaylist();
            } else if ("com.BrideFen.Radio127956.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.BrideFen.Radio127956.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                expandPlaylist(intent);
            } else if ("com.BrideFen.Radio127956.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status =
                        intent.getStringExtra("com.BrideFen.PlaylistManager.extra.STATUS");
                // valueOf throws IllegalArgumentException for text that is not a PlaylistStatus
                // name; a missing status is ignored.
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        break;
                    default:
                        break;
                    }
                }
            }
        }

        /**
         * Installs the manager's loaded playlist: applies repeat off and the effective shuffle
         * mode, syncs it into the service, redraws the list, saves it back through the manager and
         * refreshes the controls.
         */
        private void loadPlaylist(Intent saveIntent) {
            // Computed before the playlist is replaced, so it compares the service's playlist with
            // the old local one; a service without a playlist counts as the same.
            boolean isSamePlaylist =
                    audioService != null
                    && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().matches(playlist));
            RepeatMode repeatMode = RepeatMode.OFF;
            // Read before the replacement, so with no stored mode it falls back to the old
            // playlist's mode.
            ShuffleMode shuffleMode = getShuffleMode();

            Playlist loaded = Radio127956_PlaylistManager.getLastPlaylist();
            if (loaded != null) {
                playlist = loaded;
                playlist.setRepeatMode(repeatMode);
                playlist.setShuffleMode(shuffleMode);

                // Must run before refreshList so the current index copied from the service is
                // already set when rows are drawn.
                syncServicePlaylist(playlist);

                refreshList(getListView());

                // Written back to the manager's file so a later load finds it.
                savePlaylist();

                // A service that was on the old playlist is moved to the new one.
                if (isSamePlaylist) {
                    audioService.setPlaylist(playlist);
                    audioService.refreshPlaylist();
                }

                refreshPlaybackUi();
                if (audioService != null && isServicePlayingPlaylist()) {
                    if (audioService.getState() == PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
        }

        /**
         * Same as the loaded case but without saving, since the expand request already asked the
         * manager to save; the spinner is hidden even when no playlist came back.
         */
        private void expandPlaylist(Intent saveIntent) {
            boolean isSamePlaylist =
                    audioService != null
                    && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().matches(playlist));
            RepeatMode repeatMode = RepeatMode.OFF;
            ShuffleMode shuffleMode = getShuffleMode();

            Playlist loaded = Radio127956_PlaylistManager.getLastPlaylist();
            if (loaded != null) {
                playlist = loaded;
                playlist.setRepeatMode(repeatMode);
                playlist.setShuffleMode(shuffleMode);

                syncServicePlaylist(playlist);

                refreshList(getListView());

                if (isSamePlaylist) {
                    audioService.setPlaylist(playlist);
                    audioService.refreshPlaylist();
                }
            }
            hideRefreshProgress();
        }
    }

    /** Brings the cache states of the playlist's items in line with the files and the player. */
    final class PlaylistCacheSyncTask extends
            AsyncTask<Void, Void, Boolean> {
        Radio127956 activity;

        /**
         * Runs off the main thread and returns whether any cache entry changed, so onPostExecute
         * redraws only when needed; each loop checks isCancelled so onStop's cancel ends it early.
         */
        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean changesMade;

            // Without a playlist or a bound cache service nothing is checked and the result is
            // false.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean autoCacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                // With a service, entries are also matched against what the service is playing;
                // without one, only the downloaded flags are checked.
                if (activity.audioService != null) {
                    boolean isPlaying =
                            activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service is not on this playlist, items are compared against the
                    // empty item instead of a current one.
                    AudioItem currentItem = isPlaying
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int count = activity.playlist.size();
                    changesMade = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.getUri();
                            boolean isPlayingItem = item.isSameAs(currentItem);

                            // Only tracks the cache service already knows are checked.
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem item2 =
                                        activity.cacheService.getItem(uri);
                                // !(a && b) is !a || !b: the downloaded flag is cleared when auto
                                // caching is off or the file is missing; with caching on and the
                                // file present it stays.
                                if (item2.isDownloaded()
                                        && !(autoCacheEnabled && cacheExists(uri))) {
                                    activity.cacheService.setDownloaded(uri,
                                            false);
                                    changesMade = true;
                                }

                                // Queued entries start downloading when auto download is on and
                                // the track is downloadable and not live; a PLAYING or STREAMING
                                // entry that is not the service's current track of this playlist
                                // is set to STOPPED.
                                CacheState status =
                                        item2.getState();
                                if (autoDownloadEnabled
                                        && status == CacheState.QUEUED) {
                                    if (item.isDownloadable()
                                            && !item.getSource().isLiveStream()) {
                                        activity.cacheService.downloadFile(
                                                item.getUri(),
                                                false,
                                                false);
                                    }
                                } else if ((status == CacheState.PLAYING
                                        || status == CacheState.STREAMING)
                                        && (!isPlaying || !isPlayingItem)) {
                                    activity.cacheService.setStatus(uri,
                                            CacheState.STOPPED);
                                    changesMade = true;
                                }
                            }

                            // The service's current track gets STREAMING or PLAYING while playing,
                            // or PAUSED while paused; other states leave it unchanged.
                            if (isPlaying && isPlayingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(
                                                uri,
                                                CacheState.STREAMING);
                                        changesMade = true;
                                    } else {
                                        activity.cacheService.setStatus(
                                                uri,
                                                CacheState.PLAYING);
                                        changesMade = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri,
                                            CacheState.PAUSED);
                                    changesMade = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags are brought in line with the
                    // files.
                    int count = activity.playlist.size();
                    changesMade = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.getUri();
                            if (activity.cacheService.hasItem(uri)
                                    && activity.cacheService.getItem(uri).isDownloaded()
                                    && !(autoCacheEnabled && cacheExists(uri))) {
                                activity.cacheService.setDownloaded(uri, false);
                                changesMade = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                changesMade = false;
            }

            return new Boolean(changesMade);
        }

        /**
         * True only when the URI is non-empty, the cache service is bound and the file at its
         * cache path exists.
         */
        private boolean cacheExists(String uri) {
            boolean isDownloaded = false;

            if (activity.cacheService != null) {
                if (uri != null && uri.length() > 0) {
                    String cacheFile =
                            activity.cacheService.getFilePath(uri);
                    isDownloaded = new File(cacheFile).exists();
                }
            }

            return isDownloaded;
        }

        @Override
        protected final void onPostExecute(Boolean haveChanges) {

            // Runs on the main thread; a cancelled task or one with no changes leaves the list
            // alone.
            if (!isCancelled() && haveChanges) {
                BaseAdapter adapter =
                        (BaseAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
