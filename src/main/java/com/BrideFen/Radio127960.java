package com.BrideFen;

import android.app.Activity;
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

import com.BrideFen.AudioService.PlaybackState;
import com.BrideFen.CacheItem.CacheState;
import com.BrideFen.Playlist.AdvanceMode;
import com.BrideFen.Playlist.AdvanceReason;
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

public class Radio127960 extends SherlockListActivity implements View.OnClickListener 
{
	/** Dialog ids. */
	private static final int DEFAULT_DIALOG_ID = 0;
	/**
	 * Dialog that shows the fetched title, artist, album, year, stream metadata and description.
	 * onCreateDialog builds it once, and onPrepareDialog fills it from the trackInfo fields each
	 * time it is shown.
	 */
	private static final int TRACK_INFO_DIALOG_ID = 2;
	/**
	 * Indeterminate progress dialog. Preparing it is what starts the background task that fetches
	 * info for trackInfoItem, and the task's callback removes it again.
	 */
	private static final int TRACK_INFO_PROGRESS_DIALOG_ID = 3;

	/** Context menu groups. */
	private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
	/**
	 * Each context menu entry uses one of these ids as its group and the list position as its item
	 * id, so onContextItemSelected can tell the action and the row apart from a single MenuItem.
	 */
	private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_INFO = 6;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_GROUP_PLAY_NOW = 14;
	private static final int CONTEXT_MENU_GROUP_RESUME = 15;
	private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
	private static final int CONTEXT_MENU_GROUP_STOP = 17;
	private static final int CONTEXT_MENU_GROUP_RESET = 18;
	private static final int CONTEXT_MENU_GROUP_DELETE = 19;

	/** The action bar style. */
	int actionBarStyle = -1;

	/** Cleared when the cache service disconnects. */
	private CacheSession pendingLoader;
	
	/** The type of player in use. */
	private PlayerType playerType = PlayerType.STREAM;
	
	/** A toast instance used to provide feedback to the user. */
	private Toast statusToast = null;
	
	/** True if the audio service is bound. */
	private boolean audioBound = false;
	
	/** True if a bindService() has been called but the connection to the
	 *  audio service is not yet complete.
	 */
	private boolean bindingInProgress = false;

	/** The receiver used to listen for notifications from the audio service. */
	private AudioServiceReceiver audioServiceReceiver;
	/** The receiver used to listen for notifications from the set ring tone service. */ 
	private SetRingtoneReceiver setRingtoneReceiver;
	/** The receiver used to listen for notifications from the playlist manager service. */ 
	private PlaylistManagerReceiver playlistManagerReceiver;

	/** The cache refresh task. */
	private CacheRefreshTask cacheRefreshTask;
	
	/** True if audio files may be set as ring tones. */
	private boolean ringtoneEnabled = false;
	
	/** True if audio files may be set as notification sounds. */
	private boolean notificationSoundEnabled = false;
	
	/** True if audio files may be set as alarm sounds. */
	private boolean alarmSoundEnabled = false;

	/** True if share is enabled. */
	private boolean shareEnabled = true;
	/** True if the share action provider is enabled. */
	private boolean shareProviderEnabled = false;
	
	/** True if we should display then next visible item when blinking. */
	private boolean blinkVisible = false;
	
	private static boolean sFlag = true;
	/**
	 * Static and shared by every instance of the activity. onCreate resolves the "list" entry
	 * through it when it sets up the action bar.
	 */
	private static ActionBarHelper.ThemeResolver sActionBarHelper = new ActionBarHelper.ThemeResolver();
		
	/** The stored scroll position of the list. */
	private Parcelable listState;
	/** The list offset. */
	private int listOffset;

	/** The handler. */
	private final Handler handler = new Handler();
	
	/** The rotation of the display at creation. */
	private int sdkRotation = -1;
	
	/** If true, we are saving the state to use with onRestoreInstanceState(). */
	private boolean retainingConfiguration;
	/** The task getting the track info. */
	TrackInfoTask infoTask;
	/** The current track info item. */
	AudioItem trackInfoItem;
	/** The track info dialog title. */
	String trackInfoTitle;
	/** The track info dialog artist. */
	String trackInfoArtist;
	/** The track info dialog album. */
	String trackInfoAlbum;
	/** The track info dialog year. */
	String trackInfoYear;
	/** The track info dialog shoutcast metadata. */
	String trackInfoShoutcast;
	/** The track info dialog description. */
	String trackInfoDescription;
	/** The scroll position of the track info dialog description. */
	int trackInfoScrollY;
	/** True if we are showing the track info. */
	boolean showingTrackInfo;
	/** The track info view. */
	private View trackInfoView;
			
	/** The playlist. */
	private Playlist playlist;
	/** A handle to the audio service. */
	private AudioService audioService;
	/** A handle to the audio cache service. */
	private AudioCacheService audioCacheService;
	/** True if the cache service is bound. */
	private boolean cacheBound;

	/** The status text message. */
	private String statusText;

	/** The refresh menu item. */
	private MenuItem refreshMenuItem;
	
	/** The seek bar showing the current track progress. */
	private SeekBar seekBar;
	/** The album artwork. */
	private ImageView albumArtView;

	/** The play button. */
	private ImageButton playButton;
	/** The pause button. */
	private ImageButton pauseButton;
	/** The stop button. */
	private ImageButton stopButton;
	
	/** The current time view. */
	private TextView currentTimeView;
	/** The title view. */
	private TextView trackTitleView;
	
	/** True if startProgress() was called but the action bar to show it wasn't ready. */
	private boolean startProgressWhenReady;
	/** True if the refresh menu item wasn't ready. */
	private boolean needRefreshAction;
	
	/** True if the playlist is expandable. */
	private boolean playlistIsExpandable;
	/** True until the first track has been started after a fresh start. */
	private boolean firstStart;

	/** The connection to the audio service. */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		// Runs once the bind from onStart or playTrack completes. audioService must be set first
		// because updateNowPlaying, the blink check and the playlist reconciliation below all read
		// it. The playlists are then reconciled so the list and the service share one instance
		// whenever they describe the same playlist.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder is cast to ServiceBinder. A binder of any other type throws
			// ClassCastException here, before the bound flag is set.
			audioService = (AudioService) ((ServiceBinder) binder).getService();
			audioBound = true;
			
			updateNowPlaying();
			// A track from this playlist that is paused in the service is shown by blinking the
			// time display, the same as when the Paused broadcast arrives.
			if (audioService != null && isPlayingPlaylist() &&
				audioService.getState() == PlaybackState.Paused)
			{
				if (blinkTimer != null)
					blinkTimer.start();
			}
			
			// If the playlist is still being loaded by the manager, the field is null and nothing
			// is handed over here. PlaylistManagerReceiver does the handover once the playlist
			// arrives.
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty or absent service playlist is replaced with ours. A non-empty one is
				// adopted only when isSameAs says it is ours; otherwise the service keeps playing
				// its own list.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// Use the playlist of the service if it matches ours.
					if (playlist.isSameAs(servicePlaylist))
					{
						// Using the service's own instance means the current index and state shown
						// in the rows are the ones the service advances. setAutoPlay(false)
						// follows every handover in this activity.
						playlist = servicePlaylist;
						audioService.refreshPlaylist();
						audioService.setAutoPlay(false);
						
						PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.refreshPlaylist();
					audioService.setAutoPlay(false);
				}
				
