/*
 * Activity that shows a radio station playlist in a list, binds to AudioService for playback and
 * uses the playlist manager service to load, expand and save that playlist. onCreate either builds
 * the playlist from resource arrays or asks the manager for a saved copy. The manager's
 * broadcasts, handled by PlaylistManagerReceiver, install the result, sync it with the service and
 * fill the list. Playback commands go to the service as intents built from its action strings. Its
 * state broadcasts update the title, time, seek bar and play/pause buttons. onStart binds the
 * service and registers three receivers, which onStop undoes, and the saved instance state carries
 * the track info dialog and refresh progress across recreation.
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
 * Click listener for the play, pause and stop buttons wired in onCreate; onClick also handles the
 * prev, next and shuffle/repeat indicator ids. The activity keeps its own Playlist for the list
 * and hands it to AudioService when playback starts, so most playback paths first check that the
 * service's playlist matches this one.
 */
public class Radio128000 extends SherlockListActivity implements View.OnClickListener
{
	private static boolean pendingAutoPlay = true;
	/**
	 * Static, so one resolver serves every instance of this activity; onCreate asks it for the
	 * value under the "list" key when setting up the Action Bar.
	 */
	private static ActionBarHelper.ThemeResolver actionBarHelper = new ActionBarHelper.ThemeResolver();

    private PlaylistManagerReceiver playlistReceiver;
	
    /**
     * Background pass that reconciles cache records with files and playback state; onStop cancels
     * it with interruption and drops the reference.
     */
    private CacheSyncTask cacheTask;

	/**
	 * Content view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills its
	 * rows and onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;

		
	/**
	 * Scroll offset of the track info dialog. It is captured in onSaveInstanceState, restored from
	 * the bundle in onCreate and applied by a posted scrollTo in onPrepareDialog. It is reset to 0
	 * whenever freshly fetched info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * Texts for the track info dialog, filled by the fetch callbacks and kept in the saved state
	 * so the dialog can be refilled after recreation. A null or empty value hides its row, except
	 * the title, which falls back to a no-title string.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * Track whose info is being fetched. It is set before the progress dialog is shown and cleared
	 * when a result or failure arrives or the fetch is cancelled. It is saved as GettingTrackInfo,
	 * and a restored non-null value makes onCreate load the playlist with a max age of 0.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running info fetch (stream, asset or remote task); the progress dialog's cancel listener and
	 * onDestroy cancel it, and each result callback clears it.
	 */
	TrackInfoTask trackInfoTask;

    /**
     * Result of Playlist.isExpandable on the track types and files arrays. True means the playlist
     * is loaded, expanded and saved through the playlist manager service and the Refresh action is
     * offered. False means onCreate builds the playlist straight from the resource arrays.
     */
    private boolean playlistExpandable;
    
    private boolean initialLoad;    // True until the playlist has been shown once after the activity was first created
    
    /**
     * Set in onRetainNonConfigurationInstance and cleared in onPause, so it is true only between a
     * configuration-change retain and the next pause.
     */
    private boolean retainingInstance;

    
    // Device rotation
    private int displayRotation = -1;

	/**
	 * List scroll state taken in onSaveInstanceState or onRestoreInstanceState and applied once in
	 * onResume, which then clears it so a later resume does not jump back.
	 */
	private Parcelable savedListState;
	
    /**
     * Refresh action item, found in onCreateOptionsMenu when needRefreshAction is set and null
     * otherwise; while it is null, progress requests are deferred through startProgressOnReady.
     */
    private MenuItem refreshMenuItem;    
    /**
     * Records a progress request made before the Refresh action existed; onCreateOptionsMenu shows
     * the spinner when it is set, and it is saved across recreation.
     */
    private boolean startProgressOnReady;
    private boolean needRefreshAction;			// True if the Refresh Action should be displayed on the Action Bar
    
	/**
	 * True while the track info dialog should show fetched info; the dialog's OK and cancel
	 * handlers clear it, and onPrepareDialog fills the view only when it is set.
	 */
	boolean showingTrackInfo;

	/**
	 * Difference between a playlist index and a list row: onListItemClick and the context menu add
	 * it to the row position, and goto_current_track subtracts it from the service's index. With
	 * 0, row 3 is index 3.
	 */
	private int listOffset;

	/**
	 * Playlist shown in the list. It is replaced when the manager reports a loaded or expanded
	 * playlist, and by the service's own object in onServiceConnected when the two are the same
	 * playlist.
	 */
	private Playlist playlist;
	private CacheSession playlistLoader;
	
    /**
     * Seek bar, looked up when a Stopped broadcast arrives and cleared in onStop; position updates
     * skip it while it is null.
     */
    private SeekBar progressBar;
    private TextView timeView;
	/**
	 * Title view, looked up lazily by setTrackTitle. onStop and playTrack set it to null, and
	 * refreshPlaybackUi rewrites the title from the service only while it is null, so clearing it
	 * forces a fresh now-playing text.
	 */
	private TextView titleView;
    private ImageView albumArtView;
	/**
	 * Looked up lazily in onCreate and updatePlayButtons; when both play and pause exist,
	 * updatePlayButtons keeps exactly one of them visible.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

    // Toast message support for the indicator boxes
    private Toast toast = null;
    
    /**
     * Last text passed to setTrackTitle, kept even when no title view exists. It is saved as
     * StatusText, restored in onCreate, and compared with the no-track string when the service
     * stops.
     */
    private String statusText;	// Status text
    
    // Track if the audio service is bound
	private boolean serviceBound = false;
	/**
	 * Set just before bindService so onStart does not bind again while the connection is pending;
	 * onStop clears it together with serviceBound after unbinding.
	 */
	private boolean bindRequested = false;
	/**
	 * Bound playback service, taken from the binder in audioConnection. It is null until the first
	 * connection and again after onDestroy; onServiceDisconnected and onStop leave it set.
	 */
	private AudioService audioService;
	/**
	 * Receives the service's state, position, now-playing text, track-change and error broadcasts;
	 * registered in onStart and unregistered in onStop.
	 */
	private AudioServiceReceiver audioReceiver;
	
	// Track if the cache service is bound
	private boolean cacheBound = false;
	/**
	 * Cache service from cacheConnection; while it is null, the download and delete context
	 * actions start AudioCacheService with an intent instead of calling it.
	 */
	private AudioCacheService cacheService;
	
	/**
	 * Receives the ringtone service's success and error broadcasts between onStart and onStop.
	 */
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * -1 means unresolved: onCreate resolves it once through ActionBarHelper.getThemeId, and
	 * onStart reapplies it with refreshTheme.
	 */
	int actionBarTheme = -1;			// The Action Bar theme for displaying the Action Bar
	
	// Playback options
    private PlayerType playbackMode = PlayerType.STREAM;
	/**
	 * These flags choose the context menu entries and are checked again when an entry is picked.
	 * With the values set here, the context menu offers share besides Track Info, and the options
	 * menu loses its share item.
	 */
	private boolean ringtoneEnabled = false;			// True if set as ringtone is enabled
	private boolean notificationEnabled = false;		// True if set as notification is enabled
	private boolean alarmEnabled = false;				// True if set as alarm is enabled
	private boolean contextShareEnabled = true;		// True if share is enabled on the context menu
	private boolean optionsShareEnabled = false;		// True if share is enabled on the Activity Options menu

	private boolean timeBlinkOn = false;		// Current blink state of the time view (for blink helper)
	
	// Handler used in the UI thread
	private final Handler handler = new Handler();
	
