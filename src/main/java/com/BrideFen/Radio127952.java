/*
 * Shows a radio playlist as a list with play, pause and stop controls, and drives playback through
 * a bound AudioService. At creation the playlist is either built at once from resource arrays or
 * requested from Radio127952_PlaylistManager, a service that loads a saved JSON copy or expands a
 * fresh one and reports back by broadcast; PlaylistManagerReceiver then installs the result, syncs
 * it with the audio service and refreshes the list adapter. onStart binds the audio service and
 * registers three broadcast receivers, and onStop saves the playlist and undoes both. Playback
 * broadcasts update the title, time, seek bar and buttons. Long-pressing a row opens per-track
 * actions such as track info dialogs, sound setting, sharing and cache control.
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
 * List activity that owns the local Playlist and mirrors the state of the audio service. The
 * fields playlist, audioService and needsInitialSync are shared by the lifecycle callbacks, the
 * receivers and the service connection, and most methods check playlist and audioService for null
 * first.
 */
public class Radio127952 extends SherlockListActivity implements View.OnClickListener {
    private static boolean sEnabled = true;

    /**
     * Set in audioConnection.onServiceConnected and cleared in onDestroy. It is null before the
     * first bind completes, which is why nearly every use is guarded or sits behind
     * isPlaylistPlaying.
     */
    private AudioService audioService;
    /**
     * -1 means the theme has not been resolved yet. onCreate resolves it once, and it is then used
     * to theme the action bar and to look up the app title for share text.
     */
    int themeId = -1;
    private static ActionBarHelper.ThemeResolver themeHelper = new ActionBarHelper.ThemeResolver();
    /**
     * Non-null only while registered. onStart uses the null check to register once, and onStop
     * unregisters the receiver and sets this back to null.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The list shown by the adapter. It is replaced when the manager service broadcasts a loaded
     * or expanded playlist, and by the service's own instance in onServiceConnected when the two
     * are the same list.
     */
    private Playlist playlist;
    private CacheSession playlistLoadTask;
    /**
     * Cancelled and dropped in onStop, so no reconcile pass outlives the visible activity.
     */
    private CacheRefreshTask cacheRefreshTask;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private ImageView albumArtView;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText", restored in onCreate, and compared with the no_track string before clearing
     * the title on stop.
     */
    private String statusText;

    /**
     * Reloaded from the default play mode setting on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused, so a fast series of shuffle or repeat changes replaces the text on
     * screen instead of queuing several toasts.
     */
    private Toast statusToast = null;

    /**
     * serviceBound becomes true only when the connection callback fires. serviceBinding is set
     * just before bindService. onStart binds only when both are false, and onStop clears both
     * after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Filled by cacheConnection. When cacheService is null, the download and delete menu actions
     * fall back to starting AudioCacheService with an intent.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;

    /**
     * The inflated body of dialog 2, kept so onPrepareDialog can fill it and onSaveInstanceState
     * can read its scroll offset.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * True while the track info dialog should be visible. It is saved and restored, and the
     * dialog's OK and cancel handlers set it back to false.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched while progress dialog 3 is up. It is saved as
     * "GettingTrackInfo" and cleared by every completion, failure or cancel path.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Values rendered by onPrepareDialog for dialog 2. A null or empty value hides that section's
     * heading, line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Switches for the context menu entries. As initialised, only sharing is offered, and the
     * ringtone entry also needs a device with telephony.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of wiring a
     * ShareActionProvider.
     */
    private boolean shareProviderEnabled = false;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Toggled by blinkTask on every tick. It decides whether the next tick shows or hides the
     * current-time view.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created with the activity on the main thread. It posts dialog changes so they run after
     * onPrepareDialog has returned.
     */
    private final Handler handler = new Handler();

    /**
     * The refresh action item. It is null before the menu is created and when the menu drops the
     * item, so spinner requests made before then are deferred through startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when the playlist comes from the manager service rather than being built in place.
     * onRestart and onStop act only in that case.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    /**
     * A spinner request made while refreshMenuItem did not exist yet. It is saved in the bundle
     * and applied in onCreateOptionsMenu.
     */
    private boolean startProgressWhenReady;
    /**
     * True only on a fresh launch with no saved state. The first of refreshListAdapter or
     * onServiceConnected that has both a playlist and a service consumes it, possibly starting
     * track 0.
     */
    private boolean needsInitialSync;

    private int displayRotation = -1;

