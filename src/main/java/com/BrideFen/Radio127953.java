/*
 * Shows a radio playlist in a list with play, pause and stop controls, and drives playback through
 * a bound AudioService whose broadcasts report state, position, title text and errors back to the
 * screen. The playlist is either built at once from resource arrays or, when expandable, loaded or
 * expanded by Radio127953_PlaylistManager, which answers with broadcasts; the receiver then
 * carries the service's current track over, swaps the list adapter's playlist and hands the
 * playlist to the service. The fields playlist, audioService, the cached views and the track-info
 * strings are shared by lifecycle callbacks, receivers, dialogs and click handlers, all on the UI
 * thread except the cache sync task. onStart binds the service and registers the receivers, and
 * onStop undoes both in the same order, so each start is paired with one stop. A context menu per
 * row offers track info, setting the track as a ringtone, notification or alarm sound, and
 * sharing.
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
import android.widget.Adapter;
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
import com.BrideFen.Playlist.PlaylistBuilder;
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
 * Implements View.OnClickListener so the play, pause and stop buttons found in onCreate all send
 * their clicks to onClick, which dispatches on the view id.
 */
public class Radio127953 extends SherlockListActivity implements View.OnClickListener
{
	private static boolean firstLaunch = true;

	/**
	 * -1 marks the theme as not yet resolved; onCreate asks ActionBarHelper for it once per
	 * instance, and onStart and the share text reuse the value.
	 */
	int themeId = -1;
	/**
	 * Static, so a single resolver is shared by every instance of this activity.
	 */
	private static ActionBarHelper.ThemeResolver actionBarHelper = new ActionBarHelper.ThemeResolver();

	private PlayerType streamType = PlayerType.STREAM;

	protected static final int DIALOG_ALERT = 0;
	protected static final int DIALOG_TRACK_INFO = 2;
	protected static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * A single toast is kept and its text is replaced, so quick repeated mode changes update one
	 * toast instead of queuing several.
	 */
	private Toast statusToast = null;

	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * True only when the activity was created without saved state. It gates a single automatic
	 * play of track 0, cleared by whichever of refreshList or onServiceConnected first finds both
	 * a playlist and a bound service.
	 */
	private boolean isFreshStart;
	/**
	 * Set when the activity hands over a non-configuration instance and reset in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * Scroll state of the list view, taken from the bundle in onRestoreInstanceState and applied
	 * once in onResume, then cleared so later resumes keep the user's position.
	 */
	private Parcelable listState;

	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Whether the playlist comes from the playlist manager rather than straight from resources; it
	 * decides whether onStop saves the playlist and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * When false, onCreateOptionsMenu removes the refresh item, so only expandable playlists offer
	 * a refresh.
	 */
	private boolean refreshPending;
	/**
	 * Records a spinner request made before the refresh menu item existed; onCreateOptionsMenu
	 * replays it once the item is found.
	 */
	private boolean progressPending;
	/**
	 * The refresh item whose action view becomes the progress spinner; null whenever the menu has
	 * no refresh item.
	 */
	private MenuItem refreshMenuItem;

	private CacheSession serviceHelper;

	/**
	 * serviceBound is set only once the connection callback arrives, while bindRequested is set as
	 * soon as bindService is called, so onStart does not bind twice while a connection is pending.
	 * onStop resets both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean cacheBound;
	private Playlist playlist;
	/**
	 * Added to list row positions to turn them into playlist indexes, and subtracted again when
	 * scrolling to the current track.
	 */
	private int playlistOffset;
	/**
	 * The inflated track-info dialog content, kept so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * The strings below hold the track-info dialog's content and its scroll position; all are
	 * written to the saved-instance bundle so the dialog can be refilled after the activity is
	 * recreated.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True while the track-info dialog is open; its OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * Item whose info is being looked up; it is set before the progress dialog is shown so
	 * onPrepareDialog knows what to fetch, and it is saved across recreation.
	 */
	AudioItem pendingItem;
	/**
	 * The running lookup task, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed so its callback does not show a dialog afterwards.
	 */
	TrackInfoTask infoTask;

	/**
	 * Cached views, looked up lazily by the setters below; titleText and progressBar are nulled in
	 * onStop, and a null titleText makes refreshPlaybackUi reload the now-playing text.
	 */
	private TextView titleText;
	private SeekBar progressBar;
	private TextView timeText;
	private ImageView albumArt;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Last text passed to setTrackTitle, recorded even when the view is missing so it can be saved
	 * and shown again after recreation.
	 */
	private String statusText;

	/**
	 * These flags decide which sound entries the context menu offers; onContextItemSelected checks
	 * them again before acting.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;

	/**
	 * shareEnabled adds a per-track share entry to the context menu; shareProviderEnabled chooses
	 * between a ShareActionProvider and removing the share item from the options menu.
	 */
	private boolean shareEnabled = true;
	private boolean shareProviderEnabled = false;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * The visibility the next blinker tick will apply to the time text.
	 */
	private boolean blinkVisible = false;
	/**
	 * Posts dialog work from onPrepareDialog so it runs after that method returns.
	 */
	private final Handler handler = new Handler();
	private AudioCacheService cacheService;
	private CacheStateSyncTask cacheTask;

	/**
	 * Display rotation captured at the end of onCreate.
	 */
	private int rotation = -1;

