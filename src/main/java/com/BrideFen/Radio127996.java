/*
 * Runs a radio playlist screen: a list of stations or tracks, play, pause and stop buttons, a time
 * label, and action bar and context menus. Playback goes through a bound AudioService, and caching
 * through AudioCacheService. The playlist itself is built from resource arrays, or loaded and
 * expanded by Radio127996_PlaylistManager, which reports back through PLAYLIST_* broadcasts.
 * onStart binds the audio service and registers three receivers, and onStop undoes both, so the
 * service reference and receivers are usable only between those calls. The playlist field is
 * shared by the list adapter, the service and the receivers. onServiceConnected, setupList and the
 * playlist broadcasts each reconcile it with the playlist the service already holds.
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

import com.BrideFen.ActionBarHelper.ThemeResolver;
import com.BrideFen.AudioService.PlaybackState;
import com.BrideFen.CacheItem.CacheState;
import com.BrideFen.Playlist.AdvanceMode;
import com.BrideFen.Playlist.AdvanceReason;
import com.BrideFen.Playlist.PlaylistBuilder;
import com.BrideFen.Playlist.RepeatMode;
import com.BrideFen.Playlist.ShuffleMode;
import com.BrideFen.ShoutcastInfoTask.LocalTrackInfoCallback;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener: onCreate attaches this activity to the play, pause and stop
 * buttons, and onClick also handles ids for previous, next and the shuffle and repeat indicators.
 */
public class Radio127996 extends SherlockListActivity implements View.OnClickListener {

	/* The maximum age of the local metadata file (in milliseconds) */
	private static final long METADATA_MAX_AGE = 86400000L;
	
	/* Set this to true to enable the ringtone option in the context menu */
	private static final boolean DEFAULT_RINGTONE_ENABLED = false;
	
	/* Set this to true to enable the notification sound option in the context menu */
	private static final boolean DEFAULT_NOTIFICATION_ENABLED = false;
	
	/* Set this to true to enable the alarm option in the context menu */
	private static final boolean DEFAULT_ALARM_ENABLED = false;
	
	/* Needed for dynamic theme chooser */
	int actionBarStyle = -1;
	/**
	 * Static, so one resolver is shared by every instance; onCreate asks it for the title text of
	 * the "list" layout.
	 */
	private static ThemeResolver titleHelper = new ThemeResolver();

	/* Does this audio interface have a refresh button? */
	private boolean playlistExpandable;
	  
	/* Are we loading the metadata for the first time? */
	private boolean initialLoad;
	
	/* Is this a retained (config change) instance? */
	private boolean retainingInstance;
	
	/* The scroll state of the list view */
	private Parcelable listState;
	
	/* The (optional) refresh item */
	private MenuItem refreshItem;
	/**
	 * Set by showRefreshProgress when the refresh menu item does not exist yet;
	 * onCreateOptionsMenu checks it after finding the item, so a progress request made before the
	 * menu is built is shown once the menu appears.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps or removes the refresh item; it is true whenever
	 * the playlist is expandable, and it is saved and restored through the instance state bundle.
	 */
	private boolean needRefresh;
	
	/* Currently playing track info */
	private TextView titleTextView;
	
	/* The playlist */
	private Playlist playlist;
	/**
	 * Added to a list row position to get a playlist index in item clicks and context menus, and
	 * subtracted when scrolling to the current track; with an offset of 0, row 3 is track 3.
	 */
	private int listOffset;
	
	/* The SeekBar controls */
	private SeekBar seekBar;
	/**
	 * Looked up lazily by setTimeText, and also shown and hidden by the blink timer while playback
	 * is paused.
	 */
	private TextView currentTimeTextView;
	
	/* Controls */
	private ImageView albumArtImageView;
	/**
	 * The play and pause buttons are toggled so that only one is visible (see
	 * updatePlayPauseButtons); each is looked up again if it is still null.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	
	/* Current audio service for this list */
	private AudioService audioService;
	/**
	 * Reread from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/* Currently playing track */
	private String statusText;
	
	/* The cache service */
	private AudioCacheService cacheService;
	/**
	 * Set and cleared by cacheConnection; cacheHelper is also dropped when the cache service
	 * disconnects.
	 */
	private boolean cacheBound;
	private CacheSession cacheHelper;
	
	/* BroadcastReceiver for the AudioService */
	private AudioServiceReceiver audioServiceReceiver;
	
	/* BroadcastReceiver for changes to the playlist */
	private PlaylistManagerReceiver playlistReceiver;
	
	/* BroadcastReceiver for ringtone manager */
	private SetRingtoneReceiver ringtoneReceiver;
	
	/* Show a toast for status info */
	private Toast toast = null;
	
	/* Is the music service bound and ready? */
	private boolean serviceBound = false;
	/**
	 * Keeps onStart from binding a second time while a bind is still pending and serviceBound is
	 * still false; onStop clears it after unbinding so the next onStart binds again.
	 */
	private boolean bindRequested = false;
	
	/* Are ringtones / notifications / alarms / sharing enabled? */
	private boolean ringtoneEnabled = DEFAULT_RINGTONE_ENABLED;
	/**
	 * These flags decide which items onCreateContextMenu adds, and onContextItemSelected checks
	 * them again before acting on the item.
	 */
	private boolean notificationEnabled = DEFAULT_NOTIFICATION_ENABLED;
	private boolean alarmEnabled = DEFAULT_ALARM_ENABLED;
	private boolean shareEnabled = true;
	
	/* Is the share action in the options menu enabled? */
	private boolean shareMenuEnabled = false;
	
	/* Posts track info results back to the UI */
	private final Handler handler = new Handler();
	
	/* Screen orientation currently being displayed. */
	private int rotation = -1;
	
