/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a broadcast. LOAD reads a file through a PlaylistLoader and rejects
 * it when older than the allowed age. EXPAND rebuilds the most recent playlist with tracks from
 * four string-array resources, and SAVE writes that playlist to a file. The static lastPlaylist
 * carries results between requests and to getLastPlaylist callers. Each status change is persisted
 * to private preferences for getStatus, and CANCEL is handled in onStartCommand so it can
 * interrupt running work.
 */
package com.BrideFen;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio127956_PlaylistManager extends IntentService {

	public Radio127956_PlaylistManager() {
		super("Radio127956_PlaylistManager");
	}
	
	/*
	 * Last loaded or expanded playlist
	 */
	private static Playlist lastPlaylist = null;
	
	/**
	 * Sets the playlist that EXPAND and SAVE start from; being static, it is shared by all
	 * instances in the process and outlives onDestroy.
	 */
	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}
	
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A loader still loading is flagged cancelled on teardown, but not while status is SAVING,
		// so a save in progress is not marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && 
				(loader.isLoading() || loader.isSaving())) {
			loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
		}
		// An expansion that has started or is running is cancelled, which onHandleIntent then
		// reports as CANCELLED_EXPANDING.
		if (expander != null && 
				(expander.isStarted() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/*
	 * The cancelled flag indicates whether or not the user has cancelled load or expansion for the current playlist.
	 * If the user cancelled, we shouldn't broadcast a playlist load or proceed with playlist expansion.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL reaches the loader and
	 * expander while onHandleIntent is still busy on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
		        // Stopping leads to onDestroy, which also cancels any loader or expander still
		        // active.
		        stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/*
	 * For loading and saving
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	/*
	 * For expanding
	 */
	private volatile Playlist.PlaylistBuilder expander;
	
	/*
	 * The current status of the service
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Runs on the worker thread for one intent at a time; each branch first sets a working status
	 * so pollers see it while the work runs, then broadcasts the outcome.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24 × 60 × 60 × 1000 = 86,400,000 ms, computed in int arithmetic,
				// which fits, before widening to long.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // Playlists older than 24 hours are stale
				
				// A missing or empty name fails at once with ERROR_LOADING; the error broadcast
				// omits the file name when it is null.
				if (playlistFileName == null || "".equals(playlistFileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
					return;
				}
				
				final Playlist playlist = loadPlaylist(playlistFileName, maxAgeMillis);
				// Any of the CANCEL flag, the loader's own cancelled state, or an expander left
				// cancelled by an earlier expansion suppresses the loaded result.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFileName, null);
					return;
				} else if (playlist == null) {
					// A null playlist without cancellation is reported as not loaded; EXTRA_STATUS
					// gives the reason, e.g. STALE or NOT_FOUND, or still LOADING when the loader
					// reported failure without throwing.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
					sendBroadcast(broadcastIntent);
					return;
				}
				
				// Okay, we've got a loaded playlist.
				if (playlist != null) {
					// Now broadcast to anyone who's listening
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Set the last playlist so that it can be requested later
					lastPlaylist = playlist;
					
					// Only the file name is sent; receivers get the playlist through
					// getLastPlaylist, which is why lastPlaylist is set first.
					broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
					sendBroadcast(broadcastIntent);
     			}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on whatever LOAD or setLastPlaylist stored last; with nothing
				// stored it fails with no id.
				Playlist playlist = lastPlaylist;
				
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				final String oldPlaylistId = playlist.getId();
				
				// Each extra is a resource id of a string array; the four arrays go together to
				// addTracks.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0); // Default to 0 (invalid id)
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0); // Default to 0 (invalid id)
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0); // Default to 0 (invalid id)
				final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0); // Default to 0 (invalid id)
				
				final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the flag and a non-empty name; a null name passes this test and is
				// then rejected by savePlaylist with ERROR_SAVING.
				final boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && !"".equals(playlistFileName);
				
				Playlist expandedPlaylist = null;
				// A CANCEL already received stops expansion before any resource is read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.getId());
					return;
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// Held in the field, not a local, so onStartCommand and onDestroy can
						// cancel it mid-build.
						expander = new Playlist.PlaylistBuilder(playlist.getId(), playlist.getName());
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] types = resources.getStringArray(typesResId);
							// The new playlist copies name, properties, options and attributes
							// from the old one and adds the resource tracks.
							expandedPlaylist = expander
											.setName(playlist.getName())
					    					.setProperties(playlist.getProperties())
					    					.setOptions(playlist.getOptions())
					    					.setAttributes(playlist.getAttributes())
					    					.addTracks(files, titles, descriptions, types)
					    					.build();
						}
					}
				}
				
				// A cancel during the build wins over any result, so a built playlist is dropped.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);
					return;
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					playlist = expandedPlaylist;
					
					// Okay, we've got an expanded playlist.
					if (playlist != null) {
						// Now broadcast to all listeners
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Set the last expanded playlist so that it can be requested later
						lastPlaylist = playlist;
						
						// lastPlaylist is replaced before sending, so a receiver calling
						// getLastPlaylist finds the playlist with this id.
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
						sendBroadcast(broadcastIntent);
	     			}
					
					// ... and also save it, if the flag is set
					if (saveAfterExpanding) {
						// Runs after the EXPANDED broadcast, so receivers see EXPANDED before
						// SAVED or ERROR.
						savePlaylist(playlist, playlistFileName);
					}
					
					return;
				}
				
				// Expansion failed
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				// Reached when resources were null or build() returned null.
				broadcastError(null, oldPlaylistId);
			} else if (ACTION_SAVE.equals(action)) {
				// Saves lastPlaylist, not a playlist carried in the intent; with nothing stored,
				// savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(lastPlaylist, playlistFileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Everything is handled by onStartCommand()
			}
		}
	}
	
	/*
	 * Helper system for loading a playlist (asynchronously).  Returns the loaded playlist or null if not loaded, canceled, etc.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAgeMillis) {
		// Now do the actual load
		Playlist playlist = null;
		// Held in the field so cancellation from onStartCommand or onDestroy reaches the loader
		// during load().
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before load(), so age is measured from the request time.
				long timeNow = System.currentTimeMillis();
				loader.load(this, playlistFileName);
				if (loader.isCancelled() || loader.hasFailed()) {
					playlist = null;
				} else {
					// Example: with the default limit, a timestamp 90,000,000 ms before timeNow
					// gives age 90,000,000 > 86,400,000, so the playlist is stale and null is
					// returned.
					long playlistAge = timeNow - loader.timestamp;
					// A limit of zero or less turns the age test off; a negative age, a timestamp
					// later than timeNow, counts as stale.
					if (maxAgeMillis > 0 && (playlistAge < 0l || playlistAge > maxAgeMillis)) {
						// Stale
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file gives NOT_FOUND and other I/O failures give ERROR_LOADING; both
				// return null, reported as NOT_LOADED.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/*
	 * Helper system for saving a playlist.  If save is successful, broadcasts PLAYLIST_SAVED; otherwise, broadcasts ERROR.
	 */
	private void savePlaylist(Playlist playlist, String playlistFileName) {
		
		// A missing playlist or file name fails before any loader is created.
		if (playlist == null || playlistFileName == null || "".equals(playlistFileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFileName, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Replaces the loader field; status is SAVING here, which keeps onDestroy from cancelling
		// this save.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, playlistFileName);
			// SAVED is set only after save() returns; an IOException skips it and the SAVED
			// broadcast.
			setStatus(PlaylistStatus.SAVED);
			
			// Now broadcast to anyone who's listening
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			
			broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
			sendBroadcast(broadcastIntent);
			
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFileName, null);
		}
	}
	
	/**
	 * Updates the in-memory status and persists its enum name so getStatus, called with another
	 * component's context, sees the same value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences prefs = getSharedPreferences("com.BrideFen.Radio127956.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so the stored value is current before the worker
				// thread continues.
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN until a status has been stored; the stored string must name a PlaylistStatus
	 * constant because valueOf is used.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus stat = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences("com.BrideFen.Radio127956.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			stat = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return stat;
	}
	
	/**
	 * These checks read the persisted value, so they report the last recorded status even when the
	 * service is not running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus stat = getStatus(context);
		return stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus stat = getStatus(context);
		return stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Sends the current status name; file name and playlist id are added only when non-null, so
	 * receivers must treat both as optional.
	 */
	private void broadcastError(String playlistFileName, String oldPlaylistId) {
		// Now broadcast to anyone who's listening
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
		}
		if (oldPlaylistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, oldPlaylistId);
		}
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Actions handled in onHandleIntent; CANCEL is acted on in onStartCommand instead.
	 */
	public static final String ACTION_LOAD = "com.BrideFen.Radio127956.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.BrideFen.Radio127956.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.BrideFen.Radio127956.PlaylistManager.action.SAVE";
	
	public static final String ACTION_CANCEL = "com.BrideFen.Radio127956.PlaylistManager.action.CANCEL";
	
	/**
	 * Outcome broadcasts, all with CATEGORY_DEFAULT; LOADED and SAVED carry EXTRA_FILENAME,
	 * EXPANDED carries EXTRA_PLAYLIST_ID.
	 */
	public static final String BROADCAST_LOADED = "com.BrideFen.Radio127956.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_NOT_LOADED = "com.BrideFen.Radio127956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_EXPANDED = "com.BrideFen.Radio127956.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_SAVED = "com.BrideFen.Radio127956.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	public static final String BROADCAST_ERROR = "com.BrideFen.Radio127956.PlaylistManager.broadcast.ERROR";
	
	// Used with actions that maintain a playlist object
	public static final String EXTRA_FILES_RES_ID = "com.BrideFen.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.BrideFen.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.BrideFen.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.BrideFen.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	// Used with actions that use an input or output file.
	public static final String EXTRA_FILENAME = "com.BrideFen.PlaylistManager.extra.FILENAME";
	
	// Used only with LOAD
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.BrideFen.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	// Used only with EXPAND
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.BrideFen.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Used with errors and with actions on playlist objects
	public static final String EXTRA_PLAYLIST_ID = "com.BrideFen.PlaylistManager.extra.PLAYLIST_ID";

	// Used with NOT_LOADED and ERROR
	public static final String EXTRA_STATUS = "com.BrideFen.PlaylistManager.extra.STATUS";
	
}
