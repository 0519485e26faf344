/*
 * Shows a list of radio tracks from a bundled playlist and drives an AudioService, bound in
 * onStart, to play, pause, stop and step through them, mirroring the service's broadcasts in the
 * on-screen title, time text and buttons. When the resource playlist is expandable, a separate
 * Radio127995_PlaylistManager service loads, expands and saves it as JSON and reports back through
 * broadcasts; each report replaces the playlist field and re-syncs the service. The playlist
 * field, audioService and playlistOffset are shared by the list, menu, dialog and receiver code,
 * and list positions become playlist indices by adding playlistOffset. The binding and all three
 * receivers are set up in onStart and released in onStop, so callbacks arrive only between those
 * two calls. Track info is fetched asynchronously behind a progress dialog and then shown in a
 * second dialog.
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
 * The activity is its own click listener: onClick dispatches on the clicked view's id to play,
 * pause, stop, previous, next, shuffle or repeat handling.
 */
public class Radio127995 extends SherlockListActivity implements View.OnClickListener {

	// Context menu groups
	private static final int RINGTONE_CONTEXT_MENU_GROUP = 1;
	/**
	 * A context menu item's group id selects the action in onContextItemSelected, while its item
	 * id carries the list position it was created for.
	 */
	private static final int NOTIFICATION_SOUND_CONTEXT_MENU_GROUP = 2;
	private static final int ALARM_SOUND_CONTEXT_MENU_GROUP = 3;
	private static final int SHARE_CONTEXT_MENU_GROUP = 4;
	private static final int AUDIO_CONTEXT_MENU_GROUP = 6;

	// Dialog ids
	private static final int DIALOG_WAIT_FOR_LOAD = 0;
	/**
	 * DIALOG_TRACK_INFO_TASK is the progress dialog whose onPrepareDialog starts the metadata
	 * fetch; its callback removes it and opens DIALOG_TRACK_INFO with the results.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_TASK = 3;

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms; passed to the playlist manager as the maximum age of
	 * the saved playlist file on a normal start or restart.
	 */
	private static final long MILLISECS_PER_DAY = 86400000L;
	/**
	 * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from
	 * getPreferences(MODE_PRIVATE), which holds the list scroll position and playlist state.
	 */
	private static final String PREFS_NAME = "com.BrideFen.AudioActivity";

	private static boolean sBlinkEnabled = true;

	/**
	 * -1 means the theme id has not been resolved yet; onCreate resolves it once and later code
	 * reuses the value.
	 */
	int actionBarStyle = -1;
	/**
	 * Static, so every instance of this activity shares one resolver.
	 */
	private static ActionBarHelper.ThemeResolver themeHelper = new ActionBarHelper.ThemeResolver();

	// Offset added to list positions to get playlist indices.
	private int playlistOffset;

	/**
	 * Data behind the list adapter; replaced wholesale when the playlist manager reports a loaded
	 * or expanded playlist, or by the service's own playlist object on connect when the two are
	 * the same.
	 */
	private Playlist playlist;

    /** Default play mode from the preferences. */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast is reused so a new status message replaces the text of one still on screen
     * instead of queueing behind it.
     */
    private Toast statusToast = null;

    // Indicates whether we're currently bound to the audio service.
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared in onStop, so a second onStart before
     * onServiceConnected does not bind twice.
     */
    private boolean serviceBindRequested = false;
    /**
     * True only on a fresh start; whichever of refreshListView or onServiceConnected first sees
     * both the playlist and the service may start track 0, and then clears it.
     */
    private boolean initialLoad;

    // Playback buttons
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // Flags to indicate which context menu items are enabled
    private boolean ringtoneEnabled = false;
    /**
     * These flags gate both adding the items in onCreateContextMenu and acting on them in
     * onContextItemSelected; with ringtone, notification and alarm off, the menu offers track info
     * and share.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    // Whether the Share action item uses a ShareActionProvider.
    private boolean shareProviderEnabled = false;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * A non-null receiver means it is registered; onStop unregisters each one and nulls it so
     * onStart registers it again.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    // Saved instance state
    private Parcelable savedListState;
    /**
     * Whether the resource playlist must go through the playlist manager; saved in the bundle so a
     * restore while the manager is busy keeps the earlier decision.
     */
    private boolean playlistExpandable;
    /**
     * True while the result dialog should be showing; both the OK button and cancel clear it, and
     * onPrepareDialog fills the dialog only when it is set.
     */
    private boolean showingTrackInfo = false;
    private boolean retainingInstance = false;
    /**
     * Whether the refresh action stays in the options menu; set only for expandable playlists.
     */
    private boolean needRefreshAction = false;
    /**
     * Set when the refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu shows the spinner then.
     */
    private boolean refreshPending = false;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Vertical scroll of the track info dialog, saved in the bundle and reapplied after the
     * description is laid out.
     */
    int trackInfoScrollY = 0;
    /**
     * Item whose info is being fetched; kept across recreation so onPrepareDialog has an item to
     * fetch for, and cleared when a result or a cancel arrives.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Null before the options menu is built and whenever the refresh item was removed; show and
     * hide of the spinner check it.
     */
    private MenuItem refreshMenuItem;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; onServiceDisconnected
     * and onStop leave it set.
     */
    private AudioService audioService;

    private boolean cacheBound;

    /**
     * Set by cacheServiceConnection; while null, the download and delete actions fall back to
     * starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;

    private CacheSession cacheStatus;

    // Views
	private View trackInfoView;

    /**
     * Looked up lazily by setTrackTitle; it is nulled in onStop and in playTrack, and
     * updateNowPlaying rewrites the title only while it is null.
     */
    private TextView titleView;
    /**
     * Looked up lazily by setTimeText and also toggled by the blink runnable.
     */
    private TextView currentTimeView;

    // Albumart
    private ImageView albumArtView;

	// Transport controls
	private SeekBar progressBar;
	/**
	 * Last text passed to setTrackTitle, kept even when no title view exists; saved in the bundle
	 * and compared with the no_track string to decide whether to blank the title.
	 */
	private String statusText;

	// Blinks the current time while playback is paused
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {

		@Override
		public final void run() {

			if (currentTimeView != null) {

				// blinkState is read and then flipped, so successive runs alternate visible and
				// invisible; stopBlinking forces the view back to visible whichever phase it
				// stopped in.
				if (blinkState) {

					currentTimeView.setVisibility(View.VISIBLE);

				} else {

					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkState = !blinkState;
			}
		}
	});
    private boolean blinkState = false;

    /**
     * Created on the thread that constructs the activity, so posted runnables run there; used to
     * defer dialog changes out of onPrepareDialog.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; stays -1 when no default display is available.
     */
    private int screenRotationValue = -1;

