/*
 * Shows a fixed radio playlist in a list and drives playback of it through a bound AudioService.
 * Data flows from either resource arrays or a Radio127998_PlaylistManager service, which loads,
 * expands and saves the playlist and reports back by broadcast. The resulting Playlist is held in
 * the playlist field and handed to the audio service, which reports state, position, title and
 * errors through broadcasts to inner receivers that update the controls and list rows. onStart
 * binds the service and registers the receivers, and onStop saves, unbinds and unregisters them.
 * Because of this pairing, every broadcast handler and every use of audioService depends on the
 * activity being between those two calls. Context and options menus add track info dialogs,
 * sharing, ringtone setting, cache actions and repeat and shuffle modes that are persisted in
 * shared preferences.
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

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * List activity that also acts as the click listener for the play, pause, stop, previous, next,
 * shuffle-indicator and repeat-indicator views, all dispatched by view id in onClick.
 */
public class Radio127998 extends SherlockListActivity implements View.OnClickListener 
{
	/*
	 * UI fields
	 */
	private TextView currentTimeView;
	private TextView titleView;
	private ImageView imageView;
	/**
	 * -1 means the theme has not been resolved yet; onCreate asks ActionBarHelper.getThemeId once,
	 * and onStart reapplies the same id through refreshTheme.
	 */
	int themeId = -1;
    /**
     * Static, so one resolver is shared by every instance of this activity; onCreate passes it the
     * key "list" when setting up the action bar.
     */
    private static ActionBarHelper.ThemeResolver menuHelper = new ActionBarHelper.ThemeResolver();
	/*
	 * Player type control
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast is kept and reused by showToast, so repeated mode toggles replace the visible text
	 * instead of queueing a new toast each time.
	 */
	private Toast statusToast = null;

	/*
	 * Playback controls
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
    private SeekBar seekBar;

    /*
     * Service connection
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects; onStop calls
     * unbindService only while this is set.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is requested and cleared in onStop, so onStart does not issue a second
     * bind while the first is still pending.
     */
    private boolean serviceBinding = false;
    private View trackInfoView;

	/*
	 * Context menu entries
	 */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share action item instead of wiring a
     * ShareActionProvider to it.
     */
    private boolean shareProviderEnabled = false;

    /**
     * Flipped on every blink tick; the tick sets the time view's visibility from the current value
     * before flipping it, so visibility alternates.
     */
    private boolean blinkVisible = false;
    /**
     * Used to post dialog changes from onPrepareDialog so they run on a later pass of the
     * activity's message loop, after the current dialog callback returns.
     */
    private final Handler handler = new Handler();

