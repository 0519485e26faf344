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
 * Registers itself as the click listener for the play, pause and stop buttons found in onCreate;
 * onClick also handles the prev, next, shuffle and repeat ids.
 */
public class Radio127961 extends SherlockListActivity implements View.OnClickListener
{
	//----------------------------------------------------------------------
	// Constants
	//----------------------------------------------------------------------
	
	private static final String PREF_NAME = "com.BrideFen.AudioActivity";
	
	/**
	 * Name given to every Playlist this activity builds, both the resource-built one in onCreate
	 * and the empty shell handed to the manager for expansion.
	 */
	private static final String PLAYLIST_NAME = "Radio127961/radio_playlist_510201_378700_127961";

	/**
	 * File name sent with the LOAD, SAVE and EXPAND requests, so all three work on the same stored
	 * playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Radio127961_playlist.json";

	/**
	 * Selected on the cache service as soon as that service connects.
	 */
	private static final String CACHE_FILENAME = "Radio127961_cache.dat";

	//----------------------------------------------------------------------
	// Member variables
	//----------------------------------------------------------------------
	
	private static ActionBarHelper.ThemeResolver themeSettings = new ActionBarHelper.ThemeResolver();
	
	private static boolean sFirstRun = true;
	
	/**
	 * -1 means the theme has not been resolved yet; onCreate resolves it once, and the action bar,
	 * share text and menu code reuse the value.
	 */
	int themeId = -1;
	/**
	 * Rotation of the default display, recorded at the end of onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * The playlist shown in the list. It is replaced by the service's instance in
	 * onServiceConnected when the two are the same, and by the manager's result on PLAYLIST_LOADED
	 * or PLAYLIST_EXPANDED.
	 */
	private Playlist mPlaylist;
	private CacheSession mCacheLoader;
	private ImageView mAlbumArt;
	private ImageButton mPlayButton;
	private ImageButton mPauseButton;
	private ImageButton mStopButton;

	/**
	 * True only for a fresh launch (no saved bundle). Whichever of onServiceConnected or
	 * refreshList first finds both the service and the playlist present decides on auto-play and
	 * clears it, so auto-play is attempted at most once per launch.
	 */
	private boolean mAutoPlayPending;
	/**
	 * Set while the activity is being torn down for a configuration change and cleared again in
	 * onPause.
	 */
	private boolean mConfigurationChanging;

	/**
	 * Added to a list row position to get a playlist index, and subtracted for the reverse, as in
	 * onListItemClick, the context menus and goto_current_track.
	 */
	private int mPlaylistOffset;
	private SeekBar mSeekBar;
	private TextView mCurrentTimeBox;

