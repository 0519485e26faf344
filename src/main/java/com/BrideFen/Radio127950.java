/*
 * Lists a station playlist, plays it through a bound AudioService and mirrors that service's state
 * in the on-screen controls, menus and dialogs. The playlist is built straight from resource
 * arrays or, when Playlist.isExpandable says so, obtained from Radio127950_PlaylistManager through
 * LOAD, SAVE and EXPAND intents. The manager's results come back as broadcasts to
 * PlaylistManagerReceiver. onStart binds the service and registers three receivers, and onStop
 * saves, unbinds and unregisters them, so they live only between those two calls. Fields such as
 * playlist, audioService and the track-info strings are shared by lifecycle callbacks, menu and
 * click handlers, dialogs and the inner receivers and tasks.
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
import android.widget.ListAdapter;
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

public class Radio127950 extends SherlockListActivity implements View.OnClickListener {
    
    private static boolean autoLoadEnabled = true;

    /**
     * Shared by every instance; onCreate asks it to resolve the "list" key and passes the result
     * to ActionBarHelper.setupActionBar.
     */
    private static ActionBarHelper.ThemeResolver trackerHelper =
        new ActionBarHelper.ThemeResolver();

    // Config
    private int actionBarTheme = -1;
    /**
     * Starts as STREAM and is overwritten from PodcastPreferences.getDefaultPlayMode on every
     * onStart.
     */
    private PlayerType playbackType = PlayerType.STREAM;
    /**
     * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills its fields and
     * onSaveInstanceState reads its scroll offset, so both see null until that dialog has been
     * created.
     */
    private View trackInfoView;
    /**
     * Cancelled and cleared in onStop. Its doInBackground reaches this activity's playlist and
     * services through its own radio field.
     */
    private PlaylistCacheSyncTask cacheSyncTask;

    // Track info / metadata options
    int trackInfoScrollY;
    /**
     * Title shown in dialog 2. It is filled, together with the album, artist, year, trackShoutcast
     * and description fields below, by the fetch callbacks in onPrepareDialog. onSaveInstanceState
     * writes all of them to the bundle and onCreate reads them back, so the dialog can be rebuilt
     * after recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose details are being fetched. It is set before showDialog(3) and read by
     * onPrepareDialog to start the fetch. It is cleared when a result arrives or dialog 3 is
     * cancelled, and saved under "GettingTrackInfo".
     */
    AudioItem pendingTrackItem;
    /**
     * The running details fetch. Dialog 3's cancel listener and onDestroy cancel it, and each
     * result callback sets it back to null.
     */
    TrackInfoTask trackInfoTask;

    // Context menu options
    private boolean playlistExpandable;
    /**
     * These flags gate the ringtone, notification and alarm context-menu entries in both
     * onCreateContextMenu and onContextItemSelected. With these defaults only the track-info and
     * share entries are added.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action provider is wired up or the share
     * item is removed from the menu.
     */
    private boolean shareMenuVisible = false;
    /**
     * Current phase of the paused-time blink; the blinkTimer runnable flips it on each tick.
     */
    private boolean blinkState = false;
    
    /**
     * Hand-off for the list's scroll state. onSaveInstanceState and onRestoreInstanceState store
     * it, and onResume applies it once and sets it back to null.
     */
    private Parcelable savedListState;
    /**
     * Refresh menu item, kept only when onCreateOptionsMenu leaves it in the menu;
     * showRefreshProgress and hideRefreshProgress swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * True only when onCreate ran without saved state. Whichever of populateList or
     * onServiceConnected first sees both a playlist and a service makes the autoplay decision and
     * clears it.
     */
    private boolean needsInitialLoad;
    /**
     * showRefreshProgress sets this when refreshMenuItem is still null, and onCreateOptionsMenu
     * consumes it once the item exists.
     */
    private boolean startProgressWhenReady; // Start spinner animation whenever actionbar is ready
    /**
     * Keeps the refresh item in the options menu; set when the playlist is expandable and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be on screen. The fetch callbacks set it, and that dialog's
     * OK and cancel handlers clear it. When set during onCreate, it makes the load request pass a
     * maximum age of 0 instead of one day.
     */
    boolean showingTrackInfo;
    /**
     * Added to list positions to get playlist indexes, and subtracted for the reverse; at its
     * default of 0 the two coincide.
     */
    private int listOffset;
    /**
     * Views cached on first lookup by the helpers that use them. onStop nulls seekBar and
     * trackTitleView so they are found again after a restart.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageView albumArtView;
    /**
     * Looked up in onCreate and again in updatePlayButtons while still null; when both exist,
     * exactly one of play and pause is visible after each updatePlayButtons call.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Last text passed to setTrackTitle. It is kept even when no title view exists, so
     * onSaveInstanceState can store it and onCreate re-apply it; the receivers compare it with the
     * no_track string.
     */
    private String statusText;
        
    // Broadcast Intent Receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver field is non-null exactly while it is registered: onStart creates and
     * registers it if null, and onStop unregisters and nulls it.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    
    // Service connectivity
    private boolean serviceBound = false;
    /**
     * Marks a bind in flight so onStart does not bind twice. onStop clears it together with
     * serviceBound, which onServiceConnected sets and onServiceDisconnected clears.
     */
    private boolean serviceBinding = false;
    /**
     * Taken from the binder in onServiceConnected and null until then; onDestroy sets it back to
     * null, and almost every handler checks it before use.
     */
    private AudioService audioService;
    /**
     * Set by cacheServiceConnection. audioCacheService is used directly when present, and the
     * download and delete actions fall back to intents when it is null.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private CacheSession cacheTaskHandle;
    /**
     * Playlist shown by the adapter and handed to the service. It is replaced by the service's own
     * instance when onServiceConnected finds them the same, and by the manager's playlist on load
     * or expand broadcasts.
     */
    private Playlist playlist;
    /**
     * Screen rotation read from the default display at the end of onCreate; stays -1 if no display
     * was returned.
     */
    private int displayRotation = -1;
    
    // Rebuild tracking
    private boolean retainingConfig;
    
    /**
     * One Toast reused by showToast, so a new message replaces the text of the previous one
     * instead of queueing another toast.
     */
    private Toast toast = null;
    /**
     * Created with the activity on the main thread, so runnables posted to it run there after the
     * current callback returns.
     */
    private final Handler handler = new Handler();

    /**
     * Time text shown whenever no position is available or playback is reset.
     */
    private static final String TIME_ZERO = "0:00";

    /**
     * Builds the control strip and the list and restores saved state. It then either builds the
     * playlist from resources, asks the manager to load it, or waits for a manager that is already
     * busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
                        
        // Set view
        setContentView(R.layout.audio_list);
        
        // Controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The control strip is inflated only when the layout has the stub. Setting the inflated id
        // to View.NO_ID lets the inflated root keep the id from its own layout.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
        
            // Hide the stub if nothing was inflated
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            } else {
                TextView mainLine = (TextView) inflated.findViewById(R.id.track_title);
                if (mainLine != null) {
                    try {
                        // If ColorParser.parse rejects the value with IllegalArgumentException,
                        // the title keeps the theme's color.
                        mainLine.setTextColor(ColorParser.parse("#bebebe"));
                    } catch (IllegalArgumentException iae) {
                        // Keep default theme color
                    }
                }                
            }
        }
        
        // A button may be absent from the inflated controls, so each listener is attached only
        // when its view is found; onClick dispatches on the view id.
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
        
        // -1 marks the theme as not yet resolved, so ActionBarHelper.getThemeId is asked once per
        // instance. The id is then reused by the action bar setup, onStart and the share text.
        if (actionBarTheme == -1) {
            actionBarTheme = ActionBarHelper.getThemeId(this);
        }
        
        ActionBar actionBar = this.getSupportActionBar();
        
        if (actionBar != null) {
            ActionBarHelper.setupActionBar(actionBar, false, trackerHelper.resolve(this, "list"));
            ActionBarHelper.applyTheme(this, actionBar, actionBarTheme);
        }
        
        ListView listView = getListView();
        // Long presses on rows now call onCreateContextMenu.
        registerForContextMenu(listView);

        boolean restoringTrackInfo = false;

        // The keys read here are the ones onSaveInstanceState writes; a missing string key gives
        // null and a missing boolean gives false.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            
            // Track info counts as being restored if a fetch was pending or dialog 2 was showing;
            // either case forces a maximum load age of 0 below.
            restoringTrackInfo = pendingTrackItem != null || showingTrackInfo;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription"); 
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            statusText = savedInstanceState.getString("StatusText");
            // Re-applies the restored title; null means no title was ever set.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        // Autoplay on connect or on populate is considered only for a fresh launch.
        needsInitialLoad = savedInstanceState == null;
        
        // When the manager is idle, the playlist is set up here. When it is already loading or
        // expanding, playlist stays null and is assigned later by PlaylistManagerReceiver from the
        // manager's result.
        if (!Radio127950_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio127950_track_types,
                R.array.Radio127950_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                
                // Accept a saved playlist up to a day old unless track info is being restored
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? (long) 24 * 60 * 60 * 1000 : 0);
            } else {
                // For a playlist that cannot be expanded, the list is built at once from the four
                // resource arrays. Shuffle comes from getPlaylistMode, repeat is off and this
                // class's name is the owner, and the list is shown immediately.
                playlist = new Playlist.PlaylistBuilder(this)
                    .setName("Radio127950/radio_playlist_510201_378700_127950")
                    .loadFromResources(this, R.array.Radio127950_track_files, R.array.Radio127950_track_titles, R.array.Radio127950_track_descriptions, R.array.Radio127950_track_types)
                    .setAdvanceMode(Playlist.AdvanceMode.AUTOMATIC)
                    .setShuffleMode(getPlaylistMode())
                    .setRepeatMode(Playlist.RepeatMode.OFF)
                    .setOwner(getClass().getName())
                    .build();
                
                populateList(listView);
            }
        } else {
            // "first run"
            if (savedInstanceState == null) {
                // On a fresh launch the expandable flag is computed here as well, because no saved
                // value exists; on recreation the value restored from the bundle is kept.
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio127950_track_types,
                    R.array.Radio127950_track_files);
                needRefreshAction = playlistExpandable;
            }
            
            boolean isExpanding = Radio127950_PlaylistManager.isExpanding(this);
            // A running expansion gets the action-bar spinner now, or a deferred request until the
            // menu exists.
            if (isExpanding) {
                showRefreshProgress();
            }
        }
        
        // Volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // ActivityTracker gets the content layout here. Its other lifecycle hooks are called from
        // the matching callbacks, with onRestart's hook called only for an expandable playlist.
        ActivityTracker.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
        ActivityHelper.init(this);

        // Records the rotation in effect when this instance was created.
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
    }
        
    /**
     * Binds the audio service and registers the three receivers that drive the UI, then refreshes
     * the controls from whatever service is already set.
     */
    @Override
    protected void onStart() {
        super.onStart();
        
        ActivityTracker.onStart(this);
        
        ActionBarHelper.refreshTheme(this.getSupportActionBar(), actionBarTheme);
        
        // Re-read on every start so a changed preference applies after returning to this screen.
        playbackType = PodcastPreferences.getDefaultPlayMode(this);
        
        // Skipped when already bound or a bind is in flight, so repeated starts do not stack
        // bindings. BIND_AUTO_CREATE creates the service if needed, and onServiceConnected runs
        // later.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            
            Intent bindIntent = new Intent().setAction("com.BrideFen.audio.action.START").setClass(this, AudioService.class);
            // The same PLAYER_TYPE value 3 is sent by the play button in onClick.
            bindIntent.putExtra("com.BrideFen.extra.PLAYER_TYPE", 3);            
            bindService(bindIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        
        if (audioServiceReceiver == null) {
            // These are the five service broadcasts handled by AudioServiceReceiver, which ignores
            // all of them unless the service holds this playlist.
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
        
        if (setRingtoneReceiver == null) {
            // Results of SetRingtoneService, which setAsRingtone starts.
            IntentFilter filter = new IntentFilter("com.BrideFen.SetRingtoneService.RINGTONE_SET");            
            filter.addAction("com.BrideFen.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        
        if (playlistManagerReceiver == null) {
            // Results of the LOAD, SAVE and EXPAND requests to the playlist manager; for ERROR,
            // its STATUS extra selects the handling.
            IntentFilter filter = new IntentFilter("com.BrideFen.Radio127950.PlaylistManager.broadcast.PLAYLIST_LOADED");            
            filter.addAction("com.BrideFen.Radio127950.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.BrideFen.Radio127950.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.BrideFen.Radio127950.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.BrideFen.Radio127950.PlaylistManager.broadcast.ERROR");        
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
                
        // With no service set yet this does nothing; onServiceConnected calls it again once bound.
        updateNowPlayingUi();
    }
    
    /**
     * Applies only to an expandable playlist. After a restart from stopped, the manager's recorded
     * status decides: EXPANDED expands again, and SAVED reloads the saved file with a one-day
     * (86,400,000 ms) age limit. Any other status leaves the current list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            ActivityTracker.onRestart();
            PlaylistStatus expandStatus = Radio127950_PlaylistManager.readStatus(this);

            if (expandStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (expandStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();

        // Applies the list scroll state captured by save or restore once; nulling it stops a later
        // resume from jumping back to it.
        if (savedListState != null) {
            ListView audioListView = getListView();
            audioListView.onRestoreInstanceState(savedListState);
            savedListState = null;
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
        
        // Each pause persists the scroll position, current track and player state, and clears
        // retainingConfig, which onRetainNonConfigurationInstance sets.
        savePlaylistPosition();
        retainingConfig = false;
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService audioService = this.audioService;
    }

    @Override
    protected void onStop() {
        super.onStop();
        
        // Saves an expandable playlist through the manager unless it is already saving or
        // expanding, so a second write is not requested on top of a running one.
        if (playlistExpandable && !Radio127950_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        
        // The sync task reads the services that are unbound just below, so it is cancelled first.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        
        // unbindService does not call onServiceDisconnected, so both flags are reset here to let
        // the next onStart bind again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        
        // Unregistering and nulling lets onStart register fresh receivers; no broadcasts reach
        // this screen while it is stopped.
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
        
        // Forgetting these views makes the helpers look them up again. A null trackTitleView also
        // makes updateNowPlayingUi rewrite the title on the next start.
        trackTitleView = null;
        seekBar = null;

        // Hide actionbar progress if active
        hideRefreshProgress();
        
        ActivityTracker.onStop(this);
    }
    
    @Override
    protected void onDestroy() {
        ActivityTracker.onDestroy(this);
        
        super.onDestroy();
        
        // Clean up
        AudioService audioService = this.audioService;
        
        // Cancels a pending details fetch, then drops the references this instance holds to the
        // item and the service.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;            
        }
        
        pendingTrackItem = null;
        
        this.audioService = null;

        // Detaches the album art drawables from the view before dropping the reference to it.
        if (albumArtView != null) {
            albumArtView.setImageDrawable(null);
            albumArtView.setBackgroundDrawable(null);
            albumArtView = null;
        }
    }
        
    /**
     * Marks that the instance is being recreated for a configuration change; the next onPause
     * clears the flag again.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        retainingConfig = true;
        
        return super.onRetainNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        
        // The list state goes into the bundle and also into savedListState, so onResume can apply
        // it if this same instance resumes without being recreated.
        savedListState = getListView().onSaveInstanceState();
        savedInstanceState.putParcelable("listState", savedListState);
        
        // Only a pending fetch is stored; onCreate reads a missing key as null.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
                
        // The scroll offset is captured only while dialog 2 is shown and its view exists.
        // Otherwise nothing is written and onCreate defaults it to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        
        // The track-info strings are always saved, even when null, so dialog 2 can be rebuilt from
        // them after recreation.
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);
        
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }
    
    /**
     * Runs after onStart and before onResume, which applies the list state read here.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        
        savedListState = savedInstanceState.getParcelable("listState");
    }

    /**
     * Asks the playlist manager to expand a new playlist from the resource arrays named in the
     * intent extras and to save it to the JSON file afterwards. The outcome comes back as a
     * PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent refreshIntent = new Intent("com.BrideFen.Radio127950.PlaylistManager.action.EXPAND");
        refreshIntent.setClass(getApplicationContext(), Radio127950_PlaylistManager.class);
        
        // The new playlist is built without loading the resource arrays. It is handed to the
        // manager through the static setCurrentPlaylist before the service starts, and the
        // receiver reads the expanded one back with getCurrentPlaylist.
        Playlist newPlaylist = new Playlist.PlaylistBuilder(this).setName("Radio127950/radio_playlist_510201_378700_127950")
            .setAdvanceMode(Playlist.AdvanceMode.AUTOMATIC)
            .setShuffleMode(getPlaylistMode())
            .setRepeatMode(Playlist.RepeatMode.OFF)
            .setOwner(getClass().getName())
            .build();
        
        // If the builder returns null, the user is told and the list is refilled from the playlist
        // already held.
        if (newPlaylist != null) {
            Radio127950_PlaylistManager.setCurrentPlaylist(newPlaylist);
            refreshIntent.putExtra("com.BrideFen.PlaylistManager.extra.FILES_RES_ID", R.array.Radio127950_track_files);
            refreshIntent.putExtra("com.BrideFen.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio127950_track_titles);
            refreshIntent.putExtra("com.BrideFen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio127950_track_descriptions);
            refreshIntent.putExtra("com.BrideFen.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio127950_track_types);
            refreshIntent.putExtra("com.BrideFen.PlaylistManager.extra.FILENAME", "Radio127950_playlist.json");
            refreshIntent.putExtra("com.BrideFen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(refreshIntent);
            
            // Show actionbar progress
            showRefreshProgress();
        } else {
            // Show message indicating problem, not expanding
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            ListView listView = getListView();
            populateList(listView);
        }
    }
    
    /**
     * Attaches or updates the adapter, restores the saved scroll position and, on a fresh launch
     * with a service present, decides on autoplay; a null listView does nothing.
     */
    private void populateList(ListView listView) {
        if (listView != null) {        
            // Hook up list adapter
            if (getListAdapter() == null) {
                // The adapter is created once with this screen's row layout; later calls only hand
                // it the current playlist.
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio127950)); 
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
        
            // Restore position
            SharedPreferences songList = getPreferences(MODE_PRIVATE);
            // The scroll position comes from the values savePlaylistPosition stored; defaults of 0
            // and 0 put the first row at the top.
            if (songList != null) {
                int listIndex = songList.getInt("listIndex", 0);
                int listTop = songList.getInt("listTop", 0);
                ListView audioListView = getListView();
                audioListView.setSelectionFromTop(listIndex, listTop);
            }

            // Only autoplay if launching activity
            if (needsInitialLoad && playlist != null && audioService != null) {
                // Track 0 starts when the service is stopped, or paused on a different playlist.
                // Example: with the service paused on this same playlist, playlistPlaying is true,
                // so nothing starts and the pause is kept.
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playlistPlaying = playlist.matches(servicePlaylist);
            
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistPlaying)) {
                    playTrackAt(0);
                }

                // Cleared only inside this branch, so when the service is not yet connected the
                // same decision is left to onServiceConnected.
                needsInitialLoad = false;
            }
        }
    }
    
    /**
     * Makes index current, hands this playlist to the service and asks it by intent to play that
     * index. The adapter must already be set, since the item is read through it, and nothing is
     * sent without a service.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        
        ListAdapter adapter = getListAdapter();
        AudioItem item = (AudioItem) adapter.getItem(index);
            
        if (item != null) {
            if (audioService != null) {
                // The playlist is handed over and refreshed before the play intent is sent, so the
                // TRACK_INDEX extra refers to this list.
                audioService.setPlaylist(playlist);
                audioService.refreshPlaylist();
                audioService.setAutoPlay(false);
                    
                Intent newIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                newIntent.putExtra("com.BrideFen.extra.TRACK_INDEX", index);
                startService(newIntent);

                // Clearing the cached title view makes the next updateNowPlayingUi rewrite the
                // title for the new track.
                trackTitleView = null;                    

                // When the service is known but not bound, binding with the play intent reconnects
                // it, and onServiceConnected then refreshes the controls.
                if (!serviceBound) {
                    // Bind if not bound yet
                    serviceBinding = true;                        
                    bindService(newIntent, audioServiceConnection, BIND_AUTO_CREATE);
                } else {
                    updateNowPlayingUi();
                }
            }
        }
    }
    
    /**
     * The playlist index is the clicked row position plus listOffset; a negative result is
     * ignored.
     */
    @Override
    protected void onListItemClick(ListView lv, View v, int index, long id) {
        int indexWithOffset = listOffset + index;
        if (indexWithOffset >= 0) {
            playTrackAt(indexWithOffset);
        }
        
        super.onListItemClick(lv, v, index, id);
    }
    
    /**
     * Applies the repeat mode to the service and the local playlist and stores its enum name under
     * REPEAT_MODE, where the repeat toggle in onClick reads it back. commit writes synchronously,
     * and a null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
        
        SharedPreferences settings = getSharedPreferences("com.BrideFen.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    
    /**
     * Sets shuffle on the local playlist and on the service's playlist, which may be the same
     * object after onServiceConnected adopted it. Stores the enum name under PLAYLIST_MODE for
     * getPlaylistMode.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.setShuffleMode(shuffleMode);
        }
        
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        
        if (servicePlaylist != null) {
            servicePlaylist.setShuffleMode(shuffleMode);
        }
        
        SharedPreferences settings = getSharedPreferences("com.BrideFen.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    
    /**
     * Resolves the shuffle mode in this order: stored preference, local playlist, service, then
     * SEQUENTIAL. The stored string must be a ShuffleMode constant name, as setPlaylistMode
     * writes, because valueOf throws IllegalArgumentException for anything else.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getSharedPreferences("com.BrideFen.AudioActivity", MODE_PRIVATE).getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode sMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        
        if (sMode == null) {
            if (playlist != null) {
                sMode = playlist.getShuffleMode();
            } else if (audioService != null) {
                sMode = audioService.getShuffleMode();
            } else {
                sMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }       
        
        return sMode;
    }
    
    /**
     * Records the first visible row and its top pixel offset so populateList can restore the exact
     * scroll. An empty list has no child 0 and gives offset 0. Example: row 7 scrolled 20 px off
     * the top stores 7 and -20.
     */
    private void savePlaylistPosition() {
        int listIndex = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        int listTop = (v == null) ? 0 : v.getTop();
        
        SharedPreferences songList = getPreferences(MODE_PRIVATE);
        if (songList != null) {
            SharedPreferences.Editor songListEdit = songList.edit();
            if (songListEdit != null) {            
                songListEdit.putInt("listIndex", listIndex);
                songListEdit.putInt("listTop", listTop);
                // Player state and current track are stored only when a playlist exists.
                if (playlist != null) {
                    songListEdit.putString("playerState", playlist.getState().name());
                    songListEdit.putInt("currentTrack", playlist.getCurrentIndex());
                }
                songListEdit.commit();
            }
        }
    }
    
    /**
     * Inflates the radio menu and then the default one, removing the share and refresh items
     * according to their flags.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        
        // When shown, the share item's action provider gets the same text intent the share action
        // builds, with its history kept in share_history.xml.
        if (shareMenuVisible) {
            MenuItem opt_share = menu.findItem(R.id.share);
            
            if (opt_share != null) {
                ShareActionProvider provider = (ShareActionProvider) opt_share.getActionProvider();
                if (provider != null) {
                    provider.setShareHistoryFileName("share_history.xml");
                    provider.setShareIntent(buildShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);
        
        // The refresh item is remembered so the spinner can be attached to it; a spinner requested
        // before the menu existed is shown now.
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
        boolean handled = false;
        
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            // Refresh saves the scroll position first so it can be restored when the expanded list
            // is repopulated.
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();
                handled = true;
                break;
            case R.id.share:
                Intent shareIntent = buildShareIntent();
                startActivity(shareIntent);
                handled = true;
                break;
            // The shuffle items leave handled false, so after the mode is switched the item is
            // still passed to ActionBarHelper and then to super.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // The repeat items count as handled only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;            
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;            
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;            
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            // Jumps to the service's current track only when the service is playing this playlist
            // and its index is valid here. The break inside leaves the switch; every other path
            // shows the no-current-track toast.
            case R.id.goto_current_track:
                if (playlist != null) {
                    AudioService audioService = this.audioService;
                    if (isPlayingThisPlaylist() && playlist.isValidIndex(audioService.getPlaylist().getCurrentIndex())) {
                        getListView().setSelection(audioService.getPlaylist().getCurrentIndex() - listOffset);
                        handled = true;
                        break;
                    }
                }

                // inform user that no track is playing
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                // Do nothing
        }
        
        // Handled items return true. Others go to ActionBarHelper.handleOptionsItem and, if it
        // declines, to super.
        return handled ? handled : ActionBarHelper.handleOptionsItem(this, item)
            ? true : super.onOptionsItemSelected(item);
    }
    
    /**
     * True only when both a service and a playlist exist and the service's playlist matches this
     * one; it gates the service-driven UI updates.
     */
    private boolean isPlayingThisPlaylist() {
        AudioService aSvc = audioService;
        
        if (aSvc != null && playlist != null) {
            return playlist.matches(audioService.getPlaylist());
        } else {
            return false;
        }
    }
 
    /**
     * Builds a row's context menu. The group id selects the action in onContextItemSelected: 6
     * track info, 1 ringtone, 2 notification sound, 3 alarm, 4 share. The item id is the raw list
     * position, so the handler adds listOffset again.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        
        // Add options
    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    	int index = info.position + listOffset;
    	// For an index outside the playlist no entries are added.
    	if (playlist != null && playlist.isValidIndex(index)) {
    		AudioItem item = playlist.getItem(index);
    		if (item != null) {
    			// Set the context menu header
    		    menu.setHeaderTitle(item.getTitle());
    			
    		    // Add track info menu item
    			menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
    		} else {
    			menu.setHeaderTitle(R.string.audio_context_menu_title);        
    		}

			// A ringtone also needs a voice-capable device; setAsRingtone checks this again before
			// acting.
			if (ringtoneAllowed && isVoiceCapable()) {
			    menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed) {
			    menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed) {
			    menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
    	
    		if (shareAllowed) {
    			menu.add(4, info.position, 0, R.string.audio_context_menu_share);
    		}		
    	}
    }    
    
    /**
     * Maps the group id to an action on the playlist item at list position plus listOffset. Each
     * known group reports handled even when its flag or preconditions stopped it, while unknown
     * groups and an item id of -1 go to super.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = false;
        int menuItemIndex = item.getItemId();
        
        if (menuItemIndex != -1) {
            int groupId = item.getGroupId();
            int index = listOffset + menuItemIndex;
            switch (groupId) {
                // Groups 1 to 3 recheck their flag and pass the matching RingtoneManager type to
                // setAsRingtone.
                case 1:
                    // Ringtone
                    if (ringtoneAllowed) {
                        setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    }
                    handled = true;
                    break;
                case 2:
                    // Notification
                    if (notificationAllowed) {
                        setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    handled = true;
                    break;
                case 3:
                    // Alarm
                    if (alarmAllowed) {
                        setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    }
                    handled = true;
                    break;
                case 4:
                    // Share
                    if (shareAllowed) {
                        // Share builds a plain-text SEND intent from buildTrackShareText, falling
                        // back to listening_to with the app title. A missing item or playlist
                        // gives a toast and starts no activity.
                        Intent intent = null;
                        if (playlist != null) {
                        	AudioItem selectedItem = playlist.getItem(index);
                        	if (selectedItem != null) {
                                // Send track or generic message
                                String text = "";
                                String shareText = buildTrackShareText(selectedItem);
                                if (shareText.length() == 0) {
                                    String listeningToText = ActionBarHelper.getAppTitle(this, actionBarTheme);
                                    text = getString(R.string.listening_to, listeningToText);                            	        
                                } else {
                                    text = shareText;
                                }
                                
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                        	} else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        	}
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;
                case 6:
                    // Track info
                    if (playlist != null) {
                        // Stores the item for onPrepareDialog, which starts the fetch when dialog
                        // 3 is prepared.
                        AudioItem trackListenItem = playlist.getItem(index);
                        if (trackListenItem != null) {
                            trackListenItem.getSource().isLiveStream();
                            pendingTrackItem = trackListenItem;
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;
                case 11:
                    // Download and play
                    if (playlist != null) {
                        // Groups 11 and 12 queue a download of a downloadable, non-live item,
                        // either on the bound cache service or by DOWNLOAD intent. Group 11 asks
                        // for autoplay and 12 does not.
                        AudioItem itemToCache = playlist.getItem(index);
                        
                        // Only cacheable items that are not live streams
                        if (itemToCache != null && itemToCache.isDownloadable()
                                && !itemToCache.getSource().isLiveStream()) {
                            // Add to download queue
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(itemToCache.getUri(), false, true);
                            } else {
                                // Cache service not bound, send the request by intent
                                Intent cacheIntent = new Intent("com.BrideFen.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.BrideFen.extra.FROM_URI", itemToCache.getUri());
                                cacheIntent.putExtra("com.BrideFen.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                        }
                    }
                    
                    handled = true;
                    break;
                case 12:
                    // Download
                    if (playlist != null) {
                        AudioItem itemToDownload = playlist.getItem(index);
                        
                        // Only cacheable items that are not live streams
                        if (itemToDownload != null && itemToDownload.isDownloadable() && !itemToDownload.getSource().isLiveStream()) {
                            // Add to download queue
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(itemToDownload.getUri(), false, false);
                            } else {
                                // Cache service not bound, send the request by intent
                                Intent cacheIntent = new Intent("com.BrideFen.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.BrideFen.extra.FROM_URI", itemToDownload.getUri());
                                cacheIntent.putExtra("com.BrideFen.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                        
                    handled = true;
                    break;
                // Cancelling a download works only through a bound cache service; there is no
                // intent fallback.
                case 13:
                    // Cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem itemToCancel = playlist.getItem(index);
                        if (itemToCancel != null) {
                            audioCacheService.cancelDownload(itemToCancel.getUri());
                        }
                    }
                        
                    handled = true;
                    break;
                // Play and resume both start the selected index through playTrackAt.
                case 14:
                    // Play

                    playTrackAt(index);
                    
                    handled = true;
                    break;
                case 15:
                    // Resume
                    
                    playTrackAt(index);
                    handled = true;
                    break;
                case 16:
                    // Pause
                    
                    if (audioService != null && playlist != null) {
                        // Pause, stop and reset act only when this playlist matches the service's
                        // and the selected index is its current one. Example: pausing row 2 while
                        // row 5 of this list is current does nothing.
                        Playlist servicePlaylist = audioService.getPlaylist();

                        boolean selectedTrackIsCurrent = playlist.matches(servicePlaylist)
                            && playlist.isCurrentIndex(index);
                        
                        if (selectedTrackIsCurrent) {
                            audioService.refreshPlaylist();
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));                            
                        }
                    }
                    
                    handled = true;
                    break;
                case 17:
                    // Stop
                    
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean selectedTrackIsCurrent = playlist.matches(servicePlaylist)
                            && playlist.isCurrentIndex(index); 

                        if (selectedTrackIsCurrent) {
                            audioService.refreshPlaylist();
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));                            
                        }
                    }
                    
                    handled = true;
                    break;
                case 18:
                    // Reset
                    
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean selectedTrackIsCurrent = playlist.matches(servicePlaylist)
                            && playlist.isCurrentIndex(index);
                        
                        // Reset rewinds the service only for the current track. The cache progress
                        // is zeroed when a cache service is bound, and the list is redrawn if the
                        // track is current or that service exists. Example: a non-current row with
                        // no cache service changes nothing.
                        boolean canGetCacheItem = false;

                        if (selectedTrackIsCurrent) {
                            audioService.refreshPlaylist();
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            
                            canGetCacheItem = true;
                        } else if (audioCacheService != null) {
                            canGetCacheItem = true;
                        }

                        if (canGetCacheItem) {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getTrackUri(index), 0);
                            }
                            
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }                           
                        }
                    }
                    
                    handled = true;
                    break;
                case 19:
                    // Delete
                    if (playlist != null) {
                        // Delete removes the cached copy directly, or sends a DELETE intent when
                        // the cache service is not bound.
                        AudioItem itemToDelete = playlist.getItem(index);
                        
                        if (itemToDelete != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(itemToDelete.getUri());
                            } else {
                                // Cache service not bound, send the request by intent
                                Intent cacheIntent = new Intent("com.BrideFen.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.BrideFen.extra.FROM_URI", itemToDelete.getUri());
                                startService(cacheIntent);
                            }
                        }
                    }
                        
                    handled = true;
                    break;
                default:
                    handled = super.onContextItemSelected(item);
            }

        } else {
            handled = super.onContextItemSelected(item);
        }
    	
    	return handled;
    }
    
    /**
     * Creates managed dialogs by id: 0 from DialogFactory, 2 the track-info alert, and 3 the
     * indeterminate progress shown while details load. The Activity caches each dialog until
     * removeDialog, and onPrepareDialog runs before every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        
        switch (id) {
            case 0:
                dialog = DialogFactory.create(this);                
                break;
            // Track Info
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView because onPrepareDialog and
                // onSaveInstanceState work on it.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog =  new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        // Both OK and cancel clear showingTrackInfo, so a later save does not
                        // record the dialog as open.
                        public void onClick(DialogInterface dialog, int whichButton) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops and forgets the fetch and removes the dialog, so the next
                // showDialog(3) builds a fresh one; with no fetch running nothing is removed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }
    
    /**
     * Dialog 2 is filled from the track-info fields. Preparing dialog 3 starts the details fetch
     * for pendingTrackItem, and this happens each time it is prepared.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        // Fills dialog 2 only while showingTrackInfo is set; the fetch callbacks set it before
        // calling showDialog(2).
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title shows the track_has_no_title text instead.
                    if (trackTitle != null && trackTitle.length() > 0) {
                        titleText.setText(trackTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
    
                // Each optional field has a heading, a line and a text view. All three are shown
                // when the value is non-empty and set to GONE otherwise, so empty fields take no
                // space. The same pattern repeats for album, year, trackShoutcast and description.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {

                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }                  
                } else {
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
                
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {

                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }                  
                } else {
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

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {

                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }                  
                } else {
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
                
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        
                        // The scroll is posted so it runs after the new description text has been
                        // laid out; ScrollView.scrollTo clamps to the current content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() { 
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
                    
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {   
            // For dialog 3, a null pendingTrackItem leads to the error toast posted below;
            // otherwise the kind of fetch depends on the item.
            final AudioItem item = pendingTrackItem;
            
            if (item != null) {                
                // For live streams, ShoutcastInfoTask fetches the stream server status for the
                // item's URI. Its callback builds the title and a five-line status text.
                if (item.getSource().isLiveStream()) {
                    // Live streams: fetch the Shoutcast server status
                    pendingTrackItem = item;
                    ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new ShoutcastInfoTask.LocalTrackInfoCallback() {
                        @Override
                        public void onResult(ShoutcastInfo info) {
                            removeDialog(3);
                            
                            pendingTrackItem = null;                        
                            
                            // Example: title "Morning" with song "News" gives "Morning", a blank
                            // line, then "News"; an empty song title leaves just "Morning". The
                            // status lines (online or offline, current and unique listeners, peak,
                            // max, bitrate) are joined with the system line separator.
                            if (info != null && info != ShoutcastInfo.empty()) {
                                String newline = System.getProperty("line.separator");
                                
                                if (info.getSongTitle().length() > 0) {
                                    trackTitle = item.getTitle() + newline + newline + info.getSongTitle();
                                } else {
                                    trackTitle = item.getTitle();
                                }
                                
                                // A non-zero status counts as online.
                                String onlineAndGenre = (info.getStatus() != 0) ?
                                		getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                                		
                                trackShoutcast = onlineAndGenre + newline + getString(R.string.metadata_current_listeners,
                                    info.getCurrentListeners(), info.getUniqueListeners()) + newline + getString(R.string.metadata_peak_listeners,
                                    info.getPeakListeners()) + newline + getString(R.string.metadata_max_listeners,
                                    info.getMaxListeners()) + newline + getString(R.string.metadata_bitrate,
                                    info.getBitrate());                                
                            } else {
                                trackTitle = item.getTitle();
                                trackShoutcast = "";
                            }
                            
                            // Set to blank
                            trackArtist = "";
                            trackAlbum = "";
                            trackYear = "";
                            trackDescription = item.getDescription();
                            trackInfoScrollY = 0;
                            
                            showingTrackInfo = true;
                            
                            trackInfoTask = null;
                            
                            // Dialog 2 is shown only after dialog 3 has been removed and the
                            // fields filled, so onPrepareDialog for id 2 sees the new values.
                            showDialog(2);                        
                        } 
                    });
                    
                    trackInfoTask = shoutcastTask;

                    shoutcastTask.execute(item.getUri());
                } else {
                    // Tags provide artist, album, year
                    pendingTrackItem = item;
                    // For files and assets, artist, album and year come from tag metadata; a null
                    // result blanks them, and the stream status text is left empty.
                    MetadataListener listener = new MetadataListener() {
                        @Override
                        public void onMetadata(TrackMetadata metadata) {
                            removeDialog(3);
                            
                            pendingTrackItem = null;
                            
                            trackTitle = item.getTitle();
                            
                            if (metadata != null) {
                                trackArtist = metadata.getArtist();
                                trackAlbum = metadata.getAlbum();
                                trackYear = metadata.getYear();
                            } else {
                                // Clear values
                                trackArtist = "";
                                trackAlbum = "";
                                trackYear = "";
                            }
                            
                            // Bitrate, listeners, online/offline not applicable
                            trackShoutcast = "";
                            
                            trackDescription = item.getDescription();
                            trackInfoScrollY = 0;
                            
                            showingTrackInfo = true;
                            
                            trackInfoTask = null;
                            
                            showDialog(2);
                        }
                    };
                    
                    // Assets are opened from the app's assets with the playlist folder as prefix:
                    // folder "radio" and URI "a.mp3" give "radio/a.mp3", while a null or empty
                    // folder uses the URI alone. Other items are read remotely by URI.
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = assetTrackInfoTask;
                        
                        try {
                            String trackFileName = item.getUri();
                            String assetFolder = playlist != null ? playlist.getFolder() : null;
                            String assetKey = (assetFolder != null && !"".equals(assetFolder)) ?
                                assetFolder + "/" + trackFileName : trackFileName;
                            assetTrackInfoTask.execute(getAssets().openFd(assetKey));
                        } catch (IOException ioe) {
                            // If the asset cannot be opened, the dialog switch is posted to run
                            // after this prepare call returns, and dialog 2 then shows only the
                            // title and description.
                            ioe.printStackTrace();
                            
                            trackInfoTask = null;

                            pendingTrackItem = null;
                            
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                        
                                        pendingTrackItem = null;
                                        trackInfoTask = null;
                                        
                                        trackTitle = item.getTitle();
                                        trackArtist = "";
                                        trackAlbum = "";
                                        trackYear = "";
                                        trackShoutcast = "";
                                        trackDescription = item.getDescription();
                                        trackInfoScrollY = 0;
                                        
                                        showingTrackInfo = true;                                            
                                        showDialog(2);
                                    }                
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(listener);
                        trackInfoTask = remoteTrackInfoTask;
                        remoteTrackInfoTask.execute(item.getUri());
                    }
                }
            } else {
                // Without a pending item, the dialog is removed and an error toast shown, again
                // posted to run after the current prepare call.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Radio127950.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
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
     * Treats the device as voice capable unless TelephonyManager reports PHONE_TYPE_NONE; if that
     * service is unavailable, it answers true.
     */
    private boolean isVoiceCapable() {
        boolean hasFeature = true;
        
        TelephonyManager tm = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();

            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasFeature = false;
            }
        }
        
        return hasFeature;
    }
    
    /**
     * Sends the item at index to SetRingtoneService as a ringtone, notification or alarm sound;
     * the outcome is broadcast to SetRingtoneReceiver. It needs mounted external storage, a valid
     * index and a non-live item, and a plain ringtone also needs a voice-capable device. Each
     * failed check shows a toast naming the sound type.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {            
            if (playlist != null) {
                AudioItem selectedItem = null;
                
                if (playlist.isValidIndex(index)) {
                    selectedItem = playlist.getItem(index);
                }
                
                if (selectedItem != null) {
                    // Live streams can't be used as ringtones
                    if (selectedItem.getSource().isLiveStream()) {
                        String ringtoneName = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneName), Toast.LENGTH_LONG).show();                    
                    } else {
                        // Ringtones need a voice-capable device
                        if (isVoiceCapable() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.BrideFen.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            setRingtoneIntent.putExtra("com.BrideFen.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            setRingtoneIntent.putExtra("com.BrideFen.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            
                            startService(setRingtoneIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // No external storage, tell the user why the operation can't proceed
            String ringtoneName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneName), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Maps the three RingtoneManager types to display strings; any other value throws
     * IllegalArgumentException, and setAsRingtone is only called with those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        
        return name;
    }
    
    /**
     * Builds the share text from the service's now-playing text plus, when shareable, the playing
     * URI; with no active service it uses the playlist's current item. Example: text "Song" and a
     * shareable URI u give listening_to("Song"), a space, then u.
     */
    private Intent buildShareIntent() {
        String text = "";
        
        if (audioService != null && audioService.isActive()) {
            String nowPlaying = audioService.getNowPlayingText();
            if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                text = getString(R.string.listening_to, nowPlaying);
            }
            
            AudioItem nowPlayingItem = audioService.getCurrentItem();
            if (nowPlayingItem != null && nowPlayingItem.isUriShareable()) {
                if (text.length() > 0) {
                    text += " ";
                }
                
                text += nowPlayingItem.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            // A current index of -1 means no current item, so nothing is built from the playlist.
            text = buildTrackShareText(playlist.getCurrentItem());
        }
        
        // Empty text falls back to listening_to with the app title for this theme.
        if (text.length() == 0) {
            String listeningToText = ActionBarHelper.getAppTitle(this, actionBarTheme);
            text = getString(R.string.listening_to, listeningToText);                            
        }
                        
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        
        return shareIntent;
    }

    /**
     * Formats an item as "Title (Artist, Album, Year)", listing only non-empty parts in that order
     * and dropping the brackets when none exist, then appends the URI when shareable. The result
     * is always wrapped in listening_to. Example: artist "A", no album and year "1999" give "Song
     * (A, 1999)".
     */
    private String buildTrackShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            text = item.getTitle();
            if (text != null && text.length() > 0) {              
                String shareArtist = item.getArtist();
                String shareAlbum = item.getAlbum();
                String shareYear = item.getYear();

                boolean addArtist = shareArtist != null && shareArtist.length() > 0;
                boolean addAlbum = shareAlbum != null && shareAlbum.length() > 0;
                boolean addYear = shareYear != null && shareYear.length() > 0;
                
                if (addArtist || addAlbum || addYear) {
                    text += " (";
                    
                    if (addArtist) {
                        text += shareArtist;

                        if (addAlbum) {
                            text += ", " + shareAlbum;
                        }
                        
                        if (addYear) {
                            text += ", " + shareYear;
                        }
                    } else if (addAlbum) {
                        text += shareAlbum;
                        
                        if (addYear) {
                            text += ", " + shareYear;                        
                        }
                    } else if (addYear) {
                        text += shareYear;
                    }
                    
                    text += ")";
                }

                if (item.isUriShareable()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    
                    text += item.getUri();
                }
            } else {
                // Without a title, the URI stands in for the name, and a null or empty URI gives
                // an empty argument.
                String name = item.getUri();
                if (name != null && name.length() > 0) {
                    text = item.getUri();
                } else {
                    text = "";
                }
            } 
        }
        
        return getString(R.string.listening_to, text);
    }
    
    /**
     * Dispatches the control-strip buttons by view id.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play hands over the playlist and requests its current index, or 0 when there
                    // is no playlist, with the same PLAYER_TYPE value 3 used when binding.
                    audioService.setPlaylist(playlist);
                    audioService.refreshPlaylist();
                    // Play
                    Intent newIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    newIntent.putExtra("com.BrideFen.extra.TRACK_INDEX", trackIndex);
                    newIntent.putExtra("com.BrideFen.extra.PLAYER_TYPE", 3);
                    startService(newIntent);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    // Pause
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }                
            } else if (viewId == R.id.prev) {
                boolean playlistPlaying = isPlayingThisPlaylist();
                
                // While the service plays this playlist, previous and next are sent to it;
                // otherwise only the local cursor moves and the list is redrawn to show it.
                if (playlistPlaying) {

                    // Previous
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                boolean playlistPlaying = isPlayingThisPlaylist();
                                
                if (playlistPlaying) {
                    // Next
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }                    
                }
            } else if (viewId == R.id.indicator_shuffle_box) {
                // SEQUENTIAL turns shuffle on, and any other mode turns it off, each with a
                // confirming toast.
                Playlist.ShuffleMode currentMode = getPlaylistMode();
                
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {    
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat_box) {        
                                       
                // Reads the stored repeat mode, OFF when none is stored, and cycles OFF to
                // ONE_TRACK to ALL_TRACKS and back to OFF.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences("com.BrideFen.AudioActivity", MODE_PRIVATE)
                    .getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                }
            }
        }
    }
    
    /**
     * Shows the action-bar spinner on the refresh item if it exists; otherwise sets
     * startProgressWhenReady so onCreateOptionsMenu shows it once the item is created.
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
     * Removes the spinner and drops any deferred request, so a later menu build does not show it
     * again.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        
        startProgressWhenReady = false;
    }
    
    /**
     * Takes the AudioService from its ServiceBinder on connect and reconciles this screen's
     * playlist with the service's.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).getService();
            serviceBound = true;

            updateNowPlayingUi();

            // Restarts the time blink when the service is paused on this playlist.
            if (audioService != null && isPlayingThisPlaylist()) {
                // Blink the time if paused
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {            
                Playlist servicePlaylist = audioService.getPlaylist();
            
                // A service with no playlist, or an empty one, is given this one. Otherwise, if
                // the two are the same, this screen adopts the service's instance so both share
                // one object and the adapter shows it.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Put current playlist in audio service
                    audioService.setPlaylist(playlist);
                    audioService.refreshPlaylist();
                    audioService.setAutoPlay(false);
                } else {
                    // Take over the service's playlist if it matches ours
                    boolean replaceList = playlist.isSameAs(servicePlaylist);
                    if (replaceList) {
                        playlist = servicePlaylist;
                        
                        audioService.refreshPlaylist();
                        audioService.setAutoPlay(false);
                        
                        ListAdapter adapter = getListAdapter();
                        if (adapter != null) {
                            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                }
                
                // Initial autoplay follows the same rule as populateList: start track 0 if the
                // service is stopped, or paused on another playlist.
                if (needsInitialLoad) {
                    // Start playing first track on initial launch
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !isPlayingThisPlaylist())) {
                        playTrackAt(0);
                    }
                    needsInitialLoad = false;
                }
            }
        }

        // Called when the connection is lost, not on unbindService; only the bound flag is
        // cleared.
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Refreshes the title, time text and play/pause buttons from the service, and only while the
     * service holds this playlist.
     */
    private void updateNowPlayingUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            // An inactive service resets the time to 0:00 and leaves the title alone.
            boolean audioItemSet = audioService.isActive();
        
            if (audioItemSet) {    
                // The title is written only when the view reference was cleared, as onStop and
                // playTrackAt do; otherwise the broadcasts keep it current.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
        
                int duration = audioService.getPosition();
                // A position of -1 is shown as 0:00.
                if (duration != -1) {
                    setTimeText(TimeFormatter.format(duration));            
                } else {
                    setTimeText(TIME_ZERO);
                }
                
                // While playing, schedules the first once-a-second progress update one second from
                // now.
                if (audioService.isPlaying() && (timeCurrentView != null)) {
                    timeCurrentView.postDelayed(updateProgressRunnable, 1000L);
                }
            } else {
                setTimeText(TIME_ZERO);
            }
        
            // Update images
            updatePlayButtons(audioService.isPlaying());            
        }
    }
    
    /**
     * Asks the manager to load the saved JSON playlist, passing maxAge in milliseconds as the age
     * limit; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.BrideFen.Radio127950.PlaylistManager.action.LOAD");
        loadIntent.setClass(this, Radio127950_PlaylistManager.class);
        loadIntent.putExtra("com.BrideFen.PlaylistManager.extra.FILENAME", "Radio127950_playlist.json");
        loadIntent.putExtra("com.BrideFen.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }
    
    /**
     * Hands the current playlist to the manager through its static slot first, then requests a
     * save to the same JSON file that load and expand use.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.BrideFen.Radio127950.PlaylistManager.action.SAVE");
        saveIntent.setClass(this, Radio127950_PlaylistManager.class);
        saveIntent.putExtra("com.BrideFen.PlaylistManager.extra.FILENAME", "Radio127950_playlist.json");
        Radio127950_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Gives newPlaylist to the service, carrying over the service's current track and playback
     * state. Both callers assign playlist = newPlaylist first, so the isEqualTo test compares the
     * service's list with the new one. If those differ and do not match, nothing is handed over.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.reset();

                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // Carry over the service's current track, matched by item or by URI
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only when the item at that index is the
                    // service's current item. Otherwise the current item is searched in the new
                    // list by item, then by URI. Example: index 3 holds another item and the
                    // current item is found at 5, so 5 becomes current.
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem sharedItem = audioService.getCurrentItem();
                        if (sharedItem != null) {
                            trackIndex = newPlaylist.indexOf(sharedItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(sharedItem.getUri());
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // An index of -1, or one out of range, leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The playback state is copied whenever the service already had a playlist.
                newPlaylist.setState(audioService.getState());
            }

            audioService.setPlaylist(newPlaylist);
            audioService.refreshPlaylist();
        }
    }
    
    /**
     * Background pass that reconciles each playlist item's cache entry with what is on disk and
     * what the service is playing. The radio field must point at the activity before execute,
     * since doInBackground reads it without a check. The result is a Boolean saying whether the
     * list should be redrawn.
     */
    final class PlaylistCacheSyncTask extends AsyncTask {
        Radio127950 radio;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needNotify = false;
            
            if (radio.playlist != null && radio.audioCacheService != null) {
                // A downloaded flag survives only when CacheSettings.isCacheEnabled, held in
                // deleteCacheOnExit, is true and the file exists at the cache service's path.
                boolean deleteCacheOnExit = CacheSettings.isCacheEnabled();
                boolean downloadQueuedFiles = CacheSettings.isAutoDownloadEnabled();
                
                if (radio.audioService != null) {
                    Playlist servicePlaylist = radio.audioService.getPlaylist();
                    boolean samePlaylist = radio.playlist.matches(servicePlaylist);
                    
                    // When the service holds another playlist, items are compared against
                    // AudioItem.empty() rather than the service's current item.
                    AudioItem serviceItem = null;
                    if (samePlaylist) {
                        serviceItem = radio.audioService.getCurrentItem();                        
                    } else {
                        serviceItem = AudioItem.empty();
                    }
                    
                    int itemCount = radio.playlist.size();
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.getUri();
                            
                            boolean isCurrent = item.isSameAs(serviceItem);                                
                            
                            if (radio.audioCacheService.hasItem(fileName)) {
                                CacheItem cacheStatus = radio.audioCacheService.getItem(fileName);

                                // Clear the downloaded flag if the file is gone
                                if (cacheStatus.isDownloaded()) {
                                    // Example: with caching enabled, an item flagged downloaded
                                    // whose file is missing gets the flag cleared and sets
                                    // needNotify.
                                    boolean downloadShouldExist = deleteCacheOnExit &&
                                        (radio.audioCacheService != null &&
                                        fileName != null &&
                                        fileName.length() > 0 &&
                                        new File(radio.audioCacheService.getFilePath(fileName)).exists());
                                        
                                    if (!downloadShouldExist) {
                                        radio.audioCacheService.setDownloaded(fileName, false);
                                        needNotify = true;
                                    }
                                }
                                
                                CacheItem.CacheState fileState = cacheStatus.getState();                                
                                // With auto-download on, queued downloadable non-live items are
                                // started. Entries marked PLAYING or STREAMING that are not the
                                // service's current item in this playlist are set to STOPPED.
                                if (downloadQueuedFiles && fileState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.getSource().isLiveStream()) {    
                                        radio.audioCacheService.downloadFile(item.getUri(), false, false);
                                    }
                                } else if (fileState == CacheItem.CacheState.PLAYING || fileState == CacheItem.CacheState.STREAMING) {
                                    boolean playerHasFile = (samePlaylist && isCurrent);
                                    if (!playerHasFile) {
                                        radio.audioCacheService.setStatus(fileName, CacheItem.CacheState.STOPPED);
                                        
                                        needNotify = true;
                                    }
                                }
                            }
                            
                            // The service's current item gets STREAMING or PLAYING while it plays
                            // and PAUSED while it is paused; other service states leave it
                            // unchanged.
                            if (samePlaylist && isCurrent) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setStatus(fileName, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.audioCacheService.setStatus(fileName, CacheItem.CacheState.PLAYING);
                                    }
                                    
                                    needNotify = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setStatus(fileName, CacheItem.CacheState.PAUSED);
                                    
                                    needNotify = true;                                    
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded flags are reconciled.
                    int itemCount = radio.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.getUri();
                            if (radio.audioCacheService.hasItem(fileName)) {
                                CacheItem cacheStatus = radio.audioCacheService.getItem(fileName);
                                if (cacheStatus.isDownloaded()) {                                
                                    boolean shouldCache = deleteCacheOnExit &&
                                        (radio.audioCacheService != null &&
                                        fileName != null &&
                                        fileName.length() > 0 &&
                                        new File(radio.audioCacheService.getFilePath(fileName)).exists());

                                    // Clear the downloaded flag if the file is gone
                                    if (!shouldCache) {
                                        radio.audioCacheService.setDownloaded(fileName, false);
                                        needNotify = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService cacheService = radio.audioCacheService;
            }
            
            return Boolean.valueOf(needNotify);
        }

        @Override
        protected final void onPostExecute(Object needNotifyObject) {
            // The redraw is skipped after cancellation or when nothing changed.
            boolean needNotify = ((Boolean) needNotifyObject).booleanValue();

            if (!isCancelled() && needNotify) {
                BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();                    
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        Radio127950 radio;

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies service broadcasts to the controls; every action is ignored unless the service holds
     * this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if (isPlayingThisPlaylist()) {
                if ("com.BrideFen.broadcast.STATE_CHANGED".equals(action)) {
                    String playerStateName = intent.getStringExtra("com.BrideFen.extra.STATE");
                    int playerType = intent.getIntExtra("com.BrideFen.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be a PlaybackState constant name for valueOf.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playerStateName);
                    
                    switch (state) {
                        // Stopped rewinds the seek bar and time, shows play, ends any blink with
                        // the time visible, and blanks the title unless it already shows no_track.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);                                
                            }
                                
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText(TIME_ZERO);
                            updatePlayButtons(false);
                            
                            if (blinkTimer != null) {
                                if (timeCurrentView != null) {
                                    blinkTimer.stop();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }

                            // Clear track title
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");                
                            }
                            
                            break;
                        // Preparing shows the service's text and the pause button before playback
                        // starts, and resets the progress.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayButtons(true);
                            
                            if (blinkTimer != null) {
                                if (timeCurrentView != null) {                                
                                    blinkTimer.stop();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }
                            
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            
                            setTimeText(TIME_ZERO);
                            
                            break;
                        // Playing does a full refresh, which also starts the once-a-second
                        // progress updates.
                        case Playing:
                            updateNowPlayingUi();
                            updatePlayButtons(true);
                            
                            if (blinkTimer != null) {
                                if (timeCurrentView != null) {
                                    blinkTimer.stop();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }

                            break;
                        // Paused shows play and blinks the time text.
                        case Paused:
                            updatePlayButtons(false);
                            
                            // Blink the time while paused
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        default:
                            // Do nothing
                    }
                                                
                    // Rows are redrawn after every state change so they can reflect the new state.
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();                    
                    }
                } else if ("com.BrideFen.broadcast.POSITION_CHANGED".equals(action)) {
                    // The seek position drives the bar when it exists, and always drives the time
                    // text.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.BrideFen.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        int seekPosition = intent.getIntExtra("com.BrideFen.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(seekPosition));
                    }                
                } else if ("com.BrideFen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.BrideFen.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track. A non-empty one is blanked while the service
                    // is stopped, unless the title already reads no_track. Example: stopped, title
                    // "Song" and new text "Song" give an empty title.
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }                    
                    } else {
                        nowPlayingText = getString(R.string.no_track);
                    }

                    setTrackTitle(nowPlayingText);
                } else if ("com.BrideFen.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.BrideFen.broadcast.ERROR".equals(action)) {
                    // The error text replaces the title; a missing message leaves the title as it
                    // is.
                    String message = intent.getStringExtra("com.BrideFen.extra.ERROR_MESSAGE");
                    
                    if (message != null) {
                        // Set in title
                        setTrackTitle(message);
                    }
                }                
            }
        }
    }   

    /**
     * Shows pause and hides play only when playing and the service holds this playlist; in every
     * other case play is shown. Missing buttons are looked up again on each call.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean playlistPlaying = isPlaying && isPlayingThisPlaylist();
        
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
    
    /**
     * Keeps the bound AudioCacheService and points it at this screen's cache data file; when the
     * connection is lost, the bound flag and cacheTaskHandle are cleared.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
            cacheServiceBound = true;
            
            audioCacheService.selectFile("Radio127950_cache.dat");        
        }

        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            
            cacheTaskHandle = null;
        }
    };
   
    /**
     * Each tick flips the time text between VISIBLE and INVISIBLE; INVISIBLE keeps its space, so
     * the controls do not shift. Callers that stop the timer set the view VISIBLE again, since the
     * last tick may have hidden it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (timeCurrentView != null) {
                // Toggle the time display
                if (blinkState) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                blinkState = !blinkState;
            }
        }                
    });    
    
    /**
     * Updates the seek bar and time from the service position and reposts itself every 1000 ms
     * while playing, so the loop ends by itself once playback stops. It posts through the seek bar
     * when present, else through the time view, and a position of -1 shows 0:00.
     */
    private Runnable updateProgressRunnable = new Runnable() {
        public void run() {
            if (audioService != null) {    
                if (seekBar != null) {
                    // Set progress, single update
                    int currentSeekPosition = audioService.getPosition();
                    if (currentSeekPosition != -1) {
                        seekBar.setProgress(currentSeekPosition);
                        setTimeText(TimeFormatter.format(currentSeekPosition));
                    } else {
                        seekBar.setProgress(currentSeekPosition);
                        setTimeText(TIME_ZERO);
                    }
                        
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(updateProgressRunnable, 1000L);
                    }
                } else {

                    int currentSeekPosition = audioService.getPosition();
                    if (currentSeekPosition != -1) {
                        setTimeText(TimeFormatter.format(currentSeekPosition));
                    } else {
                        setTimeText(TIME_ZERO);
                    }
                    
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(updateProgressRunnable, 1000L);
                    }                
                }
            }
        }              
    };
    
    /**
     * Ignores null or empty messages; later messages reuse the single Toast.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    
	/**
	 * Looks the time view up on first use; a layout without it makes this a no-op.
	 */
	private void setTimeText(String timeText) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeText);
		}
	}

    /**
     * statusText is updated before the view check, so the text is saved even when no title view
     * exists.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        
        if (trackTitleView != null) {
            trackTitleView.setText(text);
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
     * Handles the playlist manager's answers to LOAD, SAVE and EXPAND requests.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.BrideFen.Radio127950.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // replaceList is true only when a service exists and its playlist is null or
                // matches the current one. Example: with no service, it is false and only this
                // screen takes the loaded list.
                boolean replaceList = true;
                
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if (servicePlaylist != null && !servicePlaylist.matches(playlist)) {
                        replaceList = false;
                    }
                } else {
                    replaceList = false;
                }
                
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
             
                // The shuffle mode is read before playlist is replaced, so the stored preference
                // or the old playlist's mode carries over; repeat is forced to OFF.
                Playlist.ShuffleMode oldMode = getPlaylistMode();
                Playlist.ShuffleMode newMode = oldMode;

                Playlist newPlaylist = Radio127950_PlaylistManager.getCurrentPlaylist();
                
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.setRepeatMode(repeatMode);
                    playlist.setShuffleMode(newMode);
                    
                    // Sequence: the service is synced, the list repopulated (which may autoplay on
                    // a fresh launch), the loaded list saved back, and only then handed to the
                    // service if replaceList.
                    syncServicePlaylist(playlist);

                    ListView listView = getListView();
                    populateList(listView);
                    savePlaylist();
                    
                    if (replaceList) {
                        audioService.setPlaylist(newPlaylist);
                        audioService.refreshPlaylist();
                    }
                    
                    updateNowPlayingUi();
                    
                    // Blink if still paused
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.BrideFen.Radio127950.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Playlist may not exist yet
                expandPlaylist();
            } else if ("com.BrideFen.Radio127950.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Expanded gets the same hand-over as a load but without a save, since the expand
                // request already asked the manager to save after expanding. The spinner is hidden
                // even when no playlist came back.
                boolean replaceList = true;
                
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if (servicePlaylist != null && !servicePlaylist.matches(playlist)) {
                        replaceList = false;
                    }
                } else {
                    replaceList = false;
                }
                
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
             
                Playlist.ShuffleMode oldMode = getPlaylistMode();
                Playlist.ShuffleMode newMode = oldMode;
                Playlist newPlaylist = Radio127950_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.setRepeatMode(repeatMode);
                    playlist.setShuffleMode(newMode);
                    
                    syncServicePlaylist(playlist);
                    
                    ListView listView = getListView();
                    populateList(listView);
                    
                    if (replaceList) {
                        audioService.setPlaylist(newPlaylist);
                        audioService.refreshPlaylist();
                    }
                }

                hideRefreshProgress();
            }            
            else if ("com.BrideFen.Radio127950.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.BrideFen.Radio127950.PlaylistManager.broadcast.ERROR".equals(action)) {
                // ERROR carries a PlaylistStatus name in its STATUS extra; only ERROR_EXPANDING
                // acts, by hiding the spinner.
                String status = intent.getStringExtra("com.BrideFen.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;                        
                        default:
                            // Do nothing
                            break;
                    }
                }
            }
        }            
    }
}