	/* Connection to the AudioService */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		// Runs on the main thread once the bind started in onStart or playTrack completes; this is
		// the first point where audioService can be used.
		@Override
		public final void onServiceConnected(final ComponentName className,
			final IBinder service) {
			// Assumes the binder returned by AudioService is a ServiceBinder; any other binder
			// type would throw ClassCastException here.
			audioService = (AudioService) ((ServiceBinder) service).getService();
			serviceBound = true;
			
			/* Update the state of the seek bar and controls */
			updatePlaybackUi();
			
			/* Start updating the blink state, if necessary */
			if (audioService != null && isPlaylistActive() &&
				audioService.getState() == PlaybackState.Paused) {
				if (blinkTask != null) {
					blinkTask.start();
				}
			}
			
			// Reconciles the playlists. If the service holds a non-empty playlist that isSameAs
			// ours, the activity adopts the service's instance so both sides share one cursor and
			// state. If the service holds none, or an empty one, ours is handed over. A non-empty
			// playlist that differs is left in place.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					/* If the playlists match, use the service playlist */
					if (playlist.isSameAs(servicePlaylist)) {
						// From here on, playlist and the adapter refer to the service's object, so
						// index changes made by the service show up in the list.
						playlist = servicePlaylist;
						audioService.refreshPlaylist();
						audioService.setAutoPlay(false);
						final PlaylistAdapter adapter =
							(PlaylistAdapter) getListAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.refreshPlaylist();
					audioService.setAutoPlay(false);
				}
				
				if (initialLoad) {
					/* Start the first track playing, as refreshList would */
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(servicePlaylist))) {
						// On a fresh launch only, track 0 starts when the service is stopped, or
						// when it is paused on some other playlist; servicePlaylist may be null
						// here, and matches then receives null.
						playTrack(0);
					}
					// Cleared so that later reconnects, for example after onStop and onStart, do
					// not restart playback.
					initialLoad = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			// Only the flag is reset; the audioService reference is kept until onDestroy.
			serviceBound = false;
		}
	};
	
	/* Connection to the AudioCacheService */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(final ComponentName className,
			final IBinder service) {
			// Same ServiceBinder cast as for the audio service.
			cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
			cacheBound = true;
			
			// Points the cache service at this screen's cache data file as soon as the connection
			// exists.
			cacheService.selectFile("Radio127996_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			// The helper is dropped together with the connection so it is not used against a
			// service that is gone.
			cacheBound = false;
			cacheHelper = null;
		}
	};
	
	/**
	 * The runnable flips the time label between visible and invisible on each tick. It is started
	 * when playback is paused and stopped on Preparing, Playing and Stopped, and those paths force
	 * the label back to visible.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		public final void run() {
			if (currentTimeTextView != null) {
				if (labelVisible) {
					currentTimeTextView.setVisibility(TextView.VISIBLE);
				}
				else {
					currentTimeTextView.setVisibility(TextView.INVISIBLE);
				}
				// With labelVisible starting at false, the first tick hides the label and sets the
				// flag to true; the second tick shows it again, and so on.
				labelVisible = !labelVisible;
			}
		}
	});
	
	private boolean labelVisible = false;
	
	/* Updates the progress on the seek bar */
	private Runnable progressUpdater = new Runnable() {
		// Refreshes the position once and then reschedules itself one second later only while the
		// service reports playing, so the chain ends on its own after a pause or stop.
		public final void run() {
			/* If the audio service is playing, update the progress */
			if (audioService != null) {
				if (seekBar != null) {
					final int seekPosition = audioService.getPosition();
					// A position of -1 means the service has none. The seek bar receives the raw
					// value and the label shows "0:00", while any other value is formatted by
					// TimeFormatter.
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.format(seekPosition));
					}
					else {
						seekBar.setProgress(seekPosition);
						setTimeText("0:00");
					}
					
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					// Without a seek bar only the label is updated; the next run is posted on the
					// label view instead of the seek bar.
					final int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						setTimeText(TimeFormatter.format(seekPosition));
					}
					else {
						setTimeText("0:00");
					}
					
					if (audioService.isPlaying()) {
						currentTimeTextView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	
	/**
	 * Builds the view, restores saved state and either builds the playlist at once or asks the
	 * playlist manager for it. The order matters: the controls must be inflated before the buttons
	 * are looked up, and initialLoad must be set before anything can call setupList.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		
		// The control strip is a ViewStub in audio_list that is filled with radio_controls at
		// runtime; if inflation returns null, the stub is hidden instead.
		final ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
		if (vs != null) {
			vs.setLayoutResource(R.layout.radio_controls);
			// An inflated id of View.NO_ID keeps the id given in the inflated layout. The
			// control views are then found by their own ids.
			vs.setInflatedId(View.NO_ID);
			final View v = vs.inflate();
			if (v == null) {
				vs.setVisibility(View.GONE);
			}
			else {
				TextView tv =
					(TextView) v.findViewById(R.id.track_title);
				if (tv != null) {
					// A colour string that cannot be parsed throws IllegalArgumentException; it is
					// swallowed, so the title keeps the layout's colour.
					try {
						tv.setTextColor(ColorParser.parse("#bebebe"));
					}
					catch (final IllegalArgumentException e) {
					}
				}
			}
		}
		
		// Each lookup is null-checked so that a layout without one of these buttons still works;
		// only the buttons that are found get this activity as their listener.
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
		
		/* Get the current style for the action bar */
		if (actionBarStyle == -1) {
			// -1 marks the style as not yet resolved.
			actionBarStyle = ActionBarHelper.getThemeId(this);
		}

		// The action bar can be missing under some themes, so title and theme are applied only
		// when it exists.
		final ActionBar ab = getSupportActionBar();
		
		if (ab != null) {
			/* Set the list layout title */
			ActionBarHelper.setupActionBar(ab, false, titleHelper.resolve(this, "list"));
			ActionBarHelper.applyTheme(this, ab, actionBarStyle);
		}
		
		/* Get the list view for this list */
		final ListView listView = getListView();
		
		/* Get ready to display the context menu */
		registerForContextMenu(listView);
				
		// True when a track info fetch was running when the state was saved. Together with
		// showingTrackInfo it makes the saved playlist load with a maximum age of 0 instead of a
		// day. pendingTrack is restored in the same assignment.
		boolean fetchTrackInfo = false;
		
		/* If there is saved state, restore it */
		if (savedInstanceState != null) {
			/* Was the track info dialog open? */
			showingTrackInfo =
				savedInstanceState.getBoolean("ShowingTrackInfo");
			
			/* Are we getting track info? */
			fetchTrackInfo = ((pendingTrack =
				(AudioItem) savedInstanceState.getParcelable(
					"GettingTrackInfo")) != null);
			
			/* Saved track title, artist, album, year, description */
			trackInfoTitle = savedInstanceState.getString(
				"TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString(
				"TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString(
				"TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString(
				"TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString(
				"TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString(
				"TrackInfoDescription");
			
			/* Previous scroll position */
			trackInfoScrollY =
				savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			/* Current title text string */
			statusText =
				savedInstanceState.getString("StatusText");
			// Restores the last title text at once instead of waiting for the next now-playing
			// broadcast.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
			/* Action bar state */
			progressWhenReady = savedInstanceState.getBoolean(
				"StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean(
				"NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean(
				"PlaylistIsExpandable");
		}
		
		/*
		 * If this is a fresh invocation, set the initial load flag to true
		 * so we can properly play during it.
		 */
		initialLoad = (savedInstanceState == null);
		
		/* Is the playlist loading or expanding in another thread? */
		if (!Radio127996_PlaylistManager.isLoadingOrExpanding(this)) {
			/*
			 * Does this Radio UI support a refresh button (playlist
			 * expander)?
			 */
			playlistExpandable = Playlist.isExpandable(
				this, R.array.Radio127996_track_types,
				R.array.Radio127996_track_files);

			// For an expandable playlist, the saved copy is requested from the manager and the
			// list is filled later, when PLAYLIST_LOADED arrives. If nothing is saved,
			// PLAYLIST_NOT_LOADED triggers expandPlaylist.
			if (playlistExpandable) {
				/* Show the refresh button */
				needRefresh = true;
				
				/*
				 * Load base playlist to display while the expander is
				 * downloading
				 */
				loadPlaylist(((showingTrackInfo || fetchTrackInfo) ?
					0 : METADATA_MAX_AGE));
			}
			else {
				/* No refresh button-- just use the base playlist */
				playlist = (new PlaylistBuilder(this))
				.setName("Radio127996/radio_playlist_510201_378700_127996")
.loadFromResources(this, R.array.Radio127996_track_files,
 R.array.Radio127996_track_titles,
 R.array.Radio127996_track_descriptions,
 R.array.Radio127996_track_types)
 .setAdvanceMode(AdvanceMode.AUTOMATIC)
				.setShuffleMode(getPlaybackMode())
					.setRepeatMode(RepeatMode.OFF).setOwner(getClass().getName()).build();
				
				/* Set up the list */
				setupList(listView);		
			}

		}
		else {
			/*
			 * The playlist is loading or expanding in another thread,
			 * so just see what type of UI we should be showing.
			 */
			if (savedInstanceState == null) {
				// When the manager is already busy, a fresh start only works out whether the
				// refresh item is needed; after a restore, these flags already came from the
				// bundle.
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio127996_track_types,
					R.array.Radio127996_track_files);
				needRefresh = playlistExpandable;
			}
			
			// The progress indicator may be requested before the options menu exists, in which
			// case showRefreshProgress defers it through progressWhenReady.
			if (Radio127996_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		/* Start time tracking */
		ActivityTracker.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
		
		ActivityHelper.init(this);
		
		/* Get the (possibly changed) screen orientation */
		final Display display =
			((WindowManager) getSystemService(Context.WINDOW_SERVICE))
			.getDefaultDisplay();
		// getDefaultDisplay can return null, so rotation then stays at -1.
		if (display != null) {
			rotation = display.getRotation();
		}
	}

	/**
	 * Pairs with onStop: it binds the audio service and registers the receivers, then redraws the
	 * playback controls. If the bind is still pending, updatePlaybackUi does nothing until
	 * onServiceConnected calls it again.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		/* Start time tracking */
		ActivityTracker.onStart(this);
		
		/* Set up the action bar */		
		ActionBarHelper.refreshTheme(getSupportActionBar(), actionBarStyle);
		
		/* Get the (possibly changed) player type */
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		
		// BIND_AUTO_CREATE creates the service if it is not running; audioService is filled in
		// later by serviceConnection.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			
			/* Connect to the audio service */
			final Intent intent = new Intent("com.BrideFen.audio.action.START", null,
				this, AudioService.class);
			intent.putExtra("com.BrideFen.extra.PLAYER_TYPE", 3);
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}
		
		/* Set up BroadcastReceiver for the AudioService */
		if (audioServiceReceiver == null) {
			// Each receiver is created and registered only while its field is null; onStop
			// unregisters it and nulls the field, so each start registers exactly one instance.
			final IntentFilter filter = new IntentFilter(
				"com.BrideFen.broadcast.STATE_CHANGED");
			
			filter.addAction("com.BrideFen.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.BrideFen.broadcast.POSITION_CHANGED");
			filter.addAction("com.BrideFen.broadcast.TRACK_CHANGED");
			filter.addAction("com.BrideFen.broadcast.ERROR");
			
			// The filters also require CATEGORY_DEFAULT, so only broadcasts that carry that
			// category are received.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		/* Set up BroadcastReceiver for the SetRingtoneService */
		if (ringtoneReceiver == null) {
			final IntentFilter filter =
				new IntentFilter("com.BrideFen.SetRingtoneService.RINGTONE_SET");
			
			filter.addAction("com.BrideFen.SetRingtoneService.ERROR");
			
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		/* Set up BroadcastReceiver for changes to the playlist */
		if (playlistReceiver == null) {
			final IntentFilter filter =
				new IntentFilter("com.BrideFen.Radio127996.PlaylistManager.broadcast.PLAYLIST_LOADED");
			
			filter.addAction("com.BrideFen.Radio127996.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			
			filter.addAction("com.BrideFen.Radio127996.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.BrideFen.Radio127996.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			
			filter.addAction("com.BrideFen.Radio127996.PlaylistManager.broadcast.ERROR");
			
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		
		/* Rebuild the UI. */
		updatePlaybackUi();
	}

	/**
	 * Runs when a stopped activity comes back. It is used only for expandable playlists, and it
	 * reacts to what the manager did meanwhile: EXPANDED re-runs the expansion, SAVED reloads the
	 * saved file, and other statuses change nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		/* If the playlist can be expanded, refresh it. */
		if (playlistExpandable) {
			/* Restart timing */
			ActivityTracker.onRestart();
			
			/* Has the expander service already done its job? */
			final PlaylistStatus status = Radio127996_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			/* If not, reload our saved playlist to stay state-consistent */
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(METADATA_MAX_AGE);
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The list scroll state captured in onSaveInstanceState or onRestoreInstanceState is
		// applied once and then dropped, so later resumes keep the user's own scrolling.
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		
		ActivityTracker.onResume(this);
	}
	
	@Override
	public void onBackPressed() {
		ActivityTracker.onBackPressed(this);
		
		/* Do the default handling */
		super.onBackPressed();
	}
	
	/**
	 * Tracking is paused before super.onPause, and the scroll position and playlist state are
	 * written to preferences on every pause, so setupList can restore them on any later start.
	 */
	@Override
	protected void onPause() {
		/* Pause time tracking */
		ActivityTracker.onPause(this);
		
		super.onPause();
		
		/* Save the playback state of the list */
		savePlaybackState();
		
		/* This instance is not being retained */
		retainingInstance = false;
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	/**
	 * Releases everything onStart acquired, in this order: the playlist is saved (unless the
	 * manager is already saving or expanding), the cache sync task is cancelled, the service is
	 * unbound and the receivers are unregistered.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		if (playlistExpandable) {
			if (!Radio127996_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
	
		// Both flags are reset together so the next onStart binds again; unbinding only when bound
		// avoids an IllegalArgumentException for a connection that is not registered.
		if (serviceBound) {
			/* Disconnect from the music service */
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		
		/* Unregister for changes to the UI */
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		/* Unregister for changes to the playlist UI */
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		/* Drop the cached views */
		titleTextView = null;		
		// The cached views are dropped so they are looked up again. Nulling titleTextView also
		// makes the next updatePlaybackUi rewrite the title from the service.
		seekBar = null;

		/* Stop the refresh progress, if necessary */
		hideRefreshProgress();
		
		/* Stop time tracking */
		ActivityTracker.onStop(this);
	}

	@Override
	protected void onDestroy() {
		/* Stop time tracking */
		ActivityTracker.onDestroy(this);
		
		super.onDestroy();
		
		/* Release track info */
		if (trackInfoTask != null) {
			// A running metadata fetch is cancelled so its callback does not try to show dialogs
			// on a destroyed activity.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;
		
		audioService = null;
		
		/* Free up some memory */
		if (albumArtImageView != null) {
			albumArtImageView.setImageDrawable(null);
			albumArtImageView.setBackgroundDrawable(null);
			albumArtImageView = null;
		}
	}
    
	/**
	 * Marks a configuration-change restart; onPause sets the flag back to false on every pause.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		/* Record that we're preserving the display state */
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// The list state goes into both the field and the bundle: the field serves onResume in
		// this instance, and the bundle serves a recreated one through onRestoreInstanceState.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		
		/* Save the track whose info is being fetched */
		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		
		/* Save whether the track info dialog is open */
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// The dialog's scroll offset is saved only while the dialog is showing and its view
		// exists; otherwise the last value of trackInfoScrollY is not written.
		if (showingTrackInfo) {
			/* Save the current scroll position of the track info, if its view
			 * is active
			 */
			if (trackInfoView != null) {
				final View sv = trackInfoView.findViewById(R.id.scrollview);
				if (sv != null) {
					trackInfoScrollY = sv.getScrollY();
					outState.putInt("TrackInfoScrollY",
						trackInfoScrollY);
				}
			}
		}
		
		/* Save the track info contents */
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		/* Action bar */
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		/* Current title text string */
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Runs after onStart and before onResume, so the scroll state stored here is applied by
		// onResume.
		listState = savedInstanceState.getParcelable("listState");
	}
	
	/*
	 * This method expands the base playlist
	 */
	private void expandPlaylist() {
		// Expands the playlist through the manager service. The base playlist built here has no
		// tracks loaded; the manager reads the resource arrays named in the extras, saves the
		// result to the JSON file and broadcasts PLAYLIST_EXPANDED.
		final Intent intent = new Intent(
			"com.BrideFen.Radio127996.PlaylistManager.action.EXPAND", null,
			this.getApplicationContext(), Radio127996_PlaylistManager.class);
		
		/* Set up a base playlist */
		final Playlist myPlaylist = (new PlaylistBuilder(this))
		.setName("Radio127996/radio_playlist_510201_378700_127996")
		.setAdvanceMode(AdvanceMode.AUTOMATIC)
		.setShuffleMode(getPlaybackMode())
		.setRepeatMode(RepeatMode.OFF).setOwner(getClass().getName()).build();
		
		// The base playlist is passed through a static field because the intent carries only
		// resource ids and the file name.
		if (myPlaylist != null) {
			Radio127996_PlaylistManager.setCurrentPlaylist(myPlaylist);
			
			/* Set up the expander intent */
			intent.putExtra("com.BrideFen.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio127996_track_files);
			intent.putExtra("com.BrideFen.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio127996_track_titles);
			intent.putExtra("com.BrideFen.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio127996_track_descriptions);
			intent.putExtra("com.BrideFen.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio127996_track_types);
			
			/* Saving the playlist metadata to a file */
			intent.putExtra("com.BrideFen.PlaylistManager.extra.FILENAME",
				"Radio127996_playlist.json");
			
			/* Set the flag for auto-saving */
			intent.putExtra("com.BrideFen.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
			
			/* Start the playlist manager service */
			startService(intent);
			
			/* Show the progress bar */
			showRefreshProgress();
		}
		else {
			// If no base playlist could be built, the list is set up with whatever playlist the
			// activity already holds.
			Toast.makeText(this,
				R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			
			/* Set up the list */
			setupList(getListView());
		}
	}
	
	private void setupList(final ListView listView) {
		if (listView != null) {
			// The adapter is created on the first call and reused afterwards, with only its
			// playlist swapped, so the ListView keeps the same adapter.
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist,
					R.layout.audio_list_row_radio127996));
			}
			else {
				final PlaylistAdapter adapter =
					(PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
		
			/* Start at last playback position */
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			// Restores the scroll position written by savePlaybackState; with no saved values,
			// both default to 0 and the list starts at the top.
			if (prefs != null) {
				final int listIndex = prefs.getInt("listIndex", 0);
				final int listTop = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}
			
			// The same first-load rule as in onServiceConnected. Whichever runs first with both a
			// playlist and a bound service plays track 0 and clears initialLoad, so playback
			// starts only once.
			if (initialLoad && playlist != null && audioService != null) {
				final boolean playlistActive =
					playlist.matches(audioService.getPlaylist());
				
				if (audioService.isStopped() || (audioService.isPaused() && !playlistActive)) {
					playTrack(0);
				}
				
				initialLoad = false;
			}
		}
	}
    
	/**
	 * Points the playlist at trackNum and hands the playlist to the service. It then sends the
	 * play action with TRACK_INDEX. The item is fetched from the adapter by the same number, so it
	 * assumes row positions and playlist indices match.
	 */
	private void playTrack(final int trackNum) {
		/* Change Playlist's current index */
		if (playlist != null) {
			playlist.setCurrentIndex(trackNum);
		}
		
		final AudioItem playableItem =
			(AudioItem) getListAdapter().getItem(trackNum);
		if (playableItem != null && audioService != null) {
			/* Start the service with the playlist and given track */
			final Intent intent;
			// The playlist is handed over before the play intent so the service resolves
			// TRACK_INDEX against this playlist.
			audioService.setPlaylist(playlist);
			audioService.refreshPlaylist();
			audioService.setAutoPlay(false);
			intent = new Intent(audioService.getPlayAction(), null, this,
				audioService.getClass());
			intent.putExtra("com.BrideFen.extra.TRACK_INDEX", trackNum);
			startService(intent);

			/* Clear the current title */
			titleTextView = null;
			
			// If the service is not bound yet, it is bound with the same intent, and
			// onServiceConnected then updates the UI; otherwise the UI is refreshed at once.
			if (!serviceBound) {
				bindRequested = true;
				/* Set up the Service if it has not been started yet */
				bindService(intent, serviceConnection, BIND_AUTO_CREATE);
			}
			else {
				updatePlaybackUi();
			}
		}
	}
	
	@Override
    protected void onListItemClick(final ListView listView, final View view,
		final int position, final long id) {
        // Converts the row to a playlist index: with listOffset 2, tapping row 1 plays track 3.
        // Negative results are ignored.
        final int playPos = listOffset + position;
       
        /* Play selected track */
        if (playPos >= 0) {
			playTrack(playPos);
		}
        super.onListItemClick(listView, view, position, id);        
    }
	
	/**
	 * Applies the mode to the service and to our playlist, then stores its enum name under
	 * REPEAT_MODE in the shared preferences. The onClick repeat toggle reads it back from there.
	 */
	private void setRepeatMode(final RepeatMode mode, final String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}

		/* Save the new repeat mode */
		final SharedPreferences prefs =
			getSharedPreferences("com.BrideFen.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				// commit writes synchronously, so a toggle read straight afterwards sees the new
				// value.
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setShuffleMode(final ShuffleMode mode,
		final String message) {
		if (playlist != null) {
			playlist.setShuffleMode(mode);
		}
		
		// The service's playlist is updated separately; after onServiceConnected it may be the
		// same object as playlist, in which case it is set twice.
		Playlist appPlaylist = null;
		if (audioService != null) {
			appPlaylist = audioService.getPlaylist();
		}

		if (appPlaylist != null) {
			appPlaylist.setShuffleMode(mode);
		}

		/* Save the current shuffle mode */
		final SharedPreferences prefs =
			getSharedPreferences("com.BrideFen.AudioActivity", MODE_PRIVATE);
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
	
	private ShuffleMode getPlaybackMode() {
		// Reads the stored mode first. A stored name that is not a ShuffleMode constant makes
		// valueOf throw IllegalArgumentException.
		String storedMode = getSharedPreferences("com.BrideFen.AudioActivity", MODE_PRIVATE).getString("PLAYLIST_MODE", null);
		ShuffleMode shuffleMode = storedMode != null ? ShuffleMode.valueOf(storedMode) : null;
		// With no stored mode, the playlist's mode is used, then the service's, and SEQUENTIAL as
		// the last default.
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.getShuffleMode();
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}
	
	private void savePlaybackState() {
		// Records the first visible row and its top offset in pixels; a list scrolled to row 12
		// with 30 px of it hidden above the top stores 12 and -30, which setSelectionFromTop
		// restores.
		final int index = getListView().getFirstVisiblePosition();
		final View v = getListView().getChildAt(0);
		final int top = (v == null ? 0 : v.getTop());

		final SharedPreferences prefs =
			getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				/* Save scroll position and play-selection, if possible */
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				
				// Playlist state and current index are stored only when a playlist exists; the
				// scroll values are written in either case.
				if (playlist != null) {
					editor.putString("playerState", playlist.getState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				
				editor.commit();
			}
		}
	}
	
	/*
	 * Add the menu buttons
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// The share item is kept only when shareMenuEnabled is set, and then receives a share
		// intent built from the current track.
		final MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		MenuItem mi = null;
		if (shareMenuEnabled) {
			mi = menu.findItem(R.id.share);
			if (mi != null) {
				ShareActionProvider sap =
					(ShareActionProvider) mi.getActionProvider();
					
				if (sap != null) {
					sap.setShareHistoryFileName("share_history.xml");
					
					/* Enable sharing */
					sap.setShareIntent(buildShareIntent());
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		
		// The default menu is inflated after the radio menu, so the refresh item can only be
		// looked up after this call.
		inflater.inflate(R.menu.default_options_menu, menu);
		
		// Holding refreshItem lets showRefreshProgress swap in the progress view later; a progress
		// request made before the menu existed is applied here.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshProgress();
			}
		}
		else {
			refreshItem = null;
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
		
		// Shuffle items leave handled false, so after changing the mode they are still offered to
		// ActionBarHelper and the superclass.
		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
				}
				handled = true;
				break;
			
			// The scroll position is saved first because the expansion replaces the playlist and
			// setupList restores the position from those preferences.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				handled = true;
				break;
			
			case R.id.share:
				/* Share what's currently playing */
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
				// Repeat items count as handled only while a playlist is loaded; otherwise they
				// fall through to ActionBarHelper and the superclass.
				handled = (playlist != null);
				if (handled) {
					setRepeatMode(RepeatMode.OFF, null);
				}
				break;

			case R.id.repeat_mode_single:
				handled = (playlist != null);
				if (handled) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				}
				break;

			case R.id.repeat_mode_all:
				handled = (playlist != null);
				if (handled) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				}
				break;
				
			case R.id.goto_current_track:
				// Scrolls to the service's current index minus listOffset. If the playlist is not
				// active, or that index is invalid, a toast reports that there is no current
				// track.
				if (isPlaylistActive() && playlist.isValidIndex(audioService.getPlaylist().getCurrentIndex())) {
					getListView().setSelection(audioService.getPlaylist().getCurrentIndex() - listOffset);
					handled = true;
					break;
				}
				Toast.makeText(this,
					R.string.no_current_track,
					Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}
		
		handled = handled || ActionBarHelper.handleOptionsItem(this, item) ||
			super.onOptionsItemSelected(item);
			
		return handled;
	}
	
	/**
	 * True only when a service reference exists and it is playing a playlist that matches ours.
	 * Most service commands and broadcast handling depend on this check.
	 */
	private boolean isPlaylistActive() {
		return (audioService != null && playlist != null &&
			playlist.matches(audioService.getPlaylist()));
	}
	
	/**
	 * Each item's id carries the row position and its group picks the action;
	 * onContextItemSelected adds listOffset back to find the track. Rows outside the playlist get
	 * no menu.
	 */
	@Override
	public void onCreateContextMenu(
		final ContextMenu menu,
		final View view,
		final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		
		final AdapterView.AdapterContextMenuInfo info =
			(AdapterView.AdapterContextMenuInfo) menuInfo;
		
		final int index = info.position + listOffset;
		final boolean activeTrack =
			(playlist != null && playlist.isValidIndex(index));
		// Track info is offered only when the item exists; otherwise a generic header is used and
		// only the sound and share options can appear.
		if (activeTrack) {
			AudioItem currentTrack = null;
		
			currentTrack = playlist.getItem(index);
			
			int titleRes = 0;
			
			/* Set the title of the context menu */
			if (currentTrack != null) {
				menu.setHeaderTitle(currentTrack.getTitle());
				menu.add(6, info.position, 0,
					R.string.audio_context_menu_track_info);
			}
			else {
				titleRes = R.string.audio_context_menu_title;
				menu.setHeaderTitle(titleRes);
			}

			// Ringtone items also require a phone radio, as checked by isPhone.
			if (ringtoneEnabled) {
				/* Ringer functions only available on devices with a phone */
				if (isPhone()) {
					menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
				}
			}
			
			/* Add menu options for notification sound and share, if enabled */
			if (notificationEnabled) {
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			
			if (alarmEnabled) {
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			if (shareEnabled) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(final android.view.MenuItem item) {
		boolean handled;
		final int index = item.getItemId();
		// Menus not built here may carry an item id of -1; those go straight to the superclass.
		if (index != -1) {
			final int id = listOffset + index;
			
			// Each group maps back to the menu built in onCreateContextMenu or to playback and
			// cache commands. Groups without a case are passed to the superclass, and every
			// handled group returns true.
			switch (item.getGroupId()) {
				case 1:
					/* Attempt to set the selected track as the ringtone */
					if (ringtoneEnabled) {
						setAsSound(id, RingtoneManager.TYPE_RINGTONE);
					}
					break;
					
				case 2:
					/* Attempt to set the selected track as the notification sound */
					if (notificationEnabled) {
						setAsSound(id, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
					
				case 3:
					/* Attempt to set the selected track as the alarm sound */
					if (alarmEnabled) {
						setAsSound(id, RingtoneManager.TYPE_ALARM);
					}
					break;
					
				case 4:
					/* Attempt to share the selected track */
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							final AudioItem selectedTrack = playlist.getItem(id);
							
							if (selectedTrack != null) {
								String shareText =
									buildShareText(selectedTrack);
								// If the built text is empty, the share falls back to a generic
								// message that names the app.
								if (shareText.length() == 0) {
									shareText = getString(
										R.string.listening_to,
										ActionBarHelper.getAppTitle(this, actionBarStyle));
								}
								
								/* Start the ACTION_SEND activity */
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							}
							else {
								Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
						}
						
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
					
				case 6:
					/* Show the track info */
					if (playlist != null) {
						final AudioItem track = playlist.getItem(id);
						
						if (track != null) {
							track.getSource().isLiveStream();
							pendingTrack = track;
							// Showing dialog 3 makes onPrepareDialog start the metadata fetch for
							// pendingTrack, so pendingTrack must be set before this call.
							showDialog(3);
						}
					}
					break;
					
				// Groups 11 and 12 queue a download, with autoplay on and off respectively. Live
				// streams and tracks that are not downloadable are skipped. The bound cache
				// service is called directly when available; otherwise a DOWNLOAD intent starts
				// it.
				case 11:
					if (playlist != null) {
						final AudioItem cacheTrack = playlist.getItem(id);
						if (cacheTrack != null) {
							if (cacheTrack.isDownloadable() &&
								!cacheTrack.getSource().isLiveStream()) {
								if (cacheService != null) {
									cacheService.downloadFile(
										cacheTrack.getUri(), false, true);
								}
								else {
									final Intent intent =
										new Intent("com.BrideFen.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra("com.BrideFen.extra.FROM_URI",
										cacheTrack.getUri());
									intent.putExtra("com.BrideFen.extra.AUTOPLAY", true);
									startService(intent);
								}
							}
						}
					}
					break;
					
				case 12:
					if (playlist != null) {
						final AudioItem cacheTrack = playlist.getItem(id);
						if (cacheTrack != null) {
							if (cacheTrack.isDownloadable() &&
								!cacheTrack.getSource().isLiveStream()) {
								if (cacheService != null) {
									cacheService.downloadFile(
										cacheTrack.getUri(), false, false);
								}
								else {
									final Intent intent =
										new Intent("com.BrideFen.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra("com.BrideFen.extra.FROM_URI",
										cacheTrack.getUri());
									intent.putExtra("com.BrideFen.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					break;
					
				// A download can be cancelled only through a bound cache service; without one,
				// nothing happens.
				case 13:
					if (playlist != null && cacheService != null) {
						final AudioItem cacheCancelTrack = playlist.getItem(id);
						if (cacheCancelTrack != null) {
							cacheService.cancelDownload(
								cacheCancelTrack.getUri());
						}
					}
					break;
					
				case 14:
					playTrack(id);
					break;
					
				case 15:
					playTrack(id);
					break;
				
				// Pause and stop act only when the chosen row is the current track of the playlist
				// the service is playing; otherwise the item is consumed with no effect.
				case 16: /* Pause the current track */
					/* We can only modify the current playing track. */
					if (audioService != null && playlist != null &&
						playlist.matches(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(id)) {
						audioService.refreshPlaylist();
						audioService.setAutoPlay(false);
						startService(new Intent(
										audioService.getPauseAction(),
										null, this,
										audioService.getClass()));
					}

					break;
				
				case 17: /* Stop the current track */

					/* We can only modify the current playing track. */
					if (audioService != null && playlist != null &&
						playlist.matches(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(id)) {
						audioService.refreshPlaylist();
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
					}
					
					break;
				
				// Rewinding the current track resets the service position and the cached progress.
				// Any other track only has its cached progress set to 0, and only when the cache
				// service is bound.
				case 18: /* Revert to beginning */
					/* We can modify the current playing track or others in the cache. */
					if (audioService != null && playlist != null) {
						// The list is redrawn only when something was reset, so the cached
						// progress shown in the rows stays consistent.
						boolean doUpdate = false; 
						if (playlist.matches(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(id)) {
							audioService.refreshPlaylist();
							audioService.setAutoPlay(false);
							audioService.resetPosition();
							if (cacheService != null) {
								cacheService.setProgress(
									playlist.getTrackUri(id), 0);
							}
							doUpdate = true;
						}
						else if (cacheService != null) {
							cacheService.setProgress(
								playlist.getTrackUri(id), 0);
							doUpdate = true;
						}
						
						/* Update the playlist UI. */
						if (doUpdate) {
							final BaseAdapter adapter =
								(BaseAdapter) getListAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				
				// Deletion goes through the bound cache service when available, or otherwise
				// through a DELETE intent carrying the track URI.
				case 19: /* Delete from cache */
					if (playlist != null) {
						final AudioItem deleteTrack = playlist.getItem(id);
						if (deleteTrack != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(deleteTrack.getUri());
							}
							else {
								final Intent intent = new Intent(
									"com.BrideFen.AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class);
								
								intent.putExtra(
									"com.BrideFen.extra.FROM_URI",
									deleteTrack.getUri());
								
								startService(intent);
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}
			
			handled = true;
		}
		else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}
	
	/* Track info dialog state */
	String trackInfoTitle;
	/**
	 * Fetch callbacks fill these fields, onPrepareDialog(2) displays them, and onSaveInstanceState
	 * keeps them so the dialog can be rebuilt after a restart. An empty string hides that row of
	 * the dialog.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Cleared by the dialog's OK and cancel handlers so a dismissed dialog is not restored.
	 */
	boolean showingTrackInfo;
	/**
	 * The track whose info is being fetched. It is set before dialog 3 is shown and cleared when
	 * the fetch ends or is cancelled, and it is saved so a recreated activity can repeat the
	 * fetch.
	 */
	AudioItem pendingTrack;
	/**
	 * The running fetch, kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Inflated in onCreateDialog(2); onPrepareDialog and onSaveInstanceState look up child views
	 * inside it.
	 */
	private View trackInfoView;
	
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		
		// Dialog 0 comes from DialogFactory, dialog 2 shows the track info and dialog 3 is the
		// indeterminate progress shown while it is fetched.
		switch (id) {
			case 0:
				dialog = DialogFactory.create(this);
				break;
				
			case 2:
				trackInfoView =
					LayoutInflater.from(this).inflate(
						R.layout.audio_track_info, null);
				
				dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView).
				setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(
						final DialogInterface dialog,
						final int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(
						final DialogInterface dialog) {
						showingTrackInfo = false;
					}
					
				})
				.create();
				break;
			
			case 3:
				final ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				
				// Cancelling the progress dialog cancels the fetch only if one is running.
				// removeDialog discards the dialog so the next showDialog(3) creates it again and
				// runs onPrepareDialog anew.
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						/* Cancel the track info task */
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrack = null;
							/* Update the dialog */
							removeDialog(3);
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
	protected void onPrepareDialog(
		final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		// Dialog 2 is filled only while showingTrackInfo is set. Each field has a heading, a
		// divider line and a text view, and all three are shown or hidden together depending on
		// whether the value is non-empty.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				final TextView titleTextView =
					(TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					// An empty or missing title shows the track_has_no_title string instead of a
					// blank line.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleTextView.setText(trackInfoTitle);
					}
					else {
						titleTextView.setText(getString(R.string.track_has_no_title));
					}
				}
				
				/* Create Artist textview */
				View tv = trackInfoView.findViewById(R.id.artist_heading);
				View tv2 = trackInfoView.findViewById(R.id.artist_line);
				TextView tv3 = (TextView) trackInfoView.findViewById(R.id.artist_text);
				
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (tv != null) {
						tv.setVisibility(View.VISIBLE);
					}
				
					if (tv2 != null) {
						tv2.setVisibility(View.VISIBLE);
					}
				
					if (tv3 != null) {
						tv3.setText(trackInfoArtist);
						tv3.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				
					if (tv2 != null) {
						tv2.setVisibility(View.GONE);
					}
				
					if (tv3 != null) {
						tv3.setVisibility(View.GONE);
					}
				}
				
				/* Create album textview */
				tv = trackInfoView.findViewById(R.id.album_heading);
				tv2 = trackInfoView.findViewById(R.id.album_line);
				tv3 = (TextView) trackInfoView.findViewById(R.id.album_text);
				
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (tv != null) {
						tv.setVisibility(View.VISIBLE);
					}
				
					if (tv2 != null) {
						tv2.setVisibility(View.VISIBLE);
					}
				
					if (tv3 != null) {
						tv3.setText(trackInfoAlbum);
						tv3.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				
					if (tv2 != null) {
						tv2.setVisibility(View.GONE);
					}
				
					if (tv3 != null) {
						tv3.setVisibility(View.GONE);
					}
				}
				
				/* Create year textview */
				tv = trackInfoView.findViewById(R.id.year_heading);
				tv2 = trackInfoView.findViewById(R.id.year_line);
				tv3 = (TextView) trackInfoView.findViewById(R.id.year_text);
				
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (tv != null) {
						tv.setVisibility(View.VISIBLE);
					}
				
					if (tv2 != null) {
						tv2.setVisibility(View.VISIBLE);
					}
				
					if (tv3 != null) {
						tv3.setText(trackInfoYear);
						tv3.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				
					if (tv2 != null) {
						tv2.setVisibility(View.GONE);
					}
				
					if (tv3 != null) {
						tv3.setVisibility(View.GONE);
					}
				}
				
				/* Create shoutcast textview */
				tv = trackInfoView.findViewById(R.id.shoutcast_heading);
				tv2 = trackInfoView.findViewById(R.id.shoutcast_line);
				tv3 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {					
					if (tv != null) {
						tv.setVisibility(View.VISIBLE);
					}
				
					if (tv2 != null) {
						tv2.setVisibility(View.VISIBLE);
					}
				
					if (tv3 != null) {
						tv3.setText(trackInfoShoutcast);
						tv3.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				
					if (tv2 != null) {
						tv2.setVisibility(View.GONE);
					}
				
					if (tv3 != null) {
						tv3.setVisibility(View.GONE);
					}
				}
				
				/* Create description textview */
				tv = trackInfoView.findViewById(R.id.description_heading);
				tv2 = trackInfoView.findViewById(R.id.description_line);
				tv3 = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (tv != null) {
						tv.setVisibility(View.VISIBLE);
					}
				
					if (tv2 != null) {
						tv2.setVisibility(View.VISIBLE);
					}
				
					if (tv3 != null) {
						tv3.setText(trackInfoDescription);
						tv3.setVisibility(View.VISIBLE);
						
						/* Scroll to where the user was when the dialog
						 * was destroyed
						 */
						final ScrollView sv =
							(ScrollView) trackInfoView.findViewById(R.id.scrollview);
						// The saved scroll offset is applied in a posted runnable so it runs after
						// the view has been laid out with the new text. It is only applied when a
						// description is shown.
						if (sv != null) {					
							sv.post(new Runnable() {					
								@Override
								public void run() {
									sv.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {	
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				
					if (tv2 != null) {
						tv2.setVisibility(View.GONE);
					}
				
					if (tv3 != null) {
						tv3.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
			/* Get track info to display */
			if (pendingTrack != null) {
				// Picks the fetch by track kind: live streams use ShoutcastInfoTask, assets use
				// AssetTrackInfoTask with a file descriptor, and other tracks use
				// RemoteTrackInfoTask. Every callback removes dialog 3, clears pendingTrack and
				// the task, fills the fields and shows dialog 2.
				final AudioItem track = pendingTrack;
				/* Is this a Shoutcast stream? */
				if (track.getSource().isLiveStream()) {					
					pendingTrack = track;
					
					/* We are. Attempt to access metadata from server. */
					final LocalTrackInfoCallback callback =
						new LocalTrackInfoCallback() {
							@Override
							public final void onResult(
								final ShoutcastInfo shoutcastInfo) {
								removeDialog(3);
								pendingTrack = null;
								
								/* Did we access the track info? */
								if (shoutcastInfo != null && shoutcastInfo !=
									ShoutcastInfo.empty()) {
									// Results are compared with ShoutcastInfo.empty() by
									// reference, so only that shared empty instance or null counts
									// as "no info". Anything else builds a block of status,
									// listener counts and bitrate, one item per line.
									final StringBuilder scInfo =
										new StringBuilder();
								
									/* Retrieve the title of the stream */
									final String title = shoutcastInfo.getSongTitle();
									// A non-empty song title is appended to the track title after
									// a blank line: the track "Station" playing "Song" becomes
									// "Station", an empty line, then "Song".
									if (title.length() > 0) {
										trackInfoTitle = (track.getTitle() + System.getProperty(
											"line.separator") + System.getProperty(
											"line.separator") + title);
									}
									else {
										trackInfoTitle = track.getTitle();
									}
									
									/* Format the info */
									scInfo.append(shoutcastInfo.getStatus() != 0 ?
										getString(
											R.string.metadata_status_online) :
											getString(
											R.string.metadata_status_offline));
									scInfo.append(System.getProperty("line.separator"));
									scInfo.append(getString(R.string.metadata_current_listeners,
										shoutcastInfo.getCurrentListeners(),
										shoutcastInfo.getUniqueListeners()));
									scInfo.append(System.getProperty("line.separator"));
									scInfo.append(getString(R.string.metadata_peak_listeners,
										shoutcastInfo.getPeakListeners()));
									scInfo.append(System.getProperty("line.separator"));
									scInfo.append(getString(R.string.metadata_max_listeners,
										shoutcastInfo.getMaxListeners()));
									scInfo.append(System.getProperty("line.separator"));
									scInfo.append(getString(R.string.metadata_bitrate,
										shoutcastInfo.getBitrate()));
									trackInfoShoutcast = scInfo.toString();
									/* Set Artist, Album, Year blank
									 * since this is a Shoutcast URL */
									trackInfoArtist = "";
									trackInfoAlbum = "";
									trackInfoYear = "";
									
									trackInfoDescription = track.getDescription();
									trackInfoScrollY = 0;
									showingTrackInfo = true;
								}
								else {
									// If the server returns nothing, only the track title and
									// description are shown; the other rows are blanked so
									// onPrepareDialog hides them.
									trackInfoTitle = track.getTitle();
									/* Set Artist, Shoutcast, Album, Year
									 * blank */
									trackInfoShoutcast = "";
									trackInfoArtist = "";
									trackInfoAlbum = "";
									trackInfoYear = "";

									trackInfoDescription = track.getDescription();
									trackInfoScrollY = 0;
									showingTrackInfo = true;
								}
								trackInfoTask = null;
								showDialog(2);
							}
						};

					final ShoutcastInfoTask scInfoTask =
						new ShoutcastInfoTask(callback);
					trackInfoTask = scInfoTask;
					scInfoTask.execute(new String[] { track.getUri() } );
				}
				else {
					pendingTrack = track;
					/* It is not. Retrieve the track metadata. */
					final MetadataListener callback = new MetadataListener() {
						// A null metadata result still opens the dialog, with artist, album and
						// year blank and therefore hidden.
						@Override
						public final void onMetadata(final TrackMetadata metadata) {
							removeDialog(3);
							pendingTrack = null;
							
							trackInfoTitle = track.getTitle();
							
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
							trackInfoDescription = track.getDescription();
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							
							trackInfoTask = null;
							showDialog(2);
						}
					};

					if (track.isAsset()) {
						/* Get metadata from local file */
						final AssetTrackInfoTask lTrackInfoTask =
							new AssetTrackInfoTask(callback);
						trackInfoTask = lTrackInfoTask;
						try {
							/* Get file descriptor of track */			
							String fileName = track.getUri();
							// The playlist's asset folder is prefixed when set, so folder "audio"
							// and URI "a.mp3" open "audio/a.mp3"; with no folder, the URI is used
							// as it is.
							final String assetFolder = playlist != null ? playlist.getFolder() : null;
							if (assetFolder != null && !"".equals(assetFolder)) {
								fileName = assetFolder + "/" + fileName;
							}
							lTrackInfoTask.execute(new AssetFileDescriptor[] {
								getAssets().openFd(fileName) });
						}
						catch (final IOException ioe) {
							// If the asset cannot be opened, the fetch is abandoned and a posted
							// runnable shows the basic title and description instead, so the user
							// still gets a dialog.
							ioe.printStackTrace();
							/* Alert the listener that there was a problem */
							trackInfoTask = null;
							pendingTrack = null;
							
							if (handler != null) {
								/* Dismiss the progress and show the basic
								 * track info */
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
										pendingTrack = null;
										trackInfoTask = null;
										trackInfoTitle = track.getTitle();
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = track.getDescription();
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					}
					else {
						/* Extract metadata from remote file */
						final RemoteTrackInfoTask rTrackInfoTask =
							new RemoteTrackInfoTask(callback);
						trackInfoTask = rTrackInfoTask;
						rTrackInfoTask.execute(new String[] { track.getUri() });
					}
				}
			}
			else {
				// Without a pending track there is nothing to fetch; the progress dialog is
				// removed in a posted runnable, after the current prepare call returns, and a
				// toast is shown.
				if (handler != null) {
					/* Dismiss the view and alert the user that an error occurred */
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
							Toast.makeText(
								Radio127996.this,
								R.string.unable_to_get_track_info,
								Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}
	
	@Override
	protected void onActivityResult(
		final int requestCode, final int resultCode,
		final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean isPhone() {
		final TelephonyManager tManager =
			(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone; only a reported PHONE_TYPE_NONE returns
		// false.
		return (tManager == null || tManager.getPhoneType() !=
			TelephonyManager.PHONE_TYPE_NONE);
	}
	
	/**
	 * Runs checks in order: mounted external storage, a loaded playlist, a valid index, not a live
	 * stream, and a phone radio for ringtones. Each failure shows its own toast. If all pass,
	 * SetRingtoneService receives the item, the folder and the type, and its result comes back
	 * through SetRingtoneReceiver.
	 */
	private void setAsSound(final int id, final int ringtoneType) {
		/* Check to see if external memory is available */
		final String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem track = null;
				if (playlist.isValidIndex(id)) {
					track = playlist.getItem(id);
				}
				
				if (track != null) {					
					// A live stream has no finite length, so it cannot become a ringtone,
					// notification or alarm sound.
					if (track.getSource().isLiveStream()) {
						/* Ringtones must have finite duration */
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
							getRingtoneTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
					}
					else if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						/* Ringtones must have a phone service attached */
						Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					}
					else {
						final Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.BrideFen.SetRingtoneService.AUDIO_ITEM", track);
						intent.putExtra("com.BrideFen.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("com.BrideFen.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else {
					Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		}
		else {
			/* Inform the user that the ringtone could not be set */
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
				getRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
		}
	}
	
	private String getRingtoneTypeName(final int ringtoneType) {
		String typeName = null;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;

			// Only the three RingtoneManager types have names; any other value throws, including
			// from the toast paths in setAsSound.
			default:
				/* Only ringtone, notification and alarm are supported */
				throw new IllegalArgumentException("Invalid type: " +
					ringtoneType);
		}

		return typeName;
	}
	
	private Intent buildShareIntent() {
		String shareText = "";
		
		// While the service is active, the share text comes from its now-playing text, unless that
		// is the no_track placeholder, and from its current item's URI when that item allows
		// sharing the URI.
		if (audioService != null && audioService.isActive()) {
			/* Get the currently playing track */
			final String nowPlaying = audioService.getNowPlayingText();
			
			if (nowPlaying != null && nowPlaying.length() > 0 &&
				!nowPlaying.equals(getString(R.string.no_track))) {
				shareText = getString(R.string.listening_to, nowPlaying);
			}
		
			/* Add the URL if the track shares it */
			final AudioItem item = audioService.getCurrentItem();
			// The URI is joined with a space only when text is already present: "listening to X"
			// becomes "listening to X <uri>", and an empty text becomes just the URI.
			if (item != null && item.isUriShareable()) {
				if (shareText.length() > 0) {
					shareText = shareText + " ";
				}
				shareText = shareText + item.getUri();
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1) {
			shareText = buildShareText(playlist.getCurrentItem());
		}
		
		// If neither the service nor the playlist gave any text, the share text falls back to a
		// listening-to message with the app's title.
		if (shareText.length() == 0) {
			shareText = getString(R.string.listening_to,
				ActionBarHelper.getAppTitle(this, actionBarStyle));
		}

		final Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

		return shareIntent;
	}

	private String buildShareText(final AudioItem item) {
		String title = "";
		
		if (item != null) {
			title = item.getTitle();
			
			// With a title, non-empty artist, album and year are appended in brackets, separated
			// by commas: title "T", artist "A" and year "Y" with no album give "T (A, Y)".
			if (title != null && title.length() > 0) {
				final String artist = item.getArtist();
				final String album = item.getAlbum();
				final String year =  item.getYear();
				
				final boolean hasArtist = (artist != null && artist.length() > 0);
				final boolean hasAlbum = (album != null && album.length() > 0);
				final boolean hasYear = (year != null && year.length() > 0);
				
				if (hasArtist || hasAlbum || hasYear) {
					title = title + " (";
				
					if (hasArtist) {
						title = title + artist;
			    
						if (hasAlbum) {
							title = title + ", " + album;
						}
			    
						if (hasYear) {
							title = title + ", " + year;
						}
					}
					else if (hasAlbum) {
						title = title + album;
			    
						if (hasYear) {
							title = title + ", " + year;
						}
					}
					else if (hasYear) {
						title = title + year;
					}
				
					title = title + ")";
				}
				
				/* Add the URL if the track shares it */
				if (item.isUriShareable()) {
					// A shareable URI is appended after a space, so the result can read "T (A, Y)
					// <uri>".
					if (title.length() > 0) {
						title = title + " ";
					}
					title = title + item.getUri();
				}
			}
			else {
				// Without a title, the URI alone becomes the text, or an empty string if there is
				// no URI. The result is always wrapped in the listening_to format.
				final String label = item.getUri();
				
				if (label != null && label.length() > 0) {
					title = item.getUri();
				}
				else {
					title = "";
				}
			}
		}
		
		return getString(R.string.listening_to, title);
	}
	
    @Override
	public void onClick(final View v) {
		/* Process view-sensitive actions */
		if (v != null) {
			final int id = v.getId();
			/* Process playlist navigation actions */
			if (id == R.id.play) {				
				// Play hands our playlist to the service and starts the playlist's current index,
				// or track 0 when there is no playlist.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refreshPlaylist();
					final Intent intent = new Intent(
						audioService.getPlayAction(), null, this,
						audioService.getClass());
					intent.putExtra("com.BrideFen.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.BrideFen.extra.PLAYER_TYPE", 3);
					startService(intent);
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
						null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				// Previous and next go to the service when it is playing our playlist. Otherwise
				// only the local playlist cursor moves and the list is redrawn, with no playback
				// started.
				if (isPlaylistActive()) {
					startService(new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.previous();
					final BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlaylistActive()) {
					startService(new Intent(audioService.getNextAction(),
						null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.advance(AdvanceReason.MANUAL);
					final BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
			}
			/* Process playlist mode actions */
			else if (id == R.id.indicator_shuffle_box) {
				// The shuffle indicator flips between SEQUENTIAL and SHUFFLE based on the stored
				// mode, and shows a toast naming the new mode.
				final ShuffleMode currentMode = getPlaybackMode();
				
				if (currentMode == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE,
					getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(ShuffleMode.SEQUENTIAL,
					getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat_box) {
				// The repeat mode is read from the stored preference, not from the playlist; a
				// missing value counts as OFF, and a stored name that is not a RepeatMode makes
				// valueOf throw.
				final RepeatMode mode = RepeatMode.valueOf(
					getSharedPreferences("com.BrideFen.AudioActivity", MODE_PRIVATE)
					.getString("REPEAT_MODE", RepeatMode.OFF.name()));
				
				// The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
				// showing a toast for each step.
				switch (mode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK,
							getString(
								R.string.repeating_current_song));
						break;
					
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
						break;
					
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF,
							getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * If the refresh item exists, the progress view replaces its icon; otherwise the request is
	 * remembered until onCreateOptionsMenu can apply it.
	 */
	private void showRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(
				R.layout.actionbar_indeterminate_progress);
			progressWhenReady = false;
		}
		else {
			progressWhenReady = true;
		}
	}
	
	/**
	 * Also clears any deferred request, so a menu built later does not show progress for work that
	 * has already ended.
	 */
	private void hideRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		
		progressWhenReady = false;
	}
	
	/**
	 * Updates nothing unless the service is playing our playlist. For an active service it writes
	 * the position and, when the title view is not cached, the now-playing text. It starts the
	 * progress updater one second later while playing, and finally sets the play and pause
	 * buttons.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlaylistActive()) {	
			if (audioService.isActive()) {				
				/* Show the now playing text if the title view is not cached */
				if (titleTextView == null) {
					// setTrackTitle caches the view, so later calls skip this until onStop or
					// playTrack clears titleTextView again.
					setTrackTitle(audioService.getNowPlayingText());
				}
				
				final int seekPosition = audioService.getPosition();
				if (seekPosition != -1) {
					setTimeText(TimeFormatter.format(seekPosition));
				}
				else {
					setTimeText("0:00");
				}
				
				/* Start updating the progress, if necessary */
				if (audioService.isPlaying() &&
					currentTimeTextView != null) {
					currentTimeTextView.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				setTimeText("0:00");
			}
			
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	
	/**
	 * Cancelled and dropped in onStop so it does not keep working on a stopped activity.
	 */
	private CacheSyncTask cacheSyncTask;
	
	/**
	 * Reconciles cache entries with the files on disk and with the service's playback state, off
	 * the main thread, and returns whether anything changed; onPostExecute then redraws the list.
	 * host must be set before execute, since doInBackground reads everything through it.
	 */
	final class CacheSyncTask extends AsyncTask {
		/* Hosting activity */
		Radio127996 host;

    	@Override
		protected final Object doInBackground(final Object[] none) {
			/* Start sync operation */
			boolean changed = false;
			if (host.playlist != null && host.cacheService != null) {
				boolean cacheOn = CacheSettings.isCacheEnabled();
				boolean queueOn = CacheSettings.isAutoDownloadEnabled();
				
				boolean activeTrack = false;
				AudioItem appTrack = null;
				
				// With a service, each entry is checked against the current track; without one,
				// only the downloaded flags are checked against the disk.
				if (host.audioService != null) {
					activeTrack =
						host.playlist.matches(host.audioService.getPlaylist());
					appTrack = activeTrack ? host.audioService.getCurrentItem() :
						AudioItem.empty();
					
					final int trackCount = host.playlist.size();
					
					// The loop checks isCancelled on each track so that cancel(true) from onStop
					// ends the walk early.
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						final AudioItem track = host.playlist.getItem(i);
						if (track != null) {
							final String uri = track.getUri();
							
							final boolean isAppTrack =
								track.isSameAs(appTrack);
							
							/* If we are caching files, check the status of the
							 * cache
							 */
							if (host.cacheService.hasItem(uri)) {
								final CacheItem cacheEntry =
									host.cacheService.getItem(uri);
								
								if (cacheEntry.isDownloaded()) {
									// An entry stays marked downloaded only while caching is
									// enabled and its file exists; with caching turned off, every
									// downloaded entry is reset.
									final boolean cached = (
										cacheOn &&
										host.cacheService != null &&
										uri != null &&
										uri.length() > 0 &&
										new File(host.cacheService.getFilePath(uri)).exists()
										);
									if (!cached) {
										host.cacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
								
								final CacheState cacheState = cacheEntry.getState();
								
								// With auto-download on, queued entries are downloaded unless they
								// are live streams or not downloadable. Any other entry left
								// PLAYING or STREAMING is set to STOPPED unless it is the
								// service's current track.
								if (!queueOn || cacheState != CacheState.QUEUED) {
									if ((cacheState == CacheState.PLAYING ||
										cacheState == CacheState.STREAMING)) {
										/* Only ignore the current track when
										 * it is the app track.
										 */
										if (!activeTrack || !isAppTrack) {
											host.cacheService.setStatus(uri,
												CacheState.STOPPED);
											changed = true;
										}
									}
								}
								else {
									/* Download queued tracks */
									if (track.isDownloadable() &&
										!track.getSource().isLiveStream()) {
										host.cacheService.downloadFile(
											track.getUri(), false, false);
									}
								}
							}
							
							/* If this is the track in the app playlist */
							if (activeTrack && isAppTrack) {
								/* Mark the playing track's cache state */
								if (host.audioService.isPlaying()) {
									// The service's current track is marked STREAMING or PLAYING
									// while it plays, and PAUSED while paused; a stopped service
									// leaves the entry as it is.
									if (host.audioService.isStreaming()) {
										host.cacheService.setStatus(uri,
											CacheState.STREAMING);
										changed = true;
									}
									else {
										host.cacheService.setStatus(uri,
											CacheState.PLAYING);
										changed = true;
									}
								}
								else if (host.audioService.isPaused()) {
									host.cacheService.setStatus(uri,
										CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					final int trackCount = host.playlist.size();
					
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						final AudioItem track =
							host.playlist.getItem(i);
						if (track != null) {
							final String uri = track.getUri();
							if (host.cacheService.hasItem(uri)) {
								final CacheItem item =
									host.cacheService.getItem(uri);
								if (item.isDownloaded()) {
									final boolean cached = (
										cacheOn &&
										host.cacheService != null &&
										uri != null &&
										uri.length() > 0 &&
										new File(host.cacheService.getFilePath(uri)).exists()
										);
									
									if (!cached) {
										host.cacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			else {
				/* Nothing to sync */
				changed = false;
			}
			
			// The result is boxed because the task uses the raw AsyncTask type; onPostExecute
			// unboxes it.
			return new Boolean(changed);
		}
		
    	@Override
		protected final void onPostExecute(final Object result) {
			// A cancelled task does not redraw the list, even if it changed entries before the
			// cancel.
			boolean changed = (Boolean) result;
			if (!isCancelled() && changed) {
				/* Update the list's cache icons */
				final BaseAdapter adapter = (BaseAdapter) host.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
    	
    	@Override
		protected final void onCancelled() {
		}
	}
	
	/*
	 * Updates the ImageButton play / pause toggle, if available
	 */	
	private void updatePlayPauseButtons(final boolean playing) {
		// The pause button replaces the play button only when our playlist is the one that is
		// playing; for any other playlist, play stays visible.
		final boolean mustPause = playing && isPlaylistActive();
		
		/* Get our play button */
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		
		if (playButton != null) {
			/* Hide the play button if we're playing */
			if (mustPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		
		if (pauseButton != null) {
			/* Show the pause button if we're playing */
			if (mustPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Asks the manager to load the saved JSON playlist if it is younger than maxAge. The result
	 * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an expansion.
	 */
	private void loadPlaylist(long maxAge) {
		final Intent intent = new Intent(
			"com.BrideFen.Radio127996.PlaylistManager.action.LOAD", null, this,
			Radio127996_PlaylistManager.class);
		
		/* Saving playlist metadata to a file */
		intent.putExtra("com.BrideFen.PlaylistManager.extra.FILENAME", "Radio127996_playlist.json");

		intent.putExtra("com.BrideFen.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		
		startService(intent);
	}

	private void savePlaylist() {
		final Intent intent = new Intent("com.BrideFen.Radio127996.PlaylistManager.action.SAVE",
			null, this, Radio127996_PlaylistManager.class);
		
		/* Save playlist metadata in a file */
		intent.putExtra("com.BrideFen.PlaylistManager.extra.FILENAME", "Radio127996_playlist.json");
		
		// The playlist to save is handed over through the manager's static field before the
		// service starts, since the intent carries only the file name.
		Radio127996_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(intent);
	}

	/*
	 * Carries the service's current track and state over to a newly
	 * loaded playlist and hands it to the service.
	 */
	private void syncServicePlaylist(final Playlist newPlaylist) {
		// If the service holds no playlist, the new one is simply handed over. Otherwise its
		// current position and playback state are carried over first.
		if (audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.reset();
				// The service playlist differs from the one this screen was using. It must at
				// least match the new playlist, or the service keeps its own and the method
				// returns without handing anything over.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// The service's current index is trusted only if it points at the service's
					// current item. Otherwise the item is looked up in the new playlist, first as
					// the same item and then by URI, and -1 means not found.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(
						servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						final AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.getUri());
							}
						}
						else {
							index = -1;
						}
					}
					// An index that is not valid in the new playlist, such as -1, leaves its
					// current index as it was.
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

	private void showToast(final String message) {
		if (message != null && message.length() > 0) {
			// A single Toast is reused, so a new message replaces the text of the one already
			// showing instead of queueing another.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	private void setTimeText(final String timeText) {
		if (currentTimeTextView == null) {
			currentTimeTextView =
				(TextView) findViewById(R.id.time_current);
		}
		if (currentTimeTextView != null) {
			currentTimeTextView.setText(timeText);
		}
	}
	
	private void setTrackTitle(final String trackTitle) {
		// statusText is what onSaveInstanceState stores and what the Stopped and now-playing
		// handlers compare with the no_track text.
		statusText = trackTitle;
		
		if (titleTextView == null) {
			titleTextView = (TextView) findViewById(R.id.track_title);
		}
		
		if (titleTextView != null) {
			titleTextView.setText(trackTitle);
		}
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Handles the manager's results: loaded and expanded playlists replace the current
			// one, a missing playlist starts an expansion, and an expansion error stops the
			// progress indicator.
			final String action = intent.getAction();
			if ("com.BrideFen.Radio127996.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// isRunning must be computed before playlist is replaced, because it compares the
				// service's playlist with the old one. It is also true when the service holds no
				// playlist at all.
				boolean isRunning = (audioService != null && 
					(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				final RepeatMode repeatMode = RepeatMode.OFF;
				// A loaded playlist always gets repeat OFF and the stored shuffle mode, whatever
				// the saved file held.
				final ShuffleMode shuffleMode = getPlaybackMode();
				final Playlist loadedPlaylist = Radio127996_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.setRepeatMode(repeatMode);
					playlist.setShuffleMode(shuffleMode);
					
					/* Carry the service state over to the new playlist */
					syncServicePlaylist(playlist);
					
					/* Set up the list */
					setupList(getListView());
					
					/* Save the updated playlist */
					savePlaylist();
					
					/* Update the playlist in the AudioService, if active */
					if (isRunning) {
						// Handing over again after syncServicePlaylist ensures the service uses
						// the new playlist even when syncServicePlaylist returned early.
						audioService.setPlaylist(playlist);
						audioService.refreshPlaylist();
					}
					
					updatePlaybackUi();
					
					/* Start blinking, if necessary */
					if (audioService != null && isPlaylistActive() &&
						audioService.getState() == PlaybackState.Paused) {
						if (blinkTask != null) {
							blinkTask.start();
						}
					}
				}
			}
			else if ("com.BrideFen.Radio127996.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				/* No playlist was found, so the expander must be run to
				 * retrieve it
				 */
				expandPlaylist();
			}
			else if ("com.BrideFen.Radio127996.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same as the loaded case, except that the manager has already saved the expanded
				// playlist and the UI is not refreshed here. The progress indicator is hidden even
				// if no playlist came back.
				boolean isRunning = (audioService != null && 
						(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				final RepeatMode repeatMode = RepeatMode.OFF;
				final ShuffleMode shuffleMode = getPlaybackMode();
				final Playlist expandedPlaylist = Radio127996_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.setRepeatMode(repeatMode);
					playlist.setShuffleMode(shuffleMode);
					
					/* Carry the service state over to the new playlist */
					syncServicePlaylist(playlist);
					
					/* Set up the list */
					setupList(getListView());
					
					/* Update the playlist in the AudioService, if active */
					if (isRunning) {
						audioService.setPlaylist(playlist);
						audioService.refreshPlaylist();
					}
				}
				hideRefreshProgress();
			}
			else if ("com.BrideFen.Radio127996.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.BrideFen.Radio127996.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String status = intent.getStringExtra("com.BrideFen.PlaylistManager.extra.STATUS");
				if (status != null) {
					/* Parse the status */
					final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					// The status extra must name a PlaylistStatus constant, or valueOf throws;
					// only ERROR_EXPANDING changes the UI.
					switch (playlistStatus) {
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
	
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			// Broadcasts are ignored unless the service is playing our playlist, so another
			// screen's playback does not change this one.
			if (isPlaylistActive()) {
				if ("com.BrideFen.broadcast.STATE_CHANGED".equals(action)) {
					/* See what the new state is */
					final String stateString = intent.getStringExtra(
						"com.BrideFen.extra.STATE");
					
					/* Get stream type */
					final int playerTypeValue = intent.getIntExtra(
						"com.BrideFen.extra.PLAYER_TYPE", 0);
					
					// The STATE extra must hold a PlaybackState name: a missing or unknown value
					// makes valueOf throw.
					final PlaybackState state =
						PlaybackState.valueOf(stateString);
					switch (state) {
						// Preparing shows the new title, switches to the pause button, stops
						// blinking with the label visible and resets the time to zero before
						// playback starts.
						case Preparing:
							/* Show the current track title */
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							
							updatePlayPauseButtons(true);
							
							/* Reset blink timer */
							if (blinkTask != null && currentTimeTextView != null) {
								blinkTask.stop();
								currentTimeTextView.setVisibility(
									TextView.VISIBLE);
							}
							
							/* Reset to the start position */
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeText("0:00");
							break;
							
						// Playing refreshes the title and time, which also restarts the progress
						// updater, and stops any blinking from an earlier pause.
						case Playing:
							/* Update the UI to the current state */
							updatePlaybackUi();
							updatePlayPauseButtons(true);
							
							/* Reset blink timer */
							if (blinkTask != null && currentTimeTextView != null) {
								blinkTask.stop();
								currentTimeTextView.setVisibility(
									TextView.VISIBLE);
							}
							break;
							
						// Paused shows the play button and starts the blinking time label.
						case Paused:
							updatePlayPauseButtons(false);
							
							/* Start blinking */
							if (blinkTask != null) {
								blinkTask.start();
							}
							break;
							
						// Stopped resets the seek bar and time, shows the play button and stops
						// blinking. It also blanks the title unless it already shows the no_track
						// text.
						case Stopped:
							/* Get seek bar if it is not available */
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							
							/* Reset to the start position */
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeText("0:00");
							
							updatePlayPauseButtons(false);
							
							/* Reset blink timer */
							if (blinkTask != null && currentTimeTextView != null) {
								blinkTask.stop();
								currentTimeTextView.setVisibility(
									TextView.VISIBLE);
							}
				
							if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
					}
					
					/* Refresh the list */
					final BaseAdapter adapter = (BaseAdapter) getListAdapter();
					// Every state change redraws the rows so per-track playback indicators follow
					// the service.
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.BrideFen.broadcast.POSITION_CHANGED".equals(action)) {
					// Position broadcasts default to 0 when the extra is missing; without a seek
					// bar only the label is updated.
					if (seekBar != null) {
						final int position = intent.getIntExtra(
							"com.BrideFen.extra.SEEK_POSITION", 0);
	
						/* Update the time fields */			
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else {
						final int position = intent.getIntExtra(
							"com.BrideFen.extra.SEEK_POSITION", 0);
	
						/* Update the time fields */			
						setTimeText(TimeFormatter.format(position));
					}
				}
				else if ("com.BrideFen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlaying =
						intent.getStringExtra("com.BrideFen.extra.NOW_PLAYING_TEXT");
					// An empty now-playing text becomes the no_track string. A real text that
					// arrives while the service is stopped is blanked, unless the title already
					// shows no_track.
					if (nowPlaying != null && nowPlaying.length() != 0) {
						if (audioService != null &&
							audioService.getState() == PlaybackState.Stopped &&
							(statusText != null &&
							!statusText.equals(getString(R.string.no_track)))) {
							nowPlaying = "";
						}
					}
					else {
						nowPlaying = getString(R.string.no_track);
					}
					
					setTrackTitle(nowPlaying);
				}
				else if ("com.BrideFen.broadcast.TRACK_CHANGED".equals(action)) {
							
				}
				else if ("com.BrideFen.broadcast.ERROR".equals(action)) {
					// An error message replaces the title only when the broadcast carries one.
					final String errorMessage = intent.getStringExtra(
						"com.BrideFen.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/* Hosting activity */
		Radio127996 radio;
		
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	/**
	 * Registered in onStart for the two SetRingtoneService result actions and unregistered in
	 * onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			if ("com.BrideFen.SetRingtoneService.RINGTONE_SET".equals(action)) {
			
			}
			else if ("com.BrideFen.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}
}
