/*
 * Drives a radio playlist screen. It keeps a Playlist, shows it in a list, and hands it to a bound
 * AudioService. The service's broadcasts update the title, elapsed time, seek bar and play/pause
 * buttons, but only while the service plays this activity's playlist. When the resource arrays
 * mark the list as expandable, Radio127999_PlaylistManager loads, expands and saves it, passing
 * the list through a static holder and answering with broadcasts that swap it in and resync the
 * service. Bindings and receivers are made in onStart and dropped in onStop. Track info runs from
 * a context menu item through a progress dialog and a background fetch to a result dialog.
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

/**
 * Serves as the click listener for the play, pause and stop buttons wired in onCreate; onClick
 * also handles the prev, next, shuffle and repeat ids.
 */
public class Radio127999 extends SherlockListActivity implements View.OnClickListener {
	private static boolean firstLaunch = true;
	
	// ----- Saved state -----
	private boolean configRetained;
	/**
	 * List scroll state from the saved bundle. onResume applies it once and then clears it, so
	 * later resumes keep the user's scroll instead of jumping back.
	 */
	private Parcelable listState;
	/**
	 * The list shown and played. It can be replaced by the service's own instance when
	 * onServiceConnected finds them the same, or by the manager's list on load or expand, so a
	 * reference held across those events may be stale.
	 */
	private Playlist playlist;	
	private CacheSession cacheRequest;
	
	/**
	 * Item whose info is being fetched. It is non-null from the context menu choice until the
	 * fetch callback or a cancel clears it. It is saved as GettingTrackInfo, and a non-null value
	 * on restore counts as an active dialog in onCreate.
	 */
	AudioItem pendingItem;
	/**
	 * True while the result dialog (id 2) is meant to be up. Its OK and cancel handlers clear it,
	 * and onPrepareDialog fills the view only while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll of the info dialog's scroll view. It is saved across recreation and
	 * reapplied by a posted scrollTo; each fresh fetch resets it to 0.
	 */
	int scrollY;
	/**
	 * Texts for the info dialog sections. A null or empty value hides that section's heading, rule
	 * and text, except the title, which falls back to the no-title string. All of them are saved
	 * and restored across recreation.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	
	// ----- Saved state -----	
	
	TrackInfoTask trackInfoTask;	
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Set from Playlist.isExpandable on the track resource arrays. When true, the list comes from
	 * Radio127999_PlaylistManager instead of being built in place, the refresh menu item is kept,
	 * and onStop and onRestart talk to the manager.
	 */
	private boolean playlistExpandable;	
	/**
	 * Static, so every instance of the activity shares one resolver.
	 */
	private static ActionBarHelper.ThemeResolver actionBarTheme = new ActionBarHelper.ThemeResolver();
	
	// ----- Other info -----
	private Toast statusToast = null;
	
	private ImageView albumArt;
	private SeekBar seekBar;
	/**
	 * Looked up lazily by setTrackTitle. refreshPlaybackState only rewrites the title when this is
	 * null, so playTrack and onStop clear it to force the title to be taken from the service
	 * again.
	 */
	private TextView titleView;
	private TextView timeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	
	/**
	 * Last text given to setTrackTitle, saved as StatusText so onCreate can restore the title. The
	 * Stopped handling compares it with the no_track string to decide whether to blank the title.
	 */
	private String statusText;
	
	/**
	 * Feature switches for the context menu. With these defaults only Share is offered next to
	 * Track info, and onContextItemSelected checks the same flags again before acting.
	 */
	private boolean alarmEnabled = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * When false, the share action is removed from the options menu. When true, the share provider
	 * gets a history file and a share intent built at menu creation.
	 */
	private boolean shareHistoryEnabled = false;
	/**
	 * Null until audioConnection connects; cleared in onDestroy.
	 */
	private AudioService audioService;
	/**
	 * Visibility that the next blinker tick applies to the time view. Each tick flips it, so the
	 * time shows on every other tick.
	 */
	private boolean blinkVisible = false;	
	/**
	 * Added to list positions to get playlist indices, and subtracted when scrolling the list to
	 * the service's current track; with 0 the two numberings match.
	 */
	private int playlistOffset;
	/**
	 * True only when onCreate ran without saved state. The first time both a playlist and the
	 * service are present, populateList or onServiceConnected may start track 0 and then clear it,
	 * so the auto-start is tried at most once per fresh launch.
	 */
	private boolean initialSync;
	private AudioCacheService cacheService;

	/**
	 * Each receiver below is non-null exactly while registered. onStart checks for null so a
	 * second onStart cannot register it twice, and onStop unregisters it and clears it.
	 */
	private AudioServiceReceiver audioReceiver;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * serviceBound is set in onServiceConnected. bindRequested stops onStart from issuing a second
	 * bindService while one is pending, and onStop resets both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean cacheBound;
	private boolean bindRequested = false;
	/**
	 * Whether onCreateOptionsMenu keeps the refresh item; saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when showRefreshProgress runs before the menu exists. onCreateOptionsMenu replays the
	 * spinner once refreshMenuItem is available. Saved as StartProgressWhenActionReady.
	 */
	private boolean progressPending;
	/**
	 * Display rotation captured at the end of onCreate; -1 until then.
	 */
	private int rotation = -1;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * -1 means not yet resolved; onCreate asks ActionBarHelper for the theme once.
	 */
	int themeId = -1;	
	
    /**
     * Replaced in onStart by the default play mode from PodcastPreferences.
     */
    private PlayerType sourceType = PlayerType.STREAM;
    
	/**
	 * Content view of dialog 2, kept so onPrepareDialog can fill it and onSaveInstanceState can
	 * read its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * The refresh action item. It is null before the menu is built and when the refresh item was
	 * removed, and the spinner calls check it.
	 */
	private MenuItem refreshMenuItem;
	
	/**
	 * Used to post dialog changes from inside onPrepareDialog so they run after it returns.
	 */
	private final Handler uiHandler = new Handler();	
	