    // Toggles the visibility of the current time while playback is paused
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
    {
    	@Override
    	public final void run()
    	{
    		// currentTimeView is looked up lazily by setTimeText, so a tick can arrive before it
    		// exists; the tick then does nothing and leaves blinkVisible unchanged.
    		if (currentTimeView != null)
    		{
    			// Each stop path in the receivers calls blinkTask.stop and then forces the view
    			// VISIBLE, so the time is not left hidden on whatever phase the blink was in.
    			if (blinkVisible)
    				currentTimeView.setVisibility(View.VISIBLE);
    			else
    				currentTimeView.setVisibility(View.INVISIBLE);
    			blinkVisible = !blinkVisible;
    		}
    	}
    });

	/**
	 * Each receiver is created and registered in onStart only when its field is null, then
	 * unregistered and nulled in onStop, so every start/stop pair registers exactly once.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Background job that reconciles the cache service's records with the playlist and the audio
	 * service's state. It returns a Boolean telling whether any record changed, and onPostExecute
	 * refreshes the list only in that case. Every value it reads comes through the radio field, so
	 * that field must be set before execute is called. onStop cancels the task, and the loops
	 * check isCancelled between items.
	 */
	final class CacheRefreshTask extends AsyncTask
	{
		@Override
		protected final Object doInBackground(final Object [] params)
		{
			// Set whenever a cache record's state or downloaded flag is written, so the list is
			// redrawn only when something visible may have changed.
			boolean changed = false;
			if ((radio.playlist != null) && (radio.cacheService != null))
			{
				// When caching is disabled, fileExists below is forced false, so every record
				// marked downloaded is reset to not downloaded even if its file is still on disk.
				boolean keepExisting = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (radio.audioService != null)
				{
					// When the service is playing a different playlist, AudioItem.empty() serves
					// as the current item, and currentItem comparisons are made against that
					// placeholder.
					boolean playingPlaylist = radio.playlist.matches(radio.audioService.getPlaylist());
					AudioItem current = (playingPlaylist?
							radio.audioService.getCurrentItem():
							AudioItem.empty());
					int count = radio.playlist.size();
					// The cancellation check runs on every iteration, so cancel(true) from onStop
					// stops the scan between items rather than only after the whole playlist.
					for (int i = 0; (i < count) && !isCancelled(); i++)
					{
						AudioItem item = radio.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.getUri();
							boolean currentItem = item.isSameAs(current);
							if (radio.cacheService.hasItem(uri))
							{
								CacheItem cacheItem = radio.cacheService.getItem(uri);
								if (cacheItem.isDownloaded())
								{
									// A downloaded record is kept only if caching is enabled, the
									// uri is non-empty and a file exists at the cache service's
									// path for it; a null or empty uri counts as missing.
									boolean fileExists = ((keepExisting) && (radio.cacheService != null) && (uri != null) && (uri.length() > 0) && (new File(radio.cacheService.getFilePath(uri))).exists());
									if (!fileExists)
									{
										radio.cacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
								CacheItem.CacheState itemState = cacheItem.getState();
								// Queued items start downloading in the background only when
								// auto-download is on; non-downloadable items and live streams
								// stay queued.
								if (autoDownload && (itemState == CacheItem.CacheState.QUEUED))
								{
									if (item.isDownloadable() && !item.getSource().isLiveStream())
										radio.cacheService.downloadFile(item.getUri(), false, false);
								}
								else if ((itemState == CacheItem.CacheState.PLAYING) || (itemState == CacheItem.CacheState.STREAMING))
								{
									// Clears stale playback marks: for example, if track 2 was
									// marked PLAYING and the service has moved on to track 3,
									// track 2 becomes STOPPED here and track 3 is marked just
									// below.
									if (!playingPlaylist || !currentItem)
									{
										radio.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// Copies the service state onto its current item: streaming gives
							// STREAMING, local playback gives PLAYING and paused gives PAUSED. A
							// stopped service writes nothing here.
							if (playingPlaylist && currentItem)
							{
								if (radio.audioService.isPlaying())
								{
									if (radio.audioService.isStreaming())
									{
										radio.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else
									{
										radio.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (radio.audioService.isPaused())
								{
									radio.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound audio service, only the downloaded flags are reconciled,
					// because no item can be known to be playing.
					int count = radio.playlist.size();
					for (int i = 0; (i < count) && !isCancelled(); i++)
					{
						AudioItem item = radio.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.getUri();
							if (radio.cacheService.hasItem(uri))
							{
								CacheItem cacheItem = radio.cacheService.getItem(uri);
								if (cacheItem.isDownloaded())
								{
									boolean fileExists = ((keepExisting) && (radio.cacheService != null) && (uri != null) && (uri.length() > 0) && (new File(radio.cacheService.getFilePath(uri))).exists());
									if (!fileExists)
									{
										radio.cacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			// AsyncTask is used raw here, so the flag is boxed as an Object and cast back to
			// Boolean in onPostExecute.
			return new Boolean(changed);
		}

		@Override
		final protected void onCancelled()
		{
		}

		@Override
		final protected void onPostExecute(final Object result)
		{
			Boolean changed = (Boolean) result;
			// A task cancelled after finishing its background work still reaches here, and the
			// check stops it from touching the adapter.
			if (!isCancelled() && changed)
			{
				BaseAdapter adapter =  (BaseAdapter) radio.getListAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		/**
		 * Back reference to the activity whose playlist, services and adapter the task reads and
		 * updates.
		 */
		Radio127998 radio;
	}
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
		Radio127998 radio;
	}
	/**
	 * cacheBound and cacheService are set in cacheConnection.onServiceConnected; context menu
	 * cache actions fall back to starting AudioCacheService with an intent while cacheService is
	 * null.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private CacheRefreshTask cacheRefreshTask;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheSession pendingRequest;
    /**
     * Turns AudioService broadcasts into UI updates. Every action is ignored unless the service is
     * playing this activity's playlist, so broadcasts about another playlist leave these controls
     * alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver 
    { 
		@Override 
        public void onReceive(Context context, Intent intent) 
        { 
			String action = intent.getAction();
			// isPlayingPlaylist needs both a bound service and a loaded playlist, so broadcasts
			// arriving before onServiceConnected are dropped.
			if (isPlayingPlaylist())
			{
				if ("com.BrideFen.broadcast.STATE_CHANGED".equals(action))
				{
					String state = intent.getStringExtra("com.BrideFen.extra.STATE");
					intent.getIntExtra("com.BrideFen.extra.PLAYER_TYPE", 0);
					// The STATE extra must hold the exact name of a PlaybackState constant;
					// Enum.valueOf throws on an unknown name and on a missing extra.
					switch (AudioService.PlaybackState.valueOf(state))
					{
						// Preparing shows the pause button, stops any blink, and resets the seek
						// bar and time to 0:00 before playback begins.
						case Preparing:	if (audioService != null)
											setTrackTitle(audioService.getNowPlayingText());
										updatePlayButtons(true);
										if ((blinkTask != null) && (currentTimeView != null))
										{
											blinkTask.stop();
											currentTimeView.setVisibility(View.VISIBLE);
										}
										if (seekBar != null)
											seekBar.setProgress(0);
										setTimeText("0:00");
										break;
						// onStop nulls seekBar, so it is looked up again here before the reset to
						// 0.
						case Stopped:	if (seekBar == null)
											seekBar = (SeekBar) findViewById(R.id.seekbar);
										if (seekBar != null)
											seekBar.setProgress(0);
										setTimeText("0:00");
										updatePlayButtons(false);
										if ((blinkTask != null) && (currentTimeView != null))
										{
											blinkTask.stop();
											currentTimeView.setVisibility(View.VISIBLE);
										}
										// The title is blanked only if it is not already the "no
										// track" message, so that message survives a stop.
										if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
											setTrackTitle("");
										break;
						// updatePlaybackUi also schedules progressUpdater, which keeps the seek
						// bar and time moving once per second while playing.
						case Playing:	updatePlaybackUi();
										updatePlayButtons(true);
										if ((blinkTask != null) && (currentTimeView != null))
										{
											blinkTask.stop();
											currentTimeView.setVisibility(View.VISIBLE);
										}
										break;
						// Paused shows the play button and starts blinking the elapsed time; any
						// later Preparing, Playing or Stopped broadcast stops the blink again.
						case Paused:	updatePlayButtons(false);
										if (blinkTask != null)
											blinkTask.start();
										break;
						default:		break;
					}
					// The row adapter is refreshed on every state change so the rows can reflect
					// the new playback state.
					BaseAdapter adapter =  (BaseAdapter) getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else if ("com.BrideFen.broadcast.POSITION_CHANGED".equals(action))
				{
					// The position defaults to 0 when the extra is missing; the time text is
					// updated even when no seek bar exists in the layout.
					if (seekBar != null)
					{
						int seekPosition = intent.getIntExtra("com.BrideFen.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.format(seekPosition));
					}
					else
					{
						int seekPosition = intent.getIntExtra("com.BrideFen.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(seekPosition));
					}
				}
				else if ("com.BrideFen.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.BrideFen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					// An empty or missing text becomes the "no track" message. A real text is
					// replaced by an empty one while the service is stopped, unless the title
					// already shows "no track".
					String text = intent.getStringExtra("com.BrideFen.extra.NOW_PLAYING_TEXT");
					if ((text == null) || (text.length() == 0))
						text = getString(R.string.no_track);
					else
					{
						if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped))
						{
							if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
								text = "";
						}
					}
					setTrackTitle(text);
				}
				else if ("com.BrideFen.broadcast.ERROR".equals(action))
				{
					// A missing message leaves the current title in place.
					String errorText = intent.getStringExtra("com.BrideFen.extra.ERROR_MESSAGE");
					if (errorText != null)
						setTrackTitle(errorText);
				}
			}
        } 
    } 
	/**
	 * Receives the results that SetRingtoneService reports after setAsSound; both branches leave
	 * the UI unchanged.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.BrideFen.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// no-op
			}
			else if ("com.BrideFen.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
	/**
	 * Handles results from the playlist manager service: a loaded or expanded playlist replaces
	 * the current one, a failed load triggers expansion, and expansion errors stop the refresh
	 * spinner. PLAYLIST_SAVED is in the filter but has no branch here.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.BrideFen.Radio127998.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Evaluated before the playlist field is replaced: true when the service has no
				// playlist yet or its playlist matches the one shown until now.
				boolean audioTrackCountMatches = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist)));
				// Repeat mode is reset to OFF on every load, while shuffle is restored from the
				// saved preference through getPlaybackMode.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackMode();
				// The manager passes the loaded playlist through a static getter rather than
				// through intent extras.
				Playlist loadedPlaylist = Radio127998_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;

					playlist.setRepeatMode(repeatMode);
					playlist.setShuffleMode(shuffleMode);
					syncServicePlaylist(playlist);

					updateList(getListView());
					
					// Hands the just-loaded playlist back to the manager's SAVE action; the
					// expansion branch below does not do this, because the expand request already
					// asks for a save.
					savePlaylist();

					// Repeats the hand-over that syncServicePlaylist may already have done,
					// followed by a refresh of the service's view of the playlist.
					if (audioTrackCountMatches)
					{
						audioService.setPlaylist(playlist);
						audioService.refreshPlaylist();
					}

					updatePlaybackUi();
					// Resumes the blinking time if the service was left paused on this playlist.
					if ((audioService != null) && isPlayingPlaylist())
					{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if (blinkTask != null)
								blinkTask.start();
						}
					}
				}
			}
			else if ("com.BrideFen.Radio127998.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// The saved file could not be used, so the playlist is rebuilt from the resource
				// arrays through expandPlaylist.
				expandPlaylist();
			}
			else if ("com.BrideFen.Radio127998.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as a load except for the save, followed by hiding the refresh
				// spinner, which also happens when no playlist came back.
				boolean audioTrackCountMatches = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackMode();
				Playlist loadedPlaylist = Radio127998_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;

					playlist.setRepeatMode(repeatMode);
					playlist.setShuffleMode(shuffleMode);
					syncServicePlaylist(playlist);

					updateList(getListView());

					if (audioTrackCountMatches)
					{
						audioService.setPlaylist(playlist);
						audioService.refreshPlaylist();
					}
				}
				hideProgress();
			}
			else if ("com.BrideFen.Radio127998.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// This local variable shadows the statusText field that holds the title text.
				String statusText = intent.getStringExtra("com.BrideFen.PlaylistManager.extra.STATUS");
				if (statusText != null)
				{
					// The STATUS extra must name a PlaylistStatus constant, since valueOf throws
					// on an unknown name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status)
					{
						// Only an expansion error stops the spinner; other error statuses leave it
						// running.
						case ERROR_EXPANDING: hideProgress();
											  break;
						default:			  break;
					}
				}
			}
		}
	}

	/**
	 * Hands newPlaylist to the service while keeping its place. If the service already had a
	 * playlist, the current index and playback state are carried over onto newPlaylist first. If
	 * the service's playlist differs and does not match newPlaylist at all, the method returns
	 * without handing anything over.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist prevPlaylist = audioService.getPlaylist();
			// The equality test below compares the service's playlist with the playlist field, not
			// with newPlaylist; the receivers assign the field before calling, so in practice both
			// are the same object.
			if (prevPlaylist != null)
			{
				Playlist.reset();
				
				// If the playlists were different, they need to be blended.
				if (!prevPlaylist.isEqualTo(playlist))
				{
					// An unrelated playlist on the service is left playing, and newPlaylist is not
					// given to it.
					if (!prevPlaylist.matches(newPlaylist))
						return;

					// The previous index is reused only if it still points at the service's
					// current item; otherwise that item is searched in newPlaylist by identity and
					// then by URI. For example, if the service plays index 4 and prev index 4
					// holds that item, newPlaylist gets index 4 when 4 is valid there.
					int selectedIndex = prevPlaylist.getCurrentIndex();
					if ((selectedIndex == -1) || !AudioItem.areSame(prevPlaylist.getItem(selectedIndex), audioService.getCurrentItem()))
					{
						// The previous index was not set, or was invalid; try to find
						// the currently playing file in the list.
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							selectedIndex = newPlaylist.indexOf(item);
							if (selectedIndex == -1)
								selectedIndex = newPlaylist.indexOfUri(item.getUri());
						}
						else
							selectedIndex = -1;
					}

					if (newPlaylist.isValidIndex(selectedIndex))
						newPlaylist.setCurrentIndex(selectedIndex);
				}
				// Copies Playing, Paused or Stopped onto the new playlist so that its rows show
				// the service's state.
				newPlaylist.setState(audioService.getState());
			}
			// Reached whenever both arguments are non-null, including when the service had no
			// playlist before.
			audioService.setPlaylist(newPlaylist);
			audioService.refreshPlaylist();
		}
	}
    
    /** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
		// Builds the UI, restores track-info and progress state from the bundle, and then decides
		// how to obtain the playlist: load the saved file, build it from resources, or wait for a
		// load or expansion that is already running.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		// The radio control bar is inflated into the stub; View.NO_ID keeps the ids from
		// radio_controls, which the findViewById calls below rely on.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.radio_controls);
			// View.NO_ID makes the inflated controls keep the id from their own
			// layout.
			controlsStub.setInflatedId(View.NO_ID);
			// If inflation gives no view, the stub is hidden so the list takes the space.
			View control = controlsStub.inflate();
			if (control == null)
				controlsStub.setVisibility(View.GONE);
			else
			{
				// This local variable shadows the titleView field. An unparsable colour is ignored
				// and the layout's own colour stays.
				TextView titleView = (TextView) control.findViewById(R.id.track_title);
				if (titleView != null)
				{
					try { titleView.setTextColor(ColorParser.parse("#bebebe")); }
					catch (IllegalArgumentException e) {}
				}
			}
		}
		// The buttons are usually still null here, so they are found in the inflated controls and
		// wired to onClick; a layout without one of them skips that button.
		if (playButton == null)
	        playButton = (ImageButton) findViewById(R.id.play);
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

		// Resolved only on the first creation of this instance.
		if (themeId == -1)
			themeId = ActionBarHelper.getThemeId(this);

		final ActionBar actionBar = getSupportActionBar();
    	if (actionBar != null)
    	{
			ActionBarHelper.setupActionBar(actionBar, false, menuHelper.resolve(this, "list"));
    		ActionBarHelper.applyTheme(this, actionBar, themeId);
    	}

		// Long presses on rows open the context menu built in onCreateContextMenu.
		ListView listView = getListView();
		registerForContextMenu(listView);
		
		// True when a track-info lookup was still pending at save time; it suppresses the one-day
		// age limit below.
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null)
		{
			// These keys mirror the ones written in onSaveInstanceState; renaming one side
			// silently drops that value after a rotation.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			getTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (getTrackInfo != null)
				gettingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			// The saved title is shown again at once, before the service reconnects and sends
			// fresh text.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// True only on a fresh start; it lets updateList or onServiceConnected start track 0 once
		// and is cleared after that.
		initialLoad = (savedInstanceState == null);
		// If the manager is idle, this activity starts the work itself; otherwise it waits for the
		// broadcasts from the running job.
		if (!Radio127998_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Expandable playlists get a refresh action in the options menu and are loaded
			// asynchronously through the manager.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio127998_track_types, R.array.Radio127998_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				
				// Load from the file first; if the saved playlist can't be loaded,
				// it is expanded instead.
				long difference = ((!showingTrackInfo && !gettingTrackInfo)? (24 * 60 * 60 * 1000) : 0); // 1 day
				// The age limit is one day (24*60*60*1000 = 86,400,000 ms), but 0 when a
				// track-info dialog is shown or being fetched.
				loadPlaylist(difference);
			}
			else
			{
				// A non-expandable playlist is built synchronously from the four resource arrays
				// and shown at once, with no manager involved.
				playlist = new Playlist.PlaylistBuilder(this)
					.setName("Radio127998/radio_playlist_510201_378700_127998")
					.loadFromResources(this, R.array.Radio127998_track_files, R.array.Radio127998_track_titles, R.array.Radio127998_track_descriptions, R.array.Radio127998_track_types)
					.setAdvanceMode(Playlist.AdvanceMode.AUTOMATIC)
					.setShuffleMode(getPlaybackMode())
					.setRepeatMode(Playlist.RepeatMode.OFF)
					.setName(getClass().getName())
					.build();
				updateList(listView);
			}
		}
		else
		{
			// After a restore, playlistExpandable and needRefreshAction come from the bundle; on a
			// fresh start they are recomputed here. The spinner is shown if an expansion is
			// running.
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio127998_track_types, R.array.Radio127998_track_files);
			if (Radio127998_PlaylistManager.isExpanding(this))
				showProgress();
		}

		// Volume keys adjust music volume while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityTracker.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));

		ActivityHelper.init(this);

		// The current display rotation is recorded; rotation stays -1 if no display is returned.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();
	}
	/**
	 * Binds the audio service, registers the three receivers and refreshes the controls.
	 * updatePlaybackUi does nothing here until the service is connected, because it requires
	 * isPlayingPlaylist.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		
		ActivityTracker.onStart(this);

		ActionBarHelper.refreshTheme(getSupportActionBar(), themeId);
    	
		// The default play mode is re-read on every start, so preference changes made elsewhere
		// apply on return.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

    	// The bind intent carries the START action and a player type extra of 3, the same value
    	// onClick sends with play.
    	if (!serviceBound && !serviceBinding)
    	{
    		serviceBinding = true;
    		Intent startIntent = new Intent("com.BrideFen.audio.action.START", null, this, AudioService.class);
    		startIntent.putExtra("com.BrideFen.extra.PLAYER_TYPE", 3);
    		bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE); 
    	}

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
		
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.BrideFen.SetRingtoneService.RINGTONE_SET"); 
			filter.addAction("com.BrideFen.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver(); 
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, filter);
		}
		
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.BrideFen.Radio127998.PlaylistManager.broadcast.PLAYLIST_LOADED"); 
			filter.addAction("com.BrideFen.Radio127998.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.BrideFen.Radio127998.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.BrideFen.Radio127998.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.BrideFen.Radio127998.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver(); 
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, filter);
		}

		// Refreshes the controls right away if the service is already bound and playing this
		// playlist.
		updatePlaybackUi();
	}
	/**
	 * Only expandable playlists are refreshed on restart: an EXPANDED status re-expands and a
	 * SAVED status reloads the file with a one-day age limit; any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			ActivityTracker.onRestart();

			// Expand the playlist again, or reload the saved one
			PlaylistStatus status = Radio127998_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(24 * 60 * 60 * 1000); // 1 day
		}
	}
    @Override
    protected void onResume()
    {
    	super.onResume();

    	// The list scroll state saved across a rotation is applied once and then dropped, so later
    	// resumes keep the user's own scroll.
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
    /**
     * Persists the scroll position and current track on every pause, so updateList can restore
     * them the next time the list is shown.
     */
    @Override
    protected void onPause()
    {
		ActivityTracker.onPause(this);
    	super.onPause();

		savePosition();
		
		// Set by onRetainNonConfigurationInstance during a configuration change and cleared on
		// each pause.
		retainingConfig = false;
    }
	@Override
    protected void onUserLeaveHint()
    {
    	if (audioService != null)
    	{
    	}
    }
    /**
     * Tears down what onStart set up: it saves the playlist, cancels the cache task, unbinds,
     * unregisters all three receivers and stops the spinner.
     */
    @Override 
    protected void onStop() 
    { 
    	super.onStop();

    	// The save is skipped while the manager is already saving or expanding, so two writes to
    	// the same file cannot overlap.
    	if (playlistExpandable && !Radio127998_PlaylistManager.isSavingOrExpanding(this))
    		savePlaylist();
    	
		if (cacheRefreshTask != null)
		{
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}
    	
		// audioService itself stays set after unbinding and is cleared only in onDestroy.
		if (serviceBound) 
		{
			unbindService(audioConnection); 
			serviceBound = false;
			serviceBinding = false;
		} 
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
    	if (playlistReceiver != null)
    	{
    		unregisterReceiver(playlistReceiver);
    		playlistReceiver = null;
    	}

		// The title view and seek bar are dropped and found again when next needed, which also
		// lets updatePlaybackUi reset the title after a restart.
		titleView = null;
		seekBar = null;

		hideProgress();
		
		ActivityTracker.onStop(this);
    }
    /**
     * Cancels any track-info lookup and drops the service reference and image drawables.
     */
    @Override 
    protected void onDestroy() 
    {
		ActivityTracker.onDestroy(this);

    	super.onDestroy();
		
		// Kill applicable tasks.
		final AudioService temp = audioService;
		// Cancelling prevents a finished lookup from calling showDialog on this destroyed
		// activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		getTrackInfo = null;
		audioService = null;
		if (imageView != null)
		{
			imageView.setImageDrawable(null);
			imageView.setBackgroundDrawable(null);
			imageView = null;
		}
    }
	/**
	 * Marks that the activity is being recreated for a configuration change; onPause clears the
	 * flag again.
	 */
	@Override
	public Object onRetainNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}
	/**
	 * Saves the list scroll state, the track-info dialog contents and the progress flags under the
	 * keys onCreate reads.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Kept in the field as well; onRestoreInstanceState reloads it from the bundle and
		// onResume applies it.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		if (getTrackInfo != null)
			outState.putParcelable("GettingTrackInfo", getTrackInfo);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is captured only while it is showing; otherwise the last
		// stored trackInfoScrollY is not written.
		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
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
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		listState = savedInstanceState.getParcelable("listState");
	}

	/**
	 * If the options menu has not been created yet, the request is remembered and
	 * onCreateOptionsMenu shows the spinner once the refresh item exists.
	 */
	private void showProgress()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}
	/**
	 * The pending flag is cleared too, so a menu created later does not start a spinner for
	 * finished work.
	 */
	private void hideProgress()
	{
		if (refreshMenuItem != null)
			refreshMenuItem.setActionView(null);
		startProgressWhenReady = false;
	}
	/**
	 * Null whenever the menu has no refresh action or has not been created; showProgress and
	 * hideProgress check it.
	 */
	private MenuItem refreshMenuItem;
    private Playlist playlist;
	/**
	 * See the assignment in onCreate; updateList and onServiceConnected clear it after deciding
	 * whether to auto-play.
	 */
	private boolean initialLoad;
	private boolean retainingConfig;
	/**
	 * Scroll state of the list view, carried from onSaveInstanceState or onRestoreInstanceState to
	 * onResume.
	 */
	private Parcelable listState;
	/**
	 * Asks the manager service to fill a new, empty playlist from the resource arrays and save it
	 * afterwards. The empty playlist is registered with the manager before the service starts, and
	 * the outcome arrives as a PLAYLIST_EXPANDED or ERROR broadcast.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.BrideFen.Radio127998.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio127998_PlaylistManager.class);
		// Built without items; the manager adds them from the resource ids passed in the extras.
		Playlist newPlaylist = new Playlist.PlaylistBuilder(this)
				.setName("Radio127998/radio_playlist_510201_378700_127998")
				.setAdvanceMode(Playlist.AdvanceMode.AUTOMATIC)
				.setShuffleMode(getPlaybackMode())
				.setRepeatMode(Playlist.RepeatMode.OFF)
				.setName(getClass().getName())
				.build();
		// On a null build the user sees a toast and the list is redrawn with the old playlist.
		if (newPlaylist != null)
		{
			Radio127998_PlaylistManager.setCurrentPlaylist(newPlaylist);
			intent.putExtra("com.BrideFen.PlaylistManager.extra.FILES_RES_ID", R.array.Radio127998_track_files);
			intent.putExtra("com.BrideFen.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio127998_track_titles);
			intent.putExtra("com.BrideFen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio127998_track_descriptions);
			intent.putExtra("com.BrideFen.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio127998_track_types);
			intent.putExtra("com.BrideFen.PlaylistManager.extra.FILENAME", "Radio127998_playlist.json");
			intent.putExtra("com.BrideFen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showProgress();
		}
		else
		{
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateList(getListView());
		}
	}
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
    /**
     * Attaches the playlist to the list, creating the adapter the first time and swapping its
     * playlist afterwards. It then restores the saved scroll position, by default the top row at
     * offset 0, and may start the first track on a fresh start.
     */
    private void updateList(ListView listView)
    {
    	if (listView != null)
    	{
	    	// The adapter is created only once, so the same one is reused across loads and
	    	// expansions.
	    	if (this.getListAdapter() == null)
	    	{
				PlaylistAdapter adapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio127998);
				this.setListAdapter(adapter);
	    	}
	    	else
	    	{
	    		PlaylistAdapter adapter = (PlaylistAdapter) this.getListAdapter();
	    		if (adapter != null)
	    			adapter.setPlaylist(playlist);
	    	}
	    	
	    	// These values come from savePosition, which stores them in the same per-activity
	    	// preferences.
	    	SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}
	    	
	    	// Auto-play needs a connected service; if it is not bound yet, onServiceConnected
	    	// makes the same decision later.
	    	if (initialLoad && (playlist != null) && (audioService != null))
	    	{
	    		// Track 0 starts when the service is stopped, or when it is paused on another
	    		// playlist; a service already playing or paused on this playlist is left alone.
	    		boolean playlistMatches = playlist.matches(audioService.getPlaylist());
	    		// The first track starts when the service is stopped, or when it is paused on a
	    		// different playlist.
	    		if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches))
	    			playTrack(0);
	    		// Cleared only after the decision has been made with a connected service.
	    		initialLoad = false;
	    	}
    	}
    }
    
    /*
     * Track info display
     */
	int trackInfoScrollY;
	/**
	 * The fields below are filled by the track-info callbacks, read by onPrepareDialog, and saved
	 * and restored across rotations.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose information is being fetched; non-null means a lookup is pending, and the
	 * progress dialog starts it from here.
	 */
	AudioItem getTrackInfo;
	/**
	 * The running lookup task, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask trackInfoTask;
	
    /*
     * Options menu
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
    	// Applies the repeat mode to the service and the local playlist, persists it as
    	// REPEAT_MODE (the repeat indicator cycles from that stored value) and shows the message
    	// when one is given.
    	if (audioService != null)
    		audioService.setRepeatMode(mode);
    	if (playlist != null)
    		playlist.setRepeatMode(mode);
    	
		SharedPreferences prefs = getSharedPreferences("com.BrideFen.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
			showToast(message);
    }
    /**
     * Applies shuffle to the local playlist and to the service's playlist, which may be the same
     * instance after onServiceConnected, and persists it as PLAYLIST_MODE.
     */
    private void setPlaybackMode(Playlist.ShuffleMode mode, String message)
    {
    	if (playlist != null)
    		playlist.setShuffleMode(mode);
    	
    	Playlist servicePlaylist = ((audioService != null)? audioService.getPlaylist() : null);
    	if (servicePlaylist != null)
    		servicePlaylist.setShuffleMode(mode);
    	
		SharedPreferences prefs = getSharedPreferences("com.BrideFen.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
			showToast(message);
    }
    /**
     * Reads the stored shuffle mode, falling back to the local playlist, then the service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaybackMode()
    {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.BrideFen.AudioActivity", MODE_PRIVATE);
		String modeName = ((prefs != null)? prefs.getString("PLAYLIST_MODE", null) : null);
		if (modeName != null)
		{
			// Unlike the repeat preference in onClick, an unknown stored name is not caught here,
			// so valueOf throws.
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}
		if (mode == null)
		{
	    	if (playlist != null)
	    		mode = playlist.getShuffleMode();
	    	else if (audioService != null)
	    		mode = audioService.getShuffleMode();
	    	else
	    		mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		
		return mode;
    }
    /**
     * True when the track types and files make the playlist expandable; it decides between
     * manager-based loading and building from resources.
     */
    private boolean playlistExpandable;

	/*
	 * Audio playback controls
	 */
    private static boolean firstLaunch = true;

	/**
	 * -1 until onCreate reads the display rotation.
	 */
	private int rotation = -1;
    /**
     * Stores the first visible row and its pixel offset, plus the playlist state and index. For
     * example, if row 5 is scrolled 30 px above the top, it stores 5 and -30, and
     * setSelectionFromTop(5, -30) in updateList restores that view.
     */
    private void savePosition()
    {
        int index = getListView().getFirstVisiblePosition();
        View view = getListView().getChildAt(0);
        // An empty list has no child and stores offset 0.
        int top = (view == null ? 0 : view.getTop());
        
        // Our preferences are "per activity"
    	SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    	if (prefs != null)
    	{
        	SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null)
        	{
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                if (playlist != null)
                {
	                // The state is stored by enum name and the current index is stored as is, -1
	                // included.
	                editor.putString("playerState", playlist.getState().name());
	                editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
        	}
    	}
    }
    /**
     * Tracks the cache service binding; on connect the service is told which cache file this
     * activity uses.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
		@Override
		public final void onServiceConnected(final ComponentName component, final IBinder service)
		{
			// The binder must be a ServiceBinder; a different binder type would throw
			// ClassCastException here.
			cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
			cacheBound = true;
			cacheService.selectFile("Radio127998_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(final ComponentName component)
		{
			// pendingRequest is dropped along with the binding.
			cacheBound = false;
			pendingRequest = null;
		}
    };
    /**
     * Runs the main setup once the audio service is available: refresh the controls, resume
     * blinking if paused, share or hand over the playlist, and possibly auto-play track 0.
     */
    private ServiceConnection audioConnection = new ServiceConnection() 
    { 
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) 
		{ 
			// As with the cache service, the binder must be a ServiceBinder.
			audioService = (AudioService) ((ServiceBinder) service).getService();
            serviceBound = true;

            // Called before the playlist is shared, so it only has an effect if the service was
            // already playing a matching playlist.
            updatePlaybackUi();

            // Blinking marks paused playback; the receiver stops it when play resumes.
            if ((audioService != null) && isPlayingPlaylist())
        	{
				// Blink the time while paused
				if (audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if (blinkTask != null)
	            		blinkTask.start();
				}
        	}

            // Share one playlist instance with the audio service.
            if ((playlist != null) && (audioService != null))
            {
            	Playlist newPlaylist = audioService.getPlaylist();
            	// Three cases: the service holds an equivalent non-empty playlist, which is
            	// adopted; it holds a different non-empty one, which is left untouched; or it has
            	// none or an empty one, which is replaced with ours.
            	if ((newPlaylist != null) && (newPlaylist.size() != 0))
            	{
            		// Adopting the service's instance means later changes such as shuffle, index
            		// or state apply to the object the service plays from.
            		boolean isSamePlaylist = playlist.isSameAs(newPlaylist);
            		if (isSamePlaylist)
            		{
		            	playlist = newPlaylist;
	            		audioService.refreshPlaylist();
	            		audioService.setAutoPlay(false);

	            		PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
	            		if (adapter != null)
	            			adapter.setPlaylist(newPlaylist);
            		}
        		}
            	else
            	{
					// Auto-play is turned off on the service, so only the explicit playTrack below
					// starts playback.
					audioService.setPlaylist(playlist);
					audioService.refreshPlaylist();
            		audioService.setAutoPlay(false);
            	}

                // Same rule as in updateList: on a fresh start, track 0 plays if the service is
                // stopped, or paused on a playlist that does not match ours.
                boolean shouldPlay = initialLoad && (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist())));
                if (shouldPlay)
                {
                	playTrack(0);
                	initialLoad = false;
                }
            }
		} 
		
		@Override
		public final void onServiceDisconnected(ComponentName arg0) 
		{ 
			serviceBound = false;
		} 
    };
    /**
     * True only when the service is bound, a playlist is loaded and the service's playlist matches
     * it; most UI updates are gated on this.
     */
    private boolean isPlayingPlaylist()
    {
    	return ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()));
    }
    /**
     * Selects trackIndex, gives the service this playlist and sends it a play intent carrying the
     * index. If the service is not bound, the same intent is used to bind; otherwise the controls
     * are refreshed at once.
     */
    private void playTrack(int trackIndex)
    {
    	if (playlist != null)
    		playlist.setCurrentIndex(trackIndex);
    	
    	// Requires a list adapter; the index is used as an adapter position, which equals the
    	// playlist index while the playlist offset is 0.
    	AudioItem item = (AudioItem) getListAdapter().getItem(trackIndex);
		if ((item != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
    		audioService.refreshPlaylist();
    		audioService.setAutoPlay(false);
        	Intent playIntent = new Intent(audioService.getPlayAction(),
    				null,
    				this,
    				audioService.getClass());
        	playIntent.putExtra("com.BrideFen.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            
            titleView = null;

            // Binding here uses the play intent, so the connection callback may also run the
            // auto-play check.
            if (!serviceBound) 
			{
				serviceBinding = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE); 
			} 
			else 
			{
				updatePlaybackUi();
			}
		}
    }
    /**
     * playlistOffset converts list positions to playlist indices; with its default of 0 they are
     * the same number.
     */
    @Override 
    protected void onListItemClick(ListView listView, View view, int index, long id)
    {
    	int trackIndex = index + playlistOffset;
		if (trackIndex >= 0)
			playTrack(trackIndex);
    	super.onListItemClick(listView, view, index, id);
    }
    private int playlistOffset;

    /**
     * The manager replies with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when the file cannot
     * be used, in which case the receiver expands from resources.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
    	// Load the saved playlist file unless it is older than maxAgeMillis.
		Intent intent = new Intent("com.BrideFen.Radio127998.PlaylistManager.action.LOAD", null, this, Radio127998_PlaylistManager.class);
		intent.putExtra("com.BrideFen.PlaylistManager.extra.FILENAME", "Radio127998_playlist.json");
		intent.putExtra("com.BrideFen.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
    }
    private void savePlaylist()
    {
    	// Save the current playlist.
    	Intent intent = new Intent("com.BrideFen.Radio127998.PlaylistManager.action.SAVE", null, this, Radio127998_PlaylistManager.class);
		intent.putExtra("com.BrideFen.PlaylistManager.extra.FILENAME", "Radio127998_playlist.json");
		// The playlist travels through the manager's static slot, so it must be set before
		// startService for the save to see it.
		Radio127998_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
    }
    
	/**
	 * Builds the radio menu and then the default menu; whether the share and refresh items stay
	 * depends on shareProviderEnabled and needRefreshAction.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getSupportMenuInflater();
    	// Create the appropriate submenu
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		// The provider gets the same text as the Share menu action, computed once when the menu is
		// built.
		if (shareProviderEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				ShareActionProvider provider = (ShareActionProvider) item.getActionProvider();
				if (provider != null)
				{
					provider.setShareHistoryFileName("share_history.xml");
					provider.setShareIntent(createShareIntent());
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		
		// Get the default menu
		inflater.inflate(R.menu.default_options_menu, menu);
		
		// If a spinner was requested before the menu existed, it is started now that the refresh
		// item is available.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				showProgress();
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
	 * Handles the radio menu items. The shuffle cases leave handled false, so those items are also
	 * offered to ActionBarHelper.handleOptionsItem and then super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
        // Use a switch because menus only handle one item at a time.
        switch (item.getItemId()) 
        {
			// The service's current index is checked against the local playlist, which matches the
			// service's, and the list scrolls to that row; otherwise a toast says there is no
			// current track.
			case R.id.goto_current_track:		if (isPlayingPlaylist() && playlist.isValidIndex(audioService.getPlaylist().getCurrentIndex()))
												{
													getListView().setSelection(audioService.getPlaylist().getCurrentIndex() - playlistOffset);
													handled = true;
													break;
												}
												Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
												handled = true;
												break;
			case R.id.share:					startActivity(createShareIntent());
												handled = true;
												break;
			case R.id.repeat_mode_all:			if (playlist != null)
												{
													setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
													handled = true;
												}
												break;
			case R.id.repeat_mode_single:		if (playlist != null)
												{
													setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
													handled = true;
												}
												break;
			case R.id.repeat_mode_off:			if (playlist != null)
												{
													setRepeatMode(Playlist.RepeatMode.OFF, null);
													handled = true;
												}
												break;
			case R.id.shuffle_mode_off:			setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, null);
												break;
			case R.id.shuffle_mode_on:			setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, null);
												break;
			// The scroll position is saved first so updateList can restore it after the expanded
			// playlist arrives.
			case R.id.refresh:				savePosition();
											expandPlaylist();
											handled = true;
											break;
			// Sends a stop intent whenever a service is bound, even if it is playing another
			// playlist.
			case R.id.stop:					if (audioService != null)
											{
												Intent audioIntent = new Intent(audioService.getStopAction(),
														null,
														this,
														audioService.getClass());
												startService(audioIntent);
											}
											handled = true;
			   								break;
			default:						break;
		}
		
        // Items not handled above go first to ActionBarHelper and then to the framework.
        return (handled || ActionBarHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item));
    }
	
	/*
	 * List view context menu
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);

		// Every entry uses the list position as its item id and an action as its group id;
		// onContextItemSelected decodes both.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		AudioItem item;
		// Positions outside the playlist get no entries, so no menu opens for them.
		int position = info.position + playlistOffset;
		if ((playlist != null) && playlist.isValidIndex(position)) 
		{
			item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.getTitle());
				menu.add(ContextMenuGroupIds.TRACK_INFO, info.position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			// The ringtone entry also needs a phone-capable device, checked through isPhoneDevice.
			if (ringtoneEnabled && isPhoneDevice())
				menu.add(ContextMenuGroupIds.RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(ContextMenuGroupIds.NOTIFICATION, info.position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(ContextMenuGroupIds.ALARM_CLOCK, info.position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(ContextMenuGroupIds.SHARE, info.position, 0, R.string.audio_context_menu_share);
		}
	}
	/**
	 * Runs the chosen context action for the row whose position is the item id. For example, a
	 * long press on row 3 followed by Share arrives as group SHARE with id 3, so index 3 is
	 * shared. Each branch rechecks its enabling flag.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		boolean handled = false;
		int index = item.getItemId();
		// An id of -1 is not a row position from this menu, so the item goes to the framework.
		if (index != -1)
		{
			index = index + playlistOffset;
			switch (item.getGroupId())
			{
				case ContextMenuGroupIds.ALARM_CLOCK:		if (alarmEnabled)
																setAsSound(index, RingtoneManager.TYPE_ALARM);
															handled = true;
															break;
				case ContextMenuGroupIds.NOTIFICATION:		if (notificationEnabled)
																setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
															handled = true;
															break;
				case ContextMenuGroupIds.RINGTONE:			if (ringtoneEnabled)
																setAsSound(index, RingtoneManager.TYPE_RINGTONE);
															handled = true;
															break;
				case ContextMenuGroupIds.SHARE:				if (shareEnabled)
															{
																Intent shareIntent = null;
																if (playlist != null)
																{
																	AudioItem shareItem = playlist.getItem(index);
																	if (shareItem != null)
																	{
																		String text = describeTrack(shareItem);
																		if (text.length() == 0)
																			text = getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, themeId));
																		shareIntent = new Intent(Intent.ACTION_SEND);
																		shareIntent.setType("text/plain");
																		shareIntent.putExtra(Intent.EXTRA_TEXT, text);
																	}
																	else
																		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
																}
																else
																	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
																if (shareIntent != null)
																	startActivity(shareIntent);
															}
															handled = true;
															break;
				// Storing the item and showing the progress dialog starts the lookup, since
				// onPrepareDialog for that dialog launches the task.
				case ContextMenuGroupIds.TRACK_INFO:		if (playlist != null)
															{
																AudioItem info = playlist.getItem(index);
																if (info != null)
																{
																	info.getSource().isLiveStream();
																	getTrackInfo = info;
																	showDialog(DIALOG_TRACK_INFO_PROGRESS);
																}
															}
										   					handled = true;
										   					break;
				// The two download entries differ only in the autoplay flag: true for
				// FILE_CACHE_DOWNLOADED and false for FILE_CACHE_DOWNLOAD. Without a bound cache
				// service, the request is sent to AudioCacheService as a DOWNLOAD intent.
				case ContextMenuGroupIds.FILE_CACHE_DOWNLOADED:
										   				if (playlist != null)
										   				{
										   					AudioItem mediaItem = playlist.getItem(index);
										   					if ((mediaItem != null) && mediaItem.isDownloadable() && !mediaItem.getSource().isLiveStream())
										   					{
										   						if (cacheService != null)
										   							cacheService.downloadFile(mediaItem.getUri(), false, true);
										   						else
										   						{
										   							Intent intent = new Intent("com.BrideFen.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										   							intent.putExtra("com.BrideFen.extra.FROM_URI", mediaItem.getUri());
										   							intent.putExtra("com.BrideFen.extra.AUTOPLAY", true);
										   							startService(intent);
										   						}
										   					}
										   				}
														handled = true;
										   				break;
				case ContextMenuGroupIds.FILE_CACHE_DOWNLOAD:
										   				if (playlist != null)
										   				{
										   					AudioItem mediaItem = playlist.getItem(index);
										   					if ((mediaItem != null) && mediaItem.isDownloadable() && !mediaItem.getSource().isLiveStream())
										   					{
										   						if (cacheService != null)
										   							cacheService.downloadFile(mediaItem.getUri(), false, false);
										   						else
										   						{
										   							Intent intent = new Intent("com.BrideFen.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										   							intent.putExtra("com.BrideFen.extra.FROM_URI", mediaItem.getUri());
										   							intent.putExtra("com.BrideFen.extra.AUTOPLAY", false);
										   							startService(intent);
										   						}
										   					}
										   				}
														handled = true;
										   				break;
				// Cancelling a download needs the bound cache service; there is no intent
				// fallback.
				case ContextMenuGroupIds.FILE_CACHE_CANCEL:
										   				if ((playlist != null) && (cacheService != null))
										   				{
										   					AudioItem mediaItem = playlist.getItem(index);
										   					if (mediaItem != null)
										   						cacheService.cancelDownload(mediaItem.getUri());
										   				}
								   						handled = true;
									   					break;
				// PLAY_TRACK and TOGGLE_PLAYBACK both start the row through playTrack.
				case ContextMenuGroupIds.PLAY_TRACK:		playTrack(index);
			   											handled = true;
			   											break;
				case ContextMenuGroupIds.TOGGLE_PLAYBACK:	playTrack(index);
			   											handled = true;
			   											break;
				// Pause and stop act only if the service plays this playlist and the row is its
				// current index; other rows are ignored.
				case ContextMenuGroupIds.PAUSE_PLAYBACK:	if ((audioService != null) && (playlist != null))
															{
																boolean playingThisFile = false;
																if (playlist.matches(audioService.getPlaylist()))
																	playingThisFile = playlist.isCurrentIndex(index);
																if (playingThisFile)
																{
																	audioService.refreshPlaylist();
																	audioService.setAutoPlay(false);
																	Intent audioIntent = new Intent(audioService.getPauseAction(),
																			null,
																			this,
																			audioService.getClass());
																	startService(audioIntent);
																}
															}
															handled = true;
			   											    break;
				case ContextMenuGroupIds.STOP_PLAYBACK:		if ((audioService != null) && (playlist != null))
															{
																boolean playingThisFile = false;
																if (playlist.matches(audioService.getPlaylist()))
																	playingThisFile = playlist.isCurrentIndex(index);
																if (playingThisFile)
																{
																	audioService.refreshPlaylist();
																	audioService.setAutoPlay(false);
																	Intent audioIntent = new Intent(audioService.getStopAction(),
																			null,
																			this,
																			audioService.getClass());
																	startService(audioIntent);
																}
															}
															handled = true;
			   											    break;
				// Rewinds the row: the service position is reset if it is the current track, and
				// the cached progress is set to 0 whenever the cache service is bound; the list is
				// redrawn only if something was reset.
				case ContextMenuGroupIds.CANCEL_PLAYBACK:	if ((audioService != null) && (playlist != null))
															{
																boolean cancelled = false;
																boolean playingThisFile = false;
																if (playlist.matches(audioService.getPlaylist()))
																	playingThisFile = playlist.isCurrentIndex(index);
																if (playingThisFile)
																{
																	audioService.refreshPlaylist();
																	audioService.setAutoPlay(false);
																	audioService.resetPosition();
																	if (cacheService != null)
																		cacheService.setProgress(playlist.getTrackUri(index), 0);
																	cancelled = true;
																}
																else if (cacheService != null)
																{
																	cacheService.setProgress(playlist.getTrackUri(index), 0);
																	cancelled = true;
																}

																if (cancelled)
																{
																	BaseAdapter adapter =  (BaseAdapter) getListAdapter();
																	if (adapter != null)
																		adapter.notifyDataSetChanged();
																}
															}
															handled = true;
			   											    break;
				// Without a bound cache service, deletion is sent to AudioCacheService as a DELETE
				// intent.
				case ContextMenuGroupIds.FILE_CACHE_DELETE:
										   				if (playlist != null)
										   				{
										   					AudioItem mediaItem = playlist.getItem(index);
										   					if (mediaItem != null)
										   					{
										   						if (cacheService != null)
										   							cacheService.deleteCachedFile(mediaItem.getUri());
										   						else
										   						{
										   							Intent intent = new Intent("com.BrideFen.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
										   							intent.putExtra("com.BrideFen.extra.FROM_URI", mediaItem.getUri());
										   							startService(intent);
										   						}
										   					}
										   				}
														handled = true;
										   				break;
				// Unknown groups return the framework's answer directly.
				default:								return super.onContextItemSelected(item);
			}
		}
		else
			handled = super.onContextItemSelected(item);

		return handled;
	}
	/**
	 * A device counts as a phone unless a TelephonyManager reports PHONE_TYPE_NONE; a missing
	 * manager is treated as a phone.
	 */
	private boolean isPhoneDevice()
	{
		boolean isPhone = false;
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (manager == null)
			isPhone = true;
		else if (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
			isPhone = true;
		return isPhone;
	}
	/**
	 * Sends the row to SetRingtoneService as an alarm, notification or ringtone sound, after
	 * checks that each end with a toast on failure. Mounted external storage is required, live
	 * streams are refused, and ringtones are refused on devices without telephony.
	 */
	private void setAsSound(int trackIndex, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(trackIndex)? playlist.getItem(trackIndex) : null;
				if (item != null)
				{
					if (item.getSource().isLiveStream())
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
					else
					{
						if (!isPhoneDevice() && (type == RingtoneManager.TYPE_RINGTONE))
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						else
						{
							// The item, the playlist folder and the sound type travel as extras;
							// the result comes back to SetRingtoneReceiver.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.BrideFen.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.BrideFen.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							intent.putExtra("com.BrideFen.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
	}
	/**
	 * Maps the three RingtoneManager types to their display names, and the toasts in setAsSound
	 * use that name.
	 */
	private String soundTypeName(int type)
	{
		String name;
		switch (type)
		{
			case RingtoneManager.TYPE_ALARM:		name = getString(R.string.alarm_sound);
													break;
			case RingtoneManager.TYPE_NOTIFICATION:	name = getString(R.string.notification_sound);
													break;
			case RingtoneManager.TYPE_RINGTONE:		name = getString(R.string.ringtone);
													break;
			// Only the three types above are accepted; any other value throws.
			default:								throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return name;
	}
	
	/*
	 * Track info dialog
	 */

	private static final int DIALOG_ALERT = 0;
	/**
	 * Dialog ids handled by onCreateDialog and onPrepareDialog; any other id goes to super.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	/**
	 * Creates each managed dialog once per id; onPrepareDialog fills it on every show. The
	 * progress dialog is removed after use, so it is recreated for the next lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		LayoutInflater inflater;
		
		switch (id)
		{
			case DIALOG_ALERT:
				final Context context = this;
				dialog = DialogFactory.create(context);
				break;
			case DIALOG_TRACK_INFO:
				inflater = LayoutInflater.from(this);
				// Kept in a field so that onPrepareDialog and onSaveInstanceState can reach its
				// child views.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
			                		// Closing the dialog clears the flag, so a rotation afterwards
			                		// does not reopen it or save its scroll position.
			                		showingTrackInfo = false;
								}
							}
						)
						.setOnCancelListener(new DialogInterface.OnCancelListener()
							{
								@Override
								public void onCancel(DialogInterface dialog)
								{
			                		showingTrackInfo = false;
								}
							}
						)
						.create();
				break;
			case DIALOG_TRACK_INFO_PROGRESS:
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling stops the lookup and removes the dialog, so that no result callback
				// reopens the info dialog afterwards.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							getTrackInfo = null;
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
				});
				break;
			default: dialog = super.onCreateDialog(id);
					 break;
		}
		
		return dialog;
	}
    /**
     * True while the info dialog should be visible; saved in the bundle and set by each lookup
     * callback.
     */
    boolean showingTrackInfo;
	/**
	 * For the info dialog, fills each section from the trackInfo fields, hiding the heading,
	 * divider and text of any empty one. For the progress dialog, starts the lookup for
	 * getTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
	
		if (id == DIALOG_TRACK_INFO)
		{
			if (showingTrackInfo && (trackInfoView != null))
			{
				// This local variable shadows the titleView field that holds the control bar
				// title.
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null)
				{
		    		if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
		    			titleView.setText(trackInfoTitle);
		    		else
		    			titleView.setText(getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
	    		// Artist, album, year, Shoutcast and description each follow the same rule:
	    		// non-empty shows all three views, while null or empty sets them to GONE.
	    		if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
	    		{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
	    		}
	    		else
	    		{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
	    		}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
	    		if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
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
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
	    		if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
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
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
	    		if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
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
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
	    		if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
	    		{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Scrolling is posted so it runs after the dialog has laid out its
							// text, restoring the offset saved across a rotation.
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
		else if (id == DIALOG_TRACK_INFO_PROGRESS)
		{
			// Picks the lookup by item kind: live streams query Shoutcast status, assets are read
			// through a file descriptor, and anything else is fetched by URI. Each result callback
			// removes the progress dialog, fills the fields and then shows the info dialog.
			final AudioItem item = getTrackInfo;
			if (item != null)
			{
				if (item.getSource().isLiveStream())
				{
					getTrackInfo = item;
					ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(
						new ShoutcastInfoTask.LocalTrackInfoCallback()
						{
							@Override
							public final void onResult(final ShoutcastInfo info)
							{
								removeDialog(DIALOG_TRACK_INFO_PROGRESS);
								getTrackInfo = null;
								
								// A missing or empty Shoutcast reply shows just the item title
								// with no Shoutcast section.
								if ((info == null) || (info == ShoutcastInfo.empty()))
								{
									trackInfoTitle = item.getTitle();
									trackInfoShoutcast = "";
								}
								else
				    			{
					    			// With a song title, the info title has a blank line between
					    			// the station and the song: for example "Station", a line
					    			// separator twice, then "Song".
					    			String newline = System.getProperty("line.separator");
					    			if (info.getSongTitle().length() > 0)
					    				trackInfoTitle = item.getTitle() + newline + newline + info.getSongTitle();
					    			else
					    				trackInfoTitle = item.getTitle();
					    			StringBuilder shoutcast = new StringBuilder();
					    			// A non-zero status reads as online; the lines that follow
					    			// list current and unique listeners, peak, maximum and
					    			// bitrate.
					    			shoutcast.append(((info.getStatus() != 0)? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)));
					    			shoutcast.append(newline).append(getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getUniqueListeners()));
					    			shoutcast.append(newline).append(getString(R.string.metadata_peak_listeners, info.getPeakListeners()));
					    			shoutcast.append(newline).append(getString(R.string.metadata_max_listeners, info.getMaxListeners()));
					    			shoutcast.append(newline).append(getString(R.string.metadata_bitrate, info.getBitrate()));
					    			trackInfoShoutcast = shoutcast.toString();
				    			}
								// Live streams show no artist, album or year, and the scroll
								// offset starts at the top.
								trackInfoArtist = "";
								trackInfoAlbum = "";
								trackInfoYear = "";
								trackInfoDescription = item.getDescription();
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								trackInfoTask = null;
								
								showDialog(DIALOG_TRACK_INFO);
							}
						});
					trackInfoTask = shoutcastTask;
					shoutcastTask.execute(item.getUri());
				}
				else
				{
					getTrackInfo = item;
					// Shared by the asset and remote lookups; a null metadata result still shows
					// the dialog with empty artist, album and year.
					MetadataListener callback = new MetadataListener()
					{
						@Override
						public final void onMetadata(final TrackMetadata metadata)
						{
        		    		removeDialog(DIALOG_TRACK_INFO_PROGRESS);
        		    		
            			    getTrackInfo = null;

        		    		trackInfoTitle = item.getTitle();
	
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
        		    		trackInfoDescription = item.getDescription();
        		    		trackInfoScrollY = 0;
        		    		showingTrackInfo = true;
            			    trackInfoTask = null;

        		    		// Now really show the dialog
        		    		showDialog(DIALOG_TRACK_INFO);
						}
					};
					// The asset path joins the playlist folder and the uri: folder "music" and uri
					// "a.mp3" give "music/a.mp3", while a null or empty folder leaves the uri
					// alone.
					if (item.isAsset())
					{
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
						trackInfoTask = assetTask;
						try
						{
							String uri = item.getUri();
							String path = playlist != null ? playlist.getFolder() : null;
							if (path != null && !"".equals(path))
								path += "/" + uri;
							else
								path = uri;
							// openFd throws IOException when the asset is missing or cannot be
							// opened as a descriptor, and the catch below handles that.
							assetTask.execute(getAssets().openFd(path));
						}
						catch (IOException e)
						{
							e.printStackTrace();
							trackInfoTask = null;
							getTrackInfo = null;
							if (handler != null)
							{
								// The fallback is posted, so it runs after onPrepareDialog
								// returns. It shows the info dialog with only the title and
								// description.
								handler.post(new Runnable()
								{ 
									@Override
									public final void run()
									{
						    			removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                			    		getTrackInfo = null;
                			    		trackInfoTask = null;

        	            			    trackInfoTitle = item.getTitle();
        	            			    trackInfoArtist = "";
        	            			    trackInfoAlbum = "";
        	            			    trackInfoYear = "";
        	            			    trackInfoShoutcast = "";
        	            			    trackInfoDescription = item.getDescription();
        	            			    trackInfoScrollY = 0;
        	        		    		showingTrackInfo = true;
	
        	    		    			// Now really show the dialog
	                        			showDialog(DIALOG_TRACK_INFO);
	            			    	}
								});
							}
						}
					}
					else
					{
		    		    RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
		    			trackInfoTask = remoteTask;
		    		    remoteTask.execute(item.getUri());
					}
				}
			}
    		else if (handler != null)
    		{
    			// With nothing to look up, the progress dialog is removed on a later loop pass and
    			// a toast reports the failure.
    			handler.post(new Runnable()
    			{ 
    				@Override
    				public final void run()
    				{
    	    			removeDialog(DIALOG_TRACK_INFO_PROGRESS);
    	    			Toast.makeText(Radio127998.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    				}
    			});
    		}
		}
	}

    @Override 
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    { 
		super.onActivityResult(requestCode, resultCode, data);
    } 
    
    /********************************************************************************************
     * 
     * UI handlers
     * 
     ********************************************************************************************/

    private Runnable progressUpdater = new Runnable()
    {
    	@Override
		public final void run()
    	{
    		// Refreshes the position once and reschedules itself after 1000 ms while the service
    		// is playing, so the updates stop on their own when playback stops. A position of -1
    		// is shown as 0:00.
    		if (audioService != null)
    		{
    			int seekPosition;
	        	if (seekBar != null)
	        	{
	        		seekPosition = audioService.getPosition();
	        		if (seekPosition != -1)
	        		{
	        			seekBar.setProgress(seekPosition);
	        			setTimeText(TimeFormatter.format(seekPosition));
	        		}
	        		else
	        		{
	        			seekBar.setProgress(seekPosition);
	        			setTimeText("0:00");
	        		}

	    			// The delay is posted on the seek bar; without one, it is posted on the time
	    			// view instead.
	    			if (audioService.isPlaying())
	    				seekBar.postDelayed(progressUpdater, 1000);
	        	}
	        	else
	        	{
	        		seekPosition = audioService.getPosition();
	        		if (seekPosition != -1)
	        		{
	        			setTimeText(TimeFormatter.format(seekPosition));
	        		}
	        		else
	        		{
	        			setTimeText("0:00");
	        		}

	    			if (audioService.isPlaying())
	    				currentTimeView.postDelayed(progressUpdater, 1000);
	        	}
    		}
    	}
    };

    /**
     * The text is also kept in statusText, so it survives a rotation and the receiver can compare
     * it with the "no track" message.
     */
    private void setTrackTitle(String text)
    {
    	statusText = text;
    	if (titleView == null)
    		titleView = (TextView) findViewById(R.id.track_title);
    	if (titleView != null)
        	titleView.setText(text);
    }
    private String statusText;
    /**
     * The time view is looked up on first use; when the layout has none, calls do nothing.
     */
    private void setTimeText(String text)
    {
    	if (currentTimeView == null)
    		currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
        	currentTimeView.setText(text);
    }
    
    /**
     * Refreshes the title, time and buttons, but only when the service plays this playlist. The
     * title is taken from the service only when titleView is null, which happens after playTrack
     * or onStop has reset it.
     */
    private void updatePlaybackUi()
    {
		if ((audioService != null) && isPlayingPlaylist())
		{
			// An inactive service just shows 0:00 and leaves the title alone.
			if (audioService.isActive())
			{
	    		if (titleView == null)
	    			setTrackTitle(audioService.getNowPlayingText());
	    		int seekPosition = audioService.getPosition();
        		if (seekPosition != -1)
        		{
        			setTimeText(TimeFormatter.format(seekPosition));
        		}
        		else
        		{
        			setTimeText("0:00");
        		}

				// Starts the once-per-second progressUpdater loop while playing.
				if (audioService.isPlaying())
				{
	            	if (currentTimeView != null)
	            		currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
			else
				setTimeText("0:00");
			
			updatePlayButtons(audioService.isPlaying());
		}
    }
    
    /**
     * Shows pause only while playing and while the service plays this playlist; every other case
     * shows play. The buttons are looked up if not found yet.
     */
    private void updatePlayButtons(boolean isPlaying)
    {
		if (isPlaying && isPlayingPlaylist())
		{
			if (playButton == null)
				playButton = (ImageButton) findViewById(R.id.play);
			if (playButton != null)
				playButton.setVisibility(View.GONE);
			
			if (pauseButton == null)
				pauseButton = (ImageButton) findViewById(R.id.pause);
			if (pauseButton != null)
				pauseButton.setVisibility(View.VISIBLE);
		}
		else
		{
			if (playButton == null)
				playButton = (ImageButton) findViewById(R.id.play);
			if (playButton != null)
				playButton.setVisibility(View.VISIBLE);
			
			if (pauseButton == null)
				pauseButton = (ImageButton) findViewById(R.id.pause);
			if (pauseButton != null)
				pauseButton.setVisibility(View.GONE);
		}
    }
    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String text)
    {
    	if ((text != null) && (text.length() > 0))
    	{
	        if (statusToast == null)
	        	statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	        if (statusToast != null)
	        {
	        	statusToast.setText(text);
	        	statusToast.show();
	        }
    	}
    }
    
	/**
	 * Control bar dispatcher. Play gives the service this playlist and plays its current index;
	 * pause and stop go to the service. Previous and next use the service only while it plays this
	 * playlist, and otherwise just move the local selection. The two indicators toggle shuffle and
	 * cycle repeat.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
		    // Handle via view id
		    int id = view.getId();
		    if (id == R.id.play)
		    {
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
		    		audioService.refreshPlaylist();
		        	Intent playIntent = new Intent(audioService.getPlayAction(),
		    				null,
		    				this,
		    				audioService.getClass());
		        	// Without a playlist, index 0 is sent.
		        	int index = (playlist != null)? playlist.getCurrentIndex() : 0;
		        	playIntent.putExtra("com.BrideFen.extra.TRACK_INDEX", index);
		        	playIntent.putExtra("com.BrideFen.extra.PLAYER_TYPE", 3);
		            startService(playIntent);
				}
		    }
		    else if (id == R.id.pause)
		    {
				if (audioService != null)
				{
		            Intent audioIntent = new Intent(audioService.getPauseAction(),
		    				null,
		    				this,
		    				audioService.getClass());
		            startService(audioIntent);
				}
		    }
		    else if (id == R.id.stop)
		    {
				if (audioService != null)
				{
					Intent audioIntent = new Intent(audioService.getStopAction(),
		    				null,
		    				this,
		    				audioService.getClass());
			        startService(audioIntent);
				}
		    }
		    else if (id == R.id.prev)
		    {
		    	// When the service is not playing this playlist, only the local current index
		    	// moves and the rows are redrawn; nothing starts playing.
		    	if (isPlayingPlaylist())
		    	{
			    	Intent audioIntent = new Intent(audioService.getPreviousAction(),
			    			null,
			    			this,
			    			audioService.getClass());
			    	startService(audioIntent);
		    	}
		    	else if (playlist != null)
		    	{
		    		playlist.previous();
		    		BaseAdapter adapter =  (BaseAdapter) getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
		    	}
		    	else
		    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    }
		    else if (id == R.id.next)
		    {
		    	if (isPlayingPlaylist())
		    	{
		    		Intent audioIntent = new Intent(audioService.getNextAction(),
			    			null,
			    			this,
			    			audioService.getClass());
		    		startService(audioIntent);
		    	}
		    	else if (playlist != null)
		    	{
		    		playlist.advance(Playlist.AdvanceReason.MANUAL);
		    		BaseAdapter adapter =  (BaseAdapter) getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
		    	}
		    	else
		    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    }
		    else if (id == R.id.indicator_shuffle_box)
		    {
		    	// Shuffle flips between SEQUENTIAL and SHUFFLE, based on the stored mode read
		    	// through getPlaybackMode.
		    	if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL)
		    		setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
		    	else
		    		setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		    }
		    else if (id == R.id.indicator_repeat_box)
		    {
		    	// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF, starting from the
		    	// stored preference; a missing or unknown stored name counts as OFF, so the next
		    	// tap selects ONE_TRACK.
		    	Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
		    	SharedPreferences prefs = getSharedPreferences("com.BrideFen.AudioActivity", MODE_PRIVATE);
		    	String repeatName = ((prefs != null)? prefs.getString("REPEAT_MODE", null) : null);
		    	if (repeatName != null)
		    	{
		    		try { repeatMode = Playlist.RepeatMode.valueOf(repeatName); }
		    		catch (IllegalArgumentException e) {}
		    	}
		    	switch (repeatMode)
		    	{
		    		case OFF:			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
		    							break;
		    		case ONE_TRACK:		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
		    							break;
		    		case ALL_TRACKS:	setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
		    							break;
		    		default:			break;
		    	}
		    }
		}
	}	
			
    /*
     * Context menu groups
     */
    private static class ContextMenuGroupIds
	{
		/**
		 * Group ids for the context menu entries; they must stay distinct because
		 * onContextItemSelected switches on them.
		 */
		private static final int ALARM_CLOCK = 3;
		private static final int CANCEL_PLAYBACK = 18;
		private static final int FILE_CACHE_CANCEL = 13;
		private static final int FILE_CACHE_DELETE = 19;
		private static final int FILE_CACHE_DOWNLOAD = 12;
		private static final int FILE_CACHE_DOWNLOADED = 11;
		private static final int NOTIFICATION = 2;
		private static final int PAUSE_PLAYBACK = 16;
		private static final int PLAY_TRACK = 14;
		private static final int RINGTONE = 1;
		private static final int STOP_PLAYBACK = 17;
		private static final int TOGGLE_PLAYBACK = 15;
		private static final int TRACK_INFO = 6;
    	private static final int SHARE = 4;
	}
	/**
	 * Builds the text for sharing. While the service is active, it uses the now-playing title plus
	 * a shareable URI. Otherwise it describes the playlist's current track. If nothing came out of
	 * either, it falls back to the app title in the listening_to format.
	 */
	private Intent createShareIntent()
	{
		String shareText = "";
		// The now-playing text is used only if it is not the "no track" message.
		if ((audioService != null) && audioService.isActive())
		{
			String title = audioService.getNowPlayingText();
			if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
				shareText = getString(R.string.listening_to, title);
			
			// Append the URI of a playable item
			AudioItem item = audioService.getCurrentItem();
			// The URI is added only for items that allow sharing it, after a space when a title
			// came first.
			if ((item != null) && item.isUriShareable())
			{
				if (shareText.length() > 0)
					shareText = shareText + " ";
				shareText = shareText + item.getUri();
			}
		}
		else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
			shareText = describeTrack(playlist.getCurrentItem());

		// Any remaining empty text becomes "listening to" followed by the app title, so the intent
		// never carries an empty text.
		if (shareText.length() == 0)
			shareText = getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, themeId));
		
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
		
        return intent;
	}
	/**
	 * Formats a track for sharing as the title, optional details in parentheses and an optional
	 * URI, wrapped in the listening_to string. For example, title "Song", artist "A" and year
	 * "1999" give "Song (A, 1999)". A null item wraps an empty string.
	 */
	private String describeTrack(AudioItem item)
	{
		String mediaAgent = "";
		if (item != null)
		{
			String title = item.getTitle();
			if ((title != null) && (title.length() > 0))
			{
				mediaAgent = title;

				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				boolean hasArtist = ((artist != null) && (artist.length() > 0)); 
				boolean hasAlbum = ((album != null) && (album.length() > 0)); 
				boolean hasYear = ((year != null) && (year.length() > 0)); 
					
				// Details are joined with ", " in artist, album, year order; missing ones are
				// skipped, and without any details there are no parentheses.
				if (hasArtist || hasAlbum || hasYear)
				{
					mediaAgent += " (";
					if (hasArtist)
					{
						mediaAgent += artist;
						if (hasAlbum)
							mediaAgent += ", " + album;
						if (hasYear)
							mediaAgent += ", " + year;
					}
					else if (hasAlbum)
					{
						mediaAgent += album;
						if (hasYear)
							mediaAgent += ", " + year;
					}
					else if (hasYear)
						mediaAgent += year;
					mediaAgent += ")";
				}
					
				// Append the URI of a playable item
				if (item.isUriShareable())
				{
					// Appended after a space only when the item allows its URI to be shared.
					if (mediaAgent.length() > 0)
						mediaAgent = mediaAgent + " ";
					mediaAgent = mediaAgent + item.getUri();
				}
			}
			else
			{
				// Without a title, the URI alone is used when it is non-empty.
				String uri = item.getUri();
				if ((uri != null) && (uri.length() > 0))
					mediaAgent = item.getUri();
			}
		}
		// The result is always passed through listening_to, so callers never receive an empty
		// string even when mediaAgent is empty.
		return getString(R.string.listening_to, mediaAgent);
	}
}