	/**
	 * Null until the binding delivers the service, and set back to null in onDestroy; every use
	 * checks for null first.
	 */
	private AudioService mAudioService;
	/**
	 * Tells onStart whether a bind is needed and onStop whether an unbind is allowed.
	 */
	private boolean mServiceConnected = false;
	/**
	 * Connection for AudioService; once connected it reconciles this screen's playlist with the
	 * service's copy and may start auto-play.
	 */
	private ServiceConnection mAudioServiceConnection = new ServiceConnection()
	{
        @SuppressWarnings("synthetic-access")
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
            // The binder is expected to be a ServiceBinder whose getService returns the
            // AudioService instance; any other binder type would make this cast throw.
            mAudioService = (AudioService) ((ServiceBinder)binder).getService();
            
			// Must be set before the calls below, since onStop uses it to decide on unbinding and
			// playTrack uses it to choose between binding and a UI update.
			mServiceConnected = true;
            
            // Update the player UI
            updatePlaybackUi();
			
			// If audio is paused, make playtime blink
            if (mAudioService != null && isPlaylistPlaying() &&
            	mAudioService.getState() == AudioService.PlaybackState.Paused)
            {
            	// A paused track is shown by blinking the elapsed-time text, driven by the
            	// BlinkTimer below.
            	if (mBlinkController != null)
	        	{
	        		mBlinkController.start();
	        	}
            }

            // If service has a different version of the playlist, update the list
            if (mPlaylist != null && mAudioService != null)
            {
	            // The service may already hold a playlist from an earlier session of this screen,
	            // so its copy is compared with ours before one of them wins.
	            Playlist servicePlaylist = mAudioService.getPlaylist();
	            if (servicePlaylist != null && servicePlaylist.size() != 0)
	            {
	        		// When both describe the same playlist, the service's instance is adopted so
	        		// the list shows the service's current track and state; when they differ, ours
	        		// is left alone and the service keeps its own.
	        		if (mPlaylist.isSameAs(servicePlaylist))
	        		{
	        			mPlaylist = servicePlaylist;
	
	    				// previous playlist is no longer valid
	                    mAudioService.refreshPlaylist();
	                    // Auto-play is turned off on the service here because playback is started
	                    // explicitly through playTrack below.
	                    mAudioService.setAutoPlay(false);
	
	        			// The adapter keeps its own playlist reference, so it has to be pointed at
	        			// the adopted instance or the rows keep drawing the old one.
	        			PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
	        			if (adapter != null)
	        			{
	        				adapter.setPlaylist(servicePlaylist);
	        			}
	        		}
	            }
	            else
	            {
	            	// service does not have playlist - send it our playlist
					mAudioService.setPlaylist(mPlaylist);

					// previous playlist is no longer valid
                    mAudioService.refreshPlaylist();
                    // The service had no playlist or an empty one, so it now gets ours with
                    // auto-play off, the same as when playlists are adopted above.
                    mAudioService.setAutoPlay(false);
	            }
	            
    			// If just launched without a saved position, then start playing at the beginning
    			if (mAutoPlayPending)
    			{
    				// Java binds && tighter than ||, so this reads isStopped() || (isPaused() &&
    				// !matches). A stopped service always restarts at track 0; a paused one
    				// restarts only if it was paused on another playlist, so a pause on this
    				// playlist is kept.
    				if (mAudioService.isStopped() || mAudioService.isPaused() && !mPlaylist.matches(servicePlaylist))
    				{
    					playTrack(0);
    				}
    				// Cleared whether or not playback started, so a later reconnect after onStart
    				// does not restart the playlist.
    				mAutoPlayPending = false;
    			}
            }
		}
		
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Called when the service process goes away; the next onStart then sees the flag false
			// and binds again unless a bind is still marked pending.
			mServiceConnected = false;
		}
	};
    private boolean mCacheServiceBound;
	private AudioCacheService mAudioCacheService;
	/**
	 * Connection for the cache service; once connected it selects this activity's cache file.
	 */
	private ServiceConnection mAudioCacheServiceConnection = new ServiceConnection()
	{
        @SuppressWarnings("synthetic-access")
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
            // Same ServiceBinder pattern as the audio service; the cache-related context menu
            // actions and isCachedFileAvailable use this reference when it is non-null.
            mAudioCacheService = (AudioCacheService) ((ServiceBinder)binder).getService();
            mCacheServiceBound = true;
            // Done on every connect, so the service always works on this activity's cache file
            // while bound here.
            mAudioCacheService.selectFile(CACHE_FILENAME);
		}
		
		public void onServiceDisconnected(ComponentName arg0)
		{
			mCacheServiceBound = false;
			// The cache loader is dropped along with the binding.
			mCacheLoader = null;
		}
	};

	/**
	 * Each receiver field is non-null only while that receiver is registered: onStart creates and
	 * registers it when null, onStop unregisters it and sets it back to null.
	 */
	private SetRingtoneReceiver mSetRingtoneReceiver;
	private PlaylistManagerReceiver mPlaylistManagerReceiver;
	private AudioServiceReceiver mAudioServiceReceiver;

	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask mCacheSyncTask;
	
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType mSourceType = PlayerType.STREAM;
	
	/**
	 * These flags decide both which context menu entries onCreateContextMenu adds and whether
	 * onContextItemSelected acts on them; mShareProviderEnabled controls the action-bar share
	 * provider instead of the share menu entry.
	 */
	private boolean mRingtoneMenuEnabled = false;
	private boolean mNotificationMenuEnabled = false;
	private boolean mAlarmMenuEnabled = false;
	private boolean mShareMenuEnabled = true;
	private boolean mShareProviderEnabled = false;
	
	/**
	 * Flipped on each blink tick, so the time text alternates between visible and invisible.
	 */
	private boolean mBlinkVisible = false;
	
	/**
	 * Last text passed to setTrackTitle; it goes into the saved bundle so the title survives
	 * recreation, and the Stopped and now-playing handlers compare it with the no_track string.
	 */
	private String mStatusText;
	/**
	 * Created once and reused, so a new status message replaces the one on screen instead of
	 * queueing behind it.
	 */
	private Toast mStatusToast = null;
	
	/**
	 * Used from onPrepareDialog to defer dialog changes until after that callback returns.
	 */
	private final Handler handler = new Handler();
	//----------------------------------------------------------------------
	// Lifecycle functions
	//----------------------------------------------------------------------
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// super.onCreate must run before setContentView and the view lookups below.
		super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        
        // The stub is replaced by the radio controls. An inflated id of View.NO_ID lets the
        // inflated root keep its own layout id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The stub exists only in layouts that carry music controls; without it the screen has no
		// inline controls and the button lookups below find nothing.
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflatedView = stub.inflate();
			// If inflation yields nothing the stub is hidden instead of leaving an empty slot in
			// the layout.
			if (inflatedView == null)
			{
				stub.setVisibility(View.GONE);
			}
			else
			{
				TextView titleTextView = (TextView) inflatedView.findViewById(R.id.track_title);
				if (titleTextView != null)
				{
					try
					{
						// A parse failure is swallowed, leaving the title in its layout color.
						titleTextView.setTextColor(ColorParser.parse("#bebebe"));
					}
					catch (IllegalArgumentException e)
					{
					}
				}
			}
		}
		
		// Buttons are looked up only once; each one found gets this activity as its click
		// listener, and missing ones are skipped.
		if (mPlayButton == null)
		{
			mPlayButton = (ImageButton) findViewById(R.id.play);
		}
		if (mPlayButton != null)
		{
			mPlayButton.setOnClickListener(this);
		}
		if (mPauseButton == null)
		{
			mPauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (mPauseButton != null)
		{
			mPauseButton.setOnClickListener(this);
		}
		if (mStopButton == null)
		{
			mStopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (mStopButton != null)
		{
			mStopButton.setOnClickListener(this);
		}
		
		// Resolved only while still -1.
		if (themeId == -1)
		{
			themeId = ActionBarHelper.getThemeId(this);
		}

        // The action bar can be absent, so both setup and theming are skipped then.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
        	ActionBarHelper.setupActionBar(actionBar, false, themeSettings.resolve(this, "list"));
        	ActionBarHelper.applyTheme(this, actionBar, themeId);
        }
		
		// Set up control functionality
        ListView lv = getListView();
        // Without this registration a long press on a row would never reach onCreateContextMenu.
        registerForContextMenu(lv);
        
        // Read saved bundle params
        if (savedInstanceState != null)
        {
			// Restore track info items
			mShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Track-info state is restored first so the expandable branch below can see whether a
			// dialog is open or a lookup is running.
			mGettingTrackInfo = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			mTrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			mTrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			mTrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			mTrackInfoYear = savedInstanceState.getString("TrackInfoYear");
			mTrackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			mTrackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			// Defaults to 0 when no scroll position was saved, i.e. when the info dialog was not
			// showing.
			mTrackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			mStatusText = savedInstanceState.getString("StatusText");
			// Restoring the title here means it appears before the service reconnects and
			// broadcasts again.
			if (mStatusText != null)
			{
				setTrackTitle(mStatusText);
			}
			
			// These three flags describe the refresh menu item and whether the playlist comes from
			// the manager, so they are restored rather than recomputed on recreation.
			mStartProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			mNeedRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			mPlaylistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        // Only a fresh launch asks for auto-play; a recreation after rotation keeps whatever the
        // service is doing.
        mAutoPlayPending = savedInstanceState == null;
		
        // Create playlist
		if (!Radio127961_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Expandability is decided from the track type and file arrays; an expandable playlist
			// needs the manager, others are built directly.
			mPlaylistIsExpandable = Playlist.isExpandable(this, R.array.Radio127961_track_types, R.array.Radio127961_track_files);
			if (mPlaylistIsExpandable)
			{
				// Expandable playlists can be refreshed, so the refresh action stays in the
				// options menu.
				mNeedRefreshAction = true;
				// 86,400,000 ms is 24 hours, the age limit sent with the load request.
				int ttl = 86400000;
				int delay;
				// Reload immediately when track info is being shown or fetched
				if (mShowingTrackInfo || mGettingTrackInfo != null)
				{
					delay = 0;
				}
				else
				{
					delay = ttl;
				}
				// The load is asynchronous; its result arrives as a PLAYLIST_LOADED or
				// PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
				loadPlaylist(delay);
			}
			else
			{
		        // Built synchronously from four parallel resource arrays, with automatic advance,
		        // the stored shuffle mode, repeat off and this class as owner.
		        mPlaylist = new Playlist.PlaylistBuilder(this).setName(PLAYLIST_NAME)
		        	.loadFromResources(this, R.array.Radio127961_track_files, R.array.Radio127961_track_titles, R.array.Radio127961_track_descriptions,
		        	  R.array.Radio127961_track_types).setAdvanceMode(Playlist.AdvanceMode.AUTOMATIC)
		        	.setShuffleMode(getShuffleMode())
	        		.setRepeatMode(Playlist.RepeatMode.OFF).setOwner(getClass().getName()).build();
					
		        // Creates the adapter now that the playlist exists, restores the list position and
		        // may start auto-play if the service is already bound.
		        refreshList(lv);
			}
		}
		else
		{
			// The manager is already loading or expanding, so no new request is sent. On a fresh
			// launch the flags are recomputed; on recreation the restored bundle values stand.
			if (savedInstanceState == null)
			{
				mPlaylistIsExpandable = Playlist.isExpandable(this, R.array.Radio127961_track_types, R.array.Radio127961_track_files);
				mNeedRefreshAction = mPlaylistIsExpandable;
			}
			// If the menu does not exist yet, showRefreshProgress only sets a flag and the spinner
			// appears once onCreateOptionsMenu runs.
			if (Radio127961_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}

        // Makes the hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
        
		ActivityTracker.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
		ActivityHelper.init(this);
		
		// The display can be null, in which case lastRotation keeps -1.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		ActivityTracker.onStart(this);
		
		// Reconfigure options menu
		ActionBarHelper.refreshTheme(getSupportActionBar(), themeId);

		// Re-read each time the activity starts, so a preference change made elsewhere takes
		// effect on return.
		mSourceType = PodcastPreferences.getDefaultPlayMode(this);
		
		// mBindingPending stops a second bind while the first is still waiting for
		// onServiceConnected.
		if (!mServiceConnected && !mBindingPending)
		{
			// Bind to service
			mBindingPending = true;
			Intent intent = new Intent("com.BrideFen.audio.action.START", null, this, AudioService.class);
			// The same player-type value is sent with the play command in onClick.
			intent.putExtra("com.BrideFen.extra.PLAYER_TYPE", 3);
			// BIND_AUTO_CREATE creates the service if it is not running; the result arrives in
			// mAudioServiceConnection.
			bindService(intent, mAudioServiceConnection, BIND_AUTO_CREATE);
		}
		
		if (mAudioServiceReceiver == null)
		{
			// Covers the five AudioService broadcasts that AudioServiceReceiver handles: state,
			// now-playing text, position, track change and error.
			IntentFilter filter = new IntentFilter("com.BrideFen.broadcast.STATE_CHANGED");
			filter.addAction("com.BrideFen.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.BrideFen.broadcast.POSITION_CHANGED");
			filter.addAction("com.BrideFen.broadcast.TRACK_CHANGED");
			filter.addAction("com.BrideFen.broadcast.ERROR");
			// The default category is added so the filter matches intents that carry it.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			mAudioServiceReceiver = new AudioServiceReceiver();
			// Registered only while started; onStop unregisters it, which is why onStart ends with
			// a full UI refresh.
			if (mAudioServiceReceiver != null) registerReceiver(mAudioServiceReceiver, filter);
		}

		// Register Set Ringtone Receiver
		if (mSetRingtoneReceiver == null)
		{
			// Results from SetRingtoneService after a track is set as ringtone, notification or
			// alarm sound.
			IntentFilter filter = new IntentFilter("com.BrideFen.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.BrideFen.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			mSetRingtoneReceiver = new SetRingtoneReceiver();
			if (mSetRingtoneReceiver != null) registerReceiver(mSetRingtoneReceiver, filter);
		}
		
		// Register PlaylistManager receiver
		if (mPlaylistManagerReceiver == null)
		{
			// Every PlaylistManager outcome arrives here, including results of requests sent
			// before this onStart.
			IntentFilter filter = new IntentFilter("com.BrideFen.Radio127961.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.BrideFen.Radio127961.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.BrideFen.Radio127961.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.BrideFen.Radio127961.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.BrideFen.Radio127961.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			mPlaylistManagerReceiver = new PlaylistManagerReceiver();
			if (mPlaylistManagerReceiver != null) registerReceiver(mPlaylistManagerReceiver, filter);
		}

		// Since broadcast receivers are not registered while waiting in the background,
		// make sure required UI updates are done now
		updatePlaybackUi();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// Only expandable playlists depend on the manager, so non-expandable ones need nothing on
		// restart.
		if (mPlaylistIsExpandable)
		{
			ActivityTracker.onRestart();
			
			// EXPANDED leads to a new expansion and SAVED to a load with the 24-hour age limit;
			// any other status sends no request.
			PlaylistStatus status = Radio127961_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				startPlaylistExpansion();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				int ttl = 86400000;
				loadPlaylist(ttl);
			}
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// listState comes from onRestoreInstanceState; it is applied once and cleared so later
		// resumes keep the user's scroll position.
		if (listState != null)
		{
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		ActivityTracker.onResume(this);
	}
	
	@Override
	public void onBackPressed()
	{
		ActivityTracker.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	protected void onPause()
	{
		ActivityTracker.onPause(this);
		super.onPause();
		
		// Saved on every pause so refreshList can restore the list position even if the process is
		// killed afterwards.
		savePlayerState();
		
		// The configuration-change marker lasts only until this pause.
		mConfigurationChanging = false;
	}

	@Override
	protected void onUserLeaveHint()
    {
    }

	@Override
	protected void onStop()
	{
		super.onStop();
		
		// Save playlist
		if (mPlaylistIsExpandable && !Radio127961_PlaylistManager.isSavingOrExpanding(this))
		{
			// Skipped while the manager is already saving or expanding, so two writes of the same
			// file do not run at once.
			savePlaylist();
		}
    	
    	if (mCacheSyncTask != null)
    	{
			// Cancelled so the task's loop stops early and its result is not applied to the list.
			mCacheSyncTask.cancel(true);
			mCacheSyncTask = null;
    	}
    	
		// Unbinds only after a successful connection; mBindingPending is cleared too so the next
		// onStart binds again.
		if (mServiceConnected)
		{
			unbindService(mAudioServiceConnection);
			
			mServiceConnected = false;
			mBindingPending = false;
		}
		
		// Unregister Audio Service receiver
		if (mAudioServiceReceiver != null)
		{
			// Each receiver is unregistered and nulled so onStart can register a fresh one.
			unregisterReceiver(mAudioServiceReceiver);
			mAudioServiceReceiver = null;
		}
		
		// Unregister Set Ringtone Service receiver
		if (mSetRingtoneReceiver != null)
		{
			unregisterReceiver(mSetRingtoneReceiver);
			mSetRingtoneReceiver = null;
		}
		
		// Unregister PlaylistManager receiver
		if (mPlaylistManagerReceiver != null)
		{
			unregisterReceiver(mPlaylistManagerReceiver);
			mPlaylistManagerReceiver = null;
		}
		
		// Clearing the cached title view makes the next updatePlaybackUi rewrite the title from
		// the service; the seek bar reference is dropped with it.
		trackTitleView = null;
		mSeekBar = null;
		
		// Removes the action-bar spinner and clears the deferred-spinner flag.
		hideRefreshProgress();
		
    	ActivityTracker.onStop(this);
	}

	@Override
	protected void onDestroy()
	{
		ActivityTracker.onDestroy(this);
		
		super.onDestroy();
		
		// Stops any running track-info lookup and forgets which item it was for.
		if (mTrackInfoTask != null)
		{
			mTrackInfoTask.cancel(true);
			mTrackInfoTask = null;
		}
		mGettingTrackInfo = null;
		
		mAudioService = null;
		// Drawables are detached from the album-art view before the reference is dropped.
		if (mAlbumArt != null)
		{
			mAlbumArt.setImageDrawable(null);
			mAlbumArt.setBackgroundDrawable(null);
			mAlbumArt = null;
		}
	}

	@Override
    public Object onRetainNonConfigurationInstance()
	{
		// Called before a configuration-change teardown, so the flag is set ahead of onPause.
		mConfigurationChanging = true;
		
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// Keep list scroll position
		listState = getListView().onSaveInstanceState();
		// Also kept in the field so onResume can reapply it if the activity is not recreated.
		outState.putParcelable("listState", listState);
		
		// Only written while a lookup is in progress; onCreate reads it back as null otherwise.
		if (mGettingTrackInfo != null)
		{
			outState.putParcelable("GettingTrackInfo", mGettingTrackInfo);
		}
		outState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);
		// The scroll offset is read from the live dialog view only while the dialog is open;
		// otherwise the last stored value is saved.
		if (mShowingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				mTrackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", mTrackInfoScrollY);
			}
		}
		// Strings are saved even when null, and Bundle.getString returns null for them on restore.
		outState.putString("TrackInfoTitle", mTrackInfoTitle);
		outState.putString("TrackInfoAlbum", mTrackInfoAlbum);
		outState.putString("TrackInfoArtist", mTrackInfoArtist);
		outState.putString("TrackInfoYear", mTrackInfoYear);
		outState.putString("TrackInfoShoutcast", mTrackInfoShoutcast);
		outState.putString("TrackInfoDescription", mTrackInfoDescription);
		
		// Saved so a spinner that was requested before the menu existed is still shown after
		// recreation.
		outState.putBoolean("StartProgressWhenActionReady", mStartProgressWhenActionReady);
		outState.putBoolean("NeedRefreshAction", mNeedRefreshAction);
		
		outState.putBoolean("PlaylistIsExpandable", mPlaylistIsExpandable);
		
		// Restored in onCreate and applied with setTrackTitle.
		outState.putString("StatusText", mStatusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

		// Only stored here; onResume applies it.
		listState = savedInstanceState.getParcelable("listState");
	}

	//----------------------------------------------------------------------
	// Helper functions
	//----------------------------------------------------------------------
	
	private void startPlaylistExpansion()
	{
		// Sends an EXPAND request; completion comes back as PLAYLIST_EXPANDED or an ERROR
		// broadcast with status ERROR_EXPANDING.
		Intent intent = new Intent("com.BrideFen.Radio127961.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Radio127961_PlaylistManager.class);
		// An empty playlist shell carrying only name, modes and owner; the manager fills it from
		// the resource arrays named in the extras.
		Playlist playlistExpander = new Playlist.PlaylistBuilder(this)
			.setName(PLAYLIST_NAME)
			.setAdvanceMode(Playlist.AdvanceMode.AUTOMATIC).setShuffleMode(getShuffleMode())
			.setRepeatMode(Playlist.RepeatMode.OFF)
			.setOwner(getClass().getName()).build();
		// If no shell could be built, the user is told and the list is refreshed with the current
		// playlist.
		if (playlistExpander != null)
		{
			// The shell is passed through the manager's static slot, and the receiver reads the
			// result back from the same slot.
			Radio127961_PlaylistManager.setCurrentPlaylist(playlistExpander);
	    	
	        // Resource ids, not contents, are sent, so the manager reads the same four arrays that
	        // onCreate uses for non-expandable playlists.
	        intent.putExtra("com.BrideFen.PlaylistManager.extra.FILES_RES_ID", R.array.Radio127961_track_files);
			intent.putExtra("com.BrideFen.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio127961_track_titles);
			intent.putExtra("com.BrideFen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio127961_track_descriptions);
			intent.putExtra("com.BrideFen.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio127961_track_types);
	        intent.putExtra("com.BrideFen.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
	        // Asks the manager to save after expanding, so the PLAYLIST_EXPANDED handler does not
	        // save again.
	        intent.putExtra("com.BrideFen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	        startService(intent);
	        
	        // Spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING hides it.
	        showRefreshProgress();
		}
		else
		{
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}
	
    /**
     * Creates the adapter on the first call and only swaps its playlist on later calls, then
     * restores the saved list position and may start auto-play.
     */
    private void refreshList(ListView lv)
	{
		if (lv != null)
		{
			// The adapter row layout is fixed for this radio screen.
			if (getListAdapter() == null)
			{
				// Configure playlist adapter and UI
		        setListAdapter(new PlaylistAdapter(this, mPlaylist,
		        	R.layout.audio_list_row_radio127961));
			}
			else
			{
				// An existing adapter keeps its own playlist reference, so it is updated rather
				// than replaced.
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(mPlaylist);
				}
			}
			
			// Restore list selection
			SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
			// Reads from getPreferences, the same activity-private store savePlayerState writes.
			// With listIndex 5 and listTop -30, row 5 is selected with its top 30 px above the
			// list's top edge.
			if (sharedPref != null)
			{
				int index = sharedPref.getInt("listIndex", 0);
				int top = sharedPref.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}
			
			// Start playing automatically if requested
			if (mAutoPlayPending && mPlaylist != null && mAudioService != null)
			{
				// Same auto-play rule as onServiceConnected: a stopped service starts track 0, a
				// paused one only when it was paused on another playlist.
				boolean isServicePlaylist = mPlaylist.matches(mAudioService.getPlaylist());
				if (mAudioService.isStopped() || mAudioService.isPaused() && !isServicePlaylist)
				{
					playTrack(0);
				}
				// Cleared even when nothing was started.
				mAutoPlayPending = false;
			}
		}
	}
    
    /**
     * Plays a playlist index: it records the index, hands the playlist to the service and sends
     * the play action with that index.
     */
    private void playTrack(int index)
    {
    	// Save with new position
    	if (mPlaylist != null)
    	{
    		// Setting the index first means the playlist passed to the service already points at
    		// the chosen track.
    		mPlaylist.setCurrentIndex(index);
    	}
    	
    	// The item is looked up through the adapter with the same index; if it is null or the
    	// service is not bound, nothing is sent.
    	AudioItem audioItem = (AudioItem)getListAdapter().getItem(index);
    	if (audioItem != null && mAudioService != null)
    	{
	        // The service gets this playlist and is told to refresh it before the play command,
	        // with its own auto-play off.
	        mAudioService.setPlaylist(mPlaylist);
			mAudioService.refreshPlaylist();
	        mAudioService.setAutoPlay(false);
			
			// The play action and service class both come from the bound service instance.
			Intent intent = new Intent(mAudioService.getPlayAction(), null,
				this, mAudioService.getClass());
			// The service reads the index from this extra to pick the track.
			intent.putExtra("com.BrideFen.extra.TRACK_INDEX", index);
			startService(intent);
		
			// Force the track title to be refreshed
			trackTitleView = null;
	        // If the service is not connected yet the same play intent is used for binding;
	        // otherwise the UI is refreshed immediately.
	        if (!mServiceConnected)
			{
				// Bind to service
				mBindingPending = true;
				bindService(intent, mAudioServiceConnection, BIND_AUTO_CREATE);
			}
			else
			{
				updatePlaybackUi();
			}
    	}
    }
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		// List rows are translated to playlist indices; negative results are ignored.
		int translatedPosition = position + mPlaylistOffset;
		if (translatedPosition >= 0)
		{
			playTrack(translatedPosition);
		}
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Applies a repeat mode to the service and the local playlist, stores it under REPEAT_MODE
	 * (which the repeat indicator reads to cycle), and shows the optional message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (mAudioService != null)
		{
			mAudioService.setRepeatMode(repeatMode);
		}
		if (mPlaylist != null)
		{
			mPlaylist.setRepeatMode(repeatMode);
		}
		
		// Save default setting.
		SharedPreferences sharedPref = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if (sharedPref != null)
		{
			SharedPreferences.Editor sharedEditor = sharedPref.edit();
			if (sharedEditor != null)
			{
				// Stored as the enum name, so the repeat-box handler can read it back with
				// RepeatMode.valueOf.
				sharedEditor.putString("REPEAT_MODE", repeatMode.name());
				sharedEditor.commit();
			}
		}
		
		// Null or empty messages show nothing, which the menu handlers use to stay silent.
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}
	
	/**
	 * Applies the shuffle mode to the local playlist and to the service's playlist, then stores it
	 * under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String message)
	{
		if (mPlaylist != null)
		{
			mPlaylist.setShuffleMode(newShuffleMode);
		}
		// The service's playlist can be a different object from mPlaylist, so both are updated.
		Playlist servicePlaylist = null;
		if (mAudioService != null)
		{
			servicePlaylist = mAudioService.getPlaylist();
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.setShuffleMode(newShuffleMode);
		}
		
		// Save default setting.
		SharedPreferences sharedPref = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if (sharedPref != null)
		{
			SharedPreferences.Editor sharedEditor = sharedPref.edit();
			if (sharedEditor != null)
			{
				// getShuffleMode reads this stored name before any other source.
				sharedEditor.putString("PLAYLIST_MODE", newShuffleMode.name());
				sharedEditor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}
	
	/**
	 * Returns the shuffle mode in priority order: stored preference, then the local playlist, then
	 * the service, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		String storedMode = getSharedPreferences(PREF_NAME, MODE_PRIVATE).getString("PLAYLIST_MODE", null);
		// A stored name that is not a ShuffleMode constant makes valueOf throw
		// IllegalArgumentException.
		Playlist.ShuffleMode shuffleMode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
		if (shuffleMode == null)
		{
			if (mPlaylist != null)
			{
				shuffleMode = mPlaylist.getShuffleMode();
			}
			else if (mAudioService != null)
			{
	    		shuffleMode = mAudioService.getShuffleMode();
	    	}
			else
			{
				// Neither playlist nor service exists yet, as in onCreate before the playlist is
				// built.
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return shuffleMode;
	}

	/**
	 * Saves the list position and, when a playlist exists, its state and current index to the
	 * activity's private preferences.
	 */
	private void savePlayerState()
	{
		// Save current list position
		int index = getListView().getFirstVisiblePosition();
		// top stays 0 when the list has no child views yet.
		int top = 0;
		// The pixel offset of the first visible child lets refreshList restore the exact scroll,
		// not just the row.
		View view = getListView().getChildAt(0);
		if (view != null)
		{
			top = view.getTop();
		}
		SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
		if (sharedPref != null)
		{
			SharedPreferences.Editor sharedEditor = sharedPref.edit();
			if (sharedEditor != null)
			{
				sharedEditor.putInt("listIndex", index);
				sharedEditor.putInt("listTop", top);

				if (mPlaylist != null)
				{
					// Save player state
					String playerState = mPlaylist.getState().name();
					// The playlist state is stored by enum name.
					sharedEditor.putString("playerState", playerState);

					// Save position
					int currentId = mPlaylist.getCurrentIndex();
					sharedEditor.putInt("currentTrack", currentId);
				}
			
				// commit writes synchronously, so the values are stored before onPause returns.
				sharedEditor.commit();
			}
		}
	}

	// Hands the given playlist to the audio service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist playlist)
	{
		// Brings the service onto the given playlist while keeping its current track selected,
		// even if that track moved to a different index.
		if (mAudioService != null && playlist != null)
		{
			Playlist servicePlaylist = mAudioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.reset();
				// When the service already holds a playlist equal to ours, its index is kept and
				// only the state is copied below.
				if (!servicePlaylist.isEqualTo(mPlaylist))
				{
					// A service playlist that does not match this one at all is left in place and
					// nothing is handed over.
					if (!servicePlaylist.matches(playlist))
					{
						return;
					}
					// The service's index is trusted only while it still points at the item the
					// service is playing. Example: the service plays an item at index 3 of its old
					// list but the new list holds it at index 5, so the lookup below returns 5.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), mAudioService.getCurrentItem()))
					{
						AudioItem currentItem = mAudioService.getCurrentItem();
						if (currentItem != null)
						{
							// The item is searched first as an item and then by its URI, which
							// finds it when only the URI is shared.
							index = playlist.indexOf(currentItem);
							if (index == -1)
							{
								// Falls back to matching by URI.
								index = playlist.indexOfUri(currentItem.getUri());
							}
						}
						else
						{
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the playlist's current index
					// unchanged.
					if (playlist.isValidIndex(index))
					{
						playlist.setCurrentIndex(index);
					}
				}
				// The playlist takes over the service's playback state so its rows show it.
				playlist.setState(mAudioService.getState());
			}
			// Runs even when the service had no playlist, which hands ours over without changing
			// its index.
			mAudioService.setPlaylist(playlist);
			mAudioService.refreshPlaylist();
		}
	}

	private boolean isCachedFileAvailable(String uri)
	{
		// False when the cache service is not bound or the URI is null or empty; otherwise the
		// file at the service's path for that URI must exist on disk.
		return mAudioCacheService != null && uri != null && uri.length() > 0 &&
			new File(mAudioCacheService.getFilePath(uri)).exists();
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
		// Menus come from the Sherlock inflater so the action-bar compatibility menu types are
		// used.
		MenuInflater inflater = getSupportMenuInflater();
		
		// The radio menu is inflated before the default menu, so its items come first.
		inflater.inflate(R.menu.radio_list_options_menu, menu);
    	
    	// Add share item
		if (mShareProviderEnabled)
		{
			// The share provider is set up only when enabled; otherwise the share item is removed
			// from the menu.
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				ShareActionProvider provider = (ShareActionProvider)item.getActionProvider();
				if (provider != null)
				{
					// Share history goes into its own file, so the provider ranks share targets by
					// past use.
					provider.setShareHistoryFileName("share_history.xml");
					provider.setShareIntent(createShareIntent());
				}
			}
		}
    	else
    	{
			menu.removeItem(R.id.share);
    	}
    	
		// Default menus
		inflater.inflate(R.menu.default_options_menu, menu);
		// The refresh item stays only when the playlist is expandable, and is cached so the
		// spinner can be attached to it.
		if (mNeedRefreshAction)
		{
			mRefreshMenuItem = menu.findItem(R.id.refresh);
			// A spinner requested before the menu existed is shown now that the item is available.
			if (mStartProgressWhenActionReady)
			{
				showRefreshProgress();
			}
		}
		else
		{
			// With no refresh item, showRefreshProgress only sets its flag and hideRefreshProgress
			// only clears it.
			mRefreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
        return super.onCreateOptionsMenu(menu);
    }

	// Set up options menu
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
    	return super.onPrepareOptionsMenu(menu);
    }

	// Process options menu selection
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	// Cases that set handled consume the item; any left false are offered to ActionBarHelper
    	// and then the superclass.
    	boolean handled = false;
		
		// Handle menu items based on the item ID
    	switch (item.getItemId())
    	{
        	// Stop is sent as an intent to the service even though the service is bound, the same
        	// way the controls send their commands.
        	case R.id.stop:
	           	if (mAudioService != null)
	    		{
            		startService(new Intent(mAudioService.getStopAction(),
            			null, this, mAudioService.getClass()));
	    		}
        		handled = true;
            	break;

        	case R.id.refresh:
        		// The list position is saved first so refreshList can restore it once the expanded
        		// playlist arrives.
        		savePlayerState();
        		
    			startPlaylistExpansion();
        		handled = true;
            	break;

        	case R.id.share:
	        	startActivity(createShareIntent());
	        	handled = true;
    			break;
    			
        	// The shuffle items change the mode silently, since the message is null.
        	case R.id.shuffle_mode_on:
        		setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
    			break;

        	case R.id.shuffle_mode_off:
        		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
    			break;

        	// Each repeat item acts only when a playlist exists.
        	case R.id.repeat_mode_off:
        		if (mPlaylist != null)
	        	{
	        		setRepeatMode(Playlist.RepeatMode.OFF, null);
	        		handled = true;
	        	}
    			break;

        	case R.id.repeat_mode_single:
        		if (mPlaylist != null)
	        	{
	        		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
	        		handled = true;
	        	}
    			break;

        	case R.id.repeat_mode_all:
        		if (mPlaylist != null)
	        	{
	        		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
	        		handled = true;
	        	}
    			break;

        	case R.id.goto_current_track:
        		// Both checks have to hold: the service is playing this playlist and its current
        		// index is valid for this playlist.
        		if (isPlaylistPlaying() && mPlaylist.isValidIndex(mAudioService.getPlaylist().getCurrentIndex()))
        		{
        			// The playlist index is turned back into a list row by subtracting the offset.
        			getListView().setSelection(mAudioService.getPlaylist().getCurrentIndex() - mPlaylistOffset);
        			handled = true;
        			break;
        		}
				// Reached when nothing from this playlist is playing.
				Toast.makeText(this, R.string.no_current_track,  Toast.LENGTH_LONG).show();
        		handled = true;
        		break;
    	}
    	
    	// Items not handled above, including both shuffle items, go to ActionBarHelper first and
    	// then to the superclass.
    	if (!handled)
    	{
			if (ActionBarHelper.handleOptionsItem(this, item))
			{
				handled = true;
			}
			else
			{
	    		handled = super.onOptionsItemSelected(item);
			}
    	}

    	return handled;
    }

	private boolean isPlaylistPlaying()
	{
		// True only when the service is bound, a playlist exists and the service's playlist
		// matches it. Service broadcasts and prev/next routing depend on this check.
		return mAudioService != null && mPlaylist != null &&
			mPlaylist.matches(mAudioService.getPlaylist());
	}

	// Create context menu for audio items
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
    	
    	// The menu info comes from the registered ListView, so it is an AdapterContextMenuInfo
    	// carrying the row position.
    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
    	// Row position plus offset gives the playlist index; no menu entries are added when that
    	// index is invalid.
    	final int audioIndex = info.position + mPlaylistOffset;
    	if (mPlaylist != null && mPlaylist.isValidIndex(audioIndex))
    	{
	    	AudioItem item = mPlaylist.getItem(audioIndex);
	    	if (item != null)
	    	{
				menu.setHeaderTitle(item.getTitle());
				// The item id carries the list row and the group id names the action;
				// onContextItemSelected adds the offset back to the id.
				menu.add(GROUP_ID_TRACK_INFO, info.position, 0, R.string.audio_context_menu_track_info);
	    	}
	    	else
	    	{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
	    	}
			// Ringtone is offered only on devices with a phone radio, as reported by
			// isPhoneService.
			if (mRingtoneMenuEnabled && isPhoneService())
			{
				menu.add(GROUP_ID_RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (mNotificationMenuEnabled)
			{
				menu.add(GROUP_ID_NOTIFICATION, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (mAlarmMenuEnabled)
			{
				menu.add(GROUP_ID_ALARM, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (mShareMenuEnabled)
			{
				menu.add(GROUP_ID_SHARE, info.position, 0, R.string.audio_context_menu_share);
			}
    	}
	}
	
	/**
	 * Menu group ids double as action codes in onContextItemSelected and must stay distinct from
	 * one another.
	 */
	private static final int GROUP_ID_TRACK_INFO = 6;
	private static final int GROUP_ID_CACHE_PLAY_NOW_DOWNLOAD = 11;
	private static final int GROUP_ID_CACHE_DOWNLOAD = 12;
	private static final int GROUP_ID_CACHE_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_ID_PLAY_NOW_STREAM = 14;
	private static final int GROUP_ID_PLAY_STREAM = 15;
	private static final int GROUP_ID_PAUSE_PLAYBACK = 16;
	private static final int GROUP_ID_RESUME_PLAYBACK = 17;
	private static final int GROUP_ID_STOP_PLAYBACK = 18;
	private static final int GROUP_ID_CACHE_DELETE = 19;
	
	/**
	 * Sound and share actions use the low group ids.
	 */
	private static final int GROUP_ID_RINGTONE = 1;
	private static final int GROUP_ID_NOTIFICATION = 2;
	private static final int GROUP_ID_ALARM = 3;
	private static final int GROUP_ID_SHARE = 4;
	
	// Process context menu selection
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		int id = item.getItemId();
		// Anything not handled here is passed to the superclass.
		boolean rc = true;

		// An item id of -1 carries no row, so it goes straight to the superclass.
		if (id != -1)
		{
	    	// The row from the item id is translated back into a playlist index.
	    	final int playlistIndex = id + mPlaylistOffset;

	    	switch (item.getGroupId())
	        {
	    		case GROUP_ID_TRACK_INFO:
	    			// save item we're requesting track info for
	    			if (mPlaylist != null)
	    			{
	    				AudioItem selectedItem = mPlaylist.getItem(playlistIndex);
	    				if (selectedItem != null)
	    				{
							selectedItem.getSource().isLiveStream();
							// Set before showDialog because onPrepareDialog reads it to start the
							// lookup; the bundle also saves it, so a rotation resumes the lookup.
							mGettingTrackInfo = selectedItem;
			    			showDialog(DIALOG_GETTING_TRACK_INFO);
				    	}
			    	}
		    		break;
	    		// Each sound action checks its menu flag again before acting.
	    		case GROUP_ID_RINGTONE:
	    			if (mRingtoneMenuEnabled)
	    			{
						setTrackAsSound(playlistIndex, RingtoneManager.TYPE_RINGTONE);
		    		}
	    			break;
	    		case GROUP_ID_NOTIFICATION:
	    			if (mNotificationMenuEnabled)
	    			{
						setTrackAsSound(playlistIndex, RingtoneManager.TYPE_NOTIFICATION);
		    		}
	    			break;
	    		case GROUP_ID_ALARM:
	    			if (mAlarmMenuEnabled)
	    			{
						setTrackAsSound(playlistIndex, RingtoneManager.TYPE_ALARM);
		    		}
	    			break;
	    		case GROUP_ID_SHARE:
	    			if (mShareMenuEnabled)
	    			{
	    				Intent intent = null;
	    				if (mPlaylist != null)
	    				{
	    					AudioItem selectedItem = mPlaylist.getItem(playlistIndex);
	    					if (selectedItem != null)
	    					{
								// The text is built from the item's title, album and artist; the
								// app title is used instead when the text is empty.
								String text = buildTrackText(selectedItem);
								if (text.length() == 0)
								{
									text = getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, themeId));
								}
						    	// A plain-text ACTION_SEND lets the user pick any app that accepts
						    	// shared text.
						    	intent = new Intent(android.content.Intent.ACTION_SEND);
						    	intent.setType("text/plain");
						    	intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
				    		}
				    		else
				    		{
				    			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				    		}
			    		}
			    		else
			    		{
			    			// error - no playlist
			    			Toast.makeText(this, R.string.error_no_playlist,  Toast.LENGTH_LONG).show();
			    		}
			    		// The intent stays null when the item or the playlist was missing, after a
			    		// toast has already been shown.
			    		if (intent != null)
			    		{
		            		startActivity(intent);
			    		}
		    		}
					break;
	    		// Download only for items marked downloadable that are not live streams, which
	    		// both download cases check.
	    		case GROUP_ID_CACHE_PLAY_NOW_DOWNLOAD:
	    			if (mPlaylist != null)
	    			{
		    			AudioItem selectedItem = mPlaylist.getItem(playlistIndex);
		    			if (selectedItem != null && selectedItem.isDownloadable() &&
		    				!selectedItem.getSource().isLiveStream())
		    			{
		    				// A bound cache service is called directly; otherwise the cache
		    				// service is started with a DOWNLOAD intent carrying the same request.
		    				if (mAudioCacheService != null)
		    				{
		    					mAudioCacheService.downloadFile(selectedItem.getUri(),
			    					false, true);
		    				}
		    				else
		    				{
		    					// No Audio Cache service - start it with the download request
		    					Intent intent = new Intent(
		    					  "com.BrideFen.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
		    					// The unbound path sets AUTOPLAY to true here and to false in the
		    					// plain download case, matching the differing third argument the
		    					// two cases pass to downloadFile.
		    					intent.putExtra("com.BrideFen.extra.FROM_URI", selectedItem.getUri());
		    					intent.putExtra("com.BrideFen.extra.AUTOPLAY", true);
			    				startService(intent);
		    				}
		    			}
	    			}
		    		break;
	    		case GROUP_ID_CACHE_DOWNLOAD:
	    			if (mPlaylist != null)
	    			{
		    			AudioItem selectedItem = mPlaylist.getItem(playlistIndex);
		    			if (selectedItem != null && selectedItem.isDownloadable() &&
		    				!selectedItem.getSource().isLiveStream())
		    			{
		    				if (mAudioCacheService != null)
		    				{
			    				mAudioCacheService.downloadFile(selectedItem.getUri(),
			    					false, false);
		    				}
		    				else
		    				{
		    					// No Audio Cache service - start it with the download request
		    					Intent intent = new Intent(
		    					  "com.BrideFen.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
		    					intent.putExtra("com.BrideFen.extra.FROM_URI", selectedItem.getUri());
		    					intent.putExtra("com.BrideFen.extra.AUTOPLAY", false);
			    				startService(intent);
		    				}
		    			}
	    			}
		    		break;
	    		// Cancelling a download needs a bound cache service; there is no intent fallback.
	    		case GROUP_ID_CACHE_CANCEL_DOWNLOAD:
	    			if (mPlaylist != null && mAudioCacheService != null)
	    			{
		    			AudioItem selectedItem = mPlaylist.getItem(playlistIndex);
		    			if (selectedItem != null)
		    			{
			    			mAudioCacheService.cancelDownload(selectedItem.getUri());
		    			}
	    			}
		    		break;
	    		// Delete follows the same pattern as download: call the bound service, or start it
	    		// with a DELETE intent.
	    		case GROUP_ID_CACHE_DELETE:
	    			if (mPlaylist != null)
	    			{
		    			AudioItem selectedItem = mPlaylist.getItem(playlistIndex);
		    			if (selectedItem != null)
		    			{
		    				if (mAudioCacheService != null)
		    				{
			    				mAudioCacheService.deleteCachedFile(selectedItem.getUri());
		    				}
		    				else
		    				{
		    					// No Audio Cache service - start it with the delete request
		    					Intent intent = new Intent(
		    					  "com.BrideFen.AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class);
		    					intent.putExtra("com.BrideFen.extra.FROM_URI", selectedItem.getUri());
			    				startService(intent);
		    				}
	    				}
	    			}
		    		break;
	    		// Both stream groups play the selected index through playTrack.
	    		case GROUP_ID_PLAY_STREAM:
	    			// Save with new position
	    			playTrack(playlistIndex);
		    		break;
	    		case GROUP_ID_PLAY_NOW_STREAM:
	    			// Save with new position
	    			playTrack(playlistIndex);
		    		break;
	    		// Acts only when the service is playing this playlist and the chosen row is its
	    		// current track.
	    		case GROUP_ID_PAUSE_PLAYBACK:
	    			if (mAudioService != null && mPlaylist != null &&
	    				mPlaylist.matches(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(playlistIndex))
                	{
                		mAudioService.refreshPlaylist();
						mAudioService.setAutoPlay(false);
			    		startService(new Intent(mAudioService.getPauseAction(), null, this,
			    			mAudioService.getClass()));
                	}
		    		break;
	    		// Same guard as pause: the service must be on this playlist and the chosen row
	    		// must be its current track.
	    		case GROUP_ID_RESUME_PLAYBACK:
	    			if (mAudioService != null && mPlaylist != null &&
	    				mPlaylist.matches(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(playlistIndex))
                	{
                		mAudioService.refreshPlaylist();
						mAudioService.setAutoPlay(false);
			    		startService(new Intent(mAudioService.getStopAction(), null, this,
			    			mAudioService.getClass()));
                	}
		    		break;
	    		// Stopping resets the saved position. The current track also has the service
	    		// position reset; any other track only has its cache progress set to 0, and only
	    		// when the cache service is bound.
	    		case GROUP_ID_STOP_PLAYBACK:
	    			if (mAudioService != null && mPlaylist != null)
                	{
		    			boolean changed = false;
						if (mPlaylist.matches(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(playlistIndex))
						{
                    		mAudioService.refreshPlaylist();
							mAudioService.setAutoPlay(false);
							// The service position is reset so the next play starts from the
							// beginning.
							mAudioService.resetPosition();
							if (mAudioCacheService != null)
							{
								mAudioCacheService.setProgress(mPlaylist.getTrackUri(playlistIndex), 0);
							}
							changed = true;
						}
		    			else if (mAudioCacheService != null)
		    			{
							// Not the current track, so only the stored progress can be reset.
							mAudioCacheService.setProgress(mPlaylist.getTrackUri(playlistIndex), 0);
	    					changed = true;
		    			}
		    			// Rows are redrawn only when some progress was actually reset.
		    			if (changed)
		    			{
		    				BaseAdapter adapter = (BaseAdapter)getListAdapter();
		    				if (adapter != null)
		    				{
			    				adapter.notifyDataSetChanged();
		    				}
		    			}
                	}
		    		break;
		    	// Unknown groups go to the superclass.
		    	default:
		    		rc = super.onContextItemSelected(item);
	    			break;
	    	}
	    }
	    else
	    {
			rc = super.onContextItemSelected(item);
	    }
		return rc;
	}
	
	/**
	 * Managed-dialog ids, passed to showDialog and removeDialog and handled by onCreateDialog and
	 * onPrepareDialog.
	 */
	static final int DIALOG_ERROR = 0;
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case DIALOG_ERROR:
				// The error dialog is built by DialogFactory.
				dialog = DialogFactory.create(this);
				break;
				
			case DIALOG_TRACK_INFO:
				LayoutInflater factory = LayoutInflater.from(this);
				// The inflated view is kept in a field so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							// Both OK and cancel clear the flag, so the dialog is not restored
							// after the next recreation.
							mShowingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						@SuppressWarnings("synthetic-access")
						public void onCancel(DialogInterface arg0)
						{
							mShowingTrackInfo = false;
						}
				
					}).create();
				break;
	
			case DIALOG_GETTING_TRACK_INFO:
				// An indeterminate progress dialog shown while a track-info lookup runs.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog stops the lookup; nothing changes when no
						// task is running.
						if (mTrackInfoTask != null)
						{
							mTrackInfoTask.cancel(true);
							mTrackInfoTask = null;
							mGettingTrackInfo = null;
							// removeDialog discards the managed dialog, so the next request builds
							// a fresh one.
							removeDialog(DIALOG_GETTING_TRACK_INFO);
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
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		// onPrepareDialog runs on every showDialog, so the info dialog is refilled and the lookup
		// started each time it is shown.
		if (id == DIALOG_TRACK_INFO)
		{
			// Filled only while the info state is active; otherwise the view keeps its previous
			// contents.
			if (mShowingTrackInfo)
			{
	    		if (trackInfoView != null)
	    		{
	    			TextView titleTextBox = (TextView)trackInfoView.findViewById(R.id.title_text);
	    			if (titleTextBox != null)
	    			{
	    				// An empty title shows the track_has_no_title string instead.
	    				if (mTrackInfoTitle != null && mTrackInfoTitle.length() > 0)
	    				{
	    					titleTextBox.setText(mTrackInfoTitle);
	    				}
	    				else
	    				{
		    				titleTextBox.setText(getString(R.string.track_has_no_title));
	    				}
	    			}
	    			// Each optional section (artist, album, year, shoutcast, description) has a
	    			// heading, a separator line and a text view; all three are shown when the text
	    			// is non-empty and set to GONE otherwise.
	    			View artistTitle = trackInfoView.findViewById(R.id.artist_heading);
	    			View artistSeparator = trackInfoView.findViewById(R.id.artist_line);
	    			TextView artistTextBox = (TextView)trackInfoView.findViewById(R.id.artist_text);
	    			if (mTrackInfoArtist != null && mTrackInfoArtist.length() > 0)
	    			{
	    				if (artistTitle != null)
	    				{
	    					artistTitle.setVisibility(View.VISIBLE);
	    				}
	    				if (artistSeparator != null)
	    				{
	    					artistSeparator.setVisibility(View.VISIBLE);
	    				}
	    				if (artistTextBox != null)
	    				{
	    					artistTextBox.setText(mTrackInfoArtist);
	    					artistTextBox.setVisibility(View.VISIBLE);
	    				}
	    			}
	    			else
	    			{
	    				if (artistTitle != null)
	    				{
	    					artistTitle.setVisibility(View.GONE);
	    				}
	    				if (artistSeparator != null)
	    				{
	    					artistSeparator.setVisibility(View.GONE);
	    				}
	    				if (artistTextBox != null)
	    				{
	    					artistTextBox.setVisibility(View.GONE);
	    				}
	    			}
	    			// Album section, same show-or-hide rule as artist.
	    			View albumTitle = trackInfoView.findViewById(R.id.album_heading);
	    			View albumSeparator = trackInfoView.findViewById(R.id.album_line);
	    			TextView albumTextBox = (TextView)trackInfoView.findViewById(R.id.album_text);
	    			if (mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0)
	    			{
	    				if (albumTitle != null)
	    				{
	    					albumTitle.setVisibility(View.VISIBLE);
	    				}
	    				if (albumSeparator != null)
	    				{
	    					albumSeparator.setVisibility(View.VISIBLE);
	    				}
	    				if (albumTextBox != null)
	    				{
	    					albumTextBox.setText(mTrackInfoAlbum);
	    					albumTextBox.setVisibility(View.VISIBLE);
	    				}
	    			}
	    			else
	    			{
	    				if (albumTitle != null)
	    				{
	    					albumTitle.setVisibility(View.GONE);
	    				}
	    				if (albumSeparator != null)
	    				{
	    					albumSeparator.setVisibility(View.GONE);
	    				}
	    				if (albumTextBox != null)
	    				{
	    					albumTextBox.setVisibility(View.GONE);
	    				}
	    			}
	    			// Year section, same rule.
	    			View yearTitle = trackInfoView.findViewById(R.id.year_heading);
	    			View yearSeparator = trackInfoView.findViewById(R.id.year_line);
	    			TextView yearTextBox = (TextView)trackInfoView.findViewById(R.id.year_text);
	    			if (mTrackInfoYear != null && mTrackInfoYear.length() > 0)
	    			{
	    				if (yearTitle != null)
	    				{
	    					yearTitle.setVisibility(View.VISIBLE);
	    				}
	    				if (yearSeparator != null)
	    				{
	    					yearSeparator.setVisibility(View.VISIBLE);
	    				}
	    				if (yearTextBox != null)
	    				{
	    					yearTextBox.setText(mTrackInfoYear);
	    					yearTextBox.setVisibility(View.VISIBLE);
	    				}
	    			}
	    			else
	    			{
	    				if (yearTitle != null)
	    				{
	    					yearTitle.setVisibility(View.GONE);
	    				}
	    				if (yearSeparator != null)
	    				{
	    					yearSeparator.setVisibility(View.GONE);
	    				}
	    				if (yearTextBox != null)
	    				{
	    					yearTextBox.setVisibility(View.GONE);
	    				}
	    			}
	    			// Stream status section, filled only for live streams.
	    			View shoutcastTitle = trackInfoView.findViewById(R.id.shoutcast_heading);
	    			View shoutcastSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
	    			TextView shoutcastTextBox = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
	    			if (mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0)
	    			{
	    				if (shoutcastTitle != null)
	    				{
	    					shoutcastTitle.setVisibility(View.VISIBLE);
	    				}
	    				if (shoutcastSeparator != null)
	    				{
	    					shoutcastSeparator.setVisibility(View.VISIBLE);
	    				}
	    				if (shoutcastTextBox != null)
	    				{
	    					shoutcastTextBox.setText(mTrackInfoShoutcast);
	    					shoutcastTextBox.setVisibility(View.VISIBLE);
	    				}
	    			}
	    			else
	    			{
	    				if (shoutcastTitle != null)
	    				{
	    					shoutcastTitle.setVisibility(View.GONE);
	    				}
	    				if (shoutcastSeparator != null)
	    				{
	    					shoutcastSeparator.setVisibility(View.GONE);
	    				}
	    				if (shoutcastTextBox != null)
	    				{
	    					shoutcastTextBox.setVisibility(View.GONE);
	    				}
	    			}
	    			View descriptionTitle = trackInfoView.findViewById(R.id.description_heading);
	    			View descriptionSeparator = trackInfoView.findViewById(R.id.description_line);
	    			TextView descriptionTextBox = (TextView)trackInfoView.findViewById(R.id.description_text);
					// Description section; when shown, the scroll position is also restored.
					if (mTrackInfoDescription != null && mTrackInfoDescription.length() > 0)
					{
	    				if (descriptionTitle != null)
	    				{
	    					descriptionTitle.setVisibility(View.VISIBLE);
	    				}
	    				if (descriptionSeparator != null)
	    				{
	    					descriptionSeparator.setVisibility(View.VISIBLE);
	    				}
	    				if (descriptionTextBox != null)
	    				{
	    					descriptionTextBox.setText(mTrackInfoDescription);
	    					descriptionTextBox.setVisibility(View.VISIBLE);
	    		        	// Only the description branch restores scroll.
	    		        	final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					        if (scrollView != null)
					        {
					        	// Posted so the scroll happens after the dialog is laid out;
					        	// scrolling earlier would not take effect. After a rotation this
					        	// restores the offset saved in onSaveInstanceState.
					        	scrollView.post(new Runnable()
					        	{
					        		@SuppressWarnings("synthetic-access")
									public void run()
					        		{
					        			scrollView.scrollTo(0, mTrackInfoScrollY);
					        		}
					        	});
					        }
	    				}
	    			}
					else
					{
	    				if (descriptionTitle != null)
	    				{
	    					descriptionTitle.setVisibility(View.GONE);
	    				}
	    				if (descriptionSeparator != null)
	    				{
	    					descriptionSeparator.setVisibility(View.GONE);
	    				}
	    				if (descriptionTextBox != null)
						{
	    					descriptionTextBox.setVisibility(View.GONE);
						}
					}
	    		}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			// Copied to a final local so the callbacks below keep the item even after the field is
			// cleared.
			final AudioItem audioItem = mGettingTrackInfo;
			if (audioItem != null)
			{
				// Live streams get their info from a Shoutcast lookup and file tracks from their
				// tags, read either from assets or remotely.
				if (audioItem.getSource().isLiveStream())
				{
					// Stream track - use shoutcast to get metadata
					mGettingTrackInfo = audioItem;
					// Runs when the Shoutcast lookup finishes: it closes the progress dialog,
					// fills the info fields and opens the info dialog.
					ShoutcastInfoTask.LocalTrackInfoCallback listener = new ShoutcastInfoTask.LocalTrackInfoCallback()
					{
						@Override
						@SuppressWarnings("synthetic-access")
						public void onResult(ShoutcastInfo info)
						{
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							mGettingTrackInfo = null;
							
							// Compared by identity against the shared empty instance; a null or
							// empty result shows only the stream's title.
							if (info != null && info != ShoutcastInfo.empty())
							{
								// The platform line separator joins the title and the status
								// lines.
								String lineBreak = System.getProperty("line.separator");
								// With a song title, the dialog shows the stream title, a blank
								// line and the song; for example "Station", a blank line, then
								// "Song".
								if (info.getSongTitle().length() > 0)
								{
									mTrackInfoTitle = audioItem.getTitle() + lineBreak +
										lineBreak + info.getSongTitle();
								}
								else
								{
									mTrackInfoTitle = audioItem.getTitle();
								}
								// Five lines: online when status is non-zero and offline
								// otherwise, then current with unique listeners, peak listeners,
								// maximum listeners and bitrate.
								mTrackInfoShoutcast =
									(info.getStatus() != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineBreak +
									getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getUniqueListeners()) + lineBreak +
									getString(R.string.metadata_peak_listeners, info.getPeakListeners()) + lineBreak +
									getString(R.string.metadata_max_listeners, info.getMaxListeners()) + lineBreak +
									getString(R.string.metadata_bitrate, info.getBitrate());
							}
							else
							{
								mTrackInfoTitle = audioItem.getTitle();
								mTrackInfoShoutcast = "";
							}
							// Tag fields do not apply to streams and are cleared so the dialog
							// hides those sections.
							mTrackInfoArtist = "";
							mTrackInfoAlbum = "";
							mTrackInfoYear = "";
							// The description comes from the item itself, not from the lookup.
							mTrackInfoDescription = audioItem.getDescription();
							// A new lookup always opens the dialog scrolled to the top.
							mTrackInfoScrollY = 0;
							mShowingTrackInfo = true;
							mTrackInfoTask = null;
							showDialog(DIALOG_TRACK_INFO);
						}
					}; 
					// The task is kept in mTrackInfoTask so the progress dialog's cancel listener
					// and onDestroy can cancel it.
					ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(listener);
					mTrackInfoTask = shoutcastTask;
					shoutcastTask.execute(new String[] { audioItem.getUri() });
				}
				else
				{
					// File track - read the track's tag metadata
					mGettingTrackInfo = audioItem;
					// Shared by the asset and remote lookups, so both fill the dialog the same
					// way.
					final MetadataListener listener = new MetadataListener()
					{
						@Override
						@SuppressWarnings("synthetic-access")
						public void onMetadata(TrackMetadata metadata)
						{
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							mGettingTrackInfo = null;
							
							mTrackInfoTitle = audioItem.getTitle();
							// A null result leaves artist, album and year empty, which hides those
							// sections.
							if (metadata != null)
							{
								mTrackInfoArtist = metadata.getArtist();
								mTrackInfoAlbum = metadata.getAlbum();
								mTrackInfoYear = metadata.getYear();
							}
							else
							{
								mTrackInfoArtist = "";
								mTrackInfoAlbum = "";
								mTrackInfoYear = "";
							}
							// File tracks have no stream status.
							mTrackInfoShoutcast = "";
							mTrackInfoDescription = audioItem.getDescription();
							mTrackInfoScrollY = 0;
							mShowingTrackInfo = true;
							mTrackInfoTask = null;
							showDialog(DIALOG_TRACK_INFO);
						}
					};
					
					// Asset tracks are opened through the AssetManager, other tracks are fetched
					// from their URI.
					if (audioItem.isAsset())
					{
			    		AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
			    		mTrackInfoTask = assetTask;
			    		try
			    		{
				    		// Relative asset path: with a playlist folder "audio" and URI "a.mp3"
				    		// the opened path is "audio/a.mp3"; without a folder the URI is used
				    		// as is.
				    		String uri = audioItem.getUri();
				    		String path = mPlaylist != null ? mPlaylist.getFolder() : null;
				    		if (path != null && !"".equals(path))
				    		{
				    			uri = path + "/" + uri;
				    		}
				    		// openFd throws IOException when the asset cannot be opened as a file
				    		// descriptor, which leads to the fallback below.
				    		assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(uri) });
			    		}
			    		catch (IOException e)
			    		{
			    			e.printStackTrace();
			    			
							// Unable to load metadata from assets - show the basic track info
			    			mTrackInfoTask = null;
			    			// Cleared immediately, and again inside the posted runnable.
			    			mGettingTrackInfo = null;
			    			
							// Posting defers removeDialog and showDialog until this
							// onPrepareDialog call has returned, then shows the basic track info
							// without tags.
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@SuppressWarnings("synthetic-access")
									@Override
									public void run()
									{
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										
										mGettingTrackInfo = null;
										mTrackInfoTask = null;
										
										mTrackInfoTitle = audioItem.getTitle();
										mTrackInfoArtist = "";
										mTrackInfoAlbum = "";
										mTrackInfoYear = "";
										mTrackInfoShoutcast = "";
										mTrackInfoDescription = audioItem.getDescription();
										mTrackInfoScrollY = 0;
										mShowingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
			    		}
					}
					else
					{
			    		// Remote tracks are read from their URI by RemoteTrackInfoTask.
			    		RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
			    		mTrackInfoTask = remoteTask;
			    		remoteTask.execute(new String[] { audioItem.getUri() });
					}
				}
			}
			else
			{
				// No track to get info for - close the progress dialog and report it
				if (handler != null)
				{
					// No item to look up, for example after a restore without GettingTrackInfo;
					// the progress dialog is closed from a posted runnable and an error toast
					// shown.
					handler.post(new Runnable()
					{
						@SuppressWarnings("synthetic-access")
						@Override
						public void run()
						{
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							Toast.makeText(Radio127961.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}
	/**
	 * Set when the info dialog is created; onPrepareDialog fills it and onSaveInstanceState reads
	 * its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the description area, saved and restored so the info dialog reopens where
	 * it was.
	 */
	int mTrackInfoScrollY;
	/**
	 * Text shown in the info dialog. Each lookup callback rewrites these fields before showing it,
	 * and the bundle saves them so the dialog can be refilled after recreation.
	 */
	String mTrackInfoTitle;
	String mTrackInfoAlbum;
	String mTrackInfoArtist;
	String mTrackInfoYear;
	String mTrackInfoShoutcast;
	String mTrackInfoDescription;
	/**
	 * Non-null only while a lookup is pending; the callbacks, the cancel listener and onDestroy
	 * clear it.
	 */
	AudioItem mGettingTrackInfo;
	/**
	 * The running lookup, kept so it can be cancelled; the callbacks set it back to null.
	 */
	TrackInfoTask mTrackInfoTask;
	/**
	 * True while the info dialog should be visible; the OK and cancel handlers clear it.
	 */
	boolean mShowingTrackInfo;

	/**
	 * Whether the playlist comes from the manager; onRestart, onStop and onCreate branch on it.
	 */
	private boolean mPlaylistIsExpandable;
	/**
	 * Null until onCreateOptionsMenu keeps the refresh item, and null again when the menu has no
	 * refresh item.
	 */
	private MenuItem mRefreshMenuItem;
	/**
	 * Scroll state of the list, carried from onRestoreInstanceState or onSaveInstanceState to
	 * onResume.
	 */
	private Parcelable listState;
	/**
	 * Records a spinner request made before the refresh item existed.
	 */
	private boolean mStartProgressWhenActionReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item.
	 */
	private boolean mNeedRefreshAction;
	/**
	 * True between bindService and the moment onStop clears it.
	 */
	private boolean mBindingPending;
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPhoneService()
    {
    	// Defaults to true when no TelephonyManager is available, so only a device that reports no
    	// phone type counts as non-phone.
    	boolean isPhone = true;
		TelephonyManager telephonyManager =
			(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null)
		{
			isPhone = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return isPhone;
    }
	
    private void setTrackAsSound(final int position, final int ringtoneType)
	{
		// Ensure SD card is present
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			// The external-storage check runs first, then the playlist and index checks, each
			// failure showing its own toast.
			if (mPlaylist != null)
			{
				// An invalid index yields a null item and the selected-item error.
				AudioItem item = mPlaylist.isValidIndex(position)
					? mPlaylist.getItem(position)
					: null;
				if (item != null)
				{
			        // Live streams cannot be saved as a sound, so they are refused with a message
			        // naming the sound type.
			        if (item.getSource().isLiveStream())
			        {
		    			Toast.makeText(this,
		    				getString(R.string.unable_to_set_live_stream,
		    				getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			        }
			        else if (!isPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
			        {
		    			Toast.makeText(this,
		    				R.string.unable_to_set_ringtone_on_wifi,
		    				Toast.LENGTH_LONG).show();
			        }
			        else
			        {
				        // SetRingtoneService does the work and reports back through RINGTONE_SET
				        // or ERROR broadcasts, which SetRingtoneReceiver receives.
				        Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.BrideFen.SetRingtoneService.AUDIO_ITEM", item);
				        // The playlist folder is passed along so the service can locate the track
				        // relative to it.
				        intent.putExtra("com.BrideFen.SetRingtoneService.AUDIO_FOLDER", mPlaylist.getFolder());
				        intent.putExtra("com.BrideFen.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				        startService(intent);
			        }
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			}
			else
			{
    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			// The message names the requested sound type through getSoundTypeName.
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
				getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}

	}

	private String getSoundTypeName(int ringtoneType)
	{
		String typeName;
		// Maps the three RingtoneManager types to display names.
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				typeName = getString(R.string.ringtone);
			}
			break;
			
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				typeName = getString(R.string.notification_sound);
			}
			break;
			
			case RingtoneManager.TYPE_ALARM:
			{
				typeName = getString(R.string.alarm_sound);
			}
			break;
			
			default:
				// Any other type throws, so callers must pass one of the three constants above.
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return typeName;
	}

	private Intent createShareIntent()
	{
		// Starts empty; if nothing adds text, the app-title fallback is used.
		String text = "";
		Intent intent = null;
		
		// Get the current track that is playing
		if (mAudioService != null && mAudioService.isActive())
		{
			// Uses the service's now-playing text unless it is empty or the no_track placeholder.
			// Example: text "Song" with a shareable URI "u" gives the listening_to string for
			// "Song" followed by " u".
			String trackTitle = mAudioService.getNowPlayingText();
			if (trackTitle != null && trackTitle.length() > 0 &&
				!trackTitle.equals(getString(R.string.no_track)))
			{
				text = getString(R.string.listening_to, trackTitle);
			}
			// The current item's URI is added only when the item allows sharing it.
			AudioItem item = mAudioService.getCurrentItem();
			if (item != null && item.isUriShareable())
			{
				if (text.length() > 0)
				{
					text = text + " ";
				}
				text = text + item.getUri();
			}
		}
		else if (mPlaylist != null && mPlaylist.getCurrentIndex() != -1)
		{
			// Without an active service, the playlist's current item describes what would play.
			AudioItem item = mPlaylist.getCurrentItem();
			text = buildTrackText(item);
		}
		// Falls back to "listening to" plus the app title.
		if (text.length() == 0)
		{
			text = getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, themeId));
		}

    	// Create a new Intent to send messages
    	intent = new Intent(android.content.Intent.ACTION_SEND);
    	// Shared as plain text, like the share context menu.
    	intent.setType("text/plain");
		intent.putExtra(android.content.Intent.EXTRA_TEXT, text);

    	return intent;
	}
	
	private String buildTrackText(AudioItem item)
	{
		// Returns the listening_to string formatted around a summary of the item; a null item
		// gives the string formatted around an empty summary.
		String text = "";
		if (item != null)
		{
			String trackTitle = item.getTitle();
			// Items without a title are described by their URI instead.
			if (trackTitle != null && trackTitle.length() > 0)
			{
				String albumTitle = item.getAlbum();
				String albumArtist = item.getArtist();
				String trackArtist = item.getArtist();
				// Each part counts only when non-null and non-empty.
				boolean albumTitleValid = albumTitle != null && albumTitle.length() > 0;
				boolean albumArtistValid = albumArtist != null && albumArtist.length() > 0;
				boolean trackArtistValid = trackArtist != null && trackArtist.length() > 0;
				text = trackTitle;
				// The parenthesis opens only when at least one part exists. Example: title "T",
				// album "A", no artist gives "T (A)"; with no album and no artist the text stays
				// "T".
				if (albumTitleValid || albumArtistValid || trackArtistValid)
				{
					text = text + " (";
				}
				// Parts are joined with ", ", album first.
				if (albumTitleValid)
				{
					text = text + albumTitle;
					if (albumArtistValid)
					{
						text = text + ", " + albumArtist;
					}
					if (trackArtistValid)
					{
						text = text + ", " + trackArtist;
					}
				}
				else if (albumArtistValid)
				{
					text = text + albumArtist;
					if (trackArtistValid)
					{
						text = text + ", " + trackArtist;
					}
				}
				else if (trackArtistValid)
				{
					text = text + trackArtist;
				}
				// Closes the parenthesis under the same condition that opened it.
				if (albumTitleValid || albumTitleValid || albumArtistValid || trackArtistValid)
				{
					text = text + ")";
				}
				// A shareable URI is appended after a space.
				if (item.isUriShareable())
				{
					if (text.length() > 0)
					{
						text = text + " ";
					}
					text = text + item.getUri();
				}
			}
			else
			{
				// With no title, an empty URI leaves the text empty.
				String trackFile = item.getUri();
				if (trackFile != null && trackFile.length() > 0)
				{
					text = item.getUri();
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			// The handler is chosen by view id; other ids do nothing.
			int id = view.getId();
			if (id == R.id.play)
			{
				if (mAudioService != null)
	    		{
					// The playlist is handed to the service before the play command so the index
					// below refers to it.
					mAudioService.setPlaylist(mPlaylist);
	    			mAudioService.refreshPlaylist();
	
					Intent intent = new Intent(mAudioService.getPlayAction(), null,
						this, mAudioService.getClass());
					// Plays the playlist's current index, or 0 when there is no playlist.
					intent.putExtra("com.BrideFen.extra.TRACK_INDEX",
						mPlaylist != null ? mPlaylist.getCurrentIndex() : 0);
					// The same player-type value as the bind intent in onStart.
					intent.putExtra("com.BrideFen.extra.PLAYER_TYPE", 3);
					
					startService(intent);
	    		}
			}
			else if (id == R.id.pause)
			{
	           	if (mAudioService != null)
	    		{
            		startService(new Intent(mAudioService.getPauseAction(),
            			null, this, mAudioService.getClass()));
	    		}
			}
			else if (id == R.id.stop)
			{
				if (mAudioService != null)
				{
					startService(new Intent(mAudioService.getStopAction(), null, this,
						mAudioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				// When the service is playing this playlist, it moves to the previous track;
				// otherwise only the local playlist's index moves and the rows are redrawn.
				if (isPlaylistPlaying())
				{
					startService(new Intent(mAudioService.getPreviousAction(), null, this,
						mAudioService.getClass()));
				}
				else if (mPlaylist != null)
				{
					// No playback starts here; the list just shows the new current item.
					mPlaylist.previous();
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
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
				// Next follows the same routing as previous.
				if (isPlaylistPlaying())
				{
					startService(new Intent(mAudioService.getNextAction(), null, this,
						mAudioService.getClass()));
				}
				else if (mPlaylist != null)
				{
					// Advancing with the MANUAL reason moves to the next item without playing it.
					mPlaylist.advance(Playlist.AdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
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
	        	// Toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
	        	if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
	        	{
	        		setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
	        			getString(R.string.audio_shuffle_is_on));
	        	}
	        	else
	        	{
	        		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
	        			getString(R.string.audio_shuffle_is_off));
	        	}
			}
			else if (id == R.id.indicator_repeat_box)
			{
	        	// Reads the stored repeat mode, defaulting to OFF, instead of asking the playlist.
	        	Playlist.RepeatMode mode = Playlist.RepeatMode.valueOf(getSharedPreferences(PREF_NAME, MODE_PRIVATE)
	        		.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
				// toast.
				switch (mode)
				{
					case OFF:
	        			setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
	        				getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
	        			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
	        				getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
	        			setRepeatMode(Playlist.RepeatMode.OFF,
	        				getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Attaches a spinner to the refresh item, or remembers the request when the item does not
	 * exist yet.
	 */
	private void showRefreshProgress()
	{
		if (mRefreshMenuItem != null)
		{
			mRefreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			mStartProgressWhenActionReady = false;
		}
		else
		{
			// onCreateOptionsMenu shows the spinner once the menu exists, and the flag is kept
			// across recreation in the bundle.
			mStartProgressWhenActionReady = true;
		}
	}

	/**
	 * Removes the spinner when the item exists and cancels any deferred request either way.
	 */
	private void hideRefreshProgress()
	{
		if (mRefreshMenuItem != null)
		{
			mRefreshMenuItem.setActionView(null);
		}
		mStartProgressWhenActionReady = false;
	}


	/**
	 * Cached title view; null forces the next setTrackTitle to look it up again, and makes
	 * updatePlaybackUi rewrite the title.
	 */
	private TextView trackTitleView;
	
	/**
	 * Refreshes the title, time text and play/pause buttons from the service, but only while the
	 * service is playing this playlist.
	 */
	private void updatePlaybackUi()
	{
		if (mAudioService != null && isPlaylistPlaying())
		{
			// An inactive service just shows 0:00.
			if (mAudioService.isActive())
			{
				// Update track title display
				if (trackTitleView == null)
				{
					// The title is rewritten only after the cached view was dropped, in onStop or
					// playTrack; otherwise broadcasts keep it current.
					setTrackTitle(mAudioService.getNowPlayingText());
				}
				int position = mAudioService.getPosition();
				// A position of -1 means none is available, shown as 0:00.
				if (position != -1)
				{
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					setTimeText("0:00");
				}
				// Starts the once-a-second time updater while playing.
				if (mAudioService.isPlaying() && mCurrentTimeBox != null)
				{
					mCurrentTimeBox.postDelayed(timeUpdater, 1000);
				}
			}
			else
			{
				setTimeText("0:00");
			}
			updatePlayPauseButtons(mAudioService.isPlaying());
		}
	}
	
	/**
	 * Each tick flips the time text between visible and invisible. The Playing, Preparing and
	 * Stopped handlers stop it and force the text visible so it is not left hidden.
	 */
	private BlinkTimer mBlinkController = new BlinkTimer(new Runnable()
	{
		@SuppressWarnings("synthetic-access")
		@Override
		public void run()
		{
			if (mCurrentTimeBox != null)
			{
				if (mBlinkVisible)
				{
					mCurrentTimeBox.setVisibility(View.VISIBLE);
				}
				else
				{
					mCurrentTimeBox.setVisibility(View.INVISIBLE);
				}
				// Toggled only when the time view exists.
				mBlinkVisible = !mBlinkVisible;
			}
		}
	});
	
	/**
	 * Refreshes the seek bar and time text from the service position every second and reposts
	 * itself only while the service reports playing, so it stops on pause or stop.
	 */
	private Runnable timeUpdater = new Runnable()
	{
		@SuppressWarnings("synthetic-access")
		@Override
		public void run()
		{
			if (mAudioService != null)
			{
				if (mSeekBar != null)
				{
					// With a seek bar, the bar and the text both follow the service position.
					int position = mAudioService.getPosition();
					if (position != -1)
					{
						mSeekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						mSeekBar.setProgress(position);
						setTimeText("0:00");
					}
		
					// Reposted on the seek bar's view, one second later.
					if (mAudioService.isPlaying())
					{
						mSeekBar.postDelayed(timeUpdater, 1000);
					}
				}
				else
				{
					// Without a seek bar only the time text is updated and the repost goes through
					// the time view.
					int position = mAudioService.getPosition();
					if (position != -1)
					{
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						setTimeText("0:00");
					}
		
					if (mAudioService.isPlaying())
					{
						mCurrentTimeBox.postDelayed(timeUpdater, 1000);
					}
				}
			}
		}
	};
	
	/**
	 * Asks the manager to load the saved playlist; the reply is PLAYLIST_LOADED, or
	 * PLAYLIST_NOT_LOADED, which leads to an expansion.
	 */
	private void loadPlaylist(long ttl)
	{
		Intent intent = new Intent("com.BrideFen.Radio127961.PlaylistManager.action.LOAD", null,
			this, Radio127961_PlaylistManager.class);
        // Same file name as SAVE and EXPAND.
        intent.putExtra("com.BrideFen.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Age after which the saved playlist is not used
        intent.putExtra("com.BrideFen.PlaylistManager.extra.MAX_AGE_MILLISECS", ttl);
        // Started as a service, so the load continues independently of this activity's lifecycle.
        startService(intent);
	}
	
	/**
	 * Asks the manager to write mPlaylist to the playlist file.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.BrideFen.Radio127961.PlaylistManager.action.SAVE", null,
			this, Radio127961_PlaylistManager.class);
        intent.putExtra("com.BrideFen.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The playlist is handed over through the static slot before the request starts, since the
		// intent carries only the file name.
		Radio127961_PlaylistManager.setCurrentPlaylist(mPlaylist);
        startService(intent);
	}
	
	/**
	 * Shows exactly one of play and pause: pause only when playback is running on this playlist,
	 * play otherwise.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// A playing service on another playlist still shows the play button here.
		boolean isPlayState = isPlaying && isPlaylistPlaying();
		// Buttons are looked up lazily in case they were not found in onCreate.
		if (mPlayButton == null)
		{
			mPlayButton = (ImageButton) findViewById(R.id.play);
		}
		if (mPlayButton != null)
		{
			if (isPlayState)
			{
				mPlayButton.setVisibility(View.GONE);
			}
			else
			{
				mPlayButton.setVisibility(View.VISIBLE);
			}
		}
		if (mPauseButton == null)
		{
			mPauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (mPauseButton != null)
		{
			if (isPlayState)
			{
				mPauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				mPauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Ignores null or empty text and shows the message through the reused toast.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			// The toast is created once with empty text and reused for later messages.
			if (mStatusToast == null)
			{
				mStatusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (mStatusToast != null)
			{
				mStatusToast.setText(text);
				mStatusToast.show();
			}
		}
	}
	
	/**
	 * Set the current time text in the activity.
	 *
	 * @param time Formatted current time.
	 */
	private void setTimeText(String time)
	{
		// The time view is looked up lazily, and nothing is shown when it does not exist.
		if (mCurrentTimeBox == null)
		{
			mCurrentTimeBox = (TextView)findViewById(R.id.time_current);
		}
        
		if (mCurrentTimeBox != null)
		{
			mCurrentTimeBox.setText(time);
		}
	}
	
	private void setTrackTitle(String title)
	{
		// Stored first so the title survives in the bundle even when the view is missing.
		mStatusText = title;
		
		// Looked up again after onStop or playTrack cleared the cached view.
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
	    if (trackTitleView != null)
	    {
	    	trackTitleView.setText(title);
	    }
	}
	
	//----------------------------------------------------------------------
	// Custom broadcast receivers
	//----------------------------------------------------------------------
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Parse intent
			String action = intent.getAction();
			if ("com.BrideFen.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.BrideFen.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	};
	
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@SuppressWarnings("synthetic-access")
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Parse intent
			String action = intent.getAction();
			
			if ("com.BrideFen.Radio127961.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before mPlaylist is replaced: the loaded playlist goes to the service
				// only when the service has no playlist or its playlist matches the one shown
				// until now.
				boolean updateService = true;
				if (mAudioService == null ||
					(mAudioService.getPlaylist() != null && !mAudioService.getPlaylist().matches(mPlaylist)))
				{
					updateService = false;
				}

				// Copy playlist settings to the restored playlist and refresh
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// The restored playlist gets repeat OFF and the stored shuffle mode instead of
				// whatever was saved with it.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager returns its result through the same static slot it was given.
				Playlist restoredPlaylist = Radio127961_PlaylistManager.getCurrentPlaylist();
				if (restoredPlaylist != null)
				{
					// Replaced only when the manager has a playlist; otherwise nothing on screen
					// changes.
					mPlaylist = restoredPlaylist;
					mPlaylist.setRepeatMode(repeatMode);
					mPlaylist.setShuffleMode(shuffleMode);
					// The service is synced first so its current track carries over, then the list
					// is rebuilt and the playlist saved again with its new settings.
					syncServicePlaylist(mPlaylist);
					refreshList(getListView());
					savePlaylist();
					// Pushes the playlist when the decision above allowed it.
					if (updateService)
					{
				        mAudioService.setPlaylist(mPlaylist);
				        mAudioService.refreshPlaylist();
					}

					// Broadcasts that arrived before this playlist matched the service were
					// ignored, so the UI is refreshed now.
					updatePlaybackUi();
					
					// If audio is paused, make playtime blink
		            if (mAudioService != null && isPlaylistPlaying() &&
		            	mAudioService.getState() == AudioService.PlaybackState.Paused)
		            {
		            	if (mBlinkController != null)
			        	{
			        		mBlinkController.start();
			        	}
		            }
				}
			}
			else if ("com.BrideFen.Radio127961.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Nothing was loaded, so the playlist is built by expansion instead.
				startPlaylistExpansion();
			}
			else if ("com.BrideFen.Radio127961.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same decision as for PLAYLIST_LOADED, made before mPlaylist changes.
				boolean updateService = true;
				if (mAudioService == null ||
					(mAudioService.getPlaylist() != null && !mAudioService.getPlaylist().matches(mPlaylist)))
				{
					updateService = false;
				}

				// Copy playlist settings to the expanded playlist and refresh
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist restoredPlaylist = Radio127961_PlaylistManager.getCurrentPlaylist();
				if (restoredPlaylist != null)
				{
					mPlaylist = restoredPlaylist;
					mPlaylist.setRepeatMode(repeatMode);
					mPlaylist.setShuffleMode(shuffleMode);
					// No save here; the expand request already asked the manager to save.
					syncServicePlaylist(mPlaylist);
					refreshList(getListView());

					if (updateService)
					{
				        mAudioService.setPlaylist(mPlaylist);
				        mAudioService.refreshPlaylist();
					}
				}
				
				// The spinner is hidden whether or not a playlist came back.
				hideRefreshProgress();
			}
			else if ("com.BrideFen.Radio127961.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.BrideFen.Radio127961.PlaylistManager.broadcast.ERROR".equals(action))
			{
				PlaylistStatus status;
				// The status arrives as an enum name; a missing extra does nothing.
				String param = intent.getStringExtra("com.BrideFen.PlaylistManager.extra.STATUS");
				if (param != null)
				{
					// A name that is not a PlaylistStatus constant makes valueOf throw.
					status = PlaylistStatus.valueOf(param);
					// Only a failed expansion needs UI work, which is ending the spinner.
					switch (status)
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
	};
		
	/**
	 * Applies AudioService broadcasts to the controls, ignoring all of them unless the service is
	 * playing this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@SuppressWarnings("synthetic-access")
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Parse intent
			String action = intent.getAction();
			
			// Ignore intents if they are not associated with the playlist.
			if (isPlaylistPlaying())
			{
				if ("com.BrideFen.broadcast.STATE_CHANGED".equals(action))
				{
					// The state arrives by enum name, so an unknown or missing name makes valueOf
					// throw.
					String toString = intent.getStringExtra("com.BrideFen.extra.STATE");
					intent.getIntExtra("com.BrideFen.extra.PLAYER_TYPE", 0);
					AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(toString);
					switch (newState)
					{
						// Paused: play button shown and the time text starts blinking.
						case Paused:
							updatePlayPauseButtons(false);
				            if (mBlinkController != null)
				            {
				            	mBlinkController.start();
				            }
							break;
							
						// Playing: full refresh, which also restarts the time updater, then the
						// blink stops with the text left visible.
						case Playing:
							updatePlaybackUi();
							updatePlayPauseButtons(true);
				            if (mBlinkController != null && mCurrentTimeBox != null)
				            {
				            	mBlinkController.stop();
					            mCurrentTimeBox.setVisibility(View.VISIBLE);
				            }
							break;
							
						// Preparing: the new title is shown, the pause button appears and the seek
						// bar and time reset to zero.
						case Preparing:
							if (mAudioService != null)
							{
								setTrackTitle(mAudioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
				            if (mBlinkController != null && mCurrentTimeBox != null)
				            {
				            	mBlinkController.stop();
					            mCurrentTimeBox.setVisibility(View.VISIBLE);
				            }
				            if (mSeekBar != null)
				            {
				            	mSeekBar.setProgress(0);
				            }
			            	setTimeText("0:00");
							break;
							
						// Stopped: the seek bar, time and buttons are reset and the blink stopped.
						case Stopped:
				            if (mSeekBar == null)
				            {
			        			mSeekBar = (SeekBar) findViewById(R.id.seekbar);
				            }
				            if (mSeekBar != null)
				            {
				                mSeekBar.setProgress(0);
				            }
				            setTimeText("0:00");
							updatePlayPauseButtons(false);
				            if (mBlinkController != null && mCurrentTimeBox != null)
				            {
				            	mBlinkController.stop();
					            mCurrentTimeBox.setVisibility(View.VISIBLE);
				            }
				            // The title is cleared unless it already shows the no_track
				            // placeholder.
				            if (mStatusText != null &&
				            	!mStatusText.equals(getString(R.string.no_track)))
				            {
								setTrackTitle("");
				            }
							break;
							
						default:
							break;
					}
					
					// Refresh list item display
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.BrideFen.broadcast.POSITION_CHANGED".equals(action))
				{
					if (mSeekBar != null)
					{
						// A missing SEEK_POSITION extra reads as 0.
						int seekPosition = intent.getIntExtra("com.BrideFen.extra.SEEK_POSITION", 0);
				        mSeekBar.setProgress(seekPosition);
				        setTimeText(TimeFormatter.format(seekPosition));
					}
					else
					{
						int seekPosition = intent.getIntExtra("com.BrideFen.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(seekPosition));
					}
				}
				else if ("com.BrideFen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String text = intent.getStringExtra("com.BrideFen.extra.NOW_PLAYING_TEXT");
					// Empty or missing text becomes the no_track placeholder.
					if (text != null && text.length() != 0)
					{
						// While stopped, new text is dropped unless the title already shows the
						// placeholder. Example: stopped with title "Song" and text "Song 2"
						// arriving gives an empty title.
						if (mAudioService != null &&
							mAudioService.getState() == AudioService.PlaybackState.Stopped)
						{
							if (mStatusText != null &&
								!mStatusText.equals(getString(R.string.no_track)))
							{
								text = "";
							}
						}
					}
					else
					{
						text = getString(R.string.no_track);
					}
					setTrackTitle(text);
				}
				else if ("com.BrideFen.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.BrideFen.broadcast.ERROR".equals(action))
				{
					// The error text replaces the title; a missing message leaves the title
					// unchanged.
					String error = intent.getStringExtra("com.BrideFen.extra.ERROR_MESSAGE");
					if (error != null)
					{
						setTrackTitle(error);
					}
				}
			}
		}
	};
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		Radio127961 activity;
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Radio127961 theActivity = activity;
		}
	};
	
	
	//----------------------------------------------------------------------
	// Helper classes
	//----------------------------------------------------------------------
	
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * The task reads the playlist and both services through this activity reference.
		 */
		Radio127961 activity;

		/**
		 * Reconciles the cache service's records with the playlist: downloaded flags against files
		 * on disk, queued downloads and playback status. It returns whether anything changed.
		 */
		@Override
		protected final Object doInBackground(Object... arg0)
		{
			boolean changed = false;
			// Nothing is done without a playlist and a bound cache service.
			if (activity.mPlaylist != null && activity.mAudioCacheService != null)
			{
				// Settings are read once per run, so a change made during the loop applies on the
				// next run.
				boolean autoCache = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.mAudioService != null)
				{
					// With a different playlist in the service, no item here counts as current.
					boolean hasMatchingPlaylist = activity.mPlaylist.matches(activity.mAudioService.getPlaylist());
					// The empty item is used so the isSameAs test below is false for every item.
					AudioItem currentItem = hasMatchingPlaylist ? activity.mAudioService.getCurrentItem() : AudioItem.empty();
					int count = activity.mPlaylist.size();
					// Checking isCancelled on each pass lets onStop end a long walk early.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.mPlaylist.getItem(i);
						if (item != null)
						{
				    		String uri = item.getUri();
							boolean isCurrentTrack = item.isSameAs(currentItem);
				    		// Items unknown to the cache service skip the cache checks but can
				    		// still get a playback status below.
				    		if (activity.mAudioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.mAudioCacheService.getItem(uri);
								// Drop cached state unless auto-caching is on and the file still exists
								if (cacheItem.isDownloaded() && !(autoCache && activity.isCachedFileAvailable(uri)))
								{
									activity.mAudioCacheService.setDownloaded(uri, false);
									changed = true;
								}
								// State is read from the cacheItem fetched earlier, before any
								// setDownloaded call above.
								CacheItem.CacheState state = cacheItem.getState();
								// With auto-download on, queued items start downloading unless
								// they are not downloadable or are live streams.
								if (autoDownload && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.getSource().isLiveStream())
									{
				    					activity.mAudioCacheService.downloadFile(item.getUri(), false, false);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								{
									// Update cache state for streaming or playing items
									if (!hasMatchingPlaylist || !isCurrentTrack)
									{
										activity.mAudioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current track's status follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused, and unchanged otherwise.
							if (hasMatchingPlaylist && isCurrentTrack)
							{
								if (activity.mAudioService.isPlaying())
								{
									if (activity.mAudioService.isStreaming())
									{
										activity.mAudioCacheService.setStatus(uri,
											CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else
									{
										activity.mAudioCacheService.setStatus(uri,
											CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (activity.mAudioService.isPaused())
								{
									activity.mAudioCacheService.setStatus(uri,
										CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the audio service only downloaded flags are checked, using the same
					// rule as above.
					int count = activity.mPlaylist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.mPlaylist.getItem(i);
						if (item != null)
						{
				    		String uri = item.getUri();
				    		if (activity.mAudioCacheService.hasItem(uri) &&
				    			activity.mAudioCacheService.getItem(uri).isDownloaded() &&
				    			!(autoCache && activity.isCachedFileAvailable(uri)))
							{
								activity.mAudioCacheService.setDownloaded(uri, false);
								changed = true;
							}
						}
					}
				}
			}
			// Boxed so onPostExecute receives it through the untyped AsyncTask parameters.
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// Results of a cancelled run are ignored.
			if (!isCancelled())
			{
				// The list is redrawn only when some cache record changed.
				if (((Boolean)result).booleanValue())
				{
					BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}
}
