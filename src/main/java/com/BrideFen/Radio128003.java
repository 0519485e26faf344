/*
 * Shows a radio playlist in a list with play, pause, stop, previous, next, shuffle and repeat
 * controls. It drives a bound AudioService by sending intents through startService, and gets the
 * service's state back as broadcasts; AudioServiceReceiver applies those only while the service is
 * playing this activity's playlist. The playlist is either built directly from resource arrays or,
 * when Playlist.isExpandable says so, loaded or expanded in the background by
 * Radio128003_PlaylistManager, which hands the result over through a static slot and announces it
 * to PlaylistManagerReceiver. onStart binds the service and registers the receivers, and onStop
 * saves the playlist, unbinds and unregisters. On a fresh launch the initialLoad flag lets
 * whichever of onServiceConnected and refreshList first has both the service and the playlist
 * start track 0. Track details are fetched by asynchronous tasks behind managed dialogs, and
 * dialog and title state is carried across recreation in the saved-instance bundle.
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
 * Implements View.OnClickListener so that the play, pause and stop buttons wired in onCreate, and
 * any other control that registers this activity, all route through the single onClick switch on
 * view id.
 */
public class Radio128003 extends SherlockListActivity implements View.OnClickListener
{
	// ===============================      FIELDS      ======================
	// Dialog ids
	private static final int COMMON_DIALOG = 0;
	/**
	 * Ids for the managed dialogs; showDialog creates each one once through onCreateDialog and
	 * refreshes it through onPrepareDialog until removeDialog discards it.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	/**
	 * While this progress dialog is up, onPrepareDialog runs the lookup; its callback removes the
	 * dialog and shows TRACK_INFO_DIALOG with the results.
	 */
	private static final int GET_TRACK_INFO_DIALOG = 3;

	private static boolean sFirstRun = true;
	/**
	 * Static, so one resolver is shared by every instance of the activity; onCreate asks it to
	 * resolve the "list" key for the action bar setup.
	 */
	private static ActionBarHelper.ThemeResolver sThemeResolver = new ActionBarHelper.ThemeResolver();
	// Theme id used by the ActionBar style
	int themeResId = -1;
	
	// Set to true if we're losing the activity to a configuration change (e.g. screen rotation)
	private boolean isRetainingConfig;

	// Playback source from the user's preferences
	private PlayerType playbackSource = PlayerType.STREAM;
	
	// Define the playlist object for this activity
	private Playlist playlist;
	// Offset of the list positions into the playlist
	private int playlistOffset;
	
	// Identifies the status text set in this activity's service
	private String statusText;
	// The saved instance state listview widget
	private Parcelable listState;
	// Toast for short status messages
	private Toast statusToast = null;

	// Define activity controls, alerts, popups
	private ImageButton playButton, pauseButton, stopButton;
	private TextView    trackTitleView, timeCurrentView;
	private SeekBar     seekBar;
	private ImageView   albumArtView;
	/**
	 * Non-null only after onCreateOptionsMenu has kept the refresh item, that is when
	 * needRefreshAction is true; showRefreshProgress and hideRefreshProgress depend on it to swap
	 * in the progress view.
	 */
	private MenuItem    refreshMenuItem;

	// Main thread handler
	private final Handler mainHandler = new Handler();
	// Display rotation at creation time
	private int lastRotation = -1;

	// Bound audio service
	private AudioService     audioService;
	/**
	 * Reconciles the activity with the service once binding completes: it stores the service,
	 * syncs the UI, exchanges playlists and, on a fresh launch, may start the first track.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder service) // Called when the connection with the service is established
		{
			// Get an object reference to the audio service
			audioService = (AudioService)((ServiceBinder)service).getService();
			// The bound flag is set before syncPlaybackUi, so the UI sync sees a usable service
			// reference.
			serviceBound = true;
			syncPlaybackUi();
			
			// If the service is paused on this playlist, start blinking the time
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				// A service that is paused on this playlist is shown by blinking the elapsed time,
				// the same way AudioServiceReceiver does on a Paused broadcast.
				if (blinkTimer != null) { blinkTimer.start(); }			
			}
			
			if (playlist != null  &&  audioService != null)
			{
				// The service's playlist wins when it describes the same list, so the rows show
				// the service's live current index and state. If the service has no playlist or an
				// empty one, this activity's playlist is handed to it instead; a different
				// non-empty playlist in the service is left alone.
				final Playlist serviceActivePlaylist = audioService.getPlaylist();
				if (serviceActivePlaylist != null	&& serviceActivePlaylist.size() != 0)
				{
					// Replace current playlist with active playlist
    				if (playlist.isSameAs(serviceActivePlaylist))
    				{				
    					// From here on the activity and the service share one Playlist object, so
    					// changes made by either side appear in both.
    					playlist = serviceActivePlaylist;
    					audioService.refreshPlaylist();
    					audioService.setAutoPlay(false);
       					PlaylistAdapter adapt = (PlaylistAdapter)getListAdapter();
       					if (adapt != null) {  adapt.setPlaylist(serviceActivePlaylist);  }
    				}
				}
				else { audioService.setPlaylist(playlist);  audioService.refreshPlaylist();  audioService.setAutoPlay(false); }
	
				// Start the first track on a fresh launch
				if (Radio128003.this.initialLoad)
				{
					// On a fresh launch, either this or refreshList starts track 0, whichever
					// first has both the playlist and the service. Both clear initialLoad, and
					// both start only when the service is stopped or paused on another playlist.
					final boolean samePlaylist = playlist.matches(audioService.getPlaylist());
					// Example: service stopped, so track 0 starts; service paused on another
					// station's playlist, so track 0 starts; service paused or playing on this
					// playlist, so nothing is restarted and the listener keeps the current track.
					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					{
						playTrack(0);
					}
					// Cleared whether or not playback started, so later reconnections, such as
					// after onStart, never auto-play again.
					Radio128003.this.initialLoad = false;
				}
			}
		}

		// Only the bound flag is cleared here; the service reference keeps its value until
		// onDestroy clears it.
		public void onServiceDisconnected(ComponentName className)
		{ Radio128003.this.serviceBound = false; } // Called when the connection with the service disconnects unexpectedly
	};
    /**
     * serviceBinding is set when bindService is requested, so onStart does not bind twice before
     * the connection arrives; onStop clears both flags together after unbinding.
     */
    private boolean serviceBound = false, serviceBinding = false;
	/**
	 * Created and registered in onStart and unregistered and nulled in onStop, so state broadcasts
	 * are handled only while the activity is started.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	// Store shoutcast info for dialog (in asynchronous tasks)
	private String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;
	/**
	 * The track info dialog's content view, kept so that onPrepareDialog can fill its fields and
	 * onSaveInstanceState can read its scroll position.
	 */
	private View   trackInfoView;
	/**
	 * Vertical scroll of the track info text, saved in the bundle and reapplied after layout in
	 * onPrepareDialog; reset to 0 for each new lookup.
	 */
	int            trackInfoScrollY;
	/**
	 * True from the moment a lookup result is ready until the user dismisses or cancels the info
	 * dialog; onPrepareDialog fills the fields only while it is set.
	 */
	boolean        showingTrackInfo;
	/**
	 * Item whose details are being fetched. It is saved as a Parcelable, so after recreation
	 * onCreate sees it, skips the saved-playlist age limit and keeps the pending state.
	 */
	AudioItem      pendingTrackInfoItem;
	/**
	 * The running lookup task, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed, and cleared by each result callback.
	 */
	TrackInfoTask  trackInfoTask;
	// True on a fresh launch until the first track has been started
	private boolean initialLoad;

	// Block that handles cache actions
	private AudioCacheService        audioCacheService;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheSession             cacheWatcher;
   /**
    * Cancelled and dropped in onStop so that a background pass does not run on after the activity
    * stops.
    */
   private CacheStateSyncTask       cacheSyncTask;
   					 
