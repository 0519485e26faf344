/*
 * Shows one radio playlist as a list and drives a bound AudioService to play it, updating the
 * title, time display, seek bar and play/pause buttons from the service's broadcasts. The playlist
 * is either built at once from resource arrays or, when Playlist.isExpandable says so, loaded or
 * expanded in the background by Radio127997_PlaylistManager, which hands it back through its
 * static current-playlist slot and a broadcast caught by PlaylistManagerReceiver. onStart binds
 * the service and registers three receivers; onStop saves, unbinds and unregisters them, so
 * service callbacks and broadcasts only reach the activity between those two calls. Track details
 * are fetched by a background task started when the progress dialog is prepared, then shown in a
 * second managed dialog whose text and scroll position are carried through the saved-instance
 * bundle.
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

public class Radio127997 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Passed to both playlist builders as the first name; each builder chain later calls setName
     * again with the class name.
     */
    private final static String PLAYLIST_NAME = "Radio127997/radio_playlist_510201_378700_127997";

    /**
     * Context-menu group ids: onCreateContextMenu passes one of these as the group of each entry
     * and the row's adapter position as the item id, so onContextItemSelected switches on
     * getGroupId and recovers the row from getItemId.
     */
    private final static int CONTEXT_MENU_RINGTONE = 1;
    private final static int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private final static int CONTEXT_MENU_ALARM_SOUND = 3;
    private final static int CONTEXT_MENU_SHARE = 4;
    private final static int CONTEXT_MENU_TRACK_INFO = 6;

    private final static int CONTEXT_MENU_PLAY_NOW = 14;
    private final static int CONTEXT_MENU_PLAY_NEXT = 15;
    private final static int CONTEXT_MENU_PAUSE = 16;
    private final static int CONTEXT_MENU_STOP = 17;

    private final static int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private final static int CONTEXT_MENU_DOWNLOAD = 12;
    private final static int CONTEXT_MENU_STOP_DOWNLOAD = 13;

    private final static int CONTEXT_MENU_RESET = 18;
    private final static int CONTEXT_MENU_DELETE_FILE = 19;

    /**
     * Ids for showDialog/onCreateDialog; DIALOG_PROGRESS is shown while track details are fetched
     * and is removed and replaced by DIALOG_TRACK_INFO when the fetch reports back.
     */
    private final static int DIALOG_ERROR = 0;
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_PROGRESS = 3;

    /**
     * Static, so one resolver serves every instance; onCreate uses it to resolve the "list" style
     * handed to ActionBarHelper.setupActionBar.
     */
    private static ActionBarHelper.ThemeResolver sThemeHelper = new ActionBarHelper.ThemeResolver();
    /**
     * -1 marks the theme as not yet resolved; onCreate resolves it once and onStart and the share
     * text reuse the value.
     */
    int actionBarTheme = -1;
    private static boolean sFirstRun = true;

    // Player variables
    private PlayerType playerType = PlayerType.STREAM;
    private ImageView albumArtView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;

    /**
     * Created on the thread that builds the activity, so runnables posted here run on the UI
     * thread after the current callback returns; onPrepareDialog uses this to remove or swap
     * dialogs outside its own call.
     */
    private final Handler handler = new Handler();
    /**
     * Set in onServiceConnected and cleared in onDestroy; it is null until binding completes,
     * which is why each use is guarded.
     */
    private AudioService audioService;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so
     * onSaveInstanceState stores it and the receivers can compare it against the no_track string.
     */
    private String statusText;

    /**
     * One toast is reused so a new shuffle or repeat message replaces the text of the previous one
     * instead of queuing another toast.
     */
    private Toast statusToast = null;
    /**
     * Holds the refresh action only while needRefreshAction kept it in the menu; when null,
     * showRefreshProgress records the request in progressPending instead.
     */
    private MenuItem refreshMenuItem;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from onServiceConnected until onStop or onServiceDisconnected; selects whether
     * playTrackAt binds again or just refreshes the UI.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and reset only in onStop, so onStart does not issue a second
     * bind while the first connection is still pending.
     */
    private boolean serviceBinding = false;

    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * True while the track info dialog holds valid text; its OK and cancel listeners clear it, and
     * onSaveInstanceState only records the scroll position while it is set.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * The item whose details are being fetched, non-null from choosing the track info entry until
     * the fetch callback; saved in the bundle, and a non-null value at creation forces a fresh
     * playlist load with a zero age limit.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it; each callback sets it back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * These strings fill the track info rows; onPrepareDialog hides any row whose string is null
     * or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog, read from its ScrollView in onSaveInstanceState and
     * reapplied in onPrepareDialog; each new fetch resets it to 0.
     */
    int trackInfoScrollY;

    // Settings variables
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Decides whether onCreateOptionsMenu wires the share action provider or removes the share
     * item.
     */
    private boolean shareMenuEnabled = false;
    /**
     * True when the playlist comes from the playlist manager rather than straight from resources;
     * controls saving in onStop, reloading in onRestart and whether the refresh action appears.
     */
    private boolean playlistExpandable;

    // Playlist variables
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The list's playlist; it may be replaced by the service's own object in onServiceConnected or
     * by the manager's playlist in PlaylistManagerReceiver, and the adapter is pointed at each
     * replacement.
     */
    private Playlist playlist;
    private CacheSession playlistLoader;
    /**
     * Background pass that reconciles cache records with playback; onStop cancels it and drops the
     * reference.
     */
    private CacheSyncTask cacheSyncTask;

    // Cache variables
    private boolean cacheServiceBound;
    /**
     * Set by cacheServiceConnection; while null, download and delete requests are sent as intents
     * to AudioCacheService instead of direct calls.
     */
    private AudioCacheService cacheService;

    // Activity variables
    private Parcelable listState;
    /**
     * True only when created without saved state; whichever of updateListAdapter or
     * onServiceConnected first sees both a playlist and the service may start track 0 and then
     * clears it.
     */
    private boolean isFreshLaunch;
    /**
     * Set while a configuration change is retaining state and reset in the next onPause.
     */
    private boolean isRetainingConfig;
    /**
     * Added to adapter positions to get playlist indexes, and subtracted when scrolling the list
     * to the service's current index.
     */
    private int listOffset;
    /**
     * Records a refresh-spinner request made before the options menu existed; onCreateOptionsMenu
     * shows the spinner and saves the flag across recreation.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh action in the options menu; set for expandable playlists and saved in the
     * bundle.
     */
    private boolean needRefreshAction;
    /**
     * Phase of the time-display blink, flipped on every tick of titleBlinker.
     */
    private boolean titleBlinkVisible = false;

    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set up the user interface
        setContentView(R.layout.audio_list);

        // The player controls live in a ViewStub; when findViewById returns null the stub has
        // already been replaced, so this setup is skipped.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            // Inflate the radio controls
            stub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated layout keeps its own root id instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            // inflate replaces the stub with radio_controls and returns the new root view.
            View inflated = stub.inflate();

            // With no inflated root the stub is hidden so it takes no layout space.
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            } else {
                TextView view = (TextView)inflated.findViewById(R.id.track_title);
                if (view != null) {
                    try {
                        // A parse failure throws IllegalArgumentException, caught below, leaving
                        // the title in the theme's text color.
                        int color = ColorParser.parse("#bebebe");
                        view.setTextColor(color);
                    } catch (IllegalArgumentException e) {
                        // Keep the default text color
                    }
                }
            }
        }

        // Each button is looked up only if not cached and gets this activity as its click
        // listener; onClick tells them apart by view id.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Set up the title bar and action bar
        if (actionBarTheme == -1) {
            // Resolved once per instance; the -1 sentinel keeps a second onCreate on the same
            // object from resolving it again.
            actionBarTheme = ActionBarHelper.getThemeId(this);
        }

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            // Sets up the action bar with the "list" style from the shared resolver, then applies
            // the resolved theme id.
            ActionBarHelper.setupActionBar(actionBar, false, sThemeHelper.resolve(this, "list"));
            ActionBarHelper.applyTheme(this, actionBar, actionBarTheme);
        }

        // Set up activity UI objects that need initialization
        ListView listView = getListView();
        // Registering the list makes a long press call onCreateContextMenu with an
        // AdapterContextMenuInfo for the pressed row.
        registerForContextMenu(listView);

        // Restore our state if we are recreating
        if (savedInstanceState != null) {
            // Reads back the keys written by onSaveInstanceState; a key that was never written
            // yields null, false or the given default.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle also stores the text back into statusText and caches the title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The spinner request and refresh flag are restored before the options menu is
            // created, so onCreateOptionsMenu can act on them.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Initialize playlist
        isFreshLaunch = savedInstanceState == null;

        // When the manager is already loading or expanding, no playlist is built here; the
        // manager's broadcast supplies it later.
        if (!Radio127997_PlaylistManager.isLoadingOrExpanding(this)) {
            // Decided from the track type and file arrays; the result selects between loading
            // through the manager and building from resources.
            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Radio127997_track_types,
                R.array.Radio127997_track_files);

            // The expandable branch starts an asynchronous load and leaves the list empty until
            // PLAYLIST_LOADED or PLAYLIST_EXPANDED arrives; the other branch builds the playlist
            // synchronously from the file, title, description and type arrays with automatic
            // advance, the stored shuffle mode and repeat off.
            if (playlistExpandable) {
                needRefreshAction = true;           // We have to refresh the playlist

                // Check if we have to reload the expanded playlist
                long maxAge = 86400000L;            // Start with 24 hours

                // A track info dialog or pending fetch from before recreation needs the current
                // playlist, so the age limit drops to zero.
                if (showingTrackInfo || pendingTrackItem != null) {
                    // If we were showing the track info dialog and we are
                    // recreating this activity, don't accept an older playlist.
                    maxAge = 0L;
                }

                // The age limit is in milliseconds: 86400000 = 24 × 60 × 60 × 1000, so a saved
                // playlist file up to one day old may be reused; with 0 no saved file is new
                // enough.
                loadPlaylist(maxAge);
            } else {
                // If it doesn't have remote files, build it from the resources.
                playlist = new Playlist.PlaylistBuilder(this)
                    .setName(PLAYLIST_NAME)
                    .loadFromResources(
                        Radio127997.this,
                        R.array.Radio127997_track_files,
                        R.array.Radio127997_track_titles,
                        R.array.Radio127997_track_descriptions,
                        R.array.Radio127997_track_types)
                    .setAdvanceMode(Playlist.AdvanceMode.AUTOMATIC)
                    .setShuffleMode(getShuffleMode())
                    .setRepeatMode(Playlist.RepeatMode.OFF)
                    .setName(getClass().getName())
                    .build();

                // The playlist exists at once in this branch, so the adapter is set now and the
                // list position is restored.
                updateListAdapter(listView);
            }
        } else {
            // Only a fresh start recomputes expandability while the manager is busy; a recreated
            // activity keeps the value read from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio127997_track_types,
                    R.array.Radio127997_track_files);

                needRefreshAction = playlistExpandable;
            }

            // During an expansion the refresh spinner is requested; it is deferred through
            // progressPending if the menu does not exist yet.
            if (Radio127997_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Set the volume controls to adjust media volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // ActivityTracker receives the content layout along with the activity; the same tracker is
        // called from every lifecycle method below.
        ActivityTracker.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
        ActivityHelper.init(this);

        // Remember the display rotation
        Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // getRotation gives a Surface rotation constant, kept in displayRotation.
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
    }

    @Override
    protected void onStart() {
        // The steps below are undone in reverse by onStop, so each start/stop pair binds and
        // registers once.
        super.onStart();
        ActivityTracker.onStart(this);
        // The theme id resolved in onCreate is reapplied to the action bar on every start.
        ActionBarHelper.refreshTheme(getSupportActionBar(), actionBarTheme);

        // Get preferences
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the service
        if (!serviceBound && !serviceBinding) {
            // Set before the asynchronous bind so a second onStart before onServiceConnected does
            // not bind again.
            serviceBinding = true;

            Intent serviceIntent = new Intent("com.BrideFen.audio.action.START", null, this, AudioService.class);
            // The player-type extra carries the constant 3, the same value onClick sends with the
            // play action.
            serviceIntent.putExtra("com.BrideFen.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if it is not running; audioServiceConnection
            // receives the binder later.
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up the broadcast receiver
        if (audioServiceReceiver == null) {
            // The filter lists the five service broadcasts that AudioServiceReceiver handles:
            // state, now-playing text, position, track and error.
            IntentFilter filter = new IntentFilter("com.BrideFen.broadcast.STATE_CHANGED");
            filter.addAction("com.BrideFen.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.BrideFen.broadcast.POSITION_CHANGED");
            filter.addAction("com.BrideFen.broadcast.TRACK_CHANGED");
            filter.addAction("com.BrideFen.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                // Registered only when the field was null; onStop unregisters it and nulls the
                // field so the next start registers a fresh receiver.
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register a receiver to handle setting the ringtone
        if (setRingtoneReceiver == null) {
            // Listens for the ringtone service's success and error broadcasts.
            IntentFilter filter = new IntentFilter("com.BrideFen.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.BrideFen.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Register the receiver to handle the expanded playlist
        if (playlistManagerReceiver == null) {
            // Listens for the playlist manager's load, not-loaded, saved, expanded and error
            // broadcasts.
            IntentFilter filter = new IntentFilter("com.BrideFen.Radio127997.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.BrideFen.Radio127997.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.BrideFen.Radio127997.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.BrideFen.Radio127997.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.BrideFen.Radio127997.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                // The now-playing update that follows does nothing on the first start because
                // audioService is still null until the bind completes.
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Update the now playing text
        updateNowPlayingUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return; a resource-built playlist never
        // changes.
        if (playlistExpandable) {
            ActivityTracker.onRestart();

            // EXPANDED starts a new expansion and SAVED reloads with the one-day limit; any other
            // status leaves the playlist alone.
            PlaylistStatus status = Radio127997_PlaylistManager.getStatus(this);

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

        // If we have ListView state to restore, do it
        if (listState != null) {
            // Applied here rather than in onRestoreInstanceState so the position is restored after
            // the adapter is in place.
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

        // Writes the list position and player state into this activity's preferences;
        // updateListAdapter reads the position back.
        savePlaylistState();
        // Any configuration-change flag set by onRetainNonConfigurationInstance is cleared here.
        isRetainingConfig = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The save is skipped while the manager is already saving or expanding, so its work is not
        // overlapped.
        if (playlistExpandable && !Radio127997_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stop the sync task
        if (cacheSyncTask != null) {
            // cancel(true) marks the task cancelled; its loop checks isCancelled on every item and
            // onPostExecute skips the list refresh.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Disconnect from the service
        if (serviceBound) {
            // Both flags are reset so the next onStart binds again; audioService keeps its last
            // value until onDestroy.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister the broadcast receiver
        if (audioServiceReceiver != null) {
            // Each receiver is unregistered and nulled so onStart's null checks register it again
            // on the next start.
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister the set ringtone receiver
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unregister the playlist manager receiver
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear member variables
        trackTitleView = null;
        // Cached views are dropped so they are looked up again after a restart; setTrackTitle and
        // setTimeText refind them.
        seekBar = null;

        // Clear UI
        hideRefreshProgress();

        // hideRefreshProgress has already cleared the spinner and any pending request.
        ActivityTracker.onStop(this);
    }

    @Override
    protected void onDestroy() {
        ActivityTracker.onDestroy(this);
        super.onDestroy();

        // Shut down the track info background task
        if (trackInfoTask != null) {
            // The task's callbacks call removeDialog and showDialog, so it is cancelled and
            // dropped here.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        // Dropping the service reference makes the guards in later callbacks skip their work.
        audioService = null;

        // Both the image and background drawables are cleared before the view reference is
        // dropped.
        if (albumArtView != null) {
            albumArtView.setImageDrawable(null);
            albumArtView.setBackgroundDrawable(null);
            albumArtView = null;
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Remember that a configuration change is in progress
        isRetainingConfig = true;
        // The flag set here is reset in the following onPause.
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the ListView state
        ListView listView = getListView();
        // The list state goes into the bundle and is also kept in listState for onResume.
        listState = listView.onSaveInstanceState();
        outState.putParcelable("listState", listState);

        // Save track info
        if (pendingTrackItem != null) {
            // Only written when a fetch is pending, so on restore a missing key yields null.
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // If showing the track info dialog, save its scroll position
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll position is read from the live dialog only while it shows track info;
            // otherwise the bundle keeps the default.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // The info strings are always saved, so a recreated activity can refill the dialog Android
        // restores.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // onCreate passes this back to setTrackTitle when it is non-null.
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // The list state is applied in onResume, after onCreate has set the adapter.
        super.onRestoreInstanceState(savedInstanceState);

        // Restore the ListView state in onResume().
        listState = savedInstanceState.getParcelable("listState");
    }

    /**
     * Publishes a new playlist with the usual modes to the manager's static slot, then starts the
     * EXPAND action with the resource array ids; the result arrives through PLAYLIST_EXPANDED, and
     * the spinner stays until that broadcast or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        // Uses the application context, so the intent does not depend on this activity instance.
        Intent intent = new Intent(
            "com.BrideFen.Radio127997.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Radio127997_PlaylistManager.class);

        // Built with no tracks: only name, advance, shuffle and repeat modes are set here.
        Playlist expanded = new Playlist.PlaylistBuilder(this)
            .setName(PLAYLIST_NAME)
            .setAdvanceMode(Playlist.AdvanceMode.AUTOMATIC)
            .setShuffleMode(getShuffleMode())
            .setRepeatMode(Playlist.RepeatMode.OFF)
            .setName(getClass().getName())
            .build();

        if (expanded != null) {
            // The manager reads this static slot, so it must be set before startService.
            Radio127997_PlaylistManager.setCurrentPlaylist(expanded);

            // The manager receives the same four resource arrays the non-expandable branch of
            // onCreate builds from.
            intent.putExtra("com.BrideFen.PlaylistManager.extra.FILES_RES_ID", R.array.Radio127997_track_files);
            intent.putExtra("com.BrideFen.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio127997_track_titles);
            intent.putExtra("com.BrideFen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio127997_track_descriptions);
            intent.putExtra("com.BrideFen.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio127997_track_types);
            intent.putExtra("com.BrideFen.PlaylistManager.extra.FILENAME", "Radio127997_playlist.json");
            // Together with the shared json file name, this asks the manager to write the expanded
            // playlist to the file that loadPlaylist and savePlaylist use.
            intent.putExtra("com.BrideFen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

            startService(intent);

            showRefreshProgress();
        } else {
            // Without a new playlist the adapter is refreshed with the current one so the list
            // still shows its contents.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            updateListAdapter(getListView());
        }
    }

    /**
     * The first call creates the adapter; later calls only swap its playlist, so the list keeps
     * the same adapter and its listeners.
     */
    private void updateListAdapter(ListView listView) {
        if (listView != null) {
            if (getListAdapter() == null) {
                // Create the first ListAdapter
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio127997));
            } else {
                // Simply change the ListAdapter's playlist
                PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore the list position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            // The position comes from the values savePlaylistState wrote; with nothing saved both
            // default to 0, which shows the list from the top.
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                int listTop = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }

            // If this is a new playlist and the audio service is preparing
            // or paused, start playing the new playlist automatically.
            if (isFreshLaunch && playlist != null && audioService != null) {
                // Whether the service already holds this playlist decides if a paused service is
                // left alone.
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.matches(servicePlaylist);

                // A stopped service starts track 0; a paused service starts track 0 only when it
                // holds another playlist; a playing service, or one paused on this playlist, is
                // not touched.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }

                // Cleared so later playlist refreshes never restart playback.
                isFreshLaunch = false;
            }
        }
    }

    /**
     * Moves the local current index, gives the playlist to the service and sends the service's
     * play action with the index; if not yet bound it also binds, so onServiceConnected updates
     * the UI.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The item is read through the list adapter at the same index; nothing is sent when it is
        // null or the service is not connected.
        AudioItem item = (AudioItem)getListAdapter().getItem(index);
        if (item != null && audioService != null) {
            // Turning auto-play off before the explicit play intent leaves playback to that intent
            // alone.
            audioService.setPlaylist(playlist);
            audioService.refreshPlaylist();
            audioService.setAutoPlay(false);

            Intent intent = new Intent(
                audioService.getPlayAction(),
                null,
                this,
                audioService.getClass());
            intent.putExtra("com.BrideFen.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view makes updateNowPlayingUi set the title from the
            // service's now-playing text.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Adds listOffset to turn the row position into a playlist index; a negative result plays
        // nothing.
        int itemId = listOffset + position;

        if (itemId >= 0) {
            playTrackAt(itemId);
        }

        super.onListItemClick(l, v, position, id);
    }

    /**
     * Applies the mode to the service and the local playlist, stores its enum name under
     * REPEAT_MODE in the shared preferences file, and shows the message when one is given;
     * onClick's repeat cycle reads the stored name back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String messageText) {
        // Set the mode on the service playlist
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // Set the mode on the local playlist
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }

        // Use SharedPreferences to remember the mode
        SharedPreferences prefs = getSharedPreferences("com.BrideFen.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the next read of REPEAT_MODE sees the new mode.
                editor.commit();
            }
        }

        // Menu callers pass null, so only the on-screen toggles show a toast.
        if (messageText != null && messageText.length() > 0) {
            showToast(messageText);
        }
    }

    /**
     * Unlike setRepeatMode, which calls the service, this changes the shuffle mode on the playlist
     * object returned by the service.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String messageText) {
        // Set the mode on the local playlist
        if (playlist != null) {
            playlist.setShuffleMode(mode);
        }

        // Set the mode on the service playlist
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.setShuffleMode(mode);
        }

        // Use SharedPreferences to remember the mode
        SharedPreferences prefs = getSharedPreferences("com.BrideFen.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name; getShuffleMode turns it back with valueOf, which only
                // accepts a ShuffleMode constant name.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (messageText != null && messageText.length() > 0) {
            showToast(messageText);
        }
    }

    /**
     * The stored preference wins; without one, the local playlist's mode is used, then the
     * service's, and SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Start with the stored mode, if any
        String storedMode = getSharedPreferences("com.BrideFen.AudioActivity", MODE_PRIVATE).getString("PLAYLIST_MODE", null);
        // valueOf throws IllegalArgumentException for a string that is not a constant name, so
        // only names written by setShuffleMode belong under this key.
        Playlist.ShuffleMode mode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;

        if (mode == null) {
            // Check the local playlist
            if (playlist != null) {
                mode = playlist.getShuffleMode();
            } else {
                // Check the service playlist
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    // Fall back to the default
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    /**
     * Saves the first visible row and that row's pixel offset; for example, with row 5 at the top
     * scrolled 12 pixels up it stores listIndex 5 and listTop -12, and setSelectionFromTop(5, -12)
     * restores the same view.
     */
    private void savePlaylistState() {
        // Save the list position
        int listIndex = getListView().getFirstVisiblePosition();
        int listTop = 0;

        View view = getListView().getChildAt(0);
        // An empty list has no child rows, so the offset stays 0.
        if (view == null) {
            listTop = 0;
        } else {
            listTop = view.getTop();
        }

        // Position and player state go into this activity's own preferences file. The shuffle and
        // repeat modes go into the shared "com.BrideFen.AudioActivity" file instead.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Position and player state go into this activity's own preferences file, apart
                // from the shared mode settings.
                editor.putInt("listIndex", listIndex);
                editor.putInt("listTop", listTop);
                // Save the current state of the player
                if (playlist != null) {
                    // Player state and current index are written only when a playlist exists, as
                    // an enum name and an index.
                    editor.putString("playerState", playlist.getState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    // ********** Action Bar **********
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Two menu resources are inflated in order, so the default items follow the radio items.
        MenuInflater inflater = getSupportMenuInflater();

        // Inflate our XML menu
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Set up the share provider
        if (shareMenuEnabled) {
            // The share provider gets a history file and an intent built now, so the text reflects
            // playback at the time the menu is created.
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider shareProvider = (ShareActionProvider)shareItem.getActionProvider();
                if (shareProvider != null) {
                    shareProvider.setShareHistoryFileName("share_history.xml");
                    shareProvider.setShareIntent(createShareIntent());
                }
            }
        } else {
            // Without the share provider the share item is removed before the default items are
            // added.
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);

        // Find the refresh button
        if (needRefreshAction) {
            // The refresh item is kept and remembered only for refreshable playlists.
            refreshMenuItem = menu.findItem(R.id.refresh);

            // A spinner requested before the menu existed is shown now that the item is available.
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            // Remove the Refresh action because we can't refresh the playlist currently
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Returns the superclass result, which decides whether the menu is displayed.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items set refreshUi, and because the return is short-circuited they skip
        // ActionBarHelper and the superclass; the shuffle cases leave it false, so those two calls
        // still run for them.
        boolean refreshUi = false;
        switch (item.getItemId()) {
        case R.id.stop:
            if (audioService != null) {
                // Stopping goes through the service's own stop action sent as an intent.
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            refreshUi = true;
            break;

        case R.id.refresh:
            // The list position is saved first so the refreshed list can return to it in
            // updateListAdapter.
            savePlaylistState();
            expandPlaylist();
            refreshUi = true;
            break;

        case R.id.share:
            startActivity(createShareIntent());
            refreshUi = true;
            break;

        // Shuffle changes from the menu show no toast because no message is passed.
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        // The repeat entries do nothing while no playlist exists.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                refreshUi = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                refreshUi = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                refreshUi = true;
            }
            break;

        case R.id.goto_current_track:
            // Only when the service plays this playlist and its current index is valid here; the
            // list row is that index minus listOffset, otherwise a toast reports that there is no
            // current track.
            if (isPlayingPlaylist() && playlist.isValidIndex(audioService.getPlaylist().getCurrentIndex())) {
                getListView().setSelection(audioService.getPlaylist().getCurrentIndex() - listOffset);
                refreshUi = true;
                break;
            }
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            refreshUi = true;
            break;

        default:
            break;
        }

        return refreshUi || ActionBarHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
    }
    // ********** ********** ********** ********** **********

    private boolean isPlayingPlaylist() {
        // The current playlist is only playing if the audio service's
        // playlist is the same as this activity's playlist
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        // The cast holds because only the ListView was registered for context menus.
        AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
        // The menu items store the raw row position; onContextItemSelected adds listOffset again
        // to get this same playlist index.
        int selectedItemIndex = adapterMenuInfo.position + listOffset;

        // No entries are added for a missing playlist or an out-of-range index.
        if (playlist != null && playlist.isValidIndex(selectedItemIndex)) {
            AudioItem selectedItem = playlist.getItem(selectedItemIndex);

            // The track info entry is added only when the item exists; otherwise the header falls
            // back to a generic title.
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.getTitle());
                menu.add(
                    CONTEXT_MENU_TRACK_INFO,
                    adapterMenuInfo.position,
                    0,
                    R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone item is only offered on devices with a phone
            if (ringtoneEnabled && isPhone()) {
                // Besides its flag, the ringtone entry needs isPhone to report a telephony radio.
                menu.add(CONTEXT_MENU_RINGTONE, adapterMenuInfo.position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundEnabled) {
                menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, adapterMenuInfo.position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled) {
                menu.add(CONTEXT_MENU_ALARM_SOUND, adapterMenuInfo.position, 0, R.string.audio_context_menu_alarm_sound);
            }

            // Each entry carries the row position as its item id, read back when the entry is
            // chosen.
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE, adapterMenuInfo.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem menuItem) {
        boolean itemSelected;
        // The item id is the row position stored by onCreateContextMenu; -1 is passed straight to
        // the superclass.
        int menuItemIndex = menuItem.getItemId();

        if (menuItemIndex != -1) {
            // Turns the row position into the playlist index that each case below uses.
            menuItemIndex += listOffset;

            // The group id chooses the action; a group this switch does not handle returns the
            // superclass result directly.
            switch (menuItem.getGroupId()) {
            // Each sound case checks its enable flag again before starting the ringtone service.
            case CONTEXT_MENU_RINGTONE:
                if (ringtoneEnabled) {
                    setRingtone(menuItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case CONTEXT_MENU_NOTIFICATION_SOUND:
                if (notificationSoundEnabled) {
                    setRingtone(menuItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case CONTEXT_MENU_ALARM_SOUND:
                if (alarmSoundEnabled) {
                    setRingtone(menuItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            // Shares the item's formatted text as plain text; a missing playlist or item shows an
            // error toast and no share starts.
            case CONTEXT_MENU_SHARE:
                if (shareEnabled) {
                    Intent shareIntent = null;

                    // Get the selected item from the list
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(menuItemIndex);

                        // Get the selected item's text
                        if (selected != null) {
                            String itemText = buildListeningToText(selected);

                            // Create an empty share with a generic message
                            if (itemText.length() == 0) {
                                // An empty text is replaced by the listening-to message built
                                // around the app title.
                                itemText = getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, actionBarTheme));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, itemText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Fetching starts when the progress dialog is prepared, which is why pendingTrackItem
            // must be set before showDialog.
            case CONTEXT_MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(menuItemIndex);
                    if (selectedItem != null) {
                        selectedItem.getSource().isLiveStream();

                        // The information is fetched by a background task
                        // when the progress dialog is prepared.
                        pendingTrackItem = selectedItem;
                        // onPrepareDialog for DIALOG_PROGRESS reads pendingTrackItem to start the
                        // fetch.
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;

            case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(menuItemIndex);

                    if (selectedItem != null) {
                        // Only downloadable, non-live items are downloaded: directly when the
                        // cache service is bound, otherwise through a DOWNLOAD intent whose
                        // AUTOPLAY extra is true.
                        if (selectedItem.isDownloadable() && !selectedItem.getSource().isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(selectedItem.getUri(), false, true);
                            } else {
                                Intent audioCacheServiceIntent = new Intent(
                                        "com.BrideFen.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                audioCacheServiceIntent.putExtra(
                                        "com.BrideFen.extra.FROM_URI",
                                        selectedItem.getUri());
                                audioCacheServiceIntent.putExtra(
                                        "com.BrideFen.extra.AUTOPLAY",
                                        true);

                                startService(audioCacheServiceIntent);
                            }
                        }
                    }
                }
                break;

            case CONTEXT_MENU_DOWNLOAD:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(menuItemIndex);

                    if (selectedItem != null) {
                        // Same as download-and-play, but the third argument and the AUTOPLAY extra
                        // are false.
                        if (selectedItem.isDownloadable() && !selectedItem.getSource().isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(selectedItem.getUri(), false, false);
                            } else {
                                Intent audioCacheServiceIntent = new Intent(
                                        "com.BrideFen.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                audioCacheServiceIntent.putExtra(
                                        "com.BrideFen.extra.FROM_URI",
                                        selectedItem.getUri());
                                audioCacheServiceIntent.putExtra(
                                        "com.BrideFen.extra.AUTOPLAY",
                                        false);

                                startService(audioCacheServiceIntent);
                            }
                        }
                    }
                }
                break;

            case CONTEXT_MENU_STOP_DOWNLOAD:
                // Cancelling a download needs the bound cache service; without it nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(menuItemIndex);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.getUri());
                    }
                }
                break;

            // Starts the chosen row through playTrackAt, which adds nothing to the list offset.
            case CONTEXT_MENU_PLAY_NOW:
                playTrackAt(menuItemIndex);
                break;

            case CONTEXT_MENU_PLAY_NEXT:
                playTrackAt(menuItemIndex);
                break;

            // Pause and stop act only when the service plays this playlist and the chosen row is
            // its current track.
            case CONTEXT_MENU_PAUSE:
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
                        audioService.refreshPlaylist();
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;

            case CONTEXT_MENU_STOP:
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
                        audioService.refreshPlaylist();
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;

            // Sets the cached progress of the chosen track to 0 and refreshes the list if anything
            // changed; for the current track changedStatus is set even without a cache service,
            // while for another row it is set only when the cache service is bound.
            case CONTEXT_MENU_RESET:
                if (audioService != null && playlist != null) {
                    boolean changedStatus = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
                        audioService.refreshPlaylist();
                        audioService.setAutoPlay(false);
                        audioService.refreshPlaylist();

                        // The progress reset needs the bound cache service; without it only the
                        // service refresh above happens.
                        if (cacheService != null) {
                            // Reset the file's progress
                            cacheService.setProgress(playlist.getTrackUri(menuItemIndex), 0);
                        }
                        changedStatus = true;
                    } else {
                        if (cacheService != null) {
                            // Reset the file's progress
                            cacheService.setProgress(playlist.getTrackUri(menuItemIndex), 0);
                            changedStatus = true;
                        }
                    }

                    // The adapter is refreshed only when something changed, so the row can redraw
                    // its progress.
                    if (changedStatus) {
                        BaseAdapter adapter =((BaseAdapter)getListAdapter());
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case CONTEXT_MENU_DELETE_FILE:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(menuItemIndex);

                    if (selectedItem != null) {
                        // A bound cache service deletes the file directly; otherwise a DELETE
                        // intent with the URI goes to AudioCacheService.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(selectedItem.getUri());
                        } else {
                            Intent intent = new Intent(
                                    "com.BrideFen.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.BrideFen.extra.FROM_URI", selectedItem.getUri());
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
            }

            // Every handled group, including cases that did nothing, reports the selection as
            // consumed.
            itemSelected = true;
        } else {
            itemSelected = super.onContextItemSelected(menuItem);
        }

        return itemSelected;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Called once per dialog id until removeDialog discards it; onPrepareDialog then fills the
        // dialog on every showDialog.
        Dialog dialog;

        switch (id) {
        case DIALOG_ERROR:
            // The error dialog is built entirely by DialogFactory.
            dialog = DialogFactory.create(this);
            break;
        case DIALOG_TRACK_INFO:
            LayoutInflater factory = LayoutInflater.from(this);
            // The inflated view is kept in a field so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll position.
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // OK and cancel both clear showingTrackInfo, so a later save no longer stores
                    // the scroll position.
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
        case DIALOG_PROGRESS:
            // The message is set once here; the fetch itself starts in onPrepareDialog.
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;

            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling stops the running fetch and removes the dialog so the next showDialog
            // creates a fresh one; when no task is running, nothing here runs.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(DIALOG_PROGRESS);
                    }
                }
            });
            break;
        default:
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Both dialog ids are filled here because Android calls this before every showing, not
        // just the first.
        super.onPrepareDialog(id, dialog);

        // The rows are filled only while showingTrackInfo is set and the view exists, so a dialog
        // shown without fetched data keeps its old contents.
        if (id == DIALOG_TRACK_INFO) {
            // Check if we already have the track info
            if (showingTrackInfo && trackInfoView != null) {
                // Set the title
                TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // A null or empty title shows the no-title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Set the artist
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                // Each optional row has a heading, a divider line and a text view; a non-empty
                // value makes all three visible, a null or empty one hides all three with GONE so
                // the row takes no space.
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    // Show the row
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
                    // Hide the row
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

                // Set the album
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);

                // The album row follows the same show-or-hide rule as the artist row.
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    // Show the row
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
                    // Hide the row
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

                // Set the year
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);

                // The year row follows the same rule.
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    // Show the row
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
                    // Hide the row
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

                // Set the Shoutcast info
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                // The row shows the multi-line stream status built by the live-stream callback
                // below; it is empty for other tracks.
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    // Show the shoutcast rows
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
                    // Hide the shoutcast rows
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

                // Set the description
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);

                // The description row follows the same rule and, when shown, also restores the
                // scroll position.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    // Show the row
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position of the description
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog's views have been laid
                            // out; the value is 0 after a new fetch and the saved offset after
                            // recreation.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    // Hide the row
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
        } else if (id == DIALOG_PROGRESS) {
            // Show the track info when it becomes available
            if (pendingTrackItem != null) {
                // Kept in a final local because the callbacks need the item after pendingTrackItem
                // has been cleared.
                final AudioItem item = pendingTrackItem;

                // Live streams show Shoutcast metadata, other tracks show track metadata
                if (item.getSource().isLiveStream()) {
                    // Create the track info task
                    pendingTrackItem = item;

                    // Live streams are queried by URI with ShoutcastInfoTask; other items use a
                    // MetadataListener with an asset or a remote task.
                    ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new ShoutcastInfoTask.LocalTrackInfoCallback() {
                        @Override
                        public void onResult(ShoutcastInfo info) {
                            // The result callback removes the progress dialog, fills the info
                            // fields and opens the track info dialog.
                            removeDialog(DIALOG_PROGRESS);
                            pendingTrackItem = null;

                            // Prepare the track info we will show
                            // in the dialog.
                            if (info == null || info == ShoutcastInfo.empty()) {
                                // With no status data, only the item title and an empty status row
                                // are shown.
                                trackInfoTitle = item.getTitle();
                                trackInfoShoutcast = "";
                            } else {
                                // The song title follows the item title after a blank line using
                                // the platform separator; for item "Station" and song "Tune" the
                                // title is "Station", two separators, then "Tune".
                                String newline = System.getProperty("line.separator");

                                if (info.getSongTitle().length() > 0) {
                                    trackInfoTitle = item.getTitle() + newline + newline + info.getSongTitle();
                                } else {
                                    trackInfoTitle = item.getTitle();
                                }

                                String status;
                                // Any non-zero status counts as online; 0 means offline.
                                if (info.getStatus() != 0) {
                                    status = getString(R.string.metadata_status_online);
                                } else {
                                    status = getString(R.string.metadata_status_offline);
                                }

                                // Five lines: online state, current and unique listeners, peak
                                // listeners, maximum listeners and bitrate, each from a formatted
                                // string resource.
                                trackInfoShoutcast =
                                    status + newline +
                                    getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getUniqueListeners()) + newline +
                                    getString(R.string.metadata_peak_listeners, info.getPeakListeners()) + newline +
                                    getString(R.string.metadata_max_listeners, info.getMaxListeners()) + newline +
                                    getString(R.string.metadata_bitrate, info.getBitrate());
                            }

                            // Artist, album and year are cleared so those rows are hidden for a
                            // live stream.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.getDescription();

                            // A fresh fetch starts the dialog at the top.
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;

                            // Cleared before showDialog so the progress cancel listener no longer
                            // finds a task.
                            trackInfoTask = null;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    });
                    // Stored so the progress dialog's cancel listener and onDestroy can cancel it.
                    trackInfoTask = shoutcastTask;

                    shoutcastTask.execute(item.getUri());
                } else {
                    // Non-live items get their artist, album and year from a metadata task instead
                    // of stream status.
                    pendingTrackItem = item;

                    // Create the track info callback class
                    MetadataListener listener = new MetadataListener() {
                        @Override
                        public void onMetadata(TrackMetadata info) {
                            // This listener is shared by the asset and remote tasks and behaves
                            // the same for both.
                            removeDialog(DIALOG_PROGRESS);

                            // Set the track properties whether or not
                            // we got metadata.
                            pendingTrackItem = null;
                            trackInfoTitle = item.getTitle();

                            // Null metadata leaves artist, album and year empty, so only title and
                            // description rows show.
                            if (info != null) {
                                trackInfoArtist = info.getArtist();
                                trackInfoAlbum = info.getAlbum();
                                trackInfoYear = info.getYear();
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
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };

                    // Create the track info task
                    if (item.isAsset()) {
                        // Asset items are read through an AssetFileDescriptor opened here on the
                        // UI thread.
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String uri = item.getUri();
                            // A non-empty playlist folder is prefixed to the item URI: folder
                            // "radio" with URI "a.mp3" opens "radio/a.mp3".
                            String path = playlist != null ? playlist.getFolder() : null;

                            if (path != null && !"".equals(path)) {
                                uri = path + "/" + uri;
                            }

                            // openFd throws IOException when the asset cannot be opened, which
                            // leads to the fallback below.
                            AssetFileDescriptor fd = getAssets().openFd(uri);
                            assetTask.execute(fd);
                        } catch (IOException e) {
                            e.printStackTrace();

                            // The task and pending item are cleared right away, before the posted
                            // runnable runs.
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                // Posted so the dialog swap happens after onPrepareDialog returns;
                                // the info dialog then shows only the item's title and
                                // description.
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(DIALOG_PROGRESS);

                                        pendingTrackItem = null;
                                        trackInfoTask = null;

                                        trackInfoTitle = item.getTitle();
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.getDescription();

                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;

                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                        trackInfoTask = remoteTask;
                        // Remote items are fetched by URI; the listener above handles the result.
                        remoteTask.execute(item.getUri());
                    }
                }
            } else {
                // With no pending item there is nothing to fetch, so a posted runnable removes the
                // progress dialog and shows an error toast.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(DIALOG_PROGRESS);
                            Toast.makeText(Radio127997.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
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
     * Returns true when no TelephonyManager is available; otherwise only PHONE_TYPE_NONE gives
     * false.
     */
    private boolean isPhone() {
        boolean result = true;

        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            int type = manager.getPhoneType();
            result = type != TelephonyManager.PHONE_TYPE_NONE;
        }

        return result;
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid index, a non-live item and,
     * for TYPE_RINGTONE only, a phone; the first failing check shows its toast. Otherwise
     * SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setRingtone(int index, int type) {
        // Does the device have an external storage device / SD card?
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                // Get the selected audio item
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.getSource().isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // A ringtone can only be set on a device with a phone.
                        // Other types of sounds do not require this.
                        boolean isPhone = isPhone();

                        // A device without telephony can still set notification and alarm sounds:
                        // TYPE_NOTIFICATION passes here, TYPE_RINGTONE shows the wifi-only toast.
                        if (isPhone || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.BrideFen.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.BrideFen.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            intent.putExtra("com.BrideFen.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types used by the context menu to display names; any other
     * value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String result = null;

        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            result = getString(R.string.ringtone);
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            result = getString(R.string.notification_sound);
            break;

        case RingtoneManager.TYPE_ALARM:
            result = getString(R.string.alarm_sound);
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return result;
    }

    /**
     * Returns an Intent for sharing the listener's current status.
     *
     * @return the Intent
     */
    private Intent createShareIntent() {
        // Text sources in priority order: the active service's now-playing text plus a shareable
        // current URI; otherwise the playlist's current item; otherwise a generic message with the
        // app title.
        String listeningToText = "";

        // If the audio service has a track, use its now playing text.
        if (audioService != null && audioService.isActive()) {
            String text = audioService.getNowPlayingText();

            // Empty text, and text equal to the no_track string, add nothing.
            if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                listeningToText = getString(R.string.listening_to, text);
            }

            // Add the current item's URI
            AudioItem currentItem = audioService.getCurrentItem();
            // A shareable URI is appended, separated by a space when text already exists.
            if (currentItem != null && currentItem.isUriShareable()) {
                if (listeningToText.length() > 0) {
                    listeningToText += " ";
                }

                listeningToText += currentItem.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            // Otherwise use the playlist's current item.
            listeningToText = buildListeningToText(playlist.getCurrentItem());
        }

        // If there is no current item, use a generic message.
        if (listeningToText.length() == 0) {
            // Used when neither the service nor the playlist produced any text.
            listeningToText = getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, actionBarTheme));
        }

        // Create and return the Intent
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
        return shareIntent;
    }

    /**
     * Builds "title (artist, album, year)" leaving out missing parts, then adds a shareable URI
     * and wraps everything in the listening_to string; for title "Song", artist "A", year "1999",
     * no album and shareable URI "U" the inner text is "Song (A, 1999) U".
     */
    private String buildListeningToText(AudioItem item) {
        String listeningToText;

        if (item != null) {
            listeningToText = item.getTitle();

            // With no title, the text is only the URI, or empty when the URI is also missing.
            if (listeningToText != null && listeningToText.length() > 0) {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();

                // A part counts as present only when it is non-null and non-empty.
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Album and year are joined with commas inside one pair of parentheses after the
                // first present part.
                if (hasArtist || hasAlbum || hasYear) {
                    listeningToText += " ";

                    if (hasArtist) {
                        listeningToText += "(" + artist;

                        if (hasAlbum) {
                            listeningToText += ", " + album;
                        }

                        if (hasYear) {
                            listeningToText += ", " + year;
                        }

                        listeningToText += ")";
                    } else if (hasAlbum) {
                        listeningToText += "(" + album;

                        if (hasYear) {
                            listeningToText += ", " + year;
                        }

                        listeningToText += ")";
                    } else if (hasYear) {
                        listeningToText += "(" + year + ")";
                    }
                }

                // The URI is added only when the item allows sharing it.
                if (item.isUriShareable()) {
                    if (listeningToText.length() > 0) {
                        listeningToText += " ";
                    }

                    listeningToText += item.getUri();
                }
            } else {
                String uri = item.getUri();

                if (uri != null && uri.length() > 0) {
                    listeningToText = item.getUri();
                } else {
                    listeningToText = "";
                }
            }
        } else {
            listeningToText = "";
        }

        // Every path, including a null item, is wrapped in the listening_to string resource.
        return getString(R.string.listening_to, listeningToText);
    }

    @Override
    public void onClick(View v) {
        // Routes by view id to the player buttons and the shuffle and repeat indicators; each
        // service action is guarded by a connected service.
        if (v != null) {
            int viewId = v.getId();

            // Play hands the local playlist to the service and plays its current index, or index 0
            // when there is no playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.refreshPlaylist();

                    Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());

                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }

                    intent.putExtra("com.BrideFen.extra.TRACK_INDEX", index);
                    // Sends the same player-type value 3 that onStart uses when binding.
                    intent.putExtra("com.BrideFen.extra.PLAYER_TYPE", 3);
                    startService(intent);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // When the service plays this playlist, previous and next are service actions;
                // otherwise only the local current index moves and the list is refreshed so its
                // highlight follows.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        BaseAdapter adapter =((BaseAdapter)getListAdapter());
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        BaseAdapter adapter =((BaseAdapter)getListAdapter());
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle_box) {
                // SEQUENTIAL switches to SHUFFLE; any other mode switches back to SEQUENTIAL, each
                // with a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat_box) {
                // Cycle through the repeat modes
                SharedPreferences prefs = getSharedPreferences("com.BrideFen.AudioActivity", MODE_PRIVATE);
                // The cycle starts from the stored REPEAT_MODE name, OFF when absent, rather than
                // from the playlist's own mode.
                Playlist.RepeatMode mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

                // OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to OFF, each
                // stored and announced by setRepeatMode.
                switch (mode) {
                case OFF:
                    // Repeat single track
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    // Repeat all tracks
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    // Repeat off
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
                }
            }
        }
    }

    /**
     * Replaces the refresh item with an indeterminate progress view when it exists; otherwise the
     * request is kept in progressPending for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        // If the refresh menu item doesn't exist yet, remember to show the
        // progress once the options menu is created.
        if (refreshMenuItem != null) {
            // Set the custom view for the refresh menu item
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);

            // Clear the flag so we don't create another progress indicator
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Restores the plain refresh item and drops any pending request, so a later menu creation does
     * not show the spinner.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }

        // Clear the flag so a progress indicator isn't shown later
        progressPending = false;
    }

    /**
     * Acts only when the service plays this playlist: sets the time text, flips the play/pause
     * buttons and starts the one-second time updater while playing.
     */
    private void updateNowPlayingUi() {
        // Update the main UI
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.isActive()) {
                // The title is set from the service only when no title view is cached, which
                // happens after onStop or playTrackAt cleared it.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                // A position of -1 shows "0:00"; any other value is formatted with TimeFormatter.
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }

                // The first timeUpdater run is scheduled on the time view one second ahead;
                // timeUpdater reschedules itself while playing.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(timeUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * The binder is cast to ServiceBinder to reach the service object; the cache file is selected
     * as soon as it connects.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService =(AudioCacheService)(((ServiceBinder)service).getService());
            cacheServiceBound = true;

            // Tell the service which cache file to use
            cacheService.selectFile("Radio127997_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Disconnection clears the bound flag and the loader reference; cacheService keeps its
            // last value.
            cacheServiceBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Starts the manager's LOAD action for the shared json file with an age limit; PLAYLIST_LOADED
     * hands back the playlist, and PLAYLIST_NOT_LOADED leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent(
            "com.BrideFen.Radio127997.PlaylistManager.action.LOAD",
            null,
            this,
            Radio127997_PlaylistManager.class);

        intent.putExtra("com.BrideFen.PlaylistManager.extra.FILENAME", "Radio127997_playlist.json");
        // The age limit is in milliseconds: 86400000 allows a one-day-old file, 0 refuses every
        // saved file.
        intent.putExtra("com.BrideFen.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent(
            "com.BrideFen.Radio127997.PlaylistManager.action.SAVE",
            null,
            this,
            Radio127997_PlaylistManager.class);

        // Uses the same file name as loadPlaylist and expandPlaylist, so a saved playlist is what
        // the next load finds.
        intent.putExtra("com.BrideFen.PlaylistManager.extra.FILENAME", "Radio127997_playlist.json");

        // Hand the playlist to the manager before it saves it
        Radio127997_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * On connect: store the service, update the now-playing UI, blink if paused, then reconcile
     * the service's playlist with the local one and apply the fresh-launch auto-start rule.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService =(AudioService)(((ServiceBinder)service).getService());
            serviceBound = true;

            // Get state information
            updateNowPlayingUi();

            // A paused service on this playlist makes the time display blink.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTitleBlink(Radio127997.this);
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service holding a non-empty playlist keeps it; if isSameAs matches it with the
                // local playlist, the activity and adapter switch to the service's object so both
                // share one current index and state.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Use the service's copy of the playlist
                        playlist = servicePlaylist;

                        audioService.refreshPlaylist();
                        audioService.setAutoPlay(false);

                        // Restore the adapter's playlist
                        PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service doesn't have a playlist
                    audioService.setPlaylist(playlist);
                    // A service with no playlist, or an empty one, is given the local playlist
                    // with auto-play off.
                    audioService.refreshPlaylist();
                    audioService.setAutoPlay(false);
                }

                if (isFreshLaunch) {
                    // The same rule as updateListAdapter: stopped starts track 0, paused on
                    // another playlist starts track 0; the flag is then cleared so only one of the
                    // two paths acts.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(servicePlaylist))) {
                        playTrackAt(0);
                    }
                    isFreshLaunch = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag changes; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Updates the UI from the service's broadcasts; nothing happens unless the service is playing
     * this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // We are only responsible for updating the UI if the service
            // is playing the current playlist.
            if (isPlayingPlaylist()) {
                // The STATE extra must be a PlaybackState constant name, since valueOf throws
                // IllegalArgumentException for any other string.
                if ("com.BrideFen.broadcast.STATE_CHANGED".equals(action)) {
                    // Get state information
                    String stateName = intent.getStringExtra("com.BrideFen.extra.STATE");
                    intent.getIntExtra("com.BrideFen.extra.PLAYER_TYPE", 0);

                    // Update the UI
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the new title and the pause button, stops blinking and
                    // zeroes the seek bar and time.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);
                        stopTitleBlink(Radio127997.this);

                        // Don't draw a previous file's progress when this file is loading.
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;

                    // Stopped zeroes the progress, shows play and clears the title unless it
                    // already reads no_track.
                    case Stopped:
                        resetProgressDisplay(Radio127997.this);
                        updatePlayButtons(false);
                        stopTitleBlink(Radio127997.this);

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // updateNowPlayingUi() gets the track title from the audio service
                        updateNowPlayingUi();

                        // Playing refreshes title and time through updateNowPlayingUi, then shows
                        // pause and stops the blink.
                        updatePlayButtons(true);
                        stopTitleBlink(Radio127997.this);
                        break;

                    // Paused shows play and makes the time display blink until the next state
                    // change.
                    case Paused:
                        updatePlayButtons(false);
                        startTitleBlink(Radio127997.this);
                        break;

                    default:
                        break;
                    }

                    // Update the playlist
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    // The list is refreshed after every state change so each row's playing
                    // indicator matches the service.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.BrideFen.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position goes to the seek bar when it exists and to the time text in
                    // both branches; a missing extra gives 0.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.BrideFen.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("com.BrideFen.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.BrideFen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.BrideFen.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track; while the service is stopped and the title does
                    // not already read no_track, the text is blanked instead.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && (statusText != null && !statusText.equals(getString(R.string.no_track))))
                    {
                        // Show no text while the player is stopped
                        text = "";
                    }

                    setTrackTitle(text);
                } else if ("com.BrideFen.broadcast.ERROR".equals(action)) {
                    // Error messages replace the title; a missing message leaves the title
                    // unchanged.
                    String text = intent.getStringExtra("com.BrideFen.extra.ERROR_MESSAGE");
                    if (text != null) {
                        setTrackTitle(text);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        Radio127997 activity;

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.BrideFen.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to report when the ringtone was set
            } else if ("com.BrideFen.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not reported
            }
        }
    }

    /**
     * Handles the manager's results; loaded and expanded playlists replace the local one, a
     * missing saved playlist triggers an expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.BrideFen.Radio127997.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Get the current playlist from the service
                Playlist playlistInService = null;
                // autoPlay is set when the service has no playlist or its playlist matches the
                // local one; with no service it stays false.
                boolean autoPlay = false;

                if (audioService != null) {
                    playlistInService = audioService.getPlaylist();

                    if (playlistInService == null || playlistInService.matches(playlist))
                    {
                        autoPlay = true;
                    }
                }

                // A loaded playlist always gets repeat off and the stored or current shuffle mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The playlist comes from the manager's static slot, not from the broadcast
                // intent.
                Playlist loadedPlaylist = Radio127997_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.setRepeatMode(repeatMode);
                    playlist.setShuffleMode(shuffleMode);

                    // Set the new playlist in the audio service
                    syncServicePlaylist(Radio127997.this, playlist);
                    // The list adapter switches to the new playlist and restores the saved
                    // position, then the playlist is written back through savePlaylist.
                    updateListAdapter(getListView());

                    // Save the playlist to internal storage
                    savePlaylist();
                    // autoPlay can only be true with a connected service, so audioService is
                    // non-null inside this branch.
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.refreshPlaylist();
                    }

                    updateNowPlayingUi();

                    // After reloading, a paused service on this playlist resumes the time blink.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink(Radio127997.this);
                    }
                }
            } else if ("com.BrideFen.Radio127997.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the default playlist
                expandPlaylist();
            } else if ("com.BrideFen.Radio127997.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Get the current playlist
                Playlist playlistInService = null;
                // Same autoPlay rule as for a loaded playlist.
                boolean autoPlay = false;
                if (audioService != null) {
                    playlistInService = audioService.getPlaylist();

                    if ((playlistInService == null) || playlistInService.matches(playlist)) {
                        autoPlay = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The expanded playlist also comes from the manager's static slot; unlike a loaded
                // one it is not saved here, since the expand intent already asked for saving.
                Playlist loadedPlaylist = Radio127997_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.setRepeatMode(repeatMode);
                    playlist.setShuffleMode(shuffleMode);

                    // Set the new playlist in the audio service
                    syncServicePlaylist(Radio127997.this, playlist);
                    updateListAdapter(getListView());
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.refreshPlaylist();
                    }
                }

                // The spinner is hidden whether or not a playlist came back.
                hideRefreshProgress();
            } else if ("com.BrideFen.Radio127997.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be a PlaylistStatus constant name; only ERROR_EXPANDING
                // has an effect, hiding the spinner.
                String status = intent.getStringExtra("com.BrideFen.PlaylistManager.extra.STATUS");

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
    }

    /**
     * Gives the new playlist to the service, first carrying over the service's current track and
     * playback state when the service holds a matching playlist that is not the activity's own.
     */
    private static void syncServicePlaylist(Radio127997 activity, Playlist playlistToUpdate) {
        if (activity.audioService != null && playlistToUpdate != null) {
            // With no service playlist, the new playlist is handed over without index or state
            // changes.
            Playlist servicePlaylist = activity.audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.reset();

                // Only a different object for the same playlist needs its
                // current track carried over.
                if (!servicePlaylist.isEqualTo(activity.playlist)) {
                    // A service playlist that does not match the new one returns early, so the
                    // service keeps its playlist.
                    if (!servicePlaylist.matches(playlistToUpdate)) {
                        return;
                    }

                    // The service's index is kept when its item is the service's current item;
                    // otherwise the new playlist is searched for that item, first by item and then
                    // by URI.
                    int newIndex = servicePlaylist.getCurrentIndex();

                    if (newIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newIndex), activity.audioService.getCurrentItem())) {
                        // Find the track the service is playing in the new playlist,
                        // first by item and then by URI.
                        AudioItem currentItem = activity.audioService.getCurrentItem();

                        if (currentItem != null) {
                            // For example, if the playing item sits at index 5 of the new
                            // playlist, newIndex becomes 5; if neither search finds it, newIndex
                            // stays -1.
                            newIndex = playlistToUpdate.indexOf(currentItem);

                            if (newIndex == -1) {
                                newIndex = playlistToUpdate.indexOfUri(currentItem.getUri());
                            }
                        } else {
                            newIndex = -1;
                        }
                    }

                    // An index of -1, or one outside the new playlist, leaves its current index
                    // unchanged.
                    if (playlistToUpdate.isValidIndex(newIndex)) {
                        playlistToUpdate.setCurrentIndex(newIndex);
                    }
                }

                // The service's playback state is copied so the list draws the same play, pause or
                // stop status.
                playlistToUpdate.setState(activity.audioService.getState());
            }

            // Set the service playlist to the new playlist
            activity.audioService.setPlaylist(playlistToUpdate);
            activity.audioService.refreshPlaylist();
        }
    }

    /**
     * True only with a bound cache service, a non-empty URI and an existing file at the cache
     * service's path for that URI.
     */
    private static boolean isCachedFileOnDisk(Radio127997 activity, String uri) {
        return activity.cacheService != null && uri != null && uri.length() > 0
                && new File(activity.cacheService.getFilePath(uri)).exists();
    }

    /**
     * Walks the playlist in the background, reconciling each cached record with playback and disk,
     * and returns a Boolean telling onPostExecute whether the list needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio127997 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changedStatus = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // Both settings are read once per run, so a change during the run applies from the
                // next run.
                boolean clearTrackCacheOnExit = CacheSettings.isCacheEnabled();
                boolean cachingAutoAdvances   = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Playback status is reconciled only when the service is present; the branch
                    // below without a service checks only downloaded flags.
                    boolean isSamePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item stands in, so no row
                    // counts as current.
                    AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    // isCancelled is checked before each item, so cancel(true) from onStop stops
                    // the walk early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.getUri();
                            // isCurrentItem marks the row whose status is copied from the service
                            // after the cache checks.
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // A file marked as downloaded is only kept as downloaded
                                // if cleanup is enabled and the file still exists.
                                if (cacheItem.isDownloaded() && !(clearTrackCacheOnExit && isCachedFileOnDisk(activity, uri))) {
                                    // The downloaded mark stays only when clearing on exit is on
                                    // and the file exists: with the setting off every downloaded
                                    // mark is cleared; with it on, only marks whose file is gone
                                    // are cleared.
                                    activity.cacheService.setDownloaded(uri, false);
                                    changedStatus = true;
                                }

                                CacheItem.CacheState state = cacheItem.getState();

                                // Resume downloading file if auto download is on and the status is still QUEUED
                                if (cachingAutoAdvances &&
                                    state == CacheItem.CacheState.QUEUED) {

                                    // A still-QUEUED item resumes downloading when auto download
                                    // is on and the item is downloadable and not live.
                                    if (item.isDownloadable() && !item.getSource().isLiveStream()) {
                                        activity.cacheService.downloadFile(item.getUri(), false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                           state == CacheItem.CacheState.STREAMING) && (!isSamePlaylist || !isCurrentItem)) {
                                    // The service isn't playing this item, so mark it stopped
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changedStatus = true;
                                }
                            }

                            // The current row mirrors the service: streaming gives STREAMING,
                            // other playing gives PLAYING, paused gives PAUSED; a stopped service
                            // sets nothing here.
                            if (isSamePlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);

                                        changedStatus = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);

                                        changedStatus = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);

                                    changedStatus = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded marks are checked, by the same rule as
                    // above.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.getUri();

                            // Mark the cached file as not downloaded unless cleanup
                            // is enabled and the file still exists
                            if (activity.cacheService.hasItem(uri) && activity.cacheService.getItem(uri).isDownloaded()
                                    && !(clearTrackCacheOnExit && isCachedFileOnDisk(activity, uri))) {
                                activity.cacheService.setDownloaded(uri, false);
                                changedStatus = true;
                            }
                        }
                    }
                }
            }

            // Boxed so the untyped AsyncTask can return it; onPostExecute casts it back.
            return new Boolean(changedStatus);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changedStatus = (Boolean)result;
            // A cancelled run never redraws the list; otherwise it redraws only when some record
            // changed.
            if (!isCancelled()) {
                if (changedStatus) {
                    BaseAdapter adapter =(BaseAdapter)activity.getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    private void updatePlayButtons(boolean isPlaying) {
        // Pause shows only while playing and the service plays this playlist; otherwise play
        // shows, so exactly one of the two found buttons is visible.
        boolean showPause = isPlaying && isPlayingPlaylist();

        // Each button is looked up lazily, since onCreate may have run before the controls were
        // inflated.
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

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text and reused by setting new text.
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * The time view is found lazily and cached; with no such view the text is dropped.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView =(TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when no title view exists, so saved state and the receivers
        // see the latest text.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView =(TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Reschedules itself one second later while the service is playing, updating the seek bar when
     * it exists and the time text always; a position of -1 shows "0:00".
     */
    private Runnable timeUpdater = new Runnable() {
        public final void run() {
            if (audioService != null) {
                // With a seek bar both views are updated and the next run is posted on the seek
                // bar; otherwise only the time text is updated and the next run is posted on the
                // time view.
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(timeUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(timeUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Stops the blink timer.
     */
    private static void stopTitleBlink(Radio127997 activity) {
        // The blinker is stopped only once the time view exists, and the view is made visible as
        // it stops.
        if (activity.titleBlinker != null && activity.timeCurrentView != null) {
            // Stopping also forces the time view visible, so the blink cannot leave it hidden.
            activity.titleBlinker.stop();
            activity.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Finds the seek bar lazily, zeroes it when found, and always resets the time text.
     */
    private static void resetProgressDisplay(Radio127997 activity) {
        if (activity.seekBar == null) {
            activity.seekBar =(SeekBar)activity.findViewById(R.id.seekbar);
        }
        if (activity.seekBar != null) {
            activity.seekBar.setProgress(0);
        }

        activity.setTimeText("0:00");
    }

    /**
     * Starts the blink timer.
     */
    private static void startTitleBlink(Radio127997 activity) {
        // start runs the blinker's tick runnable, which alternates the time display's visibility.
        if (activity.titleBlinker != null) {
            activity.titleBlinker.start();
        }
    }

    // Toggles the visibility of the current time on each tick
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick applies the current phase and then flips it: with the flag false the view
            // goes INVISIBLE and the flag becomes true, and the next tick makes it VISIBLE again;
            // ticks before the time view exists change nothing.
            if (timeCurrentView != null) {
                if (titleBlinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

}
