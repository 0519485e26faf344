/*
 * Shows a radio playlist as a list and drives playback through a bound AudioService, mirroring its
 * state in a track title, a time label, play/pause buttons and a time label that blinks while
 * paused. The playlist is either built directly from resource arrays or, when it is expandable,
 * obtained from Radio127955_PlaylistManager, which loads, expands and saves it in the background
 * and reports back through broadcasts handled by PlaylistManagerReceiver. The service binding and
 * the three broadcast receivers are set up in onStart and released in onStop, so every path that
 * touches audioService has to cope with it being null. Track-info dialogs fetch metadata
 * asynchronously and keep their results in fields that are saved and restored across recreation.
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

import com.BrideFen.AudioService.PlaybackState;
import com.BrideFen.CacheItem.CacheState;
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
 * Implements View.OnClickListener so the transport buttons from the inflated control layout report
 * to onClick, which routes each click by view id.
 */
public class Radio127955 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Ids passed to showDialog. The waiting dialog starts the metadata fetch when it is prepared,
	 * and its callbacks then show the track-info dialog filled from the trackInfo fields.
	 */
	private static final int DIALOG_CELLULAR_USAGE = 0;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_WAITING_TRACK_INFO = 3;

	/**
	 * Context-menu group ids. onCreateContextMenu stores one of these as the group and the list
	 * position as the item id, and onContextItemSelected switches on the group and rebuilds the
	 * playlist index from the item id. Only track info, ringtone, notification, alarm and share
	 * entries are added by this class.
	 */
	private static final int AUDIO_CONTEXT_RINGTONE = 1;
	private static final int AUDIO_CONTEXT_NOTIFICATION_SOUND = 2;
	private static final int AUDIO_CONTEXT_ALARM_SOUND = 3;
	private static final int AUDIO_CONTEXT_SHARE = 4;
	private static final int AUDIO_CONTEXT_TRACK_INFO = 6;
	private static final int AUDIO_CONTEXT_DOWNLOAD_AND_PLAY = 11;
	private static final int AUDIO_CONTEXT_QUEUE_FOR_DOWNLOAD = 12;
	private static final int AUDIO_CONTEXT_STOP = 13;
	private static final int AUDIO_CONTEXT_PLAY_LOCAL = 14;
	private static final int AUDIO_CONTEXT_PLAY_TRACK = 15;
	private static final int AUDIO_CONTEXT_PAUSE_TRACK = 16;
	private static final int AUDIO_CONTEXT_STOP_TRACK = 17;
	private static final int AUDIO_CONTEXT_PLAY = 18;
	private static final int AUDIO_CONTEXT_DELETE_LOCAL = 19;

	private static boolean sEnabled = true;
	
	/**
	 * Shared by every instance of the activity; onCreate asks it for the theme resource registered
	 * under "list" when it configures the action bar.
	 */
	private static ActionBarHelper.ThemeResolver themeResolver = new ActionBarHelper.ThemeResolver();
	/**
	 * -1 means the theme id has not been resolved yet. onCreate fills it once, and it is later
	 * reused by refreshTheme in onStart and for the app title in share text.
	 */
	int actionBarTheme = -1;
	
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType sourceType = PlayerType.STREAM;
	/**
	 * Created lazily by showToast and reused, so a new message replaces the text of the current
	 * toast instead of queuing another one.
	 */
	private Toast toast = null;
	private AudioService audioService = null;
	/**
	 * audioBinding is set when bindService is requested and audioBound when the connection
	 * arrives. onStart checks both so a second bind is not issued while one is pending, and onStop
	 * clears both after unbinding.
	 */
	private boolean audioBound = false;
	private boolean audioBinding = false;
	private Playlist playlist = null;
	/**
	 * Added to list positions to get playlist indices and subtracted when scrolling to the playing
	 * track. Nothing in this class changes it from 0, so list positions and playlist indices
	 * coincide.
	 */
	private int playlistOffset = 0;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioCacheService cacheService = null;
	private boolean cacheBound = false;
	private CacheSession cacheSession = null;
	private CacheCheckTask cacheCheckTask = null;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * List scroll state captured in onSaveInstanceState or restored in onRestoreInstanceState;
	 * onResume applies it once and then clears it.
	 */
	private Parcelable listState;
	/**
	 * True only for a creation without saved state. Whichever of onServiceConnected or
	 * updateListView first sees both a playlist and a bound service may start track 0 and then
	 * clears it, so rotations do not restart playback.
	 */
	private boolean firstStart;
	private boolean retainingInstance;
	/**
	 * Records a request to show the refresh spinner made before the options menu existed;
	 * onCreateOptionsMenu honours it once refreshMenuItem has been found.
	 */
	private boolean startProgressWhenActionReady = false;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
	 * expandable and saved across recreation.
	 */
	private boolean needRefreshAction = false;
	private MenuItem refreshMenuItem = null;
	private SeekBar seekBar = null;
	private TextView currentTimeView = null;
	private ImageView albumArtView = null;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
	 * the bundle and compared with the no_track string to decide whether a stop should blank the
	 * title.
	 */
	private String statusText = null;
	private ImageButton playButton = null;
	private ImageButton pauseButton = null;
	private ImageButton stopButton = null;
	private TextView trackTitleView = null;
	/**
	 * When true the playlist comes from the playlist manager instead of the resource arrays,
	 * onStop saves it through the manager, and onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable = false;
	/**
	 * Capability flags that gate context-menu entries and their handlers. None of them is
	 * reassigned in this class, so only the share entry is offered.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotificationSound = false;
	private boolean canSetAlarmSound = false;
	private boolean canShareTrack = true;
	/**
	 * When false, onCreateOptionsMenu removes the share action; this class never sets it to true.
	 */
	private boolean showShareAction = false;
	
	/**
	 * State of the track-info dialog, package-visible so the metadata callbacks can write it. It
	 * is saved to the bundle and read back in onCreate so the dialog can be reshown with the same
	 * text and scroll position.
	 */
	boolean showingTrackInfo = false;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
    /**
     * Metadata task currently running for the waiting dialog; cancelled when that dialog is
     * cancelled or the activity is destroyed, and cleared by each result callback.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose metadata is being fetched. A non-null value means the waiting dialog is up; it is
     * saved as GettingTrackInfo so a recreated activity can restart the fetch.
     */
    AudioItem pendingTrackItem;
	/**
	 * Inflated in onCreateDialog; onPrepareDialog fills its fields and onSaveInstanceState reads
	 * its scroll position.
	 */
	View trackInfoView;

    /**
     * Visibility the next blink tick applies to the time label; flipped after each tick.
     */
    private boolean blinkVisible = false;
    
	/**
	 * Main-thread handler used to post dialog changes so they run after onPrepareDialog has
	 * returned.
	 */
	private final Handler handler = new Handler();
    /**
     * Display rotation read once in onCreate; stays -1 if no default display is returned.
     */
    private int displayRotation = -1;

    /**
     * Reconciles the activity's playlist with the service's when the binding completes, and on a
     * first start may begin playback.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).getService();
            audioBound = true;
            // Runs before reconciliation, so it only updates the UI if the service is already on a
            // playlist matching ours.
            updateNowPlaying();
            
            if (audioService != null) {
            	// A service that is already paused on our playlist sends no new state broadcast at
            	// connection time, so the blinker is started here to show the paused state.
            	if (isCurrentPlaylistActive()) {
	            	if (audioService.getState() == PlaybackState.Paused) {
		                if (blinker != null) {
		                    blinker.start();
		                }
            		}
            	}
            }
            
            if (playlist != null) {
				if (audioService != null) {
	            	Playlist sPlaylist = audioService.getPlaylist();
	            	// The service has nothing to play, so it receives our playlist with auto-play
	            	// off; the actual start, if any, comes from the firstStart check below.
	            	if ((sPlaylist == null) || (sPlaylist.size() == 0)) {
	            		// The service doesn't have a playlist, so copy over our playlist
	            		audioService.setPlaylist(playlist);
	            		audioService.refreshPlaylist();
	            		audioService.setAutoPlay(false);
	            	} else {
	            		// The audio service is already running - use the existing playlist
	            		if (playlist.isSameAs(sPlaylist)) {
	            			playlist = sPlaylist;
		            		audioService.refreshPlaylist();
		            		audioService.setAutoPlay(false);
		                    PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
		                    if (adapter != null) {
		                    	adapter.setPlaylist(sPlaylist);
		                    }
	            		}
	            	}
	            	
	            	// Auto-start rule: play track 0 only if the service is stopped, or paused on a
	            	// playlist that does not match ours. A service already playing anything, or
	            	// paused on our playlist, is left alone.
	            	if (firstStart) {
	            		// If we've never started this activity before, start playing the playlist
	            		// when the service is stopped, or paused on some other playlist
	            		if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(sPlaylist))) {
	            			playTrack(0);
	            		}
	            		// Cleared regardless of the outcome so reconnecting later never restarts
	            		// playback.
	            		firstStart = false;
	            	}
				}
            }
        }
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            audioBound = false;
        }
    };
    
    /**
     * Holds the cache service once connected. On connect it selects this activity's cache data
     * file; on disconnect the cache session is dropped.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
            cacheBound = true;
            cacheService.selectFile("Radio127955_cache.dat");
        }
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Each tick applies blinkVisible and then flips it: starting false, the first tick hides the
     * label, the second shows it, and so on until blinker.stop is called.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public void run() {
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
     * Reads the service position, shows it as text and, when a seek bar exists, as progress. It
     * reposts itself one second later only while the service is playing, so the chain ends by
     * itself on pause or stop and is restarted by updateNowPlaying.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
            	if (seekBar != null) {
                    int timeInMillisecs = audioService.getPosition();
                    // -1 means the service has no position; the label shows 0:00 and the seek bar
                    // receives the -1 as it is.
                    if (timeInMillisecs != -1) {
                        seekBar.setProgress(timeInMillisecs);
	                    String posString = TimeFormatter.format(timeInMillisecs);
	                    setTimeText(posString);
                    } else {
                        seekBar.setProgress(timeInMillisecs);
	                    String posString = "0:00"; 
	                    setTimeText(posString);
                    }
                    if (audioService.isPlaying()) {
                        // The next tick is queued on the seek bar when there is one, otherwise on
                        // the time label.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
            	} else {
            		int timeInMillisecs = audioService.getPosition();
                    if (timeInMillisecs != -1) {
	                    String posString = TimeFormatter.format(timeInMillisecs);
	                    setTimeText(posString);
                    } else {
	                    String posString = "0:00"; 
	                    setTimeText(posString);
                    }
                    if (audioService.isPlaying()) {
                    	currentTimeView.postDelayed(progressUpdater, 1000);
                    }
            	}
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        
        // The controls are inflated into the music_controls stub; if inflation yields no view the
        // stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
	    if (stub != null) {
	    	stub.setLayoutResource(R.layout.radio_controls);
	    	// With View.NO_ID the inflated controls keep the id from their own layout.
	    	stub.setInflatedId(View.NO_ID);
	    	View track = stub.inflate();
		    if (track == null) {
		    	stub.setVisibility(ViewStub.GONE);    		
		    } else {
		    	TextView trackTitle = (TextView) track.findViewById(R.id.track_title);
		        if (trackTitle != null) {
		        	try {
		        		// The fixed grey title colour is applied only if ColorParser accepts it; a
		        		// parse failure is ignored and the layout's colour stays.
		        		trackTitle.setTextColor(ColorParser.parse("#bebebe"));
		        	} catch (IllegalArgumentException ex) {
		        	}
		        }
		    }
	    }
	    // Buttons found here are cached in the fields and wired to onClick; updatePlayPauseButtons
	    // looks them up again if they are still null.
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

	    // Resolved only once per instance, because the field starts at -1 and is never reset.
	    if (actionBarTheme == -1) {
	        actionBarTheme = ActionBarHelper.getThemeId(this);
	    }
        
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.setupActionBar(actionBar, false, themeResolver.resolve(this, "list"));
            ActionBarHelper.applyTheme(this, actionBar, actionBarTheme);
        }
        
        // Add the playlist
        ListView listView = getListView();
        
        // Long-presses on list rows then reach onCreateContextMenu.
        registerForContextMenu(listView);
        boolean restoreShowingTrackInfo = false;
        // Keys read here mirror those written in onSaveInstanceState. restoreShowingTrackInfo is
        // true if the info dialog was showing or a fetch was pending.
        if (savedInstanceState != null) {
            // check for state we were tracking dialogs for
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            restoreShowingTrackInfo = showingTrackInfo || (pendingTrackItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The title view exists now because the controls were inflated above, so the saved
                // status text can be shown before the service connects.
                setTrackTitle(statusText);
            }
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
    	// Set after the restore so it reflects only whether a bundle was supplied.
    	firstStart = savedInstanceState == null;
        
        // Three outcomes: the manager is idle and the playlist is expandable, so a cached copy is
        // requested; idle and not expandable, so the playlist is built from resources right away;
        // or the manager is busy, so the result arrives later by broadcast.
        if (!Radio127955_PlaylistManager.isLoadingOrExpanding(this)) {
        	// Not loading or expanding; can the playlist be expanded?
        	playlistExpandable = Playlist.isExpandable(this, R.array.Radio127955_track_types, 
        												R.array.Radio127955_track_files);
        	
        	if (playlistExpandable) {
        		// Try to load the playlist in the background, limited to a 24 hr. lifetime.
            	needRefreshAction = true;
	        	// 86400000 ms is 24 × 60 × 60 × 1000, one day. When a track-info dialog was
	        	// showing or pending, a maximum age of 0 is passed instead.
	        	loadPlaylist(!(showingTrackInfo || restoreShowingTrackInfo)?86400000L:0L);
        	} else { 
		        // Builds the playlist from the four parallel resource arrays with automatic
		        // advance, the saved shuffle mode, repeat off, and this class's name as owner.
		        playlist = new Playlist.PlaylistBuilder(this)
		        .setName("Radio127955/radio_playlist_510201_378700_127955")
		        .loadFromResources(this, R.array.Radio127955_track_files, R.array.Radio127955_track_titles, 
  				R.array.Radio127955_track_descriptions, R.array.Radio127955_track_types)
		        .setAdvanceMode(Playlist.AdvanceMode.AUTOMATIC)
		        .setShuffleMode(getShuffleMode()).setRepeatMode(Playlist.RepeatMode.OFF)
		        .setOwner(this.getClass().getName())
		        .build();
		        // Attaches or updates the adapter and restores the saved scroll position.
		        updateListView(listView);
        	}
        } else {
        	// Loading or expanding
        	if (savedInstanceState == null) {
            	// The chained assignment sets both flags to the same value; it is skipped on
            	// recreation because the bundle already restored them.
            	needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio127955_track_types, 
        										R.array.Radio127955_track_files);
	        }

    		if (Radio127955_PlaylistManager.isExpanding(this)) {
    			// While the manager is expanding, the refresh spinner is requested; it is deferred
    			// until onCreateOptionsMenu if the menu does not exist yet.
    			showRefreshProgress();
    		}
        }
        
        // To make sure we control the volume
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Activity tracking is given the content layout so it can add its own views there.
        ActivityTracker.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
        
        ActivityHelper.init(this);
        
        // Get our display rotation 
		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
    }

	@Override 
	protected void onStart() {
		// Resolves the play mode, binds the audio service, registers the three receivers and
		// refreshes the now-playing UI; onStop undoes each step.
		super.onStart();
		
		ActivityTracker.onStart(this);
		
        ActionBarHelper.refreshTheme(getSupportActionBar(), actionBarTheme);
        
        // What player should we use to stream/play this "podcast"?
    	sourceType = PodcastPreferences.getDefaultPlayMode(this);
        
		// Bind audio service
        if (!audioBound && !audioBinding) {
        	audioBinding = true;
	        Intent audioIntent = new Intent("com.BrideFen.audio.action.START", null, this, AudioService.class);
	        // The same player-type value is sent again with play requests from onClick.
	        audioIntent.putExtra("com.BrideFen.extra.PLAYER_TYPE", 3);
	        bindService(audioIntent, audioConnection, BIND_AUTO_CREATE);
        }
        
        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // nulls the field, so registrations and unregistrations stay paired.
        if (audioServiceReceiver == null) {
			// Register the broadcast receiver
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
        
        if(setRingtoneReceiver == null) {
        	// Register for when the background service sets or fails to set the ringtone
            IntentFilter filter3 = new IntentFilter("com.BrideFen.SetRingtoneService.RINGTONE_SET");
            filter3.addAction("com.BrideFen.SetRingtoneService.ERROR");
            filter3.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
            	registerReceiver(setRingtoneReceiver, filter3);
            }
        }
        
        if(playlistManagerReceiver == null) {
        	// Register for when the playlist manager loaded a playlist for us
            IntentFilter filter4 = new IntentFilter("com.BrideFen.Radio127955.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter4.addAction("com.BrideFen.Radio127955.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter4.addAction("com.BrideFen.Radio127955.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter4.addAction("com.BrideFen.Radio127955.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter4.addAction("com.BrideFen.Radio127955.PlaylistManager.broadcast.ERROR");
            filter4.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
            	registerReceiver(playlistManagerReceiver, filter4);
            }
        }
        
        // Update the UI with what's currently playing
        updateNowPlaying();
	}

	@Override 
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			ActivityTracker.onRestart();
			PlaylistStatus status = Radio127955_PlaylistManager.getSavedStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24*(60*(60*1000)));
			}
		}
	}

	@Override 
	protected void onResume() {
		super.onResume();
		
        // Applied once, then cleared, so later resumes keep the user's current scroll instead of
        // jumping back.
        if (listState!=null) {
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
		
		// Save the list position
		savePlaybackPosition();
		
		// Don't retain instance state
		retainingInstance = false;
	}
	
	@Override
	protected void onUserLeaveHint() {
	}

	@Override 
	protected void onStop() {
		super.onStop();
		
		// Save our playlist
		if (playlistExpandable  && !Radio127955_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		// Cancelling stops the background loop at its next isCancelled check, and onPostExecute
		// ignores cancelled results.
		if (cacheCheckTask != null) {
			cacheCheckTask.cancel(true);
			cacheCheckTask = null;
		}
		
		// Both flags are cleared so the next onStart binds again.
		if (audioBound) {
			// We no longer need to be bound
			unbindService(audioConnection);
			audioBound = false;
			audioBinding = false;
		}
		
		if (audioServiceReceiver != null) {
			// Unregister service broadcast receiver
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null) {
			// Unregister SetRingtoneService broadcast receiver
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null) {
			// Unregister PlaylistManager broadcast receiver
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
        // Dropping these references makes updateNowPlaying and setTrackTitle look the views up
        // again, and updateNowPlaying only rewrites the title while trackTitleView is null.
        trackTitleView = null;
        seekBar = null;
		
		// Hide the refresh icon
		hideRefreshProgress();
		
		ActivityTracker.onStop(this);
	}

	@Override 
	protected void onDestroy() {
		ActivityTracker.onDestroy(this);
		
		// Goodbye
		super.onDestroy();
		
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		
        audioService = null;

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

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        
		// Get the list position and store it in the Bundle
		listState = getListView().onSaveInstanceState();
        savedInstanceState.putParcelable("listState", listState);
        
        // check if we have dialogs we need to restore state to
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing; otherwise the
        // earlier value is saved and a new fetch resets it to 0.
        if (showingTrackInfo && trackInfoView != null) {
        	View scrollView = trackInfoView.findViewById(R.id.scrollview);
        	if (scrollView != null) {
        		trackInfoScrollY = scrollView.getScrollY();
        		savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
        	}
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restore the ListView state
		listState = savedInstanceState.getParcelable("listState");
	}

	/**
	 * Requests a fresh expansion. An item-less playlist carrying the name, modes and owner is
	 * handed to the manager through a static field, the intent carries the resource ids and the
	 * file name, and the manager answers with PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.BrideFen.Radio127955.PlaylistManager.action.EXPAND", null, 
				this.getApplicationContext(), Radio127955_PlaylistManager.class);
        Playlist playlist = new Playlist.PlaylistBuilder(this)
        .setName("Radio127955/radio_playlist_510201_378700_127955")
        .setAdvanceMode(Playlist.AdvanceMode.AUTOMATIC)
        .setShuffleMode(getShuffleMode()).setRepeatMode(Playlist.RepeatMode.OFF)
        .setOwner(this.getClass().getName())
        .build();
        
        // If the builder yields null, the user is told and the list keeps showing the current
        // playlist.
        if (playlist != null) {
			Radio127955_PlaylistManager.setCurrentPlaylist(playlist);
			intent.putExtra("com.BrideFen.PlaylistManager.extra.FILES_RES_ID", R.array.Radio127955_track_files);
	        intent.putExtra("com.BrideFen.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio127955_track_titles);
	        intent.putExtra("com.BrideFen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio127955_track_descriptions);
	        intent.putExtra("com.BrideFen.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio127955_track_types);
	        intent.putExtra("com.BrideFen.PlaylistManager.extra.FILENAME", "Radio127955_playlist.json");
			// The manager saves the expanded playlist itself, which is why onStop skips
			// savePlaylist while it is expanding.
			intent.putExtra("com.BrideFen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
        } else {
        	// Report the error
    		Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
    		// Show what we got
    		updateListView(getListView());
        }
	}
	
	/**
	 * On the first call it creates the adapter, later calls swap in the current playlist. It then
	 * restores the scroll position written by savePlaybackPosition, and on a first start may begin
	 * playback if the service is already bound.
	 */
	private void updateListView(ListView listView) {
        if (listView != null) {
        	if (getListAdapter() == null) {
        		setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio127955));
        	} else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                	adapter.setPlaylist(playlist);
                }
        	}

	        // Set our list position
	        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
	        if (prefs != null) {
	        	int currentTrackIndex = 0;
	        	currentTrackIndex = prefs.getInt("listIndex", 0);
	        	int currentTrackTopY = 0;
	        	currentTrackTopY = prefs.getInt("listTop", 0);
	        	// For example, listIndex 5 and listTop -20 put row 5 at the top with 20 pixels
	        	// scrolled off; missing keys give row 0 at offset 0.
	        	getListView().setSelectionFromTop(currentTrackIndex, currentTrackTopY);
	        }
	        
	        // firstStart is cleared here only when the service is bound; otherwise
	        // onServiceConnected makes the same decision later.
	        if (firstStart) {
                if (playlist != null) {
                	if (audioService != null) {
                		boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                		if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                			// Go to the first track and start playing
                			playTrack(0);
                		}
                		firstStart = false;
                	}
            	}
	        }
        }
	}
	
	/**
	 * Moves the playlist cursor, hands the playlist to the service and sends a play request with
	 * the index. Requires the list adapter to be set, since the item is read through it at the
	 * same index.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		
		// Play it
        AudioItem item = (AudioItem) getListAdapter().getItem(trackIndex);
		if (item != null) {			
        	// Start the audio service if needed and play this item
            if (audioService != null) {
            	audioService.setPlaylist(playlist);
            	audioService.refreshPlaylist();
    			audioService.setAutoPlay(false);
    			
		        // The play action name comes from the service, so this class does not depend on
		        // its value.
		        Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		        serviceIntent.putExtra("com.BrideFen.extra.TRACK_INDEX", trackIndex);
		        startService(serviceIntent);
		        
		    	// Cleared so updateNowPlaying rewrites the title for the new track.
		    	trackTitleView = null;
				
				// If the binding was lost, the play intent doubles as the bind intent; otherwise
				// the UI is refreshed directly.
				if (!audioBound) {
					audioBinding = true;
	    	        bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
	                // Update the UI with what's currently playing
	                updateNowPlaying();
				}
			}
        }
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Negative indices are ignored; with an offset of 0 the position is used as it is.
		int trackIndex = position + playlistOffset;
		
		// Start playing the selected track
		if (trackIndex >= 0) {
			playTrack(trackIndex);
		}
		
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Applies the repeat mode to the service and our playlist and stores its enum name under
	 * REPEAT_MODE, which onClick reads back to cycle the mode. A toast appears only for a
	 * non-empty message; the menu handlers pass null.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String statusMsg) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		
		// Save it for later
        SharedPreferences prefs = this.getSharedPreferences("com.BrideFen.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
	        SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
	        	editor.putString("REPEAT_MODE", repeatMode.name());
		        editor.commit();
	        }
        }

        // Tell the user what happened
		if ((statusMsg != null) && statusMsg.length() > 0) {
			showToast(statusMsg);
		}
	}

	/**
	 * Updates our playlist and the service's playlist, which may be the same object, then stores
	 * the mode name under PLAYLIST_MODE, which getShuffleMode reads first.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String statusMsg) {
		if (playlist != null) {
			playlist.setShuffleMode(shuffleMode);
		}
		Playlist sPlaylist = null;
		if (audioService != null) {
			sPlaylist = audioService.getPlaylist();
		}
		if (sPlaylist != null) {
			sPlaylist.setShuffleMode(shuffleMode);
		}
		
		// Save it for later
        SharedPreferences prefs = this.getSharedPreferences("com.BrideFen.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
	        SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
	        	editor.putString("PLAYLIST_MODE", shuffleMode.name());
		        editor.commit();
	        }
        }

        // Tell the user what happened
		if ((statusMsg != null) && statusMsg.length() > 0) {
			showToast(statusMsg);
		}
	}
	
	/**
	 * Precedence: the saved preference, then our playlist, then the service, then SEQUENTIAL. For
	 * example, with nothing saved and neither a playlist nor a service, the result is SEQUENTIAL.
	 * A stored name that is not a ShuffleMode constant makes valueOf throw.
	 */
	private ShuffleMode getShuffleMode() {
		SharedPreferences prefs = this.getSharedPreferences("com.BrideFen.AudioActivity", Context.MODE_PRIVATE);
		String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
		ShuffleMode playlistMode = (savedMode != null) ? ShuffleMode.valueOf(savedMode) : null;
	    if (playlistMode == null) {
	    	// No saved setting; use the playlist or service setting
	    	if (playlist != null) {
				playlistMode = playlist.getShuffleMode();
	    	} else if (audioService != null) {
				playlistMode = audioService.getShuffleMode();
	    	} else {
				playlistMode = ShuffleMode.SEQUENTIAL;
	    	}
	    }
	    
	    return playlistMode;
	}

	/**
	 * Stores the first visible row and its top offset, which is negative when that row is partly
	 * scrolled off, plus the playlist state and current index, in the activity's private
	 * preferences.
	 */
	private void savePlaybackPosition() {
        int listIndex = getListView().getFirstVisiblePosition();
		int listTop = 0;

        View rowView = getListView().getChildAt(0);
        if (rowView == null) {
        	listTop = 0;
        } else {
        	listTop = rowView.getTop();
        }
		
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
	        // store position for current playlist
	        SharedPreferences.Editor editor = prefs.edit();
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
        if (showShareAction) {
    		MenuItem item = menu.findItem(R.id.share);
    		if (item != null) {
    	        // The provider gets a history file and a share intent built from what is playing
    	        // at menu creation time.
    	        ShareActionProvider shareProvider = (ShareActionProvider) item.getActionProvider();
    	        if (shareProvider != null) {
    	        	shareProvider.setShareHistoryFileName("share_history.xml");
    	        	shareProvider.setShareIntent(createShareIntent());
    	        }
    		}
        } else {
        	menu.removeItem(R.id.share);
        }
        
		inflater.inflate(R.menu.default_options_menu, menu);
        
        if (needRefreshAction) {
    		// Captured so showRefreshProgress can swap in the spinner; a spinner requested before
    		// the menu existed starts now.
    		refreshMenuItem = menu.findItem(R.id.refresh);
        	if (startProgressWhenActionReady) {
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
			case R.id.stop: {
				// Stop list view
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				handled = true;
			} break;
				
			// Saves the scroll position before expanding so the list can return to it after the
			// new playlist arrives.
			case R.id.refresh: {
				handled = true;
				
				// Update the playlist
				savePlaybackPosition();
				expandPlaylist();
			} break;
				
			case R.id.share: {
				// Share the current song
				startActivity(createShareIntent());
				handled = true;
			} break;
			
			// The shuffle cases leave handled false, so the item is still offered to
			// ActionBarHelper and the superclass afterwards.
			case R.id.shuffle_mode_on: {
				// Switch to random playing
	            setShuffleMode(ShuffleMode.SHUFFLE, null);
			} break;
			
			case R.id.shuffle_mode_off: {
				// Switch to sequential playing
	            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			} break;
			
			// The repeat items are handled only when a playlist exists; otherwise they pass on to
			// the later stages.
			case R.id.repeat_mode_off: {
				// Switch to not repeating songs
				if (playlist != null) {
		            setRepeatMode(RepeatMode.OFF, null);
		            handled = true;
				}
			} break;
			
			case R.id.repeat_mode_single: {
				// Switch to repeating current song
				if (playlist != null) {
		            setRepeatMode(RepeatMode.ONE_TRACK, null);
		            handled = true;
				}
			} break;
			
			case R.id.repeat_mode_all: {
				// Switch to repeating all songs
				if (playlist != null) {
		            setRepeatMode(RepeatMode.ALL_TRACKS, null);
		            handled = true;
				}
			} break;
			
			// Scrolls only when our playlist is the service's and the service's current index is
			// valid in ours; otherwise a toast says there is no current track.
			case R.id.goto_current_track: {
				if (isCurrentPlaylistActive() && playlist.isValidIndex(audioService.getPlaylist().getCurrentIndex())) {
					getListView().setSelection(audioService.getPlaylist().getCurrentIndex() - playlistOffset);
					handled = true;
					break;
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
			} break;
			
			default: {
				break;
			}
		}
		
		if (!handled) {
			// Let the action bar helper handle the item
			if (ActionBarHelper.handleOptionsItem(this, item)) {
				handled = true;
			}
		}
		
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}

	/**
	 * True only when both the service and our playlist exist and Playlist.matches accepts the
	 * service's playlist; every UI update from the service depends on this.
	 */
	private boolean isCurrentPlaylistActive() {
		boolean currentPlaylistActive = false;
		
		// See if the current playlist is the one playing
		if ((audioService != null) && (playlist != null)) {
			Playlist sPlaylist = audioService.getPlaylist();
			currentPlaylistActive = playlist.matches(sPlaylist);
		}
		
		return currentPlaylistActive;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo);
	    
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	    int trackIndex = info.position + playlistOffset;
	    if (playlist != null) {
		    if (playlist.isValidIndex(trackIndex)) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null) {
					String trackTitle = item.getTitle();
			        menu.setHeaderTitle(trackTitle);
		            menu.add(AUDIO_CONTEXT_TRACK_INFO, info.position, 0, R.string.audio_context_menu_track_info);
				} else {
			        menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
		        
				if (canSetRingtone && hasTelephony()) {
					menu.add(AUDIO_CONTEXT_RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone);
				}
				if (canSetNotificationSound) {
					menu.add(AUDIO_CONTEXT_NOTIFICATION_SOUND, info.position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (canSetAlarmSound) {
					menu.add(AUDIO_CONTEXT_ALARM_SOUND, info.position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (canShareTrack) {
					menu.add(AUDIO_CONTEXT_SHARE, info.position, 0, R.string.audio_context_menu_share);
				}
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
				case AUDIO_CONTEXT_RINGTONE: {
					// Each capability is checked again here, and the case counts as handled even
					// when the flag is off.
					if (canSetRingtone) {
						setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					}
					handled = true;
				} break;
				
				case AUDIO_CONTEXT_NOTIFICATION_SOUND: {
					if (canSetNotificationSound) {
						setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					}
					handled = true;
				} break;
				
				case AUDIO_CONTEXT_ALARM_SOUND: {
					if (canSetAlarmSound) {
						setAsSound(position, RingtoneManager.TYPE_ALARM);
					}
					handled = true;
				} break;
				
				// Builds a plain-text send intent from describeTrack; a missing playlist or item
				// shows a toast and no intent is started.
				case AUDIO_CONTEXT_SHARE: {
					if (canShareTrack) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
					            String description = describeTrack(audioItem);
	                			if (description.length() == 0) {
	                				description = getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, actionBarTheme));
	                			}
								
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, description);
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
				} break;
				
				// Only records the item and shows the waiting dialog; onPrepareDialog starts the
				// actual fetch.
				case AUDIO_CONTEXT_TRACK_INFO: {
		            if (playlist != null) {
		            	AudioItem audioItem = playlist.getItem(position);
		            	if (audioItem != null) {
		            		audioItem.getSource().isLiveStream();
		            		pendingTrackItem = audioItem;
		                    showDialog(DIALOG_WAITING_TRACK_INFO);
		            	}
		            }
		            handled = true;
				} break;
				
				// Only downloadable items that are not live streams qualify. With the cache
				// service connected the call is direct; otherwise a DOWNLOAD intent with AUTOPLAY
				// true starts the service.
				case AUDIO_CONTEXT_DOWNLOAD_AND_PLAY: {
                    if (playlist != null) {
                    	AudioItem audioItem = playlist.getItem(position);
                    	if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.getSource().isLiveStream()) {
			                if (cacheService != null) {
                                cacheService.downloadFile(audioItem.getUri(), false, true);
			                } else {
			                    Intent intent = new Intent("com.BrideFen.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
			                    intent.putExtra("com.BrideFen.extra.FROM_URI", audioItem.getUri());
			                    intent.putExtra("com.BrideFen.extra.AUTOPLAY", true);
	                            startService(intent);
			                }
                    	}
                    }
                    handled = true;
				} break;
				
				// Same as download-and-play, but the intent carries AUTOPLAY false.
				case AUDIO_CONTEXT_QUEUE_FOR_DOWNLOAD: {
                    if (playlist != null) {
                    	AudioItem audioItem = playlist.getItem(position);
                    	if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.getSource().isLiveStream()) {
			                if (cacheService != null) {
                                cacheService.downloadFile(audioItem.getUri(), false, false);
			                } else {
			                    Intent intent = new Intent("com.BrideFen.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
			                    intent.putExtra("com.BrideFen.extra.FROM_URI", audioItem.getUri());
			                    intent.putExtra("com.BrideFen.extra.AUTOPLAY", false);
	                            startService(intent);
			                }
                    	}
                    }
                    handled = true;
				} break;
				
				// Cancelling needs the connected cache service; without it the entry does nothing.
				case AUDIO_CONTEXT_STOP: {
                    if (playlist != null) {
                    	if (cacheService != null) {
                        	AudioItem audioItem = playlist.getItem(position);
	                    	if (audioItem != null) {
						        cacheService.cancelDownload(audioItem.getUri());
	                    	}
						}
                    }
                    handled = true;
				} break;
				
				case AUDIO_CONTEXT_PLAY_LOCAL: {
		            handled = true;
					playTrack(position);
				} break;
				
				case AUDIO_CONTEXT_PLAY_TRACK: {
					handled = true;
					playTrack(position);
				} break;
				
				// Pauses only when our playlist is the service's and this row is its current
				// track; other rows are ignored.
				case AUDIO_CONTEXT_PAUSE_TRACK: {
					if (audioService != null) {
						if (playlist != null) {
				            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
			                    audioService.refreshPlaylist();
			        			audioService.setAutoPlay(false);
			                    
				                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				                startService(serviceIntent);
				            }
						}
					}
					handled = true;
				} break;
				
				// Same guard as pause, but sends the stop action.
				case AUDIO_CONTEXT_STOP_TRACK: {
					if (audioService != null) {
						if (playlist != null) {
				            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
			                    audioService.refreshPlaylist();
			        			audioService.setAutoPlay(false);
			        			
				                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				                startService(serviceIntent);
				            }
						}
					}
					handled = true;
				} break;
				
				// Resets the cached progress for this track's URI to 0 when the cache service is
				// connected, and in that case refreshes the rows so they show the reset.
				case AUDIO_CONTEXT_PLAY: {
					if ((audioService != null) && (playlist != null)) {
						boolean listChanged = false;
			            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
			            	audioService.refreshPlaylist();
		        			audioService.setAutoPlay(false);
		        			audioService.refreshPlaylist();
	                		if (cacheService != null) {
	                			cacheService.setProgress(playlist.getTrackUri(position), 0);
	                		}
	                		listChanged = true;
			            } else if (cacheService != null) {
                			cacheService.setProgress(playlist.getTrackUri(position), 0);
                			listChanged = true;
			            }
		                if (listChanged) {
		                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
		                    if (adapter != null) {
		                    	adapter.notifyDataSetChanged();
		                    }
		                }
					}
					handled = true;
				} break;
				
				// With the cache service connected the cached file is deleted directly; otherwise
				// a DELETE intent starts the service to do it.
				case AUDIO_CONTEXT_DELETE_LOCAL: {
                    if (playlist != null) {
                    	AudioItem audioItem = playlist.getItem(position);
                    	if (audioItem != null) {
			                if (cacheService != null) {
	                            cacheService.deleteCachedFile(audioItem.getUri());
			                } else {
			                    Intent intent = new Intent("com.BrideFen.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
			                    intent.putExtra("com.BrideFen.extra.FROM_URI", audioItem.getUri());
	                            startService(intent);
			                }
                    	}
                    }
                    handled = true;
				} break;
				
				default: {
					handled = super.onContextItemSelected(item);
				} break;
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		
		return handled;
	}
	
	@Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;

        switch (id) {
	        case DIALOG_CELLULAR_USAGE: {
	            dialog = DialogFactory.create(this);
	        } break;
	        case DIALOG_TRACK_INFO: {
	    		LayoutInflater factory = LayoutInflater.from(this);
	            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
	            dialog = new AlertDialog.Builder(this)
	            .setTitle(R.string.track_info_dialog_title)
	            .setView(trackInfoView)
	            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dlg, int whichButton) {
	                	showingTrackInfo = false;
	                }
	            })
	            .setOnCancelListener(new DialogInterface.OnCancelListener() {
	                public void onCancel(DialogInterface dialog) {
	                	showingTrackInfo = false;
	                }
	            })
	            .create();
	        } break;
	        case DIALOG_WAITING_TRACK_INFO: {
	            dialog = new ProgressDialog(this);
	            ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
	            ((ProgressDialog)dialog).setIndeterminate(true);
	            ((ProgressDialog)dialog).setOnCancelListener( new DialogInterface.OnCancelListener() {
	                public void onCancel(DialogInterface dialog) {
	                	if (trackInfoTask != null) {
	        				trackInfoTask.cancel(true);
	                		trackInfoTask = null;
	                		pendingTrackItem = null;
	                		removeDialog(DIALOG_WAITING_TRACK_INFO);
	                	}
	                }
	            });
	        } break;
	        default: {
	        	dialog = super.onCreateDialog(id);
	        } break;
        }
        
        return dialog;
    }
    
    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if ((showingTrackInfo) && (trackInfoView != null)) {
            	// Track Title
            	TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
	            	// A missing or empty title shows the track_has_no_title string instead of a
	            	// blank line.
	            	if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
	                    titleTextView.setText(trackInfoTitle);
	            	} else {
	                    titleTextView.setText(getString(R.string.track_has_no_title));
	            	}
                }
                // Track Artist
            	View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
            	View artistLineView = trackInfoView.findViewById(R.id.artist_line);
            	TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            	if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
            		if (artistHeadingView != null) {
            			artistHeadingView.setVisibility(View.VISIBLE);
            		}
            		if (artistLineView != null) {
            			artistLineView.setVisibility(View.VISIBLE);
            		}
            		if (artistTextView != null) {
            			artistTextView.setText(trackInfoArtist);
            			artistTextView.setVisibility(View.VISIBLE);
            		}
            	} else {
            		if (artistHeadingView != null) {
            			artistHeadingView.setVisibility(View.GONE);
            		}
            		if (artistLineView != null) {
            			artistLineView.setVisibility(View.GONE);
            		}
            		if (artistTextView != null) {
            			artistTextView.setVisibility(View.GONE);
            		}
            	}
                // Track Album
            	View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
            	View albumLineView = trackInfoView.findViewById(R.id.album_line);
            	TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
            	if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
            		if (albumHeadingView != null) {
            			albumHeadingView.setVisibility(View.VISIBLE);
            		}
            		if (albumLineView != null) {
            			albumLineView.setVisibility(View.VISIBLE);
            		}
            		if (albumTextView != null) {
            			albumTextView.setText(trackInfoAlbum);
            			albumTextView.setVisibility(View.VISIBLE);
            		}
            	} else {
            		if (albumHeadingView != null) {
            			albumHeadingView.setVisibility(View.GONE);
            		}
            		if (albumLineView != null) {
            			albumLineView.setVisibility(View.GONE);
            		}
            		if (albumTextView != null) {
            			albumTextView.setVisibility(View.GONE);
            		}
            	}
                // Track Year
            	View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
            	View yearLineView = trackInfoView.findViewById(R.id.year_line);
            	TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
            	if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
            		if (yearHeadingView != null) {
            			yearHeadingView.setVisibility(View.VISIBLE);
            		}
            		if (yearLineView != null) {
            			yearLineView.setVisibility(View.VISIBLE);
            		}
            		if (yearTextView != null) {
            			yearTextView.setText(trackInfoYear);
            			yearTextView.setVisibility(View.VISIBLE);
            		}
            	} else {
            		if (yearHeadingView != null) {
            			yearHeadingView.setVisibility(View.GONE);
            		}
            		if (yearLineView != null) {
            			yearLineView.setVisibility(View.GONE);
            		}
            		if (yearTextView != null) {
            			yearTextView.setVisibility(View.GONE);
            		}
            	}
                // Shoutcast Metadata
            	View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            	View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
            	TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            	if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
            		if (shoutcastHeadingView != null) {
            			shoutcastHeadingView.setVisibility(View.VISIBLE);
            		}
            		if (shoutcastLineView != null) {
            			shoutcastLineView.setVisibility(View.VISIBLE);
            		}
            		if (shoutcastTextView != null) {
            			shoutcastTextView.setText(trackInfoShoutcast);
            			shoutcastTextView.setVisibility(View.VISIBLE);
            		}
            	} else {
            		if (shoutcastHeadingView != null) {
            			shoutcastHeadingView.setVisibility(View.GONE);
            		}
            		if (shoutcastLineView != null) {
            			shoutcastLineView.setVisibility(View.GONE);
            		}
            		if (shoutcastTextView != null) {
            			shoutcastTextView.setVisibility(View.GONE);
            		}
            	}
                // Track Description
            	View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
            	View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
            	TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
            	if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
            		if (descriptionHeadingView != null) {
            			descriptionHeadingView.setVisibility(View.VISIBLE);
            		}
            		if (descriptionLineView != null) {
            			descriptionLineView.setVisibility(View.VISIBLE);
            		}
            		if (descriptionTextView != null) {
            			descriptionTextView.setText(trackInfoDescription);
            			descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
	                        // Posted so the scroll runs after layout, when the content height is
	                        // known; trackInfoScrollY is the restored offset, or 0 after a fresh
	                        // fetch.
	                        scrollView.post(new Runnable() { 
	                            public void run() { 
	                                scrollView.scrollTo(0, trackInfoScrollY); 
	                            } 
	                        });
                        }
            		}
            	} else {
            		if (descriptionHeadingView != null) {
            			descriptionHeadingView.setVisibility(View.GONE);
            		}
            		if (descriptionLineView != null) {
            			descriptionLineView.setVisibility(View.GONE);
            		}
            		if (descriptionTextView != null) {
            			descriptionTextView.setVisibility(View.GONE);
            		}
            	}
            }
        } else if (id == DIALOG_WAITING_TRACK_INFO) {
            // Restarts the fetch whenever the waiting dialog is prepared, including after
            // recreation with a restored pendingTrackItem. Live streams, bundled assets and remote
            // files each use a different task, and every callback removes the waiting dialog,
            // fills the fields and shows the info dialog.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.getSource().isLiveStream()) {
                    // this is a shoutcast stream - full metadata unavailable. 
                	pendingTrackItem = item;
                    ShoutcastInfoTask.LocalTrackInfoCallback callback = new ShoutcastInfoTask.LocalTrackInfoCallback() {
                        @Override
                        public void onResult(ShoutcastInfo shoutcastInfo) {
                        	removeDialog(DIALOG_WAITING_TRACK_INFO);
                        	pendingTrackItem = null;
                            // The empty value is compared by reference, so only that shared
                            // instance counts as no data.
                            if ((shoutcastInfo != null) && (shoutcastInfo != ShoutcastInfo.empty())) {
                            	String lineSeparator = System.getProperty("line.separator");
                                // build the metadata strings
                                if(shoutcastInfo.getSongTitle().length() > 0) {
                                	trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
                                } else {
                                	trackInfoTitle = item.getTitle();
                                }
                                
                                // Builds five lines: online when the status is non-zero and
                                // offline otherwise, then current and unique listeners, peak,
                                // maximum and bitrate.
                                trackInfoShoutcast = (shoutcastInfo.getStatus() != 0?getString(R.string.metadata_status_online):getString(R.string.metadata_status_offline)) + lineSeparator +
                                getString(R.string.metadata_current_listeners, shoutcastInfo.getCurrentListeners(), shoutcastInfo.getUniqueListeners()) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, shoutcastInfo.getPeakListeners()) + lineSeparator +
                                getString(R.string.metadata_max_listeners, shoutcastInfo.getMaxListeners()) + lineSeparator +
                                getString(R.string.metadata_bitrate, shoutcastInfo.getBitrate());

                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                                trackInfoDescription = item.getDescription();
                            } else {
                                // no metadata for this shoutcast stream
                                trackInfoTitle = item.getTitle();
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.getDescription();
                            }
                    		// A fresh result starts scrolled to the top.
                    		trackInfoScrollY = 0;
                    		
                    		showingTrackInfo = true;
                    		trackInfoTask = null;
                    		showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    
                    // check if we can get the ShoutCast metadata
                    ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                    trackInfoTask = task;
                    task.execute(item.getUri());
                } else {
                	pendingTrackItem = item;
	                MetadataListener metadataListener = new MetadataListener() {
	                    @Override
	                    public void onMetadata(TrackMetadata metadata) {
	                    	removeDialog(DIALOG_WAITING_TRACK_INFO);
	                    	pendingTrackItem = null;
	                    	
	                        // get track metadata 
                            trackInfoTitle = item.getTitle();
                            // Without metadata only the item title and description are shown,
                            // since empty sections are hidden.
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
	                    	
                    		showDialog(DIALOG_TRACK_INFO);
	                    }
	                };
	                
	                // Assets are opened by file descriptor. A non-empty playlist folder is
	                // prefixed, so folder "audio" and URI "a.mp3" give "audio/a.mp3".
	                if (item.isAsset()) {
	    				AssetTrackInfoTask task = new AssetTrackInfoTask(metadataListener);
	    	            trackInfoTask = task;
	    				try {
	        		    	String fromUri = item.getUri();
	        		    	String audioFolder = playlist != null ? playlist.getFolder() : null;
	        		    	if ((audioFolder != null) && !"".equals(audioFolder)) {
		        		        fromUri = audioFolder + "/" + fromUri;
	        		    	}
	    					AssetFileDescriptor assetDescriptor = getAssets().openFd(fromUri);
	    					AssetFileDescriptor[] assetDescriptors = new AssetFileDescriptor[] { assetDescriptor };
	    					task.execute(assetDescriptors);
	    				} catch (IOException e) {
	    				    e.printStackTrace();
	                		trackInfoTask = null;
	                    	pendingTrackItem = null;
	            			if (handler != null) {
	            				handler.post(new Runnable() {
	            					public void run() {
	            						removeDialog(DIALOG_WAITING_TRACK_INFO);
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
	                    // Attempt remote metadata
	                	String fromUri = "";
	                    RemoteTrackInfoTask task = new RemoteTrackInfoTask(metadataListener);
	                    trackInfoTask = task;
	                	fromUri = item.getUri();
	                    task.execute(fromUri);
	                }
                }
            } else {
        		// With no pending item, the dialog removal and error toast are posted so they
        		// happen after this prepare call has finished.
        		if (handler != null) {
        			handler.post(new Runnable() {
        				public void run() {
        		            removeDialog(DIALOG_WAITING_TRACK_INFO);
	        				Toast.makeText(Radio127955.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        				}
        			});
        		}
        	}
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	super.onActivityResult(requestCode, resultCode, intent);
    }
    
	/**
	 * A missing telephony manager is treated as a phone; otherwise only PHONE_TYPE_NONE counts as
	 * no telephony.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = false;
 	    TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	    if(telephony == null) {
	    	// Assume it does
	    	hasTelephony = true;
	    } else {
	        int devType = telephony.getPhoneType();
	        if(devType == TelephonyManager.PHONE_TYPE_NONE) {
			    // Not a phone (WiFi)
	        } else {
	        	hasTelephony = true;
	        }
	    }
	    
	    return hasTelephony;
	}
	
	/**
	 * Requires mounted external storage and a valid index. Live streams are refused, and so are
	 * ringtones on devices without telephony; otherwise SetRingtoneService receives the item, the
	 * playlist folder and the sound type, and reports back to SetRingtoneReceiver.
	 */
	private void setAsSound(int trackIndex, int type) {
    	String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
						
			if (playlist != null) {
				AudioItem audioItem = null;
	            if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
	            }
				if (audioItem != null) {
					// Make sure we don't have an audio stream
					if (audioItem.getSource().isLiveStream()) {
        	        	Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        	        } else if (!(!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))) {
                    	// Set the ringtone in a background thread
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.BrideFen.SetRingtoneService.AUDIO_ITEM", audioItem);
	        	        String audioFolder = playlist.getFolder();
	        	        intent.putExtra("com.BrideFen.SetRingtoneService.AUDIO_FOLDER", audioFolder);
                        intent.putExtra("com.BrideFen.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
        	        	Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        	        }
                } else {
        	        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
        } else {
	        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
	}
	
	/**
	 * Only the three RingtoneManager types used by the context menu are accepted; any other value
	 * throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		String name = null;
    	switch (type) {
	    	case RingtoneManager.TYPE_RINGTONE: {
	        	name = getString(R.string.ringtone);
	    	} break;
	    	
	    	case RingtoneManager.TYPE_NOTIFICATION: {
	        	name = getString(R.string.notification_sound);
	    	} break;
	    	
	    	case RingtoneManager.TYPE_ALARM: {
	        	name = getString(R.string.alarm_sound);
	    	} break;
	    	
	    	default: {
	    		throw new IllegalArgumentException("Invalid type: " + type);
	    	}
    	}
    	
    	return name;
	}
	
	/**
	 * While the service is active, the text is the now-playing line plus the item URI when
	 * shareable; for example, a track text "Song" gives the listening_to text for "Song" followed
	 * by a space and the URI. Otherwise the playlist's current item is described, and an empty
	 * result falls back to the app title.
	 */
	private Intent createShareIntent() {
        String description = "";
        AudioItem audioItem = null;
        if ((audioService != null) && audioService.isActive()) {
    		String trackName = audioService.getNowPlayingText();
    		// The no_track placeholder is never shared as a track name.
    		if ((trackName != null) && (trackName.length() > 0) && !trackName.equals(getString(R.string.no_track))) {
    			description = getString(R.string.listening_to, trackName);
    		}
            audioItem = audioService.getCurrentItem();
            if ((audioItem != null) && audioItem.isUriShareable()) {
                if (description.length() > 0) {
                    description += " ";
                }
                description += audioItem.getUri();
        	}
        } else {
			if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				description = describeTrack(playlist.getCurrentItem());
			}
        }
        if (description.length() == 0) {
        	description = getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, actionBarTheme));
        }
		
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, description);
		return intent;
	}
	
	/**
	 * Formats "title (artist, album, year)" using only the parts that are present, then appends
	 * the URI when it is shareable. For example, title "Song", artist "A", no album and year
	 * "1999" give "Song (A, 1999)". Without a title only the URI is used, and the result is always
	 * wrapped in the listening_to string.
	 */
	private String describeTrack(AudioItem audioItem) {
		String description = "";
		
		// Title followed by artist, album and year in parentheses
		if (audioItem != null) {
	        String trackTitle = audioItem.getTitle();
	        if ((trackTitle != null) && (trackTitle.length() > 0)) {
	            description = trackTitle;
	        	boolean hasArtist = false;
	        	boolean hasAlbum = false;
	        	boolean hasYear = false;
	            String trackArtist = audioItem.getArtist();
	            hasArtist = (trackArtist != null) && (trackArtist.length() > 0);
	            String trackAlbum = audioItem.getAlbum();
	            hasAlbum = (trackAlbum != null) && (trackAlbum.length() > 0);
	            String trackYear = audioItem.getYear();
	            hasYear = (trackYear != null) && (trackYear.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                	description += " (";
	                if (hasArtist) {
	                	description += trackArtist;
	                	if (hasAlbum) {
	                		description += ", " + trackAlbum;
	                	}
		                if (hasYear) {
		                	description += ", " + trackYear;
		                }
	                } else if (hasAlbum) {
	                	description += trackAlbum;
	                	if (hasYear) {
	                		description += ", " + trackYear;
	                	}
	                } else if (hasYear) {
	                	description += trackYear;
	                }
                	description += ")";
                }
	            if (audioItem.isUriShareable()) {
	                if (description.length() > 0) {
	                    description += " ";
	                }
	                description += audioItem.getUri();
	        	}
	        } else {
	            String trackUri = audioItem.getUri();
	            if ((trackUri != null) && (trackUri.length() > 0)) {
		            description = audioItem.getUri();
	            }
	        }
		}

		return getString(R.string.listening_to, description);
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
			    	audioService.setPlaylist(playlist);
			    	audioService.refreshPlaylist();
		        	Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		        	intent.putExtra("com.BrideFen.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
			    	intent.putExtra("com.BrideFen.extra.PLAYER_TYPE", 3);
		        	startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isCurrentPlaylistActive()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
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
			} else if (id == R.id.next) {
				if (isCurrentPlaylistActive()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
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
			} else if (id == R.id.indicator_shuffle_box) {
				// Toggle the shuffle mode
	            if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
	            	// Switch to random playing
		            setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
	            } else {
		            setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
	            }
			} else if (id == R.id.indicator_repeat_box) {
				// Toggle the repeat mode
				SharedPreferences prefs = this.getSharedPreferences("com.BrideFen.AudioActivity", Context.MODE_PRIVATE);
				String savedRepeat = (prefs != null) ? prefs.getString("REPEAT_MODE", null) : null;
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the saved mode,
				// or OFF when none is stored.
				RepeatMode repeatMode = (savedRepeat != null) ? RepeatMode.valueOf(savedRepeat) : RepeatMode.OFF;
	            switch (repeatMode) {
		        	case OFF: {
		        		// Switch to repeating current song
			            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
		        	} break;
		        	
		        	case ONE_TRACK: {
		        		// Switch to repeating all songs
			            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
		        	} break;
		        	
		        	case ALL_TRACKS: {
		        		// Switch to not repeating songs
			            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
		        	} break;
		        
		        	default: {
		        	break;
		        	}
		        }
				
			}
		}
	}

	/**
	 * If the refresh item exists it shows an indeterminate spinner at once; otherwise the request
	 * is remembered for onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
    	if (refreshMenuItem != null) {
    		refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
    		startProgressWhenActionReady = false;
    	} else {
    		startProgressWhenActionReady = true;
    	}
	}
	
	private void hideRefreshProgress() {
    	if (refreshMenuItem != null) {
    		refreshMenuItem.setActionView(null);
    	}
    	startProgressWhenActionReady = false;
    }

	/**
	 * Acts only when the service is on our playlist. The title is rewritten only while
	 * trackTitleView is null, the time shows the position or 0:00, the progress ticker restarts
	 * while playing, and the buttons follow the service.
	 */
	private void updateNowPlaying() {
        if (audioService != null) {
        	boolean isSamePlaylist = isCurrentPlaylistActive();
            if (isSamePlaylist) {
            	if (audioService.isActive()) {
            		if (trackTitleView == null) {
            			setTrackTitle(audioService.getNowPlayingText());
            		}
	                int timeInMillisecs = audioService.getPosition();
	                if (timeInMillisecs != -1) {
		                String posString = TimeFormatter.format(timeInMillisecs);
		                setTimeText(posString);
	                } else {
		                String posString = "0:00"; 
		                setTimeText(posString);
	                }
	                if (audioService.isPlaying()) {
		                if (currentTimeView != null) {
		                	// setTimeText just above has looked up currentTimeView, so the ticker
		                	// is posted when the label exists.
		                	currentTimeView.postDelayed(progressUpdater, 1000);
		                }
	                }
            	} else {
	                String posString = "0:00"; 
	                setTimeText(posString);
            	}
	            updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }
	
	/**
	 * The manager answers with PLAYLIST_LOADED when the saved file is usable, or
	 * PLAYLIST_NOT_LOADED, which leads to a fresh expansion.
	 */
	private void loadPlaylist(long freshnessThresholdMillisecs) {
		Intent intent = new Intent("com.BrideFen.Radio127955.PlaylistManager.action.LOAD", null, this, 
									Radio127955_PlaylistManager.class);
        intent.putExtra("com.BrideFen.PlaylistManager.extra.FILENAME", "Radio127955_playlist.json");
        intent.putExtra("com.BrideFen.PlaylistManager.extra.MAX_AGE_MILLISECS", freshnessThresholdMillisecs);
		startService(intent);
	}
	
	private void savePlaylist() {
		// Save the playlist
        Intent intent = new Intent("com.BrideFen.Radio127955.PlaylistManager.action.SAVE", null, this, 
									Radio127955_PlaylistManager.class);
        intent.putExtra("com.BrideFen.PlaylistManager.extra.FILENAME", "Radio127955_playlist.json");
        // The playlist travels to the manager through a static field, so it must be set before the
        // service is started.
        Radio127955_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
    /**
     * Exactly one of play and pause is visible when both exist; playback on another playlist
     * counts as not playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isCurrentPlaylist = isCurrentPlaylistActive();
        boolean isCurrentlyPlaying = isPlaying && isCurrentPlaylist;

        if (playButton == null) {
        	playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
	        if (isCurrentlyPlaying) {
	        	playButton.setVisibility(View.GONE);
	        } else {
	        	playButton.setVisibility(View.VISIBLE);
	        }
        }

        if (pauseButton == null) {
        	pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
	        if (isCurrentlyPlaying) {
	        	pauseButton.setVisibility(View.VISIBLE);
	        } else {
	        	pauseButton.setVisibility(View.GONE);
	        }
        }
    }

    /**
     * Empty or null text is ignored.
     */
    private void showToast(String text) {
		if ((text != null) && (text.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

    private void setTimeText(String string) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
        if (currentTimeView != null) {
            currentTimeView.setText(string);
        }
    }
    
    /**
     * statusText is updated even when the view cannot be found, so the title survives recreation
     * through the bundle.
     */
    private void setTrackTitle(String title) {
    	statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
    
    /**
     * Runs in the background to reconcile cache records with the playlist: downloaded entries
     * without a local file are unmarked, queued downloads restart when auto-download is on, stale
     * playing states become STOPPED, and the current track is marked STREAMING, PLAYING or PAUSED.
     * The activity field must be assigned before execute, since every step reads through it.
     */
    final class CacheCheckTask extends AsyncTask<Object, Object, Object> {
		Radio127955 activity;

		@Override
		protected Object doInBackground(Object... params) {
			boolean listChanged = false;

        	if ((activity.playlist != null) && (activity.cacheService != null)) {
    			boolean canCache = CacheSettings.isCacheEnabled();
    			boolean canQueue = CacheSettings.isAutoDownloadEnabled();

        		if (activity.audioService != null) {
            		boolean isSamePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
            		// The empty item stands in when another playlist is playing, so no track here
            		// is treated as the current one.
            		AudioItem currentAudioItem = isSamePlaylist?activity.audioService.getCurrentItem():AudioItem.empty();
        			final int NUM_TRACKS = activity.playlist.size();
        			// The loop checks for cancellation before each track, so onStop can end it
        			// early.
        			for (int i = 0; (i < NUM_TRACKS) && !isCancelled(); i++) {
        				AudioItem audioItem = activity.playlist.getItem(i);
        				if (audioItem != null) {
        					String fromUri = audioItem.getUri();
            				boolean isCurrentPlaylistItem = audioItem.isSameAs(currentAudioItem);
            				if (activity.cacheService.hasItem(fromUri)) {
	    	                    CacheItem cacheItem = activity.cacheService.getItem(fromUri);
	    			            if (cacheItem.isDownloaded()) {
                                	boolean hasLocalFile = false;
                                	// With caching disabled hasLocalFile stays false, so every
                                	// entry marked as downloaded is reset.
                                	if (canCache) {
    	    		                    if ((activity.cacheService != null) && (fromUri != null) && (fromUri.length() > 0)) {
    	    		                    	File localFile = new File(activity.cacheService.getFilePath(fromUri));
                                    		hasLocalFile = localFile.exists();
    	    		                    }
	    	                    	}
	    	                        if (!hasLocalFile) {
	    			                    activity.cacheService.setDownloaded(fromUri, false);
	    			                    listChanged = true;
	    	                        }
	    			            }
	    	                    CacheState cacheItemState = cacheItem.getState();
    	                        if (canQueue && (cacheItemState == CacheState.QUEUED)) {
				                	if (audioItem.isDownloadable() && !audioItem.getSource().isLiveStream()) {
        				                activity.cacheService.downloadFile(audioItem.getUri(), false, false);
				                	}
                    			} else if ((cacheItemState == CacheState.PLAYING) || (cacheItemState == CacheState.STREAMING)) {
            	                    // Current state playing
			                        if (!isSamePlaylist || !isCurrentPlaylistItem) {
				                        activity.cacheService.setStatus(fromUri, CacheState.STOPPED);
			                            listChanged = true;
			                        }
	    			            }
            				}
            				// Runs for every track, whether cached or not, so the current track's
            				// cache status follows the service's playing, streaming or paused
            				// state.
            				if (isSamePlaylist && isCurrentPlaylistItem) {
        	                    if (activity.audioService.isPlaying()) {
        	                    	if (activity.audioService.isStreaming()) {
            	                        activity.cacheService.setStatus(fromUri, CacheState.STREAMING);
        	                            listChanged = true;
        	                    	} else {
            	                        activity.cacheService.setStatus(fromUri, CacheState.PLAYING);
        	                            listChanged = true;
        	                    	}
        	                    } else if (activity.audioService.isPaused()) {
                                    // Current state paused
    	                            activity.cacheService.setStatus(fromUri, CacheState.PAUSED);
    	                            listChanged = true;
    	                    	}
        					}
        	            }
	                }
        		} else {
        			// Without the audio service only the downloaded flags are checked.
        			final int NUM_TRACKS = activity.playlist.size();
        			for (int i = 0; (i < NUM_TRACKS) && !isCancelled(); i++) {
        				AudioItem item = activity.playlist.getItem(i);
        				if (item != null) {
	                        String fromUri = item.getUri();
	        				if (activity.cacheService.hasItem(fromUri)) {
		                        CacheItem cacheItem = activity.cacheService.getItem(fromUri);
		    		            if (cacheItem.isDownloaded()) {
                                	boolean hasLocalFile = false;
                                	if (canCache) {
    		    	                    if ((activity.cacheService != null) && (fromUri != null) && (fromUri.length() > 0)) {
    		    	                    	File localFile = new File(activity.cacheService.getFilePath(fromUri));
                                        	hasLocalFile = localFile.exists();
    		    	                    }
                                	}
		                            if (!hasLocalFile) {
		    		                    activity.cacheService.setDownloaded(fromUri, false);
		    		                    listChanged = true;
		                            }
		    		            }
		                    }
                        }
	                }
        		}
        	}
        	
        	return (Boolean) listChanged;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			// Rows are refreshed only for a completed run that changed something.
			Boolean listChanged = (Boolean) result;
			if (!isCancelled() && listChanged) {
	            BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
	            if (adapter != null) {
	            	adapter.notifyDataSetChanged();
	            }
			}
		}
		
		@Override
		protected void onCancelled() {
		}
	}
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
    	Radio127955 activity;

    	@Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    
    /**
     * Every broadcast is ignored unless the service is on our playlist. State changes drive the
     * buttons, time label, seek bar and blinker, and then refresh the rows so their indicators
     * match.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            boolean isCurrentPlaylist = isCurrentPlaylistActive();
            if (isCurrentPlaylist) {
	            if ("com.BrideFen.broadcast.STATE_CHANGED".equals(action)) {
	                String stateStr = intent.getStringExtra("com.BrideFen.extra.STATE");
	                intent.getIntExtra("com.BrideFen.extra.PLAYER_TYPE", 0);
	                // A missing or unknown state name makes valueOf throw.
	                switch (PlaybackState.valueOf(stateStr)) {
		                case Stopped: {
		            		// Only the stop branch looks the seek bar up; the other branches use
		            		// it only if it is already known.
		            		if (seekBar == null) {
		                        seekBar = (SeekBar) findViewById(R.id.seekbar);
		            		}
		                    if (seekBar != null) {
		                        seekBar.setProgress(0);
		                    }
		                    String posString = "0:00"; 
		                    setTimeText(posString);
		                    updatePlayPauseButtons(false);
	
		                    if ((blinker != null) && (currentTimeView != null)) {
		                    	blinker.stop();
		                        currentTimeView.setVisibility(View.VISIBLE);
		                    }
		                    
		                    // After a stop the title is blanked, unless it already shows the
		                    // no_track text.
		                    if (statusText != null) {
			                    if (!statusText.equals(getString(R.string.no_track))) {
				                    setTrackTitle("");
			                    }
		                    }
		                } break;
		                
		                case Preparing: {
		                    if (audioService != null) {
		                    	setTrackTitle(audioService.getNowPlayingText());
		                    }
		                    // Pause is shown as soon as preparation starts, before audio actually
		                    // plays.
		                    updatePlayPauseButtons(true);
	
		                    if ((blinker != null) && (currentTimeView != null)) {
		                    	blinker.stop();
		                        currentTimeView.setVisibility(View.VISIBLE);
		                    }
		                    
		                    if (seekBar != null) {
		                    	seekBar.setProgress(0);
		                    }
		                    String posString = "0:00"; 
		                    setTimeText(posString);
		                } break;
		                
		                case Playing: {
		                    // updateNowPlaying refreshes the title and time and restarts the
		                    // one-second progress ticker.
		                    updateNowPlaying();
		                    updatePlayPauseButtons(true);
	
		                    if ((blinker != null) && (currentTimeView != null)) {
		                    	blinker.stop();
		                        currentTimeView.setVisibility(View.VISIBLE);
		                    }
		                } break;
		                
		                case Paused: {
		                    updatePlayPauseButtons(false);
		                    
		                    if (blinker != null) {
		                        blinker.start();
		                    }
		                } break;
		                
		                default: {
		                	break;
		                }
	                }
	                
	                BaseAdapter adapter = (BaseAdapter) Radio127955.this.getListAdapter();
	                if (adapter != null) {
	                	adapter.notifyDataSetChanged();
	                }
	            } else if ("com.BrideFen.broadcast.POSITION_CHANGED".equals(action)) {
	            	if (seekBar != null) {
		                // The position is in milliseconds and goes to both the seek bar and the
		                // time label.
		                int threshold = intent.getIntExtra("com.BrideFen.extra.SEEK_POSITION", 0);
		                seekBar.setProgress(threshold);
		                String posString = TimeFormatter.format(threshold);
		                setTimeText(posString);
	            	} else {
		                int threshold = intent.getIntExtra("com.BrideFen.extra.SEEK_POSITION", 0);
		                String posString = TimeFormatter.format(threshold); 
		                setTimeText(posString);
	            	}
	            } else if ("com.BrideFen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	                String nowPlaying = intent.getStringExtra("com.BrideFen.extra.NOW_PLAYING_TEXT");
	                // An empty text becomes no_track. A non-empty text that arrives while the
	                // service is stopped is blanked, unless the title currently shows no_track.
	                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
	                    nowPlaying = getString(R.string.no_track);
	                } else {
	                	if ((audioService != null) && (audioService.getState() == PlaybackState.Stopped)) {
		                    if (statusText != null) {
			                    if (!statusText.equals(getString(R.string.no_track))) {
			                    	nowPlaying = "";
			                    }
		                    }
	                	}
	                }
	                setTrackTitle(nowPlaying);
	            } else if ("com.BrideFen.broadcast.TRACK_CHANGED".equals(action)) {
	            } else if ("com.BrideFen.broadcast.ERROR".equals(action)) {
	                // Error messages replace the track title; broadcasts without a message change
	                // nothing.
	                String err = intent.getStringExtra("com.BrideFen.extra.ERROR_MESSAGE");
	                if (err != null) {
	                    setTrackTitle(err);
	                }
	            }
            }
        }
    }
    
    /**
     * Handles the playlist manager's results: loaded and expanded playlists replace ours and are
     * reconciled with the service, a failed load triggers an expansion, and an expansion error
     * hides the spinner.
     */
    public class  PlaylistManagerReceiver extends BroadcastReceiver {
    	@Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.BrideFen.Radio127955.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            	// Got a cached playlist
            	boolean isCurrentPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
            	RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            	ShuffleMode playlistMode = getShuffleMode();
            	Playlist cachedPlaylist = Radio127955_PlaylistManager.getCurrentPlaylist();
        		if (cachedPlaylist != null) {
        			playlist = cachedPlaylist;
        			playlist.setRepeatMode(repeatMode);
        			playlist.setShuffleMode(playlistMode);
        			
					if ((audioService != null) && (playlist != null)) {
						// Is the service playing this playlist or one of its copies?
						boolean updateService = true;
						Playlist sPlaylist = audioService.getPlaylist();
						if (sPlaylist != null) {
    			            Playlist.reset();
							
							// An equal service playlist needs no remapping. A matching copy keeps
							// the service's track: its index is used if the item there is the
							// service's current item, otherwise ours is searched by item and then
							// by URI, and a valid result becomes our current index. A different
							// playlist leaves the service alone.
							if (!sPlaylist.isEqualTo(playlist)) {
	        					if (sPlaylist.matches(playlist)) {
	        						int playlistPlayIndex = sPlaylist.getCurrentIndex();
	        						boolean foundItem = false;
	        						if (playlistPlayIndex != -1) {
	        							AudioItem newAudioItem = sPlaylist.getItem(playlistPlayIndex);
	        							AudioItem oldAudioItem = audioService.getCurrentItem();
	        							foundItem = AudioItem.areSame(newAudioItem, oldAudioItem);
	        						}
	        						if (!foundItem) {
			    						AudioItem audioItem = audioService.getCurrentItem();
			    						if (audioItem != null) {
			    							// Try finding the item by equality
					        				playlistPlayIndex = playlist.indexOf(audioItem);
					        				if (playlistPlayIndex == -1) {
					        					// Try finding the item by URI
					        					playlistPlayIndex = playlist.indexOfUri(audioItem.getUri());
					        				}
			    						} else {
			    							playlistPlayIndex = -1;
			    						}
	        						}
	        						// Can we play it?
	        						if (playlist.isValidIndex(playlistPlayIndex)) {
	        							playlist.setCurrentIndex(playlistPlayIndex);
	        						}
	        					} else {
	        						// The service is playing another playlist; leave it alone
	        						updateService = false;
	        					}
							}
							
							// Our replacement playlist takes over the service's playback state so
							// the rows show the right status.
							if (updateService) {
								// Set the state
								playlist.setState(audioService.getState());
							}
						}
						
						if (updateService) {
							// Update the service with our copy of the playlist
						    audioService.setPlaylist(playlist);
    	            		audioService.refreshPlaylist();
						}
					}
					
	            	// Update the UI
					updateListView(getListView());
	            	// Loaded playlists are written back through the manager so the saved file
	            	// carries the modes just applied.
	            	savePlaylist();
	            	
	            	// Uses the flag computed before the swap, so a service that had no playlist
	            	// also receives the loaded one.
	            	if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
	            		audioService.refreshPlaylist();
	            	}
            	
	            	// Update the UI with what's currently playing
	            	updateNowPlaying();
	                // A service paused on this playlist sends no new state broadcast, so the
	                // blinker is started here.
	                if (audioService != null) {
	                	if (isCurrentPlaylistActive()) {
		                	if (audioService.getState() == PlaybackState.Paused) {
		    	                if (blinker != null) {
		    	                    blinker.start();
		    	                }
		                	}
	                	}
	                }
        		}
            } else if ("com.BrideFen.Radio127955.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            	// Can't load the playlist because it either doesn't exist or is too old
        		expandPlaylist();
            } else if ("com.BrideFen.Radio127955.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            	// Got a freshly expanded playlist
            	boolean isCurrentPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
            	RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            	ShuffleMode playlistMode = getShuffleMode();
            	Playlist proxyPlaylist = Radio127955_PlaylistManager.getCurrentPlaylist();
        		if (proxyPlaylist != null) {
        			playlist = proxyPlaylist;
        			playlist.setRepeatMode(repeatMode);
        			playlist.setShuffleMode(playlistMode);
        			
					if ((audioService != null) && (playlist != null)) {
						// Is the service playing this playlist or one of its copies?
						boolean updateService = true;
						Playlist sPlaylist = audioService.getPlaylist();
						if (sPlaylist != null) {
    			            Playlist.reset();
							
							if (!sPlaylist.isEqualTo(playlist)) {
	        					if (sPlaylist.matches(playlist)) {
	        						int playlistPlayIndex = sPlaylist.getCurrentIndex();
	        						boolean foundItem = false;
	        						if (playlistPlayIndex != -1) {
	        							AudioItem newAudioItem = sPlaylist.getItem(playlistPlayIndex);
	        							AudioItem oldAudioItem = audioService.getCurrentItem();
	        							foundItem = AudioItem.areSame(newAudioItem, oldAudioItem);
	        						}
	        						if (!foundItem) {
			    						AudioItem audioItem = audioService.getCurrentItem();
			    						if (audioItem != null) {
			    							// Try finding the item by equality
					        				playlistPlayIndex = playlist.indexOf(audioItem);
					        				if (playlistPlayIndex == -1) {
					        					// Try finding the item by URI
					        					playlistPlayIndex = playlist.indexOfUri(audioItem.getUri());
					        				}
			    						} else {
			    							playlistPlayIndex = -1;
			    						}
	        						}
	        						// Can we play it?
	        						if (playlist.isValidIndex(playlistPlayIndex)) {
	        							playlist.setCurrentIndex(playlistPlayIndex);
	        						}
	        					} else {
	        						// The service is playing another playlist; leave it alone
	        						updateService = false;
	        					}
							}
							
							if (updateService) {
								// Set the state
								playlist.setState(audioService.getState());
							}
						}
						
						if (updateService) {
							// Update the service with our copy of the playlist
							audioService.setPlaylist(playlist);
							audioService.refreshPlaylist();
						}
					}
					
	            	// Update the UI
					updateListView(getListView());
	            	
	            	if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
	            		audioService.refreshPlaylist();
	            	}
        		}
            	
            	// Get rid of the refresh icon
            	hideRefreshProgress();
            } else if ("com.BrideFen.Radio127955.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            	// The playlist was saved
            } else if ("com.BrideFen.Radio127955.PlaylistManager.broadcast.ERROR".equals(action)) {
            	// The status extra names a PlaylistStatus constant; an unknown name makes valueOf
            	// throw. Only ERROR_EXPANDING has an effect here: it removes the spinner.
            	String status = intent.getStringExtra("com.BrideFen.PlaylistManager.extra.STATUS");
            	if (status != null) {
            		PlaylistStatus enm = PlaylistStatus.valueOf(status);
            		switch(enm) 
            		{
            			case ERROR_EXPANDING: {
            				// Get rid of the expanding progress
        		        	hideRefreshProgress();
            			} break;
            			
            			default: {
            				break;
            			}
            		}
            	}
            }
        }
    }
    
    /**
     * Receives the ringtone service's success and error broadcasts; neither branch changes the UI.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.BrideFen.SetRingtoneService.RINGTONE_SET".equals(action)) {
	        	// The ringtone, notification sound or alarm has been set
            } else if ("com.BrideFen.SetRingtoneService.ERROR".equals(action)) {
            	// Failed to set a ringtone
            }
        }
    }
}