	/**
	 * Reacts to playback broadcasts only while the bound service is playing this activity's
	 * playlist, so broadcasts about another playlist leave this screen unchanged.
	 */
	public class AudioServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (isPlayingPlaylist())
			{
				if ("com.BrideFen.broadcast.STATE_CHANGED".equals(action))
				{
					String stateName = intent.getStringExtra("com.BrideFen.extra.STATE");
					intent.getIntExtra("com.BrideFen.extra.PLAYER_TYPE", 0);
					// Enum valueOf throws if the extra is missing or is not a PlaybackState
					// constant name, so the service must send the exact constant name.
					PlaybackState state = PlaybackState.valueOf(stateName);
					switch (state)
					{
						// Playing shows the pause button and stops any pause blink, forcing the
						// time text visible because the blinker may have left it hidden.
						case Playing:
						{
							refreshPlaybackUi();
							updatePlayButtons(true);
							if (blinker != null && timeText != null)
							{
								blinker.stop();
								timeText.setVisibility(View.VISIBLE);
							}
							break;
						}
						// Preparing resets the progress and time to 0:00 so the previous track's
						// position is not shown while the new one loads.
						case Preparing:
						{
							if (audioService != null)
							{
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayButtons(true);
							if (blinker != null && timeText != null)
							{
								blinker.stop();
								timeText.setVisibility(View.VISIBLE);
							}
							if (progressBar != null)
							{
								progressBar.setProgress(0);
							}
							setTimeText("0:00");
							break;
						}
						case Stopped:
						{
							// onStop nulls progressBar, so it is looked up again here before being
							// reset.
							if (progressBar == null)
							{
								progressBar = (SeekBar)findViewById(R.id.seekbar);
							}
							if (progressBar != null)
							{
								progressBar.setProgress(0);
							}
							setTimeText("0:00");
							updatePlayButtons(false);
							if (blinker != null && timeText != null)
							{
								blinker.stop();
								timeText.setVisibility(View.VISIBLE);
							}
							// The title is blanked only when it is not already the no-track text,
							// leaving that placeholder in place.
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");		// Clear status text
							}
							break;
						}
						// Paused starts the blinker, which flashes the time text until another
						// state stops it.
						case Paused:
						{
							updatePlayButtons(false);
							if (blinker != null)
							{
								blinker.start();
							}
							break;
						}
						default:
						{
							break;
						}
					}

					// Update the current track icon in the list adapter
					Adapter adapter = getListAdapter();
					// The adapter is the PlaylistAdapter set in refreshList; it is null before any
					// playlist is shown, in which case no redraw happens.
					BaseAdapter baseAdapter = (BaseAdapter)adapter;
					if (baseAdapter != null)
					{
						baseAdapter.notifyDataSetChanged();
					}
				}
				else if ("com.BrideFen.broadcast.POSITION_CHANGED".equals(action))
				{
					if (progressBar != null)
					{
						// The same position drives both the seek bar and the time text; without a
						// seek bar only the text is updated.
						int position = intent.getIntExtra("com.BrideFen.extra.SEEK_POSITION", 0);
						progressBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						int position = intent.getIntExtra("com.BrideFen.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(position));
					}
				}
				else if ("com.BrideFen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String nowPlayingText = intent.getStringExtra("com.BrideFen.extra.NOW_PLAYING_TEXT");
					// An empty or missing text becomes the no-track string; a non-empty text
					// arriving while the service is stopped is blanked unless the title already
					// shows no-track, so a stopped player does not keep a stale title.
					if (nowPlayingText == null || nowPlayingText.length() == 0)
					{
						nowPlayingText = getString(R.string.no_track);
					}
					else
					{
						if (audioService != null &&
								audioService.getState() == PlaybackState.Stopped &&
								statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							nowPlayingText = "";  // Clear status text
						}
					}
					setTrackTitle(nowPlayingText);
				}
				else if ("com.BrideFen.broadcast.ERROR".equals(action))
				{
					String errorMessage = intent.getStringExtra("com.BrideFen.extra.ERROR_MESSAGE");
					// Broadcasts without a message are ignored, leaving the current title in
					// place.
					if (errorMessage != null)
					{
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Receives the playlist manager's results for load, expand and error, and installs each new
	 * playlist in this activity, the list and the service.
	 */
	public class PlaylistManagerReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.BrideFen.Radio127953.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Only hand the new playlist to the service if it has none or was playing ours
				boolean updateService = true;
				// Evaluated before this.playlist is replaced, so the service's playlist is
				// compared with the old one. The result is false when no service is bound, or when
				// the service holds a playlist that does not match ours.
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().matches(Radio127953.this.playlist))
				{
					updateService = false;
				}

				// A loaded playlist always gets repeat off and the stored or derived shuffle mode,
				// overriding whatever the saved file held.
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlaylistMode();

				// Check to see if a playlist was loaded; if so use it
				Playlist playlist = Radio127953_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
				{
					// Set current playlist to our new playlist
					Radio127953.this.playlist = playlist;
					playlist.setRepeatMode(repeatMode);
					playlist.setShuffleMode(shuffleMode);

					// Syncing happens before the list refresh so the service's current track is
					// already marked in the new playlist when the adapter redraws it.
					syncServicePlaylist(playlist);

					// Refresh the list view to use the new playlist
					refreshList(getListView());

					// Saving right after a load writes the playlist back with the modes just
					// applied.
					savePlaylist();

					// syncServicePlaylist may already have handed the playlist over; this repeats
					// it when updateService held, and its first condition guarantees audioService
					// is not null here.
					if (updateService)
					{
						// Update the audio service with the new playlist information
						audioService.setPlaylist(playlist);
						audioService.refreshPlaylist();
					}

					// Refresh controls
					refreshPlaybackUi();
					// The service may have been paused before this playlist arrived, so the blink
					// is restarted now that the state matches this playlist.
					if (audioService != null && isPlayingPlaylist()
							&& audioService.getState() == PlaybackState.Paused)
					{
						if (blinker != null)
						{
							blinker.start();
						}
					}
				}
			}
			else if ("com.BrideFen.Radio127953.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// With no usable saved playlist, it falls back to expanding the playlist from
				// resources.
				expandPlaylist();
			}
			else if ("com.BrideFen.Radio127953.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Only hand the new playlist to the service if it has none or was playing ours
				boolean updateService = true;
				// Same comparison as for a loaded playlist, again made against the playlist that
				// is about to be replaced.
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().matches(Radio127953.this.playlist))
				{
					updateService = false;
				}

				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlaylistMode();

				// Check to see if a playlist was expanded; if so use it
				Playlist playlist = Radio127953_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
				{
					// Set current playlist to our new playlist
					Radio127953.this.playlist = playlist;
					playlist.setRepeatMode(repeatMode);
					playlist.setShuffleMode(shuffleMode);

					syncServicePlaylist(playlist);

					// Refresh the list view to use the new playlist
					refreshList(getListView());

					if (updateService)
					{
						// Update the audio service with the new playlist information
						audioService.setPlaylist(playlist);
						audioService.refreshPlaylist();
					}
				}

				// Runs whether or not a playlist came back, so the refresh spinner is always
				// cleared after an expand.
				hideProgress();
			}
			else if ("com.BrideFen.Radio127953.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusStr = intent.getStringExtra("com.BrideFen.PlaylistManager.extra.STATUS");
				if (statusStr != null)
				{
					// valueOf requires the status extra to be a PlaylistStatus constant name; only
					// an expand error changes the screen.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status)
					{
						case ERROR_EXPANDING:
						{
							// Hide the progress display
							hideProgress();
							break;
						}
						default:
						{
							break;
						}
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver
		extends BroadcastReceiver
	{
		Radio127953 activity;

		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * On connect it stores the service, refreshes the controls, resumes the pause blink,
	 * reconciles the two playlists and, on a fresh start, may start track 0.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder returned by the service must be a ServiceBinder, or the cast throws.
			audioService = (AudioService)((ServiceBinder)service).getService();
			serviceBound = true;

			refreshPlaybackUi();

			if (audioService != null && isPlayingPlaylist())
			{
				PlaybackState state = audioService.getState();
				if (state == PlaybackState.Paused)
				{
					if (blinker != null)
					{
						blinker.start();
					}
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist audioServicePlaylist = audioService.getPlaylist();
				// If the service already holds a non-empty playlist that is the same as ours, its
				// instance is adopted so the screen and the service share one object and its
				// current index; otherwise our playlist is handed to the service.
				if (audioServicePlaylist != null && audioServicePlaylist.size() != 0)
				{
					if (playlist.isSameAs(audioServicePlaylist))
					{
						// Get the current playlist from the audio service
						playlist = audioServicePlaylist;

						// Reset it since the playlist may have changed
						audioService.refreshPlaylist();

						audioService.setAutoPlay(false);

						// Update the list adapter to use the new playlist settings
						PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(audioServicePlaylist);
						}
					}
				}
				else
				{
					// Update the audio service with the new playlist information
					audioService.setPlaylist(playlist);
					audioService.refreshPlaylist();
					audioService.setAutoPlay(false);
				}

				if (isFreshStart)
				{
					// Track 0 starts if the service is stopped, or if it is paused on a different
					// playlist. For example, paused on another playlist gives playTrack(0), while
					// paused on this one stays paused.
					if (audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioServicePlaylist))
					{
						playTrack(0);
					}
					// Cleared even when nothing was played, so a later rebind after onStart never
					// auto-plays again.
					isFreshStart = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Same binder convention as the audio service; on connect the cache service is pointed
			// at this activity's cache file.
			cacheService = (AudioCacheService)((ServiceBinder)service).getService();
			cacheBound = true;

			cacheService.selectFile("Radio127953_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			serviceHelper = null;
		}
	};

	/**
	 * Each tick applies blinkVisible to the time text and then flips it, so successive ticks
	 * alternate visible and invisible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		public void run()
		{
			if (timeText != null)
			{
				if (blinkVisible)
				{
					timeText.setVisibility(View.VISIBLE);
				}
				else
				{
					timeText.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Updates the seek bar and time once and reposts itself after 1000 ms only while the service
	 * is playing, so the loop ends by itself on pause or stop and refreshPlaybackUi restarts it.
	 */
	private Runnable positionUpdater = new Runnable()
	{
		public void run()
		{
			if (audioService != null)
			{
				if (progressBar != null)
				{
					// Update the progress display
					int position = audioService.getPosition();
					// A position of -1 means no position is known, and the time shows 0:00.
					if (position != -1)
					{
						progressBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						progressBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						progressBar.postDelayed(positionUpdater, 1000);
					}
				}
				else
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						timeText.postDelayed(positionUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The content view must be set before any findViewById below, or every control lookup
		// returns null.
		super.onCreate(savedInstanceState);

		// Set the default layout
		setContentView(R.layout.audio_list);

		// Get the media controller
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		// The controls stub may be absent from the layout; without it the buttons below stay null
		// and are skipped.
		if (stub != null)
		{
			// Initialize the controls
			stub.setLayoutResource(R.layout.radio_controls);
			// With View.NO_ID the inflated controls keep the id given in their own layout.
			stub.setInflatedId(View.NO_ID);
			// If inflation gives no view, the stub is hidden so it takes no space.
			View v = stub.inflate();
			if (v == null)
			{
				stub.setVisibility(View.GONE);
			}
			else
			{
				TextView t = (TextView)v.findViewById(R.id.track_title);
				if (t != null)
				{
					try
					{
						// If the colour string is rejected, the title keeps its default colour
						// from the layout.
						t.setTextColor(ColorParser.parse("#bebebe"));
					}
					catch (IllegalArgumentException e)
					{
						// Use default
					}
				}
			}
		}

		// Hook up the playback controls
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			// Each button found is wired to onClick; any button missing from the layout is left
			// unwired.
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null)
		{
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		if (themeId == -1)
		{
			themeId = ActionBarHelper.getThemeId(this);
		}
		// The action bar is set up with the theme resolved above; with no action bar both steps
		// are skipped.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			ActionBarHelper.setupActionBar(actionBar, false,
				actionBarHelper.resolve(Radio127953.this, "list"));

			ActionBarHelper.applyTheme(this, actionBar, themeId);
		}

		// Get the list view for this activity
		ListView list = getListView();

		// Register the lists elements so we can go directly to the context menu
		registerForContextMenu(list);

		// Dialog state is restored first because the playlist load below picks its maximum age
		// from showingTrackInfo and pendingItem.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The saved title is shown at once, before any service connection can supply a newer
			// one.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Any saved state, even from a rotation, counts as a restart and suppresses the automatic
		// play of track 0.
		isFreshStart = savedInstanceState == null;

		// When the manager is idle this instance decides how to get a playlist; when it is busy
		// loading or expanding, its broadcast will deliver the playlist later.
		if (!Radio127953_PlaylistManager.isLoadingOrExpanding(this))
		{
			// The playlist is expandable only when the resource arrays say so; an expandable
			// playlist keeps the refresh menu item.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio127953_track_types, R.array.Radio127953_track_files);
			if (playlistExpandable)
			{
				refreshPending = true;
				// Accept a saved playlist of any age while track info is being restored
				loadPlaylist(!showingTrackInfo && !(pendingItem != null) ? 86400000L : 0L);
			}
			else
			{
				// A non-expandable playlist is built at once from the four resource arrays, so the
				// list can be filled without waiting for the manager.
				playlist = new PlaylistBuilder(this)
						.setName("Radio127953/radio_playlist_510201_378700_127953")
						.loadFromResources(this,
								R.array.Radio127953_track_files,
								R.array.Radio127953_track_titles,
								R.array.Radio127953_track_descriptions,
								R.array.Radio127953_track_types)
						.setAdvanceMode(AdvanceMode.AUTOMATIC)
						.setShuffleMode(getPlaylistMode())
						.setRepeatMode(RepeatMode.OFF)
						.setOwner(getClass().getName())
						.build();

				refreshList(list);
			}
		}
		else
		{
			// While the manager is busy, the restored flags are kept; only a fresh start
			// recomputes them from resources.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio127953_track_types, R.array.Radio127953_track_files);
				refreshPending = playlistExpandable;
			}

			// If an expand is running, the spinner is requested; before the menu exists
			// showProgress only records it in progressPending.
			if (Radio127953_PlaylistManager.isExpanding(this))
			{
				showProgress();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityTracker.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
		ActivityHelper.init(this);

		// The display can be null; the rotation then stays -1.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}
	}

	@Override
	protected void onStart()
	{
		// Runs before onResume on every visible start; it binds the service and registers the
		// three receivers that onStop releases.
		super.onStart();
		ActivityTracker.onStart(this);

		ActionBarHelper.refreshTheme(getSupportActionBar(), themeId);

		streamType = PodcastPreferences.getDefaultPlayMode(this);

		// Binds only when not bound and no bind is pending, so repeated starts create one
		// connection.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			// The same intent names a start action and is used for binding; BIND_AUTO_CREATE
			// creates the service if it is not running.
			Intent intent = new Intent("com.BrideFen.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.BrideFen.extra.PLAYER_TYPE", 3);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			// Receivers are created only when the field is null; onStop nulls each field, so every
			// start registers a fresh set.
			IntentFilter intentFilter = new IntentFilter("com.BrideFen.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.BrideFen.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.BrideFen.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.BrideFen.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.BrideFen.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.BrideFen.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.BrideFen.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.BrideFen.Radio127953.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.BrideFen.Radio127953.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.BrideFen.Radio127953.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.BrideFen.Radio127953.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.BrideFen.Radio127953.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Updates nothing until the service is bound and playing this playlist; the connection
		// callback refreshes again later.
		refreshPlaybackUi();
	}

	@Override
	protected void onRestart()
	{
		// Returning from stopped, the activity picks up a manager result that may have finished
		// while its receivers were unregistered.
		super.onRestart();

		if (playlistExpandable)
		{
			ActivityTracker.onRestart();

			// EXPANDED starts a new expand, SAVED reloads the saved file with the 24-hour limit,
			// and other statuses change nothing.
			PlaylistStatus status = Radio127953_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Applied once and cleared, so later resumes keep the list where the user left it.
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

		// Writes the list scroll position so refreshList can restore it the next time the list is
		// filled.
		savePlaybackPosition();

		retainingConfig = false;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// The playlist is saved only when the manager is not already saving or expanding.
		if (playlistExpandable && !Radio127953_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		// If a cache state sync task is running, stop it
		if (cacheTask != null)
		{
			// Cancelling interrupts the sync task's thread; its loop also stops at the next item
			// because it checks isCancelled.
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// If we are bound to the audio service, unbind from it
		if (serviceBound)
		{
			// Unbinding resets both flags so the next onStart binds again.
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		// Each receiver registered in onStart is unregistered and its field nulled so the next
		// onStart registers it again; unregistering a receiver that is not registered throws
		// IllegalArgumentException.
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropping the cached views makes the setters look them up again, and a null titleText
		// makes the next refresh reload the title from the service.
		titleText = null;
		progressBar = null;
		hideProgress();

		ActivityTracker.onStop(this);
	}

	@Override
	protected void onDestroy()
	{
		// Pending work is cancelled so no lookup callback tries to show a dialog on a destroyed
		// activity.
		ActivityTracker.onDestroy(this);
		super.onDestroy();

		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingItem = null;

		audioService = null;

		// Clears the album art drawables and drops the view reference.
		if (albumArt != null)
		{
			albumArt.setImageDrawable(null);
			albumArt.setBackgroundDrawable(null);
			albumArt = null;
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		// Marks that a configuration change is in progress; onPause resets the flag.
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The list state is stored both in the field and in the bundle.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);

		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The dialog's scroll offset is captured only while it is open; otherwise the last known
		// value is saved.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollViewVar = trackInfoView.findViewById(R.id.scrollview);
			if (scrollViewVar != null)
			{
				trackInfoScrollY = scrollViewVar.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// These keys must match the ones read back in onCreate.
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshPending);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState)
	{
		super.onRestoreInstanceState(inState);

		// Held until onResume, after the list has an adapter to restore into.
		listState = inState.getParcelable("listState");
	}

	/**
	 * Builds an empty playlist with this playlist's name and modes, parks it in the manager, and
	 * asks the manager service to fill it from the resource arrays, save it to the JSON file and
	 * reply with PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.BrideFen.Radio127953.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Radio127953_PlaylistManager.class);

		// The playlist is built without tracks; the manager fills it from the resource ids passed
		// in the extras below.
		Playlist playlist = new PlaylistBuilder(this)
				.setName("Radio127953/radio_playlist_510201_378700_127953")
				.setAdvanceMode(AdvanceMode.AUTOMATIC)
				.setShuffleMode(getPlaylistMode())
				.setRepeatMode(RepeatMode.OFF)
				.setOwner(getClass().getName())
				.build();

		// If the builder returns null, the user gets a toast and the list keeps the current
		// playlist.
		if (playlist != null)
		{
			Radio127953_PlaylistManager.setCurrentPlaylist(playlist);

			intent.putExtra("com.BrideFen.PlaylistManager.extra.FILES_RES_ID", R.array.Radio127953_track_files);
			intent.putExtra("com.BrideFen.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio127953_track_titles);
			intent.putExtra("com.BrideFen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio127953_track_descriptions);
			intent.putExtra("com.BrideFen.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio127953_track_types);
			intent.putExtra("com.BrideFen.PlaylistManager.extra.FILENAME", "Radio127953_playlist.json");
			intent.putExtra("com.BrideFen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

			// The spinner is cleared later by hideProgress when the expand or error broadcast
			// arrives, or in onStop.
			startService(intent);

			showProgress();
		}
		else
		{
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();

			refreshList(getListView());
		}
	}

	/* Refresh the list to set the current playlist. */
	private void refreshList(ListView list)
	{
		// The adapter is created on the first call and reused afterwards, only swapping its
		// playlist, so the list keeps its state across refreshes.
		if (list != null)
		{
			// Get the list adapter
			if (getListAdapter() == null)
			{
				PlaylistAdapter newAdapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio127953);
				setListAdapter(newAdapter);
			}
			else
			{
				PlaylistAdapter newAdapter = (PlaylistAdapter)getListAdapter();
				if (newAdapter != null)
				{
					newAdapter.setPlaylist(playlist);
				}
			}

			// These are the activity-private preferences written by savePlaybackPosition, so the
			// scroll position survives restarts; 0 and 0 put a new list at its top.
			SharedPreferences editor = getPreferences(Context.MODE_PRIVATE);
			if (editor != null)
			{
				int index = editor.getInt("listIndex", 0);
				int top = editor.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}

			// Same auto-play rule as onServiceConnected; whichever call first has both a playlist
			// and a bound service applies it, and the cleared flag stops the other.
			if (isFreshStart && playlist != null && audioService != null)
			{
				// Starts track 0 if the service is stopped, or is paused on a different playlist.
				boolean playlistMatches = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playlistMatches)
				{
					playTrack(0);
				}
				isFreshStart = false;
			}
		}
	}

	/* Carry the service's current track over to a newly loaded playlist and hand it to the service. */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Does nothing without a bound service or a new playlist; if the service holds no
		// playlist, the new one is simply handed over.
		if (audioService != null && newPlaylist != null)
		{
			// Get the current playlist from the audio service
			Playlist apl = audioService.getPlaylist();
			if (apl != null)
			{
				// Reset it since the playlist may have changed
				Playlist.reset();

				// If the list of tracks changed, update the current track index
				if (!apl.isEqualTo(playlist))
				{
					// Leave the service alone if it is not playing this playlist
					if (!apl.matches(newPlaylist))
					{
						// The service is playing something else, so it keeps its own playlist and
						// nothing is handed over.
						return;
					}

					// Get the current track index
					int currentIndex = apl.getCurrentIndex();
					// The service's own index is trusted only when it points at the item the
					// service reports as current; otherwise the current item is searched in the
					// new playlist, first as an item and then by uri.
					if (currentIndex == -1 || !AudioItem.areSame(apl.getItem(currentIndex), audioService.getCurrentItem()))
					{
						// Get the current item in the current list
						AudioItem currentItem = audioService.getCurrentItem();

						// If there was a current item, attempt to get the new index from the playlist that was loaded
						if (currentItem != null)
						{
							// First try to match by item position
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1)
							{
								// Now try to match by item uri
								currentIndex = newPlaylist.indexOfUri(currentItem.getUri());
							}
						}
						else
						{
							currentIndex = -1;
						}
					}
					// A miss leaves -1, which is not a valid index, so the new playlist keeps its
					// own current position. For example, with the current item found at 5, index 5
					// becomes current.
					if (newPlaylist.isValidIndex(currentIndex))
					{
						// Make the same track index current in the list that was loaded
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}

				// Update the state of things
				newPlaylist.setState(audioService.getState());
			}

			// Update the audio service with the new playlist information
			audioService.setPlaylist(newPlaylist);
			audioService.refreshPlaylist();
		}
	}

	/**
	 * Marks the track current in our playlist, hands the playlist to the service and sends a play
	 * intent carrying TRACK_INDEX; the list adapter must already be set, since the item is read
	 * from it.
	 */
	private void playTrack(int track)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(track);
		}

		// Rows map one to one onto playlist indexes here, so the adapter item at track is the
		// playlist item; a null item sends nothing.
		AudioItem item = (AudioItem)getListAdapter().getItem(track);
		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.refreshPlaylist();
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.BrideFen.extra.TRACK_INDEX", track);
				startService(intent);
				// Clearing the cached title makes the following refreshPlaybackUi reload the
				// now-playing text for the new track.
				titleText = null;
				// If the connection was lost, the play intent is also used to bind; the UI then
				// refreshes in the connection callback.
				if (!serviceBound)
				{
					bindRequested = true;
					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					refreshPlaybackUi();
				}
			}
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		// Row positions are shifted by playlistOffset; a negative result is ignored, but the base
		// class still handles the click.
		int index = playlistOffset + position;
		if (index >= 0)
		{
			playTrack(index);
		}

		// Call the parent for normal processing
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Applies the mode to the service and our playlist and stores it under REPEAT_MODE, which the
	 * repeat button reads to choose the next mode in its cycle.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String status)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.setRepeatMode(repeatMode);
		}

		// Save the repeat mode setting
		SharedPreferences editor = getSharedPreferences("com.BrideFen.AudioActivity", MODE_PRIVATE);
		// commit writes synchronously, so the stored mode is current before the toast shows.
		if (editor != null)
		{
			SharedPreferences.Editor edit = editor.edit();
			if (edit != null)
			{
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}

		if (status != null && status.length() > 0)
		{
			showToast(status);
		}
	}

	/**
	 * Applies the mode to our playlist and to the service's playlist, which may be the same
	 * object, and stores it under PLAYLIST_MODE for getPlaylistMode.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String status)
	{
		if (playlist != null)
		{
			playlist.setShuffleMode(shuffleMode);
		}

		// Without a bound service only our playlist changes; the service picks the mode up when it
		// next receives this playlist.
		Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioServicePlaylist != null)
		{
			audioServicePlaylist.setShuffleMode(shuffleMode);
		}

		// Save the playlist mode setting
		SharedPreferences editor = getSharedPreferences("com.BrideFen.AudioActivity", MODE_PRIVATE);
		if (editor != null)
		{
			SharedPreferences.Editor edit = editor.edit();
			if (edit != null)
			{
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				edit.commit();
			}
		}

		if (status != null && status.length() > 0)
		{
			showToast(status);
		}
	}

	/**
	 * The stored preference wins; without one it falls back to our playlist's mode, then the
	 * service's, then SEQUENTIAL.
	 */
	private ShuffleMode getPlaylistMode()
	{
		String storedMode = getSharedPreferences("com.BrideFen.AudioActivity", MODE_PRIVATE).getString("PLAYLIST_MODE", null);
		// valueOf throws if the stored text is not a ShuffleMode constant name.
		ShuffleMode playlistMode = storedMode != null ? ShuffleMode.valueOf(storedMode) : null;

		if (playlistMode == null)
		{
			if (playlist != null)
			{
				playlistMode = playlist.getShuffleMode();
			}
			else if (audioService != null)
			{
				playlistMode = audioService.getShuffleMode();
			}
			else
			{
				playlistMode = ShuffleMode.SEQUENTIAL;
			}
		}

		return playlistMode;
	}

	private void savePlaybackPosition()
	{
		// Save list state
		int index = getListView().getFirstVisiblePosition();
		// The first visible row and its top offset in pixels are saved together; for example, row
		// 12 scrolled 30 pixels above the top is stored as 12 and -30, which setSelectionFromTop
		// restores exactly.
		View v = getListView().getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();

		// Save the list and current playlist state
		SharedPreferences editor = getPreferences(Context.MODE_PRIVATE);
		if (editor != null)
		{
			SharedPreferences.Editor edit = editor.edit();
			if (edit != null)
			{
				edit.putInt("listIndex", index);
				edit.putInt("listTop", top);

				// Playlist state and current index are stored only when a playlist exists.
				if (playlist != null)
				{
					edit.putString("playerState", playlist.getState().name());
					edit.putInt("currentTrack", playlist.getCurrentIndex());
				}

				edit.commit();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate our menu which can gather user input for switching views
		MenuInflater inflater = getSupportMenuInflater();
		// This menu is inflated first so the share item can be configured or removed before the
		// shared default items are added.
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// With the provider disabled the share item is removed entirely rather than hidden.
		if (shareProviderEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				ShareActionProvider shareActionProvider = (ShareActionProvider)shareItem.getActionProvider();
				if (shareActionProvider != null)
				{
					shareActionProvider.setShareHistoryFileName("share_history.xml");

					Intent intent = createShareIntent();
					shareActionProvider.setShareIntent(intent);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		inflater.inflate(R.menu.default_options_menu, menu);
		// refreshMenuItem must be assigned before showProgress runs, or showProgress would only
		// set progressPending again and no spinner would appear.
		if (refreshPending)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending)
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

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Items this switch does not mark handled go on to ActionBarHelper and then to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.stop:
			{
				// Tell the service to stop playing the stream
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			// The list position is saved first so the refreshed list reopens at the same place.
			case R.id.refresh:
			{
				// Save the current playlist settings
				savePlaybackPosition();

				// Retrieve the playlist
				expandPlaylist();

				handled = true;
				break;
			}
			case R.id.share:
			{
				Intent intent = createShareIntent();
				startActivity(intent);

				handled = true;
				break;
			}
			// The shuffle items change the mode without marking the event handled, so
			// ActionBarHelper and the base class still see it.
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.goto_current_track:
			{
				// isPlayingPlaylist ensures audioService is not null before it is used here;
				// otherwise, or with an invalid index, a toast reports no current track.
				if (isPlayingPlaylist() && playlist.isValidIndex(audioService.getPlaylist().getCurrentIndex()))
				{
					getListView().setSelection(audioService.getPlaylist().getCurrentIndex() - playlistOffset);
					handled = true;
					break;
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
		}
		// Returns true if this method, the helper or the base class consumed the item.
		if (handled || ActionBarHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item))
		{
			return true;
		}

		return false;
	}

	/**
	 * True only with a bound service, our own playlist and a match between them; most
	 * service-dependent UI paths depend on this check.
	 */
	private boolean isPlayingPlaylist()
	{
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, android.view.View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		// Always call the base method to get default menu items
		super.onCreateContextMenu(menu, v, menuInfo);

		// The menu info comes from a list registered in onCreate, so it is an
		// AdapterContextMenuInfo carrying the row position.
		AdapterView.AdapterContextMenuInfo aMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
		int index = playlistOffset + aMenuInfo.position;
		// Entries are added only for a row that maps to a valid playlist index.
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.getTitle());
				// Each entry uses its group id as the action and the row position as its item id,
				// which onContextItemSelected combines with playlistOffset to find the track.
				menu.add(6 /*groupId*/, aMenuInfo.position /*itemId*/, 0 /*order*/, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry needs a device with phone service as well as the feature flag.
			if (ringtoneEnabled && hasPhoneService())
			{
				menu.add(1 /*groupId*/, aMenuInfo.position /*itemId*/, 0 /*order*/, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add(2 /*groupId*/, aMenuInfo.position /*itemId*/, 0 /*order*/, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(3 /*groupId*/, aMenuInfo.position /*itemId*/, 0 /*order*/, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(4 /*groupId*/, aMenuInfo.position /*itemId*/, 0 /*order*/, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem)
	{
		// The item id is the row position set when the menu was built; -1 is passed to the base
		// class.
		final int position = menuItem.getItemId();
		if (position != -1)
		{
			int index = playlistOffset + position;

			// Groups 1, 2 and 3 map to sound types 1, 2 and 4, the values ringtoneTypeName
			// accepts.
			switch (menuItem.getGroupId())
			{
				case 1:
				{
					if (ringtoneEnabled)
					{
						setAsSound(index, 1);
					}
					break;
				}
				case 2:
				{
					if (notificationEnabled)
					{
						setAsSound(index, 2);
					}
					break;
				}
				case 3:
				{
					if (alarmEnabled)
					{
						setAsSound(index, 4);
					}
					break;
				}
				case 4:
				{
					if (shareEnabled)
					{
						// The share intent is built only for an existing item; every failure path
						// shows a toast and starts no activity.
						Intent intent = null;
						if (playlist != null)
						{
							AudioItem item = playlist.getItem(index);
							if (item != null)
							{
								String text = this.buildNowPlayingText(item);
								if (text.length() == 0)
								{
									text = getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, themeId));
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
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null)
						{
							startActivity(intent);
						}
					}
					break;
				}
				case 6:
				{
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(index);
						if (item != null)
						{
							item.getSource().isLiveStream();
							// pendingItem must be set before showDialog, because onPrepareDialog
							// reads it to choose which lookup to run.
							pendingItem = item;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				}
				case 11:
				{
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(index);
						// Downloads are requested only for downloadable items that are not live
						// streams.
						if (item != null && item.isDownloadable() && !item.getSource().isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.downloadFile(item.getUri(), false, true);
							}
							else
							{
								// Without a bound cache service, the same request goes out as an
								// intent whose AUTOPLAY extra matches the third argument used
								// above.
								Intent intent = new Intent("com.BrideFen.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.BrideFen.extra.FROM_URI", item.getUri());
								intent.putExtra("com.BrideFen.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
					break;
				}
				case 12:
				{
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(index);
						if (item != null && item.isDownloadable() && !item.getSource().isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.downloadFile(item.getUri(), false, false);
							}
							else
							{
								Intent intent = new Intent("com.BrideFen.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.BrideFen.extra.FROM_URI", item.getUri());
								intent.putExtra("com.BrideFen.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				}
				case 13:
				{
					// Cancelling a download needs the bound cache service; without it nothing
					// happens.
					if (playlist != null && cacheService != null)
					{
						AudioItem item = playlist.getItem(index);
						if (item != null)
						{
							cacheService.cancelDownload(item.getUri());
						}
					}
					break;
				}
				// Groups 14 and 15 both play the selected track.
				case 14:
				{
					// Play the selected track
					playTrack(index);
					break;
				}
				case 15:
				{
					// Play the selected track
					playTrack(index);
					break;
				}
				case 16:
				{
					// Pause and stop are sent only when the service plays our playlist and the
					// chosen row is its current track.
					if (audioService != null && playlist != null)
					{
						boolean status = playlist.matches(audioService.getPlaylist());
						if (status)
						{
							status = playlist.isCurrentIndex(index);
						}
						if (status)
						{
							// Pause playback
							audioService.refreshPlaylist();
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				case 17:
				{
					if (audioService != null && playlist != null)
					{
						boolean status = playlist.matches(audioService.getPlaylist());
						if (status)
						{
							status = playlist.isCurrentIndex(index);
						}
						if (status)
						{
							// Stop playback
							audioService.refreshPlaylist();
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				case 18:
				{
					if (audioService != null && playlist != null)
					{
						// validIndex records whether anything was reset, so the list redraws only
						// after a change.
						boolean validIndex = false;
						boolean status = playlist.matches(audioService.getPlaylist());
						if (status)
						{
							status = playlist.isCurrentIndex(index);
						}
						// For the current track the service position is reset as well as its cache
						// progress; other tracks only have their cache progress set to zero.
						if (status)
						{
							validIndex = true;
							// Stop playback in case the track is currently playing
							audioService.refreshPlaylist();
							audioService.setAutoPlay(false);
							// Clear the selected track
							audioService.resetPosition();
							// Set the percent downloaded for the selected track to zero percent
							if (cacheService != null)
							{
								cacheService.setProgress(playlist.getTrackUri(index), 0);
							}
						}
						else if (cacheService != null)
						{
							// Set the percent downloaded for the selected track to zero percent
							cacheService.setProgress(playlist.getTrackUri(index), 0);
							validIndex = true;
						}

						if (validIndex)
						{
							// Update the list
							Adapter adapter = getListAdapter();
							BaseAdapter newAdapter = (BaseAdapter)adapter;
							if (newAdapter != null)
							{
								newAdapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case 19:
				{
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(index);
						if (item != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteCachedFile(item.getUri());
							}
							else
							{
								Intent intent = new Intent("com.BrideFen.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.BrideFen.extra.FROM_URI", item.getUri());
								startService(intent);
							}
						}
					}
					break;
				}
				default:
				{
					return super.onContextItemSelected(menuItem);
				}
			}
		}
		else
		{
			return super.onContextItemSelected(menuItem);
		}

		// Every group handled by the switch consumes the event.
		return true;
	}

	/**
	 * Builds each managed dialog once; showDialog reuses it until removeDialog discards it.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			case DIALOG_ALERT:
			{
				dialog = DialogFactory.create(this);
				break;
			}
			case DIALOG_TRACK_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll offset.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								// Both OK and cancel clear the flag, so a later recreation does
								// not fill the dialog again.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();

				break;
			}
			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling stops the lookup and removes the dialog so the next request
						// builds a fresh one; if no task is running, nothing is cleared.
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});

				break;
			}
			default:
			{
				dialog = super.onCreateDialog(id);
			}
		}
		return dialog;
	}

	/**
	 * Fills the info dialog from the cached strings, or starts the lookup that produces them for
	 * the progress dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO)
		{
			// Only an open dialog with its view inflated is filled.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleTextLocal = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleTextLocal != null)
				{
					// A missing or empty title shows the no-title string instead.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						titleTextLocal.setText(trackInfoTitle);
					}
					else
					{
						titleTextLocal.setText(getString(R.string.track_has_no_title));
					}
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View view = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextLocal = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Each section hides its heading, divider and text together when its value is
				// empty, and shows all three when the value is set; album, year, stream info and
				// description repeat this pattern.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (view != null)
					{
						view.setVisibility(View.VISIBLE);
					}
					if (artistTextLocal != null)
					{
						artistTextLocal.setText(trackInfoArtist);
						artistTextLocal.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (view != null)
					{
						view.setVisibility(View.GONE);
					}
					if (artistTextLocal != null)
					{
						artistTextLocal.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				view = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextLocal = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (view != null)
					{
						view.setVisibility(View.VISIBLE);
					}
					if (albumTextLocal != null)
					{
						albumTextLocal.setText(trackInfoAlbum);
						albumTextLocal.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (view != null)
					{
						view.setVisibility(View.GONE);
					}
					if (albumTextLocal != null)
					{
						albumTextLocal.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				view = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextLocal = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (view != null)
					{
						view.setVisibility(View.VISIBLE);
					}
					if (yearTextLocal != null)
					{
						yearTextLocal.setText(trackInfoYear);
						yearTextLocal.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (view != null)
					{
						view.setVisibility(View.GONE);
					}
					if (yearTextLocal != null)
					{
						yearTextLocal.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				view = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextLocal = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (view != null)
					{
						view.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextLocal != null)
					{
						shoutcastTextLocal.setText(trackInfoShoutcast);
						shoutcastTextLocal.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (view != null)
					{
						view.setVisibility(View.GONE);
					}
					if (shoutcastTextLocal != null)
					{
						shoutcastTextLocal.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				view = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextLocal = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (view != null)
					{
						view.setVisibility(View.VISIBLE);
					}
					if (descriptionTextLocal != null)
					{
						descriptionTextLocal.setText(trackInfoDescription);
						descriptionTextLocal.setVisibility(View.VISIBLE);

						// The saved scroll offset is restored only when a description is shown, so
						// the dialog reopens where it was before the activity was recreated.
						final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null)
						{
							// Note: Need to post scroll amount, otherwise it does nothing
							scroll.post(new Runnable()
							{
								public void run()
								{
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (view != null)
					{
						view.setVisibility(View.GONE);
					}
					if (descriptionTextLocal != null)
					{
						descriptionTextLocal.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			// Live streams use ShoutcastInfoTask on the uri, assets are read through a file
			// descriptor, and other items use RemoteTrackInfoTask; each callback removes the
			// progress dialog, fills the track-info fields and shows the info dialog.
			final AudioItem item = pendingItem;
			if (item != null)
			{
				if (item.getSource().isLiveStream())
				{
					pendingItem = item;
					ShoutcastInfoTask.LocalTrackInfoCallback callback1 = new ShoutcastInfoTask.LocalTrackInfoCallback()
					{
						@Override
						public void onResult(ShoutcastInfo shoutcastInfo)
						{
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							pendingItem = null;
							// Both a null result and the shared empty instance count as no stream
							// info.
							if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty())
							{
								String newline = System.getProperty("line.separator");

								if (shoutcastInfo.getSongTitle().length() > 0)
								{
									// A song title is appended after a blank line, as in
									// "Station", newline, newline, "Song".
									trackInfoTitle = item.getTitle() + newline + newline + shoutcastInfo.getSongTitle();
								}
								else
								{
									trackInfoTitle = item.getTitle();
								}

								// A non-zero status reads as online; the listener counts and
								// bitrate follow, one per line.
								String status = shoutcastInfo.getStatus() != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
								status += newline;
								status += getString(R.string.metadata_current_listeners, shoutcastInfo.getCurrentListeners(), shoutcastInfo.getUniqueListeners());
								status += newline;
								status += getString(R.string.metadata_peak_listeners, shoutcastInfo.getPeakListeners());
								status += newline;
								status += getString(R.string.metadata_max_listeners, shoutcastInfo.getMaxListeners());
								status += newline;
								status += getString(R.string.metadata_bitrate, shoutcastInfo.getBitrate());

								trackInfoShoutcast = status;
							}
							else
							{
								trackInfoTitle = item.getTitle();
								trackInfoShoutcast = "";
							}
							// Stream lookups never supply artist, album or year, so those sections
							// are hidden.
							trackInfoArtist = "";
							trackInfoAlbum = "";
							trackInfoYear = "";
							trackInfoDescription = item.getDescription();
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							infoTask = null;
							showDialog(DIALOG_TRACK_INFO);
						}
					};
					// The task is stored before it runs, so cancelling the progress dialog can
					// stop it.
					ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(callback1);
					infoTask = shoutcastTask;
					shoutcastTask.execute(item.getUri());
				}
				else
				{
					pendingItem = item;
					MetadataListener callback2 = new MetadataListener()
					{
						@Override
						public void onMetadata(TrackMetadata data)
						{
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							pendingItem = null;
							// Update the meta data
							trackInfoTitle = item.getTitle();
							if (data != null)
							{
								trackInfoArtist = data.getArtist();
								trackInfoAlbum = data.getAlbum();
								trackInfoYear = data.getYear();
							}
							else
							{
								trackInfoArtist = "";
								trackInfoAlbum = "";
								trackInfoYear = "";
							}
							trackInfoShoutcast = "";
							trackInfoDescription = item.getDescription();
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							infoTask = null;
							showDialog(DIALOG_TRACK_INFO);
						}
					};

					// Asset items are read from the app's assets through a file descriptor; other
					// items go by uri to the remote lookup.
					if (item.isAsset())
					{
						AssetTrackInfoTask taskParam = new AssetTrackInfoTask(callback2);
						infoTask = taskParam;
						try
						{
							String source2 = item.getUri();
							String folder = playlist != null ? playlist.getFolder() : null;
							String name3;
							// The asset path is the playlist folder joined to the uri; for
							// example, folder music and uri a.mp3 give music/a.mp3, and a null or
							// empty folder uses the uri alone.
							if ((folder == null) || folder.equals(""))
							{
								name3 = source2;
							}
							else
							{
								name3 = folder + "/" + source2;
							}
							// openFd throws IOException when the asset cannot be opened as a
							// descriptor, which leads to the fallback below.
							AssetFileDescriptor afd = getAssets().openFd(name3);
							taskParam.execute(afd);
						}
						catch (IOException e)
						{
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null)
							{
								// The fallback is posted so it runs after onPrepareDialog returns,
								// and it shows the info dialog with only the title and
								// description.
								handler.post(new Runnable()
								{
									public void run()
									{
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										pendingItem = null;
										infoTask = null;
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
					}
					else
					{
						RemoteTrackInfoTask infoTaskVar = new RemoteTrackInfoTask(callback2);
						infoTask = infoTaskVar;
						infoTaskVar.execute(item.getUri());
					}
				}
			}
			else
			{
				// With no pending item there is nothing to look up, so the dialog is dismissed and
				// a toast is shown.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						public void run()
						{
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							Toast.makeText(Radio127953.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	public class SetRingtoneReceiver
		extends BroadcastReceiver
	{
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

	private boolean hasPhoneService()
	{
		TelephonyManager telMan = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as having phone service; only a phone type of NONE
		// returns false.
		boolean hasService = telMan == null || telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return hasService;
	}

	/**
	 * The type must be 1, 2 or 4, which ringtoneTypeName turns into the name shown in toasts.
	 */
	private void setAsSound(int index, int type)
	{
		// External storage must be mounted, otherwise the user is told it is unavailable.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			AudioItem item = null;
			if (playlist != null)
			{
				if (playlist.isValidIndex(index))
				{
					item = playlist.getItem(index);
				}
				if (item != null)
				{
					// Live streams cannot become sounds, and a ringtone is refused on devices
					// without phone service; notification and alarm sounds are still allowed
					// there.
					if (item.getSource().isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (!hasPhoneService() && type == 1)
					{
						// A ringtone cannot be set on a device without phone service
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						// SetRingtoneService receives the item, the playlist folder and the type.
						Intent intent = new Intent(Radio127953.this, SetRingtoneService.class);
						intent.putExtra("com.BrideFen.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.BrideFen.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("com.BrideFen.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private String ringtoneTypeName(int type)
	{
		String name;
		switch (type)
		{
			case 1:
			{
				name = getString(R.string.ringtone);
				break;
			}
			case 2:
			{
				name = getString(R.string.notification_sound);
				break;
			}
			case 4:
			{
				name = getString(R.string.alarm_sound);
				break;
			}
			default:
			{
				// Any type other than 1, 2 or 4 throws.
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return name;
	}

	/**
	 * Builds a plain-text send intent describing what is playing, falling back to the app title.
	 */
	private Intent createShareIntent()
	{
		String text = "";
		// While the service is active its now-playing text is used, unless it is the no-track
		// placeholder, followed by the current item's uri when that is shareable.
		if (audioService != null && audioService.isActive())
		{
			// Invoke default send to other application intent
			String title = audioService.getNowPlayingText();
			if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
			{
				text = getString(R.string.listening_to, title);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.isUriShareable())
			{
				if (text.length() > 0)
				{
					text += " ";
				}
				text += item.getUri();
			}
		}
		else if (playlist != null)
		{
			// Without an active service, the current item of our playlist is described by
			// buildNowPlayingText; -1 means no current item.
			if (playlist.getCurrentIndex() != -1)
			{
				AudioItem item = playlist.getCurrentItem();
				text = buildNowPlayingText(item);
			}
		}
		// If neither source produced text, the message names the app instead.
		if (text.length() == 0)
		{
			text = getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, themeId));
		}

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		return intent;
	}

	/**
	 * Formats an item as its title, optional details in parentheses and an optional shareable uri,
	 * all wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			String title = item.getTitle();
			if (title != null && title.length() > 0)
			{
				text = title;
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Missing parts are left out with their commas; for example, album Kind and year
				// 1959 without an artist give "Title (Kind, 1959)".
				if (hasArtist || hasAlbum || hasYear)
				{
					text += " (";
					if (hasArtist)
					{
						text += artist;

						if (hasAlbum)
						{
							text += ", " + album;
						}
						if (hasYear)
						{
							text += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						text += album;
						if (hasYear)
						{
							text += ", " + year;
						}
					}
					else if (hasYear)
					{
						text += year;
					}
					text += ")";
				}
				// The uri is appended after a space only when the item allows it to be shared.
				if (item.isUriShareable())
				{
					if (text.length() > 0)
					{
						text += " ";
					}
					text += item.getUri();
				}
			}
			else
			{
				// Without a title the uri stands in, and a missing uri becomes empty text.
				text = item.getUri();
				if (text == null || text.length() == 0)
				{
					text = "";
				}
			}
		}
		// Even a null item returns the listening_to string, formatted with empty text.
		text = getString(R.string.listening_to, text);
		return text;
	}

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			if (id == R.id.play)
			{
				// Play hands our playlist to the service and starts our current index, or 0
				// without a playlist.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.refreshPlaylist();
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.BrideFen.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.BrideFen.extra.PLAYER_TYPE", 3);
					startService(intent);
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// Previous and next go to the service while it plays our playlist; otherwise they
				// only move our playlist's position and redraw the list, without starting
				// playback.
				if (isPlayingPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					// Move the play position to the previous track
					playlist.previous();

					// Refresh the list view so we can see the new current track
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
				// Same split as previous: the service advances its own track, or our playlist
				// advances manually.
				if (isPlayingPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					// Move the play position to the next track
					playlist.advance(AdvanceReason.MANUAL);

					// Refresh the list view so we can see the new current track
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
				// Toggles between the two modes based on the stored or derived mode, and toasts
				// the new setting.
				if (getPlaylistMode() == ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat_box)
			{
				// Toggle through the repeat modes
				RepeatMode repeatMode = RepeatMode.valueOf(getSharedPreferences("com.BrideFen.AudioActivity", MODE_PRIVATE)
						.getString("REPEAT_MODE", RepeatMode.OFF.name()));
				// The cycle reads the stored mode, defaulting to OFF, and moves OFF to ONE_TRACK
				// to ALL_TRACKS and back to OFF.
				switch (repeatMode)
				{
					case OFF:
					{
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK:
					{
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS:
					{
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
					default:
					{
						break;
					}
				}
			}
		}
	}

	/**
	 * Runs off the UI thread to reconcile each playlist item's cache entry with the files on disk
	 * and the player state, returning whether anything changed so onPostExecute redraws the list.
	 */
	final class CacheStateSyncTask
		extends AsyncTask<Object, Integer, Boolean>
	{
		/**
		 * doInBackground reads the playlist and both services through this reference.
		 */
		Radio127953 activity;

		@Override
		protected Boolean doInBackground(Object... params)
		{
			boolean update = false;
			// Needs a playlist and a bound cache service; otherwise it reports no change.
			if (activity.playlist != null && activity.cacheService != null)
			{
				// Both settings are read once, so every item in this pass uses the same values.
				final boolean keepCached = CacheSettings.isCacheEnabled();
				final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				// Synchronize the download state with the audio service state
				if (activity.audioService != null)
				{
					boolean playlistPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service plays another playlist, items are compared against an empty
					// item instead of the service's current item.
					AudioItem current = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int index = 0;
					int count = activity.playlist.size();
					// The loop checks isCancelled before each item so cancelling in onStop ends it
					// early.
					while (index < count && !isCancelled())
					{
						AudioItem item = activity.playlist.getItem(index);
						if (item != null)
						{
							String uri = item.getUri();
							boolean itemMatch = item.isSameAs(current);

							if (activity.cacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// An entry marked downloaded is unmarked when caching is off or
								// its file is missing from the cache path.
								if (cacheItem.isDownloaded())
								{
									// Make sure file exists where it should
									boolean keepFile = keepCached && activity.cacheService != null && uri != null && uri.length() > 0 && new File(activity.cacheService.getFilePath(uri)).exists();
									if (!keepFile)
									{
										activity.cacheService.setDownloaded(uri, false);
										update = true;
									}
								}

								CacheState cacheState = cacheItem.getState();
								// With auto download on, queued entries for downloadable
								// non-stream items are requested again.
								if (autoDownload && cacheState == CacheState.QUEUED)
								{
									// Make sure the file is being downloaded
									if (item.isDownloadable() && !item.getSource().isLiveStream())
									{
										activity.cacheService.downloadFile(item.getUri(), false, false);
									}
								}
								else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING)
								{
									// Make sure the file is actually playing
									if (!playlistPlaying || !itemMatch)
									{
										// An entry still marked as playing or streaming is set to
										// stopped unless it is the service's current item in our
										// playlist.
										activity.cacheService.setStatus(uri, CacheState.STOPPED);
										update = true;
									}
								}
							}

							// If we know this item is being played, make sure to update it
							if (playlistPlaying && itemMatch)
							{
								// The current item's entry takes the service state: streaming,
								// playing or paused.
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setStatus(uri, CacheState.STREAMING);
										update = true;
									}
									else
									{
										activity.cacheService.setStatus(uri, CacheState.PLAYING);
										update = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setStatus(uri, CacheState.PAUSED);
									update = true;
								}
							}
						}
						index++;
					}
				}
				else
				{
					// Without the audio service only the downloaded-file check runs.
					int index = 0;
					int count = activity.playlist.size();
					while (index < count && !isCancelled())
					{
						AudioItem item = activity.playlist.getItem(index);
						if (item != null)
						{
							String uri = item.getUri();
							if (activity.cacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.isDownloaded())
								{
									// Make sure file exists where it should
									boolean keepFile = keepCached && activity.cacheService != null && uri != null && uri.length() > 0 && new File(activity.cacheService.getFilePath(uri)).exists();
									if (!keepFile)
									{
										activity.cacheService.setDownloaded(uri, false);
										update = true;
									}
								}
							}
						}
						index++;
					}
				}
			}
			// True if any entry was changed.
			return Boolean.valueOf(update);
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			boolean update = result.booleanValue();
			// A cancelled task does not redraw; otherwise the list redraws only when an entry
			// changed.
			if (!isCancelled() && update)
			{
				BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}

	/**
	 * With the refresh item present the spinner replaces it at once; without it the request is
	 * remembered for onCreateOptionsMenu.
	 */
	private void showProgress()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		}
		else
		{
			progressPending = true;
		}
	}

	/**
	 * Clears the pending flag too, so a later menu creation does not show a stale spinner.
	 */
	private void hideProgress()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(null);
		}
		progressPending = false;
	}

	/**
	 * Refreshes the title, time, position loop and buttons only while the service plays our
	 * playlist; otherwise the controls are left as they are.
	 */
	private void refreshPlaybackUi()
	{
		if (audioService != null && isPlayingPlaylist())
		{
			if (audioService.isActive())
			{
				// Update the metadata information
				if (titleText == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				// A position of -1 shows 0:00.
				int mms = audioService.getPosition();
				if (mms != -1)
				{
					setTimeText(TimeFormatter.format(mms));
				}
				else
				{
					setTimeText("0:00");
				}

				// Starts the once-a-second position loop only while playing; the loop stops itself
				// when playback stops.
				if (audioService.isPlaying() && timeText != null)
				{
					timeText.postDelayed(positionUpdater, 1000);
				}
			}
			else
			{
				setTimeText("0:00");
			}

			updatePlayButtons(audioService.isPlaying());
		}
	}

	/**
	 * Asks the manager to load the saved JSON playlist if it is no older than the given age; the
	 * reply arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers an expand.
	 */
	private void loadPlaylist(long expireAfterMilliseconds)
	{
		Intent intent = new Intent("com.BrideFen.Radio127953.PlaylistManager.action.LOAD", null, Radio127953.this, Radio127953_PlaylistManager.class);
		intent.putExtra("com.BrideFen.PlaylistManager.extra.FILENAME", "Radio127953_playlist.json");
		intent.putExtra("com.BrideFen.PlaylistManager.extra.MAX_AGE_MILLISECS", expireAfterMilliseconds);
		startService(intent);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.BrideFen.Radio127953.PlaylistManager.action.SAVE", null, Radio127953.this, Radio127953_PlaylistManager.class);
		intent.putExtra("com.BrideFen.PlaylistManager.extra.FILENAME", "Radio127953_playlist.json");
		// The manager takes the playlist from its current-playlist slot, so it is set before the
		// save request starts.
		Radio127953_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The argument says the player is playing; pause is shown only when it is true and the service
	 * plays our playlist, and play and pause are always shown one at a time.
	 */
	private void updatePlayButtons(boolean updateRequired)
	{
		boolean showPauseButton = updateRequired;
		boolean playlistPlaying = showPauseButton;

		if (playlistPlaying)
		{
			playlistPlaying = audioService != null && isPlayingPlaylist();
			showPauseButton = playlistPlaying;
		}

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (showPauseButton)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (showPauseButton)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void showToast(String status)
	{
		// Display a toast notifying the user of our action
		if (status != null && status.length() > 0)
		{
			// The toast is created once with empty text and reused for later messages.
			if (statusToast == null)
			{
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null)
			{
				statusToast.setText(status);
				statusToast.show();
			}
		}
	}

	/**
	 * The time view is looked up on first use; if the layout has none, the text is dropped.
	 */
	private void setTimeText(String text)
	{
		if (timeText == null)
		{
			timeText = (TextView)findViewById(R.id.time_current);
		}
		if (timeText != null)
		{
			timeText.setText(text);
		}
	}

	private void setTrackTitle(String text)
	{
		// Stored before the view lookup so the text is saved and restored even when no title view
		// exists.
		statusText = text;
		if (titleText == null)
		{
			titleText = (TextView)findViewById(R.id.track_title);
		}
		if (titleText != null)
		{
			titleText.setText(text);
		}
	}
}