	/**
	 * Builds the screen and wires the transport buttons, restores track-info, title and refresh
	 * state from the bundle, then either asks the playlist manager to load the playlist or builds
	 * it directly from resources and fills the list. Binding to the audio service happens later,
	 * in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		// Inflate the playback controls
		ViewStub indicators = (ViewStub) findViewById(R.id.music_controls);
		// The stub may be absent from the layout; then no controls are inflated and the button
		// lookups below may find nothing.
		if (indicators != null) {

			indicators.setLayoutResource(R.layout.radio_controls);
			// With View.NO_ID the inflated controls keep the id from their own layout.
			indicators.setInflatedId(View.NO_ID);
			View inflatedIndicators = indicators.inflate();
			// When inflation yields no view, the stub is hidden rather than left taking space.
			if (inflatedIndicators == null) {

	    		indicators.setVisibility(View.GONE);

			} else {
				
				TextView trackTitle = (TextView) inflatedIndicators.findViewById(R.id.track_title);
	    		if (trackTitle != null) {

	    			// An IllegalArgumentException from the colour parse is swallowed, leaving the
	    			// title's layout colour in place.
	    			try {

	    				trackTitle.setTextColor(ColorParser.parse("#bebebe"));

	    			} catch (IllegalArgumentException e) {}
				}
			}
		}

		// On a new instance these fields are null, so the buttons are found once here and later
		// lookups reuse them.
		if (playButton == null) {

			playButton = (ImageButton) findViewById(R.id.play);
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

        if (actionBarStyle == -1) {

        	actionBarStyle = ActionBarHelper.getThemeId(this);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {

        	ActionBarHelper.setupActionBar(actionBar, false, themeHelper.resolve(this, "list"));
        	ActionBarHelper.applyTheme(this, actionBar, actionBarStyle);
        }

        ListView lv = getListView();
        registerForContextMenu(lv);

		// True if track info was showing or being fetched
		boolean trackInfoActive;
		// The keys read here match those written by onSaveInstanceState; missing strings come back
		// null and missing booleans false.
		if (savedInstanceState != null) {

			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending fetch counts as active even when the result dialog was not yet showing;
			// this choice sets the load age further down.
			trackInfoActive = pendingTrackInfoItem != null ? true : showingTrackInfo;
           	trackTitle = savedInstanceState.getString("TrackInfoTitle");
           	trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
           	trackYear = savedInstanceState.getString("TrackInfoYear");
           	trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
           	trackDescription = savedInstanceState.getString("TrackInfoDescription");
           	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Restoring the title puts the previous status text back before the service
			// reconnects.
			if (statusText != null) {

				setTrackTitle(statusText);
			}
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

		} else {

			trackInfoActive = false;
		}

		// Play the first track on a fresh start once the playlist and service are ready.
		initialLoad = savedInstanceState == null;

		// Only when the manager is neither loading nor expanding is a new decision made; otherwise
		// its pending broadcast will deliver the playlist.
		if (!Radio127995_PlaylistManager.isLoadingOrExpanding(this)) {

			playlistExpandable = Playlist.isExpandable(this, R.array.Radio127995_track_types, R.array.Radio127995_track_files);
			if (playlistExpandable) {

				needRefreshAction = true;
				// Fresh start with no track info: maxAge is MILLISECS_PER_DAY. If track info was
				// showing or a fetch was pending, either flag is true and maxAge is 0.
				loadPlaylist(!showingTrackInfo && !trackInfoActive ? MILLISECS_PER_DAY : 0);

			} else {

				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// At this point both playlist and audioService are still null, so getPlaylistMode
				// returns the stored PLAYLIST_MODE or, with none stored, SEQUENTIAL.
				playlist = builder
	        		.setName("Radio127995/radio_playlist_510201_378700_127995")
	        		.loadFromResources(this, R.array.Radio127995_track_files, R.array.Radio127995_track_titles, R.array.Radio127995_track_descriptions, R.array.Radio127995_track_types)
	        		.setAdvanceMode(Playlist.AdvanceMode.AUTOMATIC)
	        		.setShuffleMode(getPlaylistMode())
	        		.setRepeatMode(Playlist.RepeatMode.OFF)
	        		.setOwner(getClass().getName())
	        		.build();

				// audioService is not bound yet on a new instance, so the first-track autoplay in
				// refreshListView waits for onServiceConnected.
				refreshListView(lv);
			}

		} else {

			// While the manager is busy, a fresh start recomputes expandability; a restore keeps
			// the flags read from the bundle.
			if (savedInstanceState == null) {

				playlistExpandable = Playlist.isExpandable(this, R.array.Radio127995_track_types, R.array.Radio127995_track_files);
				needRefreshAction = playlistExpandable;
			}
			// An expand already in progress shows the spinner now, or once the menu exists through
			// refreshPending.
			if (Radio127995_PlaylistManager.isExpanding(this)) {

				showRefreshProgress();
			}
		}

		// Volume keys control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityTracker.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
		ActivityHelper.init(this);

		final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		final Display display = windowManager.getDefaultDisplay();
		if (display != null) {

			screenRotationValue = display.getRotation();
		}
	}

	/**
	 * Binds the audio service once, guarded by serviceBound and serviceBindRequested, and
	 * registers receivers for the audio service, the ringtone service and the playlist manager,
	 * then refreshes the now-playing display. Also rereads the default play mode into playerType.
	 */
	@Override
	protected void onStart() {

		super.onStart();
		ActivityTracker.onStart(this);

		ActionBarHelper.refreshTheme(getSupportActionBar(), actionBarStyle);

		playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceBindRequested) {

        	serviceBindRequested = true;
			// BIND_AUTO_CREATE creates the service if it is not running; the START action and
			// PLAYER_TYPE extra travel with the bind intent.
			Intent intent = new Intent("com.BrideFen.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.BrideFen.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

		if (audioServiceReceiver == null) {

			// Five audio-service actions share one receiver; the DEFAULT category is added to each
			// of the three filters registered here.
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
		if (ringtoneReceiver == null) {

			IntentFilter filter = new IntentFilter("com.BrideFen.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.BrideFen.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {

				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {

			IntentFilter filter = new IntentFilter("com.BrideFen.Radio127995.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.BrideFen.Radio127995.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.BrideFen.Radio127995.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.BrideFen.Radio127995.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.BrideFen.Radio127995.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {

				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// If audioService is still null here, this does nothing; onServiceConnected calls it again
		// once the binding completes.
		updateNowPlaying();
	}

	/**
	 * Only for expandable playlists: after the activity returns from stopped, the manager's status
	 * picks the step. EXPANDED starts another expand, SAVED reloads with a one-day age limit, and
	 * any other status does nothing.
	 */
	@Override
	protected void onRestart() {

		super.onRestart();
		if (playlistExpandable) {

			ActivityTracker.onRestart();
			PlaylistStatus status = Radio127995_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {

				expandPlaylist();

			} else if (status == PlaylistStatus.SAVED) {

				loadPlaylist(MILLISECS_PER_DAY);
			}
		}
	}

	/**
	 * The list scroll state captured in onSaveInstanceState or onRestoreInstanceState is applied
	 * once here and then dropped, so later resumes keep the user's current scroll.
	 */
	@Override
	protected void onResume() {

		super.onResume();

		if (savedListState != null) {
			getListView().onRestoreInstanceState(savedListState);
			savedListState = null;
		}

		ActivityTracker.onResume(this);
	}


	@Override
	public void onBackPressed() {

		ActivityTracker.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Saves the list scroll position and the playlist's state and current index to the activity's
	 * private preferences, which refreshListView reads back.
	 */
	@Override
	protected void onPause() {

		ActivityTracker.onPause(this);
		super.onPause();

		savePlaylistPosition();
		retainingInstance = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds the service and unregisters all receivers, drops the cached views and
	 * hides the refresh spinner.
	 */
	@Override
	protected void onStop() {

		super.onStop();
		if (playlistExpandable) {

			if (!Radio127995_PlaylistManager.isSavingOrExpanding(this)){

				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {

			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

        if (serviceBound) {

        	unbindService(audioServiceConnection);
        	// Both flags are cleared together so the next onStart binds again.
        	serviceBound = false;
            serviceBindRequested = false;
        }
		if (audioServiceReceiver != null) {

			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {

			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {

			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

        // Dropped so they are looked up again from the current layout after a restart.
        titleView = null;
        progressBar = null;

		hideRefreshProgress();

		ActivityTracker.onStop(this);
	}

	/**
	 * Cancels any running track-info fetch and clears the service reference and the album art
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
        pendingTrackInfoItem = null;

		audioService = null;
		if (albumArtView != null) {

			albumArtView.setImageDrawable(null);
			albumArtView.setBackgroundDrawable(null);
			albumArtView = null;
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {

		// Marks that the activity is being recreated across a configuration change; onPause clears
		// it again.
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Saves the list position and track info state so
	 * that the previous state can be restored.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outData) {
		// The list state goes both into the field and into the bundle, so onResume can apply it
		// whether or not the activity is recreated.
		super.onSaveInstanceState(outData);
		savedListState = getListView().onSaveInstanceState();
		outData.putParcelable("listState", savedListState);
		// Stored only while a fetch is pending; onCreate treats its presence as track info being
		// active.
		if (pendingTrackInfoItem != null) {
			outData.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outData.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is read only while it shows; otherwise no value is stored and
		// restoring reads the default 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outData.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outData.putString("TrackInfoTitle", trackTitle);
		outData.putString("TrackInfoAlbum", trackAlbum);
		outData.putString("TrackInfoArtist", trackArtist);
		outData.putString("TrackInfoYear", trackYear);
		outData.putString("TrackInfoShoutcast", trackShoutcast);
		outData.putString("TrackInfoDescription", trackDescription);
		outData.putBoolean("StartProgressWhenActionReady", refreshPending);
		outData.putBoolean("NeedRefreshAction", needRefreshAction);
		outData.putBoolean("PlaylistIsExpandable",playlistExpandable);
		outData.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
		// Runs after onStart and before onResume, so onResume applies this state.
		savedListState = savedState.getParcelable("listState");
	}

	/**
	 * Asks the playlist manager to expand the resource playlist. An empty playlist with the same
	 * name, modes and owner is registered as the manager's current playlist, and the EXPAND intent
	 * carries the resource array ids and the JSON file name, with saving after the expand
	 * requested. The result arrives as a PLAYLIST_EXPANDED broadcast; a null build instead shows a
	 * toast and redisplays the existing playlist.
	 */
	private void expandPlaylist() {

		final Intent intent = new Intent("com.BrideFen.Radio127995.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio127995_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        Playlist source = builder
    		.setName("Radio127995/radio_playlist_510201_378700_127995")
    		.setAdvanceMode(Playlist.AdvanceMode.AUTOMATIC)
    		.setShuffleMode(getPlaylistMode())
    		.setRepeatMode(Playlist.RepeatMode.OFF)
    		.setOwner(getClass().getName())
    		.build();

        if (source != null) {

    		Radio127995_PlaylistManager.setCurrentPlaylist(source);

    		intent.putExtra("com.BrideFen.PlaylistManager.extra.FILES_RES_ID", R.array.Radio127995_track_files);
    		intent.putExtra("com.BrideFen.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio127995_track_titles);
    		intent.putExtra("com.BrideFen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio127995_track_descriptions);
    		intent.putExtra("com.BrideFen.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio127995_track_types);
    		intent.putExtra("com.BrideFen.PlaylistManager.extra.FILENAME", "Radio127995_playlist.json");
    		intent.putExtra("com.BrideFen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    		startService(intent);
    		showRefreshProgress();

        } else {

        	Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
        	refreshListView(getListView());
        }
	}

	/**
	 * Creates the adapter on first use and otherwise swaps its playlist, restores the scroll
	 * position saved by savePlaylistPosition (0, 0 when none), and on a fresh start may play track
	 * 0.
	 */
	private void refreshListView(ListView lv) {

		if (lv != null) {

			if (getListAdapter() == null) {

				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio127995));

			} else {

				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {

					adapter.setPlaylist(playlist);
				}
			}

			// Restore position
	    	SharedPreferences mPrefs = getPreferences(MODE_PRIVATE);
			if (mPrefs != null) {

		    	int index = mPrefs.getInt("listIndex", 0);
		    	int top = mPrefs.getInt("listTop", 0);
		    	// Example: index 5 and top -12 put item 5 first with 12 pixels scrolled off the
		    	// top, as saved.
		    	getListView().setSelectionFromTop(index, top);
			}

			// Autoplay trace: a stopped service plays track 0, and so does a service paused on a
			// different playlist; a service playing, or paused on this playlist, is left alone.
			// initialLoad stays set while the playlist or service is missing.
			if (initialLoad && playlist != null && audioService != null) {

				boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {

					playTrack(0);
				}
				initialLoad = false;
			}
		}
	}

	/**
	 * Makes trackNumber current, pushes the playlist to the service with autoplay off, then sends
	 * the service its play action with TRACK_INDEX. The item is read from the adapter at
	 * trackNumber, and nothing is sent when that item is null or the service is unbound.
	 */
	private void playTrack(int trackNumber) {

        if (playlist != null) {

	        playlist.setCurrentIndex(trackNumber);
        }

        AudioItem activeAudioItem = (AudioItem) getListAdapter().getItem(trackNumber);

        if (activeAudioItem != null) {

	    	if (audioService != null) {

		    	// Ensure service has the most up-to-date playlist
		    	audioService.setPlaylist(playlist);
		    	audioService.refreshPlaylist();
				audioService.setAutoPlay(false);

				// Start playing the selected track
				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.BrideFen.extra.TRACK_INDEX", trackNumber);
				startService(intent);

				// Clearing the cached title view makes the following updateNowPlaying rewrite the
				// title from the service.
				titleView = null;

				// Bind again to get callbacks if not bound
	            if (!serviceBound) {

	                serviceBindRequested = true;
	                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);

	            } else {

		        	updateNowPlaying();
	            }
			}
		}
	}

	@Override
    protected void onListItemClick(ListView lv, View v, int position, long id) {

		// Trace: with playlistOffset 0, tapping row 3 plays playlist index 3; negative results are
		// ignored.
		final int adapterPos = playlistOffset + position;
		if (adapterPos >= 0) {

			playTrack(adapterPos);
		}
        super.onListItemClick(lv, v, position, id);
    }

    /**
     * Applies the repeat mode to the service and playlist and saves it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, final String statusMessage) {

    	// The service and the local playlist each get the mode; commit writes the preference
    	// synchronously so a following read sees it.
    	if (audioService != null) {

	    	audioService.setRepeatMode(repeatMode);
    	}

		if (playlist != null) {

			playlist.setRepeatMode(repeatMode);
		}

		// Save so we can restore later
		final SharedPreferences session = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (session != null) {

			SharedPreferences.Editor e = session.edit();
			if (e != null) {

				e.putString("REPEAT_MODE", repeatMode.name());
				e.commit();
			}
		}

		if (statusMessage != null && statusMessage.length() > 0) {

			showToast(statusMessage);
		}
    }

    /**
     * Applies the shuffle mode to the activity's playlist and to the service's playlist, persists
     * it and optionally shows a toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, final String statusMessage) {

    	if (playlist != null) {

	    	playlist.setShuffleMode(shuffleMode);
    	}

    	// This local variable shadows the playlist field, so the next lines act on the service's
    	// playlist object.
    	Playlist playlist = audioService != null ? audioService.getPlaylist() : null;
    	if (playlist != null) {

	    	playlist.setShuffleMode(shuffleMode);
    	}

		// Save so we can restore later
		final SharedPreferences session = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (session != null) {

			SharedPreferences.Editor e = session.edit();
			if (e != null) {

				e.putString("PLAYLIST_MODE", shuffleMode.name());
				e.commit();
			}
		}

		if (statusMessage != null && statusMessage.length() > 0) {

			showToast(statusMessage);
		}
    }

    /**
     * Resolution order: stored PLAYLIST_MODE, then the activity's playlist, then the service, then
     * SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {

    	String storedMode = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString("PLAYLIST_MODE", null);
    	Playlist.ShuffleMode result = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
    	if (result == null) {

    		if (playlist != null) {

    			result = playlist.getShuffleMode();

    		} else if (audioService != null) {

    			result = audioService.getShuffleMode();

    		} else {

	    		result = Playlist.ShuffleMode.SEQUENTIAL;
    		}
    	}

    	return result;
	}

    /**
     * Returns OFF unconditionally; the playlist-manager receiver applies this to every loaded or
     * expanded playlist.
     */
    private Playlist.RepeatMode getRepeatMode() {

    	return Playlist.RepeatMode.OFF;
    }

    /**
     * Stores the first visible row and its pixel offset, plus the playlist state name and current
     * index. Example: row 5 first with 12 pixels hidden stores listIndex 5 and listTop -12; an
     * empty list stores 0 and 0.
     */
    private void savePlaylistPosition() {

		// Save position
    	int index = getListView().getFirstVisiblePosition();
    	View v = getListView().getChildAt(0);
    	int top = (v == null) ? 0 : v.getTop();

    	SharedPreferences mPrefs = getPreferences(MODE_PRIVATE);
		if (mPrefs != null) {

			SharedPreferences.Editor ed = mPrefs.edit();
			if (ed != null) {

				ed.putInt("listIndex", index);
				ed.putInt("listTop", top);

		    	if (playlist != null) {

		    		ed.putString("playerState", playlist.getState().name());
					ed.putInt("currentTrack", playlist.getCurrentIndex());
				}

				ed.commit();
			}
		}
    }

	/**
	 * Inflates the radio menu and then the default menu. The share item is kept only with
	 * shareProviderEnabled, which is false here, so it is removed; the refresh item is kept only
	 * when needRefreshAction is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareProviderEnabled) {

	        MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {

				ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
				if (shareActionProvider != null) {

					shareActionProvider.setShareHistoryFileName("share_history.xml");
					shareActionProvider.setShareIntent(buildShareIntent());
				}
			}

        } else {

        	menu.removeItem(R.id.share);
        }
        inflater.inflate(R.menu.default_options_menu, menu);
        if (needRefreshAction) {

        	refreshMenuItem = menu.findItem(R.id.refresh);
        	// A spinner requested before the menu existed is applied now that refreshMenuItem has
        	// been found.
        	if (refreshPending) {

        		showRefreshProgress ();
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

	/**
	 * Items handled here return true; others fall to ActionBarHelper and then to the superclass.
	 * The shuffle items update the mode but still report unhandled, so those handlers see them as
	 * well.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = true;

		switch (item.getItemId()) {
        case R.id.stop:

            if (audioService != null) {

            	startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        	}
            break;

        case R.id.refresh:

        	savePlaylistPosition();
        	expandPlaylist();
            break;

        case R.id.share:

            startActivity(buildShareIntent());
            break;

        case R.id.shuffle_mode_on:

            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        case R.id.shuffle_mode_off:

            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.repeat_mode_off:

    		// Repeat changes need a playlist; without one the item falls through to the other
    		// handlers.
    		if (playlist != null) {

                setRepeatMode(Playlist.RepeatMode.OFF, null);

    		} else {

    			handled = false;
    		}
        	break;

        case R.id.repeat_mode_single:

    		if (playlist != null) {

                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

    		} else {

    			handled = false;
    		}
            break;

        case R.id.repeat_mode_all:

    		if (playlist != null) {

    			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

    		} else {

    			handled = false;
    		}
            break;

        case R.id.goto_current_track:

			// isPlayingPlaylist guarantees audioService is non-null before getPlaylist is used.
			// Trace: service at index 7 with offset 0 selects row 7; an invalid index shows the
			// no-current-track toast.
			if (isPlayingPlaylist() && playlist.isValidIndex(audioService.getPlaylist().getCurrentIndex())) {
				getListView().setSelection(audioService.getPlaylist().getCurrentIndex() - playlistOffset);
				break;
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

        default:

        	handled = false;
            break;
		}

		handled = handled || ActionBarHelper.handleOptionsItem(this, item);

		return handled || super.onOptionsItemSelected(item);
	}

    /**
     * True only when both the service and the playlist exist and the activity's playlist matches
     * the one the service holds.
     */
    private boolean isPlayingPlaylist() {

    	boolean result = false;

    	if (audioService != null && playlist != null) {

			result = playlist.matches(audioService.getPlaylist());
		}

		return result;
	}

    /**
     * Builds the per-track menu only for a valid playlist index (list position plus offset). Each
     * item stores the raw list position as its item id, and onContextItemSelected adds the offset
     * again. Ringtone additionally needs telephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);

        final AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) menuInfo;
        final int adapterPos = mi.position + playlistOffset;

        if (playlist != null && playlist.isValidIndex(adapterPos)) {

        	final AudioItem item = playlist.getItem(adapterPos);
			if (item != null) {

				menu.setHeaderTitle(item.getTitle());
				menu.add(AUDIO_CONTEXT_MENU_GROUP, mi.position, 0, R.string.audio_context_menu_track_info);

			} else {

				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasTelephony()) {

				menu.add(RINGTONE_CONTEXT_MENU_GROUP, mi.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {

				menu.add(NOTIFICATION_SOUND_CONTEXT_MENU_GROUP, mi.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {

				menu.add(ALARM_SOUND_CONTEXT_MENU_GROUP, mi.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {

				menu.add(SHARE_CONTEXT_MENU_GROUP, mi.position, 0, R.string.audio_context_menu_share);
			}
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {

		// Holds the list position given as item id in onCreateContextMenu; -1 skips straight to
		// the superclass.
		final int adapterPosition = item.getItemId();
        if (adapterPosition != -1) {

        	final int index = adapterPosition + playlistOffset;

			// Every matched group returns true, even when its enabled flag or null checks stop the
			// action. Groups 11 to 19 have no constants here: download with and without autoplay,
			// cancel a download, play (14 and 15), pause, stop, reset progress and delete the
			// cached file.
			switch (item.getGroupId()) {

			case RINGTONE_CONTEXT_MENU_GROUP:

				if (ringtoneEnabled) {

					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				}
			    return true;

			case NOTIFICATION_SOUND_CONTEXT_MENU_GROUP:

				if (notificationEnabled) {

					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				}
				return true;

			case ALARM_SOUND_CONTEXT_MENU_GROUP:

				if (alarmEnabled) {

					setAsRingtone(index, RingtoneManager.TYPE_ALARM);
				}
				return true;

			case SHARE_CONTEXT_MENU_GROUP:

				if (shareEnabled) {

					Intent shareIntent = null;
					if (playlist != null) {

				    	final AudioItem activeItem = playlist.getItem(index);
				    	if (activeItem != null) {

				    		// Falls back to the app-title text only when the returned string is
				    		// empty.
				    		String nowPlaying = getNowPlayingText(activeItem); 
		    				if (nowPlaying.length() == 0) {
	
		    					nowPlaying = getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, actionBarStyle));
		    				}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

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
				return true;

			case AUDIO_CONTEXT_MENU_GROUP:

				if (playlist != null) {

				  	final AudioItem activeItem = playlist.getItem(index);
					if (activeItem != null) {

						// Its result is discarded; the fetch itself starts from onPrepareDialog
						// when showDialog prepares the progress dialog.
						activeItem.getSource().isLiveStream();
						pendingTrackInfoItem = activeItem;
					    showDialog(DIALOG_TRACK_INFO_TASK);
					}
				}
				return true;

			case 11:

				if (playlist != null) {

					AudioItem audioItem = playlist.getItem(index);
					// Only downloadable, non-live items are queued; a bound cache service is
					// called directly with true as its last argument, otherwise the service is
					// started with AUTOPLAY true.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.getSource().isLiveStream()) {

						if (cacheService != null) {

							cacheService.downloadFile(audioItem.getUri(), false, true);

						} else {

					        Intent intent = new Intent("com.BrideFen.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					        intent.putExtra("com.BrideFen.extra.FROM_URI", audioItem.getUri());
					        intent.putExtra("com.BrideFen.extra.AUTOPLAY", true);

					        startService(intent);
						}
					}
				}
				return true;

			case 12:

				if (playlist != null) {

					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.getSource().isLiveStream()) {

						if (cacheService != null) {

							cacheService.downloadFile(audioItem.getUri(), false, false);

						} else {

					        Intent intent = new Intent("com.BrideFen.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					        intent.putExtra("com.BrideFen.extra.FROM_URI", audioItem.getUri());
					        intent.putExtra("com.BrideFen.extra.AUTOPLAY", false);

					        startService(intent);
						}
					}
				}
				return true;

			case 13:

				// Cancelling needs the bound cache service; unlike download and delete, there is
				// no intent fallback.
				if (playlist != null && cacheService != null) {

					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {

						cacheService.cancelDownload(audioItem.getUri());
					}
				}
				return true;

			case 14:

				playTrack(index);
				return true;

			case 15:

				playTrack(index);
				return true;

			case 16:

				// Pause acts only when the service is playing this playlist and the chosen index
				// is its current track; otherwise nothing is sent.
				if (audioService != null && playlist != null) {

					boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
					if (playingPlaylist && playlist.isCurrentIndex(index)) {

						audioService.refreshPlaylist();
						audioService.setAutoPlay(false);

						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				return true;

			case 17:

				if (audioService != null && playlist != null) {

					boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
					if (playingPlaylist && playlist.isCurrentIndex(index)) {

						audioService.refreshPlaylist();
						audioService.setAutoPlay(false);

						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				return true;

			case 18:

				// For the current track, the service position and the cached progress are both
				// reset; for any other track, only the cached progress, which needs the cache
				// service. The list redraws only when something changed.
				if (audioService != null && playlist != null) {

					boolean changed = false;

					boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
					if (playingPlaylist && playlist.isCurrentIndex(index)) {

						audioService.refreshPlaylist();
						audioService.setAutoPlay(false);
						audioService.resetPosition();

				    	if (cacheService != null) {

				    		cacheService.setProgress(playlist.getTrackUri(index), 0);
				    	}

						changed = true;

					} else if (cacheService != null) {

				    	cacheService.setProgress(playlist.getTrackUri(index), 0);
						changed = true;
					}

					if (changed) {

				    	BaseAdapter ba = (BaseAdapter) getListAdapter();
				    	if (ba != null) {

				    		ba.notifyDataSetChanged();
				    	}
					}
				}
				return true;

			case 19:

				if (playlist != null) {

					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {

						if (cacheService != null) {

							cacheService.deleteCachedFile(audioItem.getUri());

						} else {

					        Intent intent = new Intent("com.BrideFen.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					        intent.putExtra("com.BrideFen.extra.FROM_URI", audioItem.getUri());

					        startService(intent);
						}
					}
				}
				return true;
			}
        }

        return super.onContextItemSelected(item);
    }

	/**
	 * Creates the three managed dialogs. The track-info view is kept in trackInfoView for
	 * onPrepareDialog and for saving its scroll. Cancelling the progress dialog cancels the fetch
	 * and removes the dialog so the next show builds a fresh one; with no task running, cancel
	 * clears nothing.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog result = null;

		switch (id) {

		case DIALOG_WAIT_FOR_LOAD:

			result = DialogFactory.create(this);
			break;

		case DIALOG_TRACK_INFO:

			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

   			result = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				// Confirmation button
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int which) {

						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {

						showingTrackInfo = false;
					}
				})
				.create();
			break;

		case DIALOG_TRACK_INFO_TASK:

			ProgressDialog progressDialog = new ProgressDialog(this);
			result = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override           
				public final void onCancel(DialogInterface dialog) {

					if (trackInfoTask != null) {

						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(DIALOG_TRACK_INFO_TASK);
					}
				}
			});
			break;

		default:

			result = super.onCreateDialog(id);
			break;
		}

		return result;
	}

	/**
	 * For DIALOG_TRACK_INFO, fills the title, falling back to a no-title string, then shows each
	 * of artist, album, year, shoutcast and description with its heading and line when non-empty,
	 * hiding all three otherwise. For DIALOG_TRACK_INFO_TASK, starts the fetch whose callback
	 * removes the progress dialog and shows the result.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {

			if (showingTrackInfo && trackInfoView != null) {

				TextView tv;
				android.view.View v;

	    		tv = (TextView) trackInfoView.findViewById(R.id.title_text);
	    		if (tv != null) {

	    			if (trackTitle != null && trackTitle.length() > 0) {

		    			tv.setText(trackTitle);

		    		} else {

		    			tv.setText(getString(R.string.track_has_no_title));
		    		}
	    		}

	    		// Artist section
				v = trackInfoView.findViewById(R.id.artist_heading);
				View v2 = trackInfoView.findViewById(R.id.artist_line);
	    		tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
	    		if (trackArtist != null && trackArtist.length() > 0) {

					if (v != null) {

						v.setVisibility(View.VISIBLE);
					}
					if (v2 != null) {

						v2.setVisibility(View.VISIBLE);
					}
					if (tv != null) {

		    			tv.setText(trackArtist);
		    			tv.setVisibility(View.VISIBLE);
		    		}

	    		} else {

					if (v != null) {

						v.setVisibility(View.GONE);
					}
					if (v2 != null) {

						v2.setVisibility(View.GONE);
					}
					if (tv != null) {

						tv.setVisibility(View.GONE);
		    		}
	    		}

	    		// Album section
				v = trackInfoView.findViewById(R.id.album_heading);
				v2 = trackInfoView.findViewById(R.id.album_line);
	    		tv = (TextView) trackInfoView.findViewById(R.id.album_text);
	    		if (trackAlbum != null && trackAlbum.length() > 0) {

					if (v != null) {

						v.setVisibility(View.VISIBLE);
					}
					if (v2 != null) {

						v2.setVisibility(View.VISIBLE);
					}
					if (tv != null) {

		    			tv.setText(trackAlbum);
		    			tv.setVisibility(View.VISIBLE);
		    		}

	    		} else {

					if (v != null) {

						v.setVisibility(View.GONE);
					}
					if (v2 != null) {

						v2.setVisibility(View.GONE);
					}
					if (tv != null) {

						tv.setVisibility(View.GONE);
		    		}
	    		}

				// Year section
				v = trackInfoView.findViewById(R.id.year_heading);
				v2 = trackInfoView.findViewById(R.id.year_line);
	    		tv = (TextView) trackInfoView.findViewById(R.id.year_text);
	    		if (trackYear != null && trackYear.length() > 0) {

					if (v != null) {

						v.setVisibility(View.VISIBLE);
					}
					if (v2 != null) {

						v2.setVisibility(View.VISIBLE);
					}
					if (tv != null) {

		    			tv.setText(trackYear);
		    			tv.setVisibility(View.VISIBLE);
		    		}

	    		} else {

					if (v != null) {

						v.setVisibility(View.GONE);
					}
					if (v2 != null) {

						v2.setVisibility(View.GONE);
					}
					if (tv != null) {

						tv.setVisibility(View.GONE);
		    		}
	    		}

	    		// Shoutcast section
				v = trackInfoView.findViewById(R.id.shoutcast_heading);
				v2 = trackInfoView.findViewById(R.id.shoutcast_line);
	    		tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
	    		if (trackShoutcast != null && trackShoutcast.length() > 0) {

					if (v != null) {

						v.setVisibility(View.VISIBLE);
					}
					if (v2 != null) {

						v2.setVisibility(View.VISIBLE);
					}
					if (tv != null) {

		    			tv.setText(trackShoutcast);
		    			tv.setVisibility(View.VISIBLE);
		    		}

	    		} else {

					if (v != null) {

						v.setVisibility(View.GONE);
					}
					if (v2 != null) {

						v2.setVisibility(View.GONE);
					}
					if (tv != null) {

						tv.setVisibility(View.GONE);
		    		}
	    		}

	    		// Description section
				v = trackInfoView.findViewById(R.id.description_heading);
				v2 = trackInfoView.findViewById(R.id.description_line);
	    		tv = (TextView) trackInfoView.findViewById(R.id.description_text);
	    		if (trackDescription != null && trackDescription.length() > 0) {

					if (v != null) {

						v.setVisibility(View.VISIBLE);
					}
					if (v2 != null) {

						v2.setVisibility(View.VISIBLE);
					}
					if (tv != null) {

		    			tv.setText(trackDescription);
		    			tv.setVisibility(View.VISIBLE);

					    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					    if (scrollView != null) {

							// Posted so the scroll runs after the dialog is laid out;
							// trackInfoScrollY is 0 for a new result and the saved offset after
							// recreation.
							scrollView.post(
					            new Runnable() {

					                @Override
									public void run() {

					                	scrollView.scrollTo(0, trackInfoScrollY);
					                }
					            });
						}
		    		}

	    		} else {

					if (v != null) {

						v.setVisibility(View.GONE);
					}
					if (v2 != null) {

						v2.setVisibility(View.GONE);
					}
					if (tv != null) {

						tv.setVisibility(View.GONE);
		    		}
	    		}
	        }

		} else if (id == DIALOG_TRACK_INFO_TASK) {

			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {

			    // Live streams are queried through ShoutcastInfoTask on the stream URI; other
			    // items read file metadata from an asset or a remote URI.
			    if (item.getSource().isLiveStream()) {

					pendingTrackInfoItem = item;
			        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new ShoutcastInfoTask.LocalTrackInfoCallback() {

			            @Override
						public void onResult(final ShoutcastInfo cbInfo) {

			            	removeDialog(DIALOG_TRACK_INFO_TASK);

			            	pendingTrackInfoItem = null;

			            	trackTitle = item.getTitle();
			            	trackArtist = "";
			            	trackAlbum = "";
			            	trackYear = "";
			            	trackDescription = item.getDescription();
			            	trackInfoScrollY = 0;
			            	showingTrackInfo = true;
			            	trackInfoTask = null;
			            	// Identity comparison with ShoutcastInfo.empty(). Example: title
			            	// "Station" with song "Tune" becomes "Station", two line separators,
			            	// then "Tune"; a non-zero status selects the online text, followed by
			            	// listener counts and bitrate lines.
			            	if (cbInfo != null && cbInfo != ShoutcastInfo.empty()) {

			            		final String newline = System.getProperty("line.separator");

				            	if (cbInfo.getSongTitle().length() > 0) {

				            		trackTitle = item.getTitle() + newline + newline + cbInfo.getSongTitle();
				            	}
				            	trackShoutcast = ((cbInfo.getStatus() != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline +
						            	getString(R.string.metadata_current_listeners, cbInfo.getCurrentListeners(), cbInfo.getUniqueListeners()) + newline +
						            	getString(R.string.metadata_peak_listeners, cbInfo.getPeakListeners()) + newline +
						            	getString(R.string.metadata_max_listeners, cbInfo.getMaxListeners()) + newline +
						            	getString(R.string.metadata_bitrate, cbInfo.getBitrate()));

			            	} else {

			            		trackShoutcast = "";
			            	}

			            	showDialog(DIALOG_TRACK_INFO);
			            }
			        });
				    trackInfoTask = shoutcastTask;
				    shoutcastTask.execute(new String[] {item.getUri()});

			    } else {

					pendingTrackInfoItem = item;
					MetadataListener metadataListener = new MetadataListener() {

						@Override
						public void onMetadata(final TrackMetadata cbMetadata) {

							removeDialog(DIALOG_TRACK_INFO_TASK);

			            	pendingTrackInfoItem = null;

			            	trackTitle = item.getTitle();
			            	// A null metadata result still shows the dialog, with artist, album
			            	// and year blank.
			            	if (cbMetadata != null) {

				            	trackArtist = cbMetadata.getArtist();
				            	trackAlbum = cbMetadata.getAlbum();
				            	trackYear = cbMetadata.getYear();

			            	} else {

				            	trackArtist = "";
				            	trackAlbum = "";
				            	trackYear = "";
			            	}
			            	trackShoutcast = "";
			            	trackDescription = item.getDescription();
			            	trackInfoScrollY = 0;
			            	showingTrackInfo = true;
			            	trackInfoTask = null;

			            	showDialog(DIALOG_TRACK_INFO);
						}
			        };

				    if (item.isAsset()) {

						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(metadataListener);
						trackInfoTask = assetTask;

						try {

							String file = item.getUri();
							String playlistFolder = playlist != null ? playlist.getFolder() : null;

							// Trace: folder "music" and URI "a.mp3" open "music/a.mp3"; a null or
							// empty folder opens "a.mp3" as is.
							if (playlistFolder != null && ! "".equals(playlistFolder)) {

								file = playlistFolder + "/" + file;
							}
							final AssetFileDescriptor fd = getAssets().openFd(file);
							assetTask.execute(new AssetFileDescriptor[] {fd});

						} catch (final IOException e) {

							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;

							// When the asset cannot be opened, a dialog with only the title and
							// description is still shown, posted so it runs after the current
							// onPrepareDialog call returns.
							if (handler != null) {

								handler.post(
					            	new Runnable() {

										@Override
										public void run() {

											removeDialog(DIALOG_TRACK_INFO_TASK);

					            			pendingTrackInfoItem = null;
					            			trackInfoTask = null;

					            			trackTitle = item.getTitle();
					            			trackArtist = "";
					            			trackAlbum = "";
					            			trackYear = "";
					            			trackShoutcast = "";
					            			trackDescription = item.getDescription();
				            				trackInfoScrollY = 0;
					            			showingTrackInfo = true;

					            			showDialog(DIALOG_TRACK_INFO);
										}
					        		});

							}
						}

			        } else {

						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(metadataListener);
						trackInfoTask = remoteTask;
			            remoteTask.execute(new String[] {item.getUri()});
			        }
				}

			} else {

				// Without a pending item, the progress dialog is removed and a toast shown, also
				// posted out of onPrepareDialog.
				if (handler != null) {

					handler.post(
		            	new Runnable() {

							@Override
							public void run() {

								removeDialog(DIALOG_TRACK_INFO_TASK);
								Toast.makeText(Radio127995.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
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
	 * Assumes telephony when no TelephonyManager is available; otherwise false only for
	 * PHONE_TYPE_NONE.
	 */
	private boolean hasTelephony() {

		boolean result = true;

		final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {

			result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return result;
	}

	/**
	 * Needs mounted external storage and a valid index. Live streams are refused, and a ringtone
	 * is refused without telephony; otherwise SetRingtoneService is started with the item, the
	 * playlist folder and the ringtone type.
	 */
	private void setAsRingtone(int index, int ringtoneType) {

    	if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

			if (playlist != null) {

		    	final AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
		    	if (item != null) {

		    		if (item.getSource().isLiveStream()) {

		    			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();

		    		} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {

		    			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

		    		} else {

						// Start the set ringtone service.
			    		Intent si = new Intent(this, SetRingtoneService.class);
			    		si.putExtra("com.BrideFen.SetRingtoneService.AUDIO_ITEM", item);
						si.putExtra("com.BrideFen.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
			    		si.putExtra("com.BrideFen.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			    		startService(si);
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
	 * Maps the three RingtoneManager types to display strings; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {

		String result = null;

    	switch (ringtoneType) {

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

			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return result;
	}

	/**
	 * With an active service, uses its now-playing text unless it is empty or equals no_track,
	 * then appends the current item's URI when shareable. Otherwise it describes the playlist's
	 * current item, and an empty result falls back to the app title.
	 */
	private Intent buildShareIntent() {

		String nowPlaying = "";
		if (audioService != null && audioService.isActive()) {

			String title = audioService.getNowPlayingText();
			if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {

				nowPlaying = getString(R.string.listening_to, title);
			}
        	
			AudioItem item = audioService.getCurrentItem();
			if (item != null) {

				if (item.isUriShareable()) {

					if (nowPlaying.length() > 0) {

						nowPlaying = nowPlaying + " ";
					}
					nowPlaying = nowPlaying + item.getUri();
				}
			}

		} else if (playlist != null) {

			final int activeTrackIndex = playlist.getCurrentIndex();
	    	if (activeTrackIndex != -1) {

	    		AudioItem item = playlist.getCurrentItem();
	    		nowPlaying = getNowPlayingText(item);
	        }
		}
		if (nowPlaying.length() == 0) {

			nowPlaying = getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, actionBarStyle));
		}

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

		return shareIntent;
	}

	/**
	 * Example: title "Song", artist "Band", album "Live" and no year give "Song (Band, Live)",
	 * then a space and the URI when shareable. An empty title uses the URI alone or "". The result
	 * always goes through the listening_to format.
	 */
	private String getNowPlayingText(final AudioItem item) {

		String nowPlaying = "";

		if (item != null) {

			nowPlaying = item.getTitle();
			if (nowPlaying != null && nowPlaying.length() > 0) {

        	    String artist = item.getArtist();
        	    String year = item.getYear();
        	    String album = item.getAlbum();
        	    boolean showArtist = artist != null && artist.length() > 0;
        	    boolean showYear = year != null && year.length() > 0;
        	    boolean showAlbum = album != null && album.length() > 0;
        	    if (showArtist || showYear || showAlbum) {

        	    	nowPlaying += " (";
        	    	if (showArtist) {

        	    		nowPlaying += artist;
        	    		if (showYear) {

    	    				nowPlaying += ", " + year;
        	    		}
        	    		if (showAlbum) {

        	    			nowPlaying += ", " + album;
        	    		}

        	    	} else if (showYear) {

        	    		nowPlaying += year;
        	    		if (showAlbum) {

	    					nowPlaying += ", " + album;
        	    		}

        	    	} else if (showAlbum) {

        	    		nowPlaying += album;
        	    	}

        	    	nowPlaying += ")";
        	    }

			    if (item.isUriShareable()) {

					if (nowPlaying.length() > 0) {

						nowPlaying = nowPlaying + " ";
					}
					nowPlaying = nowPlaying + item.getUri();
			    }

			} else {

				nowPlaying = item.getUri();
				if (nowPlaying != null && nowPlaying.length() > 0) {

					nowPlaying = item.getUri();

				} else {

					nowPlaying = "";
				}
			}
    	}

		return getString(R.string.listening_to, nowPlaying);

	}


	@Override
	public void onClick(final View v) {

		if (v != null) {

			final int id = v.getId();
			if (id == R.id.play) {

        		if (audioService != null) {

        			audioService.setPlaylist(playlist);
            		audioService.refreshPlaylist();
            		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            		// Plays the playlist's current index, or 0 when there is no playlist; nothing
            		// happens while the service is unbound.
            		intent.putExtra("com.BrideFen.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            		intent.putExtra("com.BrideFen.extra.PLAYER_TYPE", 3);
        			startService(intent);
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

				// When the service is playing this playlist, the service moves tracks; otherwise
				// only the local playlist's position moves and the list redraws.
				if (isPlayingPlaylist()) {

                	startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));

				} else if (playlist != null) {

					playlist.previous();
			    	BaseAdapter ba = (BaseAdapter) getListAdapter();
			    	if (ba != null) {

			    		ba.notifyDataSetChanged();
			    	}

				} else {

					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

			} else if (id == R.id.next) {

				if (isPlayingPlaylist()) {

                	startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));

				} else if (playlist != null) {

					playlist.advance(Playlist.AdvanceReason.MANUAL);
			    	BaseAdapter ba = (BaseAdapter) getListAdapter();
			    	if (ba != null) {

			    		ba.notifyDataSetChanged();
			    	}
				} else {

        			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

			} else if (id == R.id.indicator_shuffle_box) {

				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {

					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));

				} else {

					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}

			} else if (id == R.id.indicator_repeat_box) {

				// Cycles by stored preference, defaulting to OFF: OFF goes to ONE_TRACK, then
				// ALL_TRACKS, then back to OFF.
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

				switch (repeatMode) {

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
     * Shows the spinner on the refresh item, or records the request in refreshPending until the
     * options menu is created.
     */
    private void showRefreshProgress() {

		if (refreshMenuItem != null) {

			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshPending = false;

		} else {

			// Might not have an options menu yet.
			refreshPending = true;
		}
    }

    private void hideRefreshProgress() {

		if (refreshMenuItem != null) {

			refreshMenuItem.setActionView(null);
		}
		refreshPending = false;
    }

	/**
	 * Acts only while the service is playing this playlist. Sets the title when the view is not
	 * cached, shows the position or 0:00, starts one-second progress updates while playing, and
	 * sets which of play and pause shows.
	 */
	private void updateNowPlaying() {

        if ((audioService != null) && isPlayingPlaylist()) {

        	if (audioService.isActive()) {

        		if (titleView == null) {

        			setTrackTitle(audioService.getNowPlayingText());
                }

        		final int pos = audioService.getPosition();
        		if (pos != -1) {

        			setTimeText(TimeFormatter.format(pos));

        		} else {

        			setTimeText("0:00");
        		}

        		if (audioService.isPlaying() && currentTimeView != null) {

    	            currentTimeView.postDelayed(progressUpdater, 1000);
        		}

        	} else {

    			setTimeText("0:00");
        	}

    		updatePlaybackButtons(audioService.isPlaying());
        }
    }

    /**
     * The SAVE request carries only the file name, so the playlist itself is handed over through
     * setCurrentPlaylist before the service starts.
     */
    private void savePlaylist() {

		final Intent intent = new Intent("com.BrideFen.Radio127995.PlaylistManager.action.SAVE", null, this, Radio127995_PlaylistManager.class);
		intent.putExtra("com.BrideFen.PlaylistManager.extra.FILENAME", "Radio127995_playlist.json");
    	Radio127995_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
    }

    /**
     * Hands a new playlist to the audio service, keeping the service's current
     * track selected when the service was playing an equivalent playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {

    	if (audioService != null && newPlaylist != null) {

    		Playlist servicePlaylist = audioService.getPlaylist();
    		if (servicePlaylist != null) {

    			Playlist.reset();
    			// If the service still holds an equal copy of the activity's playlist, only its
    			// state is copied below. A service playing a playlist that does not match the new
    			// one is left untouched.
    			if (!servicePlaylist.isEqualTo(playlist)) {

    				if (!servicePlaylist.matches(newPlaylist)) {

    					return;
    				}

    				int index = servicePlaylist.getCurrentIndex();
    				// The service's index is trusted only if its item is the service's current
    				// item; otherwise the new playlist is searched by item and then by URI.
    				// Example: stale index 4, current item found at 6, so 6 becomes current.
    				if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {

    					AudioItem currentItem = audioService.getCurrentItem();
    					if (currentItem != null) {

    						index = newPlaylist.indexOf(currentItem);
    						if (index == -1) {

    							index = newPlaylist.indexOfUri(currentItem.getUri());
    						}

    					} else {

    						index = -1;
    					}
    				}
    				if (newPlaylist.isValidIndex(index)) {

    					newPlaylist.setCurrentIndex(index);
    				}
    			}
    			newPlaylist.setState(audioService.getState());
    		}
    		// A service with no playlist receives the new one directly, with no index or state
    		// copied.
    		audioService.setPlaylist(newPlaylist);
    		audioService.refreshPlaylist();
    	}
    }

    private boolean isCacheFilePresent(String file) {

    	// True only with a bound cache service, a non-empty name, and a file at the service's path
    	// for it.
    	return cacheService != null && file != null && file.length() > 0 && new File(cacheService.getFilePath(file)).exists();
    }

    private void stopBlinking() {

    	if (blinkController != null && currentTimeView != null) {

    		blinkController.stop();
    		currentTimeView.setVisibility(View.VISIBLE);
    	}
    }

    private void startBlinking() {

    	if (blinkController != null) {

    		blinkController.start();
    	}
    }

    /**
     * Resets the seek bar, found lazily, to 0 and the time text to 0:00.
     */
    private void resetProgress() {

    	if (progressBar == null) {

    		progressBar = (SeekBar) findViewById(R.id.seekbar);
    	}
    	if (progressBar != null) {

    		progressBar.setProgress(0);
    	}
    	setTimeText("0:00");
    }

	/**
	 * Re-posts itself every 1000 ms while the service is playing and stops once it is not. A
	 * position of -1 is passed to the seek bar as is and shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (audioService != null) {
				if (progressBar != null) {
					final int pos = audioService.getPosition();
					if (pos != -1) {
						progressBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					} else {
						progressBar.setProgress(pos);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						progressBar.postDelayed(progressUpdater, 1000);
					}

				} else {
		    		final int pos = audioService.getPosition();
		    		if (pos != -1) {
		    			setTimeText(TimeFormatter.format(pos));
		    			
		    		} else {
		    			setTimeText("0:00");
		    		}
		    		if (audioService.isPlaying()) {
		    			currentTimeView.postDelayed(progressUpdater, 1000);
		    		}
                }
			}
		}
	};

	private void updatePlaybackButtons(boolean playing) {

		// Pause shows only while playing this activity's playlist; exactly one of the two buttons
		// is visible whenever both exist.
		final boolean showPause = playing && isPlayingPlaylist();

		if (playButton == null) {

        	playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {

			if (showPause) {

				playButton.setVisibility(View.GONE);

			} else {

				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {

        	pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {

			if (showPause) {

				pauseButton.setVisibility(View.VISIBLE);

			} else {

				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes the
	 * receiver start an expand.
	 */
	private void loadPlaylist(long maxAgeMilliSecs) {

		final Intent intent = new Intent("com.BrideFen.Radio127995.PlaylistManager.action.LOAD", null, this, Radio127995_PlaylistManager.class);
		intent.putExtra("com.BrideFen.PlaylistManager.extra.FILENAME", "Radio127995_playlist.json");
		intent.putExtra("com.BrideFen.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(intent);
	}

	private void showToast(final String statusMessage) {

		if (statusMessage != null && statusMessage.length() > 0) {

	    	if (statusToast == null) {

		    	statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	    	}
	    	if (statusToast != null) {

			    statusToast.setText(statusMessage);
			    statusToast.show();
			}
    	}
	}

	private void setTimeText(String s) {

		if (currentTimeView == null) {

			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {

			currentTimeView.setText(s);
		}
	}

	/**
	 * statusText is updated even when no title view exists, so the text survives into the saved
	 * state.
	 */
	private void setTrackTitle(String s) {

		statusText = s;

		if (titleView == null) {

			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {

			titleView.setText(s);
		}
	}

	/**
	 * LOADED replaces the playlist, applies modes, syncs the service, redraws, saves and updates
	 * the display. NOT_LOADED starts an expand. EXPANDED does the same replacement without saving
	 * and hides the spinner. ERROR hides the spinner only for ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.BrideFen.Radio127995.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it compares against the old
				// playlist; a service with no playlist counts as playing it.
				final boolean playingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist expandedPlaylist = Radio127995_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {

					playlist = expandedPlaylist;
					playlist.setRepeatMode(repeatMode);
					playlist.setShuffleMode(shuffleMode);
					syncServicePlaylist(playlist);
			    	refreshListView(getListView());
			    	savePlaylist();

		            if (playingPlaylist) {

		    			audioService.setPlaylist(playlist);
		        		audioService.refreshPlaylist();
		            }

		        	updateNowPlaying();

					if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
			            startBlinking();
					}
				}

			} else if ("com.BrideFen.Radio127995.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				expandPlaylist();

			} else if ("com.BrideFen.Radio127995.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				final boolean playingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist expandedPlaylist = Radio127995_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {

					playlist = expandedPlaylist;
					playlist.setRepeatMode(repeatMode);
					playlist.setShuffleMode(shuffleMode);
					syncServicePlaylist(playlist);
			    	refreshListView(getListView());
		            if (playingPlaylist) {

		    			audioService.setPlaylist(playlist);
		        		audioService.refreshPlaylist();
		            }
				}
    			hideRefreshProgress();

			} else if ("com.BrideFen.Radio127995.PlaylistManager.broadcast.ERROR".equals(action)) {

				final String strStatus = intent.getStringExtra("com.BrideFen.PlaylistManager.extra.STATUS");
				if (strStatus != null) {

					final PlaylistStatus status = PlaylistStatus.valueOf(strStatus);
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
     * Reconciles cache entries with files on disk and the service's playback state in the
     * background, returning whether any entry changed; onPostExecute redraws the list unless the
     * task was cancelled. The loops check isCancelled between items.
     */
    final class CacheSyncTask extends AsyncTask {

    	Radio127995 activity;

		@Override
		protected final Object doInBackground(Object[] arg0) {

			boolean changed = false;

			if (activity.playlist != null && activity.cacheService != null) {

				final boolean cacheEnabled = CacheSettings.isCacheEnabled();
				final boolean resume = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {

					boolean playingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// When another playlist is playing, AudioItem.empty() is the comparison item
					// and playingPlaylist is false, so the state-mirroring block below is skipped.
					AudioItem item = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					final int count = activity.playlist.size();
					for (int index = 0; index < count && !isCancelled(); ++index) {

						AudioItem playlistItem = activity.playlist.getItem(index);
						if (playlistItem != null) {

							String file = playlistItem.getUri();
							boolean sameAsCurrent = playlistItem.isSameAs(item);
							CacheItem status = null;
							if (activity.cacheService.hasItem(file)) {

								status = activity.cacheService.getItem(file);
								// An entry marked downloaded loses that mark when caching is off
								// or its file is missing.
								if (status.isDownloaded() && !(cacheEnabled && activity.isCacheFilePresent(file))) {

									// Cached entry without a usable file
									activity.cacheService.setDownloaded(file, false);
									changed = true;
								}

								CacheItem.CacheState cacheState = status.getState();
								if (resume && cacheState == CacheItem.CacheState.QUEUED) {

									if (playlistItem.isDownloadable() && !playlistItem.getSource().isLiveStream()) {

										activity.cacheService.downloadFile(playlistItem.getUri(), false, false);
									}

								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {

									if (!playingPlaylist || !sameAsCurrent) {

										activity.cacheService.setStatus(file, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// Mirror the service's state on the current track
							if (playingPlaylist && sameAsCurrent) {

								if (activity.audioService.isPlaying()) {

									if (activity.audioService.isStreaming()) {

										activity.cacheService.setStatus(file, CacheItem.CacheState.STREAMING);
										changed = true;

									} else {

										activity.cacheService.setStatus(file, CacheItem.CacheState.PLAYING);
										changed = true;
									}

								} else if (activity.audioService.isPaused()) {

									activity.cacheService.setStatus(file, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}

				} else {

					// Without a service, only the downloaded marks are checked.
					final int count = activity.playlist.size();
					for (int index = 0; index < count && !isCancelled(); ++index) {

						AudioItem playlistItem = activity.playlist.getItem(index);
						if (playlistItem != null) {

							String file = playlistItem.getUri();
							if (activity.cacheService.hasItem(file) && activity.cacheService.getItem(file).isDownloaded()
									&& !(cacheEnabled && activity.isCacheFilePresent(file))) {

								activity.cacheService.setDownloaded(file, false);
								changed = true;
							}
						}
					}
				}
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result) {

			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed) {

		    	BaseAdapter ba = (BaseAdapter) activity.getListAdapter();
		    	if (ba != null) {

		    		ba.notifyDataSetChanged();
		    	}
	    	}
		}

		@Override
		protected final void onCancelled() {}
    }

	/**
	 * On connect, stores the service, refreshes the display and starts blinking if paused. A same
	 * non-empty service playlist is adopted so both share one object; a missing or empty one gets
	 * the activity's playlist; a different one is left alone. Disconnect clears only serviceBound.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
	    @Override
	    public final void onServiceConnected(ComponentName className, IBinder service) {

	        audioService = (AudioService) ((ServiceBinder) service).getService();
	        serviceBound = true;

        	updateNowPlaying();
        	if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
	            startBlinking();
			}

			// Connect service to playlist in case they are out of sync
			if (playlist != null && audioService != null) {

				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist != null && audioPlaylist.size() != 0) {

					if (playlist.isSameAs(audioPlaylist)) {

						playlist = audioPlaylist;
						audioService.refreshPlaylist();
						audioService.setAutoPlay(false);
                    	PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				    	if (adapter != null) {

				    		adapter.setPlaylist(audioPlaylist);
				    	}
					}

				} else {

					audioService.setPlaylist(playlist);
					audioService.refreshPlaylist();
					audioService.setAutoPlay(false);
				}
				// On a fresh start, the first track plays once both the playlist and the service
				// are available, under the same conditions as in refreshListView. Clearing
				// initialLoad stops refreshListView from starting it again.
				if (initialLoad) {

					boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {

						playTrack(0);
					}
					initialLoad = false;
				}
			}
	    }
	    @Override
	    public final void onServiceDisconnected(ComponentName className) {

	        serviceBound = false;
	    }
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
	    @Override
	    public final void onServiceConnected(ComponentName className, IBinder service) {

	        // Once bound, the cache service is pointed at this activity's cache file before other
	        // calls use it.
	        cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
	        cacheBound = true;

	        cacheService.selectFile("Radio127995_cache.dat");
	    }
	    @Override
	    public final void onServiceDisconnected(ComponentName className) {

	        cacheBound = false;
	        cacheStatus = null;
	    }
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		Radio127995 activity;
		
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}


	/**
	 * Ignores all broadcasts unless the service is playing this activity's playlist. Preparing and
	 * Playing show pause and stop blinking, Stopped resets progress and blanks the title unless it
	 * is no_track, and Paused blinks the time; every state change then redraws the list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			// Pay attention only when this activity's playlist is playing
			final boolean playingPlaylist = isPlayingPlaylist();
			if (playingPlaylist) {

				if ("com.BrideFen.broadcast.STATE_CHANGED".equals(action)) {
					final String strState = intent.getStringExtra("com.BrideFen.extra.STATE");
					intent.getIntExtra("com.BrideFen.extra.PLAYER_TYPE", 0);
		            switch (AudioService.PlaybackState.valueOf(strState)) {

		            case Preparing:

		                if (audioService != null) {

							setTrackTitle(audioService.getNowPlayingText());
		                }

		                updatePlaybackButtons(true);
		                stopBlinking();

			            if (progressBar != null) {

			            	progressBar.setProgress(0);
		            	}
		                setTimeText("0:00");
		                break;

		            case Stopped:

		            	resetProgress();
		                updatePlaybackButtons(false);
		                stopBlinking();
		                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {

							setTrackTitle("");
		                }
		                break;

		            case Playing:
	                    updateNowPlaying();
	                    updatePlaybackButtons(true);
	                    stopBlinking();
			            break;

		            case Paused:

		            	updatePlaybackButtons(false);
		            	startBlinking();
		            	break;

		            default:
		            	break;
		            }

		        	BaseAdapter ba = (BaseAdapter) getListAdapter();
			    	if (ba != null) {

			    		ba.notifyDataSetChanged();
			    	}

				} else if ("com.BrideFen.broadcast.POSITION_CHANGED".equals(action)) {
					if (progressBar != null) {
						// A missing SEEK_POSITION extra reads as 0 and shows 0:00.
						final int seekPosition = intent.getIntExtra("com.BrideFen.extra.SEEK_POSITION", 0);
		                progressBar.setProgress(seekPosition);
		                setTimeText(TimeFormatter.format(seekPosition));
		    		} else {
						final int seekPosition = intent.getIntExtra("com.BrideFen.extra.SEEK_POSITION", 0);
		                setTimeText(TimeFormatter.format(seekPosition));
		    		}

				} else if ("com.BrideFen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlaying = intent.getStringExtra("com.BrideFen.extra.NOW_PLAYING_TEXT");

					// Empty text becomes no_track; text arriving while stopped blanks the title
					// unless it already shows no_track.
					if (nowPlaying == null || nowPlaying.length() == 0) {

		            	nowPlaying = getString(R.string.no_track);

		            } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {

		            	nowPlaying = "";
		            }

		            setTrackTitle(nowPlaying);

				} else if ("com.BrideFen.broadcast.ERROR".equals(action)) {
					final String message = intent.getStringExtra("com.BrideFen.extra.ERROR_MESSAGE");
					if (message != null) {

			            setTrackTitle(message);
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.BrideFen.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.BrideFen.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}
}
