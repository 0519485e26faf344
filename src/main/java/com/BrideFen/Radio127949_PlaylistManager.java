/*
 * Carries out playlist requests queued to an IntentService: loading a saved playlist file,
 * expanding the current playlist with tracks from string-array resources, and saving it back to a
 * file. The loaded or expanded playlist lives in a static field shared by all instances and by
 * callers of setPlaylist and getPlaylist. Each step passes through setStatus, which keeps the
 * status in memory and in private preferences, where the static getStatus helpers read it. Results
 * go out as broadcasts in the default category. Cancel intents are intercepted in onStartCommand
 * on the main thread, so they can reach a loader or builder that is still running.
 */
package com.BrideFen;

import static com.BrideFen.PlaylistStatus.*;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.BrideFen.Playlist.PlaylistBuilder;
import com.BrideFen.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio127949_PlaylistManager extends IntentService {

	/**
	 * Preferences file for the persisted status key STATUS; setStatus and getStatus must agree on
	 * this name.
	 */
	private static final String PREFERENCES =
		"com.BrideFen.Radio127949.PlaylistManager";

	public static final String ACTION_CANCEL =
		"com.BrideFen.Radio127949.PlaylistManager.action.CANCEL";
	public static final String ACTION_LOAD =
		"com.BrideFen.Radio127949.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND =
		"com.BrideFen.Radio127949.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE =
		"com.BrideFen.Radio127949.PlaylistManager.action.SAVE";

	/**
	 * Each broadcast is sent with Intent.CATEGORY_DEFAULT, so receivers should register for that
	 * category along with these actions.
	 */
	public static final String BROADCAST_ERROR =
		"com.BrideFen.Radio127949.PlaylistManager."+
		"broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.BrideFen.Radio127949.PlaylistManager."+
		"broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.BrideFen.Radio127949.PlaylistManager."+
		"broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_LOADED =
		"com.BrideFen.Radio127949.PlaylistManager."+
		"broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED =
		"com.BrideFen.Radio127949.PlaylistManager."+
		"broadcast.PLAYLIST_SAVED";

	/**
	 * Keys shared by request intents and outgoing broadcasts; EXTRA_FILENAME and EXTRA_STATUS are
	 * used in both directions.
	 */
	private static final String EXTRA_PLAYLIST_ID =
		"com.BrideFen.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILENAME =
		"com.BrideFen.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.BrideFen.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID =
		"com.BrideFen.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		"com.BrideFen.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.BrideFen.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.BrideFen.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.BrideFen.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS =
		"com.BrideFen.PlaylistManager.extra.STATUS";

	// default maximum age of a saved playlist: 24 hours in milliseconds
	private static final long ONE_DAY = 86400000L;


	/**
	 * Static, so the playlist outlives the service instance that produced it and every later
	 * request reads the same object.
	 */
	private static Playlist playlist              = null;
	/**
	 * Volatile because the main thread (onStartCommand, onDestroy) and the worker thread
	 * (onHandleIntent) both touch these fields.
	 */
	private volatile PlaylistLoader  loader       = null;
	private volatile PlaylistBuilder expander     = null;
	/**
	 * Set only when a cancel intent arrives; the load and expand branches test it after doing
	 * their work.
	 */
	private volatile boolean cancelled            = false;
	private volatile PlaylistStatus  status       = UNKNOWN;


	public Radio127949_PlaylistManager () {
		super("Radio127949_PlaylistManager");
	}

	static void setPlaylist (Playlist p) {
		playlist = p;
	}

	static Playlist getPlaylist () {
		return playlist;
	}

	@Override
	public void onCreate () {
		super.onCreate();
	}

	@Override
	public void onDestroy () {
		// When status is SAVING the loader is left untouched, so destroying the service does not
		// flag a file write as cancelled.
		if ((status != SAVING) && (loader != null)) {
			if (loader.isLoading() || loader.isSaving()) {
				loader.cancelReason = PlaylistLoader.CancelReason.CANCELLED;
			}
		}
		if ((expander != null) &&
			  (expander.isStarted() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Intercepts cancel here, because onHandleIntent would only see it after the running job
	 * finishes. The superclass still queues the cancel intent, and onHandleIntent then skips it.
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) { loader.cancelReason = PlaylistLoader.CancelReason.CANCELLED; }
				if (expander != null) { expander.cancel(); }
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent (Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();

			// ================= load ================ //
			if (ACTION_LOAD.equals(action)) {
				setStatus(LOADING);
				Playlist p = null;
				String filename =
					intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to ONE_DAY when the extra is absent; a value of 0 or below disables the
				// age check in loadPlaylist.
				long maxAgeMillisecs =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,ONE_DAY);
				// A null or empty filename is reported as ERROR_LOADING and no load is attempted.
				if ((filename == null) || "".equals(filename)) {
					setStatus(ERROR_LOADING);
					broadcastError(filename,null);
				}
				else {
					p = loadPlaylist(filename,maxAgeMillisecs);
					// Tested after the load returns, so a cancel from onStartCommand or onDestroy
					// turns even a successful load into CANCELLED_LOADING.
					if (! cancelled &&
						  (loader == null || ! loader.isCancelled()) &&
						  (expander == null || ! expander.isCancelled())) {
						if (p != null) {
							if (p != null) {
								Intent bcast = new Intent();
								bcast.setAction(BROADCAST_PLAYLIST_LOADED);
								bcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist changes only on an uncancelled, non-null
								// load.
								playlist = p;
								bcast.putExtra(EXTRA_FILENAME,filename);
								sendBroadcast(bcast);
							}
						}
						else {
							// The status name is included so receivers can tell STALE, NOT_FOUND
							// and ERROR_LOADING apart.
							Intent bcast = new Intent();
							bcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							bcast.addCategory(Intent.CATEGORY_DEFAULT);
							bcast.putExtra(EXTRA_STATUS,status.name());
							bcast.putExtra(EXTRA_FILENAME,filename);
							sendBroadcast(bcast);
						}
					}
					else {
						setStatus(CANCELLED_LOADING);
						broadcastError(filename,null);
					}
				}
			}
			// ================= expand ================ //
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(EXPANDING);
				Playlist p = null;
				Playlist expanded = null;
				// Copied into a local once, so setPlaylist on another thread cannot swap the
				// source during expansion; its ID is used in error broadcasts.
				final Playlist currentPlaylist = playlist;
				if (currentPlaylist == null) {
					setStatus(ERROR_EXPANDING);
					broadcastError(null,null);
				}
				else {
					String oldPlaylistID = currentPlaylist.getId();
					// All four resource IDs default to 0 when missing, so callers must provide
					// each one for getStringArray to find an array.
					int filesResID =
						intent.getIntExtra(EXTRA_FILES_RES_ID,0);
					int titlesResID =
						intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
					int descriptionResID =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
					int trackTypesResID =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
					String filename =
						intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename suppresses the save. A null filename with the flag
					// set still leads to savePlaylist, which reports ERROR_SAVING.
					boolean saveAfter =
						("".equals(filename)) ? false :
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);
					if (cancelled) {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null,currentPlaylist.getId());
						return;
					}
					else if (currentPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// Kept in the field so that a cancel intent arriving while build runs
							// can call expander.cancel().
							expander = new PlaylistBuilder(currentPlaylist.getId(),currentPlaylist.getName());
							if (expander != null) {
								String[] filenames = res.getStringArray(filesResID);
								String[] titles = res.getStringArray(titlesResID);
								String[] descriptions = res.getStringArray(descriptionResID);
								String[] trackTypes = res.getStringArray(trackTypesResID);
								// The new playlist keeps the current ID and takes its tracks,
								// name, description and timestamp, then receives the four arrays
								// through addTracks.
								p =
									expander.
										setTracks(currentPlaylist.getTracks()).
										setName(currentPlaylist.getName()).
										setDescription(currentPlaylist.getDescription()).
										setTimestamp(currentPlaylist.getTimestamp()).
										addTracks(filenames,
										  titles,
										  descriptions,
										  trackTypes).
										build();
							}
						}
					}
					// Checked before the result, so a playlist built after cancel() is thrown away
					// and reported as CANCELLED_EXPANDING.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null,oldPlaylistID);
					}
					else if (p != null) {
						setStatus(EXPANDED);
						if (p != null) {
							Intent bcast = new Intent();
							bcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							bcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The field is assigned before sendBroadcast, so getPlaylist already
							// returns the expanded playlist when receivers run.
							playlist = expanded = p;
							bcast.putExtra(EXTRA_PLAYLIST_ID,expanded.getId());
							sendBroadcast(bcast);
						}
						if (saveAfter) {
							savePlaylist(expanded,filename);
						}
					}
					else {
						setStatus(ERROR_EXPANDING);
						broadcastError(null,oldPlaylistID);
					}
				}
			}
			// =================== save ================ //
			else if (ACTION_SAVE.equals(action)) {
				// Uses the shared playlist as it stands when this intent is processed; a null
				// playlist or missing filename becomes ERROR_SAVING in savePlaylist.
				setStatus(SAVING);
				Playlist p = playlist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(p,filename);
			}
			// ============= default ================== //
			else if (ACTION_CANCEL.equals(action)) {
				// ignore, this was already handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only for a successful load within the age limit. Otherwise it returns
	 * null and leaves STALE, NOT_FOUND or ERROR_LOADING in status, except that a cancelled load
	 * keeps LOADING.
	 */
	private Playlist loadPlaylist (String filename,
																long maxAgeMillisecs) {
		Playlist p = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load, so the file's age is measured against the moment the request
				// began.
				long millis = System.currentTimeMillis();
				loader.load(this,filename);
				if (loader.isCancelled()) { return p; }
				// Setting ERROR_LOADING here makes the PLAYLIST_NOT_LOADED broadcast carry that
				// status instead of LOADING.
				if (loader.hasFailed()) { setStatus(ERROR_LOADING); return p; }
				long deltaMillis = millis - loader.timestamp;
				// Worked example with the default 86400000 ms: a file stamped 90000000 ms earlier
				// is over the limit, so the status is STALE and nothing is returned. A file
				// stamped 3600000 ms earlier is FRESH. A future timestamp makes deltaMillis
				// negative and counts as stale.
				if (maxAgeMillisecs > 0 && (deltaMillis < 0 || deltaMillis > maxAgeMillisecs)) {
					setStatus(STALE);
				}
				else {
					p = loader.getPlaylist(this);
					setStatus(FRESH);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(ERROR_LOADING);
			}
		}
		return p;
	}

	/**
	 * Saves through a new PlaylistLoader stored in the field so onDestroy can check it, then
	 * announces SAVED or sends an error with the filename.
	 */
	private void savePlaylist (Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(ERROR_SAVING);
			broadcastError(filename,null);
		}
		else {
			setStatus(SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader == null) { return; }
			try {
				loader.save(this,filename);
				setStatus(SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME,filename);
				sendBroadcast(broadcast);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(ERROR_SAVING);
				broadcastError(filename,null);
			}
		}
	}

	/**
	 * Stores the status in memory for broadcasts and in preferences for getStatus. commit blocks
	 * until written; every caller here is on the worker thread.
	 */
	private void setStatus (PlaylistStatus s) {
		status = s;
		SharedPreferences sharedPrefs =
			getSharedPreferences(PREFERENCES,MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
			if (sharedPrefsEditor != null) {
				sharedPrefsEditor.putString("STATUS",s.name());
				sharedPrefsEditor.commit();
			}
		}
	}

	/**
	 * Callable from any context. Gives UNKNOWN until a status has been stored; an unrecognised
	 * stored name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus (ContextWrapper contextWrapper) {
		PlaylistStatus status = UNKNOWN;
		SharedPreferences sharedPrefs =
			contextWrapper.getSharedPreferences(PREFERENCES,MODE_PRIVATE);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS",UNKNOWN.name()));
			}
		}
		return status;
	}

	static boolean isExpanding (ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == EXPANDING);
	}

	/**
	 * Each helper reads the persisted value, which keeps LOADING, SAVING or EXPANDING if the
	 * process dies before a final status is written.
	 */
	static boolean isLoadingOrExpanding (ContextWrapper contextWrapper) {
		PlaylistStatus stat = getStatus(contextWrapper);
		return (stat == LOADING || stat == EXPANDING);
	}

	static boolean isSavingOrExpanding (ContextWrapper contextWrapper) {
		PlaylistStatus stat = getStatus(contextWrapper);
		return (stat == SAVING || stat == EXPANDING);
	}

	/**
	 * Carries the current status name so receivers know what failed; the filename and playlist ID
	 * extras appear only when non-null.
	 */
	private void broadcastError (String filename, String playlistID) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS,status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME,filename);
		}
		if (playlistID != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID,playlistID);
		}
		sendBroadcast(broadcast);
	}
}