    /**
     * Receives the AudioService binder and brings the playlist and the display in line with the
     * service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The IBinder is cast to ServiceBinder; any other binder type throws
			// ClassCastException here.
			audioService = (AudioService) ((ServiceBinder) service).getService();	
			serviceBound = true;
			// Updates the title, time and buttons; this does nothing unless the service already
			// plays this activity's playlist.
			refreshPlaybackState();
			
			// Did we get the playlist state?
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == PlaybackState.Paused) {
				// Start the indicator for during paused state
				if (blinker != null) blinker.start();			
			}
			
			// A non-empty service list that isSameAs ours replaces our instance, so both share one
			// object. A different non-empty service list is left alone, and a missing or empty one
			// is replaced by ours.
			if (playlist != null && audioService != null) {
				// Get the service's playlist
				final Playlist servicePlaylist = audioService.getPlaylist();
				
				// If the service has no playlist, use ours; if it does, use theirs, so we're in sync
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.refreshPlaylist();
						audioService.setAutoPlay(false);					
						
						final PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}					
					}
				} else {
					audioService.setPlaylist(playlist);
										
					audioService.refreshPlaylist();
					audioService.setAutoPlay(false);
				}				
				
				// First connection after a fresh launch: track 0 starts if the service is stopped,
				// or if it is paused on a different list (&& binds tighter than ||). A service
				// paused on this list stays paused.
				if (initialSync) {
					if (audioService.isStopped() || audioService.isPaused() && !playlist.matches(servicePlaylist)) {
						playTrack(0);
					}
					initialSync = false;
				}
			}
		} 

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
    };
    
    /**
     * Once connected, the cache service is stored and told which cache file to use; a disconnect
     * clears the flag and cacheRequest.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).getService();	
			cacheBound = true;
			
			// Register the current file with the service cache
			cacheService.selectFile("Radio127999_cache.dat");
        }

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheRequest = null;
		}
    };
	
	// Makes the elapsed time blink while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Does nothing until setTimeText has looked up the time view.
			if (timeView != null) {
				if (blinkVisible) {
					timeView.setVisibility(View.VISIBLE);					
				} else {
					timeView.setVisibility(View.INVISIBLE);
				}
				
				blinkVisible = !blinkVisible;
			}
		}
	});
		
	/**
	 * Ticks once a second while the service is playing. Each tick copies the position to the seek
	 * bar (if found) and to the time text, then reposts itself on that same view. When playback
	 * stops, the chain ends on the next tick, and refreshPlaybackState starts a new one.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int position = audioService.getPosition();
					
					// -1 means the service has no position; the time then shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					
					if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
				} else {
					final int position = audioService.getPosition();
					
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					
					if (audioService.isPlaying()) timeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	
    /**
     * Builds the controls and restores saved UI state. It then waits for a busy manager, asks the
     * manager to load an expandable list, or builds the list directly from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);      
    	
		setContentView(R.layout.audio_list);

    	// The controls stub may be absent from the layout; when it is present, it is inflated with
    	// the radio controls layout.
    	final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    	if (stub != null) {    	
    		stub.setLayoutResource(R.layout.radio_controls);
    		// With View.NO_ID the inflated root keeps the id from its own layout.
    		stub.setInflatedId(View.NO_ID);
	    	View inflated = stub.inflate();
	    	if (inflated == null) {
	    		stub.setVisibility(View.GONE);
	    	} else {
	    		TextView trackTitle = (TextView) inflated.findViewById(R.id.track_title);
	    		if (trackTitle != null) {
	    			try {
	    				// A parse failure is swallowed, so the title keeps the layout's color.
	    				trackTitle.setTextColor(ColorParser.parse("#bebebe"));
	    			} catch (IllegalArgumentException e) {
	    			}
	    		}
	    	}
    	}
		
		// Each button is looked up only while still null and gets this activity as its listener.
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		
		if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);
		
		if (themeId == -1) {
			themeId = ActionBarHelper.getThemeId(this);
		}		
		
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar, false, actionBarTheme.resolve(this, "list"));
			ActionBarHelper.applyTheme(this, actionBar, themeId);
		}
		
		final ListView listView = getListView();
		registerForContextMenu(listView);
		
		// True when a track-info dialog was open at save time; it forces a zero max age on the
		// playlist load below.
		boolean dialogActive = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			
			dialogActive = (pendingItem != null || showingTrackInfo);
			
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			// Restores the title text without waiting for the service.
			if (statusText != null) setTrackTitle(statusText);

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		initialSync = (savedInstanceState == null);
		
		if (Radio127999_PlaylistManager.isLoadingOrExpanding(this)) {
			// If we're in the middle of loading or expanding the playlist, don't launch another task, just show progress
			if (savedInstanceState == null) {
				// On a fresh launch the flags are not in the bundle, so they are recomputed; on
				// recreation the saved values stand. Only an expand in flight shows the spinner.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio127999_track_types, R.array.Radio127999_track_files);
			}
			if (Radio127999_PlaylistManager.isExpanding(this)) showRefreshProgress();
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio127999_track_types, R.array.Radio127999_track_files);			
			if (playlistExpandable) {
				needRefreshAction = true;
				// The max age is normally one day, 24*60*60*1000 = 86,400,000 ms, and 0 when a
				// track-info dialog is being restored. The answer arrives as PLAYLIST_LOADED or
				// PLAYLIST_NOT_LOADED.
				loadPlaylist((!showingTrackInfo && !dialogActive) ? 24*60*60*1000 : 0);
			} else {
				// Non-expandable lists are built synchronously from the four resource arrays, with
				// automatic advance, no repeat and the saved shuffle order, then shown at once.
				playlist = new Playlist.PlaylistBuilder(this).setName("Radio127999/radio_playlist_510201_378700_127999").loadFromResources(this, R.array.Radio127999_track_files, R.array.Radio127999_track_titles, R.array.Radio127999_track_descriptions, R.array.Radio127999_track_types).setAdvanceMode(AdvanceMode.AUTOMATIC).setShuffleMode(getPlaybackOrder()).setRepeatMode(RepeatMode.OFF).setOwner(getClass().getName()).build();
				populateList(listView);
			}
		}	
		
		// Hardware volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityTracker.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
		ActivityHelper.init(this);
		
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) rotation = display.getRotation();
	}
    
    /**
     * Binds to the audio service unless it is bound or a bind is pending, registers the three
     * receivers, and refreshes the display from the service.
     */
    @Override
	protected void onStart() {
    	super.onStart();
    	
    	ActivityTracker.onStart(this);
    	ActionBarHelper.refreshTheme(getSupportActionBar(), themeId);
    	
    	sourceType = PodcastPreferences.getDefaultPlayMode(this);
    	
        if (serviceBound != true && bindRequested != true) {
        	bindRequested = true;
            
            final Intent intent = new Intent("com.BrideFen.audio.action.START", null, this, AudioService.class);
            // Carries the same player type value, 3, that the play button sends.
            intent.putExtra("com.BrideFen.extra.PLAYER_TYPE", 3);
            
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
		
		// Set up to receive broadcasts from the audio service
		if (audioReceiver == null) {
			final IntentFilter audioFilter = new IntentFilter("com.BrideFen.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.BrideFen.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.BrideFen.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.BrideFen.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.BrideFen.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) registerReceiver(audioReceiver, audioFilter);
		}
		
		// Set up to receive broadcasts from the SetRingtoneService
		if (ringtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.BrideFen.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.BrideFen.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) registerReceiver(ringtoneReceiver, filter);
		}
		
		// Register to receive notifications from the PlaylistManager
		if (playlistReceiver == null) {
			final IntentFilter playlistFilter = new IntentFilter("com.BrideFen.Radio127999.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.BrideFen.Radio127999.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.BrideFen.Radio127999.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.BrideFen.Radio127999.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.BrideFen.Radio127999.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) registerReceiver(playlistReceiver, playlistFilter);
		}

		// On a first start this runs before the binding completes and does nothing;
		// onServiceConnected repeats it.
		refreshPlaybackState();
	}
	
    /**
     * For expandable lists, returning from the background acts on the manager's status. An
     * EXPANDED list is expanded again with the spinner, and a SAVED list is reloaded with a
     * one-day max age; other states are left alone.
     */
    @Override
	protected void onRestart() {
    	super.onRestart();
    	
    	// See if we need to expand the playlist yet
    	if (playlistExpandable) {
    		ActivityTracker.onRestart();
    		
    		final PlaylistStatus status = Radio127999_PlaylistManager.getStatus(this);
    		if (status == PlaylistStatus.EXPANDED) {
    			expandPlaylist();
    		} else if (status == PlaylistStatus.SAVED) {
    			loadPlaylist(24 * 60 * 60 * 1000);
    		}
    	}
    }    
	
    @Override
    protected void onResume() {
    	super.onResume();
    	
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
	 * Stores the list scroll position and current track in preferences each time the screen loses
	 * focus, so populateList can restore them.
	 */
	@Override
	protected void onPause() {
		ActivityTracker.onPause(this);
		
		super.onPause();		
		
		// Save the scroll position
		saveListPosition();
		
		configRetained = false;	
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	/**
	 * Undoes onStart. It saves an expandable list unless the manager is already saving or
	 * expanding, cancels the cache sync, unbinds and unregisters, forgets the title and seek bar
	 * views, and hides the spinner.
	 */
	@Override
	protected void onStop() {
		super.onStop();	
		
		if (playlistExpandable && !Radio127999_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Clearing these makes the next refresh look the views up again and rewrite the title.
		titleView = null;
		seekBar = null;
		
		hideRefreshProgress();
		
		ActivityTracker.onStop(this);
	}
	
	/**
	 * Cancels a running track-info fetch, drops the service reference and detaches the album art
	 * drawables.
	 */
	@Override
	protected void onDestroy() {
		ActivityTracker.onDestroy(this);
		
		super.onDestroy();
		
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}		
		
		pendingItem = null;
		
		audioService = null;
		
		if (albumArt != null) {
			albumArt.setImageDrawable(null);
			albumArt.setBackgroundDrawable(null);
			albumArt = null;
		}
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		configRetained = true;
		
		return super.onRetainNonConfigurationInstance();
	}	
	
	/**
	 * Saves the list scroll, the item of an in-flight fetch, the info dialog's texts and scroll,
	 * and the flags onCreate reads back; the keys must match those read in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Also kept in listState, so a resume without recreation still restores it.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		
		if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
			
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll is only read while the dialog is up; otherwise the key is not written and
		// onCreate reads 0.
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				scrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", scrollY);
			}
		}
			
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
			
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		
		// The super call restores views first; listState is held here and applied in onResume.
		listState = state.getParcelable("listState");		
	}
	
	/**
	 * Asks the manager to build the full list from the track resources and save it afterwards. An
	 * empty playlist shell carries the name, modes and owner to the manager through its static
	 * holder. The filled list comes back via PLAYLIST_EXPANDED, whose handler also hides the
	 * spinner started here.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.BrideFen.Radio127999.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio127999_PlaylistManager.class);

		Playlist audioList = new Playlist.PlaylistBuilder(this).setName("Radio127999/radio_playlist_510201_378700_127999").setAdvanceMode(AdvanceMode.AUTOMATIC).setShuffleMode(getPlaybackOrder()).setRepeatMode(RepeatMode.OFF).setOwner(getClass().getName()).build();

		if (audioList != null) {
			Radio127999_PlaylistManager.setCurrentPlaylist(audioList);
			
			intent.putExtra("com.BrideFen.PlaylistManager.extra.FILES_RES_ID", R.array.Radio127999_track_files);
			intent.putExtra("com.BrideFen.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio127999_track_titles);
			intent.putExtra("com.BrideFen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio127999_track_descriptions);
			intent.putExtra("com.BrideFen.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio127999_track_types);
			intent.putExtra("com.BrideFen.PlaylistManager.extra.FILENAME", "Radio127999_playlist.json");

			intent.putExtra("com.BrideFen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);

			showRefreshProgress();			
		} else {
			// Fallback: shows whatever playlist is already held.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			
			populateList(getListView());
		}
	}	
	
	/**
	 * Shows the playlist in the list, creating the adapter on first use, and restores the saved
	 * scroll position. On a fresh launch it may also start playback at track 0.
	 */
	private void populateList(ListView view) {
		if (view != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio127999));
			} else {
				final PlaylistAdapter pa = (PlaylistAdapter) getListAdapter();
				if (pa != null) {
					pa.setPlaylist(playlist);
				}				
			}
			
			// Move to the saved position in the top of the list
			final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				// Values written by saveListPosition; the defaults put the list at the top.
				int savedIndex = preferences.getInt("listIndex", 0);
				int savedTop = preferences.getInt("listTop", 0);
				
				getListView().setSelectionFromTop(savedIndex, savedTop);
			}
			
			// Same rule as in onServiceConnected. Whichever of the two first runs with both the
			// list and the service present does the auto-start and clears the flag.
			if (initialSync && playlist != null && audioService != null) {
				final boolean samePlaylist = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
	        	
	        	initialSync = false;
			}
		}
	}
	