				// firstStart is true only for a launch without saved state. The first connection
				// then starts track 0 unless the service is already playing, or is paused on this
				// same playlist. Example: the service is paused on another station's list, so
				// matches is false and track 0 plays; the flag is cleared either way.
				if (firstStart)
				{
					if (audioService.isStopped() ||
						(audioService.isPaused() && !playlist.matches(servicePlaylist)))
					{
						playTrack(0);
					}
					firstStart = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared. audioService keeps its reference until onDestroy sets it
			// to null.
			audioBound = false;
		}
	};

	/** The connection to the audio cache service. */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
			cacheBound = true;
			// Selects this activity's own cache data file as soon as the cache service connects.
			audioCacheService.selectFile("Radio127960_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// The pending cache session belongs to the lost connection and is dropped with it.
			pendingLoader = null;
		}
	};
	
	/** The blink timer. */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() 
	{
		// Each tick shows the time view if blinkVisible was true and hides it otherwise, then
		// flips the flag, so two ticks make one on/off cycle. The Playing, Preparing and Stopped
		// broadcasts stop the timer and force the view visible.
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = blinkVisible ? false : true;
			}
		}
	});
		
	/** The progress updater runnable.*/
	private Runnable progressUpdater = new Runnable()
	{
		// Refreshes the time text, and the seek bar when one exists, from the service position. It
		// reposts itself after 1000 ms only while the service reports playing, so a pause or stop
		// ends the loop without an explicit cancel.
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				int pos;
				
				if (seekBar != null)
				{
					pos = audioService.getPosition();
					
					// A position of -1 means the service has none. The text falls back to 0:00
					// while the seek bar is still given -1.
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					}
					else
					{
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}
					
					if (audioService.isPlaying())
						seekBar.postDelayed(this, 1000);
				}
				else
				{
					// Same update without a seek bar. The next tick is posted on the time view,
					// which setTimeText has just looked up.
					pos = audioService.getPosition();
					
					if (pos != -1)
						setTimeText(TimeFormatter.format(pos));
					else						
						setTimeText("0:00");
					
					if (audioService.isPlaying())
						currentTimeView.postDelayed(this, 1000);
				}
			}
		}
	};
	
	/**
	 * Returns true if the given track exists as a file in the cache.
	 */
	private boolean isCachedFile(String uri)
	{
		// Needs a connected cache service and a non-empty uri. The file is then checked at the
		// path the cache service maps that uri to.
		return audioCacheService != null && uri != null && uri.length() > 0 &&
			   new File(audioCacheService.getFilePath(uri)).exists();
	}
	
	/**
	 * Carries the current track and playback state of the audio service's
	 * playlist over to the given playlist and hands it to the audio service.
	 */
	private void restorePlaybackState(Playlist newPlaylist)
	{
		// Does nothing until the audio service is connected and a playlist was given.
		if (audioService != null && newPlaylist != null)
		{
			// The service's previous playlist decides what carries over. With none, the new
			// playlist is handed to the service as it is.
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null)
			{
				Playlist.reset();
				// When the service's playlist equals the current field, only the playback state is
				// copied. Otherwise the new list must match the old one, or the method returns
				// early and the service keeps its old playlist.
				if (!oldPlaylist.isEqualTo(playlist)) 
				{
					if (!oldPlaylist.matches(newPlaylist))
						return;
					
					int oldTrackIndex = oldPlaylist.getCurrentIndex();
					// The old index is trusted only if its item is the track the service reports.
					// Otherwise the service's track is looked up in the new list, first as an item
					// and then by uri. Example: the old index is 3 but the service's track sits at
					// 5 in the new list, so indexOf gives 5.
					if (oldTrackIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(oldTrackIndex), audioService.getCurrentItem()))
					{
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null)
						{
							oldTrackIndex = newPlaylist.indexOf(currentTrack);
							if (oldTrackIndex == -1)
								oldTrackIndex = newPlaylist.indexOfUri(currentTrack.getUri());
						}
						else
							oldTrackIndex = -1;
					}
					// An index of -1 or one past the end leaves the new playlist's current index
					// untouched.
					if (newPlaylist.isValidIndex(oldTrackIndex))
						newPlaylist.setCurrentIndex(oldTrackIndex);
				}
				newPlaylist.setState(audioService.getState());
			}
	    	
			// Use the just loaded playlist.
			audioService.setPlaylist(newPlaylist);
			// The service's playlist is replaced and refreshed on both paths through this method.
			audioService.refreshPlaylist();
		}
	}
	
    /** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// Setup order matters. The layout and controls come first, then the action bar and context
		// menu, then the saved fields. The playlist is handled last because loading reads
		// showingTrackInfo and updateListAdapter reads firstStart.
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.audio_list);

    	// Convert the controls to a radio player.
    	ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    	if (stub != null)
    	{
    		// The stub's layout is switched to the radio controls before it is inflated. NO_ID
    		// leaves the inflated root with the id from its own layout, so the button and text ids
    		// below are found in it.
    		stub.setLayoutResource(R.layout.radio_controls);
    		stub.setInflatedId(View.NO_ID);
    			    		
    		// Now inflate the stub
    		View v = stub.inflate();
    		// When inflation returns null, the stub is hidden and the controls that the lookups
    		// below search for are not present.
    		if (v == null)
    			stub.setVisibility(View.GONE);
    		else
    		{
    			// Change the text color to a grayish color.
    			TextView t = (TextView) v.findViewById(R.id.track_title);
    			if (t != null)
    			{
    			    try
    			    {
    			    	// An unparseable color throws IllegalArgumentException, and the title then
    			    	// keeps the layout's text color.
    			    	t.setTextColor(ColorParser.parse("#bebebe"));
    			    }
    			    catch (IllegalArgumentException e)
    			    {
    			    	// Intentionally ignored.
    			    }
    			}
    		}
    	}
		
		// Set up the buttons.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		
		// Each control is looked up only if the field is still null, and gets this activity as its
		// click listener; onClick dispatches on the view id.
		if (playButton != null)
			playButton.setOnClickListener(this);
		
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		
		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		
		if (stopButton != null)
			stopButton.setOnClickListener(this);
		
		// Set up the action bar.
		if (actionBarStyle == -1)
			actionBarStyle = ActionBarHelper.getThemeId(this);
		
		// The theme id resolved above is applied to the action bar here, and again on every
		// onStart through refreshTheme.
		ActionBar ab = getSupportActionBar();
		if (ab != null)
		{
			ActionBarHelper.setupActionBar(ab, false, sActionBarHelper.resolve(this, "list"));
			ActionBarHelper.applyTheme(this, ab, actionBarStyle);
		}

		// Register a context menu for the list view.
		ListView lv = getListView();
		// A long press on a row then goes to onCreateContextMenu with the row position in its menu
		// info.
		registerForContextMenu(lv);
				
		// If this is not the initial state then restore the previous values.
		boolean showTrackInfoOnStartup = false;
		
		// These keys match the ones written in onSaveInstanceState. A missing key gives null,
		// false or the given default.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved trackInfoItem means a fetch was still running when the state was saved, so
			// the info must be shown again. Without one, whether the dialog was open decides.
			if (trackInfoItem != null)
				showTrackInfoOnStartup = true;
			else
			    showTrackInfoOnStartup = showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
				
			statusText = savedInstanceState.getString("StatusText");
			// Restores the title that was shown before recreation. It also sets statusText again.
			if (statusText != null)
				setTitleText(statusText);
			
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// Only a launch with no saved state counts as a first start, so a rotation or any other
		// recreation never starts playback by itself.
		firstStart = savedInstanceState == null;

		// Initialize the playlist.
		if (!Radio127960_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Expandable playlists come through the playlist manager service. Loading and
			// expanding are asynchronous and finish in PlaylistManagerReceiver, which then sets
			// the field and the adapter.
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio127960_track_types, R.array.Radio127960_track_files);
			if (playlistIsExpandable)
			{
				needRefreshAction = true;
				// The saved copy may be at most one day old (24 * 60 * 60 * 1000 = 86,400,000 ms).
				// While track info is shown or being restored, the limit passed is 0.
				loadPlaylist(showingTrackInfo || showTrackInfoOnStartup ? 0 : 24 * 60 * 60 * 1000);
			}
			else
			{
				// Load the internal playlist.
				playlist = new Playlist.PlaylistBuilder(this).setName("Radio127960/radio_playlist_510201_378700_127960")
					        	                    .loadFromResources(this, R.array.Radio127960_track_files, R.array.Radio127960_track_titles, R.array.Radio127960_track_descriptions, R.array.Radio127960_track_types)
						                            .setAdvanceMode(AdvanceMode.AUTOMATIC)
						                            .setShuffleMode(getShuffleMode())
						                            .setRepeatMode(RepeatMode.OFF)
						                            .setOwner(getClass().getName())
						                            .build();
						                        
				// Creates the adapter for the resource-built playlist. On a first start with the
				// service already connected, this may also start track 0.
				updateListAdapter(lv);
			}
		}
		else
		{
			// The manager is already loading or expanding. On a fresh launch only the flags are
			// set here; on recreation the restored flags stay.
			if (savedInstanceState == null)
			{
				// Determine if we have a playlist resource to load.
				playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio127960_track_types, R.array.Radio127960_track_files);
				needRefreshAction = playlistIsExpandable;
			}
			
			// Show the progress if the service is already loading the playlist.
			if (Radio127960_PlaylistManager.isExpanding(this))
				showProgress();
		}
		
		// Set the stream type.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
			
		// Now track this activity.
		ActivityTracker.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
	
		ActivityHelper.init(this);

		// Records the display rotation at creation time.
		Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null)
        	sdkRotation = d.getRotation();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart()
	{
		// Paired with onStop. The bind and each receiver registration are guarded, so a second
		// onStart without an onStop does none of them twice.
		super.onStart();

		ActivityTracker.onStart(this);
		
		// Set the action bar style.
		ActionBarHelper.refreshTheme(getSupportActionBar(), actionBarStyle);

		// Read again on every start, so a changed preference takes effect after the activity
		// returns.
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		
		// If necessary, start the audio service and register a activity receiver.
		if (!audioBound && !bindingInProgress)
		{
			// bindingInProgress blocks a second bind while the first one is still connecting.
			// onStop resets it together with audioBound.
			bindingInProgress = true;
	    	Intent intent = new Intent("com.BrideFen.audio.action.START", null, this, AudioService.class);
	    	intent.putExtra("com.BrideFen.extra.PLAYER_TYPE", 3);
		    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		// The audio service broadcasts state, now-playing text, position, track changes and
		// errors. AudioServiceReceiver ignores all of them unless the service plays this
		// activity's playlist.
		if (audioServiceReceiver == null)
		{
	        IntentFilter filter = new IntentFilter("com.BrideFen.broadcast.STATE_CHANGED");
	        filter.addAction("com.BrideFen.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        filter.addAction("com.BrideFen.broadcast.POSITION_CHANGED");
	        filter.addAction("com.BrideFen.broadcast.TRACK_CHANGED");
	        filter.addAction("com.BrideFen.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioServiceReceiver = new AudioServiceReceiver();
	        if (audioServiceReceiver != null)
	            registerReceiver(audioServiceReceiver, filter);
		}
 
		if (setRingtoneReceiver == null)
		{
	        IntentFilter filter = new IntentFilter("com.BrideFen.SetRingtoneService.RINGTONE_SET");
	        filter.addAction("com.BrideFen.SetRingtoneService.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        setRingtoneReceiver = new SetRingtoneReceiver();
	        if (setRingtoneReceiver != null)
	            registerReceiver(setRingtoneReceiver, filter);
		}

		// The playlist manager results are handled in PlaylistManagerReceiver. Registering here
		// and unregistering in onStop means results that arrive while the activity is stopped are
		// not received; onRestart asks the manager for its status instead.
		if (playlistManagerReceiver == null)
		{
	        IntentFilter filter = new IntentFilter("com.BrideFen.Radio127960.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        filter.addAction("com.BrideFen.Radio127960.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        filter.addAction("com.BrideFen.Radio127960.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        filter.addAction("com.BrideFen.Radio127960.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        filter.addAction("com.BrideFen.Radio127960.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistManagerReceiver = new PlaylistManagerReceiver();
	        if (playlistManagerReceiver != null)
	            registerReceiver(playlistManagerReceiver, filter);
		}

		// Update the current activity's UI.
		updateNowPlaying();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onRestart()
	 */
	@Override
	protected void onRestart() 
    {
    	// Coming back from the stopped state, an expandable playlist is refreshed from the
    	// manager's status. EXPANDED expands it again, SAVED reloads it with the one-day age
    	// limit, and any other status leaves it alone.
    	super.onRestart();

    	if (playlistIsExpandable)
    	{
        	ActivityTracker.onRestart();
        	
    		PlaylistStatus status = Radio127960_PlaylistManager.getStatus(this);
        	if (status == PlaylistStatus.EXPANDED)
        		expandPlaylist();
        	else if (status == PlaylistStatus.SAVED)
        		loadPlaylist(24 * 60 * 60 * 1000);
    	}
    }

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() 
    {
    	// listState comes from onRestoreInstanceState or onSaveInstanceState. It is applied once
    	// and then cleared, so later resumes do not jump back to an old scroll position.
    	super.onResume();

    	// Restore the scroll position if applicable.
		if (listState != null)
		{
	    	ListView lv = getListView();
	    	lv.onRestoreInstanceState(listState);
	    	listState = null;
		}
		
		// Notify the activity tracker about the resumed state of the activity.
		ActivityTracker.onResume(this);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onBackPressed()
     */
	@Override
    public void onBackPressed() 
    {
	    ActivityTracker.onBackPressed(this);
    	
    	super.onBackPressed();
    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
	@Override
    protected void onPause() 
    {
		// The list position and playlist state are written to preferences on every pause, so
		// updateListAdapter can restore the position the next time a playlist is set.
		ActivityTracker.onPause(this);
    	
		super.onPause();

		// Save the current position.
    	savePosition();

    	// Reset here; onRetainNonConfigurationInstance sets it only while a configuration change
    	// is recreating the activity.
    	retainingConfiguration = false;
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onUserLeaveHint()
     */
	@Override
    protected void onUserLeaveHint() 
    {
		// Nothing to do.
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onStop()
     */
	@Override
    protected void onStop() 
    {
    	// Undoes onStart. It saves the playlist if the manager is idle, cancels the cache task,
    	// unbinds and unregisters, then drops the views that are looked up lazily.
    	super.onStop();

    	if (playlistIsExpandable)
    	{
	    	// Save the playlist if it is not saved yet.
	    	if (!Radio127960_PlaylistManager.isSavingOrExpanding(this))
	    		savePlaylist();
    	}
    	
    	// Clean up the cache refresh task.
    	if (cacheRefreshTask != null)
    	{
    		cacheRefreshTask.cancel(true);
    		cacheRefreshTask = null;
    	}
    	
    	// Unbind the audio service.
    	if (audioBound)
    	{
    		// Both flags are reset, so the next onStart binds again.
    		unbindService(audioConnection);
    		audioBound = false;
    		bindingInProgress = false;
    	}
        
    	// Unregister the audio service receiver.
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

    	// Unregister the set ringtone service receiver.
        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

    	// Unregister the playlist manager service receiver.
        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        
        // Cleared so setTitleText and the Stopped handler look the views up again after a restart.
        trackTitleView = null;
        seekBar = null;
        
        // Removes the refresh spinner and any pending request to show it once the menu exists.
        hideProgress();
		
		// Now forget tracking this activity.
		ActivityTracker.onStop(this);
    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
	@Override
    protected void onDestroy() 
    {
		// Cancels a running info task, so its callback cannot show a dialog for a destroyed
		// activity, and drops the album art drawables.
		ActivityTracker.onDestroy(this);
		
    	super.onDestroy();

    	// Clean up any asynchronous tasks.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
    	
    	// Forget the current audio service.
    	audioService = null;
    	
    	// Clean up resources.
    	if (albumArtView != null)
    	{
    		albumArtView.setImageDrawable(null);
    		albumArtView.setBackgroundDrawable(null);
    		albumArtView = null;
    	}
    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#onRetainNonConfigurationInstance()
     */
	@Override
    public Object onRetainNonConfigurationInstance() 
    {
    	// Marks that the activity is being recreated for a configuration change. onPause clears
    	// the flag again.
    	retainingConfiguration = true;
        return super.onRetainNonConfigurationInstance();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
	@Override
    public void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);

    	// Save the state of the list.
    	ListView lv = getListView();
    	// Also kept in the field, so the next onResume can restore it even without a restore call.
    	listState = lv.onSaveInstanceState();
    	outState.putParcelable("listState", listState);
    	
    	// Save whether we are showing dialogs.
    	if (trackInfoItem != null)
    		outState.putParcelable("GettingTrackInfo", trackInfoItem);
    	// Together with GettingTrackInfo, this tells onCreate whether to show the info again after
    	// recreation.
    	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    	// Save the scroll position of the track info.
    	if (showingTrackInfo && trackInfoView != null)
    	{
    		View scrollView = trackInfoView.findViewById(R.id.scrollview);
    		if (scrollView != null)
    		{
    			// The description's scroll offset is captured only while the dialog is open.
    			// onPrepareDialog scrolls back to it.
    			trackInfoScrollY = scrollView.getScrollY();
    			outState.putInt("TrackInfoScrollY", trackInfoScrollY);
    		}
    	}
    	
    	// Save the values of the track info.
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

    /* (non-Javadoc)
     * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
     */
	@Override
    protected void onRestoreInstanceState(Bundle inState)
    {
    	super.onRestoreInstanceState(inState);
    	
    	// Get the state of the list.
    	listState = inState.getParcelable("listState");
    }

	/**
	 * Builds an empty named playlist with the current shuffle mode and publishes it to the
	 * manager, then starts the manager's EXPAND action with the resource arrays and the file name.
	 * The result arrives as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING; both hide the
	 * spinner started here.
	 */
	private void expandPlaylist()
	{
		Intent i = new Intent("com.BrideFen.Radio127960.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio127960_PlaylistManager.class);
		
		Playlist playlist = new Playlist.PlaylistBuilder(this).setName("Radio127960/radio_playlist_510201_378700_127960")
			                                         .setAdvanceMode(AdvanceMode.AUTOMATIC)
			                                         .setShuffleMode(getShuffleMode())
			                                         .setRepeatMode(RepeatMode.OFF)
			                                         .setOwner(getClass().getName())
			                                         .build();

		// The local variable shadows the field, so the field keeps its old playlist until the
		// manager reports back. If build() returns null, the user is told and the list is
		// refreshed with the old playlist.
		if (playlist != null)
		{
			// Update the saved playlist.
			Radio127960_PlaylistManager.setCurrentPlaylist(playlist);
			
			// Pass the extras to the playlist manager service.
			i.putExtra("com.BrideFen.PlaylistManager.extra.FILES_RES_ID", R.array.Radio127960_track_files);
			i.putExtra("com.BrideFen.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio127960_track_titles);
		    i.putExtra("com.BrideFen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio127960_track_descriptions);
			i.putExtra("com.BrideFen.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio127960_track_types);
			i.putExtra("com.BrideFen.PlaylistManager.extra.FILENAME", "Radio127960_playlist.json");
			// Asks the manager to save the expanded result to the same file that loadPlaylist
			// reads.
			i.putExtra("com.BrideFen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			
			// Start the playlist manager.
			startService(i);
			
	    	showProgress();
		}
		else
		{
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateListAdapter(getListView());
		}
	}
	
	/**
	 * The adapter is created once and afterwards only has its playlist swapped, so reloading a
	 * playlist does not replace the list's adapter.
	 */
	private void updateListAdapter(ListView lv)
	{
		if (lv != null)
		{
			if (getListAdapter() == null)
			{
				// Set the playlist adapter.
			    setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio127960));
			}
			else
			{
				PlaylistAdapter pa = (PlaylistAdapter) getListAdapter();
				if (pa != null)
					pa.setPlaylist(playlist);
			}
			
			// Restore the list position using the saved preferences.
			SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
			if (prefs != null)
			{
				// The position written by savePosition; both values default to 0, the top of the
				// list, when nothing has been saved yet.
				int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
		
				// Restore the position.
				getListView().setSelectionFromTop(index, top);
			}
			
			// On a fresh start, start playing the playlist if the service allows it.
			if (firstStart && playlist != null && audioService != null)
			{
				// Same first-start rule as in onServiceConnected. Whichever of the two runs first
				// with both a playlist and a connected service clears firstStart, so track 0 is
				// started at most once per launch.
				boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || 
					(audioService.isPaused() && !isPlayingPlaylist))
				{
					playTrack(0);
				}
				firstStart = false;
			}
		}
	}
	
	/**
	 * Makes index current, hands the playlist to the service and sends the play action with that
	 * index. Nothing is sent unless the adapter has an item at that position and the service is
	 * connected.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);
		
		AudioItem item = (AudioItem) getListAdapter().getItem(index);
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.refreshPlaylist();
			audioService.setAutoPlay(false);

			// Play the audio item.
	    	Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			// The service reads the index from this extra. The same intent is also used below as
			// the bind intent.
			intent.putExtra("com.BrideFen.extra.TRACK_INDEX", index);
	    	startService(intent);
	    	
	    	// Clear the title view since we start playing a new track.
	    	trackTitleView = null;

	    	// Also rebind if not bound.
			if (!audioBound)
			{
				// A lost service is bound again with the play intent, and onServiceConnected
				// refreshes the display. When still bound, the display is refreshed directly.
				bindingInProgress = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updateNowPlaying();
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.ListActivity#onListItemClick(android.widget.ListView, android.view.View, int, long)
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{
		// listOffset shifts a list position to a playlist index. Negative results are ignored and
		// no track is played.
		int pos = listOffset + position;
		if (pos >= 0)
			playTrack(pos);
		
	    super.onListItemClick(l, v, position, id);
	}

	/**
	 * Sets the repeat mode.
	 * @param value the repeat mode.
	 * @param message the text to display if not null or empty.
	 */
	private void setRepeatMode(RepeatMode value, String message)
	{
		// Applies the mode to the service and the playlist, then stores its enum name under
		// REPEAT_MODE. The repeat indicator reads that value to pick the next mode in its cycle.
		if (audioService != null)
			audioService.setRepeatMode(value);
		
		if (playlist != null)
			playlist.setRepeatMode(value);
		
		// Save the state to the shared preferences.
		SharedPreferences prefs = getSharedPreferences("com.BrideFen.AudioActivity", Activity.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", value.name());
				// commit writes synchronously, so a read right after this sees the new value.
				editor.commit();
			}
		}

		// Give some user notification depending on the value.
		if (message != null)
		{
			// A null or empty message shows nothing, which is how the options menu calls this
			// without a toast.
			if (message.length() > 0)
				showToast(message);
		}
	}
	
	/**
	 * Sets the shuffle mode.
	 * @param value the shuffle mode.
	 * @param message the text to display if not null or empty.
	 */
	private void setShuffleMode(ShuffleMode value, String message)
	{
		// Updates both this activity's playlist and the service's, which may be different objects,
		// then stores the name under PLAYLIST_MODE for getShuffleMode.
		if (playlist != null)
			playlist.setShuffleMode(value);

		Playlist aPlaylist = null;
		if (audioService != null)
			aPlaylist = audioService.getPlaylist();
		
		if (aPlaylist != null)
			aPlaylist.setShuffleMode(value);
		
		// Save the state to the shared preferences.
		SharedPreferences prefs = getSharedPreferences("com.BrideFen.AudioActivity", Activity.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", value.name());
				editor.commit();
			}
		}

		// Give some user notification depending on the value.
		if (message != null)
		{
			if (message.length() > 0)
				showToast(message);
		}
	}
	
	/**
	 * Returns the shuffle mode to use.  The default is sequential, so the
	 * playlist and the audio service are only asked if no default is set.
	 * @return the shuffle mode
	 */
	private ShuffleMode getShuffleMode()
	{
		String storedMode = getSharedPreferences("com.BrideFen.AudioActivity", MODE_PRIVATE).getString("PLAYLIST_MODE", null);
		// A stored name wins. valueOf throws IllegalArgumentException if the stored text is not a
		// ShuffleMode name.
		ShuffleMode result = storedMode != null ? ShuffleMode.valueOf(storedMode) : null;
		
		// Without a stored value, the playlist decides, then the service, and SEQUENTIAL only when
		// neither exists.
		if (result == null)
		{
			if (playlist != null)
			{
				result = playlist.getShuffleMode();
			}
			else if (audioService != null)
			{
				result = audioService.getShuffleMode();
			}
			else
				result = ShuffleMode.SEQUENTIAL;
		}
		
		return result;
	}
	
	/**
	 * Saves the last position of the list.
	 */
	private void savePosition() 
	{
		// Get the current list's scroll position.
		int index = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		// top is the pixel offset of the first visible row, so setSelectionFromTop restores the
		// exact scroll. With no rows it is 0.
		int top = (v == null) ? 0 : v.getTop();
		
		// Now save the position.
		SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				if (playlist != null)
				{
					// The playback state name and current index are stored alongside the scroll
					// position.
					editor.putString("playerState", playlist.getState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
    	MenuInflater inflater = getSupportMenuInflater();
		// The radio menu is inflated first and the default menu after it. The refresh item is
		// looked up only once both are in place.
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		// If share is enabled then initialize the share provider.
		if (shareProviderEnabled)
		{
			// With the share provider, the share intent is fixed when the menu is created.
			// Otherwise the item is removed and sharing goes through the context menu.
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				ShareActionProvider shareProvider = (ShareActionProvider) shareItem.getActionProvider();
				if (shareProvider != null)
				{
					shareProvider.setShareHistoryFileName("share_history.xml");
					shareProvider.setShareIntent(buildShareIntent());
				}
			}
		}
		else
		{
			// Remove the share option if not enabled.
			menu.removeItem(R.id.share);
		}
		
		// Set up the action bar icons.
		inflater.inflate(R.menu.default_options_menu, menu);

		// If the activity offers a refresh action then activate it.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			
			// showProgress, called before the menu existed, left startProgressWhenReady set. The
			// spinner is attached now that the refresh item exists.
			if (startProgressWhenReady)
			{	
		    	showProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Items not handled here go to ActionBarHelper and then the superclass. The shuffle items
		// leave handled false, so they also reach ActionBarHelper after the mode is set.
		boolean handled = false;
		
		switch (item.getItemId())
		{
	        case R.id.stop:
	        	if (audioService != null)
	        	{
	        		Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	        		startService(intent);
	        	}
	        	handled = true;
	        	break;
	        case R.id.refresh:
	        	// Saves the scroll position before the expand result replaces the list.
	        	savePosition();
	        	expandPlaylist();
	        	handled = true;
	        	break;
	        case R.id.share:
	        	startActivity(buildShareIntent());
	        	handled = true;
	        	break;
	        case R.id.shuffle_mode_on:
	        	setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
	        case R.id.shuffle_mode_off:
	        	setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
	        case R.id.repeat_mode_off:
	        	// The repeat items count as handled only when there is a playlist.
	        	if (playlist != null)
	        	{
		        	setRepeatMode(RepeatMode.OFF, null);
					handled = true;
	        	}
				break;
	        case R.id.repeat_mode_single:
	        	if (playlist != null)
	        	{
		        	setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
	        	}
				break;
	        case R.id.repeat_mode_all:
	        	if (playlist != null)
	        	{
		        	setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
	        	}
				break;
	        case R.id.goto_current_track:
	        	// isPlayingPlaylist makes sure the service and playlist are non-null before the
	        	// calls below. The selection is the service's current index minus listOffset.
	        	if (isPlayingPlaylist() && playlist.isValidIndex(audioService.getPlaylist().getCurrentIndex()))
	        	{
	        		getListView().setSelection(audioService.getPlaylist().getCurrentIndex() - listOffset);
	        		handled = true;
	        		break;
	        	}
	        	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	        	handled = true;
	        	break;
		}
		
    	if (!handled && !ActionBarHelper.handleOptionsItem(this, item))
    		return super.onOptionsItemSelected(item);

		return true;
	}

	private boolean isPlayingPlaylist()
	{
		// True only when the service is connected, a playlist exists and the service's playlist
		// matches it. Most commands and every audio broadcast handler depend on this.
		return (audioService != null && 
				playlist != null && 
				playlist.matches(audioService.getPlaylist()));
	}
	
	/**
	 * Called when the context menu for this view is being built. It is not used for normal menus.
	 * @see android.app.Activity#onCreateContextMenu(android.view.ContextMenu, android.view.View,
	 * 		  android.view.ContextMenu.ContextMenuInfo)
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Item ids carry the list position, not the playlist index. onContextItemSelected adds
		// listOffset back to get the index.
		int index = info.position + listOffset;
		
		if (playlist != null)
		{
			if (playlist.isValidIndex(index))
			{
				AudioItem item = playlist.getItem(index);
				if (item != null)
				{
					// Set the title to the chosen item.
					menu.setHeaderTitle(item.getTitle());
					
					// Display the track info.
					menu.add(CONTEXT_MENU_GROUP_INFO, info.position, 0, R.string.audio_context_menu_track_info);
				}
				else
					menu.setHeaderTitle(R.string.audio_context_menu_title);
					
				// Ring tone needs a phone. hasPhoneService also treats an absent telephony service
				// as available.
				if (ringtoneEnabled && hasPhoneService())
					menu.add(CONTEXT_MENU_GROUP_RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone);
				if (notificationSoundEnabled)
					menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, info.position, 0, R.string.audio_context_menu_notification_sound);
				if (alarmSoundEnabled)
					menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, info.position, 0, R.string.audio_context_menu_alarm_sound);
				if (shareEnabled)
					menu.add(CONTEXT_MENU_GROUP_SHARE, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		boolean handled;
		
		// An item id of -1 goes straight to the superclass.
		if (item.getItemId() != -1)
		{
			int index = listOffset + item.getItemId();
			
			switch (item.getGroupId())
			{
				case CONTEXT_MENU_GROUP_RINGTONE:
					if (ringtoneEnabled)
						setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
					if (notificationSoundEnabled)
						setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case CONTEXT_MENU_GROUP_ALARM_SOUND:
					if (alarmSoundEnabled)
						setAsRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
				case CONTEXT_MENU_GROUP_SHARE:
				{
					if (shareEnabled)
					{
						Intent intent = null;
						
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null)
							{			
								String text = buildNowPlayingText(audioItem);
								// An empty share text falls back to the app title.
								if (text.length() == 0)
								{
									text = getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, actionBarStyle));
								}
								
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							}
							else 
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						
						if (intent != null)
						    startActivity(intent);
					}
					break;
				}
				case CONTEXT_MENU_GROUP_INFO:
					if (playlist != null)
					{
						AudioItem selected = playlist.getItem(index);
						if (selected != null)
						{
							selected.getSource().isLiveStream();
							
							// Get the track information.
							trackInfoItem = selected;
							
						    // Preparing the progress dialog starts the fetch for trackInfoItem, so
						    // the item must be set before showDialog.
						    showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
						}
					}
					break;
				case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.getSource().isLiveStream())
						{
							// With a bound cache service the download is requested directly.
							// Otherwise the cache service is started with a DOWNLOAD intent
							// carrying the uri and the autoplay flag.
							if (audioCacheService != null)
							{
								audioCacheService.downloadFile(audioItem.getUri(), false, true);
								break;
							}
							
							Intent intent = new Intent("com.BrideFen.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.BrideFen.extra.FROM_URI", audioItem.getUri());
							intent.putExtra("com.BrideFen.extra.AUTOPLAY", true);
							
							// Download the asset.
							startService(intent);
						}
					}
					break;
				case CONTEXT_MENU_GROUP_DOWNLOAD:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.getSource().isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.downloadFile(audioItem.getUri(), false, false);
								break;
							}
							
							Intent intent = new Intent("com.BrideFen.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.BrideFen.extra.FROM_URI", audioItem.getUri());
							intent.putExtra("com.BrideFen.extra.AUTOPLAY", false);
							
							// Download the asset.
							startService(intent);
						}
					}
					break;
				case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
					if (playlist != null && audioCacheService != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
							audioCacheService.cancelDownload(audioItem.getUri());
					}
					break;
				case CONTEXT_MENU_GROUP_PLAY_NOW:
					playTrack(index);
					break;
				case CONTEXT_MENU_GROUP_RESUME:
					playTrack(index);
					break;
				case CONTEXT_MENU_GROUP_PAUSE:
					// Pause and stop apply only when the service plays this playlist and the
					// chosen row is its current track.
					if (audioService != null && playlist != null &&
						playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.refreshPlaylist();
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				case CONTEXT_MENU_GROUP_STOP:
					if (audioService != null && playlist != null &&
						playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.refreshPlaylist();
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				case CONTEXT_MENU_GROUP_RESET:
					if (audioService != null && playlist != null)
					{
						boolean changed;
						
						// Resetting the track that is playing also rewinds the service. For any
						// track, its cached progress goes back to 0 when the cache service is
						// bound, and the rows are redrawn.
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
						{
							// Stop the track since it is the one being played.
							audioService.refreshPlaylist();
							audioService.setAutoPlay(false);
							audioService.resetPosition();
							
							if (audioCacheService != null)
								audioCacheService.setProgress(playlist.getTrackUri(index), 0);
							changed = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getTrackUri(index), 0);
							changed = true;
						}
						else
							changed = false;
						
						// Update the player state icons.
						if (changed)
						{
							BaseAdapter adapter = (BaseAdapter) getListAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				case CONTEXT_MENU_GROUP_DELETE:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							// Deleting follows the download pattern: a direct call when the cache
							// service is bound, otherwise a DELETE intent.
							if (audioCacheService != null)
							{
								audioCacheService.deleteCachedFile(audioItem.getUri());
								break;
							}
							
							Intent intent = new Intent("com.BrideFen.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.BrideFen.extra.FROM_URI", audioItem.getUri());
							startService(intent);
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			// Every group listed in the switch counts as handled, even when its guard skipped the
			// action.
			handled = true;
		}
		else
			handled = super.onContextItemSelected(item);
		
		return handled;
	}
	
    /* (non-Javadoc)
     * @see android.app.Activity#onCreateDialog(int)
     */
    @Override
    protected Dialog onCreateDialog(int id) 
    {
        Dialog dialog = null;
    	
        switch (id)
        {
        	case DEFAULT_DIALOG_ID:
        		dialog = DialogFactory.create(this);
        		break;
	        case TRACK_INFO_PROGRESS_DIALOG_ID:
			{	
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the task and removes the dialog, so the next showDialog builds
				// and prepares it again.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() 
				{
					@Override
					public final void onCancel(DialogInterface di) 
					{
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;
							removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
						}
					}
				});
				break;
			}
			case TRACK_INFO_DIALOG_ID:
			{
				// The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
				// can reach its text and scroll views.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
			            .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
			            {
			                @Override
			                public final void onClick(DialogInterface di, int whichButton) 
			                {   
			                	// OK and cancel both clear the flag, so the dialog is not shown
			                	// again after recreation.
			                	showingTrackInfo = false;
			                }
			            }).setOnCancelListener(new DialogInterface.OnCancelListener()
			            {
							@Override
							public final void onCancel(DialogInterface di) 
							{
			                	showingTrackInfo = false;
							}
			            	
			            }).create();
				break;
			}
		    default:
		    	dialog = super.onCreateDialog(id);
		    	break;
        }
        
        return dialog;
    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) 
    {
        // Runs on every showDialog. For the info dialog it copies the trackInfo fields into the
        // kept view; for the progress dialog it starts the fetch.
        super.onPrepareDialog(id, dialog);
        
    	// Set the dynamic data of the dialog.
        if (id == TRACK_INFO_DIALOG_ID)
        {
        	// Each section is shown only when its text is non-empty. Otherwise its heading,
        	// divider line and text are set to GONE.
        	if (showingTrackInfo && trackInfoView != null)
        	{
                // Set the view's data.
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                	if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                		titleText.setText(trackInfoTitle);
                	else
                		titleText.setText(getString(R.string.track_has_no_title));
                }
                
			     // Set the artist information.
			     View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			     View artistLine = trackInfoView.findViewById(R.id.artist_line);
			     TextView connectionText = (TextView) trackInfoView.findViewById(R.id.artist_text);
			     if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			     {
				     if (artistHeading != null)
				    	 artistHeading.setVisibility(View.VISIBLE);
				     if (artistLine != null)
				    	 artistLine.setVisibility(View.VISIBLE);
				     if (connectionText != null)
				     {
				    	 connectionText.setText(trackInfoArtist);
				    	 connectionText.setVisibility(View.VISIBLE);
				     }
			     }
			     else
			     {
				     if (artistHeading != null)
				    	 artistHeading.setVisibility(View.GONE);
				     if (artistLine != null)
				    	 artistLine.setVisibility(View.GONE);
				     if (connectionText != null)
				    	 connectionText.setVisibility(View.GONE);
			     }
			     
                 // Set the view's data.
			     View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			     View albumLine = trackInfoView.findViewById(R.id.album_line);
			     TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
			     if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			     {
				     if (albumHeading != null)
				    	 albumHeading.setVisibility(View.VISIBLE);
				     if (albumLine != null)
				    	 albumLine.setVisibility(View.VISIBLE);
				     if (albumText != null)
				     {
				    	 albumText.setText(trackInfoAlbum);
				    	 albumText.setVisibility(View.VISIBLE);
				     }
			     }
			     else
			     {
				     if (albumHeading != null)
				    	 albumHeading.setVisibility(View.GONE);
				     if (albumLine != null)
				    	 albumLine.setVisibility(View.GONE);
				     if (albumText != null)
				    	 albumText.setVisibility(View.GONE);
			     }
			     
                 // Set the view's data.
			     View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			     View yearLine = trackInfoView.findViewById(R.id.year_line);
			     TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
			     if (trackInfoYear != null && trackInfoYear.length() > 0)
			     {
				     if (yearHeading != null)
				    	 yearHeading.setVisibility(View.VISIBLE);
				     if (yearLine != null)
				    	 yearLine.setVisibility(View.VISIBLE);
				     if (yearText != null)
				     {
				    	 yearText.setText(trackInfoYear);
				    	 yearText.setVisibility(View.VISIBLE);
				     }				    	 
			     }
			     else
			     {
				     if (yearHeading != null)
				    	 yearHeading.setVisibility(View.GONE);
				     if (yearLine != null)
				    	 yearLine.setVisibility(View.GONE);
				     if (yearText != null)
				    	 yearText.setVisibility(View.GONE);
			     }
			     
                 // Set the view's data.
			     View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			     View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			     TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			     if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			     {
				     if (shoutcastHeading != null)
				    	 shoutcastHeading.setVisibility(View.VISIBLE);
				     if (shoutcastLine != null)
				    	 shoutcastLine.setVisibility(View.VISIBLE);
				     if (shoutcastText != null)
				     {
				    	 shoutcastText.setText(trackInfoShoutcast);
				    	 shoutcastText.setVisibility(View.VISIBLE);
				     }				    	 
			     }
			     else
			     {
				     if (shoutcastHeading != null)
				    	 shoutcastHeading.setVisibility(View.GONE);
				     if (shoutcastLine != null)
				    	 shoutcastLine.setVisibility(View.GONE);
				     if (shoutcastText != null)
				    	 shoutcastText.setVisibility(View.GONE);
			     }
			     
                 // Set the view's data.
			     View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			     View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			     TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
			     if (trackInfoDescription != null && trackInfoDescription.length() > 0)
			     {
				     if (descriptionHeading != null)
				    	 descriptionHeading.setVisibility(View.VISIBLE);
				     if (descriptionLine != null)
				    	 descriptionLine.setVisibility(View.VISIBLE);
				     if (descriptionText != null)
				     {
				    	 descriptionText.setText(trackInfoDescription);
				    	 descriptionText.setVisibility(View.VISIBLE);
				    	 
				    	 // Restore the scroll position of the description.  This is posted
				    	 // to the UI queue so it runs after the dialog is laid out.
				    	 final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
				    	 if (scrollView != null)
				    	 {
				    		 scrollView.post(new Runnable() 
				    	        {
								 @Override
				    	         public final void run() 
				    	         {
				    	        	 scrollView.scrollTo(0, trackInfoScrollY);
				    	         }
				    	        });
				    	 }
				     }
			     }
			     else
			     {
				     if (descriptionHeading != null)
				    	 descriptionHeading.setVisibility(View.GONE);
				     if (descriptionLine != null)
				    	 descriptionLine.setVisibility(View.GONE);
				     if (descriptionText != null)
				    	 descriptionText.setVisibility(View.GONE);
			     }
        	}
        }
        else if (id == TRACK_INFO_PROGRESS_DIALOG_ID)
        {
        	// Live streams query stream metadata, assets are read through an AssetFileDescriptor,
        	// and any other item is read remotely by uri. Each path ends by removing this dialog
        	// and showing the info dialog.
        	final AudioItem song = trackInfoItem;
		    if (song != null)
		    {
		        if (song.getSource().isLiveStream())
		        {
		        	trackInfoItem = song;
		        	
	        		// It is a live stream, so get the shoutcast information.
		            ShoutcastInfoTask shoutcastInfoTask = new ShoutcastInfoTask(new ShoutcastInfoTask.LocalTrackInfoCallback() 
		            {
						@Override
						public final void onResult(ShoutcastInfo shoutcastInfo) 
						{
							// Clean up the task.
					        removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
					        // Cleared first, so a later save no longer counts the fetch as
					        // running.
					        trackInfoItem = null;
					        
						    // The result is compared with ShoutcastInfo.empty() by reference, not
						    // by content.
						    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty())
						    {
								// A non-empty song title from the stream is added below the
								// station title after a blank line.
								String newLine = System.getProperty("line.separator");
								
							    // Convert the information to a string.
						    	if (shoutcastInfo.getSongTitle().length() > 0)
						    		trackInfoTitle = song.getTitle() + newLine + newLine + 
						    		                  shoutcastInfo.getSongTitle();
						    	else
						    	    trackInfoTitle = song.getTitle();
						    	
						    	// Builds the metadata block line by line: online or offline from
						    	// the status, current and unique listeners, peak, maximum and
						    	// bitrate. Example: a status of 0 gives the offline string on the
						    	// first line.
						    	StringBuilder b = new StringBuilder();
						    	b.append(shoutcastInfo.getStatus() != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
						    	b.append(newLine);
						    	String text = getString(R.string.metadata_current_listeners,
								                        shoutcastInfo.getCurrentListeners(),
								                        shoutcastInfo.getUniqueListeners());
								b.append(text);
						    	b.append(newLine);
								text = getString(R.string.metadata_peak_listeners,
										         shoutcastInfo.getPeakListeners());
								b.append(text);
						    	b.append(newLine);
								text = getString(R.string.metadata_max_listeners,
		                                         shoutcastInfo.getMaxListeners());
						    	b.append(text);
						    	b.append(newLine);
						    	text = getString(R.string.metadata_bitrate,
                                                 shoutcastInfo.getBitrate());
						    	b.append(text);
						    	trackInfoShoutcast = b.toString();
						    }
						    else
						    {
						        trackInfoTitle = song.getTitle();
						        trackInfoShoutcast = "";
						    }
						    // Stream info has no artist, album or year, so those sections are
						    // hidden.
						    trackInfoArtist = "";
						    trackInfoAlbum = "";
						    trackInfoYear = "";
						    trackInfoDescription = song.getDescription();
						    trackInfoScrollY = 0;

						    // Show the new metadata settings.
						    showingTrackInfo = true;

						    infoTask = null;
						    
						    // showingTrackInfo is set before showDialog, so onPrepareDialog fills
						    // the view.
						    showDialog(TRACK_INFO_DIALOG_ID);
						}
		            });
		            infoTask = shoutcastInfoTask;
		            shoutcastInfoTask.execute(new String[] {song.getUri()});
		        }
		        else
		        {
		        	trackInfoItem = song;
		        	
		            MetadataListener listener = new MetadataListener() 
		            {
						@Override
						public final void onMetadata(TrackMetadata metadata) 
						{
					    	// Clean up the task.
					        removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
					        trackInfoItem = null;
					        
						    // Set the album, artist, and year if we have all the parameters.
						    trackInfoTitle = song.getTitle();
							// A null metadata result still shows the dialog, with only the title
							// and description.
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
						    trackInfoDescription = song.getDescription();
						    trackInfoScrollY = 0;
						    
						    // Show the new metadata settings.
						    showingTrackInfo = true;
						    
						    infoTask = null;
						    
						    showDialog(TRACK_INFO_DIALOG_ID);
						}
		            };

		            if (song.isAsset())
		            {
		            	AssetTrackInfoTask getAssetTrackInfoTask = new AssetTrackInfoTask(listener);
		            	infoTask = getAssetTrackInfoTask;
			            try
			            {
			            	String path = song.getUri();
			            	// An asset path gets the playlist's folder as a prefix when one is
			            	// set. Example: folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
			            	String assetFolder = playlist != null ? playlist.getFolder() : null;
			            	if (assetFolder == null || "".equals(assetFolder))
				            	path = song.getUri();
			            	else
			            		path = assetFolder + "/" + path;
			            	AssetFileDescriptor afd = getAssets().openFd(path);
			            	
			            	getAssetTrackInfoTask.execute(new AssetFileDescriptor[] {afd});
			            }
			            catch (IOException e) 
			            {
			                // When the asset cannot be opened, the dialog is still shown with only
			                // the title and description. The work is posted to the handler so it
			                // runs after onPrepareDialog returns.
			                e.printStackTrace();
			                
							infoTask = null;
							trackInfoItem = null;
							
				            // Show the track info without the metadata.
						    if (handler != null)
						    {
						    	handler.post(new Runnable() 
						        {
						    		@Override
						    		public final void run()
						    		{
								        removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
								        trackInfoItem = null;

								        infoTask = null;
								        
								        trackInfoTitle = song.getTitle();
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = song.getDescription();
										trackInfoScrollY = 0;

										// Show the new metadata settings.
										showingTrackInfo = true;
	
										showDialog(TRACK_INFO_DIALOG_ID);
						    		}
						        });
						    }
			            }
		            }
		            else
		            {
		            	RemoteTrackInfoTask getRemoteTrackInfoTask = new RemoteTrackInfoTask(listener);
		            	infoTask = getRemoteTrackInfoTask;
		            	getRemoteTrackInfoTask.execute(new String[] {song.getUri()});
		            }
		        }
		    }
		    else if (handler != null)
		    {
		    	// No item to fetch: the removal and the toast are posted, since the dialog is
		    	// still being prepared.
		    	handler.post(new Runnable() 
		        {
		    		@Override
		    		public final void run()
		    		{
				        removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);

				        Toast.makeText(Radio127960.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		    		}
		        });
		    }
        }
    }
    
	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, 
			                        Intent returnedIntent) 
	{
		super.onActivityResult(requestCode, resultCode, returnedIntent);
	}
    
    /**
     * Returns true if phone service available.
     * @return true if phone service available
     */
  	private boolean hasPhoneService() 
  	{
  	     TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

  	     // A null TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE counts as
  	     // no phone.
  	     return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  	}

	/**
	 * Sets the track at the given index as a ring tone, notification or
	 * alarm sound.
	 * @param type The type of sound to set the track to.  RingtoneManager.TYPE_RINGTONE
	 * 		 		sets the sound as as a ring tone.  RingtoneManager.TYPE_NOTIFICATION sets the
	 * 		 		sound as a notification sound.  RingtoneManager.TYPE_ALARM sets the sound
	 * 		 		as an alarm sound.
	 */
	private void setAsRingtone(int index, int type)
	{
		// Verify there is an external store before proceeding.
		String state = Environment.getExternalStorageState();
		// The checks run in order: mounted external storage, a playlist, a valid item, not a live
		// stream, and a phone for TYPE_RINGTONE. Each failure shows a toast. On success
		// SetRingtoneService gets the item, the folder and the type.
		if (Environment.MEDIA_MOUNTED.equals(state)) 
		{
			if (playlist != null)
			{
				AudioItem item = null;
				
				if (playlist.isValidIndex(index))
					item = playlist.getItem(index);
				
				if (item != null)
				{
					if (item.getSource().isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent i = new Intent(this, SetRingtoneService.class);			
						i.putExtra("com.BrideFen.SetRingtoneService.AUDIO_ITEM", item);
				  		i.putExtra("com.BrideFen.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
				  		i.putExtra("com.BrideFen.SetRingtoneService.RINGTONE_TYPE", type);
				  		startService(i);
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
	}
	
    /**
     * Returns a string based on a specific ring tone type.
     * @param type one of the RingtoneManager.TYPE constants.
     */
    private String getRingtoneTypeName(int type) 
    {
    	String result;
    	
    	switch (type)
    	{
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
	    		// Only the three RingtoneManager types are accepted. Any other value throws
	    		// IllegalArgumentException.
	    		throw new IllegalArgumentException("Invalid type: " + type);
    	}

		return result;
	}

    
	/**
	 * Builds a share intent using the now playing information.
	 */
	private Intent buildShareIntent()
	{
		String text = "";
		
		// An active service wins: its now-playing text, then its current uri if shareable.
		// Otherwise the playlist's current item is used, and if both give nothing, the app title.
		if (audioService != null && audioService.isActive())
		{
			String nowPlaying;
			String nowPlayingLink;

			nowPlaying = audioService.getNowPlayingText();
			// The no_track placeholder is never shared as a title.
			if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
				text = getString(R.string.listening_to, nowPlaying);
	
			AudioItem aItem = audioService.getCurrentItem();
			if (aItem != null && aItem.isUriShareable())
			{
				// The now-playing sentence and the uri are joined by one space. The space is left
				// out when the uri is the only text.
				if (text.length() > 0)
					text += " ";
				nowPlayingLink = aItem.getUri();
				text += nowPlayingLink;
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1)
		{
			AudioItem item = playlist.getCurrentItem();
			text = buildNowPlayingText(item);
		}
		
		if (text.length() == 0)
		{
			text = getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, actionBarStyle));
		}
		
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		
		return intent;
	}

	/**
	 * The result is always wrapped in the listening_to string, even when the built text is empty.
	 */
	private String buildNowPlayingText(AudioItem audioItem)
	{
		String text = "";
		
		if (audioItem != null)
		{
			text = audioItem.getTitle();
			// Without a title only the uri is used, and artist, album, year and the shareable
			// check are skipped.
			if (text == null || text.length() <= 0)
			{
				String audioUri = audioItem.getUri();
				if (audioUri != null && audioUri.length() > 0)
					text = audioItem.getUri();
				else
					text = "";
			}
			else
			{
				String artist = audioItem.getArtist();
				String album = audioItem.getAlbum();
				String year = audioItem.getYear();
				
				boolean foundArtist = artist != null && artist.length() > 0;
				boolean foundAlbum = album != null && album.length() > 0;
				boolean foundYear = year != null && year.length() > 0;
				// Example: artist A, no album and year 1999 give "Title (A, 1999)". With only an
				// album the result is "Title (album)". With none of the three, nothing is added.
				if (foundArtist || foundAlbum || foundYear)
				{
					text += " (";
					if (foundArtist)
					{
						text += artist;
						if (foundAlbum)
							text += ", " + album;
						if (foundYear)
							text += ", " + year;
					}
					else if (foundAlbum)
					{
						text += album;
						if (foundYear)
							text += ", " + year;
					}
					else if (foundYear)
					{
						text += year;
					}
					text += ")";
				}
				
				// The uri is appended only for items that allow sharing it, and only in the branch
				// with a title.
				if (audioItem.isUriShareable())
				{
					if (text.length() > 0)
						text += " ";
					text += audioItem.getUri();
				}
			}
		}

		return getString(R.string.listening_to, text);
	}
	
    /* (non-Javadoc)
     * @see android.view.View$OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) 
    {
    	if (v != null)
    	{
    	    switch (v.getId())
    	    {
    	    	case R.id.play:
    	    		if (audioService != null)
    	    		{
    	    			// Play hands this playlist to the service and starts at its current index,
    	    			// or 0 without a playlist.
    	    			audioService.setPlaylist(playlist);
    	    			audioService.refreshPlaylist();
    	    			
    	    			// Start playing the playlist.
    	    	    	Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    	    			intent.putExtra("com.BrideFen.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
    	    			intent.putExtra("com.BrideFen.extra.PLAYER_TYPE", 3);
    	    	    	startService(intent);
    	    		}
    	    		break;
    	    	case R.id.pause:
    	    		if (audioService != null)
    	    		{
    	    			Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
    	    	    	startService(intent);
    	    		}
    	    		break;
    	    	case R.id.stop:
    	    		if (audioService != null)
    	    		{
    	    			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
    	    	    	startService(intent);
    	    		}
    	    		break;
    	    	case R.id.prev:
    	    		// Previous and next go to the service only when it plays this playlist.
    	    		// Otherwise they move this playlist's current index and redraw the rows.
    	    		if (isPlayingPlaylist()) 
    	    		{
    	    			Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
    	    	    	startService(intent);
    	    		}
    	    		else if (playlist != null)
    	    		{
    	    			playlist.previous();
    	    			
    	    			// Update the player state icons.
    	    			BaseAdapter adapter = (BaseAdapter) getListAdapter();
    	    			if (adapter != null)
    	    				adapter.notifyDataSetChanged();
    	    		}
    	    		else
    	    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    				break;
    			case R.id.next:
    	    		if (isPlayingPlaylist()) 
    	    		{
    	    			Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
    	    	    	startService(intent);
    	    		}
    	    		else if (playlist != null)
    	    		{
    	    			playlist.advance(AdvanceReason.MANUAL);
    	    			
    	    			// Update the player state icons.
    	    			BaseAdapter adapter = (BaseAdapter) getListAdapter();
    	    			if (adapter != null)
    	    				adapter.notifyDataSetChanged();
    	    		}
    	    		else
    	    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    				break;
    			case R.id.indicator_shuffle_box:
    				// Toggles between SEQUENTIAL and SHUFFLE, with a toast. Any mode other than
    				// SEQUENTIAL turns shuffle off.
    				if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
    				{	
    					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
    				}
    				else
    				{
    					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    				}
    				break;
    			case R.id.indicator_repeat_box:
				{
					// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, starting
					// from the stored value with OFF as the default. valueOf throws on an unknown
					// stored name.
					RepeatMode mode = RepeatMode.valueOf(getSharedPreferences("com.BrideFen.AudioActivity", Activity.MODE_PRIVATE)
					                                     .getString("REPEAT_MODE", RepeatMode.OFF.name()));
			    	switch (mode)
			    	{
			    		case OFF:
			    			setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
			    			break;
			    		case ONE_TRACK:
			    			setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
			    			break;
			    		case ALL_TRACKS:
			    			setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
				    		break;
			    		default:
			    			break;
			    	}
			    	break;
				}
			}
    	}
    }

    private void showProgress()
    {
    	// When the refresh item does not exist yet, the request is remembered and
    	// onCreateOptionsMenu applies it.
    	if (refreshMenuItem != null)
    	{
	        refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
	        startProgressWhenReady = false;
    	}
    	else
    		startProgressWhenReady = true;
    }
    
    private void hideProgress()
    {
    	if (refreshMenuItem != null)
    	    refreshMenuItem.setActionView(null);
        
    	startProgressWhenReady = false;
    }
    
	/**
	 * Updates the Now Playing display in the audio activity window.
	 */
    private void updateNowPlaying() 
    {
    	// Acts only when the service plays this playlist. A non-null trackTitleView is taken to
    	// mean the title is already shown; playTrack and onStop clear it to force a refresh.
    	if (audioService != null && isPlayingPlaylist())
    	{
	        // Set the display to the currently playing track.
        	boolean isPrepared = audioService.isActive();
        	if (isPrepared)
        	{
	        	// Display the title.
	        	if (trackTitleView == null)
	        		setTitleText(audioService.getNowPlayingText());
		
				// Display the current position.
				int pos = audioService.getPosition();
				// A position of -1 shows 0:00 instead of a formatted time.
				if (pos != -1)
				{
					setTimeText(TimeFormatter.format(pos));
				}
				else
					setTimeText("0:00");
				
				// If playing then start updating the progress.
				if (audioService.isPlaying() && currentTimeView != null)
				{
					// Starts progressUpdater after one second. It keeps itself going while the
					// service plays.
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				setTimeText("0:00");
			}
			
			// Update the play and pause buttons.
			updatePlayPauseButtons(audioService.isPlaying());
    	}
    }
    
	/**
	 * Loads the last saved playlist.
	 * @param maxAgeMillisecs the maximum age a playlist can be before it
	 * 		  must be refreshed, in milliseconds.
	 */
	private void loadPlaylist(long maxAgeMillisecs)
	{
	    Intent i = new Intent("com.BrideFen.Radio127960.PlaylistManager.action.LOAD", null, this, Radio127960_PlaylistManager.class);
	    i.putExtra("com.BrideFen.PlaylistManager.extra.FILENAME", "Radio127960_playlist.json");
	    // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which leads to an
	    // expand.
	    i.putExtra("com.BrideFen.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
	    startService(i);
	}

	/**
	 * Saves the current playlist.
	 */
	private void savePlaylist()
	{
	    Intent i = new Intent("com.BrideFen.Radio127960.PlaylistManager.action.SAVE", null, this, Radio127960_PlaylistManager.class);
	    i.putExtra("com.BrideFen.PlaylistManager.extra.FILENAME", "Radio127960_playlist.json");
	    // The playlist is passed through a static holder on the manager, not inside the intent.
	    Radio127960_PlaylistManager.setCurrentPlaylist(playlist);
	    startService(i);
	}

	/**
	 * Update the visibility of the Play and Pause buttons.
	 * @param playing True if playing, false otherwise.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
 		// The pause button is shown only while the service plays this playlist. The play button is
 		// always its opposite.
 		boolean isPlaying = playing && isPlayingPlaylist();
    	
    	// Set the correct play / pause button visible.
    	if (playButton == null)
    		playButton = (ImageButton) findViewById(R.id.play);
    	if (playButton != null)
    	{
 			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
    	}
    	
    	if (pauseButton == null)
    		pauseButton = (ImageButton) findViewById(R.id.pause);
    	if (pauseButton != null)
    	{
 			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
 			else
				pauseButton.setVisibility(View.GONE);
    	}
	}
	
	/**
	 * Shows a status message for the user.
	 * @param message the message to display
	 */
	private void showToast(String message)
	{
		// One Toast is reused, so a new message replaces the one on screen instead of queueing
		// behind it.
		if (message != null && message.length() > 0)
		{
			// Create the Toast notifier if necessary.
			if (statusToast == null)
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			
			// Send the Toast notifier the provided message.
			if (statusToast != null)
			{
				statusToast.setText(message);
	          	statusToast.show();
			}
		}
	}

	private void setTimeText(String text)
	{
		// The time view is looked up lazily and kept. Text is dropped when the layout has no such
		// view.
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}
	
	private void setTitleText(String text)
	{
		// statusText keeps the title for onSaveInstanceState and the Stopped checks, even when
		// there is no view to show it.
		statusText = text;

		// Try to find the track title view if unavailable.
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		
		// Now update the text.
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

    /**
	 * This class is responsible for handling the notifications sent from the set
	 * ringtone service.
	 */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
    	/* (non-Javadoc)
    	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
    	 */
    	@Override
		public void onReceive(Context context, Intent intent)
        {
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
	 * This class is responsible for handling the notifications sent from the
	 * playlist manager service.
	 */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
    	/* (non-Javadoc)
    	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
    	 */
    	@Override
		public void onReceive(Context context, Intent intent)
        {
        	String action = intent.getAction();
			// forceUpdate is computed before the field is replaced. It is true when the service is
			// connected and has either no playlist or one matching the old field. Example: the
			// service plays another playlist, so it is false and the service is left alone.
			if ("com.BrideFen.Radio127960.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Hand the new playlist to the service if it is not playing another playlist.
				boolean forceUpdate = !(audioService == null || 
										(audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));
				
				// Repeat is reset to OFF on every load, while shuffle follows the stored mode.
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist newPlaylist = Radio127960_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					// The field is replaced, then restorePlaybackState carries the service's
					// current track and state into it.
					playlist = newPlaylist;

					// Restore the repeat and shuffle mode.
					playlist.setRepeatMode(repeatMode);
					playlist.setShuffleMode(shuffleMode);
						
					// Compare the old and new playlist.
					restorePlaybackState(playlist);
					
					// Update the list adapter.
					updateListAdapter(getListView());
					
					// Save the new playlist information.
					savePlaylist();			
					
					// With forceUpdate, the service gets this playlist again after the save
					// request.
					if (forceUpdate)
					{
						audioService.setPlaylist(playlist);
						audioService.refreshPlaylist();
					}
					
					updateNowPlaying();
					
			  		// Blink the time while paused.
			  		if (audioService != null && isPlayingPlaylist() &&
				  		audioService.getState() == PlaybackState.Paused)
					{
			    		if (blinkTimer != null)
			    		{
		    				blinkTimer.start();
						}
					}
				}
			}
			else if ("com.BrideFen.Radio127960.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When no saved playlist was loaded, one is built by expanding from the resources.
				expandPlaylist();
			}
			else if ("com.BrideFen.Radio127960.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Hand the new playlist to the service if it is not playing another playlist.
				boolean forceUpdate = !(audioService == null || 
										(audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));
				
				// Same steps as a load, but without a save request, since expandPlaylist asked the
				// manager to save after expanding. The spinner is hidden even when no playlist
				// came back.
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist newPlaylist = Radio127960_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;

					// Restore the repeat and shuffle mode.
					playlist.setRepeatMode(repeatMode);
					playlist.setShuffleMode(shuffleMode);
						
					// Compare the old and new playlist.
					restorePlaybackState(playlist);
					
					// Update the list adapter.
					updateListAdapter(getListView());
					
					if (forceUpdate)
					{
						audioService.setPlaylist(playlist);
						audioService.refreshPlaylist();
					}
				}
				
				// Turn off the progress indicator.
				hideProgress();
			}
			else if ("com.BrideFen.Radio127960.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.BrideFen.Radio127960.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String playlistStatusString = intent.getStringExtra("com.BrideFen.PlaylistManager.extra.STATUS");
				if (playlistStatusString != null)
				{
					// valueOf throws on a status name that PlaylistStatus lacks. Only
					// ERROR_EXPANDING is acted on, by hiding the spinner.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusString);
					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
				        	hideProgress();
	        	    		break;
						default:
							break;
					}
				}
			}
        }
	}
    
	/**
	 * This class is responsible for handling the notifications sent from the
	 * audio cache service.
	 */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
		Radio127960 activity;

		/* (non-Javadoc)
    	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
    	 */
    	@Override
		public void onReceive(Context context, Intent intent)
        {
    	}
    }

	/**
	 * This class is responsible for handling the notifications sent from the
	 * audio service.
	 */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
    	/* (non-Javadoc)
    	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
    	 */
    	@Override
		public void onReceive(Context context, Intent intent)
        {
        	String action = intent.getAction();
        	// Every broadcast is ignored unless the service plays this playlist, so another
        	// playlist's state never reaches these controls.
        	if (isPlayingPlaylist())
        	{
	        	if ("com.BrideFen.broadcast.STATE_CHANGED".equals(action))
	        	{
	        		String stateValue = intent.getStringExtra("com.BrideFen.extra.STATE");
	        		intent.getIntExtra("com.BrideFen.extra.PLAYER_TYPE", 0);
	        		// A missing or unknown state name throws here.
	        		PlaybackState state = PlaybackState.valueOf(stateValue);
	        		switch (state)
	        		{	
						// Preparing shows the new title and the pause button, stops the blinking
						// and resets the bar and time.
						case Preparing:
		    				if (audioService != null)
		    					setTitleText(audioService.getNowPlayingText());
		    				
		    				updatePlayPauseButtons(true);
		    				if (blinkTimer != null)
		    				{
		    					if (currentTimeView != null)
		    					{
		    						blinkTimer.stop();
		    						currentTimeView.setVisibility(View.VISIBLE);
		    					}
		    				}
		    				
		    				if (seekBar != null)
		    					seekBar.setProgress(0);
		    				setTimeText("0:00");
							break;
		    	        case Stopped:
		    	        	// The seek bar is looked up lazily here, since onStop cleared it.
		    	        	if (seekBar == null)
		    	        		seekBar = (SeekBar) findViewById(R.id.seekbar);
		    	        	if (seekBar != null)
		    	        		seekBar.setProgress(0);	 
		    	        	setTimeText("0:00");
		    				updatePlayPauseButtons(false);
		    				if (blinkTimer != null)
		    				{
		    					if (currentTimeView != null)
		    					{
		    						blinkTimer.stop();
		    						currentTimeView.setVisibility(View.VISIBLE);
		    					}
		    				}
		    	        	// On stop the title is cleared unless it already shows the no_track
		    	        	// text.
		    	        	if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
		    	        	{
		    	        		setTitleText("");
		    	        	}
		    				break;
		    	        case Playing:
		    	        	updateNowPlaying();	
		    				updatePlayPauseButtons(true);
		    				if (blinkTimer != null)
		    				{
		    					if (currentTimeView != null)
		    					{
		    						blinkTimer.stop();
		    						currentTimeView.setVisibility(View.VISIBLE);
		    					}
		    				}
		    				break;
		    	        // Paused shows the play button and starts blinking the time.
		    	        case Paused:
		    	        	updatePlayPauseButtons(false);
		    				if (blinkTimer != null)
		    					blinkTimer.start();
		    	        	break;
		    	        default:
		    	        	break;
	        		}
	        		
	    			// Rows are redrawn after every state change, so their state icons follow the
	    			// service.
	    			BaseAdapter adapter = (BaseAdapter) getListAdapter();
	    			if (adapter != null)
	    				adapter.notifyDataSetChanged();
	        	}
	        	else if ("com.BrideFen.broadcast.POSITION_CHANGED".equals(action))
	        	{
					// The position comes from the broadcast extra, defaulting to 0, and updates
					// the bar when there is one and the time text in both cases.
					if (seekBar != null)
					{
		        		int currentPos = intent.getIntExtra("com.BrideFen.extra.SEEK_POSITION", 0);
						seekBar.setProgress(currentPos);
						setTimeText(TimeFormatter.format(currentPos));
					}
					else
					{
		        		int currentPos = intent.getIntExtra("com.BrideFen.extra.SEEK_POSITION", 0);
					    setTimeText(TimeFormatter.format(currentPos));						
					}
	        	}
	        	else if ("com.BrideFen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
	        	{
	        		String text = intent.getStringExtra("com.BrideFen.extra.NOW_PLAYING_TEXT");
	            	if (text == null || text.length() == 0)
	                	text = getString(R.string.no_track);
	            	else 
	            	{
	            		// A new now-playing text that arrives while stopped is blanked, unless the
	            		// title already shows no_track.
	            		if (audioService != null && 
	            			audioService.getState() == PlaybackState.Stopped &&
	            			statusText != null &&
	            			!statusText.equals(getString(R.string.no_track)))
	            		{
	            			text = "";
	            		}
	            	}
					setTitleText(text);
	        	}
	        	else if ("com.BrideFen.broadcast.TRACK_CHANGED".equals(action))
	        	{
	        	}
	        	else if ("com.BrideFen.broadcast.ERROR".equals(action))
	        	{
	        		// Display the error message.
	        		String errorMessage = intent.getStringExtra("com.BrideFen.extra.ERROR_MESSAGE");
	        		if (errorMessage != null)
	                    setTitleText(errorMessage);
	        	}
        	}
        }
    }
    
    /**
     * The AsyncTask class that will handle the cache queries.
     */
    final class CacheRefreshTask extends AsyncTask
    {
		/**
		 * Read on the worker thread in doInBackground and on the main thread in onPostExecute, so
		 * it must be set before execute.
		 */
		Radio127960 activity;
		
        // Runs in the task thread.
    	@Override
    	protected final Object doInBackground(Object[] params) 
        {
    		// Runs off the main thread and reconciles each track's cache entry with the files and
    		// the service. The loops stop early once the task is cancelled, and the result tells
    		// onPostExecute whether rows need redrawing.
    		boolean updateList = false;
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				int i;
				boolean retainFilesEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        		AudioCacheService audioCacheService = activity.audioCacheService;
    			
            	if (activity.audioService != null)
            	{
    				boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
            		// For another playlist, the item from AudioItem.empty() is compared instead,
            		// so no track counts as current.
            		AudioItem currentTrack = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
	            	int currentPlaylistSize = activity.playlist.size();
		        	for (i = 0; i < currentPlaylistSize && !isCancelled(); ++i)
		        	{
	    	            AudioItem song = activity.playlist.getItem(i);
	    	            
	    	            if (song != null)
		            	{
		            		String songUri = song.getUri();
		            		boolean isCurrentTrack = song.isSameAs(currentTrack);
		            		
	    	            	if (audioCacheService.hasItem(songUri))
	    	            	{
			            		// Remove the entry if its file is missing from the cache.
			            		CacheItem data = audioCacheService.getItem(songUri);
			            		// A downloaded flag is cleared when file retention is off or the
			            		// cached file no longer exists.
			            		if (data.isDownloaded())
			            		{
				            		boolean retainFile = retainFilesEnabled &&
	            		                 		         activity.isCachedFile(songUri);
		            		        if (!retainFile)
				            		{
			    	            		audioCacheService.setDownloaded(songUri, false);
				            			updateList = true;
				            		}
			            		}
				            		
			            		CacheState state = data.getState();
			            		// Queued entries are downloaded when auto-download is on, except
			            		// live streams and items that are not downloadable. Otherwise
			            		// entries still marked playing or streaming are stopped unless
			            		// they are the service's current track.
			            		if (autoDownload && state == CacheState.QUEUED)
			            		{
	            			    	// Enqueue the asset if it is not a live stream.
			            			if (song.isDownloadable() && !song.getSource().isLiveStream())
			            			    audioCacheService.downloadFile(song.getUri(), false, false);
			            		}
			            		else
			            		{
				            		if ((state == CacheState.PLAYING || 
	            		        		state == CacheState.STREAMING) &&
	            		        		(!isCurrentPlaylist || !isCurrentTrack))
				            		{
			            				audioCacheService.setStatus(songUri, CacheState.STOPPED);
				            			updateList = true;
				            		}
	            		        }
			            	}
			            	
			            	// Update the track state if the active track.
                    		if (isCurrentPlaylist && isCurrentTrack)
                			{
                				// The current track's entry follows the service: streaming or
                				// playing while it plays, paused while it is paused.
                				if (activity.audioService.isPlaying())
                				{
	                				if (activity.audioService.isStreaming())
	                				{
			            				audioCacheService.setStatus(songUri, CacheState.STREAMING);
							    		updateList = true;
	                				}
	                				else
			                		{
		            			        audioCacheService.setStatus(songUri, CacheState.PLAYING);
							    		updateList = true;
	                				}
	                			}
                				else if (activity.audioService.isPaused())
                				{
	                				audioCacheService.setStatus(songUri, CacheState.PAUSED);
						    		updateList = true;
                				}
                			}
		            	}
		        	}
            	}
            	else
            	{
                	// Without a connected service, only the downloaded flags are checked.
                	int currentPlaylistSize = activity.playlist.size();
		        	for (i = 0; i < currentPlaylistSize && !isCancelled(); ++i)
		        	{
	    	            AudioItem song = activity.playlist.getItem(i);
	    	            if (song != null)
		            	{
		            		String songUri = song.getUri();

	    	            	if (audioCacheService.hasItem(songUri) && audioCacheService.getItem(songUri).isDownloaded())
	    	            	{
				        		// Remove the entry if its file is missing from the cache.
			        			boolean retainFile = retainFilesEnabled &&
			                        		         activity.isCachedFile(songUri);
		            			if (!retainFile)
		            			{
		    	            		audioCacheService.setDownloaded(songUri, false);
			            			updateList = true;
		            			}
		            		}
		            	}
		            }
            	}
            }

    		// Return the result when complete.
			return Boolean.valueOf(updateList);
    	}

    	@Override
    	protected final void onPostExecute(Object result)
        {
    		// Runs on the main thread. The list is redrawn only when something changed and the
    		// task was not cancelled.
    		Boolean updateList = (Boolean) result;
	    	if (!this.isCancelled() && updateList)
	    	{
		    	// Update the list adapter if something has changed.
    			BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
    			if (adapter != null)
    				adapter.notifyDataSetChanged();
	    	}
    	}

    	@Override
    	protected final void onCancelled()
        {
    	}
    }
}
