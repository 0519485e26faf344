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
 * Implements View.OnClickListener so the player buttons wired in onCreate send taps to onClick,
 * which dispatches on the view id.
 */
public class Radio127958 extends SherlockListActivity implements View.OnClickListener {
    
    
    private static boolean autoPlayEnabled = true;
    /**
     * Resolves the action bar settings used by this activity.
     */
    private static ActionBarHelper.ThemeResolver actionBarHelper = new ActionBarHelper.ThemeResolver();
    /**
     * -1 means the theme id has not been resolved yet; onCreate asks ActionBarHelper.getThemeId
     * only while the field still holds -1, and onStart, the share text and the action bar setup
     * all reuse the resolved value.
     */
    int actionBarTheme = -1;
    
    /**
     * Non-null only between registration in onStart and unregistration in onStop; the null check
     * in onStart keeps a second onStart from registering another receiver while one is still live.
     */
    private PlaylistManagerReceiver playlistReceiver;
    
    
    /**
     * Follows the same register-in-onStart, unregister-and-null-in-onStop rule as the playlist
     * receiver, so each onStart/onStop pair registers it exactly once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Overwritten in onStart from PodcastPreferences.getDefaultPlayMode; the bind and play intents
     * send their own fixed player type extra rather than this field.
     */
    private PlayerType playerType = PlayerType.STREAM;
    
    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts, and
     * unregistered and nulled in onStop like the other receivers.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Created on first use by showToast and then reused, so a quick series of shuffle or repeat
     * toggles replaces the text of one toast instead of queueing several.
     */
    private Toast statusToast = null;
    /**
     * Turns true in onServiceConnected and false in onServiceDisconnected or onStop; together with
     * bindRequested it decides whether onStart or playTrack must call bindService.
     */
    private boolean serviceBound = false;
    /**
     * Set just before bindService and cleared in onStop, it covers the gap before
     * onServiceConnected arrives so a repeated onStart does not issue a second bind.
     */
    private boolean bindRequested = false;
    /**
     * These flags gate both which context-menu entries onCreateContextMenu adds and whether
     * onContextItemSelected acts on them; with the values set here only the Share entry, plus
     * Track info, is offered.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item from the inflated menu instead of
     * attaching a ShareActionProvider to it.
     */
    private boolean shareProviderEnabled = false;
    /**
     * Cancelled with interruption and cleared in onStop, so a background pass over the cache
     * records does not outlive the started state.
     */
    private CacheSyncTask cacheSyncTask;
    
    /** Whether the blinking time text is currently shown. */
    private boolean blinkVisible = false;
    /**
     * Constructed with the thread that creates the activity, so runnables posted from
     * onPrepareDialog run on the UI thread after the current dialog callback has returned.
     */
    private final Handler mainHandler = new Handler();
    
    
    /**
     * Inflated once in onCreateDialog for the track-info dialog; onPrepareDialog fills its fields
     * and onSaveInstanceState reads its scroll view's offset.
     */
    private View trackInfoView;
    /**
     * True while the track-info dialog is meant to be open; it is saved and restored with the
     * bundle, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the track-info description, saved on rotation and reapplied by
     * onPrepareDialog; fresh fetches reset it to 0.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo text fields are the dialog's content; each is stored under its own bundle key
     * so the dialog can be refilled after recreation without fetching again.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;	
    /**
     * The item whose information is being fetched; non-null while the progress dialog is up, and
     * saved as GettingTrackInfo so onCreate can tell a fetch was cut short.
     */
    AudioItem pendingAudioItem;
    /**
     * The running fetch task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it; the task callbacks clear it when they finish.
     */
    TrackInfoTask trackInfoTask;
    
    
    
    /**
     * True only when onCreate ran without saved state; the first of refreshListAdapter or
     * onServiceConnected that sees both playlist and service clears it, so the automatic start of
     * track 0 happens at most once per fresh launch.
     */
    private boolean initialLoad;
    
    /**
     * Set true when the framework asks to retain state across a configuration change and reset to
     * false in the next onPause.
     */
    private boolean retainingConfiguration;
    
    /**
     * List scroll state taken in onSaveInstanceState or onRestoreInstanceState and applied once in
     * onResume, then dropped so a later resume does not jump back.
     */
    private Parcelable listStateParcelable;
    
    
    /**
     * Holds the refresh menu item only when the menu kept it; while it is null the refresh spinner
     * cannot be shown, so showRefreshProgress records the request in startProgressWhenReady
     * instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
     * expandable and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a spinner request made before the options menu existed; onCreateOptionsMenu
     * replays it, and it is saved with the bundle so the spinner reappears after rotation.
     */
    private boolean startProgressWhenReady;

    /**
     * The playlist this activity displays; it may be replaced by the manager's loaded or expanded
     * playlist, or by the service's own instance when the two are the same.
     */
    private Playlist playlist;
    /**
     * True when the resource track lists must be expanded by the playlist manager; then the
     * playlist arrives asynchronously, is reloaded on restart and is saved on stop.
     */
    private boolean playlistExpandable;
    
    /**
     * Inflates the player controls, wires the buttons and action bar, restores the saved
     * track-info and status state, and starts or resumes obtaining the playlist; binding to the
     * service waits until onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be set first, because every findViewById call below searches it.
        setContentView(R.layout.audio_list);
        
        
        
        /* Inflate the ViewStub for the radio player controls,
         * then change the text color. */
        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        
        // Without a music_controls stub in the layout no player controls are inflated, and the
        // later lookups for buttons return null, which each step below tolerates.
        if (stub != null) {

            /* Set the layout for the type of player controls we want. */
            stub.setLayoutResource(R.layout.radio_controls);
            
            // With View.NO_ID the inflated controls keep the root id from their own layout.
            stub.setInflatedId(View.NO_ID);
            
            /* Inflate the controls. */
            final View inflated = stub.inflate();
            
            /* Change text color for track title. */
            if (inflated == null) {
                // If inflation produced nothing, the stub is hidden so it takes no space in the
                // layout.
                stub.setVisibility(View.GONE);
            }
            else {
                final TextView trackTitle = (TextView)inflated.findViewById(R.id.track_title);
                if (trackTitle != null) {
                    try {
                        // ColorParser signals a bad color string with IllegalArgumentException;
                        // the empty catch leaves the title in its layout color rather than failing
                        // onCreate.
                        trackTitle.setTextColor(ColorParser.parse("#bebebe"));
                    }
                    catch (IllegalArgumentException e) { }
                }
            }
        }
        
        /* Get the player control buttons. */
        if (playButton == null) {
            // The buttons are cached in fields; the null checks let updatePlayPauseButtons repeat
            // the same lookups later without replacing a view already found.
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
        
        
         
        
        // Resolved once per instance; the value is reused by refreshTheme in onStart and by the
        // share messages that include the app title.
        if (actionBarTheme == -1) {
            actionBarTheme = ActionBarHelper.getThemeId(this);
        }
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The resolver is asked for the "list" settings of this activity before the theme is
            // applied on top of them.
            ActionBarHelper.setupActionBar(
                    actionBar,
                    false, 
                    actionBarHelper.resolve(this, "list"));
            ActionBarHelper.applyTheme(this, actionBar, actionBarTheme);
        }
        
        final ListView listView = getListView();
        // Registering the list makes a long press build the per-track menu in onCreateContextMenu.
        registerForContextMenu(listView);
        
        
        
