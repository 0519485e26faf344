/*
 * Drives an audio playlist screen: it builds or loads a Playlist, shows it in a ListView through
 * PlaylistAdapter, and controls playback by sending intents to a bound AudioService. onStart binds
 * the audio service and registers three broadcast receivers, and onStop undoes all of that. While
 * registered, the receivers keep the transport buttons, seek bar, time text and track title in
 * step with service broadcasts. Expandable playlists are loaded, expanded and saved asynchronously
 * by Radio128001_PlaylistManager, whose broadcasts swap a new list in and pass it to the service
 * through syncPlaylist. Track info is fetched while a progress dialog is shown, and the result
 * fields are kept in activity state so they survive recreation through the saved Bundle.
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
 * Acts as the click listener for its own controls, so play, pause, stop, previous, next, shuffle
 * and repeat all go through one onClick that dispatches on the view id.
 */
public class Radio128001 extends SherlockListActivity implements View.OnClickListener {
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		Radio128001 owner;
		
		public AudioCacheServiceReceiver() {
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
		}			
	}
	
	/**
	 * True only when the cache service is bound, the uri is non-empty, and the path the cache
	 * service maps that uri to exists on disk. A null cacheService short-circuits before
	 * getFilePath is called.
	 */
	private static boolean isCachedFile(Radio128001 activity, String uri) {
		return activity.cacheService != null && uri != null && uri.length() > 0
				&& new File(activity.cacheService.getFilePath(uri)).exists();
    }
	
	/**
	 * Reconciles the cache service's per-item records with the playlist and the audio service on a
	 * background thread. Stale download flags are cleared, queued items may be auto-downloaded,
	 * and playing, streaming or paused marks are moved to the item the service is actually on. The
	 * Boolean result tells onPostExecute whether any record changed and the rows must be redrawn.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio128001 owner;
		
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean uiUpdateRequired = false;
			
			// sync the cache state with the track:
			if (owner.playlist != null && owner.cacheService != null) {
				// Both settings are read once per pass, so every item in the loop is judged
				// against the same values.
				final boolean keepFiles = CacheSettings.isCacheEnabled();
				final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				
				if (owner.audioService != null) {
					final Playlist svcList = owner.audioService.getPlaylist();
					// Decided once before the loop. When the service plays a different list, no
					// item below is treated as current.
					final boolean isCurList = owner.playlist.matches(svcList);
					
					AudioItem svcItem;
					
					if (isCurList) {
						svcItem = owner.audioService.getCurrentItem();
					}
					else {
						// Every later use of isCurItem is paired with isCurList, so comparing
						// against this placeholder never decides a branch on its own when the
						// lists differ.
						svcItem = AudioItem.empty();
					}
					
					final int size = owner.playlist.size();
					
					for (int i = 0; i < size; i++) {
						// Checked on each item so that cancel(true) from onStop ends the pass
						// early instead of walking the rest of the list.
						if (this.isCancelled()) {
							break;
						}
						
						final AudioItem curItem = owner.playlist.getItem(i);
						
						if (curItem != null) {
							final String uri = curItem.getUri();
							final boolean isCurItem = curItem.isSameAs(svcItem);
							
							if (owner.cacheService.hasItem(uri)) {
								// the cache service knows about the item in question
								CacheItem playlistItem = owner.cacheService.getItem(uri);
								
								// With caching turned off, every downloaded item fails the test
								// below. A pass with keepFiles false therefore clears the download
								// flag of every downloaded item in the list.
								if (playlistItem.isDownloaded()) {
									// a downloaded item whose file isn't kept on disk is marked as not downloaded
									if (!(keepFiles && isCachedFile(owner, uri))) {
										owner.cacheService.setDownloaded(uri, false);
										
										uiUpdateRequired = true;
									}
								}

								final CacheItem.CacheState state = playlistItem.getState();
								
								// Only items still QUEUED are auto-downloaded, and only when they
								// are downloadable and not a live stream; items in other states
								// fall to the branch below or are left alone.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									// it's not downloaded yet - should it be?
									if (curItem.isDownloadable() && !curItem.getSource().isLiveStream()) {
										owner.cacheService.downloadFile(curItem.getUri(), false, false);										
									}
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!isCurList || !isCurItem) {
										// the item is playing, but either the list no longer matches
										// or the item doesn't match
										owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										
										uiUpdateRequired = true;
									}
								}
							}
							
							// This block sits outside the hasItem check, so setStatus is called
							// for the current item even when hasItem returned false. A service
							// that is neither playing nor paused leaves the state unchanged.
							if (isCurList && isCurItem) {
								// the service is currently playing this item
								if (owner.audioService.isPlaying()) {
									// determine whether it is streaming or playing
									if (owner.audioService.isStreaming()) {
										owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										
										uiUpdateRequired = true;
									}
									else {
										owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										
										uiUpdateRequired = true;
									}
								}
								else if (owner.audioService.isPaused()) {
									owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									
									uiUpdateRequired = true;
								}
							}
						}
					}
				}
				else {
					// the service may have downloaded tracks that need to be cleaned up
					final int size = owner.playlist.size();
					
					// Without a bound audio service no item can be treated as current, so only the
					// downloaded-flag cleanup from the branch above is repeated.
					for (int i = 0; i < size; i++) {
						if (this.isCancelled()) {
							break;
						}
						
						final AudioItem curItem = owner.playlist.getItem(i);
						
						if (curItem != null) {
							final String uri = curItem.getUri();
							
							if (owner.cacheService.hasItem(uri)) {
								// the cache service knows about the item in question
								CacheItem playlistItem = owner.cacheService.getItem(uri);
								
								if (playlistItem.isDownloaded()) {
									// a downloaded item whose file isn't kept on disk is marked as not downloaded
									if (!(keepFiles && isCachedFile(owner, uri))) {
										owner.cacheService.setDownloaded(uri, false);
										
										uiUpdateRequired = true;
									}
								}
							}
						}
					}
				}
			}
		
			// The result is boxed because the task uses raw AsyncTask types; onPostExecute casts
			// it back.
			return new Boolean(uiUpdateRequired);
		}

		@Override
		protected final void onPostExecute(Object result) {
			final Boolean needUiUpdate = (Boolean)result;
			
			// onPostExecute runs on the UI thread, where notifyDataSetChanged may be called.
			// Cancelled tasks and passes that changed nothing skip the redraw.
			if (!this.isCancelled() && needUiUpdate) {
				final BaseAdapter adapter = (BaseAdapter)owner.getListAdapter();
				
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		
		@Override
		protected final void onCancelled() {
			
		}
	}

	/**
	 * Reacts to the audio service's broadcasts only while the service's playlist matches this
	 * activity's playlist, so playback of a different list never touches these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (isPlayingPlaylist()) {
				if ("com.BrideFen.broadcast.STATE_CHANGED".equals(action)) {
					String stateStr = intent.getStringExtra("com.BrideFen.extra.STATE");					
					int playerType = intent.getIntExtra("com.BrideFen.extra.PLAYER_TYPE", 0);
					
					// Enum.valueOf needs the exact constant name: a missing STATE extra raises
					// NullPointerException and an unknown name raises IllegalArgumentException.
					switch (PlaybackState.valueOf(stateStr)) {
						// A new track is starting: show its text, switch to the pause button, end
						// any paused blinking and rewind the seek bar and time to zero.
						case Preparing: {
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							
							updatePlayPauseButtons(true);
							
							// The blink timer is stopped only once timeCurrentView has been looked
							// up, which setTimeText does.
							if (blinkTask != null && timeCurrentView != null) {
								blinkTask.stop();
								
								timeCurrentView.setVisibility(View.VISIBLE);
							}
							
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							
							setTimeText("0:00");
							
							break;
						}
						
						case Playing: {
							// updatePlaybackUi rewrites the time, refreshes the title only when no
							// title view is cached, and schedules timeUpdater when the service is
							// playing.
							updatePlaybackUi();
							
							updatePlayPauseButtons(true);
							
							if (blinkTask != null && timeCurrentView != null) {
								blinkTask.stop();
								
								timeCurrentView.setVisibility(View.VISIBLE);
							}
							
							break;
						}
						
						case Stopped:
							// seekBar is cleared in onStop, so it is looked up again here so that
							// a stop after a restart can still rewind it.
							if (seekBar == null) {
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}
							
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							
							// reset the current time to zero:
							setTimeText("0:00");
							
							updatePlayPauseButtons(false);
							
							if (blinkTask != null && timeCurrentView != null) {
								blinkTask.stop();
								
								timeCurrentView.setVisibility(View.VISIBLE);
							}
							
							// The title is blanked only when it isn't already the no-track text,
							// so that placeholder survives a stop.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							
							break;
						
						case Paused: {
							// Paused keeps the last position on screen and lets blinkTask flash
							// the time text until a later state stops it.
							updatePlayPauseButtons(false);

							if (blinkTask != null) {
								blinkTask.start();
							}
							
							break;
						}
					}
					
					// refresh the list rows:
					final BaseAdapter adapter = (BaseAdapter)getListAdapter();
					
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.BrideFen.broadcast.POSITION_CHANGED".equals(action)) {
					// notify the UI that position has changed
					if (seekBar != null) {
						// The position goes to the seek bar only when one is cached; the time text
						// is updated either way, formatted by TimeFormatter.
						int seekPos = intent.getIntExtra("com.BrideFen.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPos);
						
						setTimeText(TimeFormatter.format(seekPos));
					}
					else {
						int seekPos = intent.getIntExtra("com.BrideFen.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(seekPos));
					}
				}
				else if ("com.BrideFen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String title = intent.getStringExtra("com.BrideFen.extra.NOW_PLAYING_TEXT");
					
					// An empty or absent text shows the no-track string. A non-empty text that
					// arrives while the service is stopped blanks the title instead, unless the
					// no-track string is already showing.
					if (title == null || title.length() == 0) {
						title = getString(R.string.no_track);
					}
					else if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							title = "";
						}
					}
					
					setTrackTitle(title);
				}
				else if ("com.BrideFen.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.BrideFen.extra.ERROR_MESSAGE");
					
					// An ERROR broadcast without a message leaves the title as it is.
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// neither a set ringtone nor an error from the ringtone service needs handling here
		}
	}
	
	/**
	 * Applies results from Radio128001_PlaylistManager. A loaded or expanded list replaces the
	 * activity's playlist and is pushed to the audio service, a failed load falls back to
	 * expanding from resources, and an expansion error ends the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.BrideFen.Radio128001.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {				
				// Decided against the old playlist before it is replaced; a service with no
				// playlist also counts, so the new list is handed to it. The flag only becomes
				// true when audioService is non-null, which guards the service calls below.
				boolean isPlayingPlaylist = false;
				
				if (audioService != null) {
					Playlist svcList = audioService.getPlaylist();
					
					isPlayingPlaylist = svcList == null || svcList.matches(playlist);
				}

				// Repeat is always reset to OFF on a freshly loaded list, while shuffle follows
				// the stored preference.
				final RepeatMode curRepeatMode = RepeatMode.OFF;
				final ShuffleMode curShuffleMode = getShuffleMode();
				final Playlist curPlaylist = Radio128001_PlaylistManager.getCurrentPlaylist();
				
				if (curPlaylist != null) {
					playlist = curPlaylist;
					
					playlist.setRepeatMode(curRepeatMode);
					playlist.setShuffleMode(curShuffleMode);

					// syncPlaylist carries the service's current track and playback state over to
					// the new instance before the list view and the service see it.
					syncPlaylist(Radio128001.this, playlist);

					updateList(getListView());

					// The loaded list is written back through the manager right away.
					savePlaylist();
					
					if (isPlayingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.refreshPlaylist();
					}

					// make sure the now-playing text is correct:
					updatePlaybackUi();

					// The list is a new instance, so a paused service needs the blinking time
					// restarted against it.
					if (audioService != null && isPlayingPlaylist() && audioService.getState() == PlaybackState.Paused) {
						if (blinkTask != null) {
							blinkTask.start();
						}
					}
				}
			}
			else if ("com.BrideFen.Radio128001.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {				
				// No stored copy could be loaded, so the list is rebuilt from the bundled resource
				// arrays.
				expandPlaylist();
			}
			else if ("com.BrideFen.Radio128001.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as PLAYLIST_LOADED, except that no save is requested here, because
				// expandPlaylist already asks the manager to save after expanding;
				// updatePlaybackUi is not called.
				boolean isPlayingPlaylist = false;
				
				if (audioService != null) {
					Playlist svcList = audioService.getPlaylist();
					
					isPlayingPlaylist = svcList == null || svcList.matches(playlist);
				}

				final RepeatMode curRepeatMode = RepeatMode.OFF;
				final ShuffleMode curShuffleMode = getShuffleMode();
				final Playlist curPlaylist = Radio128001_PlaylistManager.getCurrentPlaylist();
				
				if (curPlaylist != null) {
					playlist = curPlaylist;
					
					playlist.setRepeatMode(curRepeatMode);
					playlist.setShuffleMode(curShuffleMode);

					syncPlaylist(Radio128001.this, playlist);

					updateList(getListView());

					if (isPlayingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.refreshPlaylist();
					}
				}
				
				// The spinner is hidden even when the manager returned no playlist.
				hideRefreshProgress();
			}
			else if ("com.BrideFen.Radio128001.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// nothing to do once the playlist is saved
			}
			else if ("com.BrideFen.Radio128001.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = intent.getStringExtra("com.BrideFen.PlaylistManager.extra.STATUS");
				
				if (statusStr != null) {
					// PlaylistStatus.valueOf throws on a name that isn't a constant. Only
					// ERROR_EXPANDING is acted on; other statuses are ignored.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					
					switch(status) {
						case ERROR_EXPANDING: {
							hideRefreshProgress();
							
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * -1 means the theme hasn't been resolved yet; onCreate fills it once from ActionBarHelper.
	 */
	int themeId = -1;
	
	/**
	 * Whether the track resources go through the playlist manager rather than being read directly.
	 * It chooses between building the list in onCreate and loading it, and it gates saving in
	 * onStop and refreshing in onRestart.
	 */
	private boolean playlistExpandable;
	private Playlist playlist;

	private boolean cacheServiceBound;
	private AudioCacheService cacheService;

	/**
	 * Cancelled with interruption and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	
	private SetRingtoneReceiver ringtoneReceiver;

	private AudioServiceReceiver audioServiceReceiver;
		
	private PlaylistManagerReceiver playlistReceiver;

	private AudioService audioService;
	
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;

	/**
	 * Set once the connection reports in. bindRequested covers the gap between bindService and
	 * onServiceConnected, so onStart never binds twice; onStop resets both.
	 */
	private boolean serviceBound = false;

	private boolean bindRequested = false;
	
	/**
	 * Keys for the instance-state Bundle written in onSaveInstanceState and read back in onCreate.
	 * The GettingTrackInfo key holds the pending AudioItem itself rather than a flag.
	 */
	private static final String BUNDLE_KEY_GETTING_INFO = "GettingTrackInfo";
	private static final String BUNDLE_KEY_SHOWING_INFO = "ShowingTrackInfo";
	private static final String BUNDLE_KEY_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String BUNDLE_KEY_INFO_TITLE = "TrackInfoTitle";
	private static final String BUNDLE_KEY_INFO_ALBUM = "TrackInfoAlbum";
	private static final String BUNDLE_KEY_INFO_ARTIST = "TrackInfoArtist";
	private static final String BUNDLE_KEY_INFO_YEAR = "TrackInfoYear";
	private static final String BUNDLE_KEY_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String BUNDLE_KEY_INFO_DESC = "TrackInfoDescription";
	private static final String BUNDLE_KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String BUNDLE_KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String BUNDLE_KEY_IS_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable"; 
	private static final String BUNDLE_KEY_STATUS_TEXT = "StatusText";
	
	/**
	 * Dialog ids for showDialog: GETTING_TRACK_INFO is the progress dialog whose preparation also
	 * starts the fetch, and DID_GET_TRACK_INFO is the result dialog.
	 */
	private static final int DID_GET_TRACK_INFO = 2;
	private static final int GETTING_TRACK_INFO = 3;

	/**
	 * Shared by all instances of the activity; used in onCreate to resolve the "list" entry for
	 * the action bar setup.
	 */
	private static ActionBarHelper.ThemeResolver themeHelper = new ActionBarHelper.ThemeResolver();
	
	/**
	 * True while the track-info result dialog is up; its OK button and cancel clear it.
	 * onSaveInstanceState only records the scroll offset while it is set.
	 */
	boolean showingTrackInfo;
	
	/**
	 * The item whose info is being fetched. It must be set before showDialog(GETTING_TRACK_INFO)
	 * because onPrepareDialog reads it, and it is saved in the Bundle so an unfinished fetch is
	 * recognised after recreation.
	 */
	AudioItem pendingItem;
	TrackInfoTask infoTask;

	/**
	 * Values shown by the DID_GET_TRACK_INFO dialog; a null or empty field hides its whole
	 * section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	
	/**
	 * Set when showRefreshProgress runs before the refresh menu item exists; onCreateOptionsMenu
	 * starts the spinner once the item is there.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item. It is set true on the expandable paths in
	 * onCreate and restored from the Bundle.
	 */
	private boolean needRefreshAction;
	
	private View trackInfoView;

	/**
	 * Looked up lazily by setTimeText. Blink and timer code null-check it because the lookup may
	 * not have happened yet.
	 */
	private TextView timeCurrentView;
	
	/**
	 * Holds list scroll state from onSaveInstanceState or onRestoreInstanceState until onResume
	 * applies it once and clears it.
	 */
	private Parcelable savedListState;

	/**
	 * Added to list positions to get playlist indices, and subtracted when scrolling the list to a
	 * playlist index.
	 */
	private int playlistOffset;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private ImageView albumArtView;

	private MenuItem refreshMenuItem;

	/**
	 * True only when onCreate ran without a saved Bundle. The first of updateList or
	 * onServiceConnected to see both a playlist and a service may start track 0 and then clears
	 * it, so autoplay is attempted at most once per launch.
	 */
	private boolean freshStart;

	/**
	 * Switches for the context-menu entries and the share menu item; onContextItemSelected checks
	 * the first four again when an entry is chosen.
	 */
	private boolean ringtoneEnabled = false;

	private boolean notificationEnabled = false;

	private boolean alarmEnabled = false;

	private boolean shareEnabled = true;

	private boolean shareMenuEnabled = false;

	/**
	 * Reused by showToast so a new status message replaces the previous one instead of queuing
	 * behind it.
	 */
	private Toast statusToast = null;

	/**
	 * The visibility to apply on the next blink tick; it is flipped after each tick.
	 */
	private boolean blinkVisible = false;
	
	private final Handler handler = new Handler();
	
	/**
	 * Each run shows or hides the current-time text according to blinkVisible and then flips it,
	 * so consecutive runs alternate. It is started on pause and stopped on preparing, playing and
	 * stopped.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Shows the service position once and reschedules itself 1000 ms later only while the service
	 * is playing, so the chain ends by itself on pause or stop. A position of -1 is shown as 0:00.
	 */
	private Runnable timeUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						
						setTimeText(TimeFormatter.format(currentPosition));
					}
					else {
						seekBar.setProgress(currentPosition);
						
						setTimeText("0:00");
					}
					
					if (audioService.isPlaying()) {
						seekBar.postDelayed(timeUpdater, 1000);
					}
				}
				else {
					int currentPosition = audioService.getPosition();
					
					if (currentPosition != -1) {
						setTimeText(TimeFormatter.format(currentPosition));
					}
					else {
						setTimeText("0:00");
					}
					
					// Without a cached seek bar, the next run is posted through the time view
					// instead.
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(timeUpdater, 1000);
					}
				}
			}
		}
	};
	
	/**
	 * On connect, the activity reconciles its playlist with whatever the service already holds,
	 * then may autoplay on a fresh start. A disconnect only clears the bound flag.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			final ServiceBinder binder = (ServiceBinder)service;
			
			audioService = (AudioService)binder.getService();

			serviceBound = true;
			
			updatePlaybackUi();
			
			if (audioService != null && Radio128001.this.isPlayingPlaylist()) {
				if (audioService.getState() == PlaybackState.Paused) {
					if (blinkTask != null) {
						blinkTask.start();
					}
				}
			}
			
			if (playlist != null && audioService != null) {
				Playlist svcList = audioService.getPlaylist();
				
				// A non-empty service list that isSameAs ours replaces our instance, so the
				// activity, adapter and service share one object and its index and state. An empty
				// or absent service list is given ours instead, and a non-empty but different one
				// is left alone.
				if (svcList != null && svcList.size() != 0) {
					if (playlist.isSameAs(svcList)) {					
						// they are the same item - use the same instance:
						playlist = svcList;
						
						audioService.refreshPlaylist();
						
						audioService.setAutoPlay(false);
						
						PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
						
						if (adapter != null) {
							adapter.setPlaylist(svcList);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.refreshPlaylist();
					
					audioService.setAutoPlay(false);
				}
				
				// svcList was read before any setPlaylist above, so matches compares against the
				// list the service had when it connected. Track 0 starts when the service is
				// stopped, or paused on some other list.
				if (freshStart) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(svcList))) {
						playTrackAt(0);
					}
					
					freshStart = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			// The data file name is selected immediately after binding, before any other call
			// reaches the cache service.
			cacheService = (AudioCacheService)binder.getService();
			cacheServiceBound = true;
			
			// pass the file name that we want to use:
			cacheService.selectFile("Radio128001_cache.dat");							
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			pendingLoader = null;
		}
	};
	
	private CacheSession pendingLoader;
	private SeekBar seekBar;
	private String statusText;
	private TextView trackTitleView;
	
	/**
	 * Hands newPlaylist to the audio service, first carrying over the current track and playback
	 * state when the service already has a list. If the service's list differs from the activity's
	 * current list and doesn't match the new one either, the method returns without touching the
	 * service. Otherwise the service's index is kept while its item is still the service's current
	 * item; if not, that current item is looked up in newPlaylist by identity, then by uri.
	 * Example: service index 3 but current item Y, found at 5 in newPlaylist, gives 5.
	 */
	private static void syncPlaylist(Radio128001 activity, Playlist newPlaylist) {
		if (activity.audioService != null && newPlaylist != null) {
			Playlist svcPlaylist = activity.audioService.getPlaylist();
			
			if (svcPlaylist != null) {
				Playlist.reset();
				
				if (!svcPlaylist.isEqualTo(activity.playlist)) {
					if (!svcPlaylist.matches(newPlaylist)) {
						// playlist is determined to be completely different, do not re-sync
						return;
					}
					
					// find the correct track in case it has moved:
					int curIndex = svcPlaylist.getCurrentIndex();
					
					if (curIndex != -1) {
						AudioItem item = svcPlaylist.getItem(curIndex);
						
						if (!AudioItem.areSame(item, activity.audioService.getCurrentItem())) {
							item = activity.audioService.getCurrentItem();
							
							if (item != null) {
								curIndex = newPlaylist.indexOf(item);
								
								if (curIndex == -1) {
									curIndex = newPlaylist.indexOfUri(item.getUri());
								}
							}
							else {
								curIndex = -1;
							}
						}
					}
					else {
						AudioItem item = activity.audioService.getCurrentItem();
						
						if (item != null) {
							curIndex = newPlaylist.indexOf(item);
							
							if (curIndex == -1) {
								curIndex = newPlaylist.indexOfUri(item.getUri());
							}
						}
						else {
							curIndex = -1;
						}
					}
					
					// An index that isn't valid in newPlaylist, such as -1 from a failed lookup,
					// is not applied, and the new list keeps its own index.
					if (newPlaylist.isValidIndex(curIndex)) {
						newPlaylist.setCurrentIndex(curIndex);
					}
				}

				PlaybackState state = activity.audioService.getState();
				
				newPlaylist.setState(state);
			}
			
			// Also reached when the service has no list at all, so in that case the new list is
			// always installed.
			activity.audioService.setPlaylist(newPlaylist);
			
			activity.audioService.refreshPlaylist();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);
		
		// The controls layout is put into the music_controls stub at runtime; if inflation yields
		// nothing, the stub is hidden.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			
			// With View.NO_ID the inflated root keeps the id given in radio_controls.
			stub.setInflatedId(View.NO_ID);
			
			View controls = stub.inflate();
			
			if (controls == null) {
				stub.setVisibility(View.GONE);
			}
			else {
				TextView title = (TextView)controls.findViewById(R.id.track_title);
				
				if (title != null) {
					// Parsing is guarded because ColorParser signals text it can't read with
					// IllegalArgumentException, and the title then keeps its layout color.
					final String color = "#bebebe";
					
					try {
						int c = ColorParser.parse(color);
							
						title.setTextColor(c);
					}
					catch (IllegalArgumentException ex) {
						// if the color can't be parsed correctly, it's
						// not the end of the world, so just ignore it...
					}
				}
			}
		}
		
		// Buttons are looked up only if not already cached; updatePlayPauseButtons uses the same
		// lazy lookup.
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
		
		ActionBar actionBar = getSupportActionBar();
		
		if (actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar, false, themeHelper.resolve(this, "list"));
			
			ActionBarHelper.applyTheme(this, actionBar, themeId);
		}
		
		ListView list = getListView();

		// Long-pressing a row opens onCreateContextMenu.
		registerForContextMenu(list);

		boolean isGettingTrackInfo = false;
		
		// Restores the info-dialog fields, status text and refresh flags. A saved pendingItem
		// means a track-info fetch was in progress when the activity went away.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_KEY_SHOWING_INFO);
			pendingItem = (AudioItem)savedInstanceState.getParcelable(BUNDLE_KEY_GETTING_INFO);
			
			if (pendingItem != null) {
				isGettingTrackInfo = true;
			}
			
			trackInfoTitle = savedInstanceState.getString(BUNDLE_KEY_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(BUNDLE_KEY_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(BUNDLE_KEY_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(BUNDLE_KEY_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(BUNDLE_KEY_INFO_SHOUTCAST);			
			trackInfoDescription = savedInstanceState.getString(BUNDLE_KEY_INFO_DESC);
			trackInfoScrollY = savedInstanceState.getInt(BUNDLE_KEY_INFO_SCROLL_Y, 0);
			
			statusText = savedInstanceState.getString(BUNDLE_KEY_STATUS_TEXT);
			
			if (statusText != null) {
				setTrackTitle(statusText);
			}
						
			startProgressWhenReady = savedInstanceState.getBoolean(BUNDLE_KEY_START_PROGRESS_WHEN_READY);
			
			needRefreshAction = savedInstanceState.getBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION);
			
			playlistExpandable = savedInstanceState.getBoolean(BUNDLE_KEY_IS_PLAYLIST_EXPANDABLE);
		}
		
		// Only a launch without saved state may autoplay; see freshStart.
		freshStart = savedInstanceState == null;
		
		// When the manager is already loading or expanding, its broadcast will deliver the
		// playlist, so no new load is started here; only the spinner is shown if it is expanding.
		boolean manualMode = Radio128001_PlaylistManager.isLoadingOrExpanding(this);

		if (!manualMode) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio128001_track_types, R.array.Radio128001_track_files);

			// A list that needs no expanding is built synchronously from the four resource arrays,
			// with repeat OFF and the stored shuffle mode, and shown at once.
			if (!playlistExpandable) {
				playlist = new PlaylistBuilder(this).setName("Radio128001/radio_playlist_510201_378700_128001").loadFromResources(this, R.array.Radio128001_track_files, R.array.Radio128001_track_titles, R.array.Radio128001_track_descriptions, R.array.Radio128001_track_types).setAdvanceMode(AdvanceMode.AUTOMATIC).setShuffleMode(getShuffleMode()).setRepeatMode(RepeatMode.OFF).setOwner(getClass().getName()).build();

				updateList(list);
			}
			else {
				// When a track-info dialog is showing or being fetched, the load asks for a
				// maximum age of 0 instead of 86400000 ms (24 hours); the value goes to the
				// manager as MAX_AGE_MILLISECS.
				boolean delayLoad = showingTrackInfo || isGettingTrackInfo;
				
				needRefreshAction = true;
				
				loadPlaylist(delayLoad ? 0 : 86400000L);
			}
		}
		else {
			// Only a first launch checks expandability again; after recreation the flag restored
			// from the Bundle is kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio128001_track_types, R.array.Radio128001_track_files);
				
				needRefreshAction = playlistExpandable;
			}

			boolean loading = Radio128001_PlaylistManager.isExpanding(this);

			if (loading) {
				showRefreshProgress();
			}
		}
		
		// allow media volume control  
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		final LinearLayout layout = (LinearLayout)findViewById(R.id.contentLayout);
		
		ActivityTracker.onCreate(this, layout);
		
		ActivityHelper.init(this);
		
		// The display rotation is recorded here; rotation stays -1 if no display is available.
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay(); 
		
		if (display != null) {
			rotation = display.getRotation();
		}
	}

	private boolean retainingInstance;
	private int rotation = -1;
	
	@Override
	protected void onStart() {
		super.onStart();
		
		ActivityTracker.onStart(this);
		
		ActionBarHelper.refreshTheme(getSupportActionBar(), themeId);
		
		streamMode = PodcastPreferences.getDefaultPlayMode(this);		
		
		// BIND_AUTO_CREATE creates the service if it isn't running; the START action and
		// PLAYER_TYPE extra travel on the bind intent.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			
			final Intent startIntent = new Intent("com.BrideFen.audio.action.START", null, this, AudioService.class);
	
			startIntent.putExtra("com.BrideFen.extra.PLAYER_TYPE", 3);
	
			this.bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is registered only while its field is null, and onStop unregisters and
		// nulls it, so repeated start and stop cycles never register one twice.
		if (audioServiceReceiver == null) {				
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
	        IntentFilter actionFilter = new IntentFilter("com.BrideFen.SetRingtoneService.RINGTONE_SET");
	        actionFilter.addAction("com.BrideFen.SetRingtoneService.ERROR");
	        actionFilter.addCategory(Intent.CATEGORY_DEFAULT);

	        ringtoneReceiver = new SetRingtoneReceiver();
	        if (ringtoneReceiver != null) {
	        	registerReceiver(ringtoneReceiver, actionFilter);
	        }
		}

		if (playlistReceiver == null) {
	        IntentFilter actionFilter = new IntentFilter("com.BrideFen.Radio128001.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        actionFilter.addAction("com.BrideFen.Radio128001.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        actionFilter.addAction("com.BrideFen.Radio128001.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        actionFilter.addAction("com.BrideFen.Radio128001.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        actionFilter.addAction("com.BrideFen.Radio128001.PlaylistManager.broadcast.ERROR");
	        actionFilter.addCategory(Intent.CATEGORY_DEFAULT);

	        playlistReceiver = new PlaylistManagerReceiver();
	        if (playlistReceiver != null) {
	        	registerReceiver(playlistReceiver, actionFilter);
	        }
		}
		
		// Refreshes the controls if the service is already connected; otherwise onServiceConnected
		// does it when the bind completes.
		updatePlaybackUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
		// For expandable lists, the manager's last status decides the refresh: an EXPANDED list is
		// expanded again and a SAVED one is reloaded with a maximum age of 86400000 ms. Other
		// statuses do nothing.
		if (playlistExpandable) {
			ActivityTracker.onRestart();
			
			final PlaylistStatus status = Radio128001_PlaylistManager.getStatus(this);
			
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override 
	protected void onResume() {
		super.onResume();
		
		// Applied once and then cleared, so later resumes keep the user's own scrolling.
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

	@Override 
	protected void onPause() {
		ActivityTracker.onPause(this);
		
		super.onPause();
		
		// The scroll position and current track are written to preferences on every pause, so
		// updateList can restore them on a later launch.
		savePosition();
		
		retainingInstance = false;
	}
	
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		if (playlistExpandable) {
			// Skipped while the manager is saving or expanding; an expansion started here already
			// asks the manager to save afterwards.
			if (!Radio128001_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Unbinding resets both flags so that the next onStart binds again.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			
			serviceBound = false;
			bindRequested = false;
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
		
		// Cached views are dropped so the next lookups go through findViewById; clearing
		// trackTitleView also makes updatePlaybackUi rewrite the title.
		trackTitleView = null;
		
		seekBar = null;
		
		hideRefreshProgress();
		
		ActivityTracker.onStop(this);
	}
	
	@Override 
	protected void onDestroy() {
		ActivityTracker.onDestroy(this);
		
		super.onDestroy();

		// Interrupts any track-info fetch so its callback doesn't run against a destroyed
		// activity, then releases the album art drawables.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		
		pendingItem = null;
		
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
		// The list state is also kept in savedListState so that onResume can apply it.
		savedListState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", savedListState);


        if (pendingItem != null) {
        	outState.putParcelable(BUNDLE_KEY_GETTING_INFO, pendingItem);
        }
        
        outState.putBoolean(BUNDLE_KEY_SHOWING_INFO, showingTrackInfo);

        // The scroll offset is written only while the info dialog is showing; otherwise the key is
        // absent and onCreate reads the default 0.
        if (showingTrackInfo) {
        	if (trackInfoView != null) {
        		View scrollView = trackInfoView.findViewById(R.id.scrollview);
        		
        		if (scrollView != null) {
        			trackInfoScrollY = scrollView.getScrollY();
        			
        			outState.putInt(BUNDLE_KEY_INFO_SCROLL_Y, trackInfoScrollY);
        		}
        	}
        }

        outState.putString(BUNDLE_KEY_INFO_TITLE, trackInfoTitle);
        outState.putString(BUNDLE_KEY_INFO_ALBUM, trackInfoAlbum);
        outState.putString(BUNDLE_KEY_INFO_ARTIST, trackInfoArtist);
        outState.putString(BUNDLE_KEY_INFO_YEAR, trackInfoYear);
        outState.putString(BUNDLE_KEY_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(BUNDLE_KEY_INFO_DESC, trackInfoDescription);
        
        outState.putBoolean(BUNDLE_KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(BUNDLE_KEY_IS_PLAYLIST_EXPANDABLE, playlistExpandable);
        
        outState.putString(BUNDLE_KEY_STATUS_TEXT, statusText);
    }
    
    @Override
	protected void onRestoreInstanceState(Bundle state) {
	    super.onRestoreInstanceState(state);
	    
	    savedListState = state.getParcelable("listState");
	}	
	
	/**
	 * Registers an empty playlist with the manager and asks it to fill that list from the four
	 * resource arrays and then save it to Radio128001_playlist.json. The outcome arrives as
	 * PLAYLIST_EXPANDED or ERROR, and the spinner shown here stays until one of them hides it.
	 */
	private void expandPlaylist() {		
		final Intent startIntent = new Intent("com.BrideFen.Radio128001.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio128001_PlaylistManager.class);

		final Playlist newPlaylist = new PlaylistBuilder(this).setName("Radio128001/radio_playlist_510201_378700_128001").setAdvanceMode(AdvanceMode.AUTOMATIC).setShuffleMode(getShuffleMode()).setRepeatMode(RepeatMode.OFF).setOwner(getClass().getName()).build();
		
		if (newPlaylist != null) {
			Radio128001_PlaylistManager.setCurrentPlaylist(newPlaylist);
			
			startIntent.putExtra("com.BrideFen.PlaylistManager.extra.FILES_RES_ID", R.array.Radio128001_track_files);
			startIntent.putExtra("com.BrideFen.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio128001_track_titles);
			startIntent.putExtra("com.BrideFen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio128001_track_descriptions);
			startIntent.putExtra("com.BrideFen.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio128001_track_types);
			startIntent.putExtra("com.BrideFen.PlaylistManager.extra.FILENAME", "Radio128001_playlist.json");
			startIntent.putExtra("com.BrideFen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(startIntent);
	
			showRefreshProgress();
		}
		else {
			// If the builder gives nothing, the user is told and the list is refreshed with the
			// playlist it already had.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();

			updateList(getListView());
		}
	}
	
	/**
	 * The adapter is created once and afterwards only handed the new playlist, so the ListView
	 * keeps the same adapter across reloads.
	 */
	private void updateList(ListView list) {
		if (list != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio128001));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			
			// restore the scroll position:
			SharedPreferences settings = this.getPreferences(MODE_PRIVATE);
			
			if (settings != null) {
				// Values written by savePosition; with nothing saved yet, the list starts at row 0
				// with offset 0.
				int index = settings.getInt("listIndex", 0);
				int top = settings.getInt("listTop", 0);
				
				getListView().setSelectionFromTop(index, top);
			}
			
			// The same autoplay rule as onServiceConnected: track 0 plays if the service is
			// stopped, or paused on a different list.
			if (freshStart && playlist != null && audioService != null) {
				Playlist svcList = audioService.getPlaylist();
				
				boolean isSvcSame = playlist.matches(svcList);
				
				if (audioService.isStopped() || (audioService.isPaused() && !isSvcSame)) {
					playTrackAt(0);
				}
				
				freshStart = false;
			}
		}
	}
	
	/**
	 * The index is set on the playlist before the play request, and the service is then given this
	 * same instance. Nothing is sent when the adapter has no item at pos or audioService is null.
	 */
	private void playTrackAt(int pos) {
		if (playlist != null) {
			playlist.setCurrentIndex(pos);
		}
		
		AudioItem item = (AudioItem)getListAdapter().getItem(pos);
		
		if (item == null) {
			return;
		}
		else {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				
				audioService.refreshPlaylist();
				
				audioService.setAutoPlay(false);
				
				// The play action and target class come from the service itself; TRACK_INDEX
				// carries the position to play.
				final Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				startIntent.putExtra("com.BrideFen.extra.TRACK_INDEX", pos);
				startService(startIntent);
				
				// Clearing the cached title view makes updatePlaybackUi rewrite the title for the
				// new track.
				trackTitleView = null;
				
				// When the connection has dropped, the same play intent is used to bind again;
				// otherwise the controls are refreshed now.
				if (!serviceBound) {
					bindRequested = true;
					
					bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updatePlaybackUi();
				}
			}
			else {
				return;
			}
		}
	}
	
	@Override
	protected void onListItemClick(ListView lv, View v, int position, long id) {		
		// Converts the row position to a playlist index; a negative result is ignored.
		int index = playlistOffset + position;
		
		if (index >= 0) {
			playTrackAt(index);
		}
        
        super.onListItemClick(lv, v, position, id);
    }
	
	/**
	 * Applies the mode to the service and the local playlist and stores its enum name under
	 * REPEAT_MODE in the shared com.BrideFen.AudioActivity preferences, which onClick reads back
	 * to cycle modes. A non-empty status is shown as a toast.
	 */
	private void setRepeatMode(RepeatMode mode, String status) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		
		SharedPreferences settings = getSharedPreferences("com.BrideFen.AudioActivity", MODE_PRIVATE);
		
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				
				editor.commit();
			}
		}
		
		if (status != null && status.length() > 0) {
			showToast(status);			
		}
	}
	
	/**
	 * The mode is written into both the activity's and the service's lists, which may be one
	 * instance after onServiceConnected adopts the service's list, and stored as PLAYLIST_MODE for
	 * getShuffleMode.
	 */
	private void setShuffleMode(ShuffleMode mode, String status) {
		if (playlist != null) {
			playlist.setShuffleMode(mode);
		}
		
		final Playlist svcList = audioService != null ? audioService.getPlaylist() : null;
		
		if (svcList != null) {
			svcList.setShuffleMode(mode);
		}
		
		SharedPreferences settings = getSharedPreferences("com.BrideFen.AudioActivity", MODE_PRIVATE);
		
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				
				editor.commit();
			}
		}
		
		if (status != null && status.length() > 0) {
			showToast(status);			
		}
	}
	
	/**
	 * Prefers the stored PLAYLIST_MODE, then the playlist's mode, then the service's mode, and
	 * falls back to SEQUENTIAL. A stored name that isn't a ShuffleMode constant makes valueOf
	 * throw.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode mode = null;
		
		SharedPreferences settings = getSharedPreferences("com.BrideFen.AudioActivity", MODE_PRIVATE);
		String stored = settings != null ? settings.getString("PLAYLIST_MODE", null) : null;
		
		if (stored != null) {
			mode = ShuffleMode.valueOf(stored);
		}
		
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getShuffleMode();
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		
		return mode;
	}
	
	private void savePosition() {
		final ListView list = getListView();
		
		// Example: if row 12 is the first visible row and 30 px of it are scrolled off the top,
		// this saves 12 and -30, which setSelectionFromTop(12, -30) in updateList restores.
		final int index = list.getFirstVisiblePosition();
		
		// save the offset of the first visible child, which may be partially scrolled off the top:
		View child = list.getChildAt(0);
		int top = child == null ? 0 : child.getTop();
		
		SharedPreferences settings = this.getPreferences(MODE_PRIVATE);
		
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				
				// The playback state and current track are stored only when a playlist exists.
				if (playlist != null) {
					editor.putString("playerState", playlist.getState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				
				editor.commit();
			}
		}
	}
	
	/**
	 * The list menu is inflated before the default menu, so its items come first. The share
	 * provider receives an intent built now from the current track. The refresh item is kept only
	 * when needRefreshAction is set, and a spinner requested earlier starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		final MenuInflater inflater = this.getSupportMenuInflater();
		
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		MenuItem item = null;
		
		if (shareMenuEnabled) {
			item = menu.findItem(R.id.share);
			
			if (item != null) {
				final ShareActionProvider shareProvider = (ShareActionProvider)item.getActionProvider();
				
				if (shareProvider != null) {
					shareProvider.setShareHistoryFileName("share_history.xml");
					
					shareProvider.setShareIntent(createShareIntent());
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		
		inflater.inflate(R.menu.default_options_menu, menu);
		
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		}
		else {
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
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		boolean handled = false;
		
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				// Stop is sent to the service as an intent rather than as a direct call.
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			
			handled = true;
			
			break;
			
		case R.id.refresh: {
			savePosition();
			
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
			// Scrolls to the service's current index, turned into a row by subtracting
			// playlistOffset, only when the service plays this list and that index is valid here;
			// otherwise a toast says there is no current track.
			if (isPlayingPlaylist() && playlist.isValidIndex(audioService.getPlaylist().getCurrentIndex())) {
				getListView().setSelection(audioService.getPlaylist().getCurrentIndex() - playlistOffset);
				handled = true;
				break;
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			
			handled = true;
			
			break;
		}
		}
		
		if (handled) {
			return true;
		}
		else {
			// give the ActionBarHelper a chance to handle the option item
			if (ActionBarHelper.handleOptionsItem(this, item)) {
				return true;
			}
		}
		
		return super.onOptionsItemSelected(item);
    }
	
	/**
	 * True only when both the service and the playlist exist and the playlist matches the
	 * service's list.
	 */
	private boolean isPlayingPlaylist() {
		boolean isSame = false;
		
		if (audioService != null && playlist != null) {
			final Playlist svcList = audioService.getPlaylist();
			
			if (playlist.matches(svcList)) {
				isSame = true;
			}
		}
		
		return isSame;
	}
	
	/**
	 * Each entry's group id names the action and its item id is the row position;
	 * onContextItemSelected adds playlistOffset back. Example: a long-press on row 2 with offset 0
	 * gives the ringtone entry group 1 and id 2.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		
		int pos = info.position + playlistOffset;
				
		if (playlist != null && playlist.isValidIndex(pos)) {
			AudioItem item = playlist.getItem(pos);
			
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());

				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// The ringtone entry appears only on devices that report phone service.
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			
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
	
	/**
	 * An item id of -1 is ignored, and groups without a case go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = false;
		
		final int id = item.getItemId();
		
		if (id != -1) {
			final int index = id + playlistOffset;
			
			switch (item.getGroupId()) {
			case 1:
				if (ringtoneEnabled) {
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
				}
				
				break;
				
			case 2:
				if (notificationEnabled) {
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				}
				
				break;
				
			case 3:
				if (alarmEnabled) {
					setAsSound(index, RingtoneManager.TYPE_ALARM);
				}
				
				break;
				
			case 4:
				if (shareEnabled) {
					Intent sendIntent = null;
					
					if (playlist != null) {
						final AudioItem selItem = playlist.getItem(index);
						
						if (selItem != null) {
							String desc = describeTrack(selItem);
							
							// A track with nothing to describe falls back to a "listening to" line
							// naming the app.
							if (desc.length() == 0) {
								desc = getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, themeId));
							}
							
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, desc);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				
				break;
				
			case 6:
				if (playlist != null) {
					final AudioItem selItem = playlist.getItem(index);
					
					if (selItem != null) {
						boolean isLive = selItem.getSource().isLiveStream();
						
						// pendingItem must be set before showDialog, because onPrepareDialog for
						// GETTING_TRACK_INFO reads it to start the fetch.
						pendingItem = selItem;
						
						showDialog(GETTING_TRACK_INFO);
					}
				}
				
				break;
				
			case 11:
				if (playlist != null) {
					final AudioItem selItem = playlist.getItem(index);
					
					if (selItem != null) {
						if (selItem.isDownloadable() && !selItem.getSource().isLiveStream()) {					
							// With the cache service bound, the download starts directly;
							// otherwise the service is started with a DOWNLOAD intent carrying the
							// uri and the AUTOPLAY flag.
							if (cacheService != null) {
								cacheService.downloadFile(selItem.getUri(), false, true);
							}
							else {
								final Intent startIntent = new Intent("com.BrideFen.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								startIntent.putExtra("com.BrideFen.extra.FROM_URI", selItem.getUri());
								startIntent.putExtra("com.BrideFen.extra.AUTOPLAY", true);
								
								startService(startIntent);
							}
						}
					}
				}
				
				break;
				
			case 12:
				if (playlist != null) {
					final AudioItem selItem = playlist.getItem(index);
					
					if (selItem != null) {
						if (selItem.isDownloadable() && !selItem.getSource().isLiveStream()) {
							if (cacheService != null) {
								cacheService.downloadFile(selItem.getUri(), false, false);
							}
							else {
								final Intent startIntent = new Intent("com.BrideFen.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								startIntent.putExtra("com.BrideFen.extra.FROM_URI", selItem.getUri());
								startIntent.putExtra("com.BrideFen.extra.AUTOPLAY", false);
								
								startService(startIntent);
							}
						}
					}				
				}
				
				break;
				
			case 13:
				if (playlist != null && cacheService != null) {
					final AudioItem selItem = playlist.getItem(index);
					
					if (selItem != null) {
						cacheService.cancelDownload(selItem.getUri());
					}
				}
				
				break;
				
			case 14:
				playTrackAt(index);
				
				break;
				
			case 15:
				playTrackAt(index);
				
				break;
				
			case 16:
				if (audioService != null && playlist != null) {
					boolean isMatch = playlist.matches(audioService.getPlaylist());
					boolean isAvail  = playlist.isCurrentIndex(index);
					
					// Pause here, and stop in the next group, are sent only when this list is the
					// service's and the chosen row is its current item.
					if (isMatch && isAvail) {
						audioService.refreshPlaylist();
						
						audioService.setAutoPlay(false);
						
						final Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						
						startService(startIntent);
					}
				}
				
				break;
				
			case 17:
				if (audioService != null && playlist != null) {
					boolean isMatch = playlist.matches(audioService.getPlaylist());
					boolean isAvail  = playlist.isCurrentIndex(index);
					
					if (isMatch && isAvail) {
						audioService.refreshPlaylist();
						
						audioService.setAutoPlay(false);
						
						final Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						
						startService(startIntent);						
					}
				}
				
				break;
				
			case 18: {
				if (audioService != null && playlist != null) {
					boolean isMatch = playlist.matches(audioService.getPlaylist());
					boolean isAvail  = playlist.isCurrentIndex(index);
					
					boolean changed = false;
					
					// Rewinds the chosen track. For the service's current item, the playback
					// position is reset as well; in both branches the cache service's stored
					// progress for its uri goes to 0 when that service is bound, and the rows are
					// redrawn if anything changed.
					if (isMatch && isAvail) {
						audioService.refreshPlaylist();
						
						audioService.setAutoPlay(false);

						audioService.resetPosition();
						
						if (cacheService != null) {
							String uri = playlist.getTrackUri(index);
							
							cacheService.setProgress(uri, 0);
						}

						changed = true;
					}
					else {
						if (cacheService != null) {
							String uri = playlist.getTrackUri(index);
							
							cacheService.setProgress(uri, 0);
							
							changed = true;
						}
					}
					
					if (changed) {
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				
				break;
			}
				
			case 19:
				if (playlist != null) {
					final AudioItem selItem = playlist.getItem(index);
					
					if (selItem != null) {						
						// A bound cache service deletes the file directly; otherwise a DELETE
						// intent starts the service with the uri.
						if (cacheService != null) {
							cacheService.deleteCachedFile(selItem.getUri());
						}
						else {
							final Intent startIntent = new Intent("com.BrideFen.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							startIntent.putExtra("com.BrideFen.extra.FROM_URI", selItem.getUri());
							
							startService(startIntent);
						}
					}
				}
				
				break;
				
			default:
				return super.onContextItemSelected(item);
			}
			
			handled = true;
		}
		
		return handled ? true : super.onContextItemSelected(item);
	}

	/**
	 * Id 0 is delegated to DialogFactory. A dialog is created once per id and reused until
	 * removeDialog drops it.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		final LayoutInflater factory = LayoutInflater.from(this);
		
		switch (id) {
			case 0: return DialogFactory.create(this);
			
			case DID_GET_TRACK_INFO:
				// trackInfoView is kept in a field because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll offset.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { 
						@Override
						public final void onClick(DialogInterface dialog, int whichButton) { 
					        showingTrackInfo = false;
						} 
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
				
				break;
				
			case GETTING_TRACK_INFO: {
	        	final ProgressDialog progressDialog = new ProgressDialog(this);
	        	
	        	dialog = progressDialog;
	        	
	            progressDialog.setMessage(this.getString(R.string.getting_track_info));
	            progressDialog.setIndeterminate(true);
	            // Cancelling the progress dialog interrupts the fetch and removes the dialog, so
	            // the next showDialog builds a fresh one and runs the fetch again through
	            // onPrepareDialog.
	            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	            	@Override
	            	public final void onCancel(DialogInterface dialog) {
	            		if (infoTask != null) {
	            			infoTask.cancel(true);
	            			infoTask = null;
	            			
	            			pendingItem = null;
	            			
	                        removeDialog(GETTING_TRACK_INFO);
	            		}
	            	}
	            });
				
				break;
			}
				
			default:
				dialog = super.onCreateDialog(id);
		}
		
		return dialog;
	}
	
	/**
	 * Runs on every showDialog, so the result dialog's contents, and the fetch behind the progress
	 * dialog, are redone each time.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
			case DID_GET_TRACK_INFO: {
				// Each of the five sections below shows its heading, divider line and text only
				// when its value is non-empty, and hides all three otherwise.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
					
					if (titleView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleView.setText(trackInfoTitle);
						}
						else {
							titleView.setText(getString(R.string.track_has_no_title));
						}
					}
					
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
									
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}
	
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}
									
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							
							// The saved scroll offset is applied in a posted runnable so it runs
							// after the dialog has laid out its content.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}

				break;
			}
				
			case GETTING_TRACK_INFO: {
				// The fetch depends on the source: a live stream goes to ShoutcastInfoTask with
				// its uri, an asset is read through its file descriptor, and anything else goes to
				// RemoteTrackInfoTask. Each path that gets a result removes the progress dialog
				// and shows DID_GET_TRACK_INFO.
				final AudioItem selItem = pendingItem;
				
				if (selItem != null) {
					if (selItem.getSource().isLiveStream()) {
						pendingItem = selItem;
						
						// live streams report their server's status instead of file tags
						ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new ShoutcastInfoTask.LocalTrackInfoCallback() {
							@Override
							public final void onResult(ShoutcastInfo info) {
								removeDialog(GETTING_TRACK_INFO);
								
								pendingItem = null;
								
								// A null or empty info falls back to the item's own title and an
								// empty server section.
								if (info != null && info != ShoutcastInfo.empty()) {
									String newline = System.getProperty("line.separator");
									
									// Example: item title "Station" with song title "Song" gives
									// "Station", an empty line, then "Song".
									if (info.getSongTitle().length() > 0) {
										trackInfoTitle = selItem.getTitle() + newline + newline + info.getSongTitle();
									}
									else {
										trackInfoTitle = selItem.getTitle();
									}
									
									// A nonzero status reads as online, and zero as offline.
									// Current and unique listeners, peak, maximum and bitrate
									// follow, each on its own line.
									trackInfoShoutcast = new StringBuilder()
											.append(info.getStatus() != 0 ? getString(R.string.metadata_status_online)
											: getString(R.string.metadata_status_offline)).append(newline)
											.append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.getCurrentListeners()),
											Integer.valueOf(info.getUniqueListeners()))).append(newline)
											.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.getPeakListeners())))
											.append(newline)
											.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.getMaxListeners())))
											.append(newline).append(getString(R.string.metadata_bitrate, Integer.valueOf(info.getBitrate())))
											.toString();
								}
								else {
									trackInfoTitle = selItem.getTitle();
									trackInfoShoutcast = "";
								}
								
								// Tag fields are cleared because this path only reports server
								// data, and the description comes from the item.
								trackInfoArtist = "";
								trackInfoAlbum = "";
								trackInfoYear = "";
								trackInfoDescription = selItem.getDescription();
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								infoTask = null;
								
								showDialog(DID_GET_TRACK_INFO);
							}
						});
						
						infoTask = shoutcastTask;
						
						shoutcastTask.execute(new String[] { selItem.getUri() });
					}
					else {
						pendingItem = selItem;
						
						MetadataListener tagCallback = new MetadataListener() {
							@Override
							public final void onMetadata(TrackMetadata tags) {
								removeDialog(GETTING_TRACK_INFO);
								
								pendingItem = null;
								
								// The title always comes from the item; tags only supply artist,
								// album and year, and a null tags object blanks all three.
								trackInfoTitle = selItem.getTitle();
								
								if (tags != null) {
									trackInfoArtist = tags.getArtist();
									trackInfoAlbum = tags.getAlbum();
									trackInfoYear = tags.getYear();
								}
								else {
									trackInfoArtist = "";
									trackInfoAlbum = "";
									trackInfoYear = "";
								}
								
								trackInfoShoutcast = "";
								trackInfoDescription = selItem.getDescription();
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								infoTask = null;
								
								showDialog(DID_GET_TRACK_INFO);
							}
						};
						
						if (selItem.isAsset()) {
							AssetTrackInfoTask assetTask = new AssetTrackInfoTask(tagCallback);
							
							infoTask = assetTask;
							
							try {
								String url = selItem.getUri();
								String folder = playlist != null ? playlist.getFolder() : null;
								// Example: folder "music" and uri "a.mp3" open "music/a.mp3"; with
								// a null or empty folder, the uri alone is the asset path.
								String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
								
								assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
							}
							catch (IOException ex) {
								ex.printStackTrace();
								
								infoTask = null;
								pendingItem = null;
								
								// The fallback is posted rather than run inline so that
								// removeDialog and showDialog happen after onPrepareDialog
								// returns.
								if (handler != null) {
									// show what is known about the track without its tags
									handler.post(new Runnable() {
										@Override
										public final void run() {
											removeDialog(GETTING_TRACK_INFO);
											
											pendingItem = null;
											infoTask = null;
											
											trackInfoTitle = selItem.getTitle();
											trackInfoArtist = "";
											trackInfoAlbum = "";
											trackInfoYear = "";
											trackInfoShoutcast = "";
											trackInfoDescription = selItem.getDescription();
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											
											showDialog(DID_GET_TRACK_INFO);
										}
									});
								}
							}
						}
						else {
							RemoteTrackInfoTask urlTask = new RemoteTrackInfoTask(tagCallback);
							
							infoTask = urlTask;
							
							urlTask.execute(new String[] { selItem.getUri() });
						}
					}
				}
				else if (handler != null) {
					// With no pending item, the progress dialog is removed on a later pass of the
					// message loop and a toast reports the failure.
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(GETTING_TRACK_INFO);
							
							Toast.makeText(Radio128001.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
						}
					});
				}
				
				break;
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * A null TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts as none.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telman = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		
		return telman == null || telman.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks, in order: external storage is mounted, a playlist exists, the index is valid, the
	 * item isn't a live stream, and a ringtone needs phone service. Only then does
	 * SetRingtoneService get the item, the playlist folder and the RingtoneManager type.
	 */
	private void setAsSound(int index, int type) {
		String state = Environment.getExternalStorageState();
		
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				final AudioItem selItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				
				if (selItem != null) {
					if (selItem.getSource().isLiveStream()) {
						final String typeName = getRingtoneTypeName(type);
						
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
					}
					else {
						if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else {
							Intent setIntent = new Intent(this, SetRingtoneService.class);
							
							setIntent.putExtra("com.BrideFen.SetRingtoneService.AUDIO_ITEM", selItem);
							setIntent.putExtra("com.BrideFen.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							setIntent.putExtra("com.BrideFen.SetRingtoneService.RINGTONE_TYPE", type);
							
							startService(setIntent);
						}
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			final String typeName = getRingtoneTypeName(type);
			
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Maps the three RingtoneManager types to display names for toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		final String name;
		
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				name = getString(R.string.ringtone);
				
				break;
			}
			
			case RingtoneManager.TYPE_NOTIFICATION: {
				name = getString(R.string.notification_sound);
				
				break;
			}
			
			case RingtoneManager.TYPE_ALARM: {
				name = getString(R.string.alarm_sound);
				
				break;
			}
			
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		
		return name;
	}
	
	/**
	 * While the service is active, the text is "listening to" the now-playing text, followed by
	 * the current item's uri when that uri is shareable. Otherwise the playlist's current item is
	 * described. If either path gives an empty string, a line naming the app is used instead.
	 */
	private Intent createShareIntent() {		
		String desc = "";
		
		if (audioService != null && audioService.isActive()) {
			final String title = audioService.getNowPlayingText();
			
			// The no-track placeholder is not shared as a title.
			if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
				desc = getString(R.string.listening_to, title);
			}

			AudioItem item = audioService.getCurrentItem();
			
			if (item != null && item.isUriShareable()) {
				if (desc.length() > 0) {
					desc = desc + " ";
				}
				
				desc = desc + item.getUri();
			}
		}
		else {
			if (playlist != null) {
				int index = playlist.getCurrentIndex();
				
				if (index != -1) {				
					AudioItem item = playlist.getCurrentItem();
					
					desc = describeTrack(item);
				}
			}
		}
		
		if (desc.length() == 0) {
			desc = getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, themeId));
		}
		
		final Intent sendIntent = new Intent(Intent.ACTION_SEND);

		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_TEXT, desc);
		
		return sendIntent;
	}
	
	/**
	 * Builds "title (artist, album, year)" from the parts that are non-empty and appends the uri
	 * when it is shareable, all inside the listening_to string. Example: title "Song", artist "A",
	 * no album, year "1999" gives "Song (A, 1999)". An item without a title is described by its
	 * uri, or by an empty string.
	 */
	private String describeTrack(AudioItem selItem) {
		String desc = "";
		
		if (selItem != null) {
			String title = selItem.getTitle();
			
			if (title != null && title.length() > 0) {
				String artist = selItem.getArtist();
				String album = selItem.getAlbum();
				String year = selItem.getYear();
				
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;				
				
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

				if (selItem.isUriShareable()) {
					if (title.length() > 0) {
						title = title + " ";
					}
					
					title = title + selItem.getUri();
				}
			}
			else {
				String url = selItem.getUri();
				
				if (url != null && url.length() > 0) {
					title = selItem.getUri();
				}
				else {
					title = "";
				}
			}
			
			desc = title;
		}
		
		return getString(R.string.listening_to, desc);		
	}
	
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					
					audioService.refreshPlaylist();

					final Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

					// Sends the playlist's current index, or 0 when there is no playlist.
					int curTrack = playlist != null ? playlist.getCurrentIndex() : 0;
					
					startIntent.putExtra("com.BrideFen.extra.TRACK_INDEX", curTrack);
					startIntent.putExtra("com.BrideFen.extra.PLAYER_TYPE", 3);
					
					startService(startIntent);
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					final Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(startIntent);					
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					final Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(startIntent);
				}
			}
			else if (id == R.id.prev) {
				// When this list isn't the one playing, previous and next only move the playlist's
				// own current index and redraw the rows; nothing is sent to the service.
				if (this.isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.previous();
					
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (this.isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.advance(AdvanceReason.MANUAL);

					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle_box) {
				ShuffleMode curMode = getShuffleMode();
				
				if (curMode == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat_box) {
				SharedPreferences settings = getSharedPreferences("com.BrideFen.AudioActivity", MODE_PRIVATE);
				// The stored mode cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a stored
				// name that isn't a RepeatMode constant makes valueOf throw.
				RepeatMode curRepeat = settings != null ? RepeatMode.valueOf(settings.getString("REPEAT_MODE", RepeatMode.OFF.name())) : RepeatMode.OFF;
				
				switch(curRepeat) {
					case OFF: {
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						
						break;
					}
					
					case ONE_TRACK: {
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						
						break;
					}
					
					case ALL_TRACKS: {
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						
						break;
					}
				}
			}
		}
	}
		
	/**
	 * Swaps the refresh item for an indeterminate progress view, or defers that until
	 * onCreateOptionsMenu if the item doesn't exist yet.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			
			startProgressWhenReady = false;
		}
		else {
			// the menu isn't ready yet, so start the progress once it is
			startProgressWhenReady = true;
		}
	}
	
	private void hideRefreshProgress() {		
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		
		// Also cancels any deferred start, so a menu created later shows no spinner.
		startProgressWhenReady = false;
	}
	
	private void updatePlaybackUi() {
		// Does nothing unless the service plays this list. The title is written only when no title
		// view is cached yet, and timeUpdater is scheduled 1000 ms out while playing.
		if (audioService != null && Radio128001.this.isPlayingPlaylist()) {
			if (audioService.isActive()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				
				int currentPosition = audioService.getPosition();
				
				if (currentPosition != -1) {
					setTimeText(TimeFormatter.format(currentPosition));
				}
				else {
					setTimeText("0:00");
				}
				
				if (audioService.isPlaying() && timeCurrentView != null) {				
					timeCurrentView.postDelayed(timeUpdater, 1000);
				}
			}
			else {
				setTimeText("0:00");
			}
			
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	
	/**
	 * Asks the manager to load Radio128001_playlist.json, passing maxAge as MAX_AGE_MILLISECS; the
	 * outcome arrives as one of the broadcasts that PlaylistManagerReceiver handles.
	 */
	private void loadPlaylist(long maxAge) {
		final Intent startIntent = new Intent("com.BrideFen.Radio128001.PlaylistManager.action.LOAD", null, this, Radio128001_PlaylistManager.class);
		startIntent.putExtra("com.BrideFen.PlaylistManager.extra.FILENAME", "Radio128001_playlist.json");		
		startIntent.putExtra("com.BrideFen.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		
		startService(startIntent);
	}

	private void savePlaylist() {
		final Intent startIntent = new Intent("com.BrideFen.Radio128001.PlaylistManager.action.SAVE", null, this, Radio128001_PlaylistManager.class);

		startIntent.putExtra("com.BrideFen.PlaylistManager.extra.FILENAME", "Radio128001_playlist.json");		
		
		// The playlist is registered with the manager before the service starts, so the save
		// request acts on this instance.
		Radio128001_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(startIntent);
	}
	
	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button replaces play only when the service is playing and its list is this
		// one, so playback of another list still shows play here.
		boolean curListPlaying = isPlaying && this.isPlayingPlaylist();
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			if (curListPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if (pauseButton != null) {
			if (curListPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void showToast(String status) {
		// Empty or null messages are dropped. A single Toast is reused, so only its text changes
		// between calls.
		if (status != null && status.length() > 0) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (statusToast != null) {
				statusToast.setText(status);
				statusToast.show();
			}
		}
	}
	
	private void setTimeText(String text) {
		// The view is looked up on first use and cached until onStop clears cached views.
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}
	
	private void setTrackTitle(String text) {
		// statusText is stored even when no title view is found, so it can be saved in the Bundle
		// and restored in onCreate.
		statusText = text;
		
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}
}
