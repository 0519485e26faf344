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

public class Radio127959 extends SherlockListActivity
		implements android.view.View.OnClickListener {
	// member data
    private CacheStatusTask cacheStatusTask;
	/**
	 * Content view of the track-info dialog, inflated in onCreateDialog; onPrepareDialog fills it
	 * and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info scroll view; saved with the instance state and
     * reset to 0 whenever fresh info arrives, so a new dialog opens at the top.
     */
    int trackInfoScrollY;
	/**
	 * Texts shown in the track-info dialog, set by the fetch callbacks; null or empty texts hide
	 * their section in onPrepareDialog, and all of them survive recreation through the saved
	 * bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
    /**
     * Item whose details are being fetched; non-null means a fetch is in progress, and it is saved
     * as "GettingTrackInfo" so that onCreate knows a fetch was interrupted.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running fetch task; cancelled in onDestroy or when the progress dialog is cancelled, and
     * cleared by each callback once it has delivered its result.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True when the playlist comes from the manager service rather than straight from resources;
     * it decides whether onRestart reloads and onStop saves the playlist file.
     */
    private boolean playlistExpandable;
    /**
     * Flags that gate the ringtone, notification, alarm and share entries of the context menu and
     * their handlers in onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Chooses between a share action provider in the options menu and removing the share item
     * there.
     */
    private boolean shareProviderEnabled = false;
    /**
     * True only when the activity is created without saved state; whichever of onServiceConnected
     * and populateList first has both a playlist and a service autostarts track 0 and clears it,
     * so the autostart happens at most once.
     */
    private boolean firstStart;
    /**
     * Set in onRetainNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingConfig;
    /**
     * Saved list scroll state, applied once in onResume and then cleared so that later resumes
     * keep the user's current position.
     */
    private Parcelable listState;
    private static boolean sEnabled = true;
    /**
     * Refresh item of the options menu; null until onCreateOptionsMenu keeps that item, which is
     * why both spinner methods check it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed; onCreateOptionsMenu acts on it
     * once the refresh item is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; it is set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog should show fetched content; its OK button and its cancel
     * listener clear it.
     */
    boolean showingTrackInfo;
	private static ActionBarHelper.ThemeResolver sActionBarHelper = new ActionBarHelper.ThemeResolver();
    /**
     * File name passed with every load, save and expand request sent to the playlist manager.
     */
    private static final String PLAYLIST_DOWNLOADED_FILENAME = "Radio127959_playlist.json";
    /**
     * Dialog ids: 2 is the track-info dialog and 3 the progress dialog shown while details are
     * fetched.
     */
    private static final int DIALOG_SHOWING_INFO = 2;
    private static final int DIALOG_GETTING_INFO = 3;

	/**
	 * Added to list positions to get playlist indexes, and subtracted again when scrolling the
	 * list to the current track.
	 */
	private int listOffset;
	private Playlist playlist;

	private CacheSession cacheConnectionHelper;

	/**
	 * -1 means the theme has not been resolved yet; onCreate resolves it once.
	 */
	int themeId = -1;
    private PlayerType playerType = PlayerType.STREAM;
	private SeekBar seekBar;
	private Toast statusToast = null;
	/**
	 * audioServiceBound is set by the connection callback, while bindingPending is set as soon as
	 * bindService is called, so onStart does not bind a second time before the connection arrives;
	 * onStop clears both after unbinding.
	 */
	private boolean audioServiceBound = false;
	private boolean bindingPending = false;
    private TextView timeCurrentView;
	/**
	 * Flipped on every blink tick, so the time view alternates between shown and hidden.
	 */
	private boolean blinkVisible = false;
	private TextView trackTitleView;
    /**
     * Created with the activity on the main thread, so the runnables it posts run on the UI
     * thread.
     */
    private final Handler handler = new Handler();
	private ImageView albumArtView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Screen rotation read in onCreate; -1 until a display is available.
	 */
	private int displayRotation = -1;
    /**
     * Connects the activity to the playback service and reconciles the two playlists as soon as
     * the binder arrives.
     */
    private ServiceConnection audioServiceConnection =
            new ServiceConnection() {
                // If the service has no playlist, it is given this one without autoplay; if its
                // playlist is the same as this one, the activity adopts the service's instance
                // instead, so both see one current index; any other playlist in the service is
                // left alone. On a first start, track 0 is then started when the service is
                // stopped, or paused on another playlist.
                public final void onServiceConnected(ComponentName className, IBinder service) {
                    audioService = (AudioService)((ServiceBinder)service).getService();
                    audioServiceBound = true;
                    updatePlaybackState();
                    // A paused playback of this playlist makes the time view blink to show the
                    // pause.
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == PlaybackState.Paused) {
                        startBlinking();
                    }
                    if (playlist != null && audioService != null) {
                    	Playlist p = audioService.getPlaylist();
                    	if (p == null || p.size() == 0) {
                    		audioService.setPlaylist(playlist);
                    		audioService.refreshPlaylist();
                    		audioService.setAutoPlay(false);
                    	} else if (playlist.isSameAs(p)) {
                    		// Taking over the service's object means index changes made by the
                    		// service show up directly in the adapter.
                    		playlist = p;
                    		audioService.refreshPlaylist();
                    		audioService.setAutoPlay(false);
                    		PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
                    		if (adapter != null) adapter.setPlaylist(p);
                    	}
                    	if (firstStart) {
                    		if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylistPlaying()))
                        		playTrackAt(0);
                        	firstStart = false;
                    	}
                	}
                }

                public final void onServiceDisconnected(ComponentName className) {
                    audioServiceBound = false;
                }
            };
    /**
     * Holds the cache service once it is bound and points it at this station's cache data file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        public final void onServiceConnected(ComponentName className, IBinder iservice)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)iservice).getService();
            cacheServiceBound = true;
            audioCacheService.selectFile("Radio127959_cache.dat");
        }

        // Dropping the helper together with the flag leaves no reference to the lost service
        // behind.
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            cacheConnectionHelper = null;
        }
    };
    /**
     * Each tick applies the current visibility and then flips it, so a running timer makes the
     * elapsed time blink; startBlinking and stopBlinking control it while playback is paused.
     */
    private BlinkTimer blinkTimer =
            new BlinkTimer(new Runnable() {
                public final void run() {
                    if (timeCurrentView != null) {
                        if (blinkVisible) {
                            timeCurrentView.setVisibility(View.VISIBLE);
                        } else {
                        	timeCurrentView.setVisibility(View.INVISIBLE);
                        }
                        blinkVisible = !blinkVisible;
                    }
                }
            });
   	/**
   	 * Refreshes the elapsed time once and reposts itself after 1000 ms only while the service is
   	 * playing, so the chain ends by itself on pause or stop until updatePlaybackState or a Playing
   	 * broadcast posts it again.
   	 */
   	private final Runnable timeUpdater = new Runnable() {
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 means the service has none yet, and the time then reads
                    // 0:00.
                    if (pos != -1) {
                    	seekBar.setProgress(pos);
                    	setTimeText(TimeFormatter.format(pos));
                    } else {
                    	seekBar.setProgress(pos);
                    	setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(timeUpdater, 1000L);
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1)
                    	setTimeText(TimeFormatter.format(pos));
                    else
                    	setTimeText("0:00");
                	if (audioService.isPlaying()) {
                		timeCurrentView.postDelayed(timeUpdater, 1000L);
                    }
                }
            }
        }

    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With View.NO_ID the inflated controls keep the ID given in their own
			// layout.
			stub.setInflatedId(View.NO_ID);
			// When inflation yields no view, the stub is hidden so that no empty space remains.
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			} else {
				TextView titleView = (TextView)inflated.findViewById(R.id.track_title);
				// An IllegalArgumentException from the color parser is ignored, so the title keeps
				// the color given in its layout.
				if (titleView != null)
					try {
						titleView.setTextColor(ColorParser.parse("#bebebe"));
					} catch (IllegalArgumentException e) {
					}
			}
		}
		// Each button is looked up only if it is not known yet, and is given this activity as its
		// click listener.
		if (playButton == null)
	        playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);		
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);
		// The theme id is resolved once; it is reused by onStart and by the share text.
		if (themeId == -1) {
            themeId = ActionBarHelper.getThemeId(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
        	ActionBarHelper.setupActionBar(actionBar, false, sActionBarHelper.resolve(this, "list"));
        	ActionBarHelper.applyTheme(this, actionBar, themeId);
        }
        ListView listView = (ListView)getListView();
        registerForContextMenu(listView);
		boolean trackInfoInProgress = false;
		// Restores the track-info dialog content, the spinner and refresh-menu flags and the
		// status title from before recreation.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means a fetch was cut off by recreation; this later makes the
			// playlist load with a max age of 0.
			if (pendingTrackInfoItem != null)
				trackInfoInProgress = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts the last status title back into the control bar at once.
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Only a fresh start, with no saved state, may autostart playback.
		firstStart = savedInstanceState == null;
		// If the manager is already loading or expanding, a request from before recreation is
		// under way and its broadcast will deliver the playlist; otherwise the source is chosen
		// here.
		if (!Radio127959_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio127959_track_types, R.array.Radio127959_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The max age is 24*60*60*1000 = 86,400,000 ms, one day, but it is 0 while track
				// info is shown or being fetched.
				loadPlaylistFile(!showingTrackInfo && !trackInfoInProgress ? 24 * 60 * 60 * 1000L : 0L);
			} else {
				// A fixed playlist is built from the resource arrays with automatic advance, the
				// stored shuffle mode, repeat off and this class's name as owner, then shown at
				// once.
				playlist =
		                new Playlist.PlaylistBuilder(this).setName("Radio127959/radio_playlist_510201_378700_127959")
		                		.loadFromResources(this, R.array.Radio127959_track_files, R.array.Radio127959_track_titles,
		                				R.array.Radio127959_track_descriptions, R.array.Radio127959_track_types)
		                		.setAdvanceMode(Playlist.AdvanceMode.AUTOMATIC)
		                		.setShuffleMode(getPlaylistMode())
		                		.setRepeatMode(Playlist.RepeatMode.OFF)
		                		.setOwner(getClass().getName())
				.build();
				populateList(listView);
			}
		} else {
			// Only a fresh start computes expandability here; after recreation the restored value
			// stands.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio127959_track_types, R.array.Radio127959_track_files);
				needRefreshAction = playlistExpandable;
			}
			// During onCreate the menu does not exist yet, so this only records the request for
			// onCreateOptionsMenu.
			if (Radio127959_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}
        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityTracker.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
		ActivityHelper.init(this);
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

	@Override
	protected void onStart() {
		super.onStart();
        ActivityTracker.onStart(this);
        ActionBarHelper.refreshTheme(getSupportActionBar(), themeId);
		// Reads the default play mode from the preferences on every start, so changes made
		// elsewhere take effect on return.
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		// bindingPending stops a second bind while the first is still connecting.
		if (!audioServiceBound && !bindingPending) {
            bindingPending = true;
            Intent intent =
                    new Intent("com.BrideFen.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.BrideFen.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
		// Listens for playback state, now-playing text, position, track and error broadcasts from
		// the service.
		if (audioServiceReceiver == null) {
         	IntentFilter filter = new IntentFilter("com.BrideFen.broadcast.STATE_CHANGED");
        	filter.addAction("com.BrideFen.broadcast.NOW_PLAYING_TEXT_CHANGED");
        	filter.addAction("com.BrideFen.broadcast.POSITION_CHANGED");
            filter.addAction("com.BrideFen.broadcast.TRACK_CHANGED");
            filter.addAction("com.BrideFen.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) this.registerReceiver(audioServiceReceiver, filter);
        }		
		// Listens for the ringtone service's result broadcasts.
		if (setRingtoneReceiver == null) {
         	IntentFilter filter = new IntentFilter("com.BrideFen.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.BrideFen.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) this.registerReceiver(setRingtoneReceiver, filter);
        }
		// Listens for the playlist manager's load, save, expand and error broadcasts.
		if (playlistManagerReceiver == null) {
         	IntentFilter filter = new IntentFilter("com.BrideFen.Radio127959.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.BrideFen.Radio127959.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.BrideFen.Radio127959.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.BrideFen.Radio127959.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.BrideFen.Radio127959.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) this.registerReceiver(playlistManagerReceiver, filter);
        }
		// Refreshes the controls right away when the service is still bound from earlier;
		// otherwise onServiceConnected does it.
		updatePlaybackState();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
	    	ActivityTracker.onRestart();
			PlaylistStatus status = Radio127959_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFile(24 * 60 * 60 * 1000L);
			}
		}
	}

    @Override
    protected void onResume() {
		super.onResume();
		// Applied only once; clearing it keeps later resumes from jumping back to an old scroll
		// position.
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
    	ActivityTracker.onResume(this);
    }
	
	public void onBackPressed () {
    	ActivityTracker.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
    protected void onPause() {
    	ActivityTracker.onPause(this);
        super.onPause();
		saveListPosition();
		retainingConfig = false;
 	}

    @Override
    protected void onUserLeaveHint()
    {
        // Playback keeps running when the user leaves.
    }

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Radio127959_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        // Unbinding only when bound; both flags are cleared so that the next onStart binds again.
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindingPending = false;
        }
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
		// With trackTitleView null, the next updatePlaybackState reloads the title from the
		// service.
		trackTitleView = null;
		seekBar = null;
		// The menu may be rebuilt before the next start, so no spinner is left running.
		hideRefreshSpinner();
    	ActivityTracker.onStop(this);
	}

	@Override
	protected void onDestroy() {
    	// Cancels any fetch so its callback cannot open dialogs on a destroyed activity, and drops
    	// the service and image references.
    	ActivityTracker.onDestroy(this);
        super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
        pendingTrackInfoItem = null;
		audioService = null;
		if (albumArtView != null) {
			albumArtView.setImageDrawable(null);
			albumArtView.setBackgroundDrawable(null);
			albumArtView = null;
		}
	}
	
    public Object onRetainNonConfigurationInstance() {
    	retainingConfig = true;
    	return super.onRetainNonConfigurationInstance();
	}
    
    /**
     * Saves the list position, the pending fetch item, the track-info texts and the dialog's
     * scroll offset, the offset only while the dialog is showing.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
    	super.onSaveInstanceState(savedInstanceState);
        // Also kept in the field, so onResume can apply it if the activity resumes without being
        // recreated.
        listState = getListView().onSaveInstanceState();
        savedInstanceState.putParcelable("listState", listState);
        if (pendingTrackInfoItem != null)
        	savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    	savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
                trackInfoScrollY = v.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // onResume applies this state to the list after the adapter is set.
        listState = savedInstanceState.getParcelable("listState");
    }

	/**
	 * Asks the playlist manager to expand a new empty playlist with the same name and settings
	 * from the resource arrays and to save the result; the outcome arrives as a PLAYLIST_EXPANDED
	 * or ERROR broadcast to PlaylistManagerReceiver.
	 */
	private void expandPlaylist() {
		Intent intent =
                new Intent("com.BrideFen.Radio127959.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                		Radio127959_PlaylistManager.class);
		Playlist playlist =
                new Playlist.PlaylistBuilder(this).setName("Radio127959/radio_playlist_510201_378700_127959")
                		.setAdvanceMode(Playlist.AdvanceMode.AUTOMATIC)
                		.setShuffleMode(getPlaylistMode())
                		.setRepeatMode(Playlist.RepeatMode.OFF)
                		.setOwner(getClass().getName())
		.build();
		if (playlist != null) {
			// The manager takes the playlist through this static setter, so it must be set before
			// the service is started.
			Radio127959_PlaylistManager.setCurrentPlaylist(playlist);
			intent.putExtra("com.BrideFen.PlaylistManager.extra.FILES_RES_ID", R.array.Radio127959_track_files);
			intent.putExtra("com.BrideFen.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio127959_track_titles);
			intent.putExtra("com.BrideFen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio127959_track_descriptions);
			intent.putExtra("com.BrideFen.PlaylistManager.extra.TRACK_TYPES_RES_ID",  R.array.Radio127959_track_types);
			intent.putExtra("com.BrideFen.PlaylistManager.extra.FILENAME", PLAYLIST_DOWNLOADED_FILENAME);
		    intent.putExtra("com.BrideFen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		    startService(intent);
		    showRefreshSpinner();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			populateList(getListView());
		}
	}

	/**
	 * Creates the adapter the first time and afterwards only swaps its playlist, then restores the
	 * saved list position and, on a first start, autostarts track 0 in the same way as
	 * onServiceConnected.
	 */
	private void populateList(ListView listView) {
        if (listView != null) {
        	if (getListAdapter() == null) {
        		PlaylistAdapter adapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio127959);
        		setListAdapter(adapter);
        	} else {
           		PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
           		if (adapter != null) adapter.setPlaylist(playlist);
        	}
        	SharedPreferences platSettings = getPreferences(MODE_PRIVATE);
        	if (platSettings != null) {
        		int index = platSettings.getInt("listIndex", 0);
        		int top = platSettings.getInt("listTop", 0);
        		// listIndex is the first visible row and listTop that row's pixel offset, both
        		// written by saveListPosition.
        		getListView().setSelectionFromTop(index, top);
        	}
        	// Autoplay needs both a playlist and a service; whichever of this method and
        	// onServiceConnected meets that first starts playback.
        	if (firstStart && playlist != null && audioService != null) {
    			boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
    			if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
    				playTrackAt(0);
    			firstStart = false;
        	}
        }
	}
	
	/**
	 * Makes index current in this playlist, hands the playlist to the service and sends a play
	 * command carrying the index; a service that is not bound yet is bound afterwards.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem item = (AudioItem)getListAdapter().getItem(index);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refreshPlaylist();
			audioService.setAutoPlay(false);
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.BrideFen.extra.TRACK_INDEX", index);
			// Sending the command with startService keeps the service running on its own, apart
			// from the binding.
			startService(serviceIntent);
            // Clearing the cached view makes updatePlaybackState fetch the new track's title.
            trackTitleView = null;
            if (!audioServiceBound) {
                bindingPending = true;
                bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackState();
            }
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// A list position becomes a playlist index by adding listOffset; negative results are
		// ignored.
		int track = listOffset + position;
		if (track >= 0) playTrackAt(track);
		super.onListItemClick(l, v, position, id);
	}
	
	/**
	 * Applies the repeat mode to the service and the playlist and stores its name under
	 * REPEAT_MODE, which the repeat indicator reads to find the next mode; a non-empty message is
	 * shown as a toast.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		SharedPreferences sp = getSharedPreferences("com.BrideFen.AudioActivity", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * Applies the shuffle mode to this playlist and to the service's playlist, which may be the
	 * same object, and stores its name under PLAYLIST_MODE so that getPlaylistMode returns it next
	 * time.
	 */
	private void setShuffleMode(ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.setShuffleMode(mode);
		}
		Playlist p = audioService != null ? audioService.getPlaylist() : null;
		if (p != null) {
			p.setShuffleMode(mode);
		}
		SharedPreferences sp = getSharedPreferences("com.BrideFen.AudioActivity", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * The stored name wins; otherwise the mode comes from the playlist, then from the service, and
	 * SEQUENTIAL when neither exists.
	 */
	private ShuffleMode getPlaylistMode() {
		String storedMode = getSharedPreferences("com.BrideFen.AudioActivity", MODE_PRIVATE).getString("PLAYLIST_MODE", null);
		// Enum.valueOf throws IllegalArgumentException for a name that is no constant of
		// ShuffleMode.
		ShuffleMode mode = storedMode != null ? ShuffleMode.valueOf(storedMode) : null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getShuffleMode();
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Returns OFF whatever REPEAT_MODE holds, so each playlist loaded or expanded through the
	 * receiver starts with repeat off.
	 */
	private RepeatMode getRepeatMode() {
		return RepeatMode.OFF;
	}
	
	/**
	 * Stores the first visible row and its pixel offset, 0 when the list has no child, together
	 * with the playlist's state name and current index when there is a playlist.
	 */
	private void saveListPosition() {
		int listIndex = getListView().getFirstVisiblePosition();
		View top = getListView().getChildAt(0);
		int listTop = top == null ? 0 : top.getTop();
		SharedPreferences platSettings = getPreferences(MODE_PRIVATE);
		if (platSettings != null) {
			SharedPreferences.Editor editor = platSettings.edit();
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
		if (shareProviderEnabled) { 
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider provider = (ShareActionProvider)shareItem.getActionProvider();
        		if (provider != null) {
        			provider.setShareHistoryFileName("share_history.xml");
        			// The provider's intent is built once here, so it holds the now-playing text
        			// of the moment the menu is created.
        			provider.setShareIntent(createShareIntent());
        		}
			}
		} else {
			menu.removeItem(R.id.share);
		}
        inflater.inflate(R.menu.default_options_menu, menu);
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is shown now that the refresh item can
            // hold it.
            if (startProgressWhenReady)
                 showRefreshSpinner();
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

    public boolean onOptionsItemSelected(MenuItem item) {
    	// The shuffle cases leave handled false, so those items also reach ActionBarHelper and
    	// then the superclass.
    	boolean handled = false;
    	switch (item.getItemId()) {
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
    			// Scrolls to the service's current track only when the service holds this playlist
    			// and the index is valid here; in every other case a toast says there is no
    			// current track.
    			if (isCurrentPlaylistPlaying() && playlist.isValidIndex(audioService.getPlaylist().getCurrentIndex())) {
    				getListView().setSelection(audioService.getPlaylist().getCurrentIndex() - listOffset);
    				handled = true;
    				break;
    			}
            	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    			handled = true;
    			break;
    	    case R.id.refresh:
    	        // The position is saved first so populateList can restore it when the expanded
    	        // playlist arrives.
    	        saveListPosition();
    	    	expandPlaylist();
    	        handled = true;
    	        break;
            case R.id.share:
        		Intent intent = createShareIntent();
        		startActivity(intent);
        		handled = true;
        		break;
    	    case R.id.stop:
    	    	if (audioService != null)
    	    		startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    	    	handled = true;
    	    	break;
    	}
    	if (!handled) {
    	    // Items not handled above go to ActionBarHelper first and then to the superclass.
    	    handled = ActionBarHelper.handleOptionsItem(this, item) ? true : super.onOptionsItemSelected(item);
    	}
        return handled;
	}

	/**
	 * True when the service is bound and its playlist matches this one, whether it is playing,
	 * paused or stopped.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

    @Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        int i = info.position + listOffset;
		Playlist playlist = this.playlist;
		if (playlist != null && playlist.isValidIndex(i)) {
			AudioItem item = (AudioItem)playlist.getItem(i);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				// Group 6 opens track info; groups 1 to 4 set a ringtone, a notification sound or
				// an alarm sound, or share, each only when its flag allows.
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// A ringtone entry appears only on devices that report telephony.
			if (ringtoneEnabled && isPhoneDevice())
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
		}
	}
	
    @Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
    	// Turns the list position back into a playlist index and dispatches on the group id; every
    	// group listed here counts as handled, even when its preconditions fail and nothing
    	// happens.
    	boolean handled = false;
    	int groupId = item.getGroupId();
        int itemId = item.getItemId();
        // An item id of -1 carries no list position and goes straight to the superclass.
        if (itemId != -1) {
	        itemId += listOffset;
	    	switch (groupId) {
                case 1:
                    if (ringtoneEnabled)
                        setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
	    			break;
                case 2:
                    if (notificationEnabled)
                        setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
	    			break;
                case 3:
                    if (alarmEnabled)
                        setAsSound(itemId, RingtoneManager.TYPE_ALARM);
	    			break;
                case 4:
		    		// Shares the item's now-playing text, or "listening to" with the app title
		    		// when that text is empty; a missing playlist or item only shows a toast.
		    		if (shareEnabled) {
	    				Intent intent = null;
                        Playlist playlist = this.playlist;
	    				if (playlist != null) {
	                    	AudioItem audioItem = (AudioItem)playlist.getItem(itemId);
	    					if (audioItem != null) {
		                    	String nowPlayingText = buildNowPlayingText(audioItem);
		                    	if (nowPlayingText.length() == 0) {
		                    		nowPlayingText =
						                getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, themeId));
		                    	}
		                    	intent = new Intent(Intent.ACTION_SEND);
		                    	intent.setType("text/plain");
		                    	intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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
	    			break;
                case 6: {
                    Playlist playlist = this.playlist;
                    if (playlist != null) {
                    	AudioItem audioItem = (AudioItem)playlist.getItem(itemId);
                        // Records the item and opens the progress dialog; the fetch itself is
                        // started by onPrepareDialog for that dialog.
                        if (audioItem != null) {
                            audioItem.getSource().isLiveStream();
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_INFO);
                        }
                    }
                    break;
                }
                case 11: {
                    Playlist playlist = this.playlist;
                    if (playlist != null) {
                    	AudioItem audioItem = (AudioItem)playlist.getItem(itemId);
                        // Only downloadable items that are not live streams are downloaded; a
                        // bound cache service is called directly, otherwise a DOWNLOAD command
                        // with autoplay on is sent to the cache service.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.getSource().isLiveStream()) {
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadFile(audioItem.getUri(), false, true);
                            } else
                            {
                                Intent downloadIntent = new Intent("com.BrideFen.AudioCache.action.DOWNLOAD", (android.net.Uri)null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.BrideFen.extra.FROM_URI", audioItem.getUri());
                                downloadIntent.putExtra("com.BrideFen.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    Playlist playlist = this.playlist;
                    if (playlist != null) {
                    	AudioItem audioItem = (AudioItem)playlist.getItem(itemId);
                        // Same as group 11 but with autoplay off in both paths.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.getSource().isLiveStream()) {
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadFile(audioItem.getUri(), false, false);
                            } else
                            {
                                Intent downloadIntent = new Intent("com.BrideFen.AudioCache.action.DOWNLOAD", (android.net.Uri)null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.BrideFen.extra.FROM_URI", audioItem.getUri());
                                downloadIntent.putExtra("com.BrideFen.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                	Playlist p = playlist;
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (p != null && audioCacheService != null) {
                    	AudioItem item2 = (AudioItem)p.getItem(itemId);
                        if (item2 != null) {
                            audioCacheService.cancelDownload(item2.getUri());
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both start the chosen track.
                case 14:
	                playTrackAt(itemId);
	                break;
                case 15:
	                playTrackAt(itemId);
	                break;
                case 16:
	                if (audioService != null) {
	                	Playlist p = playlist;
	                	boolean isPlaylistPlaying = p != null && p.matches(audioService.getPlaylist());
	                	// Pauses only when the service holds this playlist and the chosen item is
	                	// its current track, so a pause on another row does nothing.
	                	if (isPlaylistPlaying && p.isCurrentIndex(itemId)) {
	            			audioService.refreshPlaylist();
	            			audioService.setAutoPlay(false);
	                		startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
	                	}
	                }
	                break;
	            case 17:
	                if (audioService != null) {
	                	Playlist p = playlist;
	                	boolean isPlaylistPlaying = p != null && p.matches(audioService.getPlaylist());
	                	// Stops under the same condition as group 16.
	                	if (isPlaylistPlaying && p.isCurrentIndex(itemId)) {
	            			audioService.refreshPlaylist();
	            			audioService.setAutoPlay(false);
	                		startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
	                	}
	                }
	                break;
	            case 18:
	            	if (audioService != null && playlist != null) {
	                	Playlist p = playlist;
	                	boolean isPlaylistPlaying = p.matches(audioService.getPlaylist());
	                	boolean changed = false;
	                	// For the current track of this playlist the playback position is reset
	                	// and the cached progress set to 0; for any other track only the cached
	                	// progress is cleared, and only with a bound cache service. The list is
	                	// refreshed only when something changed.
	                	if (isPlaylistPlaying && p.isCurrentIndex(itemId)) {
	        				audioService.refreshPlaylist();
	        				audioService.setAutoPlay(false);
	        				audioService.resetPosition();
	        				if (audioCacheService != null) audioCacheService.setProgress(p.getTrackUri(itemId), 0);
	        				changed = true;
	                	} else if (audioCacheService != null) {
	                		audioCacheService.setProgress(p.getTrackUri(itemId), 0);
	                		changed = true;
	                	}
	                	if (changed) {
		                	BaseAdapter adapter = (BaseAdapter)getListAdapter();
		                	if (adapter != null) adapter.notifyDataSetChanged();
	                	}
	            	}
	                break;
	            case 19: {
                    Playlist p = playlist;
                    if (p != null) {
                    	AudioItem item2 = (AudioItem)p.getItem(itemId);
                        if (item2 != null)
                        {
                            // Deletes the cached file through the bound cache service, or sends a
                            // DELETE command when it is not bound.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item2.getUri());
                            } else {
                                Intent deleteIntent = new Intent("com.BrideFen.AudioCache.action.DELETE", (android.net.Uri)null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.BrideFen.extra.FROM_URI", item2.getUri());
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
	            }
                default:
                    return super.onContextItemSelected(item);
	    		
	    	}
            handled = true;
        } else
        {
            handled = super.onContextItemSelected(item);
        }
        return handled;
	}

    @Override
	protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 0:
                dialog = DialogFactory.create(this);
                break;
            case 2:
        		LayoutInflater factory = LayoutInflater.from(this);
        		trackInfoView = factory.inflate(R.layout.audio_track_info, null);
               	AlertDialog.Builder builder = new AlertDialog.Builder(this)
                		.setTitle(R.string.track_info_dialog_title)
                		.setView(trackInfoView)
                		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        	public void onClick(DialogInterface dialog, int whichButton) {
                        		// Closing the info dialog either way clears the flag, so a saved
                        		// state will not show it again.
                        		showingTrackInfo = false;
                        	}
                		})
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        	public void onCancel(DialogInterface dialog) {
                        		showingTrackInfo = false;
                        	}
                		});
               	dialog = builder.create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                	// Cancelling the progress dialog cancels the fetch and removes the dialog, so
                	// the next showDialog(3) builds and prepares it anew.
                	public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
			                pendingTrackInfoItem = null;
	            			removeDialog(DIALOG_GETTING_INFO);
						}
                	}
                });
            	dialog = progress;
                break;
            default:
            	dialog = super.onCreateDialog(id);
        }
	    return dialog;
	}

    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_SHOWING_INFO) {
    		if (showingTrackInfo && trackInfoView != null) {
    			TextView text;
        		// A missing title falls back to the "no title" text instead of hiding the line.
        		text = (TextView)trackInfoView.findViewById(R.id.title_text);
        		if (text != null) {
	        		if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
	        			text.setText(trackInfoTitle);
	        		} else {
	        			text.setText(getString(R.string.track_has_no_title));
	        		}
        		}
			    View heading;
				View line;
        		heading = trackInfoView.findViewById(R.id.artist_heading);
        		line = trackInfoView.findViewById(R.id.artist_line);
        		text = (TextView)trackInfoView.findViewById(R.id.artist_text);
        		// Each section follows one rule: a non-empty text shows its heading, divider and
        		// text, and an empty or null text hides all three.
        		if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
	        			text.setText(trackInfoArtist);
	        			text.setVisibility(View.VISIBLE);
                    }
        		} else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
	        			text.setVisibility(View.GONE);
        		}
        		heading = trackInfoView.findViewById(R.id.album_heading);
        		line = trackInfoView.findViewById(R.id.album_line);
        		text = (TextView)trackInfoView.findViewById(R.id.album_text);
        		if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
	        			text.setText(trackInfoAlbum);
	        			text.setVisibility(View.VISIBLE);
                    }
        		} else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
	        			text.setVisibility(View.GONE);
        		}
        		heading = trackInfoView.findViewById(R.id.year_heading);
        		line = trackInfoView.findViewById(R.id.year_line);
        		text = (TextView)trackInfoView.findViewById(R.id.year_text);
        		if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
	        			text.setText(trackInfoYear);
	        			text.setVisibility(View.VISIBLE);
                    }
        		} else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
	        			text.setVisibility(View.GONE);
        		}
        		heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        		line = trackInfoView.findViewById(R.id.shoutcast_line);
        		text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        		if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
	        			text.setText(trackInfoShoutcast);
	        			text.setVisibility(View.VISIBLE);
                    }
        		} else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
	        			text.setVisibility(View.GONE);
        		}
        		heading = trackInfoView.findViewById(R.id.description_heading);
        		line = trackInfoView.findViewById(R.id.description_line);
        		text = (TextView)trackInfoView.findViewById(R.id.description_text);
        		if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
	        			text.setText(trackInfoDescription);
	        			text.setVisibility(View.VISIBLE);
                        // Restoring the scroll is posted so it runs after layout, when the scroll
                        // view knows the height of its content.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                          scrollView.post(new Runnable() {
                              public final void run() {
                                  scrollView.scrollTo(0, trackInfoScrollY);
                              }
                          });
                    }
        		} else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
	        			text.setVisibility(View.GONE);
        		}
    		}
    	} else if (id == DIALOG_GETTING_INFO) {
            // Chooses the fetch by source: live streams get a ShoutcastInfoTask, assets an
            // AssetTrackInfoTask over an opened file descriptor, and all other items a
            // RemoteTrackInfoTask on their URI.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.getSource().isLiveStream()) {
                    pendingTrackInfoItem = item;
                    ShoutcastInfoTask.LocalTrackInfoCallback callback = new ShoutcastInfoTask.LocalTrackInfoCallback() {
                        // Runs when the stream lookup finishes: it removes the progress dialog and
                        // fills the fields, then shows dialog 2.
                        public final void onResult(ShoutcastInfo info) {
                            removeDialog(DIALOG_GETTING_INFO);
                            pendingTrackInfoItem = null;
                            // A missing or empty result shows only the item's title with an empty
                            // stream section.
                            if (info != null && info != ShoutcastInfo.empty()) {
                                String eol = System.getProperty("line.separator");
                                // The song title follows the station title after two line
                                // separators, so "Station" and "Tune" become "Station", a blank
                                // line, then "Tune".
                                if (info.getSongTitle().length() > 0)
                                    trackInfoTitle = item.getTitle() + eol + eol + info.getSongTitle();
                                else
                                    trackInfoTitle = item.getTitle();
                                // The stream section is one line each for status, listeners, peak,
                                // maximum and bitrate; a status other than 0 reads as online.
                                trackInfoShoutcast =
                                        (info.getStatus() != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                                        eol +
                                        getString(R.string.metadata_current_listeners, new Object[] {
                                        Integer.valueOf(info.getCurrentListeners()), Integer.valueOf(info.getUniqueListeners())
                                    }) +
                                        eol +
                                        getString(R.string.metadata_peak_listeners, new Object[] {
                                        Integer.valueOf(info.getPeakListeners())
                                    }) +
                                        eol +
                                        getString(R.string.metadata_max_listeners, new Object[] {
                                        Integer.valueOf(info.getMaxListeners())
                                    }) +
                                        eol +
                                        getString(R.string.metadata_bitrate, new Object[] {
                                        Integer.valueOf(info.getBitrate())
                                    });
                            } else
                            {
                                trackInfoTitle = item.getTitle();
                                trackInfoShoutcast = "";
                            }
                            // Stream info has no artist, album or year, so those sections are
                            // hidden.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.getDescription();
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            trackInfoTask = null;
                            showDialog(2);
                        }

                    };
                    trackInfoTask = new ShoutcastInfoTask(callback);
                    ((ShoutcastInfoTask)trackInfoTask).execute(new String[] {
                        item.getUri()
                    });
                } else
                {
                    pendingTrackInfoItem = item;
                    MetadataListener listener = new MetadataListener() {
                        // Fills artist, album and year from the metadata, or empties them when
                        // none came back, then swaps the progress dialog for the info dialog.
                        public final void onMetadata(TrackMetadata info) {
                            removeDialog(DIALOG_GETTING_INFO);
                            pendingTrackInfoItem = null;
                            trackInfoTitle = item.getTitle();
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
                            showDialog(2);
                        }

                    };
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String uri = item.getUri();
                            String folder = playlist != null ? playlist.getFolder() : null;
                            // Assets are opened relative to the playlist folder: folder "music"
                            // and URI "a.mp3" give "music/a.mp3", and a null or empty folder uses
                            // the URI alone.
                            String filename = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            assetTask.execute(new AssetFileDescriptor[] {
                                afd
                            });
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null)
                                handler.post(new Runnable() {
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_INFO);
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
                                        showDialog(2);
                                    }

                                });
                        }
                    } else {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] {
                            item.getUri()
                        });
                    }
                }
            } else
            if (handler != null)
                handler.post(new Runnable() {
                    public final void run() {
                        removeDialog(DIALOG_GETTING_INFO);
                        Toast.makeText(Radio127959.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }

                });
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Whether the device has telephony; a ringtone can't be set without it.
    private boolean isPhoneDevice() {
        boolean isPhone = false;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as a phone; only an explicit PHONE_TYPE_NONE rules it
        // out.
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            isPhone = true;
        }
        return isPhone;
    }
    
    /**
     * Asks SetRingtoneService to install the item as the given sound type after checking that
     * external storage is mounted, that the index is valid, that the item is no live stream and,
     * for ringtones, that the device has telephony; each failed check shows a toast naming the
     * type.
     */
    private void setAsSound(int itemId, int ringtoneType) {
    	if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
    		Playlist playlist = this.playlist;
    		if (playlist != null) {
            	AudioItem audioItem = playlist.isValidIndex(itemId) ? (AudioItem)playlist.getItem(itemId) : null;
    			if (audioItem != null) {
        		    if (audioItem.getSource().isLiveStream()) {
        		    	Toast.makeText(this,
        		    			getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
        		    			Toast.LENGTH_LONG).show();
        	    	} else if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
            		    Intent intent = new Intent(this, SetRingtoneService.class);
            	    	intent.putExtra("com.BrideFen.SetRingtoneService.AUDIO_ITEM", audioItem);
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
    		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    	}
    }

    /**
     * Gives the display name for the three RingtoneManager types used here; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
		String ringtoneTypeDisplayName;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
			ringtoneTypeDisplayName = getString(R.string.ringtone);
			break;
			case RingtoneManager.TYPE_NOTIFICATION:
			ringtoneTypeDisplayName = getString(R.string.notification_sound);
			break;
			case RingtoneManager.TYPE_ALARM:
			ringtoneTypeDisplayName = getString(R.string.alarm_sound);
			break;
			default:throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return ringtoneTypeDisplayName;
	}

    /**
     * Builds the share text: with an active service, "listening to" plus the now-playing title
     * unless it is the "no track" text, then the item's URI when shareable; otherwise the
     * playlist's current item through buildNowPlayingText; and the app title when the text is
     * still empty.
     */
    private Intent createShareIntent() {
    	String nowPlayingText = "";
    	if (audioService != null && audioService.isActive()) {
	    	String title = audioService.getNowPlayingText();
    		if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
    			nowPlayingText = getString(R.string.listening_to, title);
    		}
    		AudioItem item = audioService.getCurrentItem();
    		if (item != null && item.isUriShareable()) {
    			// A space separates the title from the URI only when there is a title before it.
    			if (nowPlayingText.length() > 0) nowPlayingText += " ";
    	    	nowPlayingText += item.getUri();
    		}
    	} else if (playlist != null && playlist.getCurrentIndex() != -1) {
    		AudioItem item = playlist.getCurrentItem();
    		nowPlayingText = buildNowPlayingText(item);
    	}
    	if (nowPlayingText.length() == 0) {
    		nowPlayingText = getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, themeId));
    	}
    	Intent intent = new Intent(Intent.ACTION_SEND);
    	intent.setType("text/plain");
    	intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
		return intent;
    }

	/**
	 * Builds "title (artist, album, year)" with absent parts left out, adds the URI when
	 * shareable, and wraps the result in the listening_to string. For example, title "Song",
	 * artist "A" and year "1999" give "Song (A, 1999)"; with no title, the URI stands alone.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText;
		if (item != null) {
			nowPlayingText = item.getTitle();
			if (nowPlayingText != null && nowPlayingText.length() > 0) {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					nowPlayingText += " (";
					if (hasArtist) {
						nowPlayingText += artist;
						if (hasAlbum)
							nowPlayingText += ", " + album;
						if (hasYear)
							nowPlayingText += ", " + year;
					} else if (hasAlbum) {
						nowPlayingText += album;
						if (hasYear)
							nowPlayingText += ", " + year;
					} else if (hasYear) {
						nowPlayingText += year;
					}
					nowPlayingText += ")";
				}
                if (item.isUriShareable()) {
		    		if (nowPlayingText.length() > 0) nowPlayingText += " ";
		    		nowPlayingText += item.getUri();
                }
			} else {
				String uri = item.getUri();
				if (uri == null || uri.length() == 0) {
					nowPlayingText = "";
				} else {
					nowPlayingText = item.getUri();
				}
			}
		} else {
			nowPlayingText = "";
		}
		// The wrapper is applied to every result, including an empty one.
		return getString(R.string.listening_to, nowPlayingText);
	}

	// application logic
    public void onClick(View v) {
    	// Handles the control buttons: play hands this playlist to the service and plays its
    	// current index, pause and stop forward to the service, prev and next go to the service
    	// when it holds this playlist and otherwise only move the local index, and the indicators
    	// cycle shuffle and repeat.
    	if (v != null) {
    		int id = v.getId();
	            if (id == R.id.play) {
    	    		if (audioService != null) {
    	    			audioService.setPlaylist(playlist);
    	    			audioService.refreshPlaylist();
        	   			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        	   			// Without a playlist, track index 0 is sent.
        	   			serviceIntent.putExtra("com.BrideFen.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        	   			serviceIntent.putExtra("com.BrideFen.extra.PLAYER_TYPE", 3);
        	   			startService(serviceIntent);
    	    		}
    	    	} else if (id == R.id.pause) {
    	    		if (audioService != null) {
    	    			startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
    	    		}
	    	    } else if (id == R.id.stop) {
	    	    	if (audioService != null) {
	    	    		startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
	    	    	}
	    	    } else if (id == R.id.prev) {
		    	    if (isCurrentPlaylistPlaying()) {
	        	    	startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
		    	    } else if (playlist != null) {
	    	    		// With another playlist in the service, prev and next only move this
	    	    		// playlist's index and redraw the list; nothing starts playing.
	    	    		playlist.previous();
	    	    		BaseAdapter adapter = (BaseAdapter)getListAdapter();
	    	    		if (adapter != null) adapter.notifyDataSetChanged();
		    	    } else {
		    	    	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    	    }
	    	    } else if (id == R.id.next) {
		    	    if (isCurrentPlaylistPlaying()) {
	        	    	startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
	    	    	} else if (playlist != null) {
	    	    		playlist.advance(AdvanceReason.MANUAL);
	    	    		BaseAdapter adapter = (BaseAdapter)getListAdapter();
	    	    		if (adapter != null) adapter.notifyDataSetChanged();
		    	    } else {
		    	    	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    	    }
		    	} else if (id == R.id.indicator_shuffle_box) {
		        	// Shuffle toggles between SEQUENTIAL and SHUFFLE; the new state is shown as a
		        	// toast.
		        	if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
		                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
		            } else {
		                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		            }
			    } else if (id == R.id.indicator_repeat_box) {
		        	SharedPreferences sp = getSharedPreferences("com.BrideFen.AudioActivity", Context.MODE_PRIVATE);
		        	// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from
		        	// the stored mode, which defaults to OFF.
		        	RepeatMode mode = RepeatMode.valueOf(sp.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		        	switch (mode) {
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
     * Registered in onStart and unregistered in onStop; null between those calls.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Receives the playlist manager's broadcasts and installs the resulting playlist in the
	 * activity and, where it belongs there, in the service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.BrideFen.Radio127959.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
	    		// Worked out before the field is replaced, so it compares the service's playlist
	    		// with the previous one; a service without a playlist also counts as current.
	    		boolean isCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null ||
	    				audioService.getPlaylist().matches(playlist));
			    RepeatMode repeatMode = getRepeatMode();
			    ShuffleMode shuffleMode = getPlaylistMode();
			    Playlist playlist = Radio127959_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
    				// The loaded playlist gets repeat off and the stored shuffle mode, is handed
    				// to the service, shown, and saved again.
    				Radio127959.this.playlist = playlist;
                	Radio127959.this.playlist.setRepeatMode(repeatMode);
                	Radio127959.this.playlist.setShuffleMode(shuffleMode);
                	syncServicePlaylist(Radio127959.this.playlist);
                	populateList(getListView());
                	savePlaylistFile();
                	if (isCurrentPlaylist) {
                		audioService.setPlaylist(Radio127959.this.playlist);
                		audioService.refreshPlaylist();
                	}
        	        updatePlaybackState();
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == PlaybackState.Paused) {
                        startBlinking();
                    }
			    }
			} else if ("com.BrideFen.Radio127959.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With nothing saved to load, the playlist is expanded from the resources instead.
				expandPlaylist();
		    } else if ("com.BrideFen.Radio127959.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
	    		boolean isCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null ||
	    				audioService.getPlaylist().matches(playlist));
			    RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getPlaylistMode();
                Playlist playlist = Radio127959_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
    				Radio127959.this.playlist = playlist;
                	Radio127959.this.playlist.setRepeatMode(repeatMode);
                	Radio127959.this.playlist.setShuffleMode(shuffleMode);
                	syncServicePlaylist(Radio127959.this.playlist);
                	populateList(getListView());
                	if (isCurrentPlaylist) {
                		audioService.setPlaylist(Radio127959.this.playlist);
                		audioService.refreshPlaylist();
             	    }
                }
        	    // The spinner is hidden even when no expanded playlist was delivered.
        	    hideRefreshSpinner();
		    } else if (!"com.BrideFen.Radio127959.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
		    		&& "com.BrideFen.Radio127959.PlaylistManager.broadcast.ERROR".equals(action)) {
		    	// Only the ERROR action gets here; its STATUS extra names a PlaylistStatus, and
		    	// only ERROR_EXPANDING acts, by hiding the spinner.
		    	String status = intent.getStringExtra("com.BrideFen.PlaylistManager.extra.STATUS");
		    	if (status != null) {
		    		PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
	    			switch (playlistStatus) {
		    			case ERROR_EXPANDING:
		    				hideRefreshSpinner();
		    				break;
		    			default:
		    				break;
	    			}
		    	}
		    }
		}
    	
    }

	// Hands a freshly loaded playlist to the service, keeping the service's current track where possible.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service's playlist equals the activity's current playlist, only the playback
		// state is copied over. When it differs and does not match the new playlist either, the
		// method returns and the service keeps its own playlist. Otherwise the service's current
		// track is looked up in the new playlist, first by the service's index, then by item and
		// then by URI, and made current there.
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.reset();
				if (!current.isEqualTo(playlist)) {
					if (!current.matches(newPlaylist)) {
						return;
					}
					int index = current.getCurrentIndex();
					// The service's index is trusted only when it still points at the item the
					// service is playing; otherwise the item is searched for, and -1 results when
					// nothing is found.
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1)
								index = newPlaylist.indexOfUri(item.getUri());
						} else
							index = -1;
					}
					// An index that is not valid in the new playlist leaves its current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.setState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.refreshPlaylist();
		}
	}

	/**
	 * True only with a bound cache service, a non-empty URI and an existing file at the cache path
	 * for that URI.
	 */
	private boolean isCachedFile(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Leaves the time view visible, so a stop made in the middle of a blink does not leave it
	 * hidden.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && timeCurrentView != null) {
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Looks up the seek bar if needed, sets it to 0 and shows 0:00.
	 */
	private void resetSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setTimeText("0:00");
	}

	private void showRefreshSpinner() {
		// The action bar may not be created yet, so remember to show
        // the spinner once it is.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the pending request too, so creating the menu later does not start the spinner again.
     */
    private void hideRefreshSpinner() {
        // action bar might not be created yet
        if (refreshMenuItem != null) {
    		refreshMenuItem.setActionView(null);
        }
    	startProgressWhenReady = false;
    }
    
	/**
	 * Acts only when the service holds this playlist: it sets the title if the view was dropped,
	 * shows the position or 0:00, starts the one-second ticker while playing, and updates the play
	 * and pause buttons.
	 */
	private void updatePlaybackState() {
		if (audioService != null && isCurrentPlaylistPlaying()) {
    		if (audioService.isActive()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
	            int position = audioService.getPosition();
	            if (position != -1)
	            	setTimeText(TimeFormatter.format(position));
	            else
	            	setTimeText("0:00");
	            // Playback in progress restarts the ticker chain of timeUpdater.
	            if (audioService.isPlaying() && timeCurrentView != null)
	                timeCurrentView.postDelayed(timeUpdater, 1000L);
    		} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
    	}
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
	 * receiver expand instead.
	 */
	private void loadPlaylistFile(long maxAge) {
		Intent intent =
                new Intent("com.BrideFen.Radio127959.PlaylistManager.action.LOAD", null, this, Radio127959_PlaylistManager.class);
		intent.putExtra("com.BrideFen.PlaylistManager.extra.FILENAME", PLAYLIST_DOWNLOADED_FILENAME);
		intent.putExtra("com.BrideFen.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * The manager takes the playlist to save from its static field, so it is set just before the
	 * service is started.
	 */
	private void savePlaylistFile() {
		Intent intent =
                new Intent("com.BrideFen.Radio127959.PlaylistManager.action.SAVE", null, this, Radio127959_PlaylistManager.class);
		intent.putExtra("com.BrideFen.PlaylistManager.extra.FILENAME", PLAYLIST_DOWNLOADED_FILENAME);
		Radio127959_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

    /**
     * Shows pause and hides play only when playing and the service holds this playlist; in every
     * other case play is shown and pause hidden.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean isCurrentPlaylist = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * One toast is reused, so a rapid sequence of messages replaces the text instead of queueing
     * toasts.
     */
    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            if (statusToast == null) statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    		if (statusToast != null) {
    			statusToast.setText(toastMessage);
    			statusToast.show();
    		}
	    }
    }

    /**
     * Looks up the time view on first use, since onCreate does not store it.
     */
    private void setTimeText(String timeText)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(timeText);
    }

    /**
     * Records the title in statusText, which is saved for recreation and compared against the "no
     * track" text by the receiver.
     */
    private void setTrackTitle(String title)
    {
    	statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        Radio127959 owner;

        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Mirrors the playback service's broadcasts in the controls; everything is ignored unless the
     * service holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

    	public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (isCurrentPlaylistPlaying()) {
	            if ("com.BrideFen.broadcast.STATE_CHANGED".equals(action)) {
	                String stateString = intent.getStringExtra("com.BrideFen.extra.STATE");
	                intent.getIntExtra("com.BrideFen.extra.PLAYER_TYPE", 0);
	                // The state extra holds a PlaybackState name; Paused starts blinking,
	                // Preparing and Playing stop it, and Stopped resets the time and seek bar.
	                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
	                switch (state) {
	                case Paused:
	                    updatePlayPauseButtons(false);
	                    startBlinking();
	                    break;
	                case Preparing:
	                    if (audioService != null)
	                        setTrackTitle(audioService.getNowPlayingText());
	                    updatePlayPauseButtons(true);
	                    stopBlinking();
	                    if (seekBar != null)
	                        seekBar.setProgress(0);
	                    setTimeText("0:00");
	                    break;
	                case Playing:
	                    updatePlaybackState();
	                    updatePlayPauseButtons(true);
	                    stopBlinking();
	                    break;
	                case Stopped:
	                    resetSeekBar();
	                    updatePlayPauseButtons(false);
	                    stopBlinking();
                        // On stop the title is cleared, unless it already shows the "no track"
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
	                    break;	
	                default:
	                	break;
	                }
	    	        // Every state change redraws the list so that the rows reflect the new
	    	        // playback state.
	    	        BaseAdapter adapter = (BaseAdapter)getListAdapter();
	    	        if (adapter != null) adapter.notifyDataSetChanged();
	            } else if ("com.BrideFen.broadcast.POSITION_CHANGED".equals(action)) {
	            	if (seekBar != null) {
	            		int position = intent.getIntExtra("com.BrideFen.extra.SEEK_POSITION", 0);
	            		seekBar.setProgress(position);
		            	setTimeText(com.BrideFen.TimeFormatter.format(position));
	            	} else {
		            	int position = intent.getIntExtra("com.BrideFen.extra.SEEK_POSITION", 0);
		            	setTimeText(com.BrideFen.TimeFormatter.format(position));
	            	}
	            } else if ("com.BrideFen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	            	// An empty text shows "no track"; otherwise a stopped service clears a title
	            	// that holds real text instead of showing the new one.
	            	String nowPlayingText = intent.getStringExtra("com.BrideFen.extra.NOW_PLAYING_TEXT");
	            	if (nowPlayingText == null || nowPlayingText.length() == 0) {
	            		nowPlayingText = getString(R.string.no_track);
	            	} else if (!(audioService == null || audioService.getState() != PlaybackState.Stopped || statusText == null || statusText.equals(getString(R.string.no_track))))
	            		nowPlayingText = "";
	            	setTrackTitle(nowPlayingText);
		        } else if ("com.BrideFen.broadcast.ERROR".equals(action)) {
		        	String errorMessage = intent.getStringExtra("com.BrideFen.extra.ERROR_MESSAGE");
		        	if (errorMessage != null) setTrackTitle(errorMessage);
	            }
	        }
        }
    }

    /**
     * Walks the playlist off the main thread and corrects the cache service's per-item records;
     * the list is redrawn afterwards only if some record changed.
     */
    final class CacheStatusTask extends AsyncTask {

        /**
         * Dereferenced without a null check in doInBackground and onPostExecute, so it has to be
         * assigned before execute.
         */
        Radio127959 owner;

    	protected final Object doInBackground(Object none[])
        {
        	boolean needsUpdate = false;
            Playlist playlist = owner.playlist;
            if (playlist != null && owner.audioCacheService != null)
            {
                // deleteStale is true when caching is enabled and resumeQueued when auto-download
                // is enabled.
                boolean deleteStale = CacheSettings.isCacheEnabled();
                boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null)
                {
                    boolean isCurrentPlaylist = playlist.matches(owner.audioService.getPlaylist());
                    // When another playlist is playing, an empty item stands in for the current
                    // one, so no item of this playlist counts as current.
                    AudioItem currentItem = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                	// The loop checks isCancelled on each pass, so the cancel in onStop ends the
                	// walk early.
                	for (int i = 0, size = playlist.size(); i < size && !isCancelled(); i++) {
            			AudioItem item2 = playlist.getItem(i);
                        if (item2 != null)
                        {
                            String s = item2.getUri();
                            boolean isCurrentItem = item2.isSameAs(currentItem);
                            if (owner.audioCacheService.hasItem(s))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getItem(s);
                                // The downloaded flag is cleared unless caching is enabled and the
                                // cached file exists; for example, a missing file or caching off
                                // both clear it.
                                if (cacheItem.isDownloaded() && !(deleteStale && owner.isCachedFile(s)))
                                {
                                    owner.audioCacheService.setDownloaded(s, false);
                                    needsUpdate = true;
                                }
                                CacheState state2 = cacheItem.getState();
                                // Queued downloads are resumed when auto-download is on, but only
                                // for downloadable items that are not live streams.
                                if (resumeQueued && state2 == CacheState.QUEUED)
                                {
                                    if (item2.isDownloadable() && !item2.getSource().isLiveStream())
                                    {
                                        owner.audioCacheService.downloadFile(item2.getUri(), false, false);
                                    }
                                } else if ((state2 == CacheState.PLAYING || state2 == CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem))
                                {
                                    owner.audioCacheService.setStatus(s, CacheState.STOPPED);
                                    needsUpdate = true;
                                }
                            }
                            // The current track's record is set to STREAMING, PLAYING or PAUSED
                            // according to the service.
                            if (isCurrentPlaylist && isCurrentItem)
                            {
                                if (owner.audioService.isPlaying())
                                {
                                    if (owner.audioService.isStreaming())
                                    {
                                        owner.audioCacheService.setStatus(s, CacheState.STREAMING);
                                        needsUpdate = true;
                                    } else
                                    {
                                        owner.audioCacheService.setStatus(s, CacheState.PLAYING);
                                        needsUpdate = true;
                                    }
                                } else
                                if (owner.audioService.isPaused())
                                {
                                    owner.audioCacheService.setStatus(s, CacheState.PAUSED);
                                    needsUpdate = true;
                                }
                            }
                        }
                    }

                } else
                {
                	// Without a playback service only the downloaded flags are checked, by the
                	// same rule as above.
                	for (int j = 0, size = playlist.size(); j < size && !isCancelled(); j++) {
            			AudioItem item2 = playlist.getItem(j);
                        if (item2 != null)
                        {
                            String s = item2.getUri();
                            if (owner.audioCacheService.hasItem(s)
                                    && owner.audioCacheService.getItem(s).isDownloaded()
                                    && !(deleteStale && owner.isCachedFile(s)))
                            {
                                owner.audioCacheService.setDownloaded(s, false);
                                needsUpdate = true;
                            }
                        }
                    }

                }
                return new Boolean(needsUpdate);
            } else
            {
                return new Boolean(false);
            }
        }
    	
        protected final void onCancelled()
        {
        }

        /**
         * Redraws the list only when the walk changed something and was not cancelled.
         */
        protected final void onPostExecute(Object obj)
        {
            Boolean needsUpdate = (Boolean)obj;
            if (!isCancelled() && needsUpdate)
            {
                BaseAdapter adapter = (BaseAdapter)owner.getListAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver
	{
	
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.BrideFen.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.BrideFen.SetRingtoneService.ERROR".equals(action);
			}
		}
	
	}
}