	// Hands a newly loaded playlist to the service, keeping the current track where possible
	private void syncWithService(Playlist newList) {
		if (audioService != null && newList != null) {
			final Playlist oldList = audioService.getPlaylist();
			if (oldList != null) {
				Playlist.reset();
				
				// When the service holds another list object, the new list replaces it only if it
				// matches the old one; otherwise the method returns and the service keeps its own
				// list untouched.
				if (!oldList.isEqualTo(playlist)) {
					if (!oldList.matches(newList)) return;
					
					// Keeps the current track. The old index is reused when it still points at the
					// service's current item; otherwise the item is searched for in the new list,
					// by equality and then by URI. Example: the old index is 3, but the service
					// now plays an item found at 5 in the new list, so 5 is used; if the item is
					// not found, -1 leaves the index as it was.
					int newIndex = oldList.getCurrentIndex();
					if (newIndex == -1 || !AudioItem.areSame(oldList.getItem(newIndex), audioService.getCurrentItem())) {
						AudioItem trackInfo = audioService.getCurrentItem();
						if (trackInfo != null) {
							newIndex = newList.indexOf(trackInfo);
							if (newIndex == -1) newIndex = newList.indexOfUri(trackInfo.getUri());
						} else {
							newIndex = -1;
						}
					}
					
					if (newList.isValidIndex(newIndex)) newList.setCurrentIndex(newIndex);
				}
				
				// The new list is given the service's current playback state before it is handed
				// over.
				newList.setState(audioService.getState());
			}
			
			audioService.setPlaylist(newList);
			audioService.refreshPlaylist();
		}
	}