	// Helper class to blink the time display when the player is paused
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
	{
        @Override
        public void run()
        {
        	// Runs on each BlinkTimer tick while paused playback is shown: it shows the time view
        	// when the flag is set and hides it otherwise, then flips the flag, so ticks alternate
        	// visible and invisible. The Preparing, Playing and Stopped branches stop the timer
        	// and force the view visible.
        	if (timeView != null)
        	{
        		if (timeBlinkOn == true)
        			timeView.setVisibility(View.VISIBLE);
        		else
        			timeView.setVisibility(View.INVISIBLE);
        		
        		timeBlinkOn = !timeBlinkOn;
        	}
		}
	});


	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Builds the views and restores saved fields, then decides where the playlist comes from;
        // binding to the audio service waits until onStart.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

    	// Inflate the Radio controls
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        
        if (controlsStub != null)
        {
            // Replaces the stub's layout with the radio controls; NO_ID keeps the id set in that
            // layout on the inflated root instead of overriding it.
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
        	if (controlsView == null)
        	{
        		controlsStub.setVisibility(View.GONE);
        	}
        	else
        	{
        		TextView titleView = (TextView) controlsView.findViewById(R.id.track_title);
        		if (titleView != null)
        		{
        			// A parse failure is swallowed and leaves the title's default text color.
        			try
        			{
        				titleView.setTextColor(ColorParser.parse("#bebebe"));
        			}
        			catch (IllegalArgumentException e)
        			{
        				
        			}
        		}
        	}
        }
        
        // In a new instance these fields are still null, so each button is looked up here; a
        // layout without one of them just leaves it unwired.
        if (playButton == null)
        {
        	playButton = (ImageButton) findViewById(R.id.play);
        }
    	if (playButton != null)
    	{	
    		playButton.setOnClickListener(this);
    	}
    	
        if (pauseButton == null)
        {
        	pauseButton = (ImageButton) findViewById(R.id.pause);
        }
    	if (pauseButton != null)
    	{	
    		pauseButton.setOnClickListener(this);
    	}
    	
        if (stopButton == null)
        {
        	stopButton = (ImageButton) findViewById(R.id.stop);
        }
    	if (stopButton != null)
    	{	
    		stopButton.setOnClickListener(this);
    	}

        // Sets the display color and theme of the Action Bar
        if(actionBarTheme == -1)
        {
        	// Resolved only while still -1, so once per instance.
        	actionBarTheme = ActionBarHelper.getThemeId(this);
        }
    	ActionBar actionBar = getSupportActionBar();
    	if(actionBar != null)
    	{
    		// Configures the Action Bar with the resolver's value for the "list" key, then applies
    		// the resolved theme.
    		ActionBarHelper.setupActionBar(actionBar, false, actionBarHelper.resolve(this, "list"));
    		ActionBarHelper.applyTheme(this, actionBar, actionBarTheme);
    	}

        // Set up event handlers
		ListView listView = getListView();
        
        // Long-pressing a row now calls onCreateContextMenu with the row position in its menu
        // info.
        registerForContextMenu(listView);

		// Extract any saved state
		if (savedInstanceState != null)
		{
			// Keys mirror those written in onSaveInstanceState; the list's own scroll state comes
			// back separately through onRestoreInstanceState.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			// Restore the saved status text message
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				// Writing the restored text sets statusText again and shows it in the freshly
				// inflated title view.
				setTrackTitle(statusText);
			}
			
			startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// Check for a first load only when the activity is created for the first time
		initialLoad = savedInstanceState == null;
		
		// Playlist manager is idle
        if (!Radio128000_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Reached only when the manager is neither loading nor expanding; a busy manager is
            // left to answer with its broadcast, handled in the else branch.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio128000_track_types, R.array.Radio128000_track_files);
        	
            // Restore the playlist static or expand the playlist
	        if (playlistExpandable)
	        {
	        	// Expandable playlists get the Refresh action in the options menu.
	        	needRefreshAction = true;

	        	// 86,400,000 ms = 24 × 60 × 60 × 1000, passed as MAX_AGE_MILLISECS in the
	        	// manager's LOAD request.
	        	long maxAge = 86400000;		// One day
	        	
		        // A track info dialog that was open or being fetched before recreation forces a
		        // max age of 0.
		        if (showingTrackInfo || pendingTrackInfoItem != null)
		        	maxAge = 0;			// Always load on screen rotation
	        	
		        loadPlaylist(maxAge);
	        }
	        else
	        {
	        	// Non-expandable case: the playlist is built here from the files, titles,
	        	// descriptions and types arrays. Shuffle comes from preferences, repeat is off and
	        	// this class is the owner. restoreListView then attaches the playlist to the list.
	        	this.playlist = new Playlist.PlaylistBuilder(this)
	        	                .setName("Radio128000/radio_playlist_510201_378700_128000")
	        		            .loadFromResources(this, 
	        		            	R.array.Radio128000_track_files, 
	        		            	R.array.Radio128000_track_titles, 
	        		            	R.array.Radio128000_track_descriptions, 
	        		            	R.array.Radio128000_track_types)
				        		.setAdvanceMode(Playlist.AdvanceMode.AUTOMATIC)
				        		.setShuffleMode(getShuffleMode())
				        		.setRepeatMode(Playlist.RepeatMode.OFF)
				        		.setOwner(this.getClass().getName())
				        		.build();
	        	restoreListView(listView);
	        }
        }
        else
        {
        	// Playlist manager is working in the background
        	// Check the mode on first load
        	if (savedInstanceState == null)
        	{
        		// On a first create with the manager already busy, the flag is computed here; on
        		// recreation the value restored from the bundle is kept.
        		needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio128000_track_types, R.array.Radio128000_track_files);
        	}
    		
        	// refreshMenuItem is still null here, so this only sets startProgressOnReady and
        	// onCreateOptionsMenu shows the spinner later.
        	if (Radio128000_PlaylistManager.isExpanding(this))
        	{
	        	showRefreshProgress();
        	}
        }
                
        // Now hook into our object and configure our volume control keys to adjust the STREAM_MUSIC stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        ActivityTracker.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
        ActivityHelper.init(this);
        
    	// Remember the current display rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
    }


    @Override
    protected void onStart()
    {
        // Reads the play mode, binds the audio service if needed, registers the three receivers
        // and refreshes the playback UI; each step is guarded so a repeated start does not bind or
        // register twice.
        super.onStart();

        ActivityTracker.onStart(this);
        ActionBarHelper.refreshTheme(this.getSupportActionBar(), actionBarTheme);
        
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

    	// Service is not yet connected
        if (!serviceBound && !bindRequested)
        {
        	// bindRequested covers the time between bindService and onServiceConnected, so a
        	// second onStart in that gap does not bind again.
        	bindRequested = true;
        	
        	// Bind to the audio service
        	Intent intent = new Intent("com.BrideFen.audio.action.START", null, this, AudioService.class);
    		intent.putExtra("com.BrideFen.extra.PLAYER_TYPE", 3);
    		// BIND_AUTO_CREATE creates the service if needed; audioConnection receives it and sets
    		// audioService.
    		bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        
        // Listen for audio service broadcasts
        if (audioReceiver == null)
        {
        	// Five service broadcasts in the default category; AudioServiceReceiver ignores them
        	// unless the service is playing this activity's playlist.
        	IntentFilter audioFilter = new IntentFilter("com.BrideFen.broadcast.STATE_CHANGED");
        	audioFilter.addAction("com.BrideFen.broadcast.NOW_PLAYING_TEXT_CHANGED");
        	audioFilter.addAction("com.BrideFen.broadcast.POSITION_CHANGED");
        	audioFilter.addAction("com.BrideFen.broadcast.TRACK_CHANGED");
        	audioFilter.addAction("com.BrideFen.broadcast.ERROR");
        	audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	
        	audioReceiver = new AudioServiceReceiver();
        	if (audioReceiver != null)
        		registerReceiver(audioReceiver, audioFilter);
        }
        
		if (ringtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter("com.BrideFen.SetRingtoneService.RINGTONE_SET");
        	ringtoneFilter.addAction("com.BrideFen.SetRingtoneService.ERROR");
        	ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	
        	ringtoneReceiver = new SetRingtoneReceiver();
        	if (ringtoneReceiver != null)
        		registerReceiver(ringtoneReceiver, ringtoneFilter);
		}
		
        // Listen for playlist manager broadcasts
        if (playlistReceiver == null)
        {
        	// Manager results: loaded, not loaded, saved, expanded and error, each checked in
        	// PlaylistManagerReceiver.
        	IntentFilter filter = new IntentFilter("com.BrideFen.Radio128000.PlaylistManager.broadcast.PLAYLIST_LOADED");
        	filter.addAction("com.BrideFen.Radio128000.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        	filter.addAction("com.BrideFen.Radio128000.PlaylistManager.broadcast.PLAYLIST_SAVED");
        	filter.addAction("com.BrideFen.Radio128000.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        	filter.addAction("com.BrideFen.Radio128000.PlaylistManager.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
        	
        	playlistReceiver = new PlaylistManagerReceiver();
        	if (playlistReceiver != null)
        		registerReceiver(playlistReceiver, filter);
        }
        
        // Does nothing until audioService is set; after onStop and a new onStart on the same
        // instance it works with the service reference kept from the earlier connection.
        refreshPlaybackUi();
    }
    
    
    
    
    @Override
    protected void onRestart()
    {
    	// For expandable playlists, the manager's status decides: EXPANDED starts a new expansion
    	// and SAVED reloads the saved copy with the one-day limit; other statuses leave the
    	// playlist as it is.
    	super.onRestart();
    	
        if (playlistExpandable)
        {
        	ActivityTracker.onRestart();
        	PlaylistStatus status = Radio128000_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000);
            }
        }
    }
    
    
    
    
    @Override
	protected void onResume()
	{
        super.onResume();
    	
        // Applied once and cleared, so later resumes keep the user's current scroll.
        if (savedListState != null)
        {
        	getListView().onRestoreInstanceState(savedListState);
        	savedListState = null;
        }
        
        ActivityTracker.onResume(this);
 	}
    
    
    
    
    // Track back button
    @Override
    public void onBackPressed()
    {
    	// The tracker is told before the default handling, which finishes the activity.
    	ActivityTracker.onBackPressed(this);
    	super.onBackPressed();
    }
    

    
    
	@Override
	protected void onPause()
	{
		ActivityTracker.onPause(this);
		super.onPause();
		
		// Saves the list scroll position and the playlist's state and index each time the activity
		// leaves the foreground.
		savePlaybackPosition();

		// A retain request only counts until the next pause.
		retainingInstance = false;
	}



	@Override
	protected void onUserLeaveHint()
	{
		AudioService service = audioService;
	}


	@Override
    protected void onStop()
	{
		super.onStop();

		// Only expandable playlists are saved, and not while the manager is itself saving or
		// expanding.
		if (playlistExpandable && !Radio128000_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound)
		{
			// Clearing both flags lets the next onStart bind again.
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioReceiver != null)
		{
			// Each receiver is unregistered and nulled so the next onStart registers a new one.
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// These views are looked up again on demand after a restart.
		titleView = null;
		progressBar = null;

		// Clears the spinner and any deferred progress request.
		hideRefreshProgress();

		ActivityTracker.onStop(this);
	}
	
	
	
	
    
	@Override
	protected void onDestroy()
	{
		// Cancels the info fetch with interruption and drops the pending item, the service
		// reference and the album art drawables.
		ActivityTracker.onDestroy(this);

		super.onDestroy();

		AudioService service = audioService;
		
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		pendingTrackInfoItem = null;
		audioService = null;

		if (albumArtView != null)
		{
	        albumArtView.setImageDrawable(null);
	        albumArtView.setBackgroundDrawable(null);
	        albumArtView = null;
		}
	}    


	@Override
	public Object onRetainNonConfigurationInstance()
	{
		// Marks the configuration-change path; onPause clears the flag again.
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}


	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Stores the list state, the dialog flag and texts, the deferred progress flag, the
		// refresh flag, the expandable flag and the status text; onCreate reads them back under
		// the same keys.
		super.onSaveInstanceState(outState);
		
		// Kept in the field too, so a resume without recreation can still apply it.
		savedListState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", savedListState);

		if (pendingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read only while the info dialog is visible; otherwise no value is
		// written and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null)
		{  
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null)
			{
				trackInfoScrollY = scrollview.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

		// Handed to onResume through the field, which applies it to the list.
		savedListState = savedInstanceState.getParcelable("listState");
	}
	
	
	
	
	/**
	 * Asks the playlist manager service to expand the playlist.
	 */
	private void expandPlaylist()
	{
		// Builds a playlist with the name and modes but without loading the arrays, places it in
		// the manager's static slot, and sends the array ids, the file name and a true
		// SAVE_AFTER_EXPANDING with an EXPAND request. PlaylistManagerReceiver installs the result
		// on PLAYLIST_EXPANDED.
		Intent intent = new Intent("com.BrideFen.Radio128000.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio128000_PlaylistManager.class);

		// Create the playlist
		Playlist playlist = new Playlist.PlaylistBuilder(this)
				.setName("Radio128000/radio_playlist_510201_378700_128000")
				.setAdvanceMode(Playlist.AdvanceMode.AUTOMATIC)
				.setShuffleMode(getShuffleMode())
				.setRepeatMode(Playlist.RepeatMode.OFF)
				.setOwner(this.getClass().getName())
				.build();

		if (playlist != null)
		{
			// Set before startService, so it is in place by the time the manager handles the
			// request.
			Radio128000_PlaylistManager.setCurrentPlaylist(playlist);

			intent.putExtra("com.BrideFen.PlaylistManager.extra.FILES_RES_ID", R.array.Radio128000_track_files);
			intent.putExtra("com.BrideFen.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio128000_track_titles);
			intent.putExtra("com.BrideFen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio128000_track_descriptions);
			intent.putExtra("com.BrideFen.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio128000_track_types);      

			intent.putExtra("com.BrideFen.PlaylistManager.extra.FILENAME", "Radio128000_playlist.json");
			intent.putExtra("com.BrideFen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			
			startService(intent);
			// Shows the spinner now, or defers it until the Refresh action exists.
			showRefreshProgress();
		}
		else
		{
			// When no playlist could be built, the list is reattached to the current playlist.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();

			restoreListView(getListView());
		}
	}
	
	
	
	
	/**
	 * Attaches the playlist to the list, restores the saved scroll position and, on the first load
	 * of a fresh start, may start playback.
	 */
	private void restoreListView(ListView listView)
	{		
        if (listView != null)
        {
        	// The first call creates the adapter; later calls point the existing adapter at the
        	// new playlist.
        	if (getListAdapter() == null)
        		setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio128000));    
        	else
        	{
        		PlaylistAdapter adapter =  (PlaylistAdapter) getListAdapter();
        		if (adapter != null)
        		{
        			adapter.setPlaylist(playlist);
        		}
        	}

    		// Activity-private preferences written by savePlaybackPosition; with nothing stored,
    		// row 0 goes to the top.
    		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    		if (preferences != null)
    		{
    			int listIndex = preferences.getInt("listIndex", 0);
    			int listTop = preferences.getInt("listTop", 0);

    			getListView().setSelectionFromTop(listIndex, listTop);        			
    		}

    		// On the initial playlist load, start playing the first track if needed
        	if (initialLoad)
			{
        		// Autoplay needs both a playlist and a connected service. If the service is not
        		// connected yet, initialLoad stays true and onServiceConnected makes the same
        		// decision later.
        		if (playlist != null && audioService != null)
				{
    				// Flag if this is the playlist playing 
    				boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());

    	        	// Starts at track 0 when the service is stopped, or paused on a different
    	        	// playlist. For example, a service paused on another list gives
    	        	// isCurrentPlaylist false and restarts here, while one paused on this list
    	        	// stays paused.
    	        	if (audioService.isStopped() || 
    	        		(audioService.isPaused() && !isCurrentPlaylist))
    				{
    	        		playTrack(0);		// Start on first track
    				}

    				initialLoad = false;
				}
			}
        }	        
	}


	
	
	/**
	 * Selects the track, hands this playlist to the service and sends a play intent carrying the
	 * index; if the service is not bound, it binds with that same intent.
	 */
	private void playTrack(int position)
	{
        // Set the selected track
        if (playlist != null)
        {
            // The index is set before the playlist is handed to the service, so the service
            // receives it already pointing at the chosen track.
            playlist.setCurrentIndex(position);
        }
        
		// The adapter's item at this position must be non-null for anything to be sent to the
		// service.
		AudioItem item = (AudioItem) getListAdapter().getItem(position);
        if (item != null)
        {	
        	if (audioService != null)
        	{
				// Copy playlist to service and open/play the selected item
        		audioService.setPlaylist(this.playlist);
        		// setPlaylist plus refreshPlaylist gives the service this playlist, and auto play
        		// is switched off before the explicit play intent.
        		audioService.refreshPlaylist();
            	audioService.setAutoPlay(false);
        		
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.BrideFen.extra.TRACK_INDEX", position);
				startService(intent);

				// Forces refreshPlaybackUi to rewrite the title from the service's now-playing
				// text.
				titleView = null;
				
        		// While not bound, the same play intent is used to bind and the connection
        		// callback refreshes the UI; when bound, the UI is refreshed now.
        		if (!serviceBound)
				{
        			// Not bound yet, bind with the same intent
        			bindRequested = true;
        			bindService(intent, audioConnection, BIND_AUTO_CREATE);
				}
        		else
        		{
        			refreshPlaybackUi();
        		}        			
        	}
        }        
	}
	
	
	
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		// Row position plus listOffset gives the playlist index; negative results are ignored.
		int adjustedPosition = listOffset + position;
		
		if (adjustedPosition >= 0)
		{
			// Play specified item
			playTrack(adjustedPosition);
		}
		
		super.onListItemClick(l, v, position, id);
	}
	
	
	
	
	
	
	/*
	 * Sets the repeat mode to the specified repeat mode.
	 * 
	 * @param mode		New repeat mode
	 * @param message	Toast message to display for the new mode
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		// Applies the mode to the service and the playlist and stores it under REPEAT_MODE as the
		// enum name. onClick reads it back with valueOf, so renaming a RepeatMode constant would
		// make a stored value fail to parse.
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null)
		{
			playlist.setRepeatMode(mode);
		}
		
		// Save the new mode to the preferences
		SharedPreferences preferences = getSharedPreferences(Preferences_Id, Context.MODE_PRIVATE);
        if (preferences != null)
        {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(Audio_Player_Repeat, mode.name());
				// commit returns after the write, so the next read of the preferences sees the new
				// mode.
				editor.commit();
			}
        }
        
        // Menu paths pass null and show no toast; the indicator boxes pass a message.
        if (message != null && message.length() > 0)
        {
        	showToast(message);
        }
	}
	
	
	
	
	/*
	 * Sets the shuffle mode to the specified shuffle mode.
	 * 
	 * @param mode		New shuffle mode
	 * @param message	Toast message to display for the new mode
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		// The service's playlist may be a different object from this one, so both get the mode;
		// the name stored under PLAYLIST_MODE is what getShuffleMode reads first.
		if (playlist != null)
		{
			playlist.setShuffleMode(mode);
		}
		
		// Apply the mode to the service's playlist as well
		Playlist audioPlaylist = (this.audioService != null) ? this.audioService.getPlaylist() : null;
		if (audioPlaylist != null)
		{
			audioPlaylist.setShuffleMode(mode);
		}		
		
		// Save the new mode to the preferences
		SharedPreferences preferences = getSharedPreferences(Preferences_Id, Context.MODE_PRIVATE);
        if (preferences != null)
        {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(Audio_Player_Shuffle, mode.name());
				editor.commit();
			}
        }
        
        if (message != null && message.length() > 0)
        {
        	showToast(message);
        }
	}
	
	
	
	
	/**
	 * Priority is the stored preference, then this playlist's mode, then the service's, then
	 * SEQUENTIAL. For example, nothing stored, no playlist yet and a connected service gives the
	 * service's mode. A stored name that is not a ShuffleMode constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences preferences = getSharedPreferences(Preferences_Id, Context.MODE_PRIVATE);
		String shuffleName = (preferences != null) ? preferences.getString(Audio_Player_Shuffle, null) : null;
		if (shuffleName != null)
		{
			mode = Playlist.ShuffleMode.valueOf(shuffleName);
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.getShuffleMode();
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return mode;
	}
	
	
	
	
	
	/**
	 * Saves the current list position and current track to the preferences.
	 */
	private void savePlaybackPosition()
	{
    	// Save the current list position
    	ListView listView = getListView();
    	// Saves the first visible row and its top offset; a row partly scrolled off has a negative
    	// top. For example, row 5 with 20 px hidden is stored as listIndex 5 and listTop -20, and
    	// setSelectionFromTop(5, -20) in restoreListView puts it back.
    	int topIndex = listView.getFirstVisiblePosition();
    	View headerView = listView.getChildAt(0);
    	int topOffset = (headerView == null) ? 0 : headerView.getTop();
    	
    	SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null)
        {
        	SharedPreferences.Editor editor = preferences.edit();
        	if (editor != null)
        	{
        		editor.putInt("listIndex", topIndex);
        		editor.putInt("listTop", topOffset);
        		
        		if (playlist != null)
        		{
	            	// The playlist's state name and current index go into the same
	            	// activity-private preferences.
	            	editor.putString("playerState", playlist.getState().name());
	            	editor.putInt("currentTrack", playlist.getCurrentIndex());
        		}
        		
        		editor.commit();
        	}
        }
	}

	
	
	/**
	 * Initialize the contents of the Activity's standard options menu.  You
	 * should place your menu items in to <var>menu</var>.
	 * 
	 * <p>This is only called once, the first time the options menu is
	 * displayed.  To update the menu every time it is displayed, see
	 * {@link #onPrepareOptionsMenu}.
	 * 
	 * <p>The default implementation populates the menu with standard system
	 * menu items.  These are placed in the {@link Menu#CATEGORY_SYSTEM} group so that
	 * they will be correctly ordered with application-defined menu items.
	 * Deriving classes should always call through to the base implementation.
	 * 
	 * <p>You can safely hold on to <var>menu</var> (and any items created
	 * from it), making modifications to it as desired, until the next
	 * time onCreateOptionsMenu() is called.
	 * 
	 * <p>When you add items to the menu, you can implement the Activity's
	 * {@link #onOptionsItemSelected} method to handle them there.
	 * 
	 * @param menu The options menu in which you place your items.
	 * @return You must return true for the menu to be displayed;
	 *         if you return false it will not be shown.
	 *         
	 * @see #onPrepareOptionsMenu
	 * @see #onOptionsItemSelected
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflates this screen's menu first and the shared default menu after it; the share and
		// refresh items are kept or removed here.
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (optionsShareEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
		        // The share intent is built once here from the playback state at menu creation
		        // time, and the share history goes to share_history.xml.
		        ShareActionProvider actionProvider = (ShareActionProvider) item.getActionProvider();
	            if (actionProvider != null)
	            {
	            	actionProvider.setShareHistoryFileName("share_history.xml");
	            	actionProvider.setShareIntent(buildShareIntent());
	            }
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// Activities depending on this one should inflate the menu resource in the proper order
		inflater.inflate(R.menu.default_options_menu, menu);

		// Store a reference to the Refresh Action and initiate a progress display if necessary
		if (needRefreshAction)
		{
			// Kept so showRefreshProgress can attach the spinner; a request deferred earlier is
			// honoured now.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressOnReady)
			{
				showRefreshProgress();
			}
		}
		else
		{
			// Without the Refresh action, showRefreshProgress can only set the deferred flag.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}
	
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}
	

	
	
	
	/**
	 * This hook is called whenever an item in your menu is selected.  The
	 * default implementation simply returns false to have the normal
	 * processing happen (calling the item's Runnable or sending a message to
	 * its Handler as appropriate).  You can use this method for any items
	 * for which you would like to do processing without those other
	 * facilities.
	 * 
	 * <p>Derived classes should call through to the base class for it to
	 * perform the default menu handling.
	 * 
	 * @param item The menu item that was selected.
	 * 
	 * @return boolean Return false to allow normal menu processing to
	 *         proceed, true to consume it here.
	 *         
	 * @see #onCreateOptionsMenu
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Items not handled by the switch go to ActionBarHelper and then to the default handling.
		boolean result = false;
		
		switch (item.getItemId())
		{
			case R.id.share:
			{
				// Sends ACTION_SEND straight to startActivity without a chooser.
				startActivity(buildShareIntent());
				result = true;
				break;
			}
			
			case R.id.stop:
			{
				if (audioService != null)
				{  
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
		        }
				
				result = true;
				break;
			}
			
			case R.id.refresh:
			{
				// Saving first lets restoreListView put the list back on the same rows once the
				// expanded playlist arrives.
				savePlaybackPosition();
				expandPlaylist();
				result = true;
				break;
			}

			case R.id.shuffle_mode_on:
			{
				// result stays false for both shuffle items, so after the mode changes the item is
				// still offered to ActionBarHelper and super.
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			
			case R.id.repeat_mode_off:
			{
				// Repeat items are handled only while a playlist exists; otherwise they go to the
				// default handling.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			}
			
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			}
			
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			}
			
			case R.id.goto_current_track:
			{
				if (playlist != null)
				{
					AudioService service = audioService;
					// Jumps only when the service plays this playlist and its index is valid here;
					// the row is the service's index minus listOffset. Otherwise a
					// no-current-track toast is shown.
					if (isPlaylistPlaying() && playlist.isValidIndex(service.getPlaylist().getCurrentIndex()))
					{
						getListView().setSelection(service.getPlaylist().getCurrentIndex() - listOffset);
						result = true;
						break;
					}
				}

				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			}			
		}
		
		
		if (result != true)
		{
			if (ActionBarHelper.handleOptionsItem(this, item))
				result = true;
			else
				result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}
	
	
	
	
	
	/**
	 * Returns true if this activity's playlist is the one loaded in the audio service.
	 * 
	 * @return	True if the audio service is using this playlist
	 */
	private boolean isPlaylistPlaying()
	{
		// A null service or playlist counts as not playing; otherwise the two playlists are
		// compared with matches.
		return this.audioService != null && 
			   this.playlist != null && 
			   playlist.matches(audioService.getPlaylist());
	}
	
	
	
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		// Each entry's group id names the action and its item id carries the row position;
		// onContextItemSelected adds listOffset back to get the playlist index.
		super.onCreateContextMenu(menu, v, menuInfo);
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		
		int adjustedPosition = info.position + listOffset;

		// Only display the context menu for a valid item
		if (playlist != null && playlist.isValidIndex(adjustedPosition))
		{
			// Create the context menu on the selected item
			AudioItem item = playlist.getItem(adjustedPosition);

			// Set the menu title to the item title
			if (item != null)
			{
				// Track Info is offered only when the item exists; a null item gets a generic
				// header title and the other entries.
				menu.setHeaderTitle(item.getTitle());

				// Add the Track Info option
				menu.add(MENU_TRACK_INFO, info.position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs a phone radio.
			if (ringtoneEnabled && isCellularPhone())
				menu.add(MENU_RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone);

			if (notificationEnabled)
				menu.add(MENU_NOTIFICATION, info.position, 0, R.string.audio_context_menu_notification_sound);

			if (alarmEnabled)
				menu.add(MENU_ALARM, info.position, 0, R.string.audio_context_menu_alarm_sound);

			if (contextShareEnabled)
				menu.add(MENU_SHARE, info.position, 0, R.string.audio_context_menu_share);
		}
	}


	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		boolean handled;
		// An item id of -1 means no row was encoded, so the default handling applies; unknown
		// groups return the default result straight from the switch.
		int itemId = item.getItemId();
		
		if (itemId != -1)
		{
			int position = listOffset + itemId;
			switch (item.getGroupId())
			{
				case MENU_RINGTONE:
				{
					// Each sound entry re-checks its flag before setting the sound.
					if (ringtoneEnabled)
						setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case MENU_NOTIFICATION:
				{
					if (notificationEnabled)
						setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case MENU_ALARM:
				{
					if (alarmEnabled)
						setAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
				}

				case MENU_SHARE:
				{
					Intent intent = null;
					if (contextShareEnabled)
					{
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null)
							{
								// describeTrack wraps the text in the listening-to string; the
								// app-title fallback applies when the result is empty.
								String description = describeTrack(audioItem);
								if (description.length() == 0)
									description = getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, actionBarTheme));

								intent = new Intent(Intent.ACTION_SEND);

								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, description);
							}
					    	else
					    	{
					    		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					    	}
						}
				    	else
				    	{
				    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				    	}
					}

					if (intent != null)
					{
						startActivity(intent);
					}
					break;
				}

				case MENU_TRACK_INFO:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							audioItem.getSource().isLiveStream();
							// Only records the item and shows the progress dialog; onPrepareDialog
							// starts the matching fetch.
							pendingTrackInfoItem = audioItem;
							showDialog(DIALOG_PROGRESS);
						}
					}
					break;
				}

				case MENU_PLAYLIST_DOWNLOAD:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							// Live streams and non-downloadable items are skipped. A bound cache
							// service is called directly; otherwise a DOWNLOAD intent starts the
							// service with AUTOPLAY true.
							if (audioItem.isDownloadable() && !audioItem.getSource().isLiveStream())
							{
								if (cacheService != null)
								{
									cacheService.downloadFile(audioItem.getUri(), false, true);
								}
								else
								{
									Intent intent = new Intent("com.BrideFen.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.BrideFen.extra.FROM_URI", audioItem.getUri());
									intent.putExtra("com.BrideFen.extra.AUTOPLAY", true);
									startService(intent);
								}
							}
						}
					}
					break;
				}

				case MENU_PLAYLIST_DOWNLOAD_SILENTLY:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							// Same as the download entry, but the last argument and AUTOPLAY are
							// false.
							if (audioItem.isDownloadable() && !audioItem.getSource().isLiveStream())
							{
								if (cacheService != null)
								{
									cacheService.downloadFile(audioItem.getUri(), false, false);
								}
								else
								{
									Intent intent = new Intent("com.BrideFen.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.BrideFen.extra.FROM_URI", audioItem.getUri());
									intent.putExtra("com.BrideFen.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					break;
				}

				case MENU_PLAYLIST_CANCEL_DOWNLOAD:
				{
					// Cancelling needs a bound cache service; there is no intent fallback.
					if (playlist != null && cacheService != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							cacheService.cancelDownload(audioItem.getUri());
						}
					}
					break;
				}

				case MENU_PLAYLIST_STREAM:
				{
					// Both stream entries start playback through playTrack.
					playTrack(position);
					break;
				}

				case MENU_PLAYLIST_STREAM_CACHE:
				{
					playTrack(position);
					break;
				}

				case MENU_PAUSE:
				{
					// Pause and stop act only on the row that is the current track of the playlist
					// the service is playing.
					if (audioService != null && playlist != null)
					{
						boolean isCurrentTrack = playlist.matches(audioService.getPlaylist());
						if (isCurrentTrack && playlist.isCurrentIndex(position))
						{
							audioService.refreshPlaylist();
							audioService.setAutoPlay(false);

							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}

				case MENU_STOP:
				{
					if (audioService != null && playlist != null)
					{
						boolean isCurrentTrack = playlist.matches(audioService.getPlaylist());
						if (isCurrentTrack && playlist.isCurrentIndex(position))
						{
							audioService.refreshPlaylist();
							audioService.setAutoPlay(false);

							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}

				case MENU_CLEAR_BOOKMARK:
				{
					// For the current track the service's position is reset as well. When the
					// cache service is bound, the stored progress goes to 0. The list is redrawn
					// only when a position or progress was reset.
					if (audioService != null && playlist != null)
					{
						boolean refresh;

						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							audioService.refreshPlaylist();
							audioService.setAutoPlay(false);
							audioService.resetPosition();
							if (cacheService != null)
							{
								cacheService.setProgress(playlist.getTrackUri(position), 0);
							}
							refresh = true;
						}
						else if (cacheService != null)
						{
							cacheService.setProgress(playlist.getTrackUri(position), 0);
							refresh = true;
						}
						else
						{
							refresh = false;
						}

						if (refresh)
						{
							BaseAdapter adapter = (BaseAdapter) getListAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}

				case MENU_PLAYLIST_DELETE_FILE:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							// Deletes through the bound cache service, or sends a DELETE intent
							// when it is not bound.
							if (cacheService != null)
							{
								cacheService.deleteCachedFile(audioItem.getUri());
							}
							else
							{
								Intent intent = new Intent("com.BrideFen.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.BrideFen.extra.FROM_URI", audioItem.getUri());
								startService(intent);
							}
						}
					}
					break;
				}

				default:
				{
					return super.onContextItemSelected(item);
				}
			}
			
			handled = true;
		}
		else
		{
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}
	
	
	
	
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Managed dialogs: after a configuration change the framework recreates them and calls
        // onPrepareDialog again. That is how the saved track info fields and the pending item
        // reach a rebuilt dialog.
        Dialog dialog;
        
        switch (id)
        {
	        case DIALOG_CREATE:
	    		dialog = DialogFactory.create(this);
	    		break;
	        
        	case DIALOG_TRACK_INFO:
        		LayoutInflater factory = LayoutInflater.from(this);
        		
        		// Kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can
        		// read its scroll.
        		trackInfoView = factory.inflate(R.layout.audio_track_info, null);

        		AlertDialog trackInfoDialog = new AlertDialog.Builder(this)
        			                            .setTitle(R.string.track_info_dialog_title)
        			                            .setView(trackInfoView)
        			                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        			                            {
    									            @Override
    									            public void onClick(DialogInterface dialog, int whichButton)
    									            {
    									            	// Clearing the flag on OK or cancel means a later
    									            	// recreation no longer forces a max age of 0 and
    									            	// onPrepareDialog no longer fills the view.
    									            	showingTrackInfo = false;
    									            }
        			                            })
        			                            .setOnCancelListener(new DialogInterface.OnCancelListener()
        			                            {
        			                            	@Override
        			                            	public void onCancel(DialogInterface dialog)
        			                            	{
                                                    showingTrackInfo = false;
        			                            }})
        			                            .create();
        		
        		dialog = trackInfoDialog;
        		break;
        		
        	case DIALOG_PROGRESS:
	    		ProgressDialog progressDialog = new ProgressDialog(this);
	    		progressDialog.setMessage(getString(R.string.getting_track_info));
	    		progressDialog.setIndeterminate(true);
	    		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
	    		{
                	@Override
                	public void onCancel(DialogInterface dialog)
                	{
                		// Cancelling stops the fetch and removes the dialog so the next showDialog
                		// builds a new one; with no task running, nothing is done here.
                		if (trackInfoTask != null)
                		{
                			// Cancel the task
                			trackInfoTask.cancel(true);
                			trackInfoTask = null;
                			
                			pendingTrackInfoItem = null;
                			
                			removeDialog(DIALOG_PROGRESS);
                		}
                	}});
	    		
	    		dialog = progressDialog;
	    		break;
        	
        	default:
        	{
        		dialog = super.onCreateDialog(id);
        	}
        }
        
        return dialog;
    }
    
    
    
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Fills the info dialog from the saved fields, or starts the fetch for the progress
		// dialog; runs on each showDialog and on dialog recreation.
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO)
		{
			// For each of artist, album, year, stream info and description, a non-empty value
			// shows the heading, divider and text, while null or empty hides all three.
			if (showingTrackInfo)
			{				
				// Update to reflect the desired track info
				if (trackInfoView != null)
				{
					TextView title_text = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (title_text != null)
					{
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							title_text.setText(trackInfoTitle);
						}
						else
						{
							title_text.setText(getString(R.string.track_has_no_title));
						}
					}

					View artist_heading = trackInfoView.findViewById(R.id.artist_heading);
					View artist_line = trackInfoView.findViewById(R.id.artist_line);
					TextView artist_text = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artist_heading != null) artist_heading.setVisibility(View.VISIBLE);
						if (artist_line != null) artist_line.setVisibility(View.VISIBLE);
						if (artist_text != null)
						{
							artist_text.setText(trackInfoArtist);
							artist_text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artist_heading != null) artist_heading.setVisibility(View.GONE);
						if (artist_line != null) artist_line.setVisibility(View.GONE);
						if (artist_text != null) artist_text.setVisibility(View.GONE);
					}

					View album_heading = trackInfoView.findViewById(R.id.album_heading);
					View album_line = trackInfoView.findViewById(R.id.album_line);
					TextView album_text = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (album_heading != null) album_heading.setVisibility(View.VISIBLE);
						if (album_line != null) album_line.setVisibility(View.VISIBLE);
						if (album_text != null)
						{
							album_text.setText(trackInfoAlbum);
							album_text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (album_heading != null) album_heading.setVisibility(View.GONE);
						if (album_line != null) album_line.setVisibility(View.GONE);
						if (album_text != null) album_text.setVisibility(View.GONE);
					}

					View year_heading = trackInfoView.findViewById(R.id.year_heading);
					View year_line = trackInfoView.findViewById(R.id.year_line);
					TextView year_text = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (year_heading != null) year_heading.setVisibility(View.VISIBLE);
						if (year_line != null) year_line.setVisibility(View.VISIBLE);
						if (year_text != null)
						{
							year_text.setText(trackInfoYear);
							year_text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (year_heading != null) year_heading.setVisibility(View.GONE);
						if (year_line != null) year_line.setVisibility(View.GONE);
						if (year_text != null) year_text.setVisibility(View.GONE);
					}

					View shoutcast_heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcast_line = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcast_text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcast_heading != null) shoutcast_heading.setVisibility(View.VISIBLE);
						if (shoutcast_line != null) shoutcast_line.setVisibility(View.VISIBLE);
						if (shoutcast_text != null)
						{
							shoutcast_text.setText(trackInfoShoutcast);
							shoutcast_text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcast_heading != null) shoutcast_heading.setVisibility(View.GONE);
						if (shoutcast_line != null) shoutcast_line.setVisibility(View.GONE);
						if (shoutcast_text != null) shoutcast_text.setVisibility(View.GONE);
					}

					View description_heading = trackInfoView.findViewById(R.id.description_heading);
					View description_line = trackInfoView.findViewById(R.id.description_line);
					TextView description_text = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (description_heading != null) description_heading.setVisibility(View.VISIBLE);
						if (description_line != null) description_line.setVisibility(View.VISIBLE);
						if (description_text != null)
						{
							description_text.setText(trackInfoDescription);
							description_text.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

							if (scrollView != null)
							{
								// Posted because the view has not been laid out when this runs;
								// scrolling afterwards restores the offset saved before
								// recreation. The scroll is restored only when a description is
								// shown.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{ 
										scrollView.scrollTo(0, trackInfoScrollY);
								}});
							}
						}
					}
					else
					{
						if (description_heading != null) description_heading.setVisibility(View.GONE);
						if (description_line != null) description_line.setVisibility(View.GONE);
						if (description_text != null) description_text.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_PROGRESS)
		{
			// Chooses the fetch by source: live streams go to ShoutcastInfoTask with the URI,
			// assets to AssetTrackInfoTask with an opened descriptor, and other items to
			// RemoteTrackInfoTask with the URI. Each callback removes the progress dialog, fills
			// the fields and shows the info dialog.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null)
			{
				if (item.getSource().isLiveStream())
				{
					pendingTrackInfoItem = item;

					ShoutcastInfoTask.LocalTrackInfoCallback callback = new ShoutcastInfoTask.LocalTrackInfoCallback()
					{
						@Override
						public void onResult(ShoutcastInfo info)
						{
							// Removing rather than dismissing discards the progress dialog, so a
							// later showDialog runs onCreateDialog again.
							removeDialog(DIALOG_PROGRESS);

							pendingTrackInfoItem = null;
							// The result counts only when it is not null and not the same object
							// as ShoutcastInfo.empty().
							if (info != null && info != ShoutcastInfo.empty())
							{
								String separator = System.getProperty("line.separator");

								// With a song title, the dialog title becomes the item title, two
								// line separators and the song; e.g. "Station" and "Song" give
								// "Station\n\nSong" where the separator is "\n".
								if (info.getSongTitle().length() > 0)
								{
									trackInfoTitle = item.getTitle() + separator + separator + info.getSongTitle();
								}
								else
								{
									trackInfoTitle = item.getTitle();
								}

								StringBuilder builder = new StringBuilder();

								// A non-zero status reads as online; the listener, peak, maximum
								// and bitrate lines follow, one per line.
								if (info.getStatus() != 0)
								{
									builder.append(getString(R.string.metadata_status_online));
								}
								else
								{
									builder.append(getString(R.string.metadata_status_offline));
								}

								builder.append(separator);
								String listeners = getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getUniqueListeners());
								builder.append(listeners);
								builder.append(separator);
								String peakListeners = getString(R.string.metadata_peak_listeners, info.getPeakListeners());
								builder.append(peakListeners);
								builder.append(separator);
								String maxListeners = getString(R.string.metadata_max_listeners, info.getMaxListeners());
								builder.append(maxListeners);
								builder.append(separator);
								String bitrate = getString(R.string.metadata_bitrate, info.getBitrate());
								builder.append(bitrate);

								trackInfoShoutcast = builder.toString();
							}
							else
							{
								trackInfoTitle = item.getTitle();
								trackInfoShoutcast = "";
							}
							// Streams carry no artist, album or year here, so those rows are
							// hidden.
							trackInfoArtist = "";
							trackInfoAlbum = "";
							trackInfoYear = "";
							trackInfoDescription = item.getDescription();
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							trackInfoTask = null;

							// showingTrackInfo is set before showDialog so onPrepareDialog fills
							// the view.
							showDialog(DIALOG_TRACK_INFO);
						}};

					ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
					trackInfoTask = task;
					task.execute(new String[] {item.getUri()});
				}
				else
				{
					pendingTrackInfoItem = item;

					MetadataListener listener = new MetadataListener()
					{
						@Override
						public void onMetadata(TrackMetadata metadata)
						{
							removeDialog(DIALOG_PROGRESS);

							pendingTrackInfoItem = null;
							trackInfoTitle = item.getTitle();
							
							// A null metadata result leaves artist, album and year empty, which
							// hides those rows.
							if (metadata != null)
							{
								trackInfoArtist = metadata.getArtist();
								trackInfoAlbum = metadata.getAlbum();
								trackInfoYear = metadata.getYear();
							}
							else
							{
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

					if (item.isAsset())
					{
		                AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
		                trackInfoTask = task;

		                try
						{
							String fileName = item.getUri();
		                    String directory = playlist != null ? playlist.getFolder() : null;
		                    
		                    // The asset path is the playlist folder plus the item URI when the
		                    // folder is non-empty; e.g. folder "audio" and URI "a.mp3" open
		                    // "audio/a.mp3".
		                    String assetName = fileName;
		                    if (directory != null && !"".equals(directory))
			                    assetName = directory + "/" + fileName;
		                    
		                    AssetFileDescriptor fd = getAssets().openFd(assetName);
		                    task.execute(new AssetFileDescriptor[] {fd});
						}
						catch (IOException e)
						{
							e.printStackTrace();
							
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							
			                // On failure the info dialog is still shown with the item's title and
			                // description; the switch is posted so it runs after onPrepareDialog
			                // has returned.
			                if (handler != null)
			                {
				                handler.post(new Runnable()
				                {
					                @Override
					                public void run()
					                {
							        	removeDialog(DIALOG_PROGRESS);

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
							        	
							        	showDialog(DIALOG_TRACK_INFO);
					                }
				                });
			                }
						}					
					}
					else
					{
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
						trackInfoTask = task;
		                task.execute(new String[] {item.getUri()});
					}
				}
			}
			else
			{
                // Without a pending item, for example a progress dialog recreated with nothing to
                // fetch, the dialog is removed and an error toast shown, again after this method
                // returns.
                if (handler != null)
                {
	                handler.post(new Runnable()
	                {
		                @Override
		                public void run()
		                {
		                	removeDialog(DIALOG_PROGRESS);
							Toast.makeText(Radio128000.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		                }
	                });
                }
			}
		}
	}


	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}	
	
	
	
	
	private boolean isCellularPhone()
	{
		// Counts as a phone unless the telephony service reports PHONE_TYPE_NONE; a missing
		// telephony service also counts as a phone.
		boolean isPhone = true;
		
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephony != null && telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
			isPhone = false;
		
		return isPhone;
	}
	
	
	
	
	private void setAsSound(int position, int type)
	{
		// Setting a sound needs mounted external storage, a valid index and a non-stream item, and
		// a ringtone also needs a phone. The work goes to SetRingtoneService, whose result
		// broadcasts reach SetRingtoneReceiver.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			// Check the playlist
			if (playlist != null)
			{
				AudioItem selectedItem = null;
				if (playlist.isValidIndex(position))
					selectedItem = playlist.getItem(position);

				if (selectedItem != null)
				{
					if (selectedItem.getSource().isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else
					{
						// A ringtone can only be set on a phone
						if (!isCellularPhone() && type == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							// The service gets the item, the playlist folder and the
							// RingtoneManager type.
							Intent intent = new Intent(this, SetRingtoneService.class);

							intent.putExtra("com.BrideFen.SetRingtoneService.AUDIO_ITEM", selectedItem);
							intent.putExtra("com.BrideFen.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							intent.putExtra("com.BrideFen.SetRingtoneService.RINGTONE_TYPE", type);

							startService(intent);
						}
					}
				}
		    	else
		    	{
		    		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		    	}
			}
	    	else
	    	{
	    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    	}
		}
    	else
    	{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    	}
	}
	
	
	
	
	private String getRingtoneTypeName(int type)
	{
		String name;
		
		// Accepts the three RingtoneManager types that setAsSound uses; any other value throws.
		switch (type)
		{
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
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return name;
	}
	
	
	
	
	private Intent buildShareIntent()
	{
		// With an active service, the text is the listening-to string with the now-playing text,
		// unless that is the no-track text, plus the current item's URI when shareable. Otherwise
		// the playlist's current item is described. If both give nothing, the app title is shared.
		String text = "";
		
		// This branch is taken whenever the service is active, even if it is playing another
		// playlist.
		if (audioService != null && audioService.isActive())
		{
			String nowPlaying = audioService.getNowPlayingText();
			if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
			{
				text = getString(R.string.listening_to, nowPlaying);
			}
			
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.isUriShareable())
			{
				if (text.length() > 0)
				{
					text = text + " ";
				}
				text = text + item.getUri();
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1)
		{
			text = describeTrack(playlist.getCurrentItem());
		}
		
		String shareText = text.length() == 0 ? getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, actionBarTheme)) : text;
		
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, shareText);
		return intent;
	}
	
	
	
	
	/**
	 * Builds the "listening to" text for the specified item: its title with any details
	 * in parentheses, or its URI when it has no title.
	 */
	private String describeTrack(AudioItem item)
	{
		// The title is followed by the available details in parentheses, joined by commas; e.g.
		// title "Song", artist "Band" and album "Live" give "Song (Band, Live)". A shareable URI
		// is appended after a space. With no title the URI alone is used, or an empty string.
		String description;
		
		if (item != null)
		{
			description = item.getTitle();
			if (description != null && description.length() > 0)
			{
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
				if (hasArtist || hasAlbum || hasYear)
				{
					String details = description + " (";
					if (hasArtist)
					{
						details = details + artist;
						if (hasAlbum)
						{
							details = details + ", " + album;
						}
						if (hasYear)
						{
							details = details + ", " + year;
						}
					}
					else if (hasAlbum)
					{
						details = details + album;
						if (hasYear)
						{
							details = details + ", " + year;
						}
					}
					else if (hasYear)
					{
						details = details + year;
					}
					description = details + ")";
				}
				
				if (item.isUriShareable())
				{
					if (description.length() > 0)
					{
						description = description + " ";
					}
					description = description + item.getUri();
				}
			}
			else
			{
				String uri = item.getUri();
				if (uri != null && uri.length() > 0)
				{
					description = item.getUri();
				}
				else
				{
					description = "";
				}
			}
		}
		else
		{
			description = "";
		}
		
		// Every path, including a null item, is wrapped in the listening-to string.
		return getString(R.string.listening_to, description);
	}
	
	
	
	
	@Override
	public void onClick(View view)
	{
		// Handles the control ids by sending service intents; prev and next move the playlist
		// locally when the service is not playing it.
		if (view != null)
		{
			int id = view.getId();
			
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// The playlist is handed over first so the index in the intent refers to it;
					// with no playlist, index 0 is sent.
					audioService.setPlaylist(playlist);
					audioService.refreshPlaylist();
					
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.BrideFen.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.BrideFen.extra.PLAYER_TYPE", 3);
					startService(intent);
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				// When the service plays this playlist it moves the track; otherwise only the
				// local selection moves and the list is redrawn, without starting playback.
				if (isPlaylistPlaying())
				{
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.previous();
					
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlaylistPlaying())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle_box)
			{
				// Toggles on the result of getShuffleMode, so any mode other than SEQUENTIAL
				// switches to SEQUENTIAL.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat_box)
			{
				// The next repeat mode comes from the stored preference, not from the playlist:
				// OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to OFF; with
				// nothing stored it starts from OFF.
				Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
				SharedPreferences preferences = getSharedPreferences(Preferences_Id, Context.MODE_PRIVATE);
				String repeatName = (preferences != null) ? preferences.getString(Audio_Player_Repeat, null) : null;
				if (repeatName != null)
				{
					mode = Playlist.RepeatMode.valueOf(repeatName);
				}
				switch (mode)
				{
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
	
	
	
	
	// Shows the progress indicator on the Refresh Action, or defers it until the action exists
	private void showRefreshProgress()
	{
		// Attaches an indeterminate progress view to the Refresh action, or records the request
		// until onCreateOptionsMenu provides the action.
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressOnReady = false;
		}
		else
		{
			startProgressOnReady = true;
		}
	}
	
	
	
	
	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(null);
		}
		
		// Cleared even when no action exists, so a later menu creation does not start a spinner.
		startProgressOnReady = false;
	}
	
	
	
	
	// Updates the title, time and play buttons from the audio service state
	private void refreshPlaybackUi()
	{
		// Acts only while the service plays this playlist. An inactive service shows 0:00; an
		// active one shows its position, or 0:00 for -1, and starts the update loop while playing.
		// The title is rewritten only while titleView is null.
		if (audioService != null && isPlaylistPlaying())
		{
			if (audioService.isActive())
			{
				if (titleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				
				int position = audioService.getPosition();
				if (position != -1)
				{
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					setTimeText("0:00");
				}
				
				if (audioService.isPlaying() && timeView != null)
				{
					// progressUpdater reposts itself every 1000 ms while the service keeps
					// playing.
					timeView.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				setTimeText("0:00");
			}
			
			updatePlayButtons(audioService.isPlaying());
		}
	}
	
	
	
	
	private void loadPlaylist(long maxAge)
	{
		// Asks the manager to load the saved JSON playlist no older than maxAge; it answers with
		// PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an expansion.
		Intent intent = new Intent("com.BrideFen.Radio128000.PlaylistManager.action.LOAD", null, this, Radio128000_PlaylistManager.class);
		intent.putExtra("com.BrideFen.PlaylistManager.extra.FILENAME", "Radio128000_playlist.json");
		intent.putExtra("com.BrideFen.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	
	
	
	
	private void savePlaylist()
	{
		Intent intent = new Intent("com.BrideFen.Radio128000.PlaylistManager.action.SAVE", null, this, Radio128000_PlaylistManager.class);
		intent.putExtra("com.BrideFen.PlaylistManager.extra.FILENAME", "Radio128000_playlist.json");
		// The manager reads the playlist from its static slot, so it is set before the SAVE
		// request; the PLAYLIST_SAVED reply is not acted on.
		Radio128000_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	
	
	
	private void updatePlayButtons(boolean playing)
	{
		// Pause is shown only while playing this activity's playlist; otherwise play is shown.
		boolean showPause = playing && isPlaylistPlaying();
		
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	
	
	
	
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// One Toast is reused, so quick repeated messages replace its text instead of queuing;
			// null or empty messages are ignored.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	
	
	
	private void setTimeText(String text)
	{
		// Looked up lazily; before the controls exist the text is dropped.
		if (timeView == null)
		{
			timeView = (TextView) findViewById(R.id.time_current);
		}
		
		if (timeView != null)
		{
			timeView.setText(text);
		}
	}
	
	
	
	
	private void setTrackTitle(String title)
	{
		// statusText is updated even when no title view exists, so the text still survives
		// recreation.
		statusText = title;
		
		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}
		
		if (titleView != null)
		{
			titleView.setText(title);
		}
	}
	
	
	
	
	/**
	 * Carries the current track and player state over from the service's playlist to the
	 * specified playlist and hands it to the service.
	 */
	private void syncPlaylistState(Playlist newPlaylist)
	{
		// Prepares a new playlist for the service. If the service's playlist differs from
		// this.playlist but matches the new one, the service's current track is located in the new
		// playlist. The service's state is then copied and the new playlist handed over. Both
		// callers assign this.playlist first, so isEqualTo compares the service's playlist with
		// the new one.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.reset();
				if (!servicePlaylist.isEqualTo(this.playlist))
				{
					// A service playlist that neither equals nor matches returns early, so the
					// service keeps its own playlist and nothing is changed.
					if (!servicePlaylist.matches(newPlaylist))
					{
						return;
					}
					
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if it holds the item the service reports
					// as current. For example, index 4 holding a different item triggers a search
					// of the new playlist, first by item and then by URI. An invalid result leaves
					// the new playlist's index unchanged.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.getUri());
							}
						}
						else
						{
							index = -1;
						}
					}
					
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				
				// The playback state is copied whenever the service has a playlist; with none, the
				// new playlist is handed over as it is.
				newPlaylist.setState(audioService.getState());
			}
			
			audioService.setPlaylist(newPlaylist);
			audioService.refreshPlaylist();
		}
	}
	
	
	
	
	/**
	 * Dialog ids for showDialog; DIALOG_PROGRESS runs the info fetch and DIALOG_TRACK_INFO shows
	 * its result.
	 */
	private static final int DIALOG_CREATE = 0;
	private static final int DIALOG_PROGRESS = 3;
	private static final int DIALOG_TRACK_INFO = 2;

	/**
	 * Context menu group ids; the group selects the action and the item id carries the row.
	 */
	private static final int MENU_RINGTONE = 1;
	private static final int MENU_NOTIFICATION = 2;
	private static final int MENU_ALARM = 3;
	private static final int MENU_SHARE = 4;
	private static final int MENU_TRACK_INFO = 6;
	
	private static final int MENU_PLAYLIST_DOWNLOAD = 11;
	private static final int MENU_PLAYLIST_DOWNLOAD_SILENTLY = 12;
	private static final int MENU_PLAYLIST_CANCEL_DOWNLOAD = 13;
	private static final int MENU_PLAYLIST_STREAM = 14;
	private static final int MENU_PLAYLIST_STREAM_CACHE = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_CLEAR_BOOKMARK = 18;
	private static final int MENU_PLAYLIST_DELETE_FILE = 19;

    /**
     * Preference keys holding enum names for the repeat and shuffle modes.
     */
    private static final String Audio_Player_Repeat = "REPEAT_MODE";
    private static final String Audio_Player_Shuffle = "PLAYLIST_MODE";
	
	/**
	 * Shared preferences file for the modes; the list position and playlist state go to the
	 * activity-private preferences instead.
	 */
	private static final String Preferences_Id = "com.BrideFen.AudioActivity";
	
	
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
    	@Override
		public void onReceive(Context context, Intent intent)
		{
    		// Both ringtone service results are recognized; neither triggers any further action.
    		String action = intent.getAction();

    		if ("com.BrideFen.SetRingtoneService.RINGTONE_SET".equals(action))
    		{
    			
    		}
    		else if ("com.BrideFen.SetRingtoneService.ERROR".equals(action))
    		{
    			
    		}
		}
    }
    
    
    
    
    /**
     * Play service receiver.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
    	/**
    	 * Ignores each broadcast while the service is not playing this activity's playlist.
    	 */
    	@Override
		public void onReceive(Context context, Intent intent)
		{
    		// If playlist is current playlist, process the broadcast
            if (!isPlaylistPlaying())
            	return;
    		
            // Process the intent
    		String action = intent.getAction();
    		
			if ("com.BrideFen.broadcast.STATE_CHANGED".equals(action))
			{
                // A missing or unknown state string makes valueOf throw.
                String state = intent.getStringExtra("com.BrideFen.extra.STATE");
                intent.getIntExtra("com.BrideFen.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state))
                {
	                // Preparing shows the new title and the pause button, stops blinking and
	                // resets the progress and time.
	                case Preparing:
	                {
	                	if (audioService != null)
		                {
	                		setTrackTitle(audioService.getNowPlayingText());
		                }

	                	updatePlayButtons(true);

                		if (blinkHelper != null)
						{
                			if (timeView != null)
                			{            				
								blinkHelper.stop();
								timeView.setVisibility(View.VISIBLE);
                			}
						}

                		if (progressBar != null)
                		{
	                		progressBar.setProgress(0);
                		}
                		setTimeText("0:00");
                		
                		break;
	                }
                
	                case Playing:
	                {
	                	// refreshPlaybackUi starts the one-second position updates.
	                	refreshPlaybackUi();

                		updatePlayButtons(true);
                		
                		if (blinkHelper != null)
						{
                			if (timeView != null)
                			{            				
								blinkHelper.stop();
								timeView.setVisibility(View.VISIBLE);
                			}
						}
            		
	                    break;
	                }
                
	                case Paused:
	                {
	                	// Paused blinks the time until another state stops the timer.
	                	updatePlayButtons(false);
                		
	                	if (blinkHelper != null)
	                		blinkHelper.start();
                    
	                    break;
	                }
	                
	                case Stopped:
	                {
	                	// The seek bar is looked up here on a stop so the reset reaches it.
	                	if (progressBar == null)
	                		progressBar = (SeekBar) findViewById(R.id.seekbar);
	                		
	                	if (progressBar != null)
                			progressBar.setProgress(0);
                		
                		setTimeText("0:00");

                		updatePlayButtons(false);

                		if (blinkHelper != null)
						{
                			if (timeView != null)
                			{            				
								blinkHelper.stop();
								timeView.setVisibility(View.VISIBLE);
                			}
						}
                		
                		// A real title is cleared on stop; the no-track text is left as it is.
                		if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                		{
                			setTrackTitle("");
                		}
                    
	                    break;
	                }
	                
	                default:
	                	break;
                }
		        
	            // Refresh the list with the new status
	            BaseAdapter adapter = (BaseAdapter) getListAdapter();
	            // The rows are redrawn after each state change so their status follows the
	            // service.
	            if (adapter != null)
	            {
	            	adapter.notifyDataSetChanged();
	            }
			}
			else if ("com.BrideFen.broadcast.POSITION_CHANGED".equals(action))
			{
				if (progressBar != null)
				{
					// Uses the position from the broadcast, defaulting to 0; the seek bar is
					// updated only when already found.
					int position = intent.getIntExtra("com.BrideFen.extra.SEEK_POSITION", 0);
					progressBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else 
				{
					int position = intent.getIntExtra("com.BrideFen.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.BrideFen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// An empty text becomes the no-track string. While the service is stopped, a
				// non-empty text is blanked if the title shows anything other than the no-track
				// string; e.g. stopped with "Song A" showing, a new "Song B" clears the title.
				String title = intent.getStringExtra("com.BrideFen.extra.NOW_PLAYING_TEXT");
				if (title != null && title.length() != 0)
				{
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
					{
			    		if (statusText != null && !statusText.equals(getString(R.string.no_track)))
			    		{
							title = "";
			    		}
					}
				}
				else
				{
					title = getString(R.string.no_track);
				}
				
				setTrackTitle(title);
			}
			else if ("com.BrideFen.broadcast.TRACK_CHANGED".equals(action))
			{
				// Nothing to do here
			}
	        else if ("com.BrideFen.broadcast.ERROR".equals(action))
	        {
	        	// The error message replaces the title; a missing message changes nothing.
	        	final String error = intent.getStringExtra("com.BrideFen.extra.ERROR_MESSAGE");
	        	if (error != null)
	        	{
	        		setTrackTitle(error);
				}
	        }
		}
    }

    
    
    
    
    /**
     * File download receiver.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
    	Radio128000 activity;
    	
    	@Override
		public void onReceive(Context context, Intent intent)
		{
    		Radio128000 activity = this.activity;
    	}
    }
    
    
    
    
    /**
     * Registered only between onStart and onStop, so results that arrive while stopped are not
     * seen here; onRestart queries the manager's status instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
    	@Override
		public void onReceive(Context context, Intent intent)
		{
            // Process the intent
    		String action = intent.getAction();
    		
			// LOADED and EXPANDED install the manager's playlist the same way; LOADED also saves
			// it back, while EXPANDED hides the refresh spinner even when no playlist came back.
			if ("com.BrideFen.Radio128000.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
				// Only hand the new playlist to the service if the service uses the current playlist
				boolean updateService = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
				
				// Repeat is reset to OFF here regardless of the stored preference; shuffle comes
				// from getShuffleMode.
				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;

            	Playlist.ShuffleMode shuffle = getShuffleMode();

            	Playlist loaded = Radio128000_PlaylistManager.getCurrentPlaylist();
            	if (loaded != null)
            	{
            		playlist = loaded;
					playlist.setRepeatMode(repeat);
					playlist.setShuffleMode(shuffle);
					
					// Syncing first carries the service's current track and state into the new
					// playlist before the list shows it and the first-load autoplay decision is
					// made.
					syncPlaylistState(playlist);
	            	
	            	restoreListView(getListView());
	            	
	            	// Save the new playlist
	            	savePlaylist();
	            	
	            	if (updateService)
	            	{
	            		// Send the new playlist to the service
						audioService.setPlaylist(playlist);
						audioService.refreshPlaylist();
	            	}
	            	
			    	refreshPlaybackUi();
			    	
					if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						// A paused service playing this list restarts the blink after the UI
						// refresh.
						if (blinkHelper != null)
							blinkHelper.start();
					}
            	}
            }
    		else if ("com.BrideFen.Radio128000.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Start the expansion
            	expandPlaylist();
            }
    		else if ("com.BrideFen.Radio128000.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
				// Only hand the new playlist to the service if the service uses the current playlist
            	boolean updateService = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
            	
            	Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;

            	Playlist.ShuffleMode shuffle = getShuffleMode();
            	
            	Playlist expanded = Radio128000_PlaylistManager.getCurrentPlaylist();
            	if (expanded != null)
            	{
            		playlist = expanded;
            		playlist.setRepeatMode(repeat);
            		playlist.setShuffleMode(shuffle);
            		
            		syncPlaylistState(playlist);
            		
                    restoreListView(getListView());
                	
                    if (updateService)
                    {
                    	// Send the new playlist to the service
						audioService.setPlaylist(playlist);
						audioService.refreshPlaylist();
                    }
            	}
            	
            	// Hidden even if the manager returned no playlist.
            	hideRefreshProgress();
            }
    		else if ("com.BrideFen.Radio128000.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            	// Nothing to do here
            }
    		else if ("com.BrideFen.Radio128000.PlaylistManager.broadcast.ERROR".equals(action))
    		{
                // Only ERROR_EXPANDING is acted on, by hiding the spinner; a status name that is
                // not a PlaylistStatus constant makes valueOf throw.
                String stringStatus = intent.getStringExtra("com.BrideFen.PlaylistManager.extra.STATUS");
                
                if (stringStatus != null)
                {
	                PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
	                switch (status)
	                {
		                case ERROR_EXPANDING:
		                {
			                hideRefreshProgress();
			                break;
		                }
		                
		                default:
		                	break;
	                }
                }                
    		}
		}
    }
    
    
    
    
    /**
     * Synchronizes the cache state of the playlist items with the cache and audio services.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object>
    {
    	/**
    	 * Activity whose playlist and services doInBackground reads.
    	 */
    	Radio128000 activity;
    	
    	
    	@Override
		protected final Object doInBackground(Object... params)
		{
    		boolean changed = false;

    		Radio128000 activity = this.activity;
            
    		// Needs both a playlist and a cache service. With the audio service bound, cache
    		// states are also matched against playback; without it, only missing files are found.
    		if (activity.playlist != null && activity.cacheService != null)
    		{
    			// Read once per run, before the loop.
    			boolean cacheEnabled = CacheSettings.isCacheEnabled();
    			boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
    			
    			AudioService service = activity.audioService;
    			if (service != null)
    			{
                    // Flag if this is the playlist playing 
                    boolean isCurrentPlaylist = activity.playlist.matches(service.getPlaylist());
    				
                    AudioItem currentItem = null;
                    // Only when this playlist is the service's does the current item come from the
                    // service; otherwise each row is compared with AudioItem.empty().
                    if (isCurrentPlaylist)
                    {
                    	currentItem = service.getCurrentItem();
                    }
                    else
                    {
                    	currentItem = AudioItem.empty();
                    }
    				
    				int count = activity.playlist.size();
    				// isCancelled is checked on each pass, so the cancel in onStop ends the loop
    				// early.
    				for (int i = 0; i < count && !isCancelled(); i++)
    				{
    					AudioItem item = activity.playlist.getItem(i);
    					if (item != null)
    					{
	    					String fileUri = item.getUri();
	    					
	    					// Flag if this is the file playing
							boolean isCurrentTrack = item.isSameAs(currentItem);

	    					if (activity.cacheService.hasItem(fileUri))
	    					{
	    						// The service has info on this track, reconcile cache (mark track as cached or uncached) and downloading (mark playing or streaming)
	        	            	CacheItem cacheItem = activity.cacheService.getItem(fileUri);
	        	            	if (cacheItem.isDownloaded())
	        	            	{
	        	            		// A downloaded record counts as cached only if caching is
	        	            		// enabled and the file exists; with caching disabled, each
	        	            		// downloaded record in the list is marked not downloaded.
	        	            		boolean cached = cacheEnabled && activity.cacheService != null && fileUri != null && fileUri.length() > 0 && (new File(activity.cacheService.getFilePath(fileUri)).exists());
		        					if (!cached)
		        					{
		        						// File has been deleted without deleting the record
	        	            			activity.cacheService.setDownloaded(fileUri, false);
		        						changed = true;
		        					}        					 
	        	            	}
	        	            	
	    						CacheItem.CacheState internalState = cacheItem.getState();

	    						// Queued items are requested again silently when auto download is
	    						// on and the item is downloadable and not a live stream.
	    						if (autoDownloadEnabled && internalState == CacheItem.CacheState.QUEUED)
	    						{
	    							// Re-enqueue queued items
	        	                	if (item.isDownloadable() && !item.getSource().isLiveStream())
	        	                	{
	        	                		activity.cacheService.downloadFile(item.getUri(), false, false);
	        	                	}
	    						}
	    						else if (internalState == CacheItem.CacheState.PLAYING ||
	    								 internalState == CacheItem.CacheState.STREAMING)
	    						{
	    							// Fix playing or streaming state that should no longer be playing or streaming
	        						if (!(isCurrentPlaylist && isCurrentTrack))
	        						{
        	            				// A playing or streaming mark on any track other than the
        	            				// service's current one is reset to STOPPED.
        	            				activity.cacheService.setStatus(fileUri, CacheItem.CacheState.STOPPED);
	        			            	changed = true;
	        						}
	        	            	}
	    					}
	    					
	    					// The current track's record is set to STREAMING, PLAYING or PAUSED
	    					// from the service; a stopped service leaves it unchanged.
	    					if (isCurrentPlaylist && isCurrentTrack)
		            		{
	        	            	if (service.isPlaying())
	        	            	{
	        	            		if (service.isStreaming())
	        	            		{
	        	            			activity.cacheService.setStatus(fileUri, CacheItem.CacheState.STREAMING);
	        	            			changed = true;
	        	            		}
	        	            		else
	        	            		{
	        	            			activity.cacheService.setStatus(fileUri, CacheItem.CacheState.PLAYING);
	        	            			changed = true;
	        	            		}
	        	            	}
	        	            	else if (service.isPaused())
		            			{
	        	            		activity.cacheService.setStatus(fileUri, CacheItem.CacheState.PAUSED);
	        	            		changed = true;
		            			}
		            		}
    					}
    				}
    			}
    			else
    			{
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String fileUri = item.getUri();
	    					
	    					if (activity.cacheService.hasItem(fileUri))
	    					{
	        	            	CacheItem cacheItem = activity.cacheService.getItem(fileUri);
	        	            	if (cacheItem.isDownloaded())
	        	            	{
	        	            		boolean cached = cacheEnabled && activity.cacheService != null && fileUri != null && fileUri.length() > 0 && (new File(activity.cacheService.getFilePath(fileUri)).exists());
		        					if (!cached)
		        					{
		        						// File has been deleted without deleting the record
	        	            			activity.cacheService.setDownloaded(fileUri, false);
		        						changed = true;
		        					}        					 
	        	            	}
					    	}
						}
					}
    			}
    		}
    		else
    		{
    			if (activity.playlist != null)
    			{
    				AudioCacheService service = activity.cacheService;
    			}
    		}
    		
            // changed tells onPostExecute whether the list needs redrawing.
            return new Boolean(changed);
		}


        @Override
		protected final void onPostExecute(Object result)
		{
    		Boolean refresh = (Boolean) result;
    		// Redraws the list on the UI thread only when the run was not cancelled and changed a
    		// record.
    		if (this.isCancelled() == false && refresh)
    		{
    			BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
    			if (adapter != null)
    			{
            		adapter.notifyDataSetChanged();
    			}
    		}
    	}


        @Override
		protected final void onCancelled()
        {
        }
    }

    
    
    
    /**
     * Timer to get progress updates from player.
     */
	private Runnable progressUpdater = new Runnable()
	{
	    @Override
	    public void run()
	    {
	    	// Reads the position, updates the seek bar when found and the time text, and reposts
	    	// itself on the same view after 1000 ms while the service is playing; once playback
	    	// stops, the chain ends.
	    	if (audioService != null)
	    	{
		    	if (progressBar != null)
		    	{
			    	int position = audioService.getPosition();
			    	if (position != -1)
			    	{
			    		progressBar.setProgress(position);
			    		setTimeText(TimeFormatter.format(position));
			    	}
			    	else
			    	{
			    		progressBar.setProgress(position);
			    		setTimeText("0:00");
			    	}
			    	
			    	if (audioService.isPlaying())
			    	{
			    		progressBar.postDelayed(progressUpdater, 1000);
			    	}
		    	}
		    	else
		    	{
			    	int position = audioService.getPosition();
			    	if (position != -1)
			    	{
			    		setTimeText(TimeFormatter.format(position));
			    	}
			    	else
			    	{
			    		setTimeText("0:00");
			    	}
			    	
			    	if (audioService.isPlaying())
			    	{
			    		timeView.postDelayed(progressUpdater, 1000);
			    	}
		    	}
	    	}
	    }
	};
	
	
	
	
	// Service connections
	private ServiceConnection audioConnection = new ServiceConnection()
    {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder is a ServiceBinder whose getService returns the AudioService instance;
			// the UI refresh below needs audioService set first.
			audioService = (AudioService) ((ServiceBinder) service).getService();
			serviceBound = true;

			// Start showing player status
			refreshPlaybackUi();
			
			// Show paused state
			if (audioService != null && isPlaylistPlaying())
			{
				// A paused service playing this list starts the blink right away.
				AudioService.PlaybackState state = audioService.getState();
				
				if (state == AudioService.PlaybackState.Paused)
				{						
					if (blinkHelper != null)
						blinkHelper.start();
				}
			}

			// Load/repair playlist
			if (Radio128000.this.playlist != null && audioService != null)
			{
				// Reconciles playlists: a non-empty service playlist that isSameAs ours replaces
				// ours so both share one object, an empty or missing one receives ours, and a
				// non-empty different one is left alone.
				Playlist loaded = audioService.getPlaylist();
				
				// Adopt the service's playlist if it matches, otherwise give the service ours
				if (loaded != null && loaded.size() != 0)
				{
					if (Radio128000.this.playlist.isSameAs(loaded))
					{
						// Set the current playlist for the service and the player activity
						Radio128000.this.playlist = loaded;
	    	        	audioService.refreshPlaylist();
				        
				        audioService.setAutoPlay(false);

			    		// Reflect the changes
				        PlaylistAdapter adapter = (PlaylistAdapter) Radio128000.this.getListAdapter();
				        if (adapter != null)
				        {
				        	adapter.setPlaylist(loaded);
				        }
					}
				}
				else
				{
					// Send the new playlist to the service
					audioService.setPlaylist(Radio128000.this.playlist);
					audioService.refreshPlaylist();
			        
			        audioService.setAutoPlay(false);
				}
				
				// Same first-load autoplay rule as restoreListView; whichever of the two runs once
				// both the playlist and the service exist makes the decision and clears
				// initialLoad.
				if (Radio128000.this.initialLoad)
				{
					boolean isCurrentPlaylist = Radio128000.this.playlist.matches(audioService.getPlaylist());
					if (audioService.isStopped() || 
						(audioService.isPaused() && !isCurrentPlaylist))
					{
						playTrack(0);		// Start on first track
					}
					Radio128000.this.initialLoad = false;
				}
			}
        }
		
        @Override
        public void onServiceDisconnected(ComponentName name)
		{
        	// Only the flag is cleared; audioService keeps the last reference.
        	serviceBound = false;
		}
    };
    
    
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// Selects this station's cache file as soon as the cache service connects.
			cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
			cacheBound = true;
			
			cacheService.selectFile("Radio128000_cache.dat");
        }
		
        @Override
        public void onServiceDisconnected(ComponentName name)
		{
        	cacheBound = false;
        	playlistLoader = null;
		}
    };
}
