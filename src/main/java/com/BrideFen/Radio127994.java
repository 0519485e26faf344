/*
 * Shows a radio playlist as a list and controls playback through a bound AudioService, keeping the
 * on-screen controls in step with the service's broadcasts. When the playlist is expandable it is
 * fetched through the Radio127994_PlaylistManager service: onCreate, onRestart and the refresh
 * item send LOAD or EXPAND intents, and PlaylistManagerReceiver installs the result, reconciles it
 * with the service's playlist and binds the list adapter. onStart binds the service and registers
 * three receivers, and onStop undoes all of them, so these calls must stay paired. Track info runs
 * through dialogs: a context-menu choice opens progress dialog 3, onPrepareDialog starts a fetch
 * task, and its callback fills the trackInfo fields and opens dialog 2. Shuffle and repeat choices
 * are stored in the "com.BrideFen.AudioActivity" preferences and read back when playlists are
 * built.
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

public class Radio127994 extends SherlockListActivity implements
		View.OnClickListener {
	
	/**
	 * Shared by every instance of this activity; onCreate uses it to resolve the "list" value
	 * passed to the action bar setup.
	 */
	private static ThemeResolver helper = new ThemeResolver();
	private static boolean defaultFlag = true;
	/**
	 * -1 means not resolved yet. onCreate fills it once, and it is reused for the theme refresh in
	 * onStart and for the app title in share text.
	 */
	int themeId = -1;
	
	/**
	 * Overwritten from PodcastPreferences in every onStart, so STREAM only holds until the first
	 * start.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * The playlist shown in the list. It stays null until it is built from resources in onCreate
	 * or delivered by a playlist manager broadcast, which is why most methods check it first.
	 */
	private Playlist playlist;

	/**
	 * One toast is created lazily and reused by showToast, so a quick series of shuffle or repeat
	 * messages replaces the text instead of queuing separate toasts.
	 */
	private Toast statusToast = null;
	/**
	 * Last text passed to setTitleText. It is saved in the instance state and compared with the
	 * no_track string when the service stops, to decide whether the title should be cleared.
	 */
	private String statusText;
	/**
	 * Looked up lazily by setTimeText; the blinker toggles its visibility while playback is
	 * paused.
	 */
	private TextView timeView;
	/**
	 * Cleared in onStop and playTrack; syncPlaybackUi only copies the service's now-playing text
	 * while this is null, so clearing it forces a fresh title.
	 */
	private TextView titleView;
	private ImageView albumArtView;
	
	/**
	 * Only looked up in the Stopped branch of the service receiver, and reset to null in onStop;
	 * while it is null, position updates change only the time text.
	 */
	private SeekBar seekBar;
	
	/**
	 * Set only when the options menu keeps the refresh item. showProgress and hideProgress swap
	 * its action view, so it must be null whenever the item was removed.
	 */
	private MenuItem refreshMenuItem;
	
	/**
	 * Set in onServiceConnected and cleared in onDestroy; almost every playback path checks it for
	 * null first.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * True between bindService and onServiceConnected, so that onStart does not issue a second
	 * bind while the first one is still pending.
	 */
	private boolean serviceBinding = false;
	private AudioServiceReceiver audioServiceReceiver;
	
	private PlaylistManagerReceiver playlistReceiver;
	
	private SetRingtoneReceiver ringtoneReceiver;
	
	private CacheSession playlistLoader;
	
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private CacheSyncTask cacheSyncTask;
	
	/**
	 * Added to list positions to turn them into playlist indices, and subtracted again when
	 * scrolling to the current track.
	 */
	private int listOffset;
	
	/**
	 * True only when the activity starts without saved state. Whichever of bindListAdapter and
	 * onServiceConnected first sees both a playlist and the service may start track 0, and then
	 * clears it so this happens only once.
	 */
	private boolean firstStart;
	/**
	 * Set when a configuration-change instance is retained and reset in onPause.
	 */
	private boolean configChanging;
	
	/**
	 * Flipped on each blinker tick so the time text alternates between shown and hidden.
	 */
	private boolean blinkVisible = false;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	
	/**
	 * List scroll state taken from the saved bundle in onRestoreInstanceState; onResume applies it
	 * once and then clears it so later resumes keep the user's scroll.
	 */
	private Parcelable listState;

	/**
	 * These flags gate the context menu entries and their handlers. Only sharing is on by default;
	 * the ringtone entry also needs a phone radio.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotificationSound = false;
	private boolean canSetAlarmSound = false;
	private boolean canShare = true;
	/**
	 * When false, onCreateOptionsMenu removes the share item from the options menu.
	 */
	private boolean showShareMenu = false;
	/**
	 * When true, the playlist comes from the playlist manager service, is saved on stop, and is
	 * reloaded or expanded again on restart.
	 */
	private boolean playlistExpandable;
	/**
	 * Keeps the refresh item in the options menu; it is saved across recreation along with the
	 * expandable flag.
	 */
	private boolean needRefreshAction;
	/**
	 * Records a progress request made before the refresh item existed. onCreateOptionsMenu honours
	 * it, and it is saved so a recreated activity still shows the spinner.
	 */
	private boolean startProgressWhenReady;
	
	/**
	 * The item whose info is being fetched. It is saved as "GettingTrackInfo", so a recreated
	 * activity knows a fetch was under way.
	 */
	AudioItem pendingTrackItem;
	/**
	 * True while track info dialog 2 is meant to be visible; the dialog's OK and cancel listeners
	 * reset it.
	 */
	boolean showingTrackInfo;
	
	/**
	 * The running info fetch. It is cancelled in onDestroy or when the progress dialog is
	 * cancelled, and cleared by each result callback.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Inflated once in onCreateDialog(2) and filled on every onPrepareDialog(2); its scroll view
	 * also supplies the saved scroll offset.
	 */
	private View trackInfoView;
	
	/**
	 * Filled by the info fetch callbacks and saved and restored across recreation, so dialog 2 can
	 * be refilled without fetching again.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * Scroll offset of the info dialog; it is set to 0 for each new fetch and restored after
	 * layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	
	/**
	 * Display rotation read in onCreate; it stays -1 when no display is returned.
	 */
	private int rotation = -1;

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		// The playback controls live in a stub. If inflation returns no view the stub is hidden;
		// otherwise the title label is recoloured, and a parse failure leaves its default colour.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With View.NO_ID the inflated controls keep the id given in their own layout.
			stub.setInflatedId(View.NO_ID);
			View v = stub.inflate();
			if (v == null) {
				stub.setVisibility(View.GONE);
			} else {
				TextView label = (TextView)v.findViewById(R.id.track_title);
				if (label != null) {
					try {
						label.setTextColor(ColorParser.parse("#bebebe"));
					} catch (IllegalArgumentException e) {}
				}
			}
		}

		// Each button is looked up only if not already known and wired only if the layout has it,
		// so layouts without some controls still work.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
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

		if (themeId == -1) {
			themeId = ActionBarHelper.getThemeId(this);
		}
		
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ActionBarHelper.setupActionBar(ab, false, helper.resolve(this, "list"));
			ActionBarHelper.applyTheme(this, ab, themeId);
		}		
		
		ListView lv = getListView();
		// Registering the list makes long presses call onCreateContextMenu with an
		// AdapterContextMenuInfo, which gives the row position.
		registerForContextMenu(lv);
		
		// true while track info is shown or still being fetched
		boolean gettingTrackInfo = false;
		
		// restore state from bundle if present
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending fetch counts as getting info even when the dialog was not yet shown;
			// otherwise this follows the dialog flag.
			gettingTrackInfo = pendingTrackItem != null ? true : showingTrackInfo;
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			
			// Defaults to 0 because the offset is only stored while the info dialog is showing.
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// setTitleText also looks up the title view, so the restored text appears before
				// the service connects.
				setTitleText(statusText);
			}
			
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// Set after the restore block; bindListAdapter and onServiceConnected read it to decide
		// whether to autostart playback.
		firstStart = savedInstanceState == null;

		// While the manager is already loading or expanding, no new request is sent; its broadcast
		// will deliver the playlist to PlaylistManagerReceiver.
		boolean doingsomething = Radio127994_PlaylistManager.isLoadingOrExpanding(this);
		
		if (!doingsomething) {
			// Expandability is decided from the track type and file arrays. Expandable playlists
			// are loaded asynchronously, and the rest are built in place.
			playlistExpandable = 
				Playlist.isExpandable(
					this, 
					R.array.Radio127994_track_types, 
					R.array.Radio127994_track_files);
			
			if (playlistExpandable) {
				needRefreshAction = true;
				
				// One day is 24 * 60 * 60 * 1000 = 86400000 ms. When the info dialog is showing or
				// being fetched after recreation, 0 is passed as the maximum age instead.
				long maxAge = 0L;
				
				if (!showingTrackInfo && !gettingTrackInfo) {
					// max age = 1 day
					maxAge = 86400000L;
				}
				
				loadPlaylist(maxAge);
			} else {
				// A non-expandable playlist is built synchronously from the resource arrays, with
				// the stored play order, repeat off, and this class as its owner. The adapter can
				// then be bound at once.
				playlist = new PlaylistBuilder(this)
				.setName("Radio127994/radio_playlist_510201_378700_127994")
				.loadFromResources(
						this, 
						R.array.Radio127994_track_files,
						R.array.Radio127994_track_titles,
						R.array.Radio127994_track_descriptions,
						R.array.Radio127994_track_types)
						.setAdvanceMode(AdvanceMode.AUTOMATIC)
						.setShuffleMode(getPlayOrder())
						.setRepeatMode(RepeatMode.OFF)
						.setOwner(getClass().getName())
						.build();
				
				bindListAdapter(lv);
			}
		} else {
			// With saved state the restored expandable and refresh flags are kept; only a fresh
			// start recomputes them while the manager is busy.
			if (savedInstanceState == null) {
				playlistExpandable = 
					Playlist.isExpandable(
						this, 
						R.array.Radio127994_track_types, 
						R.array.Radio127994_track_files);
				
				needRefreshAction = playlistExpandable;
			}
			
			if (Radio127994_PlaylistManager.isExpanding(this)) {
				// Shows the spinner now if the refresh item exists, or marks it to be shown when
				// the menu is created.
				showProgress();
			}
		}
		
		// adjust the volume controls to the correct stream type
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		ActivityTracker.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
		ActivityHelper.init(this);
		
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		ActivityTracker.onStart(this);
		
		ActionBarHelper.refreshTheme(getSupportActionBar(), themeId);
		
		// get current default player type
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// connect to the main service
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.BrideFen.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.BrideFen.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		// set up filters for the in-activity narrowcast receivers
		// and register the receivers
		IntentFilter filter;

		// service
		if (audioServiceReceiver == null) {
			filter = new IntentFilter("com.BrideFen.broadcast.STATE_CHANGED");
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

		// set ringtone
		if (ringtoneReceiver == null) {
			filter = new IntentFilter("com.BrideFen.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.BrideFen.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		// playlist loader
		if (playlistReceiver == null) {
			filter = new IntentFilter("com.BrideFen.Radio127994.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.BrideFen.Radio127994.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.BrideFen.Radio127994.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.BrideFen.Radio127994.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.BrideFen.Radio127994.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		
		// Does nothing until the service is connected and playing this playlist;
		// onServiceConnected calls it again once the binding completes.
		syncPlaybackUi();	
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Only expandable playlists are refreshed. If the manager reports EXPANDED, expansion is
		// repeated; if it reports SAVED, the saved file is loaded with a one-day maximum age.
		if (playlistExpandable) {
			ActivityTracker.onRestart();
			
			PlaylistStatus status = Radio127994_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);	// max age = 1 day
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// The list state is applied once here, after the adapter may have been bound, and then
		// dropped so it cannot override later scrolling.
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
		
		// Stores the list scroll position and playlist state in the activity's preferences, where
		// bindListAdapter reads them back.
		savePosition();
		
		configChanging = false;
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService svc = audioService;
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// The playlist is saved only if the manager is not already saving or expanding, so the
		// manager never receives overlapping save and expand work.
		if (playlistExpandable) {
			if (!Radio127994_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		
		// Cancels any cache reconciliation, since its results would refresh an adapter that is no
		// longer on screen.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		if (serviceBound) {
			// The flags are reset so the next onStart binds again. The service reference itself is
			// kept until onDestroy.
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;		
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Nulling these views makes the next syncPlaybackUi pull a fresh title from the service
		// and makes the seek bar be looked up again.
		titleView = null;
		seekBar = null;
		
		// Also clears any deferred progress request, so a spinner does not reappear after the
		// activity returns.
		hideProgress();
		
		ActivityTracker.onStop(this);
	}

	@Override
	protected void onDestroy() {
		ActivityTracker.onDestroy(this);
		super.onDestroy();
	
		AudioService svc = audioService;
	
		// A fetch still running would call back into a destroyed activity and open dialogs, so it
		// is cancelled here and the pending item is dropped.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		
		audioService = null;

		// Both image and background drawables are released before the view reference is dropped.
		if (albumArtView != null) {
			albumArtView.setImageDrawable(null);
			albumArtView.setBackgroundDrawable(null);
			albumArtView = null;
		}
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause resets
		// the flag.
		configChanging = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// The list state is also kept in the field, so onResume can reapply it if the activity is
		// not recreated.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
	
		// Written only when a fetch is pending, so the restore in onCreate gets null, and
		// therefore a non-pending state, otherwise.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// The scroll offset is read from the live dialog view only while the dialog is showing;
		// otherwise the key is absent and restore uses 0.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		
		// All info fields are saved even when empty, so dialog 2 can be refilled after recreation
		// without fetching again.
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	
		listState = savedInstanceState.getParcelable("listState");
	}

	private void expandPlaylist() {
		// start playlist expander service
		Intent msgIntent = new Intent("com.BrideFen.Radio127994.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio127994_PlaylistManager.class);

		// Only the name, modes and owner are set here; the manager fills the tracks from the
		// resource array ids put on the intent.
		Playlist plist = new PlaylistBuilder(this)
		.setName("Radio127994/radio_playlist_510201_378700_127994")
		.setAdvanceMode(AdvanceMode.AUTOMATIC)
		.setShuffleMode(getPlayOrder())
		.setRepeatMode(RepeatMode.OFF)
		.setOwner(getClass().getName())
		.build();

		if (plist != null) {
			Radio127994_PlaylistManager.setCurrentPlaylist(plist);
			
			msgIntent.putExtra("com.BrideFen.PlaylistManager.extra.FILES_RES_ID", R.array.Radio127994_track_files);
			msgIntent.putExtra("com.BrideFen.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio127994_track_titles);
			msgIntent.putExtra("com.BrideFen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio127994_track_descriptions);
			msgIntent.putExtra("com.BrideFen.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio127994_track_types);

			msgIntent.putExtra("com.BrideFen.PlaylistManager.extra.FILENAME", "Radio127994_playlist.json");
			// Asks the manager to write the expanded playlist to the same JSON file used by
			// loadPlaylist and savePlaylist.
			msgIntent.putExtra("com.BrideFen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(msgIntent);
			
			showProgress();
		} else {
			// If no playlist could be built, the adapter is bound to whatever playlist is already
			// held, so the list still shows something.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			bindListAdapter(getListView());
		}	
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then restores the saved
	 * scroll position and, on a first start, may begin playback.
	 */
	private void bindListAdapter(ListView lv) {
		if (lv != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio127994));
			} else {
				PlaylistAdapter listAdapter = (PlaylistAdapter)getListAdapter();
				if (listAdapter != null) {
					listAdapter.setPlaylist(playlist);
				}
			}
			
			// restore scroll position
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int pos = prefs.getInt("listIndex", 0);
				int offset = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(pos, offset);
			}			
			
			// start or resume playback?
			if (firstStart && playlist != null && audioService != null) {
				boolean isSameList = 
					playlist.matches(audioService.getPlaylist());
				
				if (audioService.isStopped() || 
						(audioService.isPaused() && !isSameList)) {
					playTrack(0);
				}
				
				firstStart = false;
			}
		}
	}

	/**
	 * Starts track pos through the service: it marks pos current, hands this playlist to the
	 * service with autoplay off, and sends the play action with TRACK_INDEX. If the service is not
	 * bound yet, it also binds, and onServiceConnected syncs the UI.
	 */
	private void playTrack(int pos) {
		if (playlist != null) {
			playlist.setCurrentIndex(pos);
		}

		// The adapter item at pos must be non-null and the service present, otherwise only the
		// playlist index changes.
		AudioItem item = (AudioItem)getListAdapter().getItem(pos);
		if (item != null && audioService != null) {

			audioService.setPlaylist(playlist);
			audioService.refreshPlaylist();
			audioService.setAutoPlay(false); 
			
			// start service again to play the track
			Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			svcIntent.putExtra("com.BrideFen.extra.TRACK_INDEX", pos);
			startService(svcIntent);

			// Forces syncPlaybackUi to pull the new now-playing text instead of keeping the old
			// title.
			titleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(svcIntent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				syncPlaybackUi();
			}
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Converts the row position to a playlist index; for example, with listOffset 0, row 3
		// plays track 3. Negative results are ignored.
		int pos = listOffset + position;

		if (pos >= 0) {
			playTrack(pos);
		}
		
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Applies the mode to the service and to the shown playlist, then stores the enum name under
	 * REPEAT_MODE, which the repeat indicator click reads back. commit writes synchronously. A
	 * null or empty message shows no toast.
	 */
	private void setRepeatMode(RepeatMode mode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}

		SharedPreferences prefs = getSharedPreferences("com.BrideFen.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Updates both the shown playlist and the service's playlist, which may be a separate object,
	 * then stores the mode name under PLAYLIST_MODE for getPlayOrder.
	 */
	private void setPlayOrder(ShuffleMode mode, String msg) {
		if (playlist != null) {
			playlist.setShuffleMode(mode);
		}
		
		Playlist plist = audioService != null ? audioService.getPlaylist() : null;
		if (plist != null) {
			plist.setShuffleMode(mode);
		}
		
		SharedPreferences prefs = getSharedPreferences("com.BrideFen.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}
	
	/**
	 * Prefers the stored mode; when none is stored it falls back to the shown playlist's mode,
	 * then to the service's mode, then to SEQUENTIAL. A stored name that is not a ShuffleMode
	 * constant makes valueOf throw.
	 */
	private ShuffleMode getPlayOrder() {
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
	 * Saves the first visible row and its top edge in pixels. For example, if row 5 is first and
	 * scrolled 20 px above the top, it stores listIndex 5 and listTop -20, which
	 * setSelectionFromTop in bindListAdapter reapplies.
	 */
	private void savePosition() {
		// save position
		int pos = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		int offset = (v == null) ? 0 : v.getTop();
		
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", pos);
				editor.putInt("listTop", offset);
				// Playback state and current index are stored only when a playlist exists.
				if (playlist != null) {
					editor.putString("playerState", playlist.getState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Connection to the audio service. On connect it syncs the UI and reconciles the two
	 * playlists, and on a first start it may begin playback; on disconnect it only clears the
	 * bound flag.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// get new audio service object
			audioService = (AudioService)((ServiceBinder)service).getService();
			serviceBound = true;
			
			// sync UI with service status
			syncPlaybackUi();

			// update the blinker if playback has been paused
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			
			Playlist plist = null;
			if (playlist != null && audioService != null) {
				plist = audioService.getPlaylist();

				// If the service already holds a non-empty playlist that is the same as ours, the
				// activity adopts the service's object so both share one index and state, and the
				// adapter is pointed at it. If the service holds nothing, ours is handed over.
				boolean notEmpty = plist != null && plist.size() != 0;
				if (notEmpty) {
					if (playlist.isSameAs(plist)) {
						playlist = plist;
						audioService.refreshPlaylist();
						audioService.setAutoPlay(false);
						
						Radio127994 activity = Radio127994.this;
						
						PlaylistAdapter listAdapter = (PlaylistAdapter)activity.getListAdapter();
						if (listAdapter != null) {
							listAdapter.setPlaylist(plist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.refreshPlaylist();
					audioService.setAutoPlay(false);
				}
				
				// Same autostart rule as in bindListAdapter, for the case where the service
				// connects after the playlist was bound.
				if (firstStart) {
					if (audioService.isStopped() || 
							(audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
						playTrack(0);
					}
					firstStart = false;
				}
			}			
		}
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the service reference stays until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// On connect the cache service is told which cache file to use; on disconnect the
			// bound flag and the playlist loader are cleared.
			audioCacheService = (AudioCacheService)((ServiceBinder)service).getService();
			cacheBound = true;
			audioCacheService.selectFile("Radio127994_cache.dat");
		}
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			playlistLoader = null;
		}
	};

	// Play indicator animator
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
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


	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();

		// the share item is removed unless enabled
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareMenu) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				// Fetch and store ShareActionProvider
				ShareActionProvider sap = (ShareActionProvider)shareItem.getActionProvider();
				if (sap != null) {
					sap.setShareHistoryFileName("share_history.xml");
					sap.setShareIntent(buildShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		// add standard defaults menu
		inflater.inflate(R.menu.default_options_menu, menu);
		
		// remove the refresh option unless a refresh action is needed
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			
			if (this.startProgressWhenReady) {
				showProgress();
			}
		} else {
			this.refreshMenuItem = null;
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
		
		// Stop sends the service's stop action; refresh saves the scroll position and starts a new
		// expansion. The shuffle cases leave handled false, so the item still goes on to
		// ActionBarHelper and the superclass.
		switch (item.getItemId()) {
			
			case R.id.stop: {
					if (audioService != null) {
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					handled = true;
				}
				break;

			// refresh playlist
			case R.id.refresh: {
					savePosition();
					expandPlaylist();
					handled = true;
				}
				break;
			
			case R.id.share: {
					startActivity(buildShareIntent());
					handled = true;
				}
				break;

			// shuffle (play order) menu
			case R.id.shuffle_mode_on: {
					setPlayOrder(ShuffleMode.SHUFFLE, null);
				}
				break;
			case R.id.shuffle_mode_off: {
					setPlayOrder(ShuffleMode.SEQUENTIAL, null);
				}
				break;

			// repeat menu
			case R.id.repeat_mode_off:
				// Repeat changes need a playlist; without one the item is not handled here.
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
				
			// go to current track
			case R.id.goto_current_track:
				// Scrolls to the service's current track only when the service plays this playlist
				// and its index is valid here. The list position is the index minus listOffset. In
				// every other case a no-current-track toast is shown.
				if (playlist != null) {
					AudioService svc = audioService;
					if (isPlayingPlaylist() && playlist.isValidIndex(svc.getPlaylist().getCurrentIndex())) {
						getListView().setSelection(svc.getPlaylist().getCurrentIndex() - listOffset);
						handled = true;
						break;
					}
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}

		// Items handled here return true; the others are offered to ActionBarHelper and then to
		// the superclass.
		if (handled || (ActionBarHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item))) return true;
		
		return false;
	}
	
	
	/**
	 * True only when the service is connected and its playlist matches the shown one; most control
	 * paths use this to decide between driving the service and changing the local playlist.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}
	
	/**
	 * Builds the row's menu. Each entry's item id carries the row position and its group id
	 * selects the action, which is how onContextItemSelected recovers both.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	    AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo)menuInfo;
		
	    int pos = acmi.position + listOffset;
	    
	    // Nothing is added for an index outside the playlist. A valid index with a null item gets
	    // only the generic header and no info entry.
	    if (playlist != null && playlist.isValidIndex(pos)) {
		    AudioItem track = playlist.getItem(pos);
		    if (track != null) {
		    	menu.setHeaderTitle(track.getTitle());
		    	
		    	int groupId = 6;

		    	menu.add(groupId, acmi.position, 0, R.string.audio_context_menu_track_info);
		    } else {
		    	menu.setHeaderTitle(R.string.audio_context_menu_title);
		    }
		    
	    	// The ringtone entry also needs a phone radio, matching the check setAsSound makes
	    	// before setting a ringtone.
	    	if (canSetRingtone && hasCellularRadio()) {
	    		menu.add(1, acmi.position, 0, R.string.audio_context_menu_ringtone);
		    }
	    	
	    	if (canSetNotificationSound) {
	    		menu.add(2, acmi.position, 0, R.string.audio_context_menu_notification_sound);
		    }
	    	
	    	if (canSetAlarmSound) {
	    		menu.add(3, acmi.position, 0, R.string.audio_context_menu_alarm_sound);
		    }

	    	if (canShare) {
	    		menu.add(4, acmi.position, 0, R.string.audio_context_menu_share);
		    }
	    }
	}

	/**
	 * Dispatches on the group id set in onCreateContextMenu. The item id is the row position, and
	 * -1 means no row, which is passed straight to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem aItem) {
		boolean handled = true;
		int listPos = aItem.getItemId();
		if (listPos != -1) {
			// For example, with listOffset 0, a long press on row 2 gives item id 2 and acts on
			// playlist index 2.
			int pos = listOffset + listPos;
			
		    switch (aItem.getGroupId()) {
			case 1:
				if (canSetRingtone) {
		    		setAsSound(pos, RingtoneManager.TYPE_RINGTONE);
			    }
		    	break;
			case 2:
				if (canSetNotificationSound) {
		    		setAsSound(pos, RingtoneManager.TYPE_NOTIFICATION);
			    }
				
		    	break;
			case 3:
				if (canSetAlarmSound) {
		    		setAsSound(pos, RingtoneManager.TYPE_ALARM);
			    }
				
		    	break;
			case 4:
				if (canShare) {
					Intent i = null;
					
					if (playlist != null) {
						AudioItem item = playlist.getItem(pos);
						if (item != null) {
							String msg = describeItem(item);
							
							// Falls back to a generic listening-to message with the app title when
							// the description is empty.
							if (msg.length() == 0) {
								msg = getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, themeId));
							}
							
							i = new Intent(Intent.ACTION_SEND);
							i.setType("text/plain");
							i.putExtra(Intent.EXTRA_TEXT, msg);
						} else {
						    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
					    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					
					if (i != null) {
					    startActivity(i);
					}
			    }
				
		    	break;
			// Only records the item and opens progress dialog 3; onPrepareDialog starts the actual
			// fetch for the pending item.
			case 6: // get track info
				if (playlist != null) {
					AudioItem track = playlist.getItem(pos);
					if (track != null) {
						track.getSource().isLiveStream();
						
						pendingTrackItem = track;
						showDialog(3);						
					}
				}
		    	break;

			// Downloads a non-live downloadable track. It calls the bound cache service directly
			// when one is held, otherwise it starts the cache service with a DOWNLOAD intent.
			// Group 11 asks for autoplay and group 12 does not.
			case 11:
				if (playlist != null) {
					AudioItem item = playlist.getItem(pos);
					if (item != null && item.isDownloadable() && !item.getSource().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(item.getUri(), false, true);
						} else {
							Intent svcIntent = new Intent("com.BrideFen.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							svcIntent.putExtra("com.BrideFen.extra.FROM_URI", item.getUri());
							svcIntent.putExtra("com.BrideFen.extra.AUTOPLAY", true);
							startService(svcIntent);
						}
					}
				}
		    	break;
			case 12:
				if (playlist != null) {
					AudioItem item = playlist.getItem(pos);
					if (item != null && item.isDownloadable() && !item.getSource().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(item.getUri(), false, false);
						} else {
							Intent svcIntent = new Intent("com.BrideFen.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							svcIntent.putExtra("com.BrideFen.extra.FROM_URI", item.getUri());
							svcIntent.putExtra("com.BrideFen.extra.AUTOPLAY", false);
							startService(svcIntent);
						}
					}
				}
		    	break;
			// Cancelling needs the bound cache service; without it nothing happens.
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem item = playlist.getItem(pos);
					if (item != null) {
						audioCacheService.cancelDownload(item.getUri());
					}
				}
		    	break;

			case 14:
				playTrack(pos);
		    	break;

			case 15:
				playTrack(pos);
		    	break;

			// Pause (16) and stop (17) act only when pos is the current track of the playlist the
			// service is playing, so they cannot affect another track.
			case 16:
				if (audioService != null && playlist != null) {
					boolean isPlayingTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);
					if (isPlayingTrack) {
						audioService.refreshPlaylist();
						audioService.setAutoPlay(false);
						Intent svcIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(svcIntent);
					}
				}
		    	break;

			case 17:
				if (audioService != null && playlist != null) {
					boolean isPlayingTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);
					if (isPlayingTrack) {
						audioService.refreshPlaylist();
						audioService.setAutoPlay(false);
						Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(svcIntent);
					}
				}
		    	break;

			// Resets the saved progress to 0. For the playing track the service position is also
			// reset; for other tracks only the cache progress is reset. The adapter is refreshed
			// only when something changed.
			case 18:
				if (audioService != null && playlist != null) {
					boolean isPlayingTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);
					boolean update = false;
					
					if (isPlayingTrack) {
						audioService.refreshPlaylist();
						audioService.setAutoPlay(false);
						audioService.resetPosition();
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getTrackUri(pos), 0);
						}
						update = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getTrackUri(pos), 0);
						update = true;
					}
					
					if (update) {
						// force refresh
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
		    	break;

			// Deletes the cached file, either through the bound cache service or by starting it
			// with a DELETE intent.
			case 19:
				if (playlist != null) {
					AudioItem item = playlist.getItem(pos);
					if (item != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(item.getUri());
						} else {
							Intent svcIntent = new Intent("com.BrideFen.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							svcIntent.putExtra("com.BrideFen.extra.FROM_URI", item.getUri());
							startService(svcIntent);
						}
					}
				}
		    	break;

		    default:
		    	handled = super.onContextItemSelected(aItem);
		    	break;
		    }
		} else {
			handled = super.onContextItemSelected(aItem);
		}
		
		return handled;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;
		
		// Dialog 0 comes from DialogFactory, dialog 2 shows track info, and dialog 3 shows
		// progress while info is fetched; other ids go to the superclass.
		switch (id) {
		
			case 0: {
				dlg = DialogFactory.create(this);
			}
			break;
			
			case 2:	{
				LayoutInflater inflater = LayoutInflater.from(this);
				// The view is kept in a field so onPrepareDialog can refill the same inflated
				// layout each time the dialog is shown.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				
				dlg = new AlertDialog.Builder(this)
				  		.setTitle(R.string.track_info_dialog_title)
				  		.setView(trackInfoView)
				  		.setPositiveButton(
				  				android.R.string.ok, 
				  				new DialogInterface.OnClickListener() {
				  			    @Override
								public final void onClick(DialogInterface dialog, int whichButton) {
				  			    	// Clearing the flag on OK and on cancel keeps a later
				  			    	// recreation from reopening the dialog.
				  			    	showingTrackInfo = false;
				  			    }
				  			})
				  		.setOnCancelListener(
				  				new DialogInterface.OnCancelListener() {
									@Override
									public final void onCancel(DialogInterface dialog) {
										showingTrackInfo = false;
									}
				  				})
				  		.create();
			}
			break;
			
			case 3: {
				   ProgressDialog progress = new ProgressDialog(this);
				   progress.setMessage(getString(R.string.getting_track_info));
				   progress.setIndeterminate(true);
			       dlg = progress;
			       
			       // Cancelling the progress dialog stops the fetch and removes the dialog, so the
			       // next request creates it fresh and its prepare step starts a new fetch.
			       progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingTrackItem = null;
								
								removeDialog(3);
							}
						}
			       });
			}
			break;

			default:
				dlg = super.onCreateDialog(id);
			break;
		}

		return dlg;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
			
			// Fills the info layout from the saved fields. Each optional section hides its
			// heading, divider and text together when its value is null or empty, and the title
			// falls back to a no-title string.
			case 2: {
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						TextView label;
						View heading;
						View line;
						
						int vis;
						
						label = (TextView)trackInfoView.findViewById(R.id.title_text);
						if (label != null) {
							if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
								label.setText(trackInfoTitle);
							} else {
								label.setText(getString(R.string.track_has_no_title));
							}
						}
						
						// artist
						heading = (View)trackInfoView.findViewById(R.id.artist_heading);
						line = (View)trackInfoView.findViewById(R.id.artist_line);
						label = (TextView)trackInfoView.findViewById(R.id.artist_text);
						
						if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
							vis = View.GONE;
						} else {
							vis = View.VISIBLE;
						}
						
						if (heading != null) {
							heading.setVisibility(vis);
						}
						if (line != null) {
							line.setVisibility(vis);
						}
						if (label != null) {
							if (vis == View.VISIBLE) {
								label.setText(trackInfoArtist);
							}

							label.setVisibility(vis);
						}
						
						// album
						heading = (View)trackInfoView.findViewById(R.id.album_heading);
						line = (View)trackInfoView.findViewById(R.id.album_line);
						label = (TextView)trackInfoView.findViewById(R.id.album_text);
						
						if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
							vis = View.GONE;
						} else {
							vis = View.VISIBLE;
						}
						
						if (heading != null) {
							heading.setVisibility(vis);
						}
						if (line != null) {
							line.setVisibility(vis);
						}
						if (label != null) {
							if (vis == View.VISIBLE) {
								label.setText(trackInfoAlbum);
							}

							label.setVisibility(vis);
						}

						// year
						heading = (View)trackInfoView.findViewById(R.id.year_heading);
						line = (View)trackInfoView.findViewById(R.id.year_line);
						label = (TextView)trackInfoView.findViewById(R.id.year_text);
						
						if (trackInfoYear == null || trackInfoYear.length() <= 0) {
							vis = View.GONE;
						} else {
							vis = View.VISIBLE;
						}
						
						if (heading != null) {
							heading.setVisibility(vis);
						}
						if (line != null) {
							line.setVisibility(vis);
						}
						if (label != null) {
							if (vis == View.VISIBLE) {
								label.setText(trackInfoYear);
							}

							label.setVisibility(vis);
						}
						
						// shoutcast
						heading = (View)trackInfoView.findViewById(R.id.shoutcast_heading);
						line = (View)trackInfoView.findViewById(R.id.shoutcast_line);
						label = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
						
						if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
							vis = View.GONE;
						} else {
							vis = View.VISIBLE;
						}
						
						if (heading != null) {
							heading.setVisibility(vis);
						}
						if (line != null) {
							line.setVisibility(vis);
						}
						if (label != null) {
							if (vis == View.VISIBLE) {
								label.setText(trackInfoShoutcast);
							}

							label.setVisibility(vis);
						}

						// description
						heading = (View)trackInfoView.findViewById(R.id.description_heading);
						line = (View)trackInfoView.findViewById(R.id.description_line);
						label = (TextView)trackInfoView.findViewById(R.id.description_text);
						
						if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
							vis = View.GONE;
						} else {
							vis = View.VISIBLE;
						}
						
						if (heading != null) {
							heading.setVisibility(vis);
						}
						if (line != null) {
							line.setVisibility(vis);
						}
						
						if (label != null) {
							if (vis == View.VISIBLE) {
								label.setText(trackInfoDescription);
								
								// The scroll offset is restored in a posted runnable so it runs
								// after the dialog has been laid out, when the scroll view has
								// content to scroll.
								final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									scrollView.post(new Runnable() { 
										@Override
										public void run() { 
											scrollView.scrollTo(0, trackInfoScrollY); 
										} 
									});
								}
							}

							label.setVisibility(vis);
						}
					}
				}
			}
			break;
			
			// Starts the fetch that matches the pending item: live streams use ShoutcastInfoTask,
			// assets use AssetTrackInfoTask on a file descriptor, and everything else uses
			// RemoteTrackInfoTask. Each result removes dialog 3, fills the fields and shows dialog
			// 2.
			case 3: {
				if (pendingTrackItem != null) {
					final AudioItem item = pendingTrackItem;
					if (item.getSource().isLiveStream()) {
						pendingTrackItem = item;
						trackInfoTask = new ShoutcastInfoTask(
								new LocalTrackInfoCallback() {
								    @Override
									public final void onResult(ShoutcastInfo info) {
								    	removeDialog(3);
								    	pendingTrackItem = null;
										trackInfoTask = null;
					
										// get metadata
										if (info != null && info != ShoutcastInfo.empty()) {
									    	String newline = System.getProperty("line.separator");
									    	
									    	if (info.getSongTitle().length() > 0) {
									    		// Builds the title as the item title, two line
									    		// separators, and then the song title, so the stream
									    		// name and the current song appear on separate
									    		// lines.
									    		trackInfoTitle = item.getTitle() + newline + newline +  info.getSongTitle();
									    	} else {
									    		trackInfoTitle = item.getTitle();
									    	}
									    	
									    	StringBuilder msg = new StringBuilder();
											
									    	// A status of 0 selects the offline text and any other
									    	// value the online text, followed by listener counts
									    	// and bitrate on separate lines.
									    	msg.append(info.getStatus() != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
									    	msg.append(newline);
									    	msg.append(getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getUniqueListeners()));
									    	msg.append(newline);
									    	msg.append(getString(R.string.metadata_peak_listeners, info.getPeakListeners()));
									    	msg.append(newline);
									    	msg.append(getString(R.string.metadata_max_listeners, info.getMaxListeners()));
									    	msg.append(newline);
									    	msg.append(getString(R.string.metadata_bitrate, info.getBitrate()));
									    	
											trackInfoShoutcast = msg.toString();
										} else {
									    	trackInfoTitle = item.getTitle();
											trackInfoShoutcast = "";
										}
										
										// Stream info has no artist, album or year, so these are
										// cleared to hide those sections in dialog 2.
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoDescription = item.getDescription();
										
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
								    }
							    
						    });
						
						trackInfoTask.execute(new String[] { item.getUri() });
					} else {
						pendingTrackItem = item;
						MetadataListener listener = new MetadataListener() {
							@Override
							public final void onMetadata(TrackMetadata metadata) {
						    	removeDialog(3);
						    	pendingTrackItem = null;

						    	trackInfoTitle = item.getTitle();
								
								// A null result still opens the dialog, showing only the title and
								// description.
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
								showDialog(2);
							}
						};
						
						if (item.isAsset()) {
							trackInfoTask = new AssetTrackInfoTask(listener);
							
							try {
								String fileName = item.getUri();
								// Asset names are relative to the playlist folder when it has one;
								// for example, folder "radio" and URI "a.mp3" open "radio/a.mp3".
								String folder = playlist != null ? playlist.getFolder() : null;
								if (folder != null && !"".equals(folder)) {
									fileName = folder + "/" + fileName;
								}

								AssetFileDescriptor fd = getAssets().openFd(fileName);
								
								trackInfoTask.execute(new AssetFileDescriptor[] { fd });
							} catch (IOException e) {
								// If the asset cannot be opened, the dialog is still shown with
								// just the title and description. The swap is posted so it runs
								// after onPrepareDialog has returned.
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
									    	removeDialog(3);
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
											showDialog(2);
										}
									});								
								}
							}
						} else {
							trackInfoTask = new RemoteTrackInfoTask(listener);
							
							trackInfoTask.execute(new String[] { item.getUri() });
						}
					}
				} else {
					// A prepare with no pending item (for example, when dialog 3 is reshown after
					// the fetch ended) removes the dialog and shows an error toast in a posted
					// runnable.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
								Toast.makeText(Radio127994.this, 
										R.string.unable_to_get_track_info, 
										Toast.LENGTH_LONG).show();
							}
						});
					}
				}
			}
			break;
			
			default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Reports a phone radio unless the phone type is PHONE_TYPE_NONE, and assumes one when no
	 * TelephonyManager is returned.
	 */
	private boolean hasCellularRadio() {
		boolean hasDevice = true;
		
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			//0 = TelephonyManager.PHONE_TYPE_NONE: the device has no telephony radio.
			//1 = TelephonyManager.PHONE_TYPE_GSM: a GSM radio is used for voice calls.
			//2 = TelephonyManager.PHONE_TYPE_CDMA: a CDMA radio is used for voice calls.
			//3 = TelephonyManager.PHONE_TYPE_SIP
			hasDevice = !(tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
		}
		
		return hasDevice;
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, valid item, not a live
	 * stream, and a phone radio for ringtones. Each failure shows its own toast. On success
	 * SetRingtoneService receives the item, its folder and the type, and its result arrives
	 * through SetRingtoneReceiver.
	 */
	private void setAsSound(int pos, int type) {
		// ringtone location
		boolean hasExternalStorage = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (hasExternalStorage) {
			if (playlist != null) {
			    AudioItem item = playlist.isValidIndex(pos) ? (AudioItem)playlist.getItem(pos) : null;
	
			    if (item != null) {
			    	if (item.getSource().isLiveStream()) {
			    		Toast.makeText(this, 
			    				getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), 
			    				Toast.LENGTH_LONG).show();
			    	} else {
			    		boolean hasCellularRadio = this.hasCellularRadio();
			    		if (!hasCellularRadio && type == RingtoneManager.TYPE_RINGTONE) {
			    			Toast.makeText(this, 
			    					R.string.unable_to_set_ringtone_on_wifi, 
			    					Toast.LENGTH_LONG).show();
			    		} else {
			    			Intent svcIntent = new Intent(this, SetRingtoneService.class);
				    		svcIntent.putExtra("com.BrideFen.SetRingtoneService.AUDIO_ITEM", item);
				    		svcIntent.putExtra("com.BrideFen.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
				    		svcIntent.putExtra("com.BrideFen.SetRingtoneService.RINGTONE_TYPE", type);
				    		startService(svcIntent);
			    		}
			    	}
			    } else {
			    	Toast.makeText(this, 
	    					R.string.error_could_not_get_selected_item, 
	    					Toast.LENGTH_LONG).show();
			    }
			} else {
		    	Toast.makeText(this, 
    					R.string.error_no_playlist, 
    					Toast.LENGTH_LONG).show();
		    }
		} else {
	    	Toast.makeText(this, 
	    			getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), 
	    			Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Maps a RingtoneManager type to its display string and throws IllegalArgumentException for
	 * any other value; setAsSound only passes the three handled types.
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
	 * Prefers the service's now-playing text when the service is active, skipping the no-track
	 * placeholder, and appends the current item's URI if it may be shared. Otherwise it describes
	 * the playlist's current item, and if no text results it falls back to a message built from
	 * the app title.
	 */
	private Intent buildShareIntent() {
		String msg = "";
		
		if (audioService != null && audioService.isActive()) {
			String str = audioService.getNowPlayingText();
			if (str != null && str.length() > 0 && !str.equals(getString(R.string.no_track))) {
				msg = getString(R.string.listening_to, str);
			}
			
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.isUriShareable()) {
				if (msg.length() > 0) {
					msg += " ";
				}
				
				msg += item.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			msg = describeItem(playlist.getCurrentItem());
		}
		
		if (msg.length() == 0) {
			msg = getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, themeId));
		}

		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_TEXT, msg);
		
		return i;
	}
	
	/**
	 * Builds "title (album, artist, year)" with only the parts present, then the URI if it may be
	 * shared. For example, the title "Song" with artist "Band" and year "1999" but no album gives
	 * "Song (Band, 1999)". Without a title the URI alone is used, and the result is wrapped in the
	 * listening-to string.
	 */
	private String describeItem(AudioItem item) {
		String msg = "";
		String s;
		
		if (item != null) {
			s = item.getTitle();
			if (s != null && s.length() > 0) {
				String album = item.getAlbum();
				String artist = item.getArtist();
				String year = item.getYear();
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
				msg = s;
				
				if (hasAlbum || hasArtist || hasYear) {
					msg =  msg + " (";
					
					if (hasAlbum) {
						msg += album;
						if (hasArtist) {
							msg += ", " + artist;
						}
						if (hasYear) {
							msg += ", " + year;
						}
					} else if (hasArtist) {
						msg += artist;
						if (hasYear) {
							msg += ", " + year;
						}
					} else if (hasYear) {
						msg += year;
					}
					
					msg += ")";
				}
				
				if (item.isUriShareable()) {
					if (msg.length() > 0) {
						msg += " ";
					}
					
					msg += item.getUri();
				}
			} else {
				s = item.getUri();
				if (s != null && s.length() > 0) {
					msg = item.getUri();
				}
			}
		}
		
		msg = getString(R.string.listening_to, msg);
		
		return msg;
		
	}
	
	/**
	 * Handles the playback control buttons. Play, pause and stop send service actions. Prev and
	 * next let the service move when it plays this playlist, and otherwise move only the local
	 * playlist and refresh the list highlight.
	 */
	@Override
	public void onClick(View v)	{
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play always hands this playlist to the service first, then starts the
					// current index, or index 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.refreshPlaylist();
					
					Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					svcIntent.putExtra("com.BrideFen.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					svcIntent.putExtra("com.BrideFen.extra.PLAYER_TYPE", 3);
					startService(svcIntent);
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
		    	if (isPlayingPlaylist()) {
					Intent svcIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(svcIntent);
				} else {
		    		if (playlist != null) {
		    			playlist.previous();
		    			
		        		BaseAdapter adapter = (BaseAdapter)getListAdapter();
		        		if (adapter != null) {
		        			adapter.notifyDataSetChanged();
		        		}
		    		} else {
		    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    		}
				}
		    } else if (id == R.id.next) {
		    	if (isPlayingPlaylist()) {
					Intent svcIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(svcIntent);
				} else {
					if (playlist != null) {
						playlist.advance(AdvanceReason.MANUAL);
						
		        		BaseAdapter adapter = (BaseAdapter)getListAdapter();
		        		if (adapter != null) {
		        			adapter.notifyDataSetChanged();
		        		}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
		    } else if (id == R.id.indicator_shuffle_box) {
		        // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, and shows a
		        // toast naming the new state.
		        ShuffleMode shuffle = this.getPlayOrder();
		        if (shuffle == ShuffleMode.SEQUENTIAL) {
		        	setPlayOrder(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
		        } else {
		        	setPlayOrder(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		        }
		    } else if (id == R.id.indicator_repeat_box) {
		    	// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, reading the stored mode with
		    	// OFF as the default when none is saved.
		    	RepeatMode r = RepeatMode.valueOf(getSharedPreferences("com.BrideFen.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
		    	
		    	switch (r) {
		    		case OFF: {
		        		setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					} break;
		    		case ONE_TRACK: {
		        		setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					} break;
		    		case ALL_TRACKS: {
		        		setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					} break;
					default: break;
		    	}
		    }
		}
	}

	/**
	 * When the refresh item exists it gets an indeterminate progress view; otherwise the request
	 * is remembered and onCreateOptionsMenu shows it later.
	 */
	private void showProgress() {
		if (this.refreshMenuItem != null) {
			this.refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}
	
	/**
	 * Clears both the visible spinner and any deferred request.
	 */
	private void hideProgress() {
		if (this.refreshMenuItem != null) {
			this.refreshMenuItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}	

	/**
	 * Updates the controls only when the service plays this playlist. An inactive service shows
	 * "0:00", and a position of -1 also shows "0:00". While playing, the position updater is
	 * scheduled one second later.
	 */
	private void syncPlaybackUi() {
		if (audioService != null && isPlayingPlaylist()) {
			if (audioService.isActive()) {
				// The title is only taken from the service when no title view is cached; onStop
				// and playTrack clear the cache to force this.
				if (titleView == null) {
					String title = audioService.getNowPlayingText();
					setTitleText(title);
				}
	
				// show playing position
				int pos = audioService.getPosition();
				if (pos != -1) {
					setTimeText(TimeFormatter.format(pos));
				} else {
					setTimeText("0:00");
				}
				
				if (audioService.isPlaying() && timeView != null) {
					timeView.postDelayed(positionUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			
			setPlayButtonsVisible(audioService.isPlaying());
		}
	}
	
	/**
	 * Brings the service playlist in line with a newly loaded playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Reconciles the service with a newly loaded playlist. If the service's list differs from
		// the current one, it must still match the new one, or the service keeps its own list and
		// this returns early. The service's current track is then located in the new list, and its
		// state is copied over.
		if (audioService != null && newPlaylist != null) {
			Playlist plist = audioService.getPlaylist();
			if (plist != null) {
				Playlist.reset();
				if (!plist.isEqualTo(playlist)) {
					if (!plist.matches(newPlaylist)) {
						return;
					}
					
					// keep the service's track index if it still points at the current track
					int select = plist.getCurrentIndex();
					if (select == -1 || !AudioItem.areSame(plist.getItem(select), audioService.getCurrentItem())) {
						// use track item to find a match
						AudioItem currentTrackItem = audioService.getCurrentItem();
						if (currentTrackItem != null) {
							select = newPlaylist.indexOf(currentTrackItem);
							if (select == -1) {
								// try a match by uri
								select = newPlaylist.indexOfUri(currentTrackItem.getUri());
							}
						} else {
							select = -1;
						}
					}
					
					// An index of -1 or one out of range leaves the new playlist's current index
					// unchanged.
					if (newPlaylist.isValidIndex(select)) {
						newPlaylist.setCurrentIndex(select);
					}
				}
				
				newPlaylist.setState(audioService.getState());
			}
			
			// Runs even when the service had no playlist, so a freshly loaded list is always
			// handed over.
			audioService.setPlaylist(newPlaylist);
			audioService.refreshPlaylist();
		}
	}
	
	/**
	 * Created on the thread that constructs the activity, so posted runnables run there; the info
	 * fallbacks post through it.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Refreshes the seek bar and time text from the service position and re-posts itself every
	 * 1000 ms while the service is playing, so the loop ends on its own when playback stops.
	 */
	private Runnable positionUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}
					
					if (audioService.isPlaying()) {
						seekBar.postDelayed(positionUpdater, 1000);
					}
				} else {
					int pos = audioService.getPosition();
					if (pos != -1) {
						setTimeText(TimeFormatter.format(pos));
					} else {
						setTimeText("0:00");
					}
					
					if (audioService.isPlaying()) {
						timeView.postDelayed(positionUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Asks the manager to load the saved JSON playlist with the given maximum age in milliseconds;
	 * the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		// load from the playlist file
		Intent svcIntent = new Intent("com.BrideFen.Radio127994.PlaylistManager.action.LOAD", null, this, Radio127994_PlaylistManager.class);
		svcIntent.putExtra("com.BrideFen.PlaylistManager.extra.FILENAME", "Radio127994_playlist.json");
		svcIntent.putExtra("com.BrideFen.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(svcIntent);
	}
	
	/**
	 * The playlist is handed over through the manager's static setter before the SAVE intent,
	 * because the intent carries only the file name.
	 */
	private void savePlaylist() {
		// start playlist save service
		Intent svcIntent = new Intent("com.BrideFen.Radio127994.PlaylistManager.action.SAVE", null, this, Radio127994_PlaylistManager.class);
		svcIntent.putExtra("com.BrideFen.PlaylistManager.extra.FILENAME", "Radio127994_playlist.json");
		Radio127994_PlaylistManager.setCurrentPlaylist(playlist);
		startService(svcIntent);
	}	

	/**
	 * Shows pause instead of play only when the service is playing and its playlist is this one;
	 * in every other case play is shown and pause hidden.
	 */
	private void setPlayButtonsVisible(boolean isPlaying) {
		boolean playVisible = isPlaying && isPlayingPlaylist();
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playVisible) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playVisible) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(msg);
				statusToast.show();
			}
		}
	}

	/**
	 * Looks the time view up lazily, so calls made before the controls exist are ignored.
	 */
	private void setTimeText(String text) {
		if (timeView == null) {
			timeView = (TextView)findViewById(R.id.time_current);
		}
		if (timeView != null) {
			timeView.setText(text);
		}
	}
	
	/**
	 * The text is stored even when no title view exists, so it can be saved and restored.
	 */
	private void setTitleText(String text) {
		statusText = text;
		
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}
	
	/**
	 * Receives state broadcasts from the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (isPlayingPlaylist()) {
				if ("com.BrideFen.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.BrideFen.extra.STATE");
					intent.getIntExtra("com.BrideFen.extra.PLAYER_TYPE", 0);
					
					// The state name must be a PlaybackState constant, since valueOf throws
					// otherwise. After any state change the adapter is refreshed so the row
					// indicators follow the new state.
					PlaybackState status = PlaybackState.valueOf(state);
					switch (status) {
						case Playing:
							syncPlaybackUi();
							setPlayButtonsVisible(true);
							if (blinker != null && timeView != null) {
								blinker.stop();
								timeView.setVisibility(View.VISIBLE);
							}
							break;
	
						case Paused: {
								// stop play indicator animation
								setPlayButtonsVisible(false);
								if (blinker != null) {
									blinker.start();
								}
							}
							break;
	
						// A stop resets the seek bar and time to zero and stops the blinker.
						case Stopped: {
								// A stop resets the seek bar and time to zero and stops the
								// blinker.
								if (seekBar == null) {
									seekBar = (SeekBar)findViewById(R.id.seekbar);
								}
								if (seekBar != null) {
									seekBar.setProgress(0);
								}
								setTimeText("0:00");
								setPlayButtonsVisible(false);
	
								if (blinker != null && timeView != null) {
									blinker.stop();
									timeView.setVisibility(View.VISIBLE);
								}
								
								// The title is cleared on stop unless it already shows the
								// no-track text.
								if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
									setTitleText("");
								}
							}
							break;
							
						case Preparing: {
								if (audioService != null) {
									setTitleText(audioService.getNowPlayingText());
								}
								setPlayButtonsVisible(true);		// show pause button while buffering
								if (blinker != null && timeView != null) {
									blinker.stop();
									timeView.setVisibility(View.VISIBLE);
								}
		
								if (seekBar != null) {
									seekBar.setProgress(0);
								}
								setTimeText("0:00");
							}
							break;
	
						default:
						break;
					}
					
					// force refresh
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.BrideFen.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.BrideFen.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						int position = intent.getIntExtra("com.BrideFen.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(position));
					}
				} else if ("com.BrideFen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.BrideFen.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no-track string. When the service is stopped and the
					// current title is real text, the title is cleared instead.
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else	if (audioService != null && audioService.getState() == PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
					setTitleText(text);
				} else if ("com.BrideFen.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.BrideFen.broadcast.ERROR".equals(action)) {
					String msg = intent.getStringExtra("com.BrideFen.extra.ERROR_MESSAGE");
					if (msg != null) {
						setTitleText(msg);
					}
				}
			}
		}
	}
	
	/**
	 * Background pass that brings cache entries in line with the playlist and the player.
	 * Downloaded flags are cleared when the file cannot be confirmed, queued downloads are resumed
	 * when auto-download is on, stale playing marks are reset, and the service's current track
	 * gets the matching mark. A Boolean tells onPostExecute whether to refresh the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio127994 activity;
		
		@Override
		protected final Object doInBackground(Object...params) {
			boolean changed = false;
			
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean confirmFileExists = CacheSettings.isCacheEnabled();
				boolean resumePendingDownloads = CacheSettings.isAutoDownloadEnabled();
				
				if (activity.audioService != null) {
					boolean isSamePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service plays another playlist, the empty item is used so no entry
					// here counts as the service's track.
					AudioItem serviceItem = isSamePlaylist ? (AudioItem)activity.audioService.getCurrentItem() : AudioItem.empty();
	
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) break;
						
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.getUri();
							boolean isServiceTrack = item.isSameAs(serviceItem);
							
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								// With cache checking off, existsAndIsValid stays false, so every
								// downloaded flag found here is cleared. With checking on, the
								// flag is cleared only when the cached file does not exist.
								if (cacheItem.isDownloaded()) {
									// a download only stays marked when its file is confirmed
									boolean existsAndIsValid = false;
									
									if (confirmFileExists) {
										boolean isDownloaded = activity.audioCacheService != null && url != null && url.length() > 0;
										String filePath = isDownloaded ? activity.audioCacheService.getFilePath(url) : "";
										File f = isDownloaded ? new File(filePath) : null;
										existsAndIsValid = f != null && f.exists();
									}
									
									if (!existsAndIsValid) {
										activity.audioCacheService.setDownloaded(url, false);
										changed = true;
									}
								}
								
								CacheState status = cacheItem.getState();
								// Queued entries are re-requested only for downloadable, non-live
								// items. Entries still marked playing or streaming are reset to
								// STOPPED unless they are the service's current track on this
								// playlist.
								if (resumePendingDownloads && status == CacheState.QUEUED) {
									if (item.isDownloadable() && !item.getSource().isLiveStream()) {
										activity.audioCacheService.downloadFile(item.getUri(), false, false);
									}
								} else {
									boolean isPlayingOrStreaming = status == CacheState.PLAYING || status == CacheState.STREAMING;
									if (isPlayingOrStreaming && (!isSamePlaylist || !isServiceTrack)) {
										activity.audioCacheService.setStatus(url, CacheState.STOPPED);
										changed = true;
									}
								}
							}
							
							// The service's current track is then marked STREAMING or PLAYING
							// while playing, or PAUSED while paused, and any other state leaves
							// its mark unchanged.
							if (isSamePlaylist && isServiceTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(url, CacheState.STREAMING);
										changed = true;
									} else {
										activity.audioCacheService.setStatus(url, CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(url, CacheState.PAUSED);
		
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the downloaded-file check runs.
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) break;
						
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.getUri();
						
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.isDownloaded()) {
									boolean existsAndIsValid = false;
									
									if (confirmFileExists) {
										boolean isDownloaded = activity.audioCacheService != null && url != null && url.length() > 0;
										String filePath = isDownloaded ? activity.audioCacheService.getFilePath(url) : "";
										File f = isDownloaded ? new File(filePath) : null;
										existsAndIsValid = f != null && f.exists();
									}
									
									if (!existsAndIsValid) {
										activity.audioCacheService.setDownloaded(url, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService svc = activity.audioCacheService;
				}
			}
			
			return new Boolean(changed);
		}
		
		@Override
		protected final void onPostExecute(Object result) { 
			// The adapter is refreshed only when the task was not cancelled and some entry
			// changed.
			Boolean changed = (Boolean)result;
			if (!isCancelled()) {
				if (changed.booleanValue()) {
					// force refresh
					BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
		
		@Override
		protected final void onCancelled() {
		}
	}	

	/**
	 * Cache service handler.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		Radio127994 activity;
		@Override
		public void onReceive(Context context, Intent intent) {
	    }
	}
	
	/**
	 * Handles broadcasts from the playlist manager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.BrideFen.Radio127994.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Whether to hand the result to the service is decided before the field is
				// replaced: it happens when the service has no playlist or its playlist matches
				// the old one.
				boolean playTrack = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				RepeatMode repeat = RepeatMode.OFF;
				ShuffleMode shuffle = getPlayOrder();
				Playlist plist = Radio127994_PlaylistManager.getCurrentPlaylist();
				if (plist != null) {
					// The loaded playlist replaces the current one with repeat off and the stored
					// play order, is reconciled with the service, bound to the list and saved
					// again.
					playlist = plist;
					playlist.setRepeatMode(repeat);
					playlist.setShuffleMode(shuffle);
					
					syncServicePlaylist(playlist);
					
					bindListAdapter(getListView());
					
					savePlaylist();
					
					if (playTrack) {
						audioService.setPlaylist(playlist);
						audioService.refreshPlaylist();
					}
					
					syncPlaybackUi();
	
					// Resumes the blinker when the service is already paused on this playlist.
					if (audioService != null && isPlayingPlaylist() && audioService.getState() == PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.BrideFen.Radio127994.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved playlist could be loaded, it is rebuilt by expanding from
				// resources.
				expandPlaylist();
			} else if ("com.BrideFen.Radio127994.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as a load, but without a save, since the EXPAND request already
				// asked the manager to save; the spinner is hidden even when no playlist arrived.
				boolean playTrack = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				RepeatMode repeat = RepeatMode.OFF;
				ShuffleMode shuffle = getPlayOrder();
				Playlist plist = Radio127994_PlaylistManager.getCurrentPlaylist();
				if (plist != null) {
					playlist = plist;
					playlist.setRepeatMode(repeat);
					playlist.setShuffleMode(shuffle);
					
					syncServicePlaylist(playlist);
					
					bindListAdapter(getListView());
					
					if (playTrack) {
						audioService.setPlaylist(playlist);
						audioService.refreshPlaylist();
					}
				}
				
				hideProgress();
			} else if ("com.BrideFen.Radio127994.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.BrideFen.Radio127994.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an expansion error has an effect here: it hides the spinner. Other statuses
				// are ignored, and a status name that is not a PlaylistStatus constant makes
				// valueOf throw.
				String statusName = intent.getStringExtra("com.BrideFen.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					
					switch (status) {
						
						case ERROR_EXPANDING: {
							hideProgress();
						} break;
						
						default: {
						} break;
					}
				}
			}
		}
	}
	
	/**
	 * Receives results from the ringtone service; neither result is shown.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.BrideFen.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.BrideFen.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
}