    /**
     * Plays the given playlist index: moves the list's cursor, pushes the list to the service and
     * starts a play intent carrying the index. The list adapter must already exist, since its item
     * at the index is read first. Nothing is sent when that item is null or there is no service.
     */
    private void playTrack(int index) {
    	// Set the current index to the selected track
    	if (playlist != null) playlist.setCurrentIndex(index);
    	
		AudioItem item = (AudioItem) getListAdapter().getItem(index);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refreshPlaylist();
			audioService.setAutoPlay(false);
			
			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.BrideFen.extra.TRACK_INDEX", index);

			startService(intent);
			
			titleView = null;
			
			// Binds with the play intent if the service is not bound yet; otherwise the display is
			// refreshed now.
			if (serviceBound != true) {
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackState();
			}
		}		
    }
    
    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
    	// List positions are offset to playlist indices; negative results are ignored.
    	final int index = playlistOffset + position;
    	if (index >= 0) {
    		playTrack(index);
    	}
        
    	super.onListItemClick(listView, view, position, id);
    }    	

    /**
     * Applies the mode to the service and the playlist and stores its name as REPEAT_MODE, which
     * the repeat toggle in onClick reads. A toast is shown when text is given.
     */
    private void setRepeatMode(RepeatMode mode, String toastString) {
    	if (audioService != null) audioService.setRepeatMode(mode);
    	if (playlist != null) playlist.setRepeatMode(mode);
    
		SharedPreferences preferences = getSharedPreferences("com.BrideFen.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				
				editor.commit();
			}
		}
		
		if (toastString != null && toastString.length() > 0) showToast(toastString);
    }
    
    /**
     * Shuffle is set on our list and on the service's list separately, since they can be different
     * objects. The mode name is stored as PLAYLIST_MODE for getPlaybackOrder.
     */
    private void setShuffleMode(ShuffleMode mode, String toastString) {
    	if (playlist != null) playlist.setShuffleMode(mode);
    	
    	Playlist listToUse = null;
    	if (audioService != null) {
    		listToUse = audioService.getPlaylist();
    	}
    
    	if (listToUse != null) {
    		listToUse.setShuffleMode(mode);
    	}
    	
		SharedPreferences preferences = getSharedPreferences("com.BrideFen.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				
				editor.commit();
			}
		}    	
    	
		if (toastString != null && toastString.length() > 0) showToast(toastString);
    }
    
    /**
     * The order comes first from the stored PLAYLIST_MODE, then from the playlist, then from the
     * service, and otherwise is SEQUENTIAL. A stored name that is not a ShuffleMode constant makes
     * valueOf throw IllegalArgumentException.
     */
    private ShuffleMode getPlaybackOrder() {
    	String storedMode = getSharedPreferences("com.BrideFen.AudioActivity", MODE_PRIVATE).getString("PLAYLIST_MODE", null);
    	ShuffleMode order = storedMode != null ? ShuffleMode.valueOf(storedMode) : null;
    	
    	if (order == null) {
	    	if (playlist != null) {
				order = playlist.getShuffleMode();
			} else if (audioService != null) {
				order = audioService.getShuffleMode();
			} else {
				order = ShuffleMode.SEQUENTIAL;
				
			}			
    	}
    	
		return order;
	}
    
    /**
     * Stores the first visible row and its top offset in pixels, plus the playlist state name and
     * current index, in the activity's private preferences.
     */
    private void saveListPosition() {
		final int firstVisible = getListView().getFirstVisiblePosition();
		View firstRow = getListView().getChildAt(0);	// This is the child of the list, not the list itself
		// The first child's top is 0 or negative when that row is partly scrolled off; an empty
		// list stores 0.
		int firstTop = (firstRow == null ? 0 : firstRow.getTop());
		
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", firstVisible);
				editor.putInt("listTop", firstTop);
				
				if (playlist != null) {
					editor.putString("playerState", playlist.getState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());					
				}
				
				editor.commit();
			}
		}
    }
    
    /**
     * The share item is inflated with the list menu and removed again unless share history is on.
     * The refresh item is kept only when needRefreshAction is set, and a spinner requested before
     * the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		if (shareHistoryEnabled) {
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				final ShareActionProvider shareProvider = (ShareActionProvider) item.getActionProvider();
				if (shareProvider != null) {
					shareProvider.setShareHistoryFileName("share_history.xml");     
					shareProvider.setShareIntent(buildShareIntent());	
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		inflater.inflate(R.menu.default_options_menu, menu);
		
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			
			if (progressPending) showRefreshProgress();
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
     * Handles stop, refresh, share, shuffle, repeat and jump-to-current. The shuffle cases leave
     * handled false, as do the repeat cases when there is no playlist, so those items also go on
     * to ActionBarHelper and the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled = false;
    	
    	switch (item.getItemId()) { 
    	case R.id.stop:
    		if (audioService != null) {
    			final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
    			
    			startService(intent);
	    	}
	    	
	    	handled = true;
	    	break;

    	case R.id.refresh:
			// Save the playlist position
			saveListPosition();
			
    		// The position is saved first, so populateList can put the list back after the
    		// expanded list arrives.
    		expandPlaylist();
    		
    		handled = true;
    		break;
    		
    	case R.id.share:
    		Intent shareIntent = buildShareIntent();
    		startActivity(shareIntent);
    		
    		handled = true;
    		break;
    		
    	case R.id.shuffle_mode_on:
    		setShuffleMode(ShuffleMode.SHUFFLE, null);
    		
    		break;

    	case R.id.shuffle_mode_off:
    		setShuffleMode(ShuffleMode.SEQUENTIAL, null);
    		
    		break;

    	case R.id.repeat_mode_off:
    		if (playlist != null) {
    			setRepeatMode(RepeatMode.OFF, null);
    			
    			handled = true;
    		}
    		
    		break;

    	case R.id.repeat_mode_single:
    		if (playlist != null) {
    			setRepeatMode(RepeatMode.ONE_TRACK, null);
    			
    			handled = true;
    		}
    		
    		break;

    	case R.id.repeat_mode_all:
    		if (playlist != null) {
    			setRepeatMode(RepeatMode.ALL_TRACKS, null);
    			
    			handled = true;
    		}
    		
    		break;

    	case R.id.goto_current_track:
    		// isPlayingPlaylist guarantees that audioService and playlist are set. The service's
    		// current index is checked against our list, and the offset is subtracted to get a
    		// list row; otherwise a no-current-track toast is shown.
    		if (isPlayingPlaylist() && playlist.isValidIndex(audioService.getPlaylist().getCurrentIndex())) {
    			getListView().setSelection(audioService.getPlaylist().getCurrentIndex() - playlistOffset);
    			handled = true;
    			break;
    		}
    		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	    		
    		handled = true;
    		
    		break;    		
    	}
    	
    	if (!handled) {
            if (ActionBarHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item)) {
            	handled = true;
            }
    	}
    	
    	return handled;
    }
    
    /**
     * True only when a service is bound, a playlist exists and it matches the service's list. It
     * gates display updates, broadcast handling and the routing of prev and next.
     */
    private boolean isPlayingPlaylist() {
    	return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }
    
    /**
     * Group ids name the action (6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share). Item
     * ids carry the list row, not the playlist index, and onContextItemSelected adds
     * playlistOffset back. Entries depend on the feature flags, and the ringtone entry also on
     * phone hardware.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, v, menuInfo);
    	
    	final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

    	final int position = info.position + playlistOffset;

    	if (playlist != null && playlist.isValidIndex(position)) {
	    	final AudioItem playlistItem = playlist.getItem(position);

			if (playlistItem != null) {
				menu.setHeaderTitle(playlistItem.getTitle());
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (ringtoneEnabled && hasPhoneHardware()) menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled) menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled) menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled) menu.add(4, info.position, 0, R.string.audio_context_menu_share);
    	}
    }
    
    /**
     * Decodes the group id as the action and the item id as the list row; row -1 and unknown
     * groups go to the superclass. The download groups use the bound cache service when present
     * and otherwise start it with an intent. Pause and stop act only when the row is the service's
     * current track; reset also rewinds the service then.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
    	boolean handled = true;
    	
    	int index = item.getItemId();
    	if (index != -1) {
        	index = playlistOffset + index;
	    	
	    	int groupId = item.getGroupId();
	    	
	    	Intent intent;
	    	switch (groupId) {
	    	case 1:
	    		if (ringtoneEnabled) setRingtone(index, RingtoneManager.TYPE_RINGTONE);
	    		break;
	    		
	    	case 2:
	    		if (notificationEnabled) setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
	    		break;
	    		
	    	case 3:
	    		if (alarmEnabled) setRingtone(index, RingtoneManager.TYPE_ALARM);
	    		break;
	    		
	    	case 4:
	    		if (shareEnabled) {
		    		intent = null;
		    		
		    		if (playlist != null) {
		    			AudioItem shareItem = playlist.getItem(index);
		    			if (shareItem != null) {
		    				// describeItem already returns wrapped text; this fallback only
		    				// applies when that text is empty.
		    				String title = describeItem(shareItem);
	
		    				if (title.length() == 0) title = getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, themeId));
		    				
		    	    		intent = new Intent(Intent.ACTION_SEND);
		    	    		intent.setType("text/plain");
		    	    		intent.putExtra(Intent.EXTRA_TEXT, title);	    					
		    			} else {
		    				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		    			}
		    		} else {
		    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    		}
		    		
		    		if (intent != null) startActivity(intent);	    		
	    		}
	    		
	    		break;
	    		
	    	case 6:
	    		if (playlist != null) {
	    			AudioItem infoItem = playlist.getItem(index);
					if (infoItem != null) {
						infoItem.getSource().isLiveStream();
						
						pendingItem = infoItem;
						
						// The progress dialog's onPrepareDialog starts the fetch for pendingItem.
						showDialog(3);
					}
	    		}
	    		
	    		break;	    		
	    		
	    	case 11:	    		
	    		if (playlist != null) {
	    			final AudioItem cacheItem = playlist.getItem(index);
	    			
	    			if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.getSource().isLiveStream()) {
	    				if (cacheService != null) {
	        				cacheService.downloadFile(cacheItem.getUri(), false, true);
	    				} else {
		    				intent = new Intent("com.BrideFen.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		    				intent.putExtra("com.BrideFen.extra.FROM_URI", cacheItem.getUri());
		    				intent.putExtra("com.BrideFen.extra.AUTOPLAY", true);
		    				
		    				startService(intent);
	    				}
	    			}
	    		}	    		
	    		
				break;

	    	case 12:	    		
	    		if (playlist != null) {
	    			final AudioItem cacheItem = playlist.getItem(index);
	    			
	    			if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.getSource().isLiveStream()) {
	    				if (cacheService != null) {
	        				cacheService.downloadFile(cacheItem.getUri(), false, false);
	    				} else {
		    				intent = new Intent("com.BrideFen.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		    				intent.putExtra("com.BrideFen.extra.FROM_URI", cacheItem.getUri());
		    				intent.putExtra("com.BrideFen.extra.AUTOPLAY", false);
		    				
		    				startService(intent);
	    				}
	    			}
	    		}	    		
	    		
				break;				
				
	    	case 13:	    		
	    		if (playlist != null && cacheService != null) {
	    			final AudioItem cacheItem = playlist.getItem(index);
	    			if (cacheItem != null) {
	    				cacheService.cancelDownload(cacheItem.getUri());
	    			}	    			
	    		}
	    		
	    		break;
	    		
	    	case 14:
	    		playTrack(index);
	    		break;
	    		
	    	case 15:
	    		playTrack(index);
	    		break;
	    		
	    	case 16:
	    		if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.refreshPlaylist();
					audioService.setAutoPlay(false);
					
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());					
					
					startService(intent);
	    		}
	    		
	    		break;
	    		
	    	case 17:
	    		if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.refreshPlaylist();
					audioService.setAutoPlay(false);
					
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					
					startService(intent);
	    		}
	    		
	    		break;
	    		
	    	case 18:
	    		if (audioService != null && playlist != null) {
	    			boolean changed;
	    			
		    		if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.refreshPlaylist();
						audioService.setAutoPlay(false);
						
						// Only the current track is rewound in the service. The stored cache
						// progress is set to 0 whenever a cache service is bound, and the list is
						// redrawn when anything changed.
						audioService.resetPosition();
						
						// Reset the item's progress
						if (cacheService != null) cacheService.setProgress(playlist.getTrackUri(index), 0);
						
						changed = true;
		    		} else if (cacheService != null) {
	    				cacheService.setProgress(playlist.getTrackUri(index), 0);	
	    				
	    				changed = true;
		    		} else {
		    			changed = false;
		    		}
		    		
		    		if (changed) {
		    			BaseAdapter adapter = (BaseAdapter) getListAdapter();
		    			if (adapter != null) adapter.notifyDataSetChanged();
		    		}
	    		}
	    		
	    		break;
	    		
	    	case 19:	    		
	    		if (playlist != null) {
	    			final AudioItem deleteItem = playlist.getItem(index);
	    			if (deleteItem != null) {
	    				if (cacheService != null) {
	        				cacheService.deleteCachedFile(deleteItem.getUri());
	    				} else {
		    				intent = new Intent("com.BrideFen.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
		    				intent.putExtra("com.BrideFen.extra.FROM_URI", deleteItem.getUri());
		    				
		    				startService(intent);
	    				}
	    			}
	    		}	    		
	    		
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
     * Creates dialog 0 from DialogFactory, dialog 2 as the track-info alert around a fresh
     * trackInfoView, and dialog 3 as an indeterminate progress dialog whose cancel aborts the
     * fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog = null;
    	
		switch (id) {
		case 0:
			dialog = DialogFactory.create(this);
			
			break;
			
		// Track info
		case 2:
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			
			dialog = builder
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int whichButton) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						showingTrackInfo = false;
					}	
				})				
				.create()
				;
			break;
			
		// Progress while track info is fetched
		case 3:
			dialog = new ProgressDialog(this);			
			
			final ProgressDialog infoProgress = (ProgressDialog) dialog;
			infoProgress.setMessage(getString(R.string.getting_track_info));
			infoProgress.setIndeterminate(true);
			
			// Cancel only acts while a fetch task exists. removeDialog makes the next
			// showDialog(3) build a new dialog.
			infoProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						
						pendingItem = null;
						
						removeDialog(3);
					}
				}
			});					
			
			break;
			
		default:
			dialog = super.onCreateDialog(id);
		}
		
		return dialog;
	}	
	
	/**
	 * Runs on each showDialog. For id 2 it fills the five sections from the track fields. For id 3
	 * it starts the fetch for pendingItem: Shoutcast status for live streams, asset metadata for
	 * asset items, and remote metadata otherwise. Each callback closes the progress dialog, fills
	 * the fields and shows dialog 2.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == 2) {			
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					boolean containsText;
					
					TextView textView;
					TextView infoView;
					View heading;
					View line;					
					
					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						if (trackTitle != null && trackTitle.length() > 0) {
							textView.setText(trackTitle);
						} else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}
					
					// Each section below shows its heading, rule and text together, or hides all
					// three.
					heading = trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					infoView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					containsText = (trackArtist != null && trackArtist.length() > 0);
					if (containsText) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (infoView != null) {
							infoView.setText(trackArtist);
							
							infoView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (infoView != null) infoView.setVisibility(View.GONE);
					}
					
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					infoView = (TextView) trackInfoView.findViewById(R.id.album_text);
					containsText = (trackAlbum != null && trackAlbum.length() > 0);
					if (containsText) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (infoView != null) {
							infoView.setText(trackAlbum);
							
							infoView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (infoView != null) infoView.setVisibility(View.GONE);
					}
					
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					infoView = (TextView) trackInfoView.findViewById(R.id.year_text);
					containsText = (trackYear != null && trackYear.length() > 0);
					if (containsText) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (infoView != null) {
							infoView.setText(trackYear);
							
							infoView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (infoView != null) infoView.setVisibility(View.GONE);
					}
					
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					infoView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					containsText = (trackShoutcast != null && trackShoutcast.length() > 0);
					if (containsText) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (infoView != null) {
							infoView.setText(trackShoutcast);
							
							infoView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (infoView != null) infoView.setVisibility(View.GONE);
					}
					
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					infoView = (TextView) trackInfoView.findViewById(R.id.description_text);
					containsText = (trackDescription != null && trackDescription.length() > 0);
					if (containsText) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (infoView != null) {
							infoView.setText(trackDescription);
							
							infoView.setVisibility(View.VISIBLE);
							
							// The scroll is posted because the view has not been laid out yet. It
							// is reapplied only when a description is present.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, scrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (infoView != null) infoView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Captured in a final local, so the callbacks keep the item after pendingItem is
			// cleared.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.getSource().isLiveStream()) {
					pendingItem = item;
					
					final ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new ShoutcastInfoTask.LocalTrackInfoCallback() {
						@Override
						public final void onResult(ShoutcastInfo info) {
							removeDialog(3);
							
							pendingItem = null;
							
							// empty() is compared by reference, so only that exact instance counts
							// as no data.
							if (info != null && info != ShoutcastInfo.empty()) {
								final String newline = System.getProperty("line.separator");
								
								if (info.getSongTitle().length() > 0) {
									// The song title goes under the station title after a blank
									// line, giving station, newline, newline, song; with no song
									// title only the station title is used.
									trackTitle = item.getTitle() + newline + newline + info.getSongTitle();
								} else {
									trackTitle = item.getTitle();
								}
								
								// Status 0 reads as offline and any other value as online. The
								// lines after it add listeners, peak, max and bitrate, each ending
								// in the line separator except the last.
								trackShoutcast = (info.getStatus() != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline;
								
								trackShoutcast += getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getUniqueListeners()) + newline;								
								trackShoutcast += getString(R.string.metadata_peak_listeners, info.getPeakListeners()) + newline;
								trackShoutcast += getString(R.string.metadata_max_listeners, info.getMaxListeners()) + newline ;
								
								trackShoutcast += getString(R.string.metadata_bitrate, info.getBitrate());									
							} else {
								trackTitle = item.getTitle();
								
								trackShoutcast = "";
							}
							
							trackArtist = "";
							trackAlbum = "";
							trackYear = "";
							trackDescription = item.getDescription();
							
							scrollY = 0;
							showingTrackInfo = true;
							
							trackInfoTask = null;
							
							showDialog(2);
						}
					});
					
					// Stored so that cancelling the progress dialog can cancel the task.
					trackInfoTask = shoutcastTask;
					shoutcastTask.execute(item.getUri());					
				} else {
					pendingItem = item;
					
					final MetadataListener listener = new MetadataListener() {
						@Override
						public final void onMetadata(TrackMetadata metadata) {
							removeDialog(3);
							
							pendingItem = null;
							
							trackTitle = item.getTitle();
							
							if (metadata != null) {
								trackArtist = metadata.getArtist();
								trackAlbum = metadata.getAlbum();
								trackYear = metadata.getYear();								
							} else {
								trackArtist = "";
								trackAlbum = "";
								trackYear = "";								
							}
							
							trackShoutcast = "";
							
							trackDescription = item.getDescription();
							
							scrollY = 0;
							showingTrackInfo = true;
							
							trackInfoTask = null;
							
							showDialog(2);
						}
					};						
					
					if (item.isAsset()) {
						final AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
						
						trackInfoTask = assetTask;
						
						try {
							String URI = item.getUri();
							
							// Asset paths are relative to the playlist folder when one is set:
							// folder radio and URI a.mp3 open radio/a.mp3.
							String folder = playlist != null ? playlist.getFolder() : null;
							if (folder != null && !"".equals(folder)) {
								URI = folder + "/" + URI;
							}
							
							assetTask.execute(getAssets().openFd(URI));
						} catch (IOException e) {
							// If the asset cannot be opened, the dialog still appears with the
							// title and description only. The steps are posted because this code
							// runs inside onPrepareDialog.
							e.printStackTrace();
							
							trackInfoTask = null;
							pendingItem = null;
							
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
										
										pendingItem = null;
										
										trackInfoTask = null;
										
										trackTitle = item.getTitle();
										
										trackArtist = "";
										trackAlbum = "";
										trackYear = "";
										
										trackShoutcast = "";
										
										trackDescription = item.getDescription();
										
										scrollY = 0;
										showingTrackInfo = true;
										
										showDialog(2);
									}						
								});
							}					
						}
					} else {
						final RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);					
						
						trackInfoTask = remoteTask;
						
						remoteTask.execute(item.getUri());
					}
				}
			} else {
				// With no item, the progress dialog is closed after this call returns and a toast
				// is shown.
				if (uiHandler != null) {
					uiHandler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);

							Toast.makeText(Radio127999.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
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
     * Reports a phone when the telephony service is missing or reports any phone type other than
     * none.
     */
    private boolean hasPhoneHardware() {
		TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		return (telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    
    /**
     * Hands the item, its folder and the ringtone type to SetRingtoneService after checks in this
     * order: external storage is mounted, a playlist exists, the index is valid, the item is not a
     * live stream, and phone hardware exists for the ringtone type. Each failing check shows a
     * toast instead.
     */
    private void setRingtone(int index, int ringtoneType) {		
    	// Don't set if no external storage
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				final AudioItem playlistItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (playlistItem != null) {
					if (playlistItem.getSource().isLiveStream()) {
						final String toastFormat = getString(R.string.unable_to_set_live_stream, getRingtoneLabel(ringtoneType));
						
						Toast.makeText(this, toastFormat, Toast.LENGTH_LONG).show();
					} else if (!hasPhoneHardware() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						final Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.BrideFen.SetRingtoneService.AUDIO_ITEM", playlistItem);
						intent.putExtra("com.BrideFen.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("com.BrideFen.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
    	} else {
			final String toastFormat = getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(ringtoneType));
			
			Toast.makeText(this, toastFormat, Toast.LENGTH_LONG).show();
    	}
    }   
    
    /**
     * Maps the three RingtoneManager types to labels for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneLabel(int ringtoneType) {
    	String ringtoneLabel;
    	
    	switch (ringtoneType) {
    	case RingtoneManager.TYPE_RINGTONE:
    		ringtoneLabel = getString(R.string.ringtone);
    	
    		break;
    		
    	case RingtoneManager.TYPE_NOTIFICATION:
    		ringtoneLabel = getString(R.string.notification_sound);
    	
    		break;    		
    		
    	case RingtoneManager.TYPE_ALARM:
    		ringtoneLabel = getString(R.string.alarm_sound);
    	
    		break;
    
    	default:
    		throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    	}
    	
    	return ringtoneLabel;
    }
    
    /**
     * Builds a plain-text share intent. While the service is active, it uses the now-playing text
     * (unless it is empty or the no_track string) plus the current item's URI when shareable.
     * Otherwise it uses the playlist's current item via describeItem, and if the text is still
     * empty, the app title.
     */
    private Intent buildShareIntent() {
    	String title = "";
    	
    	if (audioService != null && audioService.isActive()) {		
			String trackName = audioService.getNowPlayingText();
		
			if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
				title = getString(R.string.listening_to, trackName);						
			}
			
			final AudioItem trackInfo = audioService.getCurrentItem();
			if (trackInfo != null && trackInfo.isUriShareable()) {
				// The share text and the URI are joined with a single space; a URI alone is used
				// without one.
				if (title.length() > 0) title += " ";
				title += trackInfo.getUri();
			}
    	} else if (playlist != null && playlist.getCurrentIndex() != -1) {
    		title = describeItem(playlist.getCurrentItem());
    	}
			
		if (title.length() == 0) title = getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, themeId));
		
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, title);
		
		return shareIntent;
    }
    
    /**
     * Formats the title, then artist and album details in parentheses joined by commas, then the
     * URI when shareable, and wraps the result in the listening_to string. Example: title Song,
     * album B and no artist give Song (B). With no title the URI alone is used, and a null item
     * gives an empty description.
     */
    private String describeItem(AudioItem item) {
    	String description = "";
    	
    	if (item != null) {
	    	description = item.getTitle();
			if (description != null && description.length() > 0) {
				final String artist = item.getArtist();
				final String album = item.getAlbum();
				final String composer = item.getArtist();
				
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasComposer = composer != null && composer.length() > 0;
				
				if (hasArtist || hasAlbum || hasComposer) {
					description += " (";
					
					if (hasArtist) {
						description += artist;
						
						if (hasAlbum) description += ", " + album;
						if (hasComposer) description += ", " + composer;
					} else if (hasAlbum) {
						description += album;
						
						if (hasComposer) description += ", " + composer;
					} else if (hasComposer) {
						description += composer;
					}		
					
					description += ")";
				}
				
				if (item.isUriShareable()) {				
					if (description.length() > 0) description += " ";
					description += item.getUri();
				}
			} else {
				description = item.getUri();
				if (description == null || description.length() <= 0) description = "";
			}
    	}
    	
		String title = getString(R.string.listening_to, description);
		
		return title;
	}
    
	/**
	 * Play pushes the playlist and starts at its current index (0 without a playlist); pause and
	 * stop just send intents. Prev and next go to the service only when it plays this list;
	 * otherwise they move our own cursor and redraw the list. Shuffle toggles, and repeat cycles
	 * OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the stored REPEAT_MODE.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();

			if (id == R.id.play) {
            	if (audioService != null) {
					audioService.setPlaylist(playlist);
	            	audioService.refreshPlaylist();
	            	
	            	final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	            	intent.putExtra("com.BrideFen.extra.TRACK_INDEX", playlist != null ?  playlist.getCurrentIndex() : 0);
	            	intent.putExtra("com.BrideFen.extra.PLAYER_TYPE", 3);

	            	startService(intent);
            	}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();					
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

					startService(intent);
				} else if (playlist != null) {
					playlist.advance(AdvanceReason.MANUAL);
					
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();					
				}
			} else if (id == R.id.indicator_shuffle_box) {
				if (getPlaybackOrder() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				final SharedPreferences repeatPreferences = getSharedPreferences("com.BrideFen.AudioActivity", MODE_PRIVATE);
				// A missing preference defaults to OFF, so the first tap turns on single-track
				// repeat.
				switch (RepeatMode.valueOf(repeatPreferences.getString("REPEAT_MODE", RepeatMode.OFF.name()))) {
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
			}
		}
	}	
	
	/**
	 * If the menu item is not there yet, the request is remembered in progressPending and replayed
	 * by onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}		
	}
	
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) refreshMenuItem.setActionView(null);
		progressPending = false;
	}

	/**
	 * Only acts when the service plays this list. When the service is active, it sets the title if
	 * titleView was cleared, shows the position and starts the once-a-second updater while
	 * playing; an inactive service shows 0:00.
	 */
	private void refreshPlaybackState() {
		if (audioService != null && isPlayingPlaylist()) {		
			if (audioService.isActive()) {
				if (titleView == null) setTrackTitle(audioService.getNowPlayingText());

				final int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");				
				}
				
				if (audioService.isPlaying() && timeView != null) timeView.postDelayed(progressUpdater, 1000);
			} else {
				setTimeText("0:00");
			}
			
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}	
	
	/**
	 * Sends the manager a load request with the file name and maxAge in milliseconds; the answer
	 * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge) {
    	final Intent intent = new Intent("com.BrideFen.Radio127999.PlaylistManager.action.LOAD", null, this, Radio127999_PlaylistManager.class);
    	
    	intent.putExtra("com.BrideFen.PlaylistManager.extra.FILENAME", "Radio127999_playlist.json");
    	intent.putExtra("com.BrideFen.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    		
    	startService(intent);
	}
	
	/**
	 * The list is placed on the manager's static holder before the intent starts, since the save
	 * request carries only the file name.
	 */
	private void savePlaylist() {
    	final Intent intent = new Intent("com.BrideFen.Radio127999.PlaylistManager.action.SAVE", null, this, Radio127999_PlaylistManager.class);		   	

    	intent.putExtra("com.BrideFen.PlaylistManager.extra.FILENAME", "Radio127999_playlist.json");
    		
    	// Make sure the playlist data is up to date for saving
    	Radio127999_PlaylistManager.setCurrentPlaylist(playlist);
		
    	startService(intent);
	}	
	
	/**
	 * Pause shows only while playing this activity's list; otherwise play shows. Each button is
	 * looked up while still null.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		final boolean showPause = isPlaying && isPlayingPlaylist();
		
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) { 
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) { 
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}	
	
	/**
	 * One Toast is reused, so quick repeated toggles replace its text instead of queueing new
	 * toasts.
	 */
	private void showToast(String toastString) {
		if (toastString != null && toastString.length() > 0) {
			if (statusToast == null) statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			
			if (statusToast != null) {
				statusToast.setText(toastString);
				statusToast.show();
			}
		}
	}	
	
	private void setTimeText(String text) {
		if (timeView == null) timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) timeView.setText(text);
	}
	
	private void setTrackTitle(String text) {
		statusText = text;
		
		if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) titleView.setText(text);
	}

	/**
	 * Ignores every broadcast unless the service is playing this activity's playlist. State
	 * changes update the buttons, time, blinker and title, then redraw the list. Position changes
	 * update the time and seek bar, and text changes and errors set the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (isPlayingPlaylist()) {
				if ("com.BrideFen.broadcast.STATE_CHANGED".equals(action)) {
					PlaybackState state;
					
					String stateName = intent.getStringExtra("com.BrideFen.extra.STATE");
					intent.getIntExtra("com.BrideFen.extra.PLAYER_TYPE", 0);
					
					// The STATE extra must be a PlaybackState name; an unknown name makes valueOf
					// throw IllegalArgumentException.
					state = PlaybackState.valueOf(stateName);
					
					switch (state) {
					case Stopped:
						if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
						
						if (seekBar != null) seekBar.setProgress(0);
						
						setTimeText("0:00");
						
						updatePlayPauseButtons(false);
						
						if (blinker != null && timeView != null) { 
							blinker.stop();
							timeView.setVisibility(View.VISIBLE);
						}
						
						// On stop, the title is blanked unless it is already the no_track text or
						// was never set.
						if (statusText == null || statusText.equals(getString(R.string.no_track))) {					
						} else {
							setTrackTitle("");
						}

						break;
						
					case Preparing:
						// Change the track title while we prepare
						if (audioService != null) setTrackTitle(audioService.getNowPlayingText());						
						
						updatePlayPauseButtons(true);
						
						if (blinker != null && timeView != null) {
							blinker.stop();
							timeView.setVisibility(View.VISIBLE);							
						}						
						
						if (seekBar != null) seekBar.setProgress(0);
						
						setTimeText("0:00");
						
						break;
						
					case Playing:
						refreshPlaybackState();
						
						updatePlayPauseButtons(true);
						
						if (blinker != null && timeView != null) { 
							blinker.stop(); 
							timeView.setVisibility(View.VISIBLE);
						}						
						
						break;
						
					case Paused:
						updatePlayPauseButtons(false);
						
						// Starts the time blinking; the playing, preparing and stopped cases stop
						// it and force the time visible.
						if (blinker != null) blinker.start();						
						
						break;
						
					default:
						break;
					}
					
					// Update the current list item
					BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
					if (listAdapter != null) listAdapter.notifyDataSetChanged();
				} else if ("com.BrideFen.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						final int position = intent.getIntExtra("com.BrideFen.extra.SEEK_POSITION", 0);
						
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						final int position = intent.getIntExtra("com.BrideFen.extra.SEEK_POSITION", 0);
						
						setTimeText(TimeFormatter.format(position));
					}					
				} else if ("com.BrideFen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.BrideFen.extra.NOW_PLAYING_TEXT");
					
					// Empty text becomes no_track. While stopped, real text is blanked unless the
					// title is unset or already no_track, matching the Stopped case.
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
						if (statusText == null || statusText.equals(getString(R.string.no_track))) {					
						} else {
							text = "";
						}
					}
					
					setTrackTitle(text);
				} else if ("com.BrideFen.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.BrideFen.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.BrideFen.extra.ERROR_MESSAGE");
					if (message != null) setTrackTitle(message);
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		Radio127999 activity;
		
		@Override
		public void onReceive(Context context, Intent intent) {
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
     * Applies the manager's results. LOADED and EXPANDED install the manager's list with repeat
     * off and the saved shuffle order, sync it with the service and show it; LOADED also saves it
     * back. NOT_LOADED starts an expand, and an ERROR with ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.BrideFen.Radio127999.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, since it compares the service's list with
				// the old one; a service with no list counts as the same.
				boolean sameAsService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				
				RepeatMode repeatMode = RepeatMode.OFF;				
				ShuffleMode order = getPlaybackOrder();				
				
				Playlist newList = Radio127999_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					
					playlist.setRepeatMode(repeatMode);
					playlist.setShuffleMode(order);
					
					syncWithService(playlist);
					
					populateList(getListView());	
					
					savePlaylist();
					
					// audioService is non-null here, because sameAsService requires it.
					if (sameAsService) {
						audioService.setPlaylist(playlist);
						audioService.refreshPlaylist();
					}
					
					// Refresh the player display
					refreshPlaybackState();
					
					if (audioService != null && isPlayingPlaylist() && audioService.getState() == PlaybackState.Paused) {
						// Start the indicator for during paused state 
						if (blinker != null) blinker.start();							
					}					
				}			
			} else if ("com.BrideFen.Radio127999.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
    			expandPlaylist();
			} else if ("com.BrideFen.Radio127999.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean sameAsService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				
				RepeatMode repeatMode = RepeatMode.OFF;				
				ShuffleMode order = getPlaybackOrder();				
				
				Playlist newList = Radio127999_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					
					playlist.setRepeatMode(repeatMode);
					playlist.setShuffleMode(order);
					
					syncWithService(playlist);
					
					populateList(getListView());	
					
					if (sameAsService) {
						audioService.setPlaylist(playlist);
						audioService.refreshPlaylist();
					}
				}			
		
				// Hide progress whether we have a playlist or not
				hideRefreshProgress();
			} else if ("com.BrideFen.Radio127999.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				
			} else if ("com.BrideFen.Radio127999.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusString = intent.getStringExtra("com.BrideFen.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws if the status string is not a PlaylistStatus name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
				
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
    
    /**
     * Reconciles the cache entry of every playlist item in the background. A downloaded entry
     * loses its flag unless caching is on and the file exists. With a service, queued items are
     * downloaded when auto-download is on, PLAYING or STREAMING entries other than the current
     * track become STOPPED, and the current track gets STREAMING, PLAYING or PAUSED. It returns
     * whether any entry changed, so onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {
    	/**
    	 * Must be set before execute, since every step reads the playlist and services through it.
    	 */
    	Radio127999 activity;
    	
    	@Override
    	protected final Boolean doInBackground(Object... parms) {
    		boolean changed = false;

    		if (activity.playlist != null && activity.cacheService != null) {
    			boolean keepFiles = CacheSettings.isCacheEnabled();
    			boolean autoDownload = CacheSettings.isAutoDownloadEnabled();    				
    			
        		// Assign UI state for each track
        		boolean isPlayingSource;
        		AudioItem trackInfo;
        		if (activity.audioService != null) {
            		isPlayingSource = activity.playlist.matches(activity.audioService.getPlaylist());
            		// When another list is playing, trackInfo is a placeholder and isPlayingSource
            		// is false, so no item is treated as the current track.
            		trackInfo = isPlayingSource ? activity.audioService.getCurrentItem() : AudioItem.empty();

	    			// Assemble state
	    			int count = activity.playlist.size();					
	        		// Checks isCancelled on each item, so the cancel in onStop ends the walk
	        		// early.
	        		for (int position = 0; position < count && !isCancelled(); position++) {
		    			AudioItem item = activity.playlist.getItem(position);
		    			if (item != null) {
		    				String URI = item.getUri();
		    				boolean playing = item.isSameAs(trackInfo);
		    				
	    					if (activity.cacheService.hasItem(URI)) {
	    						CacheItem cacheItem = activity.cacheService.getItem(URI);
	    						
	    						// Clean the cache if the stored file is not kept
	    						if (cacheItem.isDownloaded()) {
	    	    					boolean hasFile = false;
	    	    					
	    	    					if (keepFiles) {
	    	    						// With caching off, hasFile stays false, so every
	    	    						// downloaded entry is reset.
	    	    						hasFile = activity.cacheService != null && URI != null && URI.length() > 0 && new File(activity.cacheService.getFilePath(URI)).exists();
	    	    					}   	    					
	    	    					
	    	    					if (!hasFile) {
	    	    						activity.cacheService.setDownloaded(URI, false);
	    	    						
	    	    						changed = true;
	    	    					}
	    						}

	    						CacheState cacheState = cacheItem.getState();
	    						
	    						// Handle downloads
    							if (autoDownload && cacheState == CacheState.QUEUED) {
    								// Start any queued downloads if we're caching
    								if (item.isDownloadable() && !item.getSource().isLiveStream()) activity.cacheService.downloadFile(item.getUri(), false, false);
    							} else {
    								// We won't start any more downloads, but note those we've interrupted
    								if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
    									// Entries left PLAYING or STREAMING that are not the
    									// service's current track on this list are marked STOPPED.
    									if (!isPlayingSource || !playing) {
    										activity.cacheService.setStatus(URI, CacheState.STOPPED);
    										
    										changed = true;
    									}
    								}
    							}
	    					}
	    					
	    					// Handle playing tracks
	    					if (isPlayingSource && playing) {
	    						// Streaming or local playback decides between STREAMING and
	    						// PLAYING. A paused service gives PAUSED, and other states leave
	    						// the entry as it is.
	    						if (activity.audioService.isPlaying()) {
	        						// Change to playing for the current track
	        						if (activity.audioService.isStreaming()) {
	        							activity.cacheService.setStatus(URI, CacheState.STREAMING);
	        							
	        							changed = true;	
	        						} else {
	        							activity.cacheService.setStatus(URI, CacheState.PLAYING);
	        							
	        							changed = true;
	        						}
	        					} else if (activity.audioService.isPaused()) {
	    	    					activity.cacheService.setStatus(URI, CacheState.PAUSED);	    	    					
	    	    					
	    	    					changed = true;
	        					}
	    					}
		    			}        		    		
	        		}        			
        		} else {
        			// Without a bound audio service, only the downloaded-file cleanup runs.
        			int count = activity.playlist.size();					
	        		for (int position = 0; position < count && !isCancelled(); position++) {
		    			AudioItem item = activity.playlist.getItem(position);
		    			if (item != null) {
		    				String URI = item.getUri();
	    					if (activity.cacheService.hasItem(URI)) {
	    						CacheItem cacheItem = activity.cacheService.getItem(URI);
	    						
	    						// Clean the cache if the stored file is not kept
	    						if (cacheItem.isDownloaded()) {
	    	    					boolean hasFile = false;
	    	    					
	    	    					if (keepFiles) {
	    	    						hasFile = activity.cacheService != null && URI != null && URI.length() > 0 && new File(activity.cacheService.getFilePath(URI)).exists();
	    	    					}   	    					
	    	    					
	    	    					if (!hasFile) {
	    	    						activity.cacheService.setDownloaded(URI, false);
	    	    						
	    	    						changed = true;
	    	    					}
	    						}
	    					}
		    			}        		    		
	        		}        			
        		}
    		}
    		
    		return new Boolean(changed);
    	}
    	
    	@Override
    	protected final void onPostExecute(Object result) {
    		final Boolean changed = (Boolean) result;
    		
    		// Skips the redraw when the task was cancelled or nothing changed.
    		if (!isCancelled() && changed) {
    			BaseAdapter listAdapter = (BaseAdapter) activity.getListAdapter();
    			if (listAdapter != null) listAdapter.notifyDataSetChanged();
    		}
    	}
    	
    	@Override
    	protected final void onCancelled() {
    	}    	
    }	
}