	/**
	 * Tracks the cache service binding; set on connect and cleared on disconnect.
	 */
	private boolean cacheServiceBound;
	/**
	 * On connect the cache service is pointed at this activity's own cache data file, so its state
	 * stays separate from other playlists' caches.
	 */
	private ServiceConnection        cacheServiceConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder service) // Called when the connection with the service is established
		{
			// Get an object reference to the focused service
			audioCacheService = (AudioCacheService)((ServiceBinder)service).getService();
			cacheServiceBound = true;
			audioCacheService.selectFile("Radio128003_cache.dat");
		}
	
		// Dropping cacheWatcher along with the flag means nothing keeps watching a service that is
		// gone.
		public void onServiceDisconnected(ComponentName className)
		{ Radio128003.this.cacheServiceBound = false; cacheWatcher = null; }
	};

	// Receives notifications about background ringtone setup tasks
	private SetRingtoneReceiver       setRingtoneReceiver;
	// Playlist expansion receiver
	private PlaylistManagerReceiver   playlistManagerReceiver;
	// Boolean that denotes whether the current playlist is allowed to expand
	private boolean                   playlistIsExpandable;
	// Has a refresh action, as determined by playlist status at creation
	private boolean needRefreshAction;
	// During list refresh, true if the progress indicator should be activated
	private boolean startProgressWhenReady;
	// Ringtone availability
	private boolean ringtoneAllowed, notificationSoundAllowed, alarmSoundAllowed;
	
	// Sharing playlist
   private boolean shareAllowed = true;
   /**
    * While this is false, onCreateOptionsMenu removes the share action item; the per-track share
    * entry in the context menu is controlled separately by shareAllowed.
    */
   private boolean shareProviderEnabled = false;

	// Status flag used to cause the Activity to blink the time indicator
	private boolean blinkVisible;
	// Handler for all blinking GUI text controls (time mainly)
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		// Each call flips the time view: if blinkVisible is true it is made visible and the flag
		// becomes false, so the next call hides it, and so on. The view is left in whatever state
		// the last call set, so callers that stop blinking set it visible themselves.
		public void run()
		{				
			if (Radio128003.this.timeCurrentView != null)
			{				
				// Code to update time indicator only
				if (blinkVisible) {  Radio128003.this.timeCurrentView.setVisibility(View.VISIBLE);  }
				else {  Radio128003.this.timeCurrentView.setVisibility(View.INVISIBLE);  }			
				blinkVisible = !blinkVisible; // Reverse current visibility state
			}
		}
	});	
	
	// Handles GUI display related to MediaPlayer playback current position
	private Runnable  progressUpdater = new Runnable()
	{
		// Shows the service position once and reposts itself one second later while the service
		// reports playing. The chain ends as soon as playback is not playing, so syncPlaybackUi
		// must post it again when playback resumes.
		public void run()
		{
			int currentPosition;
			
			if (Radio128003.this.audioService != null)
			{
				if (Radio128003.this.seekBar != null)
				{
					currentPosition = Radio128003.this.audioService.getPosition();					
					// A position of -1 means the service has no position, so the time shows 0:00
					// instead of a formatted value.
					if (currentPosition != -1)
					{
						Radio128003.this.seekBar.setProgress(currentPosition);
						Radio128003.this.setTimeText(TimeFormatter.format(currentPosition));					
					}
					else
					{
						Radio128003.this.seekBar.setProgress(currentPosition);
						Radio128003.this.setTimeText("0:00");						
					}					
					// The repost goes on the seek bar's message queue, so only one view carries
					// the repeating update.
					if (Radio128003.this.audioService.isPlaying()) { seekBar.postDelayed(this, 1000); }
				}
				else
				{
					// Without a seek bar only the time text is updated, and the repeat is posted
					// on the time view instead.
					currentPosition = Radio128003.this.audioService.getPosition();					
					if (currentPosition != -1) {  Radio128003.this.setTimeText(TimeFormatter.format(currentPosition)); }
					else {  Radio128003.this.setTimeText("0:00"); }					
					
					// Recall position updater if run again
					if (Radio128003.this.audioService.isPlaying())
					{  timeCurrentView.postDelayed(this, 1000); }
				}
			}
		}
	};


	// Create activity
	public void onCreate(Bundle savedInstanceState)
	{
		// Builds the controls and the list, restores dialog and title state from the bundle, then
		// either loads the playlist directly or hands the job to the playlist manager.
		super.onCreate(savedInstanceState);
		
		// Must come first: every findViewById, the view stub and getListView below need this
		// layout.
		setContentView(R.layout.audio_list);

		// Identifies the controls layout using a view stub and grabs fields for later reference
		ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
		// The controls are inflated from a stub, so a layout without the stub simply has no
		// controls and the null checks below cover it.
		if (controls != null)
		{
			controls.setLayoutResource(R.layout.radio_controls);
			// With View.NO_ID the inflated layout keeps its own root id.
			controls.setInflatedId(View.NO_ID);
			// After inflate the stub is replaced by the controls layout in the hierarchy, so later
			// lookups find the buttons and text views directly.
			final View controlsView = controls.inflate();
			if (controlsView == null) {  controls.setVisibility(View.GONE);  } // Inflation failed, so hide stub
			else
			{
				// Add any custom processing for inflated control elements here (e.g. colors)
				TextView titleView = (TextView)controlsView.findViewById(R.id.track_title);
				if (titleView != null)
				{
					// ColorParser throws IllegalArgumentException on a bad color string; the catch
					// leaves the layout's color in place.
					try { titleView.setTextColor(ColorParser.parse("#bebebe")); }
					catch (IllegalArgumentException x) { /* keep the default color */ }
				}
			}
		}
		// Each button is looked up once and registered with this activity; a layout missing a
		// button leaves its field null and no listener is set.
		if (playButton == null) {  playButton = (ImageButton)findViewById(R.id.play);   }
		if (playButton != null) {  playButton.setOnClickListener(this);  }
		if (pauseButton == null) {  pauseButton = (ImageButton)findViewById(R.id.pause);   }
		if (pauseButton != null) {  pauseButton.setOnClickListener(this);  }
		if (stopButton == null) {  stopButton = (ImageButton)findViewById(R.id.stop);   }
		if (stopButton != null) {  stopButton.setOnClickListener(this);  }
	
		
		// Theme-aware initialization code
		if (themeResId == -1) { themeResId = ActionBarHelper.getThemeId(this); }
		ActionBar ab = getSupportActionBar();
		if (ab != null)
		{
			// Setup comes before applyTheme, so the theme is applied to an action bar that is
			// already configured.
			ActionBarHelper.setupActionBar(ab, false, sThemeResolver.resolve(this, "list"));
			ActionBarHelper.applyTheme(this, ab, themeResId);
		}

		// Long presses on rows open the menu built in onCreateContextMenu.
		ListView lv = getListView();
		registerForContextMenu(lv); // context menu for this activity

		// True when a lookup was pending when the state was saved; together with showingTrackInfo
		// it makes the playlist load below ignore the cache age.
		boolean showTrackInfo = false;
		// Restore the state
		if (savedInstanceState != null)
		{
			// Every key read here is written in onSaveInstanceState; missing keys give false, null
			// or 0, which match the defaults of a fresh launch.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {  showTrackInfo = true;  }
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Reapplies the last title text so the controls show it again before the service
			// reconnects.
			if (statusText != null) {  setTrackTitle(statusText);  }
			// Restores a refresh spinner that was running, so onCreateOptionsMenu can show it
			// again once the menu exists.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction      = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable   = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// Save state of playlist load/initial state
		initialLoad = (savedInstanceState == null);
		
        // Only when the manager has no load or expansion running does the activity start a new one
        // or build the playlist itself; otherwise it waits for that job's broadcast.
        if (!Radio128003_PlaylistManager.isLoadingOrExpanding(this))
        {
	        // Synchronously determine whether playlist can be expanded or not
        	playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio128003_track_types, R.array.Radio128003_track_files);	        
        	// An expandable playlist gets the refresh menu action, and the saved copy is
        	// requested; the answer arrives in PlaylistManagerReceiver, where PLAYLIST_NOT_LOADED
        	// falls back to a full expansion.
        	if (playlistIsExpandable)
        	{       
        		needRefreshAction = true;
        		// Load the saved playlist (max age one day) unless track info is being shown
        		requestPlaylistLoad((showingTrackInfo || showTrackInfo) ? 0 : 86400000L);        		
        	} // If the playlist type is static, just load it ourselves
        	else
        	{
        		// The static playlist is built with the same name, advance, repeat and owner
        		// settings as the shell in expandPlaylist, with the shuffle mode taken from
        		// getPlaylistMode.
        		playlist = new Playlist.PlaylistBuilder(this).setName("Radio128003/radio_playlist_510201_378700_128003")
        	         .loadFromResources(this, R.array.Radio128003_track_files, R.array.Radio128003_track_titles, R.array.Radio128003_track_descriptions, R.array.Radio128003_track_types)
        	         .setAdvanceMode(Playlist.AdvanceMode.AUTOMATIC)
        	         .setShuffleMode(getPlaylistMode())
        	         .setRepeatMode(Playlist.RepeatMode.OFF)
        	         .setOwner(this.getClass().getName())
        	         .build();
        		// Attaches the adapter and may start track 0 if the service is already bound.
        		refreshList(lv);
        	}
        }
        // The PlaylistManager already has a job for this playlist
        else
        { 
        	// On a fresh launch the flags are recomputed; after recreation they were already
        	// restored from the bundle.
        	if (savedInstanceState == null)
        	{
        		needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio128003_track_types, R.array.Radio128003_track_files);
        	}
        	// Shows the spinner while a job is expanding, or defers it until the menu item exists.
        	if (Radio128003_PlaylistManager.isExpanding(this)) // Playlist job is still running, so show progress
				{showRefreshProgress(); }
       	}
        	  
        // Allow user to use volume controls to modify the volume of this activity's audio stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Both helpers receive the activity once, before any later lifecycle call forwards to
		// them.
		ActivityTracker.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
		ActivityHelper.init(this);
		// Remember the current display rotation
		final Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {  this.lastRotation = display.getRotation();  }
	}

	// Start Activity
	protected void onStart()
	{		
		super.onStart();
		ActivityTracker.onStart(this);
		
		ActionBarHelper.refreshTheme(getSupportActionBar(), themeResId);
		// Re-read on each start so a preference changed elsewhere takes effect when the user
		// returns.
		playbackSource = PodcastPreferences.getDefaultPlayMode(this);	

        // Bind the audio service if it is not bound or being bound
        if (!serviceBound && !serviceBinding)
        {
        	// With BIND_AUTO_CREATE the service is created if needed; audioService stays unset
        	// until onServiceConnected runs later on the main thread.
        	serviceBinding = true;
        	final Intent intent = new Intent("com.BrideFen.audio.action.START", null, Radio128003.this, AudioService.class);
        	intent.putExtra("com.BrideFen.extra.PLAYER_TYPE", 3);
        	bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Create audio service related receivers if they are null
		if (audioServiceReceiver == null)
	    {
        	// The actions added here are exactly the ones AudioServiceReceiver.onReceive branches
        	// on.
        	final IntentFilter stateFilter = new IntentFilter("com.BrideFen.broadcast.STATE_CHANGED");
        	stateFilter.addAction("com.BrideFen.broadcast.NOW_PLAYING_TEXT_CHANGED");
         	stateFilter.addAction("com.BrideFen.broadcast.POSITION_CHANGED");
         	stateFilter.addAction("com.BrideFen.broadcast.TRACK_CHANGED");
         	stateFilter.addAction("com.BrideFen.broadcast.ERROR");
         	stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	audioServiceReceiver = new AudioServiceReceiver();
        	// Only registered when newly created; onStop unregisters and nulls it, so each start
        	// registers it exactly once.
        	if (audioServiceReceiver != null) {  registerReceiver(audioServiceReceiver, stateFilter); }
	    }
		
		if (setRingtoneReceiver == null)
	    {
	    	// Success and error results of the ringtone service are routed to SetRingtoneReceiver.
	    	final IntentFilter  ringtoneFilter = new IntentFilter("com.BrideFen.SetRingtoneService.RINGTONE_SET");
        	ringtoneFilter.addAction("com.BrideFen.SetRingtoneService.ERROR");	        	
        	ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    	setRingtoneReceiver = new SetRingtoneReceiver();
	    	if (setRingtoneReceiver != null)  {  registerReceiver(setRingtoneReceiver, ringtoneFilter);  } 
	    }
        
		if (playlistManagerReceiver == null)
		{
	    	// The five manager actions handled by PlaylistManagerReceiver.
	    	final IntentFilter  playlistManageFilter = new IntentFilter("com.BrideFen.Radio128003.PlaylistManager.broadcast.PLAYLIST_LOADED");
        	playlistManageFilter.addAction("com.BrideFen.Radio128003.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        	playlistManageFilter.addAction("com.BrideFen.Radio128003.PlaylistManager.broadcast.PLAYLIST_SAVED");
        	playlistManageFilter.addAction("com.BrideFen.Radio128003.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        	playlistManageFilter.addAction("com.BrideFen.Radio128003.PlaylistManager.broadcast.ERROR");
        	playlistManageFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    	playlistManagerReceiver = new PlaylistManagerReceiver();
	    	if (playlistManagerReceiver != null) {  registerReceiver(playlistManagerReceiver, playlistManageFilter); }
		}
		
		// Has no effect until the service reference is set and playing this playlist;
		// onServiceConnected calls it again after binding.
		syncPlaybackUi(); // Synchronizes playback audio UI objects (seekbar, track, elapsed time)
	}
	
	// Restart Activity
	protected void onRestart()
	{
		super.onRestart();
		// Only an expandable playlist can have changed while stopped: an EXPANDED status triggers
		// a new expansion, a SAVED status reloads the saved file with the one-day age limit, and
		// any other status leaves the list as it is.
		if (playlistIsExpandable)
		{
			ActivityTracker.onRestart();
			final PlaylistStatus status = Radio128003_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				requestPlaylistLoad(86400000L); // Max age one day
			}
		}
	}
	
	// Resume Activity
	protected void onResume()
	{
		super.onResume();
		
        // Restore the list state saved before
        if (listState != null)
        {
            // The list state is applied once and then dropped, so later resumes without a new
            // saved state keep the user's current scroll.
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }		
   	ActivityTracker.onResume(this);     
	}
	
	// Return over backstack
	public void onBackPressed()
	{
		ActivityTracker.onBackPressed(this);
		super.onBackPressed();
	}

	// Pause Activity
	protected void onPause()
	{
		ActivityTracker.onPause(this);
		super.onPause();		
		
		// Scroll position and playlist position are written on each pause, so refreshList can
		// restore them even if the process is killed afterwards.
		savePlaylistPosition();
		// Cleared here; onRetainNonConfigurationInstance sets it again during a configuration
		// change.
		isRetainingConfig = false; // Reset flag
	}
	
	// User leaves the activity (e.g. Home button)
	protected void onUserLeaveHint()
	{
		final AudioService svc = audioService;
	}
	
	// Stop Activity
	protected void onStop()
	{
		// Saves, cancels background work, unbinds and unregisters, so nothing from this activity
		// receives broadcasts while it is stopped.
		super.onStop();
		
	   // Saves current playlist if expandable
	   if (playlistIsExpandable && !Radio128003_PlaylistManager.isSavingOrExpanding(this)) { savePlaylist(); }

	   //Terminates currently running list update
	   if (cacheSyncTask != null)  { cacheSyncTask.cancel(true);  cacheSyncTask = null; }
	   
		// Unbind from the audio service
		if (serviceBound) {
			// Both flags are cleared so the next onStart binds again.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Unregister receivers
      if (audioServiceReceiver != null)      { unregisterReceiver(audioServiceReceiver);       audioServiceReceiver = null; }
      // Each receiver is nulled after unregistering so onStart recreates and registers it again.
      if (setRingtoneReceiver != null)       { unregisterReceiver(setRingtoneReceiver);        setRingtoneReceiver = null; }
      if (playlistManagerReceiver != null)   { unregisterReceiver(playlistManagerReceiver);    playlistManagerReceiver = null; }
		
		// Null controls that need to be recreated
		trackTitleView = null;
		// Views nulled here are looked up again on next use, and syncPlaybackUi refreshes the
		// title when trackTitleView is null.
		seekBar = null;
		// Also clears startProgressWhenReady, so a spinner is not restored on the next menu
		// creation.
		hideRefreshProgress();
		
		ActivityTracker.onStop(this);
	}
		
	// Destroy Activity
	protected void onDestroy()
	{
		// The tracker is notified before the superclass tears the activity down.
		ActivityTracker.onDestroy(this);
		super.onDestroy();
		
		final AudioService svc = audioService;		
		
		// Terminate async tasks
		if (trackInfoTask != null) {  trackInfoTask.cancel(true); trackInfoTask = null;  }		
		// Clear references to various members to let them be GC'd
		pendingTrackInfoItem = null;		
		// Dropping the service reference stops later callbacks from driving a destroyed activity's
		// UI through it.
		audioService = null;
		if (albumArtView != null)
		{
			// Clearing the image and background releases the bitmaps this view holds along with
			// the view reference.
			albumArtView.setImageDrawable(null);
			albumArtView.setBackgroundDrawable(null);
			albumArtView = null;
		}
	}
	
	public Object onRetainNonConfigurationInstance()
	{
		// Flags a configuration-change teardown; the flag lasts until the next onPause clears it.
		isRetainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	// Provides an opportunity to save the State before being killed by Android
	public void onSaveInstanceState(Bundle outState)
	{
		// Everything written here is read back in onCreate, except the list state, which goes
		// through onRestoreInstanceState and onResume.
		super.onSaveInstanceState(outState);

		// Save the state of the listview
		listState = getListView().onSaveInstanceState();
		// The same list state is also kept in the field for onResume.
		outState.putParcelable("listState", listState);
		
		// Written only when a lookup is in progress; onCreate treats its presence as a pending
		// lookup.
		if (pendingTrackInfoItem != null) { outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem); }
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live dialog only while it is showing; otherwise the
		// last stored value is saved as is.
		if (showingTrackInfo && this.trackInfoView != null)
		{
			// Find scroll view and remember y;
			final View svView = trackInfoView.findViewById(R.id.scrollview);
			if (svView != null)
			{
				trackInfoScrollY = svView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}					
		}
		// Null fields are written as null and come back as null, which onPrepareDialog treats the
		// same as empty.
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		outState.putString("StatusText", statusText);
	}
		
	 // Denotes that the internal state of the activity has been restored
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // The list state is only stored here; onResume applies it after the list has been
        // refilled.
        super.onRestoreInstanceState(savedInstanceState);
        
        // Restore the state of the listview
        listState = savedInstanceState.getParcelable("listState");
    }

	// ==========          preparations to display and run AudioList       =================
	
    private void expandPlaylist()
    {
		// Asks the playlist manager to expand the playlist in the background. A shell playlist
		// without items goes through the manager's static slot, while the intent carries the four
		// resource array ids used to fill it and the file name for saving afterwards. The result
		// arrives as PLAYLIST_EXPANDED or as ERROR in PlaylistManagerReceiver.
		final Intent serviceIntent = new Intent("com.BrideFen.Radio128003.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio128003_PlaylistManager.class);
		
	   // Create shell version of playlist; use builder pattern
		final Playlist shell = new Playlist.PlaylistBuilder(this)
      	.setName("Radio128003/radio_playlist_510201_378700_128003")      	  
      	.setAdvanceMode(Playlist.AdvanceMode.AUTOMATIC)
      	.setShuffleMode(getPlaylistMode())
      	.setRepeatMode(Playlist.RepeatMode.OFF)
      	.setOwner(this.getClass().getName())
      	.build();

		// If no shell can be built, the user is told and the list is redrawn with whatever
		// playlist is already held.
		if (shell != null)
		{
			// Hand the playlist to the manager directly
			Radio128003_PlaylistManager.setCurrentPlaylist(shell);
			
			// Add resource IDs for final expansion
			serviceIntent.putExtra("com.BrideFen.PlaylistManager.extra.FILES_RES_ID", R.array.Radio128003_track_files);
			serviceIntent.putExtra("com.BrideFen.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio128003_track_titles);
			serviceIntent.putExtra("com.BrideFen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio128003_track_descriptions);
			serviceIntent.putExtra("com.BrideFen.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio128003_track_types);
			
			// Write additional data to extras
			serviceIntent.putExtra("com.BrideFen.PlaylistManager.extra.FILENAME", "Radio128003_playlist.json");
			// With this set the manager saves the expanded playlist itself, so the
			// PLAYLIST_EXPANDED branch of the receiver does not call savePlaylist.
			serviceIntent.putExtra("com.BrideFen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			
			startService(serviceIntent); // Start playlist expansion in background
			
			// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
			showRefreshProgress(); // Show progress indicator
		}
		else
		{
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}    
    
	// Refresh list
	private void refreshList(ListView lv)
	{
		// Attaches or updates the adapter with the current playlist, restores the stored scroll
		// position and, on a fresh launch with the service bound, may start track 0.
		if (lv != null)
		{
			if (getListAdapter() == null)
			{
				// The first call creates the adapter; later calls swap the playlist into the
				// existing one, so the list keeps its adapter across reloads.
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio128003));
			}				
			else
			{
				final PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null) {  adapter.setPlaylist(playlist); }
			}					
			
			// Restore previous scroll position
			final SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null)
			{
				final int index = settings.getInt("listIndex", 0);
				final int top = settings.getInt("listTop", 0);
				// Both values default to 0, so with nothing stored the list shows its first row at
				// the top; savePlaylistPosition writes these keys.
				getListView().setSelectionFromTop(index, top); 
			}
			
			// The counterpart of the check in onServiceConnected: example, if the playlist arrives
			// after binding, this path starts track 0 and clears initialLoad so the service
			// callback will not repeat it.
			if (initialLoad && playlist != null && audioService != null)
			{		
				final boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				
	            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
	            { 
	            	playTrack(0);
	            }
				
				initialLoad = false;
			}
		}
	}
	
	// Start playback of new track in background
	private void playTrack(int position)
	{
		// Tell the playlist to use this track index as the current one
		if (playlist != null) {  playlist.setCurrentIndex(position);  }
			
		// The item comes from the list adapter at this position, so an adapter must already be
		// attached (refreshList); without an item nothing is sent.
		final AudioItem item = (AudioItem)getListAdapter().getItem(position);
		if (item != null)
		{		
			if (audioService != null)
			{
				// The service gets this activity's playlist before the play intent, so the track
				// index in the intent refers to this list.
				audioService.setPlaylist(playlist);
				audioService.refreshPlaylist();
				audioService.setAutoPlay(false);
								
				Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				i.putExtra("com.BrideFen.extra.TRACK_INDEX", position);
				// Playback is started as a command through startService; the resulting state
				// changes come back as broadcasts to AudioServiceReceiver.
				startService(i);
				
				// With the title view nulled, syncPlaybackUi looks it up again and refreshes the
				// title from the service.
				trackTitleView = null; // Null controls that need to  be recreated
				
				// If the service is not bound yet, binding with the same intent delivers the
				// connection later; otherwise the UI is synced right away.
				if (!serviceBound)
				{
					// Bind our activity to the audio service
					this.serviceBinding = true;
					bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
				else {  syncPlaybackUi();  }				
			}		
		}
	}
	

	// Play the clicked track
	protected void onListItemClick(ListView list, View view, int position, long id)
	{	
		// List positions are shifted by playlistOffset to become playlist indexes; with the offset
		// at 0, tapping row 3 plays track 3. Negative results are ignored.
		final int adjPosition = playlistOffset + position;
		if (adjPosition >= 0) { playTrack(adjPosition); }
		super.onListItemClick(list, view, position, id);
	}

	// Changes the repeat/loop mode of the active audio service
	private void setRepeatMode(Playlist.RepeatMode loopType, String message)
	{
		// The mode goes to the service and to the activity playlist, then into the shared
		// preferences, where onClick reads it to cycle to the next mode.
		if (audioService != null)    {  audioService.setRepeatMode(loopType);     }
		if (playlist != null)        {  playlist.setRepeatMode(loopType);     }
			
		final SharedPreferences settings = getSharedPreferences("com.BrideFen.AudioActivity", MODE_PRIVATE);
		if (settings != null)
		{
			final SharedPreferences.Editor editor = settings.edit();
			// commit writes synchronously, so the next read of REPEAT_MODE already sees the new
			// value.
			if (editor != null) {  editor.putString("REPEAT_MODE", loopType.name());  editor.commit();  }
		}
		
		// The options menu passes null, so only the indicator button shows a toast.
		if (message != null  &&  message.length() > 0) {  showToast(message);  } // Briefly notify user in Toast popup
	}

	// Changes the playlist mode property of the active audio and its playlist
	private void setPlaylistMode(Playlist.ShuffleMode playMode, String message)
	{
		// The activity playlist and the service's playlist may be different objects, so the mode
		// is set on each; it is then persisted under PLAYLIST_MODE for getPlaylistMode.
		if (playlist != null) { playlist.setShuffleMode(playMode); }
		Playlist tmp = null;
		if (audioService != null)     {  tmp = audioService.getPlaylist();  }
		if (tmp != null) {  tmp.setShuffleMode(playMode);	}
		
		final SharedPreferences settings = getSharedPreferences("com.BrideFen.AudioActivity", MODE_PRIVATE);
		if (settings != null)
		{
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) { editor.putString("PLAYLIST_MODE", playMode.name());  editor.commit();  }
		}
		
		if (message != null  &&  message.length() > 0) { showToast(message); } // Briefly notify user in Toast popup
	}
	
	// Returns the playlist mode (sequential by default)
	private Playlist.ShuffleMode getPlaylistMode()
	{
		// The stored mode comes first; without one, the playlist's or the service's is used.
		String storedMode = getSharedPreferences("com.BrideFen.AudioActivity", MODE_PRIVATE).getString("PLAYLIST_MODE", null);
		// The stored string was written with name(), so valueOf maps it back to the same constant.
		Playlist.ShuffleMode pMode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
		if (pMode == null)
		{
			// Without a stored mode, the activity playlist's mode is used, then the service's, and
			// SEQUENTIAL when neither exists.
			if (playlist != null) {  pMode = playlist.getShuffleMode();  }
			else if (audioService != null) {  pMode = audioService.getShuffleMode();  }
			else {  pMode = Playlist.ShuffleMode.SEQUENTIAL;  }			
		}
		return pMode;
	}

	// Repeat mode applied to loaded playlists
	private static Playlist.RepeatMode getRepeatModeDefault()
	{
		// Loaded and expanded playlists always start with repeat OFF, whatever REPEAT_MODE holds.
		return Playlist.RepeatMode.OFF;
	}
		
	// Saves the list scroll position and the playlist state
	private void savePlaylistPosition()
	{
		// Stores the first visible row and its pixel offset from the top; example, if row 5 is
		// first and scrolled 20 px up, index 5 and top -20 are saved and refreshList restores them
		// with setSelectionFromTop(5, -20). An empty list saves top 0.
		final ListView lv = getListView();
		int index = lv.getFirstVisiblePosition();
		View vw = lv.getChildAt(0);
		int top = (vw == null) ? 0 : vw.getTop();
		
		final SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null)
		{
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				// Save list position
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				
				// Store current index in play-order list (could have been changed by shuffle)
				if (playlist != null)
				{
					// The playlist state and current index are saved next to the scroll position,
					// in the same preferences file.
					editor.putString("playerState", playlist.getState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				// One commit writes all four keys together.
				editor.commit();
			}
		}
	}

	// If return true the menu then it is displayed, otherwise not displayed
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Two menu resources are inflated into the same menu: the list menu first, then the
		// default one, whose refresh item is kept or removed below.
		final MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		// Setup ShareActionProvider. Use app-specific history filename here
		if (shareProviderEnabled)
		{
			// The share provider gets a fixed history file name and an intent built from whatever
			// is playing when the menu is created.
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				final ShareActionProvider actionProvider = (ShareActionProvider)shareItem.getActionProvider();
				if (actionProvider != null)
				{			
					actionProvider.setShareHistoryFileName("share_history.xml");
					actionProvider.setShareIntent(createShareIntent());
				}	
			}			
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
      inflater.inflate(R.menu.default_options_menu, menu);
        		
		// Refresh button information
		if (needRefreshAction)
		{
			// The spinner may have been requested before the menu existed; startProgressWhenReady
			// records that, and it is shown now that the item is available.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) { showRefreshProgress(); }
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}
	
	// Prepare menu item display
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	// Handles the selections from the Option menu
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Stop, refresh, share and goto-current always count as handled; the repeat items only
		// when a playlist exists; the shuffle items leave handled false and fall through to the
		// helper and the superclass after changing the mode.
		boolean handled = false;
		
		switch(item.getItemId())
		{
		case R.id.stop:
			// Stop goes to the service as an intent; without a bound service the item does nothing
			// but is still consumed.
			if (audioService != null)
			{	startService(new Intent(audioService.getStopAction(), null, Radio128003.this, audioService.getClass()));  }
			handled = true;
			break;
		case R.id.refresh:
			// Save current scroll position for use when we return to this Activity
			savePlaylistPosition();
			expandPlaylist();
			handled = true;
			break;
		case R.id.share:
		   startActivity(createShareIntent());
		   handled = true;
		   break;			
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null)
				{ setRepeatMode(Playlist.RepeatMode.OFF, null); handled = true; }
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
					{ setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null); handled = true; }
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
					{ setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null); handled = true; }
			break;
		case R.id.goto_current_track:
		   if (playlist != null) {
			   final AudioService svc = audioService;
			   // isPlayingThisPlaylist already requires a service, so svc is not null here; the
			   // service's current index is checked against this playlist before it is used as a
			   // row.
			   if (isPlayingThisPlaylist() && playlist.isValidIndex(svc.getPlaylist().getCurrentIndex())) {
				   // Converts the playlist index back to a list position by subtracting the offset
				   // that onListItemClick adds.
				   getListView().setSelection(svc.getPlaylist().getCurrentIndex() - playlistOffset);
				   handled = true;
				   break;
			   }
		   }
		   // Reached when there is no playlist, another playlist is playing, or the current index
		   // is not valid.
		   Toast.makeText(Radio128003.this, R.string.no_current_track, Toast.LENGTH_LONG).show(); 
		   handled = true;
			break;
		default:
			break;
		}
		
		// Otherwise let the shared helper and then the superclass handle it
		if (!handled && !ActionBarHelper.handleOptionsItem(this, item)) {
			return super.onOptionsItemSelected(item); 
		}  
		
		return true;
	}		
	
	// Determine if the current audio service's current playlist was this activity's playlist
	private boolean isPlayingThisPlaylist() { return ((audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist()))); }

	// Builds the context menu for a list item
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		// Builds per-track actions where the group id selects the action and the item id carries
		// the list position, which onContextItemSelected turns back into a playlist index.
		super.onCreateContextMenu(menu, view, menuInfo);
		AdapterView.AdapterContextMenuInfo info  = (AdapterView.AdapterContextMenuInfo)menuInfo;
		
		// Group ids identify the action
	    int index = playlistOffset + info.position;
		// No menu entries are added unless the adjusted index is valid for the playlist.
		if ((playlist != null)	&&  (playlist.isValidIndex(index)))
		{					
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.getTitle());
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			}
			else {  menu.setHeaderTitle(R.string.audio_context_menu_title);  }
			
			// Ringtone needs both the permission flag and telephony hardware; notification and
			// alarm sounds only need their flags.
			if ((ringtoneAllowed) && hasTelephony()) {  menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone); }
			if (notificationSoundAllowed) {  menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);  }
			if (alarmSoundAllowed)        {  menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);         }
			if (shareAllowed)             {  menu.add(4, info.position, 0, R.string.audio_context_menu_share);               }			
		}
	}
	
	// Handle user selection of context menu items
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		// Every recognised group returns true, even when its guard skips the action; unknown
		// groups go to the superclass.
		boolean handled = true;
		int index;
		AudioItem audioItem = null;
		final int groupId = item.getGroupId();
	    
		// The menu item id is the list position
		final int listIndex = item.getItemId();
	    
		// An item id of -1 carries no list position, so it is passed to the superclass.
		if (listIndex == -1) { return super.onContextItemSelected(item); }

		// Compute adjusted index where necessary
		index = playlistOffset + listIndex;
			
		switch (groupId)
		{
		case 1:
			// Each sound type is rechecked against its flag, since the flags could have changed
			// after the menu was built.
			if (ringtoneAllowed) { setAsSound(index, RingtoneManager.TYPE_RINGTONE); }
			break;
		case 2:
			if (notificationSoundAllowed) { setAsSound(index, RingtoneManager.TYPE_NOTIFICATION); }
			break;
		case 3:
			if (alarmSoundAllowed) { setAsSound(index, RingtoneManager.TYPE_ALARM); }
			break;
		case 4:
		{
			// Shares one track's formatted text as plain text; if that text is empty, the app
			// title is used instead.
			if (shareAllowed)
			{
				Intent shareIntent = null;
				if (this.playlist != null ) {
					audioItem = playlist.getItem(index);
					if (audioItem != null) {
						String nowPlaying = formatNowPlaying(audioItem);
						if (nowPlaying.length() == 0) {
						   final String blurb = ActionBarHelper.getAppTitle(this, themeResId);
						   nowPlaying = getString(R.string.listening_to, blurb);
						}
					
                  shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                  
                  // Add data to the intent, the receiving app will decide what to do with it
                  shareIntent.setType("text/plain");
                  shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);						
					}
					else {  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();  }
				}
				else { shareIntent = null; Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); }
				
            if (shareIntent != null){ startActivity(shareIntent); }
			}
			break;
		}
		// The item is stored as pending and the progress dialog is shown; onPrepareDialog starts
		// the lookup for it.
		case 6:
            if (playlist != null)
            {
            	audioItem = playlist.getItem(index);
            	if (audioItem != null)
            	{
                     audioItem.getSource().isLiveStream();
                     pendingTrackInfoItem = audioItem;
                     showDialog(GET_TRACK_INFO_DIALOG);
            	} 
            }		    	    
		    handled = true;
		    break;
		    
		case 11:
		{
		   // Downloads with autoplay: through the bound cache service if available, otherwise by
		   // starting the cache service with a download intent. Live streams and non-downloadable
		   // items are skipped.
		   if (playlist != null)
		   {
		      audioItem = playlist.getItem(index);		
		      if (audioItem != null && audioItem.isDownloadable() && !audioItem.getSource().isLiveStream())
		      {				
               if (audioCacheService != null) { audioCacheService.downloadFile(audioItem.getUri(), false, true); }
               else
               {
                  final Intent intent = new Intent("com.BrideFen.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.BrideFen.extra.FROM_URI", audioItem.getUri());
						intent.putExtra("com.BrideFen.extra.AUTOPLAY", true);						
						startService(intent);
					}
            }				
         }
		}
		break;			
		case 12:
		{
		   // Same as the previous group but without autoplay.
		   if (playlist != null)
		   {
		      audioItem = playlist.getItem(index);		
		      if (audioItem != null && audioItem.isDownloadable() && !audioItem.getSource().isLiveStream())
            {				
               if (audioCacheService != null) { audioCacheService.downloadFile(audioItem.getUri(), false, false); }
					else
					{
                  final Intent intent = new Intent("com.BrideFen.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.BrideFen.extra.FROM_URI", audioItem.getUri());
						intent.putExtra("com.BrideFen.extra.AUTOPLAY", false);						
						startService(intent);
					}
            }				
         }
		}
		break;			
		case 13:  // Pause download
		   // Cancelling needs the bound cache service; without it nothing happens.
		   if (playlist != null && audioCacheService != null)
			{
				audioItem = playlist.getItem(index);
				if (audioItem != null) { audioCacheService.cancelDownload(audioItem.getUri()); }	
			}
			break;
		case 14:
			playTrack(index);
			break;
		case 15:
		    playTrack(index);
		    break;		    		    
		case 16:  // Pause the current track
		    // Pause is sent only when the service is playing this playlist and the chosen row is
		    // its current track.
		    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
		    { audioService.refreshPlaylist(); audioService.setAutoPlay(false);  handled = true;  
		      	startService(new Intent(audioService.getPauseAction(),
		      			null, Radio128003.this, audioService.getClass())); }
		    break;
		case 17:  // Stop the current track
		    // Same guard as pause, applied to stop.
		    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
		    {	audioService.refreshPlaylist(); audioService.setAutoPlay(false);  handled = true;
		    	startService(new Intent(audioService.getStopAction(), null, Radio128003.this, audioService.getClass()));  }		    	
		    break;		    
		case 18:
		{
		   // Resets a track's progress: for the current track the player position is reset as
		   // well, and either way the cached progress goes back to 0 and the list is redrawn.
		   // Without a cache service, a non-current track is left unchanged.
		   boolean refreshList = false;
			if (audioService != null && playlist != null)
			{
				// If this is the current track, stop the player first
				if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					audioService.refreshPlaylist(); audioService.setAutoPlay(false); 	audioService.resetPosition();
					if (audioCacheService != null) { audioCacheService.setProgress(playlist.getTrackUri(index), 0); }
					refreshList = true;
				}
				else if (audioCacheService != null)
				{
					audioCacheService.setProgress(playlist.getTrackUri(index), 0);
					refreshList = true;
				}
													
				if (refreshList)
				{
					final BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) { adapter.notifyDataSetChanged(); }
				}
			}
		}		    									
		break;
		case 19:
		  // Deletes the cached file through the bound cache service, or by starting the service
		  // with a delete intent when it is not bound.
		  if (playlist != null)
		  {
		       audioItem = playlist.getItem(index);
		       if (audioItem != null)
		       {
		          if (audioCacheService != null) { audioCacheService.deleteCachedFile(audioItem.getUri()); }
				else
				{
                  final Intent intent = new Intent("com.BrideFen.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.BrideFen.extra.FROM_URI", audioItem.getUri());				
	   				startService(intent);
		   		}
		   	}			    	
		  }
		  break;
		default:
		    return super.onContextItemSelected(item);
	    }
	
	    return handled;
	}

	// Creates the dialogs shown by this activity
	protected Dialog onCreateDialog(int id)
	{
		// Builds each managed dialog once; Android caches it by id until removeDialog, and
		// onPrepareDialog refreshes its content every time it is shown.
		Dialog dialog = null;
		ProgressDialog pDialog = null;
		
		switch(id)
		{
		case COMMON_DIALOG:
			dialog = DialogFactory.create(this);
			break;
		case TRACK_INFO_DIALOG:
			// The inflated view is kept in a field so later refreshes and state saving can reach
			// its fields.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					// Both OK and cancel clear showingTrackInfo, so the dialog is not refilled or
					// scroll-saved after it is dismissed.
					public void onClick(DialogInterface dialog, int which) { showingTrackInfo = false; }
				})
 				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog) { showingTrackInfo = false; }
				})
				.create();
			break;			
		case GET_TRACK_INFO_DIALOG:
			pDialog = new ProgressDialog(this);
			pDialog.setMessage(getString(R.string.getting_track_info));
			pDialog.setIndeterminate(true);
			// Backing out of the progress dialog cancels the running lookup, clears the pending
			// item and removes the dialog, so the next request builds a fresh one.
			pDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					// Stop the lookup if the user backs out
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(GET_TRACK_INFO_DIALOG);
					}				
				}				
			});
			dialog = pDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}
	
	// Last-minute update for the dialog's TextView before being displayed
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// For the info dialog it fills the fields from the stored strings; for the progress dialog
		// it starts the lookup for pendingTrackInfoItem.
		super.onPrepareDialog(id, dialog);
		
		if (id == TRACK_INFO_DIALOG)
		{
			// Fields are filled only while showingTrackInfo is set, which is true once a lookup
			// result has been stored.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					// An empty or null title shows the no-title string rather than a blank header.
					if (trackTitle != null && trackTitle.length() > 0) {  titleText.setText(trackTitle); }
					else  { titleText.setText(getString(R.string.track_has_no_title)); }	
				}
				
				// Hide/show and set fields from the retrieved metadata
				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);				
				// Each optional field has a heading, a rule line and a text view, and all three
				// are hidden together when the value is null or empty; the album, year, status and
				// description blocks below follow the same rule.
				if (trackArtist == null || trackArtist.length() == 0)
				{
					if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
					if (artistLine != null) { artistLine.setVisibility(View.GONE); }
					if (artistText != null) { artistText.setVisibility(View.GONE); }
				}
				else
				{
					if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
					if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
					if (artistText != null) { artistText.setText(trackArtist); artistText.setVisibility(View.VISIBLE); }
				}	 				
				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);				
				if (trackAlbum == null || trackAlbum.length() == 0)
				{
					if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
					if (albumLine != null) { albumLine.setVisibility(View.GONE); }
					if (albumText != null) { albumText.setVisibility(View.GONE); }
				}
				else
				{
					if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
					if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
					if (albumText != null) { albumText.setText(trackAlbum); albumText.setVisibility(View.VISIBLE); }
				}	 
				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);				
				if (trackYear == null || trackYear.length() == 0)
				{
					if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
					if (yearLine != null) { yearLine.setVisibility(View.GONE); }
					if (yearText != null) { yearText.setVisibility(View.GONE); }
				}
				else
				{
					if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
					if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
					if (yearText != null) { yearText.setText(trackYear); yearText.setVisibility(View.VISIBLE); }
				}
				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				// Tests the opposite condition from the other blocks but keeps the same rule:
				// shown only when non-empty.
				if ((trackShoutcast != null) && (trackShoutcast.length() > 0))
				{
					if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
					if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }
					if (shoutcastText != null) { shoutcastText.setText(trackShoutcast); shoutcastText.setVisibility(View.VISIBLE); }
				}
				else
				{
					if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
					if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
					if (shoutcastText != null) { shoutcastText.setVisibility(View.GONE); }
				}				
				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackDescription == null || trackDescription.length() == 0)
				{
					if (descriptionHeading != null) { descriptionHeading.setVisibility(View.GONE); }
					if (descriptionLine != null){ descriptionLine.setVisibility(View.GONE); }
					if (descriptionText != null) { descriptionText.setVisibility(View.GONE); }
				}
				else
				{
					if (descriptionHeading != null) { descriptionHeading.setVisibility(View.VISIBLE); }
					if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }
					if (descriptionText != null)
					{ descriptionText.setText(trackDescription); descriptionText.setVisibility(View.VISIBLE);
						// Restore scroll position
						final ScrollView svView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						// scrollTo runs from a posted Runnable, after the dialog has laid out its
						// content; scrolling earlier would be clamped to the empty layout.
						if (svView != null) {  svView.post(new Runnable() { public void run() { svView.scrollTo(0, trackInfoScrollY); } });  }
					}							
				}
			}
		}
		
		else if (id == GET_TRACK_INFO_DIALOG)
		{		    
            // The lookup starts here rather than in onContextItemSelected, so a progress dialog
            // shown again after recreation, with the pending item restored from the bundle, starts
            // a new lookup.
            final AudioItem item = pendingTrackInfoItem;
            if (item == null)
            {		    
		    	// Nothing to look up, so report the failure on the main thread
		    	if (mainHandler != null)
		    	{
		    		// The failure is posted rather than handled inline, so removeDialog runs after
		    		// the current show has finished.
		    		final Runnable runnable = new Runnable()
		    		{
				    	public void run()
				    	{
                        removeDialog(GET_TRACK_INFO_DIALOG);
                        Toast.makeText(Radio128003.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                };
					mainHandler.post(runnable);
				}		    	
                
            }
            else if (item.getSource().isLiveStream())
            {
            	// Live stream: get the shoutcast status in the background
            	pendingTrackInfoItem = item;
            	// Live streams are queried for their server status; the callback removes the
            	// progress dialog, stores the texts and shows the info dialog.
            	final ShoutcastInfoTask t = new ShoutcastInfoTask(new ShoutcastInfoTask.LocalTrackInfoCallback()
            	{
            		public void onResult(ShoutcastInfo info)
            		{
            			removeDialog(GET_TRACK_INFO_DIALOG);
            			pendingTrackInfoItem = null;
            			// ShoutcastInfo.empty() is compared by identity, so only that shared empty
            			// result counts as no data.
            			if (info != null && info != ShoutcastInfo.empty())
            			{
            				final String separator = System.getProperty("line.separator");
            				// Example: station title "Jazz" with song "Blue" gives "Jazz", two
            				// line separators, then "Blue"; an empty song title leaves just
            				// "Jazz".
            				if (info.getSongTitle().length() > 0) {  trackTitle = item.getTitle() + separator + separator + info.getSongTitle();  }
            				else {  trackTitle = item.getTitle();  }
            				// The status line shows online for any non-zero status and offline for
            				// 0, followed by listener counts and bitrate, one per line.
            				trackShoutcast = new StringBuilder()
            					.append(info.getStatus() != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
            					.append(separator)
            					.append(getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getUniqueListeners()))
            					.append(separator)
            					.append(getString(R.string.metadata_peak_listeners, info.getPeakListeners()))
            					.append(separator)
            					.append(getString(R.string.metadata_max_listeners, info.getMaxListeners()))
            					.append(separator)
            					.append(getString(R.string.metadata_bitrate, info.getBitrate()))
            					.toString();
            			}
            			else
            			{
            				trackTitle = item.getTitle();
            				trackShoutcast = "";
            			}
            			// Streams have no artist, album or year, so those fields are emptied and
            			// their blocks are hidden.
            			trackArtist = "";
            			trackAlbum  = "";
            			trackYear   = "";
            			trackDescription = item.getDescription();
            			trackInfoScrollY = 0; // Reset scroll position
            			showingTrackInfo = true;
            			trackInfoTask = null;
            			showDialog(TRACK_INFO_DIALOG);
            		}
            	});
            	trackInfoTask = t;
            	// The item URI is the only input to the stream lookup.
            	t.execute(item.getUri());
            }
            else 
            {
            	// File tracks read tag metadata: packaged assets through a file descriptor, other
            	// URIs through the remote task; both report to the same listener.
            	pendingTrackInfoItem = item;
            	// Shows the retrieved file metadata
            	final MetadataListener listener = new MetadataListener()
            	{
            		// A null result still shows the dialog, with only the title and description
            		// filled.
            		public void onMetadata(TrackMetadata meta)
            		{
            			removeDialog(GET_TRACK_INFO_DIALOG);
            			pendingTrackInfoItem = null;

            			trackTitle = item.getTitle();
            			if (meta != null)
            			{
            				trackArtist = meta.getArtist();
            				trackAlbum = meta.getAlbum();
            				trackYear = meta.getYear();
            			}
            			else
            			{
            				trackArtist = "";
            				trackAlbum  = "";
            				trackYear   = "";
            			}
            			trackShoutcast = "";
            			trackDescription = item.getDescription();

            			trackInfoScrollY = 0; // Reset scroll position
            			showingTrackInfo = true;
            			trackInfoTask = null;
            			showDialog(TRACK_INFO_DIALOG);
            		}
            	};
				if (item.isAsset()) // Read the metadata from the packaged asset
				{					
					final String inputURI = item.getUri();
					
                    final AssetTrackInfoTask t = new AssetTrackInfoTask(listener);
					trackInfoTask = t;
                    try {
                    	// Prefix the playlist's audio folder if there is one
                    	String filePath = inputURI;
						// A non-empty playlist folder is prefixed; example, folder "audio" and URI
						// "a.mp3" open "audio/a.mp3".
						final String audioFolder = (playlist != null) ? playlist.getFolder() : null;
						if (audioFolder != null && !"".equals(audioFolder))
						{ filePath = audioFolder + "/" + filePath; }
						
						// openFd throws IOException when the asset cannot be opened, which leads
						// to the fallback below.
						final AssetFileDescriptor fd = getAssets().openFd(filePath);
						t.execute(fd);
					}
					catch (IOException e) {
						e.printStackTrace();
						// Clears the task and the pending item straight away, so a cancel of the
						// progress dialog finds nothing to stop.
						trackInfoTask = null; pendingTrackInfoItem = null;
						
						// Show the preset info instead, on the main thread
						if (mainHandler != null)
						{
							// The fallback shows the dialog with the playlist's own title and
							// description, the same result as a lookup with no metadata.
							final Runnable runnable = new Runnable()
							{
								public void run()
								{
                                    removeDialog(GET_TRACK_INFO_DIALOG);
                                    pendingTrackInfoItem = null;
                                    trackInfoTask = null;
									
                                    trackTitle = item.getTitle();
                                    trackArtist = "";
                                    trackAlbum  = "";
                                    trackYear   = "";
                                    trackShoutcast = "";
                                    trackDescription = item.getDescription();
                                    
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DIALOG);
                                }
                            };
							mainHandler.post(runnable);
						}						
					}					
				}
                else
                {
					// Any non-asset URI goes to the remote metadata task.
					final RemoteTrackInfoTask t = new RemoteTrackInfoTask(listener);
					trackInfoTask = t;
                    t.execute(item.getUri());					
                }
            }
		}
	}
	
	// Handles the component callbacks to the interface
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	// Check that telephony services are available (assumed when the manager is missing)
	private boolean hasTelephony()
	{
		TelephonyManager tmgr = null;
		boolean result;
		
		tmgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing telephony manager counts as telephony present; only a reported phone type of
		// NONE makes this return false.
		result = tmgr == null ||  tmgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		
		return result;
	}

	// start background task to set ringtone on behalf of the user
	private void setAsSound(int trackIndex, int ringtoneType)
	{
		// check if the external storage is available firstly
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			// Checks run in order: mounted external storage, a playlist, a valid index, not a live
			// stream, and telephony for ringtones; each failed check shows its own toast.
			if (playlist != null)
			{
		   	AudioItem audioItem = null;
		    	if (playlist.isValidIndex(trackIndex)) {  audioItem = playlist.getItem(trackIndex);  }
		    	
		    	if (audioItem != null)
		    	{
		    		if (audioItem.getSource().isLiveStream())
		    		{
		    			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		    		}
		    		else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
		    		{
		    			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
		    		}
		    		else
		    		{
		    			// The work is done by SetRingtoneService, which is given the item, the
		    			// playlist folder and the sound type; its result broadcasts go to
		    			// SetRingtoneReceiver.
		    			final Intent intent = new Intent(this, SetRingtoneService.class);
		    			intent.putExtra("com.BrideFen.SetRingtoneService.AUDIO_ITEM", audioItem);
		    	        intent.putExtra("com.BrideFen.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
		    			intent.putExtra("com.BrideFen.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		    			startService(intent);
		    		}
		    	}
            else
            {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
			}
			else { Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); }
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	
	// Returns the display name for the sound type (ringtone, alarm, notification)
	private String getSoundTypeName(int ringtoneType)
	{
		// Only the three RingtoneManager types used by setAsSound are accepted; any other value
		// throws IllegalArgumentException.
		String description = "";
		switch(ringtoneType)
		{
		case RingtoneManager.TYPE_ALARM:
			description = getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			description = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			description = getString(R.string.ringtone);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return description;
	}
	
	// Returns an intent that can be used to share play info
	private Intent createShareIntent()
	{
		// Text is taken from the first source that applies: the service's now-playing text plus
		// the item's shareable URI while the service is active; otherwise the playlist's current
		// item, formatted; otherwise "listening to" with the app title.
		Intent shareIntent = null;
		AudioItem item = null;
		
		String nowPlaying = "";
		if (audioService != null && audioService.isActive())
		{
		   // Build text from the active track
		   final String trackInfo = audioService.getNowPlayingText();
		   // The service's placeholder for no track is ignored, so an idle player does not share
		   // it as a title.
		   if ((trackInfo != null) && (trackInfo.length() > 0) && (!trackInfo.equals(getString(R.string.no_track))))
			{
				 nowPlaying = getString(R.string.listening_to, trackInfo);
			}
			
			item = audioService.getCurrentItem();
         if (item != null && item.isUriShareable())
        	{
            // A space separates the text from the URI only when there is text; a shareable URI
            // alone gives just the URI.
            if (nowPlaying.length() > 0) {  nowPlaying += " ";  }
            nowPlaying += item.getUri();
			}
		}
	    else if (playlist != null && playlist.getCurrentIndex() != -1) {  nowPlaying = formatNowPlaying(playlist.getCurrentItem());  } // Playlist has a selected item
		
		// If every source is empty, the app title is used, so the shared text is never empty.
		if (nowPlaying.length() == 0)
		{
			final String blurb = ActionBarHelper.getAppTitle(this, themeResId);
			nowPlaying = getString(R.string.listening_to, blurb);
		}
        		
        shareIntent = new Intent(android.content.Intent.ACTION_SEND);

        // Add data to the intent, the receiving app will decide what to do with it
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

     	return shareIntent;
	}
	
	// Formats now playing text from the title, metadata and link of the item
	private String formatNowPlaying(AudioItem item)
	{		
		// Builds "title (artist, album, year)" from the non-empty tags, then the URI if shareable,
		// all wrapped in the listening-to string; example, title "Song", artist "A", no album,
		// year "1999" gives "Song (A, 1999)". With no title the URI alone is used, and a null item
		// gives an empty argument.
		String nowPlaying = "";
		if (item != null)
		{
			nowPlaying = item.getTitle();
			if (nowPlaying != null && nowPlaying.length() > 0)
			{
				// Title has a value, so check for tag values
				final String buffer0 = item.getArtist();
				final String buffer1 = item.getAlbum();
				final String buffer2 = item.getYear();
				
				// Set test boolean values
				final boolean validBuffer0 = buffer0 != null && buffer0.length() > 0;
				final boolean validBuffer1 = buffer1 != null && buffer1.length() > 0;
				final boolean validBuffer2 = buffer2 != null && buffer2.length() > 0;
				
 		   	// Optionally append metadata
	   		if (validBuffer0 || validBuffer1 || validBuffer2)
	    		{
   		      nowPlaying += " (";
   		      // Commas go only between values that are present, so any combination of the three
   		      // tags stays well formed.
   		      if (validBuffer0)
   		      {
	   		      nowPlaying += buffer0;
	   		      if (validBuffer1) {  nowPlaying += ", " + buffer1;  }
	   		      if (validBuffer2) {  nowPlaying += ", " + buffer2;  }
   		      }
   		      else if (validBuffer1)
   		      {
	   		      nowPlaying += buffer1;
	   		      if (validBuffer2) {  nowPlaying += ", " + buffer2;  }
   		      }
   		      else if (validBuffer2)
   		      {
	   		      nowPlaying += buffer2;   		         
   		      }
   		      nowPlaying += ")";
	   		}
	   		
	   		// Append the link if the item has one
			if (item.isUriShareable())
			{
				if (nowPlaying.length() > 0)
				{ nowPlaying += " "; }
				nowPlaying += item.getUri();
			}		
			}
         else //If no title is in the item, use the URI as a fallback field
			{
				final String buffer = item.getUri();
				if (buffer != null && buffer.length() > 0) { nowPlaying = item.getUri(); }
            else { nowPlaying = "";  }
			}
		}
		
		return getString(R.string.listening_to, nowPlaying);
	}
	   	
	// Handle button clicks directly
	public void onClick(View view)
	{
		if (view != null)
		{
			final int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// Play hands this activity's playlist to the service and asks for its current
					// index, or 0 without a playlist.
					audioService.setPlaylist(playlist);					
					audioService.refreshPlaylist();
					Intent i = new Intent(audioService.getPlayAction(), null, Radio128003.this, audioService.getClass());
					i.putExtra("com.BrideFen.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					i.putExtra("com.BrideFen.extra.PLAYER_TYPE", 3);
					startService(i);
				}								
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
					{  startService(new Intent(audioService.getPauseAction(), null, Radio128003.this, audioService.getClass()));  }
			}
         else if (id == R.id.stop)
			{
            if (audioService != null)
               {  startService(new Intent(audioService.getStopAction(), null, Radio128003.this, audioService.getClass()));  }
         }
			else if (id == R.id.prev)
			{				
				// When the service is playing this playlist the command goes to the service;
				// otherwise only the activity's own playlist moves back one step, and the list is
				// redrawn to show the new current row.
				final boolean sameTrack = isPlayingThisPlaylist();  
								
            if (sameTrack)  {  startService(new Intent(audioService.getPreviousAction(), null, Radio128003.this, audioService.getClass()));  }
            else if (playlist != null)
            {
               playlist.previous(); // Back up one
					final BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) { adapter.notifyDataSetChanged();  }
            }
            else { Toast.makeText(Radio128003.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); } 
			}
         else if (id == R.id.next)
         {							
				// Mirrors previous: the service skips when it is on this playlist; otherwise the
				// playlist advances with a manual reason and the list is redrawn.
				final boolean sameTrack = isPlayingThisPlaylist();  
								
				if (sameTrack) { startService(new Intent(audioService.getNextAction(), null, Radio128003.this, audioService.getClass())); }
            else if (playlist != null)
            {
               playlist.advance(Playlist.AdvanceReason.MANUAL); // Skip to next track
					final BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) {  adapter.notifyDataSetChanged();  }
            }
            else { Toast.makeText(Radio128003.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); }
			}
         else if (id == R.id.indicator_shuffle_box)
         {
				// The indicator toggles between the two shuffle modes, based on the mode that
				// getPlaylistMode resolves.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) { setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on)); }
				else { setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off)); }
         }
			else if (id == R.id.indicator_repeat_box)
         {
				// Cycle through the repeat modes
				switch (Playlist.RepeatMode.valueOf(getSharedPreferences("com.BrideFen.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())))
				{
        		// The current mode is read from the preferences, defaulting to OFF, and advances
        		// OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF.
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
	
	// If the option menu is available, start the GUI progress indicator immediately
	private void showRefreshProgress()
	{		
		// If the menu item does not exist yet, the request is recorded in startProgressWhenReady,
		// and onCreateOptionsMenu shows the spinner later.
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;			
		}
		else {  startProgressWhenReady = true;  }
	}
	
	// Hide the GUI progress indicator
	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			// Clearing the action view brings back the item's normal refresh icon.
			refreshMenuItem.setActionView(null);
						
		}
		// Cleared in both cases, so a pending spinner request does not outlive this hide.
		startProgressWhenReady = false;
	}

	// Sync the GUI with the audio service's internal player state
	private void syncPlaybackUi()
	{
		// Updates the title, time, progress updates and buttons, but only while the service is
		// playing this activity's playlist; in every other case the controls are left unchanged.
		boolean playing;
		int currentPosition;

		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.isActive())
			{
				// The title is refreshed only when the title view reference was dropped, by onStop
				// or playTrack; otherwise the broadcasts keep it current.
				if (trackTitleView == null) {  setTrackTitle(audioService.getNowPlayingText());  }
	
				currentPosition = audioService.getPosition();
				if (currentPosition != -1) {  setTimeText(TimeFormatter.format(currentPosition)); }
				else {  setTimeText("0:00"); }
				
				// Restart the position updates while playing
				playing = audioService.isPlaying();
				if (playing)
				{
					// Restarts the one-second progress chain, which ends by itself whenever
					// playback stops playing.
					if (timeCurrentView != null)  {  timeCurrentView.postDelayed(progressUpdater, 1000); }
				}
			}
			else  {  setTimeText("0:00"); }
	
			// Update UI with button/time state
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	// Hands the new playlist to the audio service, keeping the service's current track
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Hands a newly loaded or expanded playlist to the service while keeping the service's
		// current track. If the service is on some other playlist that does not match the new one,
		// the method returns without handing anything over; with no service playlist, the new one
		// is set directly.
		if (audioService != null && newPlaylist != null)
		{
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null)
			{				
				Playlist.reset();
				
				if (!audioServicePlaylist.isEqualTo(playlist))
				{
					if (!audioServicePlaylist.matches(newPlaylist)) {  return;  }
					
					int audioServiceActiveTrackIndex = audioServicePlaylist.getCurrentIndex();
					// The service's index is kept only if it still points at the item being
					// played; example, index 2 whose item is the current item keeps 2. Otherwise
					// the item is looked up in the new playlist, first by identity, then by URI.
					if (audioServiceActiveTrackIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(audioServiceActiveTrackIndex), audioService.getCurrentItem()))
					{
						AudioItem audioItem = audioService.getCurrentItem(); // Get player's currently-active track
						if (audioItem != null)
						{
							audioServiceActiveTrackIndex = newPlaylist.indexOf(audioItem);
							if (audioServiceActiveTrackIndex == -1) {  audioServiceActiveTrackIndex = newPlaylist.indexOfUri(audioItem.getUri());  }
						}
						else { audioServiceActiveTrackIndex = -1; }
					}
					
					// An index that is not valid, such as -1 when the item is found nowhere,
					// leaves the new playlist's current index unchanged.
					if (newPlaylist.isValidIndex(audioServiceActiveTrackIndex))  {  newPlaylist.setCurrentIndex(audioServiceActiveTrackIndex);  }
				}
				// The new playlist takes over the service's playback state, so the rows show the
				// right indicator.
				newPlaylist.setState(audioService.getState());
			}

			// The AudioService has the active playlist
			audioService.setPlaylist(newPlaylist);
			audioService.refreshPlaylist();
		}
	}
	
	// Asks the PlaylistManager to load the saved playlist
	private void requestPlaylistLoad(long maxAge)
	{
		// maxAge is in milliseconds; the manager answers with PLAYLIST_LOADED, or with
		// PLAYLIST_NOT_LOADED, which makes the receiver expand the playlist instead.
		final Intent serviceIntent = new Intent("com.BrideFen.Radio128003.PlaylistManager.action.LOAD", null, Radio128003.this, Radio128003_PlaylistManager.class);
		serviceIntent.putExtra("com.BrideFen.PlaylistManager.extra.FILENAME", "Radio128003_playlist.json");
		serviceIntent.putExtra("com.BrideFen.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(serviceIntent);		
	}
	
	// Asks the PlaylistManager to save the current playlist
	private void savePlaylist()
	{
		final Intent serviceIntent = new Intent("com.BrideFen.Radio128003.PlaylistManager.action.SAVE", null, Radio128003.this, Radio128003_PlaylistManager.class);
		serviceIntent.putExtra("com.BrideFen.PlaylistManager.extra.FILENAME", "Radio128003_playlist.json");
		// The playlist goes through the manager's static slot before the intent, so the save job
		// finds it there when it runs.
		Radio128003_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent); // Start playlist saving in background
	}
	
	// Set Media Buttons visibility based on play/pause status
	private void updatePlayPauseButtons(boolean enabled)
	{
		// Show pause while this playlist is playing, otherwise play
		boolean buttonState = enabled && isPlayingThisPlaylist();
		// Exactly one of play and pause is visible: pause only when playing is reported and the
		// service is on this playlist.
		if (playButton == null) {  playButton = (ImageButton)findViewById(R.id.play); }
		if (playButton != null)
		{
			if (buttonState) {  playButton.setVisibility(View.GONE);  }
			else { playButton.setVisibility(View.VISIBLE);  }
		}
		if (pauseButton == null) {  pauseButton = (ImageButton)findViewById(R.id.pause); }
		if (pauseButton != null)
		{
			if (buttonState) {  pauseButton.setVisibility(View.VISIBLE);  }
			else {  pauseButton.setVisibility(View.GONE);  }			
		}
	}
	
   // Shows a short status message
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{				
			// A single Toast is reused, so a new message replaces the one on screen rather than
			// queueing behind it.
			if (statusToast == null) {  statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);  }			
			if (statusToast != null)
			{
				statusToast.setText(message);				
				statusToast.show();
			}			
		}
	}
	
   // Displays time elapsed in MediaPlayer
	private void setTimeText(String text)
	{
		// The view is looked up lazily, so the reference dropped in onStop is found again on the
		// next update.
		if (timeCurrentView == null) {  timeCurrentView = (TextView)findViewById(R.id.time_current);  }
		if (timeCurrentView != null) {  timeCurrentView.setText(text); }
	}	
	
	// Display track title
	private void setTrackTitle(String text)
	{
		// The text is stored before the view is set, so it is saved in the bundle even when no
		// title view exists.
		statusText = text;
		if (trackTitleView == null) {  trackTitleView = (TextView)findViewById(R.id.track_title);  }
		if (trackTitleView != null) {  trackTitleView.setText(text); }
	}	
	
	// Handles service intents originating from the audio service
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		// Only when this activity's playlist is playing do we process the data, otherwise just ignore it
		public void onReceive(Context context, Intent intent)
		{			
			// Broadcasts from a service playing any other playlist are ignored entirely, so
			// another station's state never shows in these controls.
			String action = intent.getAction();
			if (!isPlayingThisPlaylist())
					{  return;  }
			
			if ("com.BrideFen.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.BrideFen.extra.STATE");
				intent.getIntExtra("com.BrideFen.extra.PLAYER_TYPE", 0);
				// The state extra must be a PlaybackState constant name, since valueOf maps it to
				// the enum.
				final AudioService.PlaybackState serviceState = AudioService.PlaybackState.valueOf(state);
				switch (serviceState)
				{
				case Stopped:
					// Stopped resets the seek bar and time, shows play, stops blinking and clears
					// a real title, while the no-track placeholder is left in place.
					if (seekBar == null)
					{ seekBar = (SeekBar)findViewById(R.id.seekbar); }
					if (seekBar != null)
					{ seekBar.setProgress(0); }
					
					// Reset time indicator
					setTimeText("0:00");
					updatePlayPauseButtons(false);
					
					// Stop blinking and leave the time visible
					if (blinkTimer != null && timeCurrentView != null)
					{
						blinkTimer.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					
					// Clear the title text
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{ setTrackTitle(""); }				
					break;
					
				// Preparing already shows the new title and the pause button, and resets time and
				// progress before playback starts.
				case Preparing:
                if (audioService != null) {  setTrackTitle(audioService.getNowPlayingText()); }
					// Show pause button immediately
					updatePlayPauseButtons(true);
					
					// Stop blinking and leave the time visible
					if (blinkTimer != null && timeCurrentView != null)
					{
						blinkTimer.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
                    // Reset time indicator and seekbar
					if (seekBar != null)
					{ seekBar.setProgress(0); }
					setTimeText("0:00");
					break;
					
				case Playing:
					// Playing resyncs the UI, which also restarts the progress chain, then shows
					// pause and stops blinking.
					syncPlaybackUi();
               updatePlayPauseButtons(true); // Hide play button
					
					// Stop blinking and leave the time visible
					if (blinkTimer != null && timeCurrentView != null)
					{
						blinkTimer.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					break;
					
				case Paused:
					// Paused shows play and blinks the time until another state stops it.
					updatePlayPauseButtons(false);					
					// Blink the time while paused
					if (blinkTimer != null) { blinkTimer.start(); }
					break;				
				default:
					break;
				}	
			
				// Update the list if present
   			final BaseAdapter playlistAdapter = (BaseAdapter)getListAdapter();			
   			// After any state change the rows are redrawn, so each row's playing indicator matches
   			// the new state.
   			if (playlistAdapter != null) {  playlistAdapter.notifyDataSetChanged();  }
			}			
			else if ("com.BrideFen.broadcast.POSITION_CHANGED".equals(action))
			{
				// Sets the seek bar and time to the position carried by the broadcast; a missing
				// extra counts as 0.
				if (seekBar != null )
				{
					int seekto;
					seekto = intent.getIntExtra("com.BrideFen.extra.SEEK_POSITION",	0);
					int currentPosition = seekto;
					seekBar.setProgress(currentPosition);
					setTimeText(TimeFormatter.format(currentPosition));
				}
				else
				{
					int seekto;
					seekto = intent.getIntExtra("com.BrideFen.extra.SEEK_POSITION",  0);
					setTimeText(TimeFormatter.format(seekto));				
				}
			}
			else if ("com.BrideFen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// A missing or empty text becomes the no-track string; while the service is
				// stopped, a real title is replaced by an empty title rather than by the new text.
				String nowPlaying = intent.getStringExtra("com.BrideFen.extra.NOW_PLAYING_TEXT");
				if (nowPlaying == null || nowPlaying.length() == 0)
				{ nowPlaying = getString(R.string.no_track); }
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
					statusText != null && !statusText.equals(getString(R.string.no_track)))
				{ nowPlaying = ""; }
				setTrackTitle(nowPlaying);
			}
			
			else if ("com.BrideFen.broadcast.ERROR".equals(action))
			{
			   // Display the error message
				String errorMessage = intent.getStringExtra("com.BrideFen.extra.ERROR_MESSAGE");
				// Errors replace the title text, so they stay visible in the controls until the
				// next title change.
				if (errorMessage != null) {  setTrackTitle(errorMessage);  }
			}
		}
	}	
	
	// Receiver for audio cache service broadcasts
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		Radio128003 activity;	
		public void onReceive(Context context, Intent intent)
		{
			final Radio128003 owner = activity;
		}
	}	

	// Monitors for broadcast messages related to the service Intent loading the ringtone
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.BrideFen.SetRingtoneService.RINGTONE_SET".equals(action)) {  }
			else if ("com.BrideFen.SetRingtoneService.ERROR".equals(action)) {  }
		}
	}
	
	// Applies the playlists loaded or expanded by the PlaylistManager
	public class PlaylistManagerReceiver extends BroadcastReceiver 
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.BrideFen.Radio128003.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
            // Evaluated before the playlist is replaced: true when the service has no playlist or
            // one that matches the activity's previous playlist.
            final boolean hasPlayerWithSamePlaylist = audioService != null
            	&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
            
            Playlist tempPlaylist = null;
             
            Playlist.RepeatMode repeatMode = getRepeatModeDefault();
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();            
            // The loaded playlist is taken from the manager's static slot; a null result leaves
            // everything unchanged.
            tempPlaylist = Radio128003_PlaylistManager.getCurrentPlaylist();
            if (tempPlaylist != null)
            {
	            playlist = tempPlaylist;
	            // A loaded playlist always starts with repeat OFF and the stored shuffle mode,
	            // before it is handed to the service.
	            playlist.setRepeatMode(repeatMode);
	            playlist.setShuffleMode(shuffleMode);
	            syncServicePlaylist(playlist);
            	
            	refreshList(getListView());
            	// The loaded playlist is written back through the manager right away.
            	savePlaylist(); //Save into serialized file
               										
					// When the service was on the old version of this playlist, or had none, it is
					// given the new object and asked to refresh.
					if (hasPlayerWithSamePlaylist)
					{					
            		// Update audio service with current playlist state
            		audioService.setPlaylist(playlist);           		
            		audioService.refreshPlaylist();
					}
					syncPlaybackUi(); // Updates UI with new view of playlist if audio playing
				
					// Blink the time if the service is paused on this playlist
					if (audioService != null && isPlayingThisPlaylist())
					{
						// As in onServiceConnected, a service paused on this playlist is shown by
						// a blinking time.
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if (blinkTimer != null) { blinkTimer.start(); }
						}					
					}				
            }
			}
			else if ("com.BrideFen.Radio128003.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) { expandPlaylist();  }
			else if ("com.BrideFen.Radio128003.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
		        // The same steps as for a loaded playlist, except that there is no save here,
		        // since the expansion intent already asked the manager to save.
		        final boolean hasPlayerWithSamePlaylist = audioService != null
		        	&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
              
                  Playlist tempPlaylist = null;
                  
                  Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                  Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                  
                  tempPlaylist = Radio128003_PlaylistManager.getCurrentPlaylist();
                  if (tempPlaylist != null)
                  {
                     playlist = tempPlaylist;
                     playlist.setRepeatMode(repeatMode);
                     playlist.setShuffleMode(shuffleMode);
                     syncServicePlaylist(playlist);
                     
                     refreshList(getListView());                     

					if (hasPlayerWithSamePlaylist)
					{					
            		// Update audio service with current playlist state
            		audioService.setPlaylist(playlist);           		
            		audioService.refreshPlaylist();
					}
                  }
               // The spinner is hidden whether or not a playlist came back.
               hideRefreshProgress();
			}
			else if ("com.BrideFen.Radio128003.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.BrideFen.Radio128003.PlaylistManager.broadcast.ERROR".equals(action))
			{			
				String statusString = intent.getStringExtra("com.BrideFen.PlaylistManager.extra.STATUS");				
				if (statusString != null)
				{
					// The status extra must be a PlaylistStatus constant name; only an
					// ERROR_EXPANDING status changes the UI, by hiding the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch(status)
					{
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
	
	// Synchronizes the cache states of the playlist items with the player and the cache settings
	final class CacheStateSyncTask extends AsyncTask
	{
		/**
		 * Must be set before execute; the background pass reads the activity's playlist and both
		 * services through it.
		 */
		Radio128003 activity;
				
		/**
		 * Runs on a background thread and walks every playlist item, fixing cache flags and
		 * states; it returns a Boolean that tells onPostExecute whether the list must be redrawn.
		 */
		protected final Object doInBackground(Object[] params)
		{
			boolean notifyAdapter = false;
			if (activity.playlist != null && activity.audioCacheService != null)
			{
			   // Read once per pass, so every item in the pass is checked against the same
			   // settings.
			   boolean disableCacheWhenNotCharging = CacheSettings.isCacheAvailable();
			   boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					final boolean isActivityPlaylistPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
					// When another playlist is playing, the current item is the empty item, so the
					// item comparison below uses a real object.
					final AudioItem currentItem = isActivityPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					
					int itemCount = activity.playlist.size();
					// isCancelled is checked on each step, so cancelling in onStop ends the loop
					// at the next item.
					for (int i = 0; i < itemCount && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
                     String uri = item.getUri();
                     boolean isCurrentItem = item.isSameAs(currentItem);
                     if (activity.audioCacheService.hasItem(uri))
                     {
                        // Drop the cached flag if the cached file can't be used
                        CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                        if (cacheItem.isDownloaded())
                        {
                           boolean removeFile;
                           // A downloaded file counts as present only if the setting read above is
                           // true and the file exists at the service's path; example, if that
                           // setting is false, every downloaded item loses its downloaded flag.
                           boolean isMediaPresent = disableCacheWhenNotCharging  && activity.audioCacheService != null && uri != null && uri.length() > 0 && new File(activity.audioCacheService.getFilePath(uri)).exists();
                           removeFile = !isMediaPresent;

                        if (removeFile)
                           {
                              notifyAdapter = true;
                            
                              activity.audioCacheService.setDownloaded(uri, false);
                           }
                        }

                        // Resume queued downloads
                        CacheItem.CacheState state = cacheItem.getState();
                        // Queued items are downloaded without autoplay when auto-download is on,
                        // but only if downloadable and not live streams.
                        if (autoDownload && state == CacheItem.CacheState.QUEUED)
                        {
                           if (item.isDownloadable() && !item.getSource().isLiveStream())
                           {
                              activity.audioCacheService.downloadFile(item.getUri(), false, false);
                           }
                        }                                    
                        // Items marked as playing that are not the current item are stopped
                        else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                              (!isActivityPlaylistPlaying || !isCurrentItem))
                        {
                           // An item still marked playing or streaming is set to STOPPED unless it
                           // is the current item of this playlist's active playback.
                           notifyAdapter = true;
                              activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                        }
                     }
                                    
   						// The current item's cache state follows the player: STREAMING or PLAYING
   						// while playing, depending on isStreaming, and PAUSED while paused.
   						if (isActivityPlaylistPlaying && isCurrentItem)
   						{
   							if (activity.audioService.isPlaying()) // Playing
                        {
                           if (activity.audioService.isStreaming())
                           {
                              notifyAdapter = true;
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                           }
                           else
                           {
                              notifyAdapter = true;
                              activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                           }
                        }
                        else if (activity.audioService.isPaused()) // Paused
                        {
    							notifyAdapter = true;
		                     activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED); 								
   							}
   						}
						}
					}
				}
				else
				{
					// Without a bound audio service only the downloaded flags are checked; playing
					// states are left as they are.
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.getUri();

						   // Drop the cached flag if the cached file can't be used
                     if (activity.audioCacheService.hasItem(uri))
						   {
                        CacheItem cacheItem = activity.audioCacheService.getItem(uri);
						      if (cacheItem.isDownloaded())
						      {
                           boolean removeFile;
                           boolean isMediaPresent = disableCacheWhenNotCharging && activity.audioCacheService != null && uri != null && uri.length() > 0 && new File(activity.audioCacheService.getFilePath(uri)).exists();
                           removeFile = !isMediaPresent;

                           if (removeFile)
                        	   {
                              notifyAdapter = true;
								         activity.audioCacheService.setDownloaded(uri, false);
                           }
                        }
					   }
					}
				}
			}
			}
         else if (activity.playlist != null) { final AudioCacheService service = activity.audioCacheService; }
         return new Boolean(notifyAdapter);
		}		

		/**
		 * Runs on the main thread; the list is redrawn only when the pass changed something and
		 * the task was not cancelled.
		 */
		protected final void onPostExecute(Object result)
		{
		   Boolean b = (Boolean)result;
		   if (!isCancelled())
		   {
				if (b)
				{
					final BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
					if (adapter != null)
					{ adapter.notifyDataSetChanged(); }
				}				
			}
		}

      protected final void onCancelled() {}
	}
}
