/*
 * Runs playlist requests one at a time on a background worker. It can load a playlist from a file,
 * rejecting it when it is older than a maximum age; it can expand the current playlist with tracks
 * from string-array resources; and it can save a playlist to a file. The static current playlist
 * passes data between these steps: a successful load or expansion replaces it, and expansion and
 * saving read it. Each step records its progress through setStatus, in a field and in shared
 * preferences, and then sends a broadcast carrying the status, filename or playlist id. Cancel
 * requests are handled in onStartCommand on the main thread by setting flags that the worker
 * checks after loading and expanding.
 */
package com.BrideFen;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio127954_PlaylistManager extends IntentService {

	// Actions which may be specified in Intents sent to this
	// IntentService
	public static final String ACTION_LOAD_PLAYLIST
		= "com.BrideFen.Radio127954.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND_PLAYLIST
		= "com.BrideFen.Radio127954.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE_PLAYLIST
		= "com.BrideFen.Radio127954.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL_CURRENT_REQUEST
		= "com.BrideFen.Radio127954.PlaylistManager.action.CANCEL";

	// Optional extra parameters which may be specified in
	// Intents sent to this IntentService
	public static final String EXTRA_FILENAME
		= "com.BrideFen.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS
		= "com.BrideFen.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID =
		"com.BrideFen.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
		"com.BrideFen.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.BrideFen.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.BrideFen.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.BrideFen.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Extras of the broadcast Intents
	public static final String EXTRA_STATUS
		= "com.BrideFen.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID
		= "com.BrideFen.PlaylistManager.extra.PLAYLIST_ID";

	// Shared preferences
	private static final String PREFS_NAME
		= "com.BrideFen.Radio127954.PlaylistManager";

	// Maximum age of a playlist before it is considered stale
	public static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 86400000; // 24 hours

	// Broadcast actions
	private static final String BASE_BROADCAST_ACTION = "com.BrideFen.Radio127954.PlaylistManager.broadcast";
	private static final String CATEGORY_DEFAULT = "android.intent.category.DEFAULT";
	public static final String ACTION_PLAYLIST_LOADED = BASE_BROADCAST_ACTION + ".PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = BASE_BROADCAST_ACTION + ".PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = BASE_BROADCAST_ACTION + ".PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = BASE_BROADCAST_ACTION + ".PLAYLIST_SAVED";
	public static final String ACTION_ERROR = BASE_BROADCAST_ACTION + ".ERROR";

	// The status of the current request
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// The playlist
	private static Playlist currentPlaylist;

	// The helper objects used to load and expand playlists
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * These helper fields are written on the worker thread and read by onStartCommand and
	 * onDestroy on the main thread, which is why they are volatile; each new request overwrites
	 * them.
	 */
	private volatile Playlist.PlaylistBuilder expander;

	// Flag enabling cancellation of a load or expand operation
	private volatile boolean cancelled;

	public Radio127954_PlaylistManager() {
		super("Radio127954_PlaylistManager");
	}

	/**
	 * Lets other components install the playlist that a later expand or save request will use; the
	 * field is static, so it outlives any one service instance.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {

		// Let the superclass do its initialisation.
		super.onCreate();
	}

	@Override
	public void onDestroy() {

		// Cancel the current loader, unless it is saving a playlist.
		if (this.status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isLoading() || loader.isSaving()) {
				loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
			}
		}

		// Stop the expander.
		if (expander != null) {
			if (expander.isStarted() || expander.isRunning()) {
				expander.cancel();
			}
		}

		// Let the superclass do its cleanup.
		super.onDestroy();
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {

		// Inspect the intent to determine whether we should perform a cancellation.
		if (intent != null && ACTION_CANCEL_CURRENT_REQUEST.equals(intent.getAction())) {

			// Yes, so set the flag for the inner thread to detect.
			this.cancelled = true;

			if (this.loader != null) {
				this.loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
			}

			// Inform the current expander that we wish it to stop.
			if (this.expander != null) {
				this.expander.cancel();
			}

			// Stop the manager.  This does not destroy it immediately.
			stopSelf();
		}

		// Let the superclass do its work.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Runs on the worker thread, one intent at a time. The load, expand and save branches set a
	 * status before they broadcast, and that order matters because the error and not-loaded
	 * broadcasts copy the status field into EXTRA_STATUS.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		// Inspect the intent to determine why we were called.
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					Playlist newPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
					// The cancel flag, or either helper's cancelled state, overrides whatever
					// loadPlaylist set, so even a fully loaded playlist is discarded and reported
					// as CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						// A cancellation request arrived just before we broadcast our
						// results, so we'll just pretend we were cancelled.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (newPlaylist != null) {
						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(CATEGORY_DEFAULT);
							// The shared playlist is replaced only on success; a stale, missing or
							// failed load leaves the previous one in place.
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
					else {
						// Reached when loadPlaylist returned null without a cancellation, such as
						// a STALE, NOT_FOUND or ERROR_LOADING result; the status name tells
						// receivers which.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the shared playlist; copying it to a local keeps one
				// object in use even if the shared field is replaced.
				Playlist unexpandedPlaylist = currentPlaylist;
				if (unexpandedPlaylist != null) {
					String unexpandedPlaylistId = unexpandedPlaylist.getId();
					// The four ids default to 0, which is not a valid resource id, so callers must
					// send all of them or getStringArray below throws Resources.NotFoundException.
					int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypes_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveAs = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A missing filename extra yields null, which passes this test; savePlaylist
					// later rejects it and broadcasts an ERROR_SAVING error.
					if (!"".equals(saveAs) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
						saveAfterExpanding = true;
					}
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.getId());
						return;
					}
					else if (unexpandedPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistBuilder(unexpandedPlaylist.getId(),
									unexpandedPlaylist.getName());
							if (expander != null) {
								String[] files = resources.getStringArray(files_res_id);
								String[] titles = resources.getStringArray(titles_res_id);
								String[] descriptions = resources.getStringArray(descriptions_res_id);
								String[] trackTypes = resources.getStringArray(trackTypes_res_id);
								// The new playlist keeps the id, name, description, category,
								// timestamp and existing tracks of the current one, then gets the
								// tracks from the four arrays through addTracks.
								expandedPlaylist = expander.setDescription(unexpandedPlaylist.getDescription()).
										setCategory(unexpandedPlaylist.getCategory()).setTracks(unexpandedPlaylist.getTracks()).
										setTimestamp(unexpandedPlaylist.getTimestamp()).
										addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Only the builder's own cancelled state is checked here, so a cancel that
					// arrives during the build discards the result even when build() returned a
					// playlist.
					if ((expander != null && expander.isCancelled())) {
							// A cancellation request arrived just before we broadcast our
							// results, so we'll just pretend we were cancelled.
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, unexpandedPlaylistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
							sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, saveAs);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, unexpandedPlaylistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL_CURRENT_REQUEST.equals(action)) {
				// Cancelling the current request is handled in onStartCommand().
			}
		}
	}


	// Loads the playlist from the given file; a playlist older than
	// maxAgeMilliSecs (if positive) is reported as stale.
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long bootTimeMilliSecs = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load that did not fail returns null with the status still LOADING;
				// the caller then turns it into CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				// With the default limit of 86400000 ms, a timestamp two hours old gives an age of
				// 7200000 and is FRESH, and one 25 hours old gives 90000000 and is STALE. A future
				// timestamp gives a negative age and is STALE unless the limit is zero or below.
				long ageMilliSecs = bootTimeMilliSecs - loader.timestamp;
				if (maxAgeMilliSecs <= 0 || (ageMilliSecs >= 0 && ageMilliSecs <= maxAgeMilliSecs)) {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
				else {
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Writes the playlist through a loader built around it and left in the shared field; while the
	 * status is SAVING, onDestroy does not cancel it. Bad arguments or an IOException fall through
	 * to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
				broadcastIntent.addCategory(CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field feeds EXTRA_STATUS in broadcasts. The preference, written with commit(), lets the
	 * static helpers read the last status from any context, even after the service has stopped.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored; a stored string that is not a PlaylistStatus
	 * name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getSavedStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs =
				contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getSavedStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getSavedStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getSavedStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Sent for every failure and cancellation; the filename and playlist id extras are added only
	 * when non-null, so receivers must allow for either being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
}
