/*
 * Shows a radio station list, plays entries through a bound AudioService, and mirrors playback
 * state in the on-screen controls. onCreate either builds the list at once from resource arrays
 * or, when Playlist.isExpandable says so, asks Radio127957_PlaylistManager to load or expand it.
 * The finished list comes back through PlaylistManagerReceiver, handed over by the static
 * getLastPlaylist. onStart binds the audio service and registers three receivers, and onStop
 * undoes both, so every register or bind is paired with one release. Track info runs in steps: the
 * context menu stores pendingTrack, a progress dialog starts a lookup, and the lookup's callback
 * fills the trackInfo fields and shows the info dialog.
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
 * Also serves as the click listener for the control buttons; onClick dispatches on the view id.
 */
public class Radio127957 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Ids passed to showDialog; onCreateDialog builds each dialog and onPrepareDialog refills it
	 * every time it is shown.
	 */
	private static final int DIALOG_ALERT = 0;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_AVAILABILITY = 3;

	/**
	 * Context menu items carry one of these group ids and use the list row position as their item
	 * id, so onContextItemSelected can switch on the group and recover the row from the id.
	 */
	private static final int GROUP_RINGTONE = 1;
	private static final int GROUP_NOTIFICATION = 2;
	private static final int GROUP_ALARM = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_TRACK_INFO = 6;
	private static final int GROUP_DOWNLOAD_AND_PLAY_MENU = 11;
	private static final int GROUP_DOWNLOAD_MENU = 12;
	private static final int GROUP_CANCEL_DOWNLOAD_MENU = 13;
	private static final int GROUP_PLAY_MENU = 14;
	private static final int GROUP_RESUME_MENU = 15;
	private static final int GROUP_PAUSE_MENU = 16;
	private static final int GROUP_STOP_MENU = 17;
	private static final int GROUP_RESET_MENU = 18;
	private static final int GROUP_DELETE_MENU = 19;

	/**
	 * Index meaning "no current item" or "not found", compared against Playlist index results in
	 * syncPlaylist and createShareIntent.
	 */
	private static final int NULL_INDEX = -1;
	/**
	 * Delay in milliseconds between refreshes of the elapsed-time display while audio plays.
	 */
	private static final long OneSecond = 1000L;

	/**
	 * Shared preferences file holding REPEAT_MODE and PLAYLIST_MODE; list scroll position goes
	 * into the separate getPreferences store instead.
	 */
	private static final String PREFS_NAME = "com.BrideFen.AudioActivity";

	/**
	 * Broadcast actions sent by the audio service; AudioServiceReceiver is registered for all five
	 * in onStart.
	 */
	private static final String ACTION_STATE_CHANGED = "com.BrideFen.broadcast.STATE_CHANGED";
	private static final String ACTION_NOWPLAYINGTEXT_CHANGED = "com.BrideFen.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String ACTION_POSITION_CHANGED = "com.BrideFen.broadcast.POSITION_CHANGED";
	private static final String ACTION_TRACK_CHANGED = "com.BrideFen.broadcast.TRACK_CHANGED";
	private static final String ACTION_ERROR = "com.BrideFen.broadcast.ERROR";

	/**
	 * Extra keys read from audio service broadcasts; AUDIO_INDEX carries the playlist index on
	 * play intents this activity sends.
	 */
	private static final String EXTRA_STATE = "com.BrideFen.extra.STATE";
	private static final String EXTRA_PLAYER_TYPE = "com.BrideFen.extra.PLAYER_TYPE";
	private static final String EXTRA_SEEK_POSITION = "com.BrideFen.extra.SEEK_POSITION";
	private static final String EXTRA_NOWPLAYINGTEXT = "com.BrideFen.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = "com.BrideFen.extra.ERROR_MESSAGE";
	private static final String AUDIO_INDEX = "com.BrideFen.extra.TRACK_INDEX";

	/**
	 * LISTSTATE_KEY is a Bundle key; the other four are keys in the activity's private preferences
	 * written by savePlaylistPosition.
	 */
	private static final String LISTSTATE_KEY = "listState";
	private static final String LIST_INDEX_STATE_KEY = "listIndex";
	private static final String LIST_TOP_STATE_KEY = "listTop";
	private static final String PLAYER_TYPE_STATE_KEY = "playerState";
	private static final String PLAYLIST_INDEX_STATE_KEY = "currentTrack";

	/**
	 * Bundle keys that carry the track info dialog and any lookup in progress across activity
	 * recreation.
	 */
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";

	private static final String TRACK_INFO_SCROLLY_KEY = "TrackInfoScrollY";

	/**
	 * Bundle key for progressPending, so a spinner requested before the menu existed is still
	 * started after recreation.
	 */
	private static final String LIST_PROGRESS_KEY = "StartProgressWhenActionReady";

	private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";

	private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";

	private static final String STATUS_TEXT_KEY = "StatusText";

	/**
	 * Stays -1 until onCreate resolves the theme id from ActivityHelper; the resolved id is reused
	 * when the action bar is refreshed in onStart.
	 */
	int actionBarTheme = -1;

	private static ActionBarHelper.ThemeResolver themeResolver = new ActionBarHelper.ThemeResolver();

	private static boolean sFirstRun = true;

	/**
	 * Replaced in onStart with the default play mode from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * A single Toast reused by showToast, so a new message replaces the text of the one on screen
	 * instead of queueing behind it.
	 */
	private Toast toast = null;

	/**
	 * serviceBound becomes true in onServiceConnected; serviceBinding is set as soon as
	 * bindService is requested, so onStart does not bind twice while the connection is pending.
	 * onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * True only when the activity was created without saved state. It lets playback start
	 * automatically once, from whichever of updateListAdapter or onServiceConnected first has both
	 * a playlist and the service.
	 */
	private boolean firstStart;

	/**
	 * Set in onRetainNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingConfig;

	/**
	 * Used to post dialog and toast work from onPrepareDialog so that it runs after the current
	 * prepare call returns.
	 */
	private final Handler handler = new Handler();

	/**
	 * Inflated in onCreateDialog for DIALOG_TRACK_INFO, filled in onPrepareDialog, and read for
	 * its scroll offset in onSaveInstanceState.
	 */
	private View trackInfoView;

	private CacheSession cacheBinding;

	/**
	 * Null until serviceConnection connects and cleared in onDestroy; callers check it before use.
	 */
	private AudioService audioService;
	private boolean cacheBound;
	/**
	 * Set only by cacheConnection; when it is null, download and delete requests go to
	 * AudioCacheService as intents instead of direct calls.
	 */
	private AudioCacheService cacheService;

	/**
	 * Replaced by the manager's last playlist on load or expand broadcasts, and by the service's
	 * own list object in onServiceConnected when the two are the same.
	 */
	private Playlist playlist;
	/**
	 * Added to list row positions to get playlist indices, and subtracted when a playlist index is
	 * turned back into a row.
	 */
	private int playlistOffset;

	/**
	 * Set from Playlist.isExpandable for the track type and file arrays. When true, the list
	 * arrives through the manager service, a refresh action is offered, and the list is saved in
	 * onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Flags that decide which context menu entries appear and whether the share item uses an
	 * action provider or is removed.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = false;

	/**
	 * List scroll state taken from the saved Bundle and applied once in onResume, then cleared so
	 * a later resume does not jump back.
	 */
	private Parcelable listState;
	/**
	 * Non-null only when the options menu was built with needRefreshAction set; the progress
	 * spinner is placed on it as an action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that a spinner was requested while refreshMenuItem was still null, so
	 * onCreateOptionsMenu can start it once the item exists.
	 */
	private boolean progressPending;
	private boolean needRefreshAction;

	private SeekBar seekBar;
	private TextView timeView;
	private TextView titleView;
	private ImageView albumArtView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private String statusText;

	/**
	 * Each receiver is created and registered in onStart only when its field is null, then
	 * unregistered and nulled in onStop.
	 */
	private AudioServiceReceiver serviceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private CacheSyncTask expandTask;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Toggled on every blinker tick to alternate the time view between visible and invisible.
	 */
	private boolean blinkVisible = false;

	/**
	 * Text for the track info dialog, filled by the lookup callbacks; onPrepareDialog hides any
	 * row whose value is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	boolean showingTrackInfo;
	/**
	 * The item whose info is being fetched; when non-null in saved state it tells onCreate that a
	 * lookup was in progress.
	 */
	AudioItem pendingTrack;
	TrackInfoTask trackInfoTask;

	private int rotation = -1;

	/**
	 * Hands a newly loaded list p to the service without losing the service's playback position.
	 * Callers assign p to the playlist field first, so the first test compares the service list
	 * with p itself. A service list that differs from p and does not match it is left alone, and p
	 * is not set. A service with no list at all gets p directly, without copying run state.
	 */
	private void syncPlaylist(final Playlist p) {
		if (audioService != null && p != null) {
			Playlist serviceList = audioService.getPlaylist();

			if (serviceList != null) {
				// First, compute equivalence states.
				Playlist.reset();

				// Lists already equal need no index repair; only their run state is copied below.
				if (!serviceList.isEqualTo(playlist)) {
					// New list is not equal to existing list.

					// Check if our new list is the same as the list in the
					// service.
					if (serviceList.matches(p)) {

						// Picks the index in p that should become current, staying NULL_INDEX when
						// nothing can be found.
						int index = NULL_INDEX;

						// The service list's own index is trusted only when it is set and points
						// at the item the service reports as current. Otherwise the service's item
						// is searched for in p.
						if (serviceList.getCurrentIndex() == NULL_INDEX
								|| !AudioItem.areSame(serviceList
										.getItem(serviceList.getCurrentIndex()),
										audioService.getCurrentItem())) {

							// Example: the service reports index 3, but its item 3 is not the
							// playing item; if that item is found at 5 in p, p's current index
							// becomes 5.
							AudioItem serviceItem = audioService
									.getCurrentItem();

							if (serviceItem != null) {
								// Try to get index by list reference.
								index = p.indexOf(serviceItem);

								// A lookup by object reference can fail when p holds fresh copies,
								// so the URI is tried as a fallback.
								if (index == NULL_INDEX) {
									// Try to get index by URI.
									index = p.indexOfUri(serviceItem.getUri());
								}
							}
						} else {
							// List has a valid current item, so just copy the
							// current index.
							index = serviceList.getCurrentIndex();
						}

						// An index that is not found or out of range leaves p's current index as
						// it was.
						if (p.isValidIndex(index)) {
							p.setCurrentIndex(index);
						}
					} else {
						// New list does not match the service list.
						return;
					}
				}

				// Copy over saved run state no matter what.
				p.setState(audioService.getState());
			}

			// refreshPlaylist follows every setPlaylist in this file, so the service picks up the
			// new list.
			audioService.setPlaylist(p);
			audioService.refreshPlaylist();
		}
	}

	/**
	 * True only with a bound cache service, a non-empty URI, and an existing file at the cache
	 * path for that URI; CacheSyncTask uses it to decide whether a downloaded mark still holds.
	 */
	private boolean checkCacheFile(String uri) {
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getFilePath(uri)).exists();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		
		// Use the optimized layout for the controls.

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// Fills the controls stub with the radio control layout; NO_ID keeps the inflated root's
		// own id. If inflation yields nothing, the stub is hidden.
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);

			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			} else {
				TextView titleView = (TextView) inflated.findViewById(R.id.track_title);
				if (titleView != null) {
					try {
						// If the colour cannot be parsed, the title keeps the colour from the
						// layout.
						titleView.setTextColor(ColorParser.parse("#bebebe"));
					} catch (IllegalArgumentException ignore) {
						// Use color from the skin.
					}
				}
			}
		}

		// Main screen controls.
		if (playButton == null) {
			// Buttons are looked up only when not cached, and wired only when the layout actually
			// contains them.
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}

		if (stopButton != null)
			stopButton.setOnClickListener(this);

		if (actionBarTheme == -1) {
			actionBarTheme = ActionBarHelper.getThemeId(this);
		}
		
		// The action bar is set up through ActionBarHelper with the theme id resolved above.
		final ActionBar bar = getSupportActionBar();
		if (bar != null) {
			ActionBarHelper.setupActionBar(bar, false, themeResolver.resolve(this, "list"));
			ActionBarHelper.applyTheme(this, bar, actionBarTheme);
		}

		final ListView listView = getListView();
		// Needed so that a long press on a row calls onCreateContextMenu.
		registerForContextMenu(listView);

		boolean gettingTrackInfo = false;

		// Restores the track info dialog state. A restored pendingTrack marks an interrupted
		// lookup, and the restored status text is put back on the title view at once.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean(SHOWING_TRACK_INFO_KEY);
			pendingTrack = savedInstanceState
					.getParcelable(GETTING_TRACK_INFO_KEY);
			gettingTrackInfo = pendingTrack != null;

			trackInfoTitle = savedInstanceState
					.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState
					.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState
					.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState
					.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState
					.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState
					.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY_KEY, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			if (statusText != null) setTrackTitle(statusText);
                        
			progressPending = savedInstanceState.getBoolean(LIST_PROGRESS_KEY);
                        
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
		}

		// Only a creation without saved state allows the automatic first play.
		firstStart = savedInstanceState == null;

		// When the manager is idle, this activity decides how the list is obtained. When the
		// manager is still busy, its pending broadcast will deliver the list instead.
		if (!Radio127957_PlaylistManager.isLoadingOrExpanding(this)) {
			Context context = this;

			playlistExpandable = Playlist.isExpandable(context,
					R.array.Radio127957_track_types, R.array.Radio127957_track_files);

			// An expandable list is requested from the manager with a maximum age of 24*60*60*1000
			// = 86,400,000 ms, or 0 while the info dialog is shown or being fetched. A list that
			// cannot be expanded is built right here from four resource arrays, with automatic
			// advance, the saved shuffle order and repeat off, and then gets its adapter.
			if (playlistExpandable) {
				// Playlist expandable. Allocate menu item space and kick off
				// the initial synchronization.
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 24 * 60
						* 60 * 1000 : 0);
			} else {
				// Non-expandable playlist. Build it now and add the adapter.
				playlist = new Playlist.PlaylistBuilder(this)
						.setName("Radio127957/radio_playlist_510201_378700_127957").loadFromResources(this,
								R.array.Radio127957_track_files,
								R.array.Radio127957_track_titles,
								R.array.Radio127957_track_descriptions,
								R.array.Radio127957_track_types)
						.setAdvanceMode(Playlist.AdvanceMode.AUTOMATIC)
						.setShuffleMode(getPlaylistOrder())
						.setRepeatMode(Playlist.RepeatMode.OFF)
						.setOwner(getClass().getName())
						.build();

				updateListAdapter(listView);
			}
		} else {
			// A restored activity keeps its saved flags; a fresh one works them out again while
			// the manager is busy.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable =
					Playlist.isExpandable(this, R.array.Radio127957_track_types,
						R.array.Radio127957_track_files);
			}
			// The spinner is requested now; if the menu does not exist yet, progressPending defers
			// it.
			if (Radio127957_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityTracker.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));

		ActivityHelper.init(this);

		// Records the display rotation at creation.
		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			rotation = display.getRotation();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		ActivityTracker.onStart(this);

		ActionBarHelper.refreshTheme(getSupportActionBar(), actionBarTheme);

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// The bind intent carries the START action and a player type extra; BIND_AUTO_CREATE
		// creates the service if it is not running.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			final Intent intent =
				new Intent("com.BrideFen.audio.action.START", null, this, AudioService.class);
                        
			intent.putExtra(EXTRA_PLAYER_TYPE, 3);
                        
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Register to receive audio service events.
		if (serviceReceiver == null) {
			// One receiver covers all five audio service actions.
			IntentFilter filter = new IntentFilter(ACTION_STATE_CHANGED);
			filter.addAction(ACTION_NOWPLAYINGTEXT_CHANGED);
			filter.addAction(ACTION_POSITION_CHANGED);
			filter.addAction(ACTION_TRACK_CHANGED);
			filter.addAction(ACTION_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			serviceReceiver = new AudioServiceReceiver();

			if (serviceReceiver != null) {
				registerReceiver(serviceReceiver, filter);
			}
		}

		// Register for set ringtone events.
		if (ringtoneReceiver == null) {
			// Receives the ringtone service's success and error broadcasts.
			IntentFilter filter = new IntentFilter("com.BrideFen.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.BrideFen.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Register for playlist manager events.
		if (playlistReceiver == null) {
			// Receives every playlist manager outcome, so load, expand and error results reach
			// this activity only while it is started.
			final IntentFilter filter = new IntentFilter("com.BrideFen.Radio127957.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.BrideFen.Radio127957.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.BrideFen.Radio127957.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.BrideFen.Radio127957.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.BrideFen.Radio127957.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// Set the UI with the latest values from the service.
		updateNowPlayingUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return to the screen, an expandable list whose manager status is EXPANDED is expanded
		// again, and a SAVED one is reloaded with the 86,400,000 ms maximum age; other statuses
		// change nothing.
		if (playlistExpandable) {
			ActivityTracker.onRestart();

			PlaylistStatus status =
				Radio127957_PlaylistManager.getStatus(this);
                        
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000L);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Applied here, after onRestoreInstanceState has filled listState.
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
		// Stores the scroll position and current track before the activity may be stopped.
		savePlaylistPosition();
		retainingConfig = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable list is written out unless the manager is already saving or expanding.
		if (playlistExpandable && !Radio127957_PlaylistManager.isSavingOrExpanding(this))  savePlaylist();

		if (expandTask != null) {
			expandTask.cancel(true);
			expandTask = null;
		}

		// Unbinding resets both flags so the next onStart binds again.
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (serviceReceiver != null) {
			unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping the cached views makes later calls look them up again; updateNowPlayingUi in
		// particular reloads the title only when titleView is null.
		titleView = null;

		seekBar = null;

		// Also clears progressPending, so no spinner is restarted from stale state.
		hideRefreshProgress();

		ActivityTracker.onStop(this);
	}

	@Override
	protected void onDestroy() {
		ActivityTracker.onDestroy(this);

		super.onDestroy();

		// Cancels any running info lookup so it no longer holds on to this activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrack = null;

		audioService = null;

		// Clears both drawables before dropping the view.
		if (albumArtView != null) {
			albumArtView.setImageDrawable(null);
			albumArtView.setBackgroundDrawable(null);
			albumArtView = null;
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		// The list state is also kept in the field, so onResume can apply it if the activity
		// resumes without being recreated.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable(LISTSTATE_KEY, listState);

		if (pendingTrack != null) {
			outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrack);
		}

		outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

		// The scroll offset is read live only while the info dialog is up; otherwise the key is
		// left out and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLLY_KEY, trackInfoScrollY);
			}
		}

		// All six info strings are saved even when no dialog is showing, because a restored
		// pendingTrack or showingTrackInfo flag relies on them.
		outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

		outState.putBoolean(LIST_PROGRESS_KEY, progressPending);
                
		outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
                
		outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
                
		outState.putString(STATUS_TEXT_KEY, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		// Runs after onStart and before onResume, which then applies the state.
		listState = state.getParcelable(LISTSTATE_KEY);
	}

	private void expandPlaylist() {
		// Asks the manager service to rebuild the list from the resource arrays. The result comes
		// back as a PLAYLIST_EXPANDED broadcast.
		final Intent intent =
			new Intent("com.BrideFen.Radio127957.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio127957_PlaylistManager.class);

		// The configured but empty list is handed over through the static setLastPlaylist, since
		// the intent carries only resource ids and the file name.
		Playlist pl =
			new Playlist.PlaylistBuilder(this)
				.setName("Radio127957/radio_playlist_510201_378700_127957")
				.setAdvanceMode(Playlist.AdvanceMode.AUTOMATIC)
				.setShuffleMode(getPlaylistOrder())
				.setRepeatMode(Playlist.RepeatMode.OFF)
				.setOwner(getClass().getName())
				.build();
                
		if (pl != null) {
			Radio127957_PlaylistManager.setLastPlaylist(pl);
                        
			intent.putExtra("com.BrideFen.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio127957_track_files);
                        
			intent.putExtra("com.BrideFen.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio127957_track_titles);
                        
			intent.putExtra("com.BrideFen.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio127957_track_descriptions);
                        
			intent.putExtra("com.BrideFen.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio127957_track_types);
                        
			intent.putExtra("com.BrideFen.PlaylistManager.extra.FILENAME",
				"Radio127957_playlist.json");
                        
			// Tells the manager to write the expanded list to the named JSON file, which is why
			// the expand handler below does not call savePlaylist.
			intent.putExtra("com.BrideFen.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
                        
			startService(intent);
                        
			showRefreshProgress();
		} else {
			// Without a list to hand over, the user is told and the adapter is rebound to whatever
			// list is already held.
			Toast.makeText(this, R.string.unable_to_expand_playlist,
				Toast.LENGTH_LONG).show();
                        
			updateListAdapter(getListView());
		}
	}

	private void updateListAdapter(final ListView listView) {
		if (listView != null) {
			// The first call creates the adapter; later calls only swap its playlist so the
			// ListView keeps its adapter.
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio127957));
			} else {
				PlaylistAdapter playlistAdapter =
					(PlaylistAdapter) getListAdapter();
                                
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(playlist);
				}
			}
                        
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
                        
			if (prefs != null) {
				// Both values default to 0, which scrolls to the top; listTop is the pixel offset
				// of the first visible row.
				final int listIndex = prefs.getInt(LIST_INDEX_STATE_KEY, 0);
				final int listTop = prefs.getInt(LIST_TOP_STATE_KEY, 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}

			// First start only: playback begins with track 0 when the service is stopped, or
			// paused on a different list. If it is paused on this same list, the paused track is
			// kept.
			if (firstStart && playlist != null && audioService != null) {
				boolean isSamePlaylist =
					playlist.matches(audioService.getPlaylist());
                                
				if (audioService.isStopped() ||
					(audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
				firstStart = false;
			}
		}
	}

	private void playTrack(final int position) {
		// The current index is set before the list is handed to the service, so the service sees
		// the chosen track as current.
		if (playlist != null)
			playlist.setCurrentIndex(position);

		// The item comes from the adapter, so position must be valid there as well.
		final AudioItem item = (AudioItem) getListAdapter().getItem(position);

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refreshPlaylist();
			// Autoplay is switched off and the explicit play intent below names the index instead.
			audioService.setAutoPlay(false);

			final Intent intent =
				new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra(AUDIO_INDEX, position);
			startService(intent);
			// Clearing titleView makes the next updateNowPlayingUi fetch the new now-playing text.
			titleView =
				null;
                        
			// If the service is not bound yet, the same play intent is used to bind; the UI then
			// updates from onServiceConnected.
			if (!serviceBound) {
				serviceBinding =
					true;
				bindService(intent, serviceConnection,
					Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlayingUi();
			}
		}
	}

	@Override
	protected void onListItemClick(final ListView listView,
			final View view, final int position, final long id) {
                
		// Converts the row to a playlist index; a negative result is ignored.
		final int playlistPosition = position + playlistOffset;
                
		if (playlistPosition >= 0) {
			playTrack(playlistPosition);
		}
                
		super.onListItemClick(listView, view, position, id);
	}

	private void setRepeatMode(final RepeatMode mode, final String toastMessage) {
		if (audioService != null) {
			// The mode goes to both the service and the activity list, because they may be
			// different objects.
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}

		// Stored by enum name under REPEAT_MODE; commit writes it synchronously, so onClick's next
		// read sees the new value.
		SharedPreferences prefs =
			getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void setShuffleMode(final ShuffleMode mode,
			final String toastMessage) {
		// Applied to the activity list and, separately, to the service's list, which can be a
		// different object.
		if (playlist != null) {
			playlist.setShuffleMode(mode);
		}

		Playlist serviceList;

		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		} else {
			serviceList = null;
		}

		if (serviceList != null) {
			serviceList.setShuffleMode(mode);
		}

		final SharedPreferences prefs =
			getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				// Stored by enum name, and read back first by getPlaylistOrder.
				editor.putString("PLAYLIST_MODE", mode.name());

				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private ShuffleMode getPlaylistOrder() {
		// The saved preference wins. Without one, the order comes from the activity list, then the
		// service, then SEQUENTIAL.
		ShuffleMode shuffle = null;

		final SharedPreferences prefs =
			getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		final String saved = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;

		if (saved != null) {
			shuffle = ShuffleMode.valueOf(saved);
		}

		if (shuffle == null) {
			if (playlist != null) {
				shuffle = playlist.getShuffleMode();
			} else if (audioService != null) {
				shuffle = audioService.getShuffleMode();
			} else {
				shuffle = ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffle;
	}

	private void savePlaylistPosition() {
		// Example: with row 7 first on screen and scrolled 30 px under the top edge, this stores
		// index 7 and top -30, and setSelectionFromTop later restores exactly that view.
		final int masterPos = getListView().getFirstVisiblePosition();
                
		final View first = getListView().getChildAt(0);
		final int topPos = first == null ? 0 : first.getTop();
                
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
                
		// Save last place in master list.
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
                        
			if (editor != null) {
				// Save position.
				editor.putInt(LIST_INDEX_STATE_KEY, masterPos);
				// With no child views the offset is saved as 0.
				editor.putInt(LIST_TOP_STATE_KEY, topPos);
                                
				// Save playlist audio type.
				if (playlist != null) {
					// Saves the playlist's run state by name and its current index alongside the
					// scroll position.
					editor.putString(PLAYER_TYPE_STATE_KEY,
						playlist.getState().name());
					editor.putInt(PLAYLIST_INDEX_STATE_KEY, playlist.getCurrentIndex());
				}
                                
				editor.commit();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = getSupportMenuInflater();
                
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
                
		// The share item gets an action provider with its own history file only when
		// shareMenuEnabled is set; otherwise it is removed.
		if (shareMenuEnabled) {
			final MenuItem shareMenuItem =
				menu.findItem(R.id.share);
                        
			if (shareMenuItem != null) {
                                
				final ShareActionProvider shareActionProvider =
					(ShareActionProvider) shareMenuItem.getActionProvider();
                                
				if (shareActionProvider != null) {
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					shareActionProvider.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
                
		// The default menu is appended after the list menu, so both sets of items appear.
		menuInflater.inflate(R.menu.default_options_menu, menu);
                
		// The refresh item is remembered only when needed, and a spinner requested earlier starts
		// now that the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
                        
			if (progressPending) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
                
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
                
		// handled is left false for the shuffle cases, so those also reach ActionBarHelper and the
		// superclass.
		switch (item.getItemId()) {
			case R.id.stop: {
				if (audioService != null) {
					final Intent intent =
						new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
                                
				handled = true;
				break;
			}
			// The scroll position is saved before expansion, so updateListAdapter can restore it
			// when the new list arrives.
			case R.id.refresh: {
				savePlaylistPosition();
				expandPlaylist();
				handled = true;
				break;
			}
			case R.id.share: {
				startActivity(createShareIntent());
				handled = true;
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.goto_current_track: {
				// Works only when this list is the one the service plays and the service's index
				// is valid here. The index minus playlistOffset gives the row; otherwise a toast
				// says there is no current track.
				if (isPlayingPlaylist() && playlist.isValidIndex(audioService.getPlaylist().getCurrentIndex())) {
					getListView().setSelection(audioService.getPlaylist().getCurrentIndex() - playlistOffset);
					handled = true;
					break;
				}
				Toast.makeText(this,
					R.string.no_current_track, Toast.LENGTH_LONG)
					.show();

				handled = true;
				break;
			}
		}

		// The item is offered in turn to this switch, then ActionBarHelper, then the superclass.
		if (handled || ActionBarHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item)) {
			return true;
		} else {
			return false;
		}
	}

	private boolean isPlayingPlaylist() {
		// True only when a service is bound, a list exists, and the service's list matches this
		// one; most UI updates depend on this test.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
		super.onCreateContextMenu(menu, v, info);

		// The row position is stored as each entry's item id, so the selection handler can add
		// playlistOffset again.
		final AdapterView.AdapterContextMenuInfo contextMenuInfo = (AdapterView.AdapterContextMenuInfo) info;

		final int selectedIndex = contextMenuInfo.position + playlistOffset;

		// Nothing is added for a row outside the playlist.
		if (playlist != null && playlist.isValidIndex(selectedIndex)) {
			final AudioItem selectedItem = playlist.getItem(selectedIndex);

			if (selectedItem != null) {
				menu.setHeaderTitle(selectedItem.getTitle());
				// Track info is offered only when the row has an item; its title also becomes the
				// menu header.
				menu.add(GROUP_TRACK_INFO, contextMenuInfo.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// A ringtone can be offered only when it is enabled and the device has a phone radio.
			if (ringtoneEnabled && canSetRingtone()) {
				menu.add(GROUP_RINGTONE, contextMenuInfo.position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(GROUP_NOTIFICATION, contextMenuInfo.position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(GROUP_ALARM, contextMenuInfo.position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {

				menu.add(GROUP_SHARE, contextMenuInfo.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem) {
		boolean handled = true;

		// The item id holds the row position, as added in onCreateContextMenu; -1 means it came
		// from elsewhere and goes to the superclass.
		final int selectedPosition = menuItem.getItemId();

		if (selectedPosition != -1) {

			final int currentIndex = selectedPosition + playlistOffset;

			switch (menuItem.getGroupId()) {
			case GROUP_TRACK_INFO: {
				if (playlist != null) {
					final AudioItem item = playlist.getItem(currentIndex);

					if (item != null) {
						item.getSource().isLiveStream();

						// The lookup itself starts in onPrepareDialog for the progress dialog,
						// which reads pendingTrack.
						pendingTrack = item;
						showDialog(DIALOG_TRACK_AVAILABILITY);
					}
				}
				break;
			}
			case GROUP_RINGTONE: {
				if (ringtoneEnabled) {
					setTrackAsSound(currentIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case GROUP_NOTIFICATION: {
				if (notificationEnabled) {
					setTrackAsSound(currentIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case GROUP_ALARM: {
				if (alarmEnabled) {
					setTrackAsSound(currentIndex,
							RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			// Builds a plain-text send intent for this row's item; a missing list or item gives a
			// toast instead.
			case GROUP_SHARE: {
				if (shareEnabled) {
					Intent intent = null;

					if (playlist != null) {
						AudioItem item = playlist
								.getItem(currentIndex);

						if (item != null) {
							String listeningTo = buildListeningTo(item);

							if (listeningTo.length() == 0) {
								listeningTo = getString(R.string.listening_to,
										ActionBarHelper.getAppTitle(this,
												actionBarTheme));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}
			// The two download groups differ only in the autoplay flag. Live streams and items
			// that cannot be downloaded are skipped.
			case GROUP_DOWNLOAD_AND_PLAY_MENU: {
				if (playlist != null) {
					final AudioItem item = playlist.getItem(currentIndex);
					if (item != null && item.isDownloadable() && !item.getSource().isLiveStream()) {
						if (cacheService != null) {
							cacheService.downloadFile(item.getUri(), false, true);
						} else {
							// Without a bound cache service, the request goes to AudioCacheService
							// as an intent carrying the URI and the autoplay flag.
							final Intent intent = new Intent("com.BrideFen.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

							intent.putExtra("com.BrideFen.extra.FROM_URI", item.getUri());
							intent.putExtra("com.BrideFen.extra.AUTOPLAY", true);

							startService(intent);
						}
					}
				}
				break;
			}
			case GROUP_DOWNLOAD_MENU: {
				if (playlist != null) {
					final AudioItem item = playlist.getItem(currentIndex);
					if (item != null && item.isDownloadable() && !item.getSource().isLiveStream()) {
						if (cacheService != null) {
							cacheService.downloadFile(item.getUri(), false, false);
						} else {
							final Intent intent = new Intent("com.BrideFen.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

							intent.putExtra("com.BrideFen.extra.FROM_URI", item.getUri());
							intent.putExtra("com.BrideFen.extra.AUTOPLAY", false);

							startService(intent);
						}
					}
				}
				break;
			}
			case GROUP_CANCEL_DOWNLOAD_MENU: {
				if (playlist != null && cacheService != null) {
					final AudioItem item = playlist.getItem(currentIndex);
					if (item != null) {
						cacheService.cancelDownload(item.getUri());
					}
				}
				break;
			}
			case GROUP_PLAY_MENU: {
				playTrack(currentIndex);
				break;
			}
			case GROUP_RESUME_MENU: {
				playTrack(currentIndex);
				break;
			}
			// Pause and stop act only on the track the service is playing from this list; any
			// other row is ignored.
			case GROUP_PAUSE_MENU: {
				if (audioService != null && playlist != null) {
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(currentIndex)) {
						audioService.refreshPlaylist();
						audioService.setAutoPlay(false);
						final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case GROUP_STOP_MENU: {
				if (audioService != null && playlist != null) {
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(currentIndex)) {
						audioService.refreshPlaylist();
						audioService.setAutoPlay(false);
						final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case GROUP_RESET_MENU: {
				if (audioService != null && playlist != null) {
					boolean dirty = false;

					// When the row is the playing track, the service's position is rewound as
					// well. In both branches the cached progress for its URI is set to 0.
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(currentIndex)) {
						audioService.refreshPlaylist();
						audioService.setAutoPlay(false);
						audioService.resetPosition();

						if (cacheService != null) {
							cacheService.setProgress(playlist.getTrackUri(currentIndex), 0);
						}

						dirty = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getTrackUri(currentIndex), 0);

						dirty = true;
					}

					// The rows are redrawn only when something was reset.
					if (dirty) {
						final BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Deletes the row's cached file directly, or through an intent when the cache service
			// is not bound.
			case GROUP_DELETE_MENU: {
				if (playlist != null) {
					final AudioItem item = playlist.getItem(currentIndex);
					if (item != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(item.getUri());
						} else {
							final Intent intent = new Intent("com.BrideFen.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

							intent.putExtra("com.BrideFen.extra.FROM_URI", item.getUri());

							startService(intent);
						}
					}
				}
				break;
			}
			default:
				handled = super.onContextItemSelected(menuItem);
				break;
			}
		} else {
			handled = super.onContextItemSelected(menuItem);
		}

		return handled;
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;

		// The framework keeps each created dialog for reuse until removeDialog, so this runs once
		// per id and onPrepareDialog refreshes the contents.
		switch (id) {
			case DIALOG_ALERT:
				dialog = DialogFactory.create(this);
				break;
			case DIALOG_TRACK_INFO: {
				LayoutInflater factory = LayoutInflater.from(this);
				// Kept in a field so onPrepareDialog and onSaveInstanceState can reach its child
				// views.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								// Both OK and cancel clear the flag, so a recreated activity does
								// not show the dialog again.
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			}
			case DIALOG_TRACK_AVAILABILITY: {
				dialog = new ProgressDialog(this);
				((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog) dialog).setIndeterminate(true);
				// Cancelling aborts the lookup and removes the dialog, so the next request builds
				// a fresh one.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrack = null;
							removeDialog(DIALOG_TRACK_AVAILABILITY);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
                
		if (id == DIALOG_TRACK_INFO) {
			// Each field has a heading, a separator line and a text view, all shown only when the
			// value is non-empty; an empty title shows a placeholder instead.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView;
				View labelView;
				View lineView;
                                
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                                
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
                                
				labelView = trackInfoView.findViewById(R.id.artist_heading);
				lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                                
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
                                
				labelView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                                
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
                                
				labelView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                                
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
                                
				labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                                
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
                                
				labelView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                                
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
                                                
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the saved scroll offset is applied after the dialog has
							// laid out the text.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_TRACK_AVAILABILITY) {
			// Showing the progress dialog starts the lookup chosen by the item's source. Live
			// streams query stream status, assets read tags from an asset file, and anything else
			// is fetched by URI.
			final AudioItem item = pendingTrack;

			if (item != null) {
				if (item.getSource().isLiveStream()) {
					pendingTrack = item;

					// The callback removes the progress dialog, fills the info fields and shows
					// the info dialog; only the stream title and status text depend on the result.
					ShoutcastInfoTask.LocalTrackInfoCallback callback =
						new ShoutcastInfoTask.LocalTrackInfoCallback() {
							@Override
							public void onResult(
								ShoutcastInfo info) {
                                                                
								removeDialog(DIALOG_TRACK_AVAILABILITY);
                                                                
								pendingTrack = null;
                                                                
								// A null result or the empty sentinel leaves only the item's title
								// and an empty status text.
								if (info != null &&
									info != ShoutcastInfo.empty()) {
                                                                        
									String newLine =
										System.getProperty("line.separator");
                                                                        
									// A song title is appended after a blank line, giving the item
									// title, two line separators, then the song.
									if (info.getSongTitle().length() > 0) {
										trackInfoTitle =
											item.getTitle() +
												newLine + newLine +
												info.getSongTitle();
									} else {
										trackInfoTitle =
											item.getTitle();
									}
                                                                        
									StringBuilder sb =
										new StringBuilder();
                                                                        
									// The status text lists online state, current and unique
									// listeners, peak and maximum listeners, and bitrate, one per
									// line.
									sb.append(info.getStatus() != 0 ? getString(R.string.metadata_status_online) :
										getString(R.string.metadata_status_offline));
                                                                        
									sb.append(newLine);
                                                                        
									sb.append(getString(R.string.metadata_current_listeners,
										info.getCurrentListeners(),
										info.getUniqueListeners()));
                                                                        
									sb.append(newLine);
                                                                        
									sb.append(getString(
										R.string.metadata_peak_listeners,
										info.getPeakListeners()));
                                                                        
									sb.append(newLine);
                                                                        
									sb.append(getString(
										R.string.metadata_max_listeners,
										info.getMaxListeners()));
                                                                        
									sb.append(newLine);
                                                                        
									sb.append(getString(R.string.metadata_bitrate,
										info.getBitrate()));
                                                                        
									trackInfoShoutcast = sb.toString();
								} else {
									trackInfoTitle =
										item.getTitle();
                                                                        
									trackInfoShoutcast = "";
								}
                                                                
								// Stream lookups never supply artist, album or year.
								trackInfoArtist = "";
								trackInfoAlbum = "";
								trackInfoYear = "";
                                                                
								trackInfoDescription =
									item.getDescription();
                                                                
								trackInfoScrollY = 0;
								showingTrackInfo = true;
                                                                
								trackInfoTask = null;
                                                                
								showDialog(DIALOG_TRACK_INFO);
							}
						};
                                        
					ShoutcastInfoTask task =
						new ShoutcastInfoTask(callback);
                                        
					trackInfoTask = task;
                                        
					task.execute(item.getUri());
				} else {
					pendingTrack = item;

					MetadataListener listener =
						new MetadataListener() {
							@Override
							public void onMetadata(
								TrackMetadata metadata) {
                                                                
								removeDialog(DIALOG_TRACK_AVAILABILITY);
                                                                
								pendingTrack = null;
                                                                
								// Without metadata, artist, album and year are blanked so the
								// dialog hides those rows.
								trackInfoTitle =
									item.getTitle();
                                                                
								if (metadata != null) {
									trackInfoArtist =
										metadata.getArtist();
                                                                        
									trackInfoAlbum =
										metadata.getAlbum();
                                                                        
									trackInfoYear =
										metadata.getYear();
								} else {
									trackInfoArtist = "";
									trackInfoAlbum = "";
									trackInfoYear = "";
								}
                                                                
								trackInfoShoutcast = "";
                                                                
								trackInfoDescription =
									item.getDescription();
								trackInfoScrollY = 0;
                                                                
								showingTrackInfo = true;
								trackInfoTask = null;
                                                                
								showDialog(DIALOG_TRACK_INFO);
							}
						};
                                        
					if (item.isAsset()) {
						AssetTrackInfoTask task =
							new AssetTrackInfoTask(listener);
                                                
						trackInfoTask = task;
                                                
						try {
							String uri = item.getUri();
							// Asset paths are prefixed with the playlist folder when it is
							// non-empty; example: folder "a" and URI "b.mp3" open "a/b.mp3".
							final String folder =
								playlist != null ? playlist.getFolder() : null;
                                                        
							if (folder != null &&
								!"".equals(folder)) {
								uri =
									folder +
										"/" + uri;
							}
                                                        
							task.execute(getAssets()
								.openFd(uri));
                                                        
						} catch (IOException e) {
							// If the asset cannot be opened, a posted runnable shows the dialog
							// with only the title and description.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrack = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_TRACK_AVAILABILITY);
										pendingTrack = null;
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
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
						trackInfoTask = task;
						task.execute(item.getUri());
					}
				}
			} else {
				// With no pending item, the progress dialog is removed and a toast shown, after
				// onPrepareDialog returns.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_TRACK_AVAILABILITY);
							Toast.makeText(Radio127957.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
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

	private boolean canSetRingtone() {
		// Returns true when no TelephonyManager is available; otherwise false only for devices
		// whose phone type is NONE.
		boolean success = true;

		final TelephonyManager telephony =
			(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		if (telephony != null) {
			success = telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

		return success;
	}

	private void setTrackAsSound(final int index, final int type) {
		// External storage must be mounted before any sound can be set; otherwise a toast names
		// the sound type.
		boolean canSetSound = "mounted".equals(Environment.getExternalStorageState());

		if (canSetSound) {
			if (playlist != null) {
				final AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

				if (item != null) {
					// Live streams are refused, and only a ringtone is refused on a device without
					// a phone radio; notification and alarm sounds go ahead.
					if (item.getSource().isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!canSetRingtone() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// The item, folder and sound type go to SetRingtoneService, which reports
						// back through the broadcasts that SetRingtoneReceiver listens for.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.BrideFen.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.BrideFen.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("com.BrideFen.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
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

	private String getSoundTypeName(int type) {
		String name;

		switch (type) {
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
			// Only the three RingtoneManager types used by the context menu are accepted.
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return name;
	}

	private Intent createShareIntent() {
		String listeningTo = "";

		// While the service is active, the text is the now-playing text, unless it is empty or the
		// "no track" string, followed by the current URI when it may be shared.
		if (audioService != null && audioService.isActive()) {
			String themeName;

			themeName = audioService.getNowPlayingText();

			if (themeName != null && themeName.length() > 0 && !themeName.equals(getString(R.string.no_track))) {
				listeningTo = getString(R.string.listening_to, themeName);
			}

			AudioItem item = audioService.getCurrentItem();

			if (item != null && item.isUriShareable()) {
				if (listeningTo.length() > 0) {
					listeningTo += " ";
				}
				listeningTo += item.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != NULL_INDEX) {
			// Otherwise the playlist's current item is described through buildListeningTo.
			listeningTo = buildListeningTo(playlist.getCurrentItem());
		}

		// Falls back to the app title when nothing else produced text.
		if (listeningTo.length() == 0) {
			listeningTo = getString(R.string.listening_to,
				ActionBarHelper.getAppTitle(this, actionBarTheme));
		}

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, listeningTo);

		return intent;
	}

	private String buildListeningTo(final AudioItem item) {
		String listeningTo = "";

		if (item != null) {
			String trackName;

			trackName = item.getTitle();

			// Example: title "Song", artist "Band", album "Live" and no year give "Song (Band,
			// Live)". Entries are joined by ", " only between fields that exist, and the
			// parentheses appear only when at least one is present.
			if (trackName != null && trackName.length() > 0) {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					trackName += " (";

					if (hasArtist) {
						trackName += artist;

						if (hasAlbum) {
							trackName += ", " + album;
						}

						if (hasYear) {
							trackName += ", " + year;
						}
					} else if (hasAlbum) {
						trackName += album;

						if (hasYear) {
							trackName += ", " + year;
						}
					} else if (hasYear) {
						trackName += year;
					}

					trackName += ")";
				}

				// A shareable URI is appended after a space.
				if (item.isUriShareable()) {
					if (trackName.length() > 0) {
						trackName += " ";
					}
					trackName += item.getUri();
				}

				listeningTo = trackName;
			} else {
				// An item without a title is described by its URI alone, when it has one.
				String uri = item.getUri();

				if (uri != null && uri.length() > 0) {
					listeningTo = item.getUri();
				}
			}
		}

		// The result is always passed through the listening_to string, even when it is empty.
		listeningTo = getString(R.string.listening_to, listeningTo);

		return listeningTo;
	}

	@Override
	public void onClick(final View view) {
		if (view != null) {
			// Check what button was pressed.
			final int id = view.getId();

			// Play hands the activity list to the service and sends its current index, or 0 when
			// there is no list.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refreshPlaylist();

					final Intent intent = new Intent(audioService
						.getPlayAction(), null, this,
						audioService.getClass());
					intent
						.putExtra(AUDIO_INDEX,
							playlist != null ? playlist
								.getCurrentIndex() : 0);
					intent.putExtra(EXTRA_PLAYER_TYPE, 3);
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
				// If this list is playing, previous and next are handled by the service. Otherwise
				// only the local current index moves and the rows are redrawn.
				if (isPlayingPlaylist()) {
					final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					final BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					final BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Toggles between SEQUENTIAL and SHUFFLE and shows a toast with the new state.
				if (getPlaylistOrder() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the
				// stored mode, which defaults to OFF.
				final RepeatMode mode = RepeatMode.valueOf(getSharedPreferences(PREFS_NAME,
						Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
				switch (mode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			// With the item present the spinner starts now and nothing stays pending; otherwise
			// the request is remembered.
			progressPending = false;
		} else {
			// Kick this off when the refresh button is available.
			progressPending = true;
		}
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}

		progressPending = false;
	}

	private void updateNowPlayingUi() {
		// Changes nothing unless this list is the one the service plays.
		if (audioService != null && isPlayingPlaylist()) {
			boolean hasTrack = audioService.isActive();

			// ///////////////////////////////////////////////////////////////////
			// Update title
			// ///////////////////////////////////////////////////////////////////
			if (hasTrack) {
				// The title is reloaded only when the view was dropped, which happens after
				// playTrack or onStop.
				if (titleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				// The service position is shown as elapsed time, and -1 shows as "0:00".
				int duration = audioService.getPosition();

				if (duration != -1) {
					setTimeText(TimeFormatter.format(duration));
				} else {
					setTimeText("0:00");
				}

				// Start progress reporter if audio service is playing.
				final boolean playing = audioService.isPlaying();

				// While playing, timeUpdater is scheduled one second out; it then reschedules
				// itself for as long as playback continues.
				if (playing) {
					if (timeView != null) {
						timeView.postDelayed(timeUpdater, OneSecond);
					}
				}
			} else {
				setTimeText("0:00");
			}

			// ///////////////////////////////////////////////////////////////////
			// Update Play/Pause button states.
			// ///////////////////////////////////////////////////////////////////
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void loadPlaylist(long maxAge) {
		// The manager loads the JSON file if it is within maxAge milliseconds and answers with
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent intent = new Intent("com.BrideFen.Radio127957.PlaylistManager.action.LOAD", null, this, Radio127957_PlaylistManager.class);
		intent.putExtra("com.BrideFen.PlaylistManager.extra.FILENAME", "Radio127957_playlist.json");
		intent.putExtra("com.BrideFen.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.BrideFen.Radio127957.PlaylistManager.action.SAVE", null, this, Radio127957_PlaylistManager.class);
		intent.putExtra("com.BrideFen.PlaylistManager.extra.FILENAME", "Radio127957_playlist.json");
		// The list travels through the static setLastPlaylist, because the intent carries only the
		// file name.
		Radio127957_PlaylistManager.setLastPlaylist(playlist);
		startService(intent);
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Exactly one of the two buttons is visible: pause only when playing from this list, play
		// otherwise.
		boolean play = playing && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (play) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (play) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// The Toast is created once with empty text; later calls only change its text.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTimeText(String text) {
		if (timeView == null) {
			timeView = (TextView) findViewById(R.id.time_current);
		}
		if (timeView != null) {
			timeView.setText(text);
		}
	}

	private void setTrackTitle(String title) {
		// statusText keeps the shown text, so it can be saved in the Bundle and compared with "no
		// track" when playback stops.
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is cast to ServiceBinder to reach the service object directly.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.getService();
			serviceBound = true;

			// Set the UI with the latest values from the service.
			updateNowPlayingUi();

			// A service already paused on this list starts the blinking time display at once.
			if (audioService != null
				&& isPlayingPlaylist()
				&& audioService.getState() == PlaybackState.Paused) {
				// A paused service starts the blinking, which Preparing, Playing and Stopped stop.
				if (blinker != null)
					blinker.start();
			}

			// Reconciles lists. An empty service gets the activity list; an equivalent service
			// list replaces the activity's, so both share one object; any other list is left alone
			// on both sides.
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();

				if (serviceList == null || serviceList.size() == 0) {
					// Service has no list, so add the current activity list.
					audioService.setPlaylist(playlist);
					audioService.refreshPlaylist();
					audioService.setAutoPlay(false);
				} else {
					if (playlist.isSameAs(serviceList)) {
						// Activity list is equivalent, so set the activity
						// list to the current service list reference.
						playlist = serviceList;

						audioService.refreshPlaylist();
						audioService.setAutoPlay(false);

						final PlaylistAdapter la =
							(PlaylistAdapter) getListAdapter();
						if (la != null) {
							la.setPlaylist(serviceList);
						}
					} // else, retain the activity list.
				}

				// The same one-time automatic start as in updateListAdapter, for when the service
				// connects after the adapter was set.
				if (firstStart) {
					// Start audio playback, as updateListAdapter would.
					if (audioService.isStopped() ||
						(audioService.isPaused() && !playlist.matches(serviceList))) {
						playTrack(0);
					}
					firstStart = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;

			cacheService = (AudioCacheService) binder.getService();
			cacheBound = true;
			// The cache service is pointed at this activity's own cache file as soon as it
			// connects.
			cacheService.selectFile("Radio127957_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheBinding = null;
		}
	};

	/**
	 * Ticks alternate the time view between visible and invisible while playback is paused;
	 * Preparing, Playing and Stopped stop it and force the view visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeView != null) {
				timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private Runnable timeUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// Polls the service position, showing -1 as "0:00", and updates the seek bar
					// too when one is held.
					int seekPosition = audioService.getPosition();

					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setTimeText("0:00");
					}

					// Reschedules itself only while playing, so the updates stop by themselves on
					// pause or stop.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, OneSecond);
					}
				} else {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						timeView.postDelayed(this, OneSecond);
					}
				}
			}
		}
	};
	
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// Every broadcast is ignored unless the service is playing this activity's list.
			final boolean fromCurrentPlaylist = isPlayingPlaylist();

			if (fromCurrentPlaylist) {
				if (ACTION_STATE_CHANGED.equals(action)) {
					String stateString = intent.getStringExtra(EXTRA_STATE);
					intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
					// The state name from the extra is turned back into the enum, and each state
					// sets the buttons, blinker and time display.
					final PlaybackState state = PlaybackState.valueOf(stateString);

					switch (state) {
					// Preparing shows the new now-playing text and resets the time to zero before
					// playback starts.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						if (blinker != null && timeView != null) {
							blinker.stop();
							timeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Playing:
						updateNowPlayingUi();

						updatePlayPauseButtons(true);

						if (blinker != null && timeView != null) {
							blinker.stop();
							timeView.setVisibility(View.VISIBLE);
						}

						break;
					case Paused:
						updatePlayPauseButtons(false);

						if (blinker != null) {
							blinker.start();
						}

						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setTimeText("0:00");

						updatePlayPauseButtons(false);

						if (blinker != null && timeView != null) {
							blinker.stop();
							timeView.setVisibility(View.VISIBLE);
						}

						// On stop the title is blanked, unless it already shows the "no track"
						// string.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
					}

					// Rows are redrawn after any state change so that their play indicators follow
					// the service.
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if (ACTION_POSITION_CHANGED.equals(action)) {
					// The time text always comes from the broadcast position, and the seek bar
					// moves too when one is held.
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
						seekBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						int seekPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
						setTimeText(TimeFormatter.format(seekPosition));
					}
				} else if (ACTION_NOWPLAYINGTEXT_CHANGED.equals(action)) {
					String status = intent.getStringExtra(EXTRA_NOWPLAYINGTEXT);
					// Empty text becomes the "no track" string. Real text that arrives while the
					// service is stopped and a title is already showing is blanked instead.
					if (status == null || status.length() == 0) {
						status = getString(R.string.no_track);
					} else {
						if (audioService != null
								&& audioService.getState() == PlaybackState.Stopped
								&& statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							status = "";
						}
					}

					setTrackTitle(status);
				} else if (ACTION_TRACK_CHANGED.equals(action)) {
				} else if (ACTION_ERROR.equals(action)) {
					// An error message replaces the title text when one is supplied.
					String errorMessage = intent
							.getStringExtra(EXTRA_ERROR_MESSAGE);
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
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

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.BrideFen.Radio127957.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Whether the service list counts as equivalent is read before the field is
				// replaced, since afterwards matches would compare against the new list.
				boolean serviceListEquivalent = false;

				if (audioService != null
						&& (audioService.getPlaylist() == null || audioService
								.getPlaylist().matches(playlist))) {
					serviceListEquivalent = true;
				}

				RepeatMode repeat = RepeatMode.OFF;

				ShuffleMode shuffle = getPlaylistOrder();

				// The loaded list is taken from the manager's static hand-off, with repeat off and
				// the saved shuffle order applied before syncing.
				Playlist pl = Radio127957_PlaylistManager.getLastPlaylist();

				if (pl != null) {
					playlist = pl;
					playlist.setRepeatMode(repeat);
					playlist.setShuffleMode(shuffle);

					syncPlaylist(playlist);
					updateListAdapter(getListView());

					// The loaded list is saved again at once, going back through setLastPlaylist.
					savePlaylist();

					// A service with no list, or with one matching the old list, is switched to
					// the new object.
					if (serviceListEquivalent) {
						audioService.setPlaylist(playlist);
						audioService.refreshPlaylist();
					}

					updateNowPlayingUi();
					// Make sure button states are in sync with the audio
					// service.
					if (audioService != null
							&& isPlayingPlaylist()
							&& audioService.getState() == PlaybackState.Paused) {
						if (blinker != null)
							blinker.start();
					}

				}
			} else if ("com.BrideFen.Radio127957.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// A list that could not be loaded from the file is rebuilt by expanding it.
				expandPlaylist();
			} else if ("com.BrideFen.Radio127957.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same hand-off as for a loaded list, without saving here; the spinner is hidden
				// afterwards in every case, even when no list was handed over.
				boolean serviceListEquivalent = false;

				if (audioService != null
						&& (audioService.getPlaylist() == null || audioService
								.getPlaylist().matches(playlist))) {
					serviceListEquivalent = true;
				}

				RepeatMode repeat = RepeatMode.OFF;

				ShuffleMode shuffle = getPlaylistOrder();

				Playlist pl = Radio127957_PlaylistManager.getLastPlaylist();

				if (pl != null) {
					playlist = pl;
					playlist.setRepeatMode(repeat);
					playlist.setShuffleMode(shuffle);

					syncPlaylist(playlist);
					updateListAdapter(getListView());

					if (serviceListEquivalent) {
						audioService.setPlaylist(playlist);
						audioService.refreshPlaylist();
					}
				}

				hideRefreshProgress();
			} else if ("com.BrideFen.Radio127957.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.BrideFen.Radio127957.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Of the reported error statuses, only ERROR_EXPANDING is acted on, by hiding the
				// spinner.
				final String stateString = intent.getStringExtra("com.BrideFen.PlaylistManager.extra.STATUS");
				if (stateString != null) {
					final PlaylistStatus reportedState =
						PlaylistStatus.valueOf(stateString);
					switch (reportedState) {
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		Radio127957 activity;

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Walks the playlist and brings each cache record in line with the files on disk and the
	 * service's playback state. onPostExecute redraws the rows only when a record changed.
	 */
	final class CacheSyncTask extends AsyncTask<String, Integer, Boolean> {
		Radio127957 activity;

		@Override
		protected Boolean doInBackground(String... params) {
			// Set to true whenever a cache record is changed.
			boolean needListUpdate = false;

			if (activity.playlist != null && activity.cacheService != null) {
				// keep is whether caching is enabled; queue is whether queued items should be
				// downloaded automatically.
				boolean keep = CacheSettings.isCacheEnabled();
				boolean queue = CacheSettings.isAutoDownloadEnabled();

				String uri;
				CacheItem cachedItem;
				CacheState state;

				if (activity.audioService != null) {
					boolean serviceListEquivalent =
						activity.playlist.matches(activity.audioService.getPlaylist());

					// With an unrelated service list, any PLAYING or STREAMING record is reset to
					// STOPPED, and the updates below are skipped.
					AudioItem currentItem =
						serviceListEquivalent ? activity.audioService.getCurrentItem() : AudioItem.empty();

					boolean currentItemPlaying;

					AudioItem audioItem;

					int listSize = activity.playlist.size();

					// The loop checks isCancelled before each item, so onStop's cancel ends the
					// pass early.
					for (int i = 0; i < listSize && !isCancelled(); i++) {
						audioItem = activity.playlist.getItem(i);

						if (audioItem != null) {
							uri = audioItem.getUri();

							currentItemPlaying = audioItem.isSameAs(currentItem);

							if (activity.cacheService.hasItem(uri)) {
								cachedItem = activity.cacheService.getItem(uri);

								// Example: a record marked downloaded stays so only when caching
								// is enabled and its file exists; if the file was deleted, the
								// mark is cleared.
								if (cachedItem.isDownloaded() &&
									!(keep && activity.checkCacheFile(uri))) {
									activity.cacheService
										.setDownloaded(uri, false);
                                                                        
									needListUpdate = true;
								}
								state = cachedItem.getState();
                                                                
								// A queued, downloadable, non-live item is downloaded without
								// autoplay when automatic download is on.
								if (queue && state == CacheState.QUEUED) {
									if (audioItem.isDownloadable() &&
										!audioItem.getSource().isLiveStream()) {
										activity.cacheService
											.downloadFile(audioItem.getUri(), false, false);
									}
								} else if ((state == CacheState.PLAYING ||
									    state == CacheState.STREAMING ) &&
                                                                        (!serviceListEquivalent ||
									 !currentItemPlaying)) {
									// Only the item the service is playing from this list may keep
									// a PLAYING or STREAMING record.
									activity.cacheService.setStatus(uri, CacheState.STOPPED);
									needListUpdate = true;
								}
							}

							// The playing item's record is set to STREAMING, PLAYING or PAUSED to
							// follow the service's state.
							if (serviceListEquivalent &&
								currentItemPlaying) {
								if (activity.audioService
									.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService
											.setStatus(uri, CacheState.STREAMING);
										needListUpdate = true;
									} else {
										activity.cacheService
											.setStatus(uri, CacheState.PLAYING);
										needListUpdate = true;
									}
								} else if (activity.audioService
										.isPaused()) {
									activity.cacheService.setStatus(uri, CacheState.PAUSED);
									needListUpdate = true;
								}
							}
						}
					}
				} else {
					// No audio service reference.

					int listSize = activity.playlist.size();

					AudioItem audioItem;

					// Without a service, only the downloaded marks are checked against the files
					// on disk.
					for (int i = 0; i < listSize && !isCancelled(); i++) {
						audioItem = activity.playlist.getItem(i);

						if (audioItem != null) {
							uri = audioItem.getUri();

							if (activity.cacheService.hasItem(uri)) {
								cachedItem = activity.cacheService.getItem(uri);

								if (cachedItem.isDownloaded() && 
									!(keep && activity.checkCacheFile(uri))) {
									activity.cacheService.setDownloaded(uri, false);

									needListUpdate = true;
								}
							}
						}
					}
				}
			}

			return new Boolean(needListUpdate);
		}

		@Override
		protected void onPostExecute(Boolean needListUpdate) {
			// A cancelled task leaves the list alone.
			if (!isCancelled()) {
				if (needListUpdate) {
					BaseAdapter adapter =
						(BaseAdapter) activity.getListAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {}
	}
}