        /* Restore state information. */
        boolean showTrackInfo = false;
        // Saved state exists only after recreation, such as a rotation; every key read here is
        // written by onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A saved pendingAudioItem means a track-info fetch was still running when the
            // activity went away, so the playlist load below is done with maxAge 0.
            pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null) {
                /* Track info was still being fetched. */
                showTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 when no offset was saved, for example when the dialog was not showing
            // at save time.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            /* Restore text in status bar. */
            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle also stores the text back into statusText and, if the title view
            // exists yet, shows it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        // Only a launch without saved state may auto-start track 0; after rotation playback is
        // left as the service has it.
        initialLoad = (savedInstanceState == null);
        
        /* Load the playlist. */
        final boolean loadingOrExpanding = Radio127958_PlaylistManager.isLoadingOrExpanding(this);
        // If the manager is already loading or expanding, for example after a rotation during a
        // request, no new request is sent; its broadcast will deliver the playlist to the
        // receiver.
        if (!loadingOrExpanding) {
            
            /* Determine if we need to fetch download URLs for the files. */
            playlistExpandable = Playlist.isExpandable(
                    this, 
                    R.array.Radio127958_track_types, 
                    R.array.Radio127958_track_files);
            
            /* If the playlist needs to be "expanded", ask for a saved
             * or fresh playlist. */
            if (playlistExpandable) {
                
                /* Set flag so ActionBar "refresh" icon will be shown. */
                needRefreshAction = true;
                
                /* When restoring the track info dialog, only accept
                 * a saved playlist of any age. */
                final long maxAge;
                // When the track-info dialog is open or was being fetched, maxAge 0 is passed;
                // otherwise 86400000 ms, which is 24 × 60 × 60 × 1000 and so one day.
                if (showingTrackInfo || showTrackInfo) {
                    maxAge = 0;
                }
                else {
                    maxAge = 86400000L;
                }
                // loadPlaylist answers with PLAYLIST_LOADED, which installs the playlist, or
                // PLAYLIST_NOT_LOADED, which makes the receiver call expandPlaylist.
                loadPlaylist(maxAge);
            }
            
            /* If no playlist needs to be expanded, just build the playlist. */
            else {
                // A non-expandable playlist is built here synchronously from the four resource
                // arrays, taking its shuffle mode from preferences with repeat OFF.
                playlist = new Playlist.PlaylistBuilder(this)
                        .setName("Radio127958/radio_playlist_510201_378700_127958")
                        .loadFromResources(
                                this, 
                                R.array.Radio127958_track_files, 
                                R.array.Radio127958_track_titles, 
                                R.array.Radio127958_track_descriptions, 
                                R.array.Radio127958_track_types)
                        .setAdvanceMode(Playlist.AdvanceMode.AUTOMATIC)
                        .setShuffleMode(getPlaybackMode())
                        .setRepeatMode(Playlist.RepeatMode.OFF)
                        .setOwner(getClass().getName())
                        .build();
                
                /* Create a list adapter to show the playlist. */
                refreshListAdapter(listView);
            }
        }
        
        /* Was already loading/expanding... */
        else {
            // With no saved state there are no restored flags, so expandability is computed again
            // here; after recreation the values restored from the bundle are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this, 
                        R.array.Radio127958_track_types, 
                        R.array.Radio127958_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The spinner is shown only while the manager is expanding, not while it is merely
            // loading a saved file.
            if (Radio127958_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
            
            /* NOTE: The actual playlist list adapter
             * will be created when we receive the broadcast message. */
        }
        
        
        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        
        
       
        
        // ActivityTracker receives the content layout here, and each later lifecycle callback
        // reports to it as well.
        ActivityTracker.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
        
        ActivityHelper.init(this);
        
        // The display rotation at creation is recorded into displayRotation; it stays -1 when no
        // display is returned.
        final WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }
    
    
    /**
     * Binds the audio service if needed, registers the three broadcast receivers, and refreshes
     * the player controls from the service's current state.
     */
    @Override
    protected void onStart() {
        super.onStart();
        
        
        ActivityTracker.onStart(this);
        
        
        ActionBarHelper.refreshTheme(getSupportActionBar(), actionBarTheme);

        
        // Re-read on each start so a change to the default play mode made elsewhere is picked up.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        
        /* Bind to AudioService so we can interact with it. */
        if (!serviceBound && !bindRequested) {
            // The flag is set before bindService because onServiceConnected arrives later, and a
            // second onStart in between must not bind again.
            bindRequested = true;

            // The START action intent explicitly targets AudioService, and BIND_AUTO_CREATE makes
            // the binding create the service if it is not running.
            final Intent startIntent = new Intent("com.BrideFen.audio.action.START", null, Radio127958.this, AudioService.class);
            
            /* Send the type of player we want to use over to the service. */
            startIntent.putExtra("com.BrideFen.extra.PLAYER_TYPE", 3);
            
            // Binding, unlike startService, keeps the service tied to this connection; playTrack
            // adds a startService call when it begins playback.
            bindService(
                    startIntent, 
                    audioServiceConnection, 
                    Context.BIND_AUTO_CREATE);
        }
        
        /* Setup a receiver that will let us know when the audio service
         * needs to tell us something (such as a state change or error). */
        if (audioServiceReceiver == null) {
            // Subscribes to the five service broadcasts that AudioServiceReceiver handles: state,
            // now-playing text, position, track change and error.
            final IntentFilter filter = new IntentFilter("com.BrideFen.broadcast.STATE_CHANGED");
            filter.addAction("com.BrideFen.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.BrideFen.broadcast.POSITION_CHANGED");
            filter.addAction("com.BrideFen.broadcast.TRACK_CHANGED");
            filter.addAction("com.BrideFen.broadcast.ERROR");

            filter.addCategory("android.intent.category.DEFAULT");
            
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        
        if (ringtoneReceiver == null) {
            // The ringtone service reports through these two actions after setAsRingtone starts
            // it.
            final IntentFilter filter = new IntentFilter("com.BrideFen.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.BrideFen.SetRingtoneService.ERROR");

            filter.addCategory("android.intent.category.DEFAULT");
            
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        
        /* Receiver for playlist loading/expanding/saving/etc. */
        if (playlistReceiver == null) {
            // Subscribes to each playlist manager result, including PLAYLIST_SAVED, which the
            // receiver accepts without any action.
            final IntentFilter filter = new IntentFilter("com.BrideFen.Radio127958.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.BrideFen.Radio127958.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.BrideFen.Radio127958.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.BrideFen.Radio127958.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.BrideFen.Radio127958.PlaylistManager.broadcast.ERROR");
            
            filter.addCategory("android.intent.category.DEFAULT");
            
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        
        /* Set up the UI shown by the player controls. */
        updateNowPlaying();
    }
    
    
    /**
     * On return from stopped, an expandable playlist is fetched again: expanded afresh if the
     * manager's last status was EXPANDED, or reloaded from the saved file if it is under one day
     * old when the status was SAVED; any other status leaves the current list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        
        /* If we need to update the playlist... */
        if (playlistExpandable) {
            
            ActivityTracker.onRestart();
            
            final PlaylistStatus status = Radio127958_PlaylistManager.getStatus(this);
            
            /* If it was expanded, expand it again. */
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            
            /* Otherwise, just load the previously saved file. */
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }
    
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // The scroll state is applied once and then dropped, so later resumes keep wherever the
        // user has scrolled to.
        if (listStateParcelable != null) {
            getListView().onRestoreInstanceState(listStateParcelable);
            listStateParcelable = null;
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
        
        // Writes the scroll position and playlist state to preferences on every pause, which
        // refreshListAdapter reads back when it next rebuilds the list.
        savePlaybackPosition();
        
        // Clears the flag set by onRetainNonConfigurationInstance for the next cycle.
        retainingConfiguration = false;
    }
    
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    
    @Override
    protected void onStop() {
        super.onStop();
        
        // The playlist is saved on stop unless the manager is already saving or expanding; an
        // expansion saves its own result because expandPlaylist asks for SAVE_AFTER_EXPANDING.
        if (playlistExpandable 
                && !Radio127958_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        
        // cancel(true) sets the flag that the task's loops check per item, so the pass ends early.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        
        // Unbinding also resets bindRequested so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        
        // Each receiver is unregistered and nulled, which lets onStart register a new one.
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
        
        // Cached views are forgotten so they are looked up again, and updateNowPlaying reloads the
        // title text because trackTitleView is null.
        trackTitleView = null;
        seekBar = null;
        
        
        /* Stop refresh animation. */
        hideRefreshProgress();
        
        ActivityTracker.onStop(this);
    }
    
    @Override
    protected void onDestroy() {
        
        // Before releasing its own references, cancels any running track-info fetch, drops the
        // pending item and service reference, and detaches the album art drawables.
        ActivityTracker.onDestroy(this);
        
        super.onDestroy();
        
        // A fetch still running at destruction is cancelled and forgotten.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingAudioItem = null;
        
        audioService = null;
        
        // Clearing both drawables detaches the album art view from its images before the reference
        // is dropped.
        if (albumArtView != null) {
            albumArtView.setImageDrawable(null);
            albumArtView.setBackgroundDrawable(null);
            albumArtView = null;
        }
    }
    
    
    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        retainingConfiguration = true;
        return super.onRetainNonConfigurationInstance();
    }
    
    
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        
        // The list state is also kept in the field, so onResume can restore it even when the
        // activity instance is not recreated.
        listStateParcelable = getListView().onSaveInstanceState();
        savedState.putParcelable("listState", listStateParcelable);

        
        // Only an unfinished fetch is saved; onCreate treats its presence as a signal to restore
        // the fetch.
        if (pendingAudioItem != null) {
            savedState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        
        // The scroll offset is saved only while the dialog is showing; otherwise the stored value
        // stays as it was.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // These strings are saved even when null, and onCreate reads them back as null.
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);
        
        savedState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        /* Save the "status" text in the status bar. */
        savedState.putString("StatusText", statusText);
    }
    
    
    /**
     * Keeps the list state for onResume to apply after the adapter has been set up.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        
        // Reads the same key onSaveInstanceState wrote; it is null when the list had no saved
        // state.
        listStateParcelable = savedInstanceState.getParcelable("listState");
    }
    
    
    /**
     * Starts the manager's EXPAND action with an empty playlist that carries only name, modes and
     * owner; the resource ids, filename and save flag travel as extras, and the result is read
     * back from getCurrentPlaylist when PLAYLIST_EXPANDED arrives.
     */
    private void expandPlaylist() {
        
        /* Start PlaylistManager to expand the playlist. */
        final Intent intent = new Intent(
                "com.BrideFen.Radio127958.PlaylistManager.action.EXPAND", 
                null, 
                getApplicationContext(), 
                Radio127958_PlaylistManager.class);
        
        // Uses the same name, advance, shuffle, repeat and owner settings as the non-expandable
        // build in onCreate.
        final Playlist newPlaylist = new Playlist.PlaylistBuilder(this)
                .setName("Radio127958/radio_playlist_510201_378700_127958")
                .setAdvanceMode(Playlist.AdvanceMode.AUTOMATIC)
                .setShuffleMode(getPlaybackMode())
                .setRepeatMode(Playlist.RepeatMode.OFF)
                .setOwner(getClass().getName())
                .build();
        // When the builder returns no playlist, the user is told and the list is shown with
        // whatever playlist the field already holds.
        if (newPlaylist != null) {
            // The playlist is handed to the manager through a static setter before the intent is
            // sent, so it is in place when the service starts.
            Radio127958_PlaylistManager.setCurrentPlaylist(newPlaylist);
            
            intent.putExtra("com.BrideFen.PlaylistManager.extra.FILES_RES_ID", R.array.Radio127958_track_files);
            intent.putExtra("com.BrideFen.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio127958_track_titles);
            intent.putExtra("com.BrideFen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio127958_track_descriptions);
            intent.putExtra("com.BrideFen.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio127958_track_types);
            intent.putExtra("com.BrideFen.PlaylistManager.extra.FILENAME", "Radio127958_playlist.json");
            // Asking the manager to save after expanding is why onStop skips its own save while an
            // expansion is running.
            intent.putExtra("com.BrideFen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            
            startService(intent);
            
            /* Show refresh action item while updating playlist. */
            showRefreshProgress();
        }
        else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            
            /* Create a list adapter to show the playlist. */
            refreshListAdapter(getListView());

        }
    }
    
    
    /**
     * Creates the adapter on the first call and only repoints it later, restores the saved scroll
     * position, and on a fresh launch may start track 0 once the service is known.
     */
    private void refreshListAdapter(ListView listView) {

        if (listView != null) {
            
            /* Create a list adapter to show the playlist. */
            if (getListAdapter() == null) {
                // The adapter is created once per activity instance; later playlists replace its
                // data through setPlaylist.
                final PlaylistAdapter adapter = new PlaylistAdapter(
                        this, 
                        playlist, 
                        R.layout.audio_list_row_radio127958);
                setListAdapter(adapter);
            }
            
            /* Make sure the adapter points to the current playlist. */
            else {
                final PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            
            /* Restore list scroll position. */
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // Both values default to 0, so with nothing saved the list starts at the top;
                // values come from savePlaybackPosition.
                final int listIndex = prefs.getInt("listIndex", 0);
                final int listTop = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }
            
            /* If we're starting fresh, start playing the first track. */
            if (initialLoad
                    && playlist != null
                    && audioService != null) {
                
                // Compares with the service's playlist before deciding whether to start playback.
                final boolean currentPlaylistMatches = playlist.matches(audioService.getPlaylist());
                // Track 0 starts only if the service is stopped, or paused on a different
                // playlist; a service paused on this same playlist stays paused.
                if (audioService.isStopped()
                        || (audioService.isPaused() && !currentPlaylistMatches)) {
                    playTrack(0);
                }
                
                // Cleared inside the check, so a missing playlist or service leaves the auto-start
                // possible for onServiceConnected.
                initialLoad = false;
            }
        }
    }
    
    
    /**
     * Points the playlist at index, hands it to the service, and sends the play action with that
     * index; if the service is not bound yet, the same intent is used to bind.
     */
    private void playTrack(int index) {
        
        // Setting the index first makes the playlist handed to the service already point at the
        // chosen track.
        if (playlist != null) {
            
            /* Set the playlist to start at the specified track. */
            playlist.setCurrentIndex(index);
        }
        
        /* Get the item at the specified index. */
        AudioItem item = (AudioItem)getListAdapter().getItem(index);
        // Nothing happens when the adapter has no item at that position or the service is not
        // connected yet.
        if (item != null && audioService != null) {
            
            // The service is given this activity's playlist and told to refresh before the play
            // intent names the track index.
            audioService.setPlaylist(playlist);
            
            audioService.refreshPlaylist();
            
            audioService.setAutoPlay(false);

            /* Create an intent to tell the service to play the selected track. */
            final Intent playIntent = new Intent(
                    audioService.getPlayAction(), 
                    null, 
                    this, 
                    audioService.getClass());
            
            // The index goes to the service as an extra and is read there, independently of the
            // playlist's own current index.
            playIntent.putExtra("com.BrideFen.extra.TRACK_INDEX", index);
            
            /* Call startService() so the service won't auto-stop when we unbind. */
            startService(playIntent);
            
            
            /* Forget the track title view so it is looked up again. */
            trackTitleView = null;
            
            /* Bind to the AudioService (if not already bound). */
            if (!serviceBound) {
                // If the service is not bound, binding with the play intent connects it, and
                // onServiceConnected refreshes the controls.
                bindRequested = true;
                bindService(
                        playIntent,
                        audioServiceConnection, 
                        Context.BIND_AUTO_CREATE);
            }
            else {
                // When already bound, the controls are refreshed now instead of waiting for a
                // connection callback.
                updateNowPlaying();
            }
        }
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        
        // List positions are shifted by playlistOffset into playlist indices; a negative result is
        // ignored.
        final int index = position + playlistOffset;
        
        if (index >= 0) {
            playTrack(index);
        }
        
        super.onListItemClick(l, v, position, id);
    }
    
    
    /**
     * Applies the mode to the service and the playlist, stores its name under REPEAT_MODE in the
     * AudioActivity preferences, where onClick's repeat toggle reads it back, and shows the
     * message if one was given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
        final SharedPreferences prefs = getSharedPreferences("com.BrideFen.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so a toggle read right after sees the new mode.
                editor.commit();
            }
        }
        
        // The options menu passes null and gets no toast; the indicator toggles pass text and do.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    
    
    /**
     * Applies the mode to this playlist and to the service's playlist, which may be a different
     * object, then stores it under PLAYLIST_MODE for getPlaybackMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.setShuffleMode(mode);
        }
        Playlist p = (audioService == null ? null : audioService.getPlaylist());
        if (p != null) {
            p.setShuffleMode(mode);
        }
        final SharedPreferences prefs = getSharedPreferences("com.BrideFen.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    
    
    /**
     * Chooses the shuffle mode by priority: stored preference, then this playlist's mode, then the
     * service's, and SEQUENTIAL when none is available.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        
        // The stored string must be a ShuffleMode constant name, since valueOf throws for any
        // other text.
        String storedMode = getSharedPreferences("com.BrideFen.AudioActivity", MODE_PRIVATE).getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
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
        return mode;
    }
    
    
    /**
     * Saves where the list is scrolled and, if there is a playlist, its state and current index,
     * into this activity's private preferences.
     */
    private void savePlaybackPosition() {

        /* Save the list scroll & playback positions. */
        final int listIndex = getListView().getFirstVisiblePosition();
        final View rowView = getListView().getChildAt(0);
        // listTop is the first visible row's offset from the top; for example, row 5 scrolled 20
        // px up stores listIndex 5 and listTop -20, and setSelectionFromTop(5, -20) reproduces
        // that view.
        final int listTop = (rowView == null ? 0 : rowView.getTop());
        
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                editor.putInt("listTop", listTop);
                
                if (playlist != null) {
                    editor.putString("playerState", playlist.getState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                
                editor.commit();
            }
        }
    }
    
    /**
     * Inflates the share menu and the default menu, and keeps the share and refresh items only
     * when their flags allow.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        
        /* Inflate the share menu. */
        final MenuInflater inflater = this.getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareProviderEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                final ShareActionProvider shareProvider = 
                    (ShareActionProvider)shareItem.getActionProvider();
                if (shareProvider != null) {
                    shareProvider.setShareHistoryFileName("share_history.xml");
                    // The share intent is built when the menu is created, so it reflects what was
                    // playing at that moment.
                    shareProvider.setShareIntent(buildShareIntent());
                }
            }
        }
        else {
            // Without a provider the share item is removed, so the R.id.share case in
            // onOptionsItemSelected is reached only when the provider is enabled.
            menu.removeItem(R.id.share);
        }
        
        /* Inflate the default items. */
        inflater.inflate(R.menu.default_options_menu, menu);
        
        /* Show/hide the "refresh" item based on whether one is needed. */
        if (needRefreshAction) {
            // Keeping the item lets showRefreshProgress swap a spinner into it.
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is shown now that the item is available.
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        // The base class result decides whether the menu is displayed.
        return super.onCreateOptionsMenu(menu);
    }
    
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Handles the menu actions; the shuffle cases leave handled false, so after applying the mode
     * the item is also offered to ActionBarHelper.handleOptionsItem and super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        boolean handled = false;
        
        switch (item.getItemId()) {
            
        case R.id.stop:
            // Stop is sent as a start-service intent with the service's stop action, and only when
            // the service is connected.
            if (audioService != null) {
                final Intent stopIntent = new Intent(
                        audioService.getStopAction(), 
                        null, 
                        Radio127958.this, 
                        audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
            break;

        case R.id.refresh:
            // The scroll position is saved first so the rebuilt list can return to it after
            // expansion.
            savePlaybackPosition();
            expandPlaylist();
            handled = true;
            break;
    
        case R.id.share:
            final Intent shareIntent = buildShareIntent();
            startActivity(shareIntent);
            handled = true;
            break;
            
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
            
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
            
        case R.id.repeat_mode_off:
            // Repeat changes need a playlist; without one the item falls through to the helpers
            // and super.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        case R.id.goto_current_track:
            // Jumps only when the service plays this playlist and its current index is valid here;
            // the list selection is that index minus playlistOffset, for example index 7 with
            // offset 0 selects row 7. Otherwise a toast says there is no current track.
            if (isCurrentPlaylistPlaying() && playlist.isValidIndex(audioService.getPlaylist().getCurrentIndex())) {
                getListView().setSelection(audioService.getPlaylist().getCurrentIndex() - playlistOffset);
                handled = true;
                break;
            }
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        }
        
        
        // Returns true when this method, the action bar helper or the base class handled the item.
        return handled || ActionBarHelper.handleOptionsItem(this, item) 
            || super.onOptionsItemSelected(item);
    }

    
    
    /**
     * Reconciles the cache service's per-URI records with the playlist on a background thread: it
     * clears the downloaded mark when the file is missing, starts queued downloads and rewrites
     * playing states to mirror the service. The Boolean result tells onPostExecute whether the
     * list must be refreshed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        
        /**
         * Keeps a reference to the enclosing activity so onPostExecute can reach its list adapter.
         */
        Radio127958 radio = Radio127958.this;
        
        
        @Override
        protected final Object doInBackground(Object... params) {
            boolean update = false;
            
            // Nothing is checked without both a playlist and a connected cache service; the result
            // is then false.
            if (playlist != null && audioCacheService != null) {
                
                final boolean keepFiles = CacheSettings.isCacheEnabled();
                final boolean queueDownloads = CacheSettings.isAutoDownloadEnabled();
                
                /* Synchronize statuses. */
                if (audioService != null) {
                    
                    // Only when the service plays this playlist can one of its items be the
                    // current one; otherwise an empty placeholder item stands in so isSameAs has
                    // something to compare.
                    boolean currentPlaylistPlaying = playlist.matches(audioService.getPlaylist());
                    final AudioItem currentItem = (currentPlaylistPlaying ? audioService.getCurrentItem() 
                            : AudioItem.empty());
                    
                    final int size = playlist.size();
                    for (int i = 0; i < size; i++) {
                        
                        // Checked per item, so a cancel from onStop stops the loop at the next
                        // item.
                        if (isCancelled()) {
                            break;
                        }
                        
                        final AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        
                        final String uri = item.getUri();
                        final boolean currentItemMatches = item.isSameAs(currentItem);

                        /* If we already have a record of the file... */
                        if (audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = audioCacheService.getItem(uri);
                            
                            /* Check if the file still exists. */
                            if (cacheItem.isDownloaded()) {
                                // With caching off keepFiles is false, fileExists stays false, and
                                // every record marked downloaded is reset; with caching on only
                                // records whose file is missing on disk are reset.
                                boolean fileExists = false;
                                if (keepFiles) {
                                    if (audioCacheService != null && uri != null && uri.length() > 0) {
                                        File file = new File(audioCacheService.getFilePath(uri));
                                        fileExists = file.exists();
                                    }
                                }
                                if (!fileExists) {
                                    audioCacheService.setDownloaded(uri, false);
                                    update = true;
                                }
                            }
                            
                            /* Start queued downloads, and reset tracks that are
                             * no longer playing. */
                            CacheItem.CacheState state = cacheItem.getState();
                            // Queued downloads start here only when auto-download is enabled, and
                            // never for items that are not downloadable or are live streams.
                            if (queueDownloads
                                    && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.getSource().isLiveStream()) {
                                    audioCacheService.downloadFile(item.getUri(), false, false);
                                }
                                
                            }
                            else if (state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING) {
                                
                                // A record left PLAYING or STREAMING is reset to STOPPED when the
                                // service is not playing this playlist or is on another item.
                                if (!currentPlaylistPlaying || !currentItemMatches) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    update = true;
                                }
                            }
                        }

                        /* Mirror the service's state for the current track. */
                        if (currentPlaylistPlaying && currentItemMatches) {
                            // For the item the service is on, the record is set to STREAMING or
                            // PLAYING while playing, or PAUSED while paused; other states leave it
                            // unchanged.
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    update = true;
                                }
                                else {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    update = true;
                                }
                            }
                            else if (audioService.isPaused()) {
                                audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                update = true;
                            }
                        }
                    } // for()
                }
                else {
                    // Without the audio service only the file-existence check runs, since there is
                    // no playback state to mirror.
                    final int size = playlist.size();
                    for (int i = 0; i < size; i++) {
                        
                        if (isCancelled()) {
                            break;
                        }
                        
                        final AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        
                        final String uri = item.getUri();
                        
                        /* If we already have a record of the file... */
                        if (audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = audioCacheService.getItem(uri);
                            if (cacheItem.isDownloaded()) {
                            
                                boolean fileExists = false;
                                if (keepFiles) {
                                    if (audioCacheService != null && uri != null && uri.length() > 0) {
                                        File file = new File(audioCacheService.getFilePath(uri));
                                        fileExists = file.exists();
                                    }
                                }
                                if (!fileExists) {
                                    audioCacheService.setDownloaded(uri, false);
                                    update = true;
                                }
                            }
                        }
                    }
                }
            }
            
            return new Boolean(update);
        } // doInBackground()
        
        
        @Override
        protected final void onPostExecute(Object result) {
            final Boolean update = (Boolean)result;
            // A cancelled task does not touch the adapter even if records changed.
            if (!isCancelled() && update.booleanValue()) {
                final BaseAdapter adapter = (BaseAdapter)radio.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        
        @Override
        protected final void onCancelled() { }
    }
 

    
    /**
     * The time current text control.
     */
    private TextView timeView;
    
    /**
     * The current seek bar progress to display.
     */
    private SeekBar seekBar;
    
    /**
     * The track title text in the player controls.
     */
    private TextView trackTitleView;
    
    /**
     * The image view showing the album cover.
     */
    private ImageView albumArtView;
    
    /**
     * The play button.
     */
    private ImageButton playButton;
    
    /**
     * The pause button.
     */
    private ImageButton pauseButton;
    
    /**
     * The stop button.
     */
    private ImageButton stopButton;
    
    /**
     * The current "status" text being displayed on the main screen.
     */
    private String statusText;
    
    
    /**
     * The AudioService instance we'll use to control playback.
     */
    private AudioService audioService;
    
    /**
     * Connection to the service binding.
     */
    private final ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Stores the service from the binder, refreshes the controls, restarts the time blink if
        // this playlist is paused, reconciles the service's playlist with this one, and may
        // auto-start track 0 on a fresh launch.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            
            // The binder is expected to be a ServiceBinder whose getService returns an
            // AudioService; any other binder makes the casts fail.
            audioService = (AudioService)((ServiceBinder)service).getService();
            serviceBound = true;
            
            
            /* Set up the UI shown by the player controls. */
            updateNowPlaying();
            
            /* If the service is currently paused... */
            if (audioService != null) {
                // A paused player shows its time blinking, which the state broadcast would
                // otherwise start only on the next change.
                final boolean currentPlaylistPlaying = isCurrentPlaylistPlaying();
                if (currentPlaylistPlaying
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTask != null) {
                        blinkTask.start();
                    }
                }
            }
            
            
            /* Get the playlist currently being played by the service. */
            if (playlist != null 
                    && audioService != null) {
                
                 // If the service already holds a non-empty playlist that isSameAs this one, its
                 // instance is adopted so both sides share one current index and state; a
                 // different non-empty playlist is left untouched.
                 final Playlist otherPlaylist = audioService.getPlaylist();
                 if (otherPlaylist != null
                         && otherPlaylist.size() != 0) {
                     
                     if (playlist.isSameAs(otherPlaylist)) {
                         
                         /* Make sure we're using the right playlist. */
                         playlist = otherPlaylist;
                         audioService.refreshPlaylist();
                         
                         /* Don't resume playing. */
                         audioService.setAutoPlay(false);
                         
                         final PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
                         if (adapter != null) {
                             adapter.setPlaylist(otherPlaylist);
                         }
                     }
                 }
                 else {
                     // A service with no playlist, or an empty one, is given this activity's
                     // playlist without resuming playback.
                     audioService.setPlaylist(playlist);
                     audioService.refreshPlaylist();
                     audioService.setAutoPlay(false);
                 }
                 
                 // This is the second place where the fresh-start auto-play can happen;
                 // refreshListAdapter is the other. Whichever runs first clears initialLoad, so
                 // track 0 is started at most once. Like refreshListAdapter, this path starts it
                 // only when the service is stopped, or paused on some other playlist.
                 if (initialLoad) {
                     if (audioService.isStopped()
                             || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
                         playTrack(0);
                     }
                     initialLoad = false;
                 }
            }
        }
        
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }   
    };
    
    /**
     * The AudioCacheService instance.
     */
    private AudioCacheService audioCacheService;
    
    /**
     * Flag indicates whether we're bound to the audio cache service.
     */
    private boolean cacheServiceBound;
    
    /**
     * Connection to the cache service binding.
     */
    private final ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        // Stores the cache service from the binder and points it at this activity's cache file.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            
            audioCacheService = (AudioCacheService)((ServiceBinder)service).getService();
            cacheServiceBound = true;
            
            // Selects the cache file before the service is used, so record lookups refer to this
            // playlist's entries.
            audioCacheService.selectFile("Radio127958_cache.dat");
        }
        
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Clears the bound flag and drops the listener together when the cache service goes
            // away.
            cacheServiceBound = false;
            playerStateListener = null;
        }   
    };
    
    

    /**
     * Each tick shows timeView if blinkVisible is true and hides it otherwise, then flips the
     * flag; starting from false, the first tick hides the time and the second shows it. BlinkTimer
     * decides how often ticks happen.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeView != null) {
                if (blinkVisible) {
                    timeView.setVisibility(View.VISIBLE);
                }
                else {
                    timeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    
    
    private CacheSession playerStateListener;

    
    
    
    /**
     * Refreshes the title, elapsed time and play/pause buttons from the service, but only when the
     * service is playing this activity's playlist.
     */
    private void updateNowPlaying() {

        // A local copy keeps the same service object for the whole update.
        final AudioService service = audioService;
        
        /* If we're playing this playlist, update the current-time clock. */
        if (service != null && isCurrentPlaylistPlaying()) {
            
            if (service.isActive()) {
                
                // The title is reloaded only when the title view is not cached, which is the case
                // after onStop or playTrack has forgotten it.
                if (trackTitleView == null) {
                    setTrackTitle(service.getNowPlayingText());
                }
                
                final int position = service.getPosition();
        
                // A position of -1 means none is known, shown as 0:00; otherwise TimeFormatter
                // turns the position into text.
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    setTimeText("0:00");
                }
                
                if (service.isPlaying() && timeView != null) {
                    final int delayMillis = 1000;
                    // While playing, progressUpdater is scheduled one second later and then keeps
                    // rescheduling itself as long as playback continues.
                    timeView.postDelayed(progressUpdater, delayMillis);
                }
            }
            else {
              setTimeText("0:00");
            }

            /* Show play/pause buttons in their correct states. */
            updatePlayPauseButtons(service.isPlaying());
        }
    }
    
    
    /**
     * Shows pause and hides play only when playback is running and the service is on this
     * playlist; every other case shows play and hides pause.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        
        final boolean show = (isPlaying && isCurrentPlaylistPlaying());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Updates the controls and list from the audio service's broadcasts, ignoring every action
     * while the service is playing some other playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            
            /* Determine the type of action that was received. */
            final String action = intent.getAction();
            
            
            /* Only react if the playlist this activity is displaying
             * is the one currently being played. */
            final boolean currentPlaylistPlaying = isCurrentPlaylistPlaying();
            if (currentPlaylistPlaying) {
                
                
                if ("com.BrideFen.broadcast.STATE_CHANGED".equals(action)) {
                    
                    final String stateName = intent.getStringExtra("com.BrideFen.extra.STATE");
                    
                    intent.getIntExtra("com.BrideFen.extra.PLAYER_TYPE", 0);
                    
                    // The STATE extra must be the name of a PlaybackState constant for valueOf to
                    // accept it.
                    final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                    
                    // Playing, Preparing and Stopped stop the time blink and make the text
                    // visible. Paused starts the blink.
                    case Playing:
                        // Playing, Preparing and Stopped stop the blink and leave the time
                        // visible; Paused starts it.
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
    
                        if (blinkTask != null
                                && timeView != null) {
                            blinkTask.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;
                         
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                         
                    case Stopped:
                        // The seek bar is looked up lazily here because onStop forgets it.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
    
                        if (blinkTask != null
                                && timeView != null) {
                            blinkTask.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        
                        /* Reset status text. */
                        if (statusText != null 
                                && !statusText.equals(getString(R.string.no_track))) { 
                            // After a stop, the title is blanked unless it already reads no_track.
                            setTrackTitle("");
                        }
                        break;
                    
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
    
                        if (blinkTask != null
                                && timeView != null) {
                            blinkTask.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    
                    // Every state change refreshes the list so each row can reflect the new
                    // playback state.
                    BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                }            
                
                
                else if ("com.BrideFen.broadcast.POSITION_CHANGED".equals(action)) {
                
                    // The SEEK_POSITION extra, 0 if absent, drives the seek bar when there is one
                    // and always updates the time text.
                    if (seekBar != null) {
                        final int seekPosition = intent.getIntExtra("com.BrideFen.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        final String timeText = TimeFormatter.format(seekPosition);
                        setTimeText(timeText);
                    }
                    else {
                        final int seekPosition = intent.getIntExtra("com.BrideFen.extra.SEEK_POSITION", 0);
                        final String timeText = TimeFormatter.format(seekPosition);
                        setTimeText(timeText);
                    }
                }
                
                /* Listen for changes in the now-playing text. */
                else if ("com.BrideFen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                    /* Get the text of the current now-playing track. */
                    String trackTitle = intent.getStringExtra("com.BrideFen.extra.NOW_PLAYING_TEXT");
                    // An empty or missing now-playing text is shown as no_track.
                    if (trackTitle == null || trackTitle.length() == 0) {
                        trackTitle = getString(R.string.no_track);
                    }
                    else {
                        // A non-empty text arriving while the service is stopped is blanked,
                        // unless the title currently shows no_track, so a stale track name is not
                        // shown after stopping.
                        final AudioService service = audioService;
                        if (service != null
                                && service.getState() == AudioService.PlaybackState.Stopped 
                                && statusText != null 
                                && !statusText.equals(getString(R.string.no_track))) { 
                            trackTitle = "";
                        }
                    }
                    setTrackTitle(trackTitle);
                }
                
                /* Show any error messages sent from the service. */
                else if ("com.BrideFen.broadcast.ERROR".equals(action)) {
                    // Error messages from the service replace the track title rather than opening
                    // a dialog.
                    final String message = intent.getStringExtra("com.BrideFen.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }
    
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        
        Radio127958 radio = Radio127958.this;
        
        @Override
        public void onReceive(Context context, Intent intent) {
            /* Cache broadcasts need no handling here. */
        }
    }
    
    
    /* Hands the new playlist to the service, carrying over the service's
     * current track and playback state. */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands the new playlist to the service; when the service's playlist matches it, the
        // service's current track and playback state are carried over first.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                
                // Both callers assign playlist = newPlaylist before calling, so this compares the
                // service's playlist with the new one; a service playlist that neither equals nor
                // matches it makes the method return without giving the service anything.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    
                    /* Find the service's current track in the new playlist. */
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept when it points at the service's current
                    // item; for example, index 3 holding that item gives 3. Otherwise the current
                    // item is found in the new playlist by identity, then by URI, and -1 when
                    // nothing is found.
                    if (serviceIndex == -1 
                            || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
                        final AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            serviceIndex = newPlaylist.indexOf(serviceItem);
                            if (serviceIndex == -1) {
                                
                                /* Determine by filename/uri. */
                                serviceIndex = newPlaylist.indexOfUri(serviceItem.getUri());
                            }
                        }
                        else {
                            serviceIndex = -1;
                        }
                    }
                    // An index not valid in the new playlist leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                
                // The new playlist takes the service's playback state so it reports playing or
                // paused as the service does.
                newPlaylist.setState(audioService.getState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.refreshPlaylist();
        }
    }
    
    
    /**
     * Installs the playlist the manager loaded or expanded, falls back to expansion when loading
     * fails, and turns the refresh spinner off after expansion or its error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            
            final String action = intent.getAction();
            
            if ("com.BrideFen.Radio127958.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                 
                 /* Only pass the playlist on if the service has none
                  * or is playing this one. */
                 boolean updateService = true;
                 // Decided before playlist is replaced, so this compares the service's playlist
                 // with the old one: the service is updated only if it has none or was playing the
                 // playlist shown until now.
                 if (audioService == null
                         || (audioService.getPlaylist() != null
                                 && !audioService.getPlaylist().matches(playlist))) {
                     updateService = false;
                 }
                 
                 // A loaded playlist always gets repeat OFF and the shuffle mode from
                 // getPlaybackMode, whatever the saved file held.
                 final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                 final Playlist.ShuffleMode shuffleMode = getPlaybackMode();
            
                 /* Get the new playlist so we can pass it to the service. */
                 final Playlist loadedPlaylist = Radio127958_PlaylistManager.getCurrentPlaylist();
                 if (loadedPlaylist != null) {

                     // The manager's playlist becomes this activity's, and the list adapter is
                     // repointed at it below.
                     playlist = loadedPlaylist;
                     playlist.setRepeatMode(repeatMode);
                     playlist.setShuffleMode(shuffleMode);

                     syncServicePlaylist(playlist);
                        
                     /* Refresh the list. */
                     refreshListAdapter(getListView());
                     // Saved again right after loading, through the manager's SAVE action.
                     savePlaylist();
                 
                     if (updateService) {
                         audioService.setPlaylist(playlist);
                         audioService.refreshPlaylist();
                     }
    
                     /* Set up the UI shown by the player controls. */
                     updateNowPlaying();
                     
                     // As in onServiceConnected, a paused player of this playlist gets its time
                     // blinking.
                     if (audioService != null
                             && isCurrentPlaylistPlaying()
                             && audioService.getState() == AudioService.PlaybackState.Paused) {
                         if (blinkTask != null) {
                             blinkTask.start();
                         }
                     }
                 }
            }
            
            else if ("com.BrideFen.Radio127958.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                
                // A missing or too-old saved playlist makes the activity expand the resource lists
                // instead.
                expandPlaylist();
            }
            
            
            else if ("com.BrideFen.Radio127958.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                
                 /* Only pass the playlist on if the service has none
                  * or is playing this one. */
                 boolean updateService = true;
                 if (audioService == null
                         || (audioService.getPlaylist() != null
                                 && !audioService.getPlaylist().matches(playlist))) {
                     updateService = false;
                 }
                 
                 final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                 final Playlist.ShuffleMode shuffleMode = getPlaybackMode();
            
                 /* Get the new playlist so we can pass it to the service. */
                 final Playlist expandedPlaylist = Radio127958_PlaylistManager.getCurrentPlaylist();
                 if (expandedPlaylist != null) {

                     playlist = expandedPlaylist;
                     playlist.setRepeatMode(repeatMode);
                     playlist.setShuffleMode(shuffleMode);

                     syncServicePlaylist(playlist);
                     
                     /* Refresh the list. */
                     refreshListAdapter(getListView());
                 
                     if (updateService) {
                         audioService.setPlaylist(playlist);
                         audioService.refreshPlaylist();
                     }
                 }
                 
                 // The spinner is hidden even when the manager returned no playlist.
                 hideRefreshProgress();
            }
            
            
            else if ("com.BrideFen.Radio127958.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            
            else if ("com.BrideFen.Radio127958.PlaylistManager.broadcast.ERROR".equals(action)) {
     
                // The STATUS extra must name a PlaylistStatus; only ERROR_EXPANDING changes the
                // UI, by stopping the spinner.
                final String statusText = intent.getStringExtra(
                        "com.BrideFen.PlaylistManager.extra.STATUS");
                    
                if (statusText != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            /* Ringtone results need no handling here. */
        }
    }
    
    
    /**
     * Ignores null or empty messages; the single cached toast has its text replaced and is shown
     * again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * Runs every second while playing, copying the service position into the seek bar and time
     * text, and stops rescheduling once playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            
            // A local copy keeps one service object for the whole tick.
            final AudioService service = audioService;
            if (service != null) {
                
                /* If we have a seek bar to show current position... */
                if (seekBar != null) {
                    final int position = service.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        final String text = TimeFormatter.format(position);
                        setTimeText(text);
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    
                    /* Post an update in a second. */
                    if (audioService.isPlaying()) {
                        final int delayMillis = 1000;
                        // The next tick is posted on the seek bar, or on timeView below, only
                        // while the service is still playing.
                        seekBar.postDelayed(progressUpdater, delayMillis);
                    }
                }
                
                /* Otherwise only update the time text. */
                else {
                    final int position = service.getPosition();
                    if (position != -1) {
                        final String text = TimeFormatter.format(position);
                        setTimeText(text);
                    }
                    else {
                        setTimeText("0:00");
                    }
                    
                    if (audioService.isPlaying()) {
                        final int delayMillis = 1000;
                        timeView.postDelayed(progressUpdater, delayMillis);
                    }
                }
            }
        }
    };

    
    /**
     * True only with a connected service and a playlist that matches the service's playlist;
     * either missing gives false.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null 
                && playlist != null 
                && playlist.matches(audioService.getPlaylist()));
    }
    
    
    /**
     * Looks the time view up on first use and skips the update when the layout has none.
     */
    private void setTimeText(String text) {
        if (timeView == null) {
            timeView = (TextView)findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }
    

    /**
     * statusText is updated even when no title view exists, so onSaveInstanceState still saves the
     * latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
    
    
    /** Context menu group: set as ringtone. */
    private static final int RINGTONE_CONTEXT_MENU_ITEM = 1;
    
    /** Context menu group: set as notification sound. */
    private static final int NOTIFICATION_CONTEXT_MENU_ITEM = 2;
    
    /** Context menu group: set as alarm sound. */
    private static final int ALARM_CONTEXT_MENU_ITEM = 3;
    
    /** Context menu group: share. */
    private static final int SHARE_CONTEXT_MENU_ITEM = 4;
    
    /** Context menu group: track info. */
    private static final int TRACK_INFO_CONTEXT_MENU_ITEM = 6;
    
    /** Context menu group: queue a download and play it. */
    private static final int QUEUE_DOWNLOAD_CONTEXT_MENU_ITEM = 11;
    
    /** Context menu group: download now. */
    private static final int START_DOWNLOAD_CONTEXT_MENU_ITEM = 12;
    
    /** Context menu group: cancel download. */
    private static final int CANCEL_DOWNLOAD_CONTEXT_MENU_ITEM = 13;
    
    /** Context menu group: play track. */
    private static final int PLAY_TRACK_CONTEXT_MENU_ITEM = 14;
    
    /** Context menu group: play now. */
    private static final int PLAY_NOW_CONTEXT_MENU_ITEM = 15;
    
    /** Context menu group: pause playback. */
    private static final int PAUSE_PLAYBACK_CONTEXT_MENU_ITEM = 16;
    
    /** Context menu group: stop playback. */
    private static final int STOP_PLAYBACK_CONTEXT_MENU_ITEM = 17;
    
    /** Context menu group: stop and clear the current track. */
    private static final int STOP_AND_CLEAR_CONTEXT_MENU_ITEM = 18;
    
    /** Context menu group: delete downloaded file. */
    private static final int DELETE_DOWNLOAD_CONTEXT_MENU_ITEM = 19;
    
    /**
     * Added to list positions to turn them into playlist indices for list clicks and context
     * menus, and subtracted when goto_current_track turns the service's index back into a list
     * row.
     */
    private int playlistOffset;

    /**
     * The group id of each item names the action, and the item id carries the list position, which
     * onContextItemSelected turns back into a playlist index.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        
        super.onCreateContextMenu(menu, v, menuInfo);
        
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        // The index is checked with isValidIndex before any item is read, so taps on rows outside
        // the playlist add no items.
        final int position = info.position + playlistOffset;
        
        /* Get the selected audio item. */
        if (playlist != null && playlist.isValidIndex(position)) {

            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                // The track title becomes the menu header, and Track info is offered only when the
                // playlist returns an item.
                menu.setHeaderTitle(item.getTitle());
                menu.add(
                        TRACK_INFO_CONTEXT_MENU_ITEM, 
                        info.position, 
                        0, 
                        R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
            
            // The ringtone entry additionally needs a phone radio; notification and alarm sounds
            // do not.
            if (ringtoneMenuEnabled && isTelephonyAvailable()) {
                menu.add(
                        RINGTONE_CONTEXT_MENU_ITEM, 
                        info.position, 
                        0, 
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(
                        NOTIFICATION_CONTEXT_MENU_ITEM, 
                        info.position, 
                        0, 
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(
                        ALARM_CONTEXT_MENU_ITEM, 
                        info.position, 
                        0, 
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(
                        SHARE_CONTEXT_MENU_ITEM, 
                        info.position, 
                        0, 
                        R.string.audio_context_menu_share);
            }
        }
    }
    
    
    /**
     * Recovers the playlist index from the item id and dispatches on the group id; each flag is
     * checked again so disabled actions do nothing.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        
        boolean handled = false;
        
        final int menuPosition = item.getItemId();
        // An id of -1 carries no position; such items go straight to the base class.
        if (menuPosition != -1) {
            
            // Item ids hold list positions, so adding playlistOffset gives the playlist index.
            final int position = menuPosition + playlistOffset;

            switch (item.getGroupId()) {
        
            /* Set as ringtone. */
            case RINGTONE_CONTEXT_MENU_ITEM:
                if (ringtoneMenuEnabled) {
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                }
                break;
                
            case NOTIFICATION_CONTEXT_MENU_ITEM:
                if (notificationMenuEnabled) {
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
                
            case ALARM_CONTEXT_MENU_ITEM:
                if (alarmMenuEnabled) {
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                }
                break;
                
            /* Share the audio file. */
            case SHARE_CONTEXT_MENU_ITEM:
                if (shareMenuEnabled) {
                    
                    Intent shareIntent = null;
                    
                    // Shares a text message built from the item's title, artist, album, year and
                    // shareable URI, or falls back to a generic "listening to" line with the app
                    // title.
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            
                            String message = buildShareText(audioItem);
                            if (message.length() == 0) {
                                message = getString(
                                        R.string.listening_to, 
                                        ActionBarHelper.getAppTitle(this, actionBarTheme));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else {
                            Toast.makeText(
                                    this, 
                                    R.string.error_could_not_get_selected_item, 
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

                
            case PAUSE_PLAYBACK_CONTEXT_MENU_ITEM:
                // Pause, stop and stop-and-clear act only when the service plays this playlist and
                // the chosen track is its current one.
                if (audioService != null && playlist != null) {
                    final boolean currentPlaylistPlaying = 
                        (playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position));
                    if (currentPlaylistPlaying) {
                        audioService.refreshPlaylist();
                        audioService.setAutoPlay(false);
                        
                        final Intent intent = new Intent(
                                audioService.getPauseAction(), 
                                null, 
                                this, 
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
                
            case STOP_PLAYBACK_CONTEXT_MENU_ITEM:
                if (audioService != null && playlist != null) {
                    final boolean currentPlaylistPlaying = 
                        (playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position));
                    if (currentPlaylistPlaying) {
                        audioService.refreshPlaylist();
                        audioService.setAutoPlay(false);
                        
                        final Intent intent = new Intent(
                                audioService.getStopAction(), 
                                null, 
                                this, 
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
                
            case STOP_AND_CLEAR_CONTEXT_MENU_ITEM:
                // For the current track, playback position and stored progress are both reset; for
                // another track only the stored progress is reset, and only when the cache service
                // is connected.
                if (audioService != null && playlist != null) {
                    final boolean changed;
                    final boolean currentPlaylistPlaying = 
                        (playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position));
                    if (currentPlaylistPlaying) {
                        audioService.refreshPlaylist();
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        
                        /* Reset the saved progress of the track. */
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getTrackUri(position), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getTrackUri(position), 0);
                        changed = true;
                    }
                    else {
                        changed = false;
                    }
                    
                    // The list is refreshed only when something was reset, so rows can show the
                    // cleared progress.
                    if (changed) {
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
                
            // Both play entries start the chosen track the same way a list click does.
            case PLAY_TRACK_CONTEXT_MENU_ITEM:
                playTrack(position);
                break;
                
            case PLAY_NOW_CONTEXT_MENU_ITEM:
                playTrack(position);
                break;
                
                
            /* Fetch and display track information. */
            case TRACK_INFO_CONTEXT_MENU_ITEM:
                if (playlist != null) {
                    final AudioItem currentItem = playlist.getItem(position);
                    if (currentItem != null) {
                        // The item is set as pending before the dialog is shown, because
                        // onPrepareDialog reads it to start the fetch.
                        pendingAudioItem = currentItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
                
                
            // Queue and start differ only in the last downloadFile argument, and in the AUTOPLAY
            // extra on the fallback intent: true here, false for start. Non-downloadable items and
            // live streams are skipped.
            case QUEUE_DOWNLOAD_CONTEXT_MENU_ITEM:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null
                            && audioItem.isDownloadable()
                            && !audioItem.getSource().isLiveStream()) {
                        
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.getUri(), false, true);
                        }
                        else {
                            // Without a bound cache service the request goes to AudioCacheService
                            // as a DOWNLOAD intent carrying the URI.
                            final Intent downloadIntent = new Intent(
                                    "com.BrideFen.AudioCache.action.DOWNLOAD", 
                                    null, 
                                    getApplicationContext(), 
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.BrideFen.extra.FROM_URI", audioItem.getUri());
                            downloadIntent.putExtra("com.BrideFen.extra.AUTOPLAY", true);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
                
            case START_DOWNLOAD_CONTEXT_MENU_ITEM:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null
                            && audioItem.isDownloadable()
                            && !audioItem.getSource().isLiveStream()) {
                        
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.getUri(), false, false);
                        }
                        else {
                            final Intent downloadIntent = new Intent(
                                    "com.BrideFen.AudioCache.action.DOWNLOAD", 
                                    null, 
                                    getApplicationContext(), 
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.BrideFen.extra.FROM_URI", audioItem.getUri());
                            downloadIntent.putExtra("com.BrideFen.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
                
            case CANCEL_DOWNLOAD_CONTEXT_MENU_ITEM:
                // Cancelling needs the bound cache service; there is no intent fallback.
                if (playlist != null && audioCacheService != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.getUri());
                    }
                }
                break;
                
            case DELETE_DOWNLOAD_CONTEXT_MENU_ITEM:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.getUri());
                        }
                        else {
                            // Without a bound cache service the deletion is sent as a DELETE
                            // intent to AudioCacheService.
                            final Intent intent = new Intent(
                                    "com.BrideFen.AudioCache.action.DELETE", 
                                    null, 
                                    getApplicationContext(), 
                                    AudioCacheService.class);
                            intent.putExtra("com.BrideFen.extra.FROM_URI", audioItem.getUri());
                            startService(intent);
                        }
                    }
                }
                break;
                
            default:
                // Unknown groups go to the base class directly; every known group counts as
                // handled even if its conditions stopped it from doing anything.
                return super.onContextItemSelected(item);
            }
            
            handled = true;
        }
        
        return (handled ? true : super.onContextItemSelected(item));
    }
    
    
    private static final int DIALOG_CONNECTION_ERROR = 0;
    
    private static final int DIALOG_TRACK_INFO = 2;
    
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    
    
    /**
     * Managed dialogs are created once per id and cached by Activity until removeDialog;
     * onPrepareDialog runs on each showDialog to fill or start them.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {
        
        case DIALOG_CONNECTION_ERROR:
            return DialogFactory.create(this);
            
       
        case DIALOG_TRACK_INFO:
            // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
            // read its scroll position.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // Both dismissal paths clear showingTrackInfo so onPrepareDialog and
                    // onSaveInstanceState stop treating the dialog as open.
                    @Override
                    public final void onClick(DialogInterface dialog, int which) { showingTrackInfo = false; }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) { showingTrackInfo = false; }
                })
                .create();
            
            
        // The indeterminate progress dialog stays up while a track-info task runs; the task's
        // callback removes it.
        case DIALOG_GETTING_TRACK_INFO: {
            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface d) {
                    
                    // Cancelling kills the task, forgets the pending item and removes the dialog
                    // so the next request creates it afresh; with no task running the listener
                    // does nothing.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingAudioItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            return dialog;
        }
        }
        
        return super.onCreateDialog(id);
    }
    
    
    /**
     * Fills the track-info dialog from the trackInfo fields, or, for the progress dialog, starts
     * the task that fetches the information for pendingAudioItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        
        super.onPrepareDialog(id, dialog);
        
        switch (id) {
        
        /* Populate the track-information dialog. */
        case DIALOG_TRACK_INFO:
            
            // The fields are filled only while showingTrackInfo is true.
            if (showingTrackInfo) {
                
                if (trackInfoView != null) {
                
                    /* Update title text. */
                    TextView view = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (view != null) {
                        // An empty or missing title is replaced by the track_has_no_title text.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            view.setText(trackInfoTitle);
                        }
                        else {
                            view.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    
                    // Each optional section (artist, album, year, Shoutcast, description) shows
                    // its heading, divider and text only when its string is non-empty and hides
                    // all three otherwise, so no empty headings appear.
                    final View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                    
                    final View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }
                    
                    final View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                    
                    final View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }
                    
                    final View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeader != null) {
                            descriptionHeader.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout has measured the new
                            // text; it restores trackInfoScrollY, which is 0 for a fresh fetch and
                            // the saved offset after rotation.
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
                        if (descriptionHeader != null) {
                            descriptionHeader.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;
            
            
        // Starts exactly one fetch for the pending item: Shoutcast information for live streams,
        // or metadata from an asset or from the URI otherwise.
        case DIALOG_GETTING_TRACK_INFO:
            final AudioItem item = pendingAudioItem;
            if (item != null) {
                
                /* Streams: get the current track info from Shoutcast. */
                if (item.getSource().isLiveStream()) {
                    
                    pendingAudioItem = item;
                    // The callback removes the progress dialog, fills the fields and shows the
                    // info dialog, all through showDialog.
                    ShoutcastInfoTask task = new ShoutcastInfoTask(new ShoutcastInfoTask.LocalTrackInfoCallback() {
                        @Override
                        public final void onResult(ShoutcastInfo info) {
                            
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            pendingAudioItem = null;

                            /* Generate the title, listeners, bitrate, etc. */
                            if (info != null && info != ShoutcastInfo.empty()) {
                                // With a song title, the station title and song are joined by two
                                // line separators; title A and song B become A, a blank line, then
                                // B.
                                final String endl = System.getProperty("line.separator");
                                
                                if (info.getSongTitle().length() > 0) {
                                    trackInfoTitle = item.getTitle() + endl + endl + info.getSongTitle();
                                }
                                else {
                                    trackInfoTitle = item.getTitle();
                                }
                                // Five lines: online when the status is non-zero and offline
                                // otherwise, then current and unique listeners, peak, maximum and
                                // bitrate.
                                trackInfoShoutcast = 
                                    (info.getStatus() != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + endl +
                                    getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getUniqueListeners()) + endl +
                                    getString(R.string.metadata_peak_listeners, info.getPeakListeners()) + endl +
                                    getString(R.string.metadata_max_listeners, info.getMaxListeners()) + endl +
                                    getString(R.string.metadata_bitrate, info.getBitrate());
                            }
                            
                            /* Couldn't get any info. */
                            else {
                                // When no information came back, the Shoutcast section is emptied
                                // and hidden by onPrepareDialog.
                                trackInfoTitle = item.getTitle();
                                trackInfoShoutcast = "";
                            }
                            
                            // Fields not provided by Shoutcast are emptied so values from an
                            // earlier track do not show.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            
                            trackInfoDescription = item.getDescription();
                            
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            trackInfoTask = null;
                            
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    });
                    // The task is stored before execute so the cancel listener can find it.
                    trackInfoTask = task;
                    task.execute(item.getUri());
                }
                /* Otherwise read the track's metadata. */
                else {
                    
                    pendingAudioItem = item;
                    // Shared by the asset and remote tasks; a null metadata result leaves the
                    // artist, album and year sections empty.
                    MetadataListener metadataCallback = new MetadataListener() {
                        @Override
                        public final void onMetadata(TrackMetadata metadata) {
                            
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            pendingAudioItem = null;
                            
                            trackInfoTitle = item.getTitle();

                            if (metadata != null) {
                                trackInfoArtist = metadata.getArtist();
                                trackInfoAlbum = metadata.getAlbum();
                                trackInfoYear = metadata.getYear();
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
                            
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };

                    /* Get the metadata from an asset. */
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(metadataCallback);
                        trackInfoTask = task;
                        try {
                            
                            /* Set asset path. */
                            String uri = item.getUri();
                            // The asset path prefixes the playlist folder: folder radio with URI
                            // a.mp3 gives radio/a.mp3, and a null or empty folder leaves the URI
                            // as it is.
                            String folder = playlist != null ? playlist.getFolder() : null;
                            String assetPath = uri;
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + uri;
                            }
                            
                            /* Load track asset descriptor. */
                            task.execute(getAssets().openFd(assetPath));
                        }
                        catch (IOException e) {
                            
                            // openFd failures, such as a missing asset, fall back to a dialog
                            // showing only the title and description.
                            e.printStackTrace();
                            
                            trackInfoTask = null;
                            pendingAudioItem = null;
                            
                            /* Show what we know without metadata. */
                            if (mainHandler != null) {
                                // Posted to the handler so the progress dialog is removed and the
                                // info dialog shown after onPrepareDialog returns, not from inside
                                // it.
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        pendingAudioItem = null;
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
                    }
                    
                    /* Not an asset; read the metadata from the URI. */
                    else {
                        // Non-asset items read their metadata from the URI through
                        // RemoteTrackInfoTask.
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(metadataCallback);
                        trackInfoTask = task;
                        task.execute(item.getUri());
                    }
                }
            }
            else if (mainHandler != null) {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed after this callback returns and the user is told.
                mainHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        Toast.makeText(Radio127958.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
            break;
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }
    
    
    /**
     * Reports a phone radio; a missing TelephonyManager also counts as available, and only
     * PHONE_TYPE_NONE counts as no phone.
     */
    private boolean isTelephonyAvailable() {
        final TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE); 
        return (manager == null 
                || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    
    /**
     * Sends the item, its folder and the ringtone type to SetRingtoneService, after checking that
     * external storage is mounted, the index is valid, the item is not a live stream, and a phone
     * radio exists when a ringtone is requested; each failure shows a toast.
     */
    private void setAsRingtone(int position, int type) {
        
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
        
            /* Get the selected audio item. */
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    
                    if (item.getSource().isLiveStream()) {
                        Toast.makeText(
                                this, 
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), 
                                Toast.LENGTH_LONG).show();
                    }
                    else if (isTelephonyAvailable() || type != RingtoneManager.TYPE_RINGTONE) {
                        
                        final Intent ringtoneIntent = new Intent(Radio127958.this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.BrideFen.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.BrideFen.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        ringtoneIntent.putExtra("com.BrideFen.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(ringtoneIntent);
                    }
                    else {
                        Toast.makeText(
                                this, 
                                R.string.unable_to_set_ringtone_on_wifi, 
                                Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(
                            this, 
                            R.string.error_could_not_get_selected_item, 
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(
                    this, 
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), 
                    Toast.LENGTH_LONG).show();
        }
    }
    
    
    /**
     * Maps the three RingtoneManager types to display names for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        final String typeName;
        switch (type) {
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
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }
    
    
    /**
     * Builds the share text by priority: an active service's now-playing text plus its current
     * item's shareable URI, else the playlist's current item, else a generic line naming the app.
     */
    private Intent buildShareIntent() {
        String message = "";
        final AudioService service = audioService;
        // This branch does not check that the service is playing this activity's playlist.
        if (service != null && service.isActive()) {
            
            /* Share message is based on what's currently playing. */
            String nowPlaying = service.getNowPlayingText();
            if (nowPlaying != null 
                    && nowPlaying.length() > 0 
                    && !nowPlaying.equals(getString(R.string.no_track))) {
                // Now-playing text equal to no_track is not shared; for text Song and a shareable
                // URI U the message becomes listening_to(Song), a space, then U.
                message = getString(R.string.listening_to, nowPlaying);
            }
            final AudioItem currentItem = service.getCurrentItem();
            if (currentItem != null 
                    && currentItem.isUriShareable()) {
                if (message.length() > 0) {
                    message += " ";
                }
                message += currentItem.getUri();
            }
        }
        
        /* Otherwise use the playlist's current item. */
        else if (playlist != null 
                && playlist.getCurrentIndex() != -1) {
            final AudioItem item = playlist.getCurrentItem();
            message = buildShareText(item);
        }
        
        final Intent intent;
        
        /* Just use a generic message if there is nothing else. */
        if (message.length() == 0) {
            message = getString(
                    R.string.listening_to, 
                    ActionBarHelper.getAppTitle(this, actionBarTheme));
        }
        
        intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, message);
        return intent;
    }
    
    
    /**
     * Returns listening_to wrapped around the title with available artist, album and year in
     * parentheses, then the URI when it is shareable; with no title the URI alone, or an empty
     * string, is wrapped.
     */
    private String buildShareText(AudioItem item) {
        String message = "";
        if (item != null) {
            message = item.getTitle();
            if (message != null && message.length() > 0) {
                final String artist = item.getArtist();
                final String album = item.getAlbum();
                final String year = item.getYear();
                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasYear = (year != null && year.length() > 0);
                // Missing parts are skipped with their commas: title T, artist A, no album and
                // year Y give T (A, Y); only album L gives T (L).
                if (hasArtist || hasAlbum || hasYear) {
                    message += " (";
                    if (hasArtist) {
                        message += artist;
                        if (hasAlbum) {
                            message += ", " + album;
                        }
                        if (hasYear) {
                            message += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        message += album;
                        if (hasYear) {
                            message += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        message += year;
                    }
                    message += ")";
                }
                if (item.isUriShareable()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += item.getUri();
                }
            }
            else {
                /* No title; use the URI if there is one. */
                final String uri = item.getUri();
                if (uri != null && uri.length() > 0) {
                    message = item.getUri();
                }
                else {
                    message = "";
                }
            }
        }
        return getString(R.string.listening_to, message);
    }
    

    /**
     * Dispatches taps by view id to the playback controls, the previous and next steps, and the
     * shuffle and repeat toggles.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            
            final int id = v.getId();
            
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this playlist to the service and resumes at its current index, or
                    // index 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.refreshPlaylist();
                    
                    final Intent playIntent = new Intent(
                            audioService.getPlayAction(), 
                            null, 
                            this, 
                            audioService.getClass());
                    final int position = (playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.BrideFen.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.BrideFen.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                }
            }
            
            else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent pauseIntent = new Intent(
                            audioService.getPauseAction(), 
                            null, 
                            this, 
                            audioService.getClass());
                    startService(pauseIntent);
                }
            }
            
            else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent stopIntent = new Intent(
                            audioService.getStopAction(), 
                            null, 
                            this, 
                            audioService.getClass());
                    startService(stopIntent);
                }
            }
            
            else if (id == R.id.prev) {
                // When the service plays this playlist, previous and next go to the service;
                // otherwise only the local playlist's current index moves and the list is redrawn.
                if (isCurrentPlaylistPlaying()) {
                    final Intent prevIntent = new Intent(
                            audioService.getPreviousAction(), 
                            null, 
                            this, 
                            audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            
            else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    final Intent nextIntent = new Intent(
                            audioService.getNextAction(), 
                            null, 
                            this, 
                            audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            
            else if (id == R.id.indicator_shuffle_box) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the effective mode from
                // getPlaybackMode, and shows a toast naming the new mode.
                if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            
            else if (id == R.id.indicator_repeat_box) {
                
                /* Cycle: off -> current song -> all songs -> off. */
                final Playlist.RepeatMode mode = Playlist.RepeatMode.valueOf(
                        getSharedPreferences("com.BrideFen.AudioActivity", Context.MODE_PRIVATE)
                                .getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      
                switch (mode) {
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
    }

    
    /**
     * With the refresh item present, a progress view replaces its icon; otherwise the request is
     * kept in startProgressWhenReady until onCreateOptionsMenu creates the item.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }
    
    
    /**
     * Restores the refresh icon and also drops any request still waiting for the menu.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    
    /**
     * Asks the manager to load the saved JSON playlist, giving maxAge as the largest acceptable
     * file age; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        final Intent intent = new Intent(
                "com.BrideFen.Radio127958.PlaylistManager.action.LOAD", 
                null, 
                this, 
                Radio127958_PlaylistManager.class);
        intent.putExtra("com.BrideFen.PlaylistManager.extra.FILENAME", "Radio127958_playlist.json");
        intent.putExtra("com.BrideFen.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    
    /**
     * Writes to the same file name that loadPlaylist reads and expandPlaylist saves to, so the
     * next load finds this playlist.
     */
    private void savePlaylist() {
        final Intent intent = new Intent(
                "com.BrideFen.Radio127958.PlaylistManager.action.SAVE", 
                null, 
                this, 
                Radio127958_PlaylistManager.class);
        intent.putExtra("com.BrideFen.PlaylistManager.extra.FILENAME", "Radio127958_playlist.json");
        
        /* The playlist is handed over directly rather than through Intent extras. */
        Radio127958_PlaylistManager.setCurrentPlaylist(playlist);
        
        startService(intent);
    }
    
    
    /**
     * Set in onCreate from the default display; it stays -1 when no display is returned.
     */
    private int displayRotation = -1;

}