    /**
     * Maps list rows to playlist indexes: playlist index = row + playlistOffset, and row = index -
     * playlistOffset.
     */
    private int playlistOffset;
    /**
     * Scroll state of the list, captured when state is saved or restored. onResume applies it once
     * and then clears it.
     */
    private Parcelable listState;
    /**
     * Set when the activity is retained across a configuration change and reset in onPause.
     */
    private boolean configChanging;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        // The "music_controls" include uses a ViewStub here.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub may be missing from some variants of the layout, so the controls are inflated
        // only when it is present.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated view keeps the id given in its own layout.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            // A null inflate result leaves the stub hidden rather than showing an empty area.
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
            else {
                TextView trackTitle = (TextView)view.findViewById(R.id.track_title);
                if (trackTitle != null) {
                    // If the colour string fails to parse, the title keeps the colour from its
                    // layout.
                    try {
                        trackTitle.setTextColor(ColorParser.parse("#bebebe"));
                    }
                    catch (IllegalArgumentException ex) {}
                }
            }
        }

        // Each button is looked up only if not already held, and one that is missing from the
        // layout is skipped. All three route clicks to onClick.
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

        // Get the theme identifier from the theme helper.
        if (themeId == -1) {
            themeId = ActionBarHelper.getThemeId(this);
        }

        // Apply the theme to the action bar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.setupActionBar(actionBar, false, themeHelper.resolve(this, "list"));
            ActionBarHelper.applyTheme(this, actionBar, themeId);
        }

        ListView lv = getListView();
        // Long presses on rows then reach onCreateContextMenu.
        registerForContextMenu(lv);

        // Restore the saved state, then load the playlist or build it from the arrays.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            // A non-null item here means a track info fetch was running when the state was saved.
            // That, like an open info dialog, changes the max age passed to loadPlaylist below.
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (pendingTrackItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Puts the last status line back on the restored screen before any service broadcast
            // arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A recreated activity must not restart playback, so only a launch without saved state
        // allows the automatic play of track 0.
        needsInitialSync = (savedInstanceState == null);

        // If the manager is still loading or expanding for an earlier instance, no new request is
        // sent here, because the result will arrive through PlaylistManagerReceiver.
        boolean isExpanding = Radio127952_PlaylistManager.isLoadingOrExpanding(this);
        if (!isExpanding) {
            // Decides, from the track type and file arrays, whether the playlist must go through
            // the manager service.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio127952_track_types,
                    R.array.Radio127952_track_files);
            if (playlistExpandable) {
                // Show the refresh button on the action bar.
                needRefreshAction = true;

                // 86400000 ms is 24 hours. While the track info dialog is open or a fetch is
                // pending, 0 is passed instead. For example, after rotating with the dialog open,
                // showingTrackInfo is true and maxAge is 0.
                long maxAge = (!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
                loadPlaylist(maxAge);
            } else {
                // Build the playlist.
                playlist = new Playlist.PlaylistBuilder(
                        this).setName("Radio127952/radio_playlist_510201_378700_127952")
                        .loadFromResources(this, R.array.Radio127952_track_files,
                                R.array.Radio127952_track_titles,
                                R.array.Radio127952_track_descriptions,
                                R.array.Radio127952_track_types).setAdvanceMode(Playlist.AdvanceMode.AUTOMATIC).setShuffleMode(
                                getShuffleMode()).setRepeatMode(Playlist.RepeatMode.OFF).setOwner(
                                getClass().getName()).build();

                // Attach the adapter to the list.
                refreshListAdapter(lv);
            }
        }
        else {
            // See if we're still expanding the playlist from an earlier instance.
            if (savedInstanceState == null) {
                // On a fresh launch these flags are computed again; after recreation they keep the
                // values read from the bundle.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio127952_track_types,
                        R.array.Radio127952_track_files);
            }
            if (Radio127952_PlaylistManager.isExpanding(this)) {
                // The menu does not exist yet in onCreate, so this only sets
                // startProgressWhenReady, and onCreateOptionsMenu shows the spinner later.
                showRefreshProgress();
            }
        }

        // Routes the hardware volume keys to the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityTracker.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
        ActivityHelper.init(this);

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Records the rotation of the default display at creation.
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActivityTracker.onStart(this);

        // Make sure the action bar theme is correct.
        ActionBarHelper.refreshTheme(getSupportActionBar(), themeId);

        // Get the default playback mode from the app settings.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Connect to the audio service.
        if (!serviceBound && !serviceBinding) {
            // Set before bindService, so a second onStart while the connection is still pending
            // does not bind again.
            serviceBinding = true;
            Intent svcIntent = new Intent("com.BrideFen.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            svcIntent.putExtra("com.BrideFen.extra.PLAYER_TYPE", 3);
            bindService(svcIntent,
                    audioConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Register any broadcast receivers we might need.
        if (audioServiceReceiver == null) {
            // Five audio service actions with the default category, all handled by
            // AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.BrideFen.broadcast.STATE_CHANGED");
            filter.addAction("com.BrideFen.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.BrideFen.broadcast.POSITION_CHANGED");
            filter.addAction("com.BrideFen.broadcast.TRACK_CHANGED");
            filter.addAction("com.BrideFen.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                this.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            // Results from SetRingtoneService after setAsSound starts it.
            IntentFilter filter = new IntentFilter("com.BrideFen.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.BrideFen.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                this.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Load, not-loaded, saved, expanded and error results from the playlist manager, all
            // handled by PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.BrideFen.Radio127952.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.BrideFen.Radio127952.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.BrideFen.Radio127952.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.BrideFen.Radio127952.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.BrideFen.Radio127952.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                this.registerReceiver(playlistReceiver, filter);
            }
        }

        // Update the playback UI.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            ActivityTracker.onRestart();
            PlaylistStatus status = Radio127952_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000L; // 24 hours.
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The saved scroll position is applied once and then dropped, so a later resume does not
        // jump back to it.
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
        // Stores the first visible row, its pixel offset and the playlist state in the activity
        // preferences, where refreshListAdapter reads them back.
        savePlaylistPosition();
        configChanging = false;
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService svc = audioService;
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio127952_PlaylistManager.isSavingOrExpanding(this)) {
            // Save the playlist to disk.
            savePlaylist();
        }

        // Cancel any cache refresh in progress.
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // Disconnect from the audio service.
        if (serviceBound) {
            unbindService(audioConnection);
            // Both flags are cleared so the next onStart binds from scratch.
            serviceBound = serviceBinding = false;
        }

        // Unregister any broadcast receivers we're using.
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

        // Disconnect UI controls.
        trackTitleView = null;
        seekBar = null;
        // This also clears startProgressWhenReady, so a deferred spinner request does not survive
        // a stop.
        hideRefreshProgress();

        ActivityTracker.onStop(this);
    }

    @Override
    protected void onDestroy() {
        ActivityTracker.onDestroy(this);
        super.onDestroy();

        AudioService svc = audioService;

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        this.audioService = null;

        // Attempt to explicitly release the background bitmap.
        if (albumArtView != null) {
            albumArtView.setImageDrawable(null);
            albumArtView.setBackgroundDrawable(null);
            albumArtView = null;
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // the mark.
        configChanging = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        // The key is written only while a fetch is pending, so onCreate reads null otherwise.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog is open. In other cases the key is
        // absent and onCreate falls back to 0.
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);

        // Kept for onResume, which applies it to the list after the adapter is set.
        listState = state.getParcelable("listState");
    }

    /**
     * Asks the manager service to build the playlist from the four resource arrays and save it as
     * JSON afterwards. The result comes back as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        // Expand the playlist from the constants.
        Intent svcIntent;
        svcIntent = new Intent("com.BrideFen.Radio127952.PlaylistManager.action.EXPAND",
                            null,
                            this.getApplicationContext (),
                            Radio127952_PlaylistManager.class);

        // Create a new playlist from the constants.
        Playlist plist = new Playlist.PlaylistBuilder(
                this).setName("Radio127952/radio_playlist_510201_378700_127952")
                .setAdvanceMode(Playlist.AdvanceMode.AUTOMATIC).setShuffleMode(
                        getShuffleMode()).setRepeatMode(Playlist.RepeatMode.OFF).setOwner(
                        getClass().getName()).build();

        if (plist != null) {
            // An empty playlist carrying the name and modes is put in the manager's static slot
            // before the service is started.
            Radio127952_PlaylistManager.setCurrentPlaylist (plist);
            svcIntent.putExtra("com.BrideFen.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Radio127952_track_files);
            svcIntent.putExtra("com.BrideFen.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Radio127952_track_titles);
            svcIntent.putExtra("com.BrideFen.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Radio127952_track_descriptions);
            svcIntent.putExtra("com.BrideFen.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Radio127952_track_types);
            svcIntent.putExtra ("com.BrideFen.PlaylistManager.extra.FILENAME", "Radio127952_playlist.json");
            svcIntent.putExtra ("com.BrideFen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(svcIntent);

            // Update the playlist status.
            showRefreshProgress();
        }
        else {
            // If no playlist object could be built, the user is told and the list falls back to
            // whatever playlist is current.
            Toast.makeText(this, R.string.unable_to_expand_playlist,
                    Toast.LENGTH_LONG).show();

            // Attach the adapter to the list.
            ListView lv = getListView();
            refreshListAdapter(lv);
        }
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist. It then restores the saved
     * scroll position and, on a fresh launch, may start playback.
     */
    private void refreshListAdapter(ListView lv) {
        if (lv != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this,
                        playlist,
                        R.layout.audio_list_row_radio127952));
            }

            else {
                final PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore the list position.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // listIndex holds the first visible row and listTop its pixel offset, as written
                // by savePlaylistPosition. For example, 12 and -30 put row 12 at the top with 30
                // pixels scrolled off.
                int top = prefs.getInt("listIndex", 0);
                int left = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(top, left);
            }

            // This runs only once, and onServiceConnected does the same check. Track 0 plays if
            // the service is stopped, or if it is paused on a different list. If the service is
            // paused on this same list, nothing plays, but the flag is still cleared.
            if (needsInitialSync && playlist != null && audioService != null) {
                boolean inSync = playlist.matches(audioService.getPlaylist());
                if ((audioService.isStopped()) || (audioService.isPaused() && !inSync)) {
                    playItem(0);
                }
                needsInitialSync = false;
            }
        }
    }

    // Plays back the audio at the specified position.
    private void playItem(int position) {
        // Moves the local cursor first so the playlist handed to the service already points at the
        // chosen track.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        final Playlist plist = playlist;
        // The adapter must already be set, since the item is read from it at the given position.
        AudioItem item = (AudioItem)getListAdapter().getItem(position);
        AudioService svc = audioService;
        if (item != null && svc != null) {
            // The service takes this playlist and the play action carries the track index, so the
            // service plays that row of this list.
            svc.setPlaylist(plist);
            svc.refreshPlaylist();
            svc.setAutoPlay(false);
            Intent startIntent = new Intent(svc.getPlayAction(),
                    null,
                    this,
                    svc.getClass());
            startIntent.putExtra("com.BrideFen.extra.TRACK_INDEX", position);
            startService(startIntent);

            // Forces updatePlaybackUi to rewrite the title for the new track.
            trackTitleView = null;

            // If the service is not bound yet, the start intent is used to bind it and
            // onServiceConnected refreshes the UI. Otherwise the UI is refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(startIntent,
                        audioConnection,
                        Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    @Override
    protected void onListItemClick(ListView l, View view, int position, long idx) {
        // Converts the clicked row to a playlist index; a negative result is ignored.
        int index = position + playlistOffset;
        if (index >= 0) {
            playItem(index);
        }
        super.onListItemClick(l, view, position, idx);
    }

    /**
     * Applies the repeat mode to both the service and the local playlist, stores its name under
     * REPEAT_MODE, and shows the status only if it is non-empty. commit writes synchronously, so
     * onClick reads the new value on its next toggle.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String status) {
        // If the audio service is running, set the repeat mode on it.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // If a playlist is loaded, set the repeat mode on it.
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }

        // Save the setting.
        SharedPreferences prefs = getSharedPreferences("com.BrideFen.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Show a Toast with the status if it is not null.
        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist, which may be a different
     * object. The mode name is persisted under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String status) {
        // If a playlist is loaded, set the shuffle mode on it.
        if (playlist != null) {
            playlist.setShuffleMode(mode);
        }

        // If the audio service is running and it has a playlist loaded,
        // set the shuffle mode on that playlist.
        Playlist plist = null;
        if (audioService != null) {
            plist = audioService.getPlaylist();
        }
        if (plist != null) {
            plist.setShuffleMode(mode);
        }

        // Save the setting.
        SharedPreferences prefs = getSharedPreferences("com.BrideFen.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Show a Toast with the status if it is not null.
        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    // Gets the shuffle mode to use for the playlist.
    private Playlist.ShuffleMode getShuffleMode() {
        // A saved name always wins; valueOf throws IllegalArgumentException if the stored name is
        // not a ShuffleMode. Without one, the mode comes from the local playlist, then the
        // service, and finally SEQUENTIAL.
        Playlist.ShuffleMode mode = null;
        String savedMode = getSharedPreferences("com.BrideFen.AudioActivity",
                Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getShuffleMode();
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return (mode);
    }

    private void savePlaylistPosition() {
        // Records the first visible row and the top of its view. The offset is negative when that
        // row is partly scrolled off, and 0 when the list has no children.
        int top = getListView().getFirstVisiblePosition();
        View topView = getListView().getChildAt(0);
        int left = (topView == null ? 0 : topView.getTop());
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", top);
                editor.putInt("listTop", left);
                // The playlist's state and current index are stored alongside the list position
                // when a playlist exists.
                if (playlist != null) {
                    editor.putString("playerState", playlist.getState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareProviderEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider shareActionProvider =
                        (ShareActionProvider) shareItem.getActionProvider();
                if (shareActionProvider != null) {
                    shareActionProvider.setShareHistoryFileName("share_history.xml");
                    shareActionProvider.setShareIntent(buildShareIntent());
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);

        if (needRefreshAction) {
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
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean activeIndicator = true;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();
                break;

            case R.id.share:
                Intent shareIntent = buildShareIntent();
                startActivity(shareIntent);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                activeIndicator = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                activeIndicator = false;
                break;

            case R.id.repeat_mode_off:
                // Each repeat item acts only when a local playlist exists; otherwise it is treated
                // as unhandled.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    activeIndicator = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    activeIndicator = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    activeIndicator = false;
                }
                break;

            case R.id.goto_current_track:
                if (playlist != null) {
                    AudioService svc = audioService;
                    // isPlaylistPlaying guarantees the service is connected before svc is
                    // dereferenced. The selected row is the service's current index minus
                    // playlistOffset. Without a playing, valid track, a toast is shown.
                    if (isPlaylistPlaying() && playlist.isValidIndex(svc.getPlaylist().getCurrentIndex())) {
                        getListView().setSelection(svc.getPlaylist().getCurrentIndex() - playlistOffset);
                        break;
                    }
                }
                Toast.makeText(this,  R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:
                activeIndicator = false;
                break;
        }

        // Evaluation short-circuits, so the helper and the superclass are asked only when this
        // method did not handle the item.
        return (activeIndicator || ActionBarHelper.handleOptionsItem(this, item) ||
                super.onOptionsItemSelected(item));
    }

    /**
     * True when the service is connected, a local playlist exists and it matches the service's
     * playlist. The service's play or pause state is not checked.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null &&
               playlist.matches(audioService.getPlaylist());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position + playlistOffset;
        if (playlist != null && playlist.isValidIndex(position)) {
            // Set the title.
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                String title = item.getTitle();
                menu.setHeaderTitle(title);
                // Track info (group 6) is offered only when the row resolves to an item; otherwise
                // a generic header is used.
                menu.add(6, info.position, 0,  R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony hardware, while notification and alarm
            // entries need only their switches.
            if (ringtoneAllowed && isPhoneDevice()) {
                menu.add(1, info.position, 0,  R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, info.position, 0,  R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, info.position, 0,  R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, info.position, 0,  R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = false;

        int position = item.getItemId();
        if (position != -1) {
            position += playlistOffset;
            switch (item.getGroupId()) {
                case 1: // Set ringtone.
                    if (ringtoneAllowed) {
                        setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    }
                    handled = true;
                    break;

                case 2: // Set notification.
                    if (notificationAllowed) {
                        setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    handled = true;
                    break;

                case 3: // Set alarm.
                    if (alarmAllowed) {
                        setAsSound(position, RingtoneManager.TYPE_ALARM);
                    }
                    handled = true;
                    break;

                case 4: // Share.
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            // Shares the long-pressed track's text as plain text, or shows a toast
                            // when there is no playlist or no item.
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String nowPlayingText = buildNowPlayingText(audioItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to,
                                            ActionBarHelper.getAppTitle(this, themeId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;

                case 6: // Track Info.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.getSource().isLiveStream();
                            // Remembers the item and opens progress dialog 3; onPrepareDialog then
                            // starts the fetch for this item.
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;

                case 11: // Download and play.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Only downloadable items that are not live streams are fetched. The bound
                        // cache service is used when available, otherwise an intent to
                        // AudioCacheService with the AUTOPLAY flag set to true here and false for
                        // plain download.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.getSource().isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.getUri(), false, true);
                            }
                            else {
                                Intent svcIntent = new Intent("com.BrideFen.AudioCache.action.DOWNLOAD",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                svcIntent.putExtra("com.BrideFen.extra.FROM_URI",
                                        audioItem.getUri());
                                svcIntent.putExtra("com.BrideFen.extra.AUTOPLAY",
                                        true);
                                startService(svcIntent);
                            }
                        }
                    }
                    handled = true;
                    break;

                case 12: // Download.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.getSource().isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.getUri(), false, false);
                            }
                            else {
                                Intent svcIntent = new Intent("com.BrideFen.AudioCache.action.DOWNLOAD",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                svcIntent.putExtra("com.BrideFen.extra.FROM_URI",
                                        audioItem.getUri());
                                svcIntent.putExtra("com.BrideFen.extra.AUTOPLAY",
                                        false);
                                startService(svcIntent);
                            }
                        }
                    }
                    handled = true;
                    break;

                case 13: // Cancel
                    // Cancelling needs both a playlist and a bound cache service; there is no
                    // intent fallback.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    handled = true;
                    break;

                case 14: // Play
                    playItem(position);
                    handled = true;
                    break;

                case 15: // Play
                    playItem(position);
                    handled = true;
                    break;

                case 16: // Pause
                    AudioService svc = audioService;
                    if (svc != null) {
                        // Pause and stop act only when the service holds this playlist and the row
                        // is its current track.
                        if (playlist != null && playlist.matches(svc.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            svc.refreshPlaylist();
                            svc.setAutoPlay(false);
                            Intent intent = new Intent(svc.getPauseAction(),
                                    null,
                                    this,
                                    svc.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;

                case 17: // Stop
                    svc = audioService;
                    if (svc != null) {
                        if (playlist != null && playlist.matches(svc.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            svc.refreshPlaylist();
                            svc.setAutoPlay(false);
                            Intent intent = new Intent(svc.getStopAction(),
                                    null,
                                    this,
                                    svc.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;

                case 18: // Reset
                    svc = audioService;
                    if (svc != null && playlist != null) {
                        // If the row is the service's current track, the service position is reset
                        // too. In both cases the cached progress is set to 0 when the cache
                        // service is bound. The list is redrawn only if something changed.
                        boolean isplaying = (playlist.matches(svc.getPlaylist()) ? playlist.isCurrentIndex(position) : false);
                        boolean updateUi = false;
                        if (isplaying) {
                            svc.refreshPlaylist();
                            svc.setAutoPlay(false);
                            svc.resetPosition();
                            if (cacheService != null) {
                                cacheService.setProgress(
                                        playlist.getTrackUri(position),
                                        0);
                            }
                            updateUi = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(
                                    playlist.getTrackUri(position),
                                    0);
                            updateUi = true;
                        }
                        if (updateUi) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;

                case 19: // Delete
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Deletes the cached file through the bound service, or through a
                            // DELETE intent when it is not bound.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.getUri());
                            }
                            else {
                                Intent svcIntent = new Intent("com.BrideFen.AudioCache.action.DELETE",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                svcIntent.putExtra("com.BrideFen.extra.FROM_URI",
                                        audioItem.getUri());
                                startService(svcIntent);
                            }
                        }
                    }
                    handled = true;
                    break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 0:
                dialog = DialogFactory.create(this);
                break;

            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog and onSaveInstanceState reach the
                // dialog's widgets through it.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Closing by OK or by cancel clears the flag, so a later restore does
                            // not reopen the dialog.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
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
                // Cancelling stops the running fetch and clears the pending item. removeDialog
                // discards the instance so the next showDialog(3) builds a new one. Nothing
                // happens if no task is held.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface update) {
                        // Cancel the track info task.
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title string instead of a blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section (artist, album, year, stream info, description) shows its heading,
                // line and text only when its value is non-empty, and hides all three otherwise,
                // so sections left over from a previous track do not remain.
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

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restoring the scroll is posted so it runs after the new text has
                            // been laid out; an immediate scrollTo could be limited by the old
                            // content height. It runs only when a description is present.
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
        }
        else if (id == 3){
            final AudioItem item = pendingTrackItem;
            if (item != null) {

                // Is it a remote shoutcast audio stream?
                if (item.getSource().isLiveStream()) {
                    pendingTrackItem = item;
                    final ShoutcastInfoTask.LocalTrackInfoCallback callback = new ShoutcastInfoTask.LocalTrackInfoCallback() {
                        @Override
                        public void onResult(ShoutcastInfo info) {
                            removeDialog(3);
                            pendingTrackItem = null;
                            // Null, or the shared empty instance compared by identity, means no
                            // stream info: the title is the item title alone and the stream
                            // section is empty.
                            if (info != null && info != ShoutcastInfo.empty()) {
                                String lineSeparator = System.getProperty("line.separator");
                                if (info.getSongTitle().length() > 0) {
                                    // The song title goes under the item title after a blank line;
                                    // for example "Station" and "Song" give "Station", an empty
                                    // line, then "Song".
                                    trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + info.getSongTitle();
                                } else {
                                    trackInfoTitle = item.getTitle();
                                }
                                // A non-zero status reads as online. The following lines are
                                // current/unique listeners, peak, max and bitrate, each on its own
                                // line.
                                trackInfoShoutcast =
                                        ((info.getStatus() != 0 ? getString(R.string.metadata_status_online) :
                                                getString(R.string.metadata_status_offline))) +
                                                lineSeparator +
                                                getString(R.string.metadata_current_listeners,
                                                        info.getCurrentListeners(), info.getUniqueListeners()) +
                                                lineSeparator +
                                                getString(R.string.metadata_peak_listeners, info.getPeakListeners()) +
                                                lineSeparator +
                                                getString(R.string.metadata_max_listeners, info.getMaxListeners()) +
                                                lineSeparator +
                                                getString(R.string.metadata_bitrate, info.getBitrate());
                            } else {
                                trackInfoTitle = item.getTitle();
                                trackInfoShoutcast = "";
                            }
                            // Streams have no ID3 fields, so those sections are emptied. The
                            // description comes from the item, the scroll starts at the top, and
                            // dialog 2 opens.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.getDescription();
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            trackInfoTask = null;
                            showDialog (2);
                        }
                    };

                    ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                    trackInfoTask = task;
                    task.execute(item.getUri());
                }

                // The track is a local audio file.
                // Does it have ID3 metadata?
                else {
                    pendingTrackItem = item;
                    final MetadataListener listener = new MetadataListener() {
                        @Override
                        public void onMetadata(TrackMetadata trackMetadata) {
                            removeDialog(3);
                            pendingTrackItem = null;
                            trackInfoTitle = item.getTitle();
                            // Without metadata, the artist, album and year sections are hidden and
                            // only the title and description remain.
                            if (trackMetadata != null) {
                                trackInfoArtist = trackMetadata.getArtist();
                                trackInfoAlbum = trackMetadata.getAlbum();
                                trackInfoYear = trackMetadata.getYear();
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
                            showDialog (2);
                        }
                    };

                    // Does it have a local asset URI?
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        trackInfoTask = task;
                        AssetFileDescriptor audioAsset = null;
                        try {
                            String path = item.getUri();
                            String folder = playlist != null ? playlist.getFolder() : null;
                            // Assets are opened relative to the playlist folder when it is
                            // non-empty; for example folder "radio" and URI "a.mp3" open
                            // "radio/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            audioAsset = getAssets().openFd(path);
                            task.execute(audioAsset);
                        } catch (IOException io) {
                            io.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            // If the asset cannot be opened, dialog 2 still appears with the title
                            // and description only. This is posted so it runs after
                            // onPrepareDialog returns.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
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
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        // Items that are not assets are read from their URI by RemoteTrackInfoTask
                        // with the same listener.
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.getUri());
                    }
                }
            }
            else if (handler != null) {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed and the failure is reported; posting keeps this outside onPrepareDialog.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog (3);
                        Toast.makeText(Radio127952.this,
                                R.string.unable_to_get_track_info,
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPhoneDevice() {
        // A device counts as a phone unless telephony reports PHONE_TYPE_NONE; a missing
        // TelephonyManager also counts as a phone.
        boolean isPhone = true;

        TelephonyManager telephony = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephony != null) {
            if (telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                isPhone = false;
            }
        }

        return (isPhone);
    }

    /**
     * Hands a track to SetRingtoneService only when external storage is mounted, a playlist
     * exists, the index is valid, the track is not a live stream, and a ringtone is not being set
     * on a device without telephony. Each failed check shows its own toast.
     */
    private void setAsSound(int position, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(position) ?
                        playlist.getItem(position) : null);
                if (item != null) {
                    if (item.getSource().isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneDevice() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                        Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.BrideFen.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.BrideFen.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        intent.putExtra("com.BrideFen.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.BrideFen.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.BrideFen.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to display names. Any other value throws
     * IllegalArgumentException; the callers here pass only those three constants.
     */
    private String getSoundTypeName(int soundType) {
        String soundTypeString;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeString = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeString = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                soundTypeString = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return (soundTypeString);
    }

    /**
     * Builds the plain-text share message. While the service is active it uses the now-playing
     * text plus a shareable stream URI. Otherwise it uses the local playlist's current item, and
     * with neither it falls back to the app title.
     */
    private Intent buildShareIntent() {
        String nowPlayingText = "";

        if (audioService != null && audioService.isActive()) {
            String trackTitle = audioService.getNowPlayingText();
            // Empty text and the no_track placeholder are not shared. For example a title "Song"
            // with a shareable URI gives the listening_to text for "Song", a space, then the URI.
            if ((trackTitle != null) && (trackTitle.length() > 0) &&
                    !trackTitle.equals(getString(R.string.no_track))) {
                nowPlayingText = getString(R.string.listening_to, trackTitle);
            }

            AudioItem streamItem = audioService.getCurrentItem();
            if (streamItem != null && streamItem.isUriShareable()) {
                if (nowPlayingText.length() > 0) {
                    nowPlayingText += " ";
                }
                nowPlayingText += streamItem.getUri();
            }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1){
            AudioItem audioItem = playlist.getCurrentItem();
            nowPlayingText = buildNowPlayingText(audioItem);
        }

        // Fall back to the app if needed.
        if (nowPlayingText.length() == 0) {
            nowPlayingText = getString(R.string.listening_to,
                    ActionBarHelper.getAppTitle(this, themeId));
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

        return (shareIntent);
    }

    /**
     * Formats an item as its title followed by whichever of artist, album and year are present, in
     * parentheses and separated by ", ", then a space and the URI when it is shareable. For
     * example title "Song", artist "A", year "1999" gives "Song (A, 1999)". Without a title the
     * URI is used; a null item gives an empty title. The result is always wrapped in listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackTitle = "";
        if (item != null) {
            trackTitle = item.getTitle();
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackArtist = item.getArtist();
                String trackAlbum = item.getAlbum();
                String trackYear = item.getYear();
                boolean hasArtist = (trackArtist != null && trackArtist.length() > 0) ?
                        true : false;
                boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0) ?
                        true : false;
                boolean hasYear = (trackYear != null && trackYear.length() > 0) ?
                        true : false;
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += trackArtist;
                        if (hasAlbum) {
                            trackTitle += ", " + trackAlbum;
                        }
                        if (hasYear) {
                            trackTitle += ", " + trackYear;
                        }
                    } else if (hasAlbum) {
                        trackTitle += trackAlbum;
                        if (hasYear) {
                            trackTitle += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        trackTitle += trackYear;
                    }
                    trackTitle += ")";
                }

                if (item.isUriShareable()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.getUri();
                }
            }
            else {
                String audioUri = item.getUri();
                if (audioUri != null && audioUri.length() > 0) {
                    trackTitle = item.getUri();
                }
                else {
                    trackTitle = "";
                }
            }
        }

        return (getString(R.string.listening_to, trackTitle));
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service takes this playlist before the play intent names an index in it,
                    // so the index refers to the right list.
                    audioService.setPlaylist(playlist);
                    audioService.refreshPlaylist();
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    intent.putExtra("com.BrideFen.extra.TRACK_INDEX", playlist != null ?
                            playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.BrideFen.extra.PLAYER_TYPE", 3);
                    startService(intent);
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // When the service is not playing this list, the buttons only move the local
                // cursor and redraw the rows; no playback starts.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle_box) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat_box) {
                // Cycles the saved mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF, reading
                // the preference so the cycle continues across restarts. A missing preference
                // counts as OFF.
                Playlist.RepeatMode mode = Playlist.RepeatMode.valueOf(getSharedPreferences("com.BrideFen.AudioActivity",
                        Context.MODE_PRIVATE).getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,  getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,  getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,  getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        Radio127952 activity;

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this playlist, so updates for another
     * list never touch this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistPlaying() ) {
                if ("com.BrideFen.broadcast.STATE_CHANGED".equals(action)) {
                    String pstate = intent.getStringExtra ("com.BrideFen.extra.STATE");
                    intent.getIntExtra ("com.BrideFen.extra.PLAYER_TYPE", 0);

                    // valueOf throws if the state extra is missing or is not a PlaybackState name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(pstate);
                    switch (state) {
                        // Playing and Preparing stop the blink and keep the time visible.
                        // Preparing also shows the now-playing text and zeroes the bar and clock.
                        // Paused starts the blink. Stopped zeroes everything and clears the title
                        // unless it already shows no_track.
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                            break;

                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        default:
                            break;
                    }
                    // Every state change redraws the rows, since they reflect the current track
                    // and its state.
                    final BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

                else if ("com.BrideFen.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The same position value drives both the seek bar progress and the
                        // formatted time text.
                        int duration = intent.getIntExtra("com.BrideFen.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(duration);
                        setTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        int duration = intent.getIntExtra("com.BrideFen.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(duration));
                    }
                }

                else if ("com.BrideFen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String item = intent.getStringExtra("com.BrideFen.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track string. Non-empty text that arrives while
                    // the service is stopped blanks the title, unless the title currently shows
                    // no_track or has never been set.
                    if (item == null || item.length() == 0) {
                        item = getString(R.string.no_track);
                    }
                    else if (audioService != null &&
                             audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            item = "";
                        }
                    }
                    setTrackTitle(item);
                }

                else if ("com.BrideFen.broadcast.TRACK_CHANGED".equals(action)) {
                }

                else if ("com.BrideFen.broadcast.ERROR".equals(action)) {
                    // Errors replace the title line and are not shown in a dialog.
                    String error = intent.getStringExtra("com.BrideFen.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache entries with the playlist and the player. It marks
     * downloaded entries not downloaded when their file is gone, queues downloads when
     * auto-download is on, and moves play status to the current item. It returns whether anything
     * changed, and onPostExecute redraws the list only then.
     */
    final class CacheRefreshTask extends AsyncTask {

        Radio127952 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean autoFlush = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlaylistPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When this playlist is not the service's, the current item is taken as
                    // AudioItem.empty() instead of the service's item.
                    AudioItem item = (isPlaylistPlaying ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty());

                    int listCount = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on every pass, so onStop's cancel ends it early.
                    for (int index = 0; index < listCount && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String trackUrl = audioItem.getUri();
                            boolean isCurrentItem = audioItem.isSameAs(item);
                            if (activity.cacheService.hasItem(trackUrl)) {
                                CacheItem cacheEntry = activity.cacheService.getItem(trackUrl);
                                if (cacheEntry.isDownloaded()) {
                                    boolean isCached = false;
                                    // The file is checked only when caching is enabled. With
                                    // caching disabled, isCached stays false, so every downloaded
                                    // entry is marked not downloaded and changed becomes true.
                                    if (autoFlush && activity.cacheService != null &&
                                            trackUrl != null && trackUrl.length() > 0) {
                                        File file = new File(activity.cacheService.getFilePath(trackUrl));
                                        isCached = file.exists();
                                    }
                                    if (!isCached) {
                                        activity.cacheService.setDownloaded(trackUrl, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheEntry.getState();
                                // With auto-download on, queued entries for downloadable, non-live
                                // items are started without autoplay.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.getSource().isLiveStream()) {
                                        activity.cacheService.downloadFile(audioItem.getUri(), false, false);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING entry that is not the service's
                                    // current track is set to STOPPED.
                                    if (!isPlaylistPlaying || !isCurrentItem) {
                                        activity.cacheService.setStatus (trackUrl, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current item gets STREAMING or PLAYING according to
                            // the service, or PAUSED when paused. A stopped item keeps its status.
                            if (isPlaylistPlaying && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus (trackUrl, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        activity.cacheService.setStatus (trackUrl, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }

                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus (trackUrl, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a connected audio service, only the missing-file check runs.
                    int listCount = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < listCount && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String trackUrl = audioItem.getUri();
                            if (activity.cacheService.hasItem(trackUrl) &&
                                    activity.cacheService.getItem(trackUrl).isDownloaded()) {
                                boolean isCached = false;
                                if (autoFlush && activity.cacheService != null &&
                                        trackUrl != null && trackUrl.length() > 0) {
                                    File file = new File(activity.cacheService.getFilePath(trackUrl));
                                    isCached = file.exists();
                                }
                                if (!isCached) {
                                    activity.cacheService.setDownloaded(trackUrl, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else {
                if (activity.playlist != null) {
                    AudioCacheService svc = activity.cacheService;
                }
                changed = false;
            }
            return (new Boolean(changed));
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute (Object result) {
            // The list is redrawn only when the task finished normally and reported a change.
            Boolean changed = (Boolean)result;
            if (!isCancelled()) {
                if (changed) {
                    BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Installs playlists produced by the manager service. LOADED and EXPANDED both replace the
     * local playlist, reset repeat to OFF, apply the saved shuffle mode, sync it with the service
     * and refresh the list. LOADED also saves it, and NOT_LOADED starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.BrideFen.Radio127952.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or its playlist matches the old local one, and false with no service. Because it
                // is false whenever the service is null, audioService is non-null in the later
                // isPlaying branch.
                final boolean isPlaying = ((audioService != null) ?
                        ((audioService.getPlaylist() != null) ? audioService.getPlaylist().matches(playlist) : true) : false);
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Radio127952_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Radio127952.this.playlist = loaded;
                    Radio127952.this.playlist.setRepeatMode(repeatMode);
                    Radio127952.this.playlist.setShuffleMode(shuffleMode);
                    syncServicePlaylist(Radio127952.this.playlist);

                    refreshListAdapter(getListView());
                    // Update the playlist status.
                    savePlaylist ();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.refreshPlaylist();
                    }

                    updatePlaybackUi();
                    // If the service is paused on this list, the time starts blinking as it would
                    // after a pause broadcast.
                    if (audioService != null && isPlaylistPlaying() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            }

            else if ("com.BrideFen.Radio127952.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Start expanding a fresh playlist.
                expandPlaylist();
            }

            else if ("com.BrideFen.Radio127952.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same check as for LOADED. The expanded list is installed without being saved
                // here, since the expand request already asked the manager to save afterwards.
                final boolean isPlaying = ((audioService != null) ?
                        ((audioService.getPlaylist() != null) ? audioService.getPlaylist().matches(playlist) : true) : false);
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Radio127952_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Radio127952.this.playlist = expanded;
                    Radio127952.this.playlist.setRepeatMode(repeatMode);
                    Radio127952.this.playlist.setShuffleMode(shuffleMode);
                    syncServicePlaylist(Radio127952.this.playlist);

                    refreshListAdapter(getListView());

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.refreshPlaylist();
                    }
                }

                // The spinner is hidden even if no playlist was delivered.
                hideRefreshProgress();
            }
            else if ("com.BrideFen.Radio127952.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.BrideFen.Radio127952.PlaylistManager.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.BrideFen.PlaylistManager.extra.STATUS");
                if (error != null) {
                    // valueOf throws if the status extra is not a PlaylistStatus name. Only
                    // ERROR_EXPANDING has an effect, which is to hide the spinner.
                    final PlaylistStatus status = PlaylistStatus.valueOf(error);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Update the playlist status.
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands a new playlist to the audio service, keeping its current track where the lists match.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service has no playlist, the new one is handed over directly. If the service's
        // playlist differs from this.playlist and does not match the new one, the method returns
        // and the service keeps its list.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                // Playlist.reset() runs before the comparison whenever the service already holds a
                // playlist.
                Playlist.reset();
                if (!current.isEqualTo(playlist)) {
                    if (!current.matches(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // When the service list has no current index, or its item at that index is not
                    // the service's current item, the current item is looked up in the new list by
                    // identity and then by URI. For example, if the service's current item sits at
                    // index 7 of the new list, 7 becomes the new current index.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.getUri());
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, so its rows show the same
                // playing, paused or stopped status.
                newPlaylist.setState(audioService.getState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.refreshPlaylist();
        }
    }

    /**
     * Asks the manager to load the saved JSON copy if it is younger than maxAge milliseconds. The
     * answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylist(final long maxAge) {
        Intent svcIntent = new Intent("com.BrideFen.Radio127952.PlaylistManager.action.LOAD",
                null,
                this,
                Radio127952_PlaylistManager.class);
        svcIntent.putExtra("com.BrideFen.PlaylistManager.extra.FILENAME", "Radio127952_playlist.json");
        svcIntent.putExtra("com.BrideFen.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(svcIntent);
    }

    private void savePlaylist() {
        Intent svcIntent = new Intent("com.BrideFen.Radio127952.PlaylistManager.action.SAVE",
                null,
                this,
                Radio127952_PlaylistManager.class);
        svcIntent.putExtra("com.BrideFen.PlaylistManager.extra.FILENAME", "Radio127952_playlist.json");
        // The playlist is put in the manager's static slot before the SAVE request is started.
        Radio127952_PlaylistManager.setCurrentPlaylist(playlist);
        startService(svcIntent);
    }

    // Shows the refresh spinner now, or once the action item exists.
    private void showRefreshProgress() {
        // Once the spinner is really shown, the deferred request is cleared, so
        // onCreateOptionsMenu does not apply it twice.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        // Cleared even without a menu item, so a deferred spinner does not appear after the work
        // has finished.
        startProgressWhenReady = false;
    }

    // Updates the title, time and buttons while this playlist is playing.
    private void updatePlaybackUi() {
        if (audioService != null && isPlaylistPlaying()) {
            // The title is written only when the title view has not been looked up yet or was
            // cleared by onStop or playItem. A position of -1 shows 0:00. While playing,
            // timeUpdater is scheduled one second later to keep the clock moving.
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(timeUpdater, 1000L);
                }
            }
            else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // Shows the pause button while this playlist is playing, else the play button.
    private void updatePlayPauseButtons (boolean show) {
        // True means playing: the play button is hidden and the pause button shown. For example
        // show=true while this list is playing gives play GONE and pause VISIBLE. Any other case
        // gives the reverse.
        boolean showPlay = (show && isPlaylistPlaying());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Empty text is ignored. The single toast is created on first use and only has its text
     * replaced afterwards.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(text);
                statusToast.show();
            }
        }
    }

    private void setTimeText(String text) {
        // The view is looked up once and reused; the text is dropped if the layout has no time
        // view.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle (String text) {
        // The text is stored before the view lookup, so it survives into the saved state even when
        // no title view exists.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * On connect it stores the service, refreshes the controls and blinks if the service is paused
     * on this list. It then reconciles playlists: if the service holds a non-empty list that
     * isSameAs the local one, that service instance is adopted; if the service has none or an
     * empty one, the local list is handed over. A different non-empty list is left alone.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public final void onServiceConnected (ComponentName className, IBinder binder) {

            // Get the audio service.
            audioService = (AudioService) ((ServiceBinder)binder).getService();
            serviceBound = true;

            updatePlaybackUi();

            // Blink the time while playback is paused.
            if (audioService != null && isPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTask != null) {
                        blinkTask.start();
                    }
                }
            }

            // Hand our playlist to the service, or take over the service's one.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Adopting the service's instance means later cursor changes by either
                        // side are seen by both, and the adapter is pointed at the same object.
                        playlist = servicePlaylist;
                        audioService.refreshPlaylist();
                        audioService.setAutoPlay(false);

                        // Refresh the playlist adapter.
                        final PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.refreshPlaylist();
                    audioService.setAutoPlay(false);
                }
                // On a fresh start the first track is played once both a playlist and the service
                // are present, if the service is stopped or paused on a different list.
                if (needsInitialSync) {
                    boolean inSync = playlist.matches(audioService.getPlaylist());
                    if ((audioService.isStopped()) || (audioService.isPaused() && !inSync)) {
                        playItem(0);
                    }
                    needsInitialSync = false;
                }
            }
        }

        public final void onServiceDisconnected (ComponentName className) {
            // Only the bound flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // On connect it stores the cache service and selects this screen's cache data file.
        public final void onServiceConnected (ComponentName className, IBinder binder) {

            // Get the audio cache service.
            cacheService = (AudioCacheService) ((ServiceBinder)binder).getService();
            cacheBound = true;
            cacheService.selectFile("Radio127952_cache.dat");
        }

        public final void onServiceDisconnected (ComponentName className) {
            cacheBound = false;
            playlistLoadTask = null;
        }
    };

    /**
     * Each tick toggles the time view between visible and invisible. BlinkTimer is started on
     * pause and stopped on play, prepare or stop, and those callers make the view visible again.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Reads the service position, updates the seek bar when present and the time text, and posts
     * itself again 1000 ms later while the service is playing. A position of -1 shows 0:00. The
     * chain ends on the first tick after playback stops.
     */
    private Runnable timeUpdater = new Runnable() {
        public void run() {
            final AudioService svc = audioService;
            if (svc != null) {
                if (seekBar != null) {
                    int sec = svc.getPosition();
                    if (sec != -1) {
                        seekBar.setProgress(sec);
                        setTimeText(TimeFormatter.format(sec));
                    } else {
                        seekBar.setProgress(sec);
                        setTimeText("0:00");
                    }
                    if (svc.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int sec = svc.getPosition();
                    if (sec != -1) {
                        setTimeText(TimeFormatter.format(sec));
                    } else {
                        setTimeText("0:00");
                    }
                    if (svc.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
}
