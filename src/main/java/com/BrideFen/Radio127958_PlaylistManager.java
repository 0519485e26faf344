package com.BrideFen;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio127958_PlaylistManager extends IntentService {

	// Static data.
	private static Playlist currentPlaylist;	// The current playlist.

	/**
	 * The playlist is static, so every instance of this service in the process shares it and it
	 * outlives each instance. LOAD and EXPAND replace it directly, as callers can through this
	 * setter.
	 */
	static void setCurrentPlaylist(Playlist playlist) {currentPlaylist = playlist;}
	static Playlist getCurrentPlaylist() {return currentPlaylist;}

	// Member data.
	private volatile Playlist.PlaylistLoader loader;		// The loader responsible for loading the playlist from an XML file.
	private volatile Playlist.PlaylistBuilder expander;	// The expander responsible for expanding the loaded playlist.
	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread. Nothing here clears cancelled, so once
	 * set it holds for the rest of this instance's life.
	 */
	private volatile boolean cancelled;			// True if the loading or expanding of the playlist has been flagged to cancel.
	private volatile PlaylistStatus status;		// The status of the current activity or, if none, the latest activity.

    /**
     * UNKNOWN is held only in memory. Nothing is stored in preferences until the first setStatus.
     */
    public Radio127958_PlaylistManager() {
        super("Radio127958_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
    }

	/**
	 * onCreate event.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * onDestroy event.
	 */
	@Override
	public void onDestroy() {

		// If the playlist manager has been stopped, then if its status is not SAVING
		// and the loader is currently loading or is currently parsing, then cancel the loader.
		if (status != PlaylistStatus.SAVING
		&&  loader != null
		&&  (loader.isLoading() || loader.isLoading())) {loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;}

		// If there is a playlist expander that is expanding, then cancel its expansion of the playlist.
		if (expander != null && (expander.isStarted() || expander.isRunning())) {expander.cancel();}
		// The loader is not flagged while status is SAVING, so a save in progress is not asked to
		// stop when the service is destroyed.
		super.onDestroy();
	}

	/**
	 * onStartCommand event.
	 *
	 * @param intent	The intent.
	 * @param flags		(See super class for a description)
	 * @param startId	(See super class for a description)
	 * @return			(See super class for a description)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is acted on here, on the main thread. onHandleIntent runs queued intents one at a
		// time and would reach it only after the running LOAD or EXPAND ends.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.BrideFen.Radio127958.PlaylistManager.action.CANCEL".equals(action)) {

				// Flag to cancel the playlist loader or expander.
				cancelled = true;

				// If the playlist loader exists, then cancel it.
				if (loader != null) {loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;}

				// If the playlist expander exists, then cancel it.
				if (expander != null) {expander.cancel();}

				// Stop the service.
				stopSelf();
			}
		}
		// Every intent, including CANCEL, is still passed to super, which queues it for
		// onHandleIntent. That is why onHandleIntent has an empty CANCEL branch.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * onHandleIntent event.
	 *
	 * @param intent		The intent.
	 */
	@Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if ("com.BrideFen.Radio127958.PlaylistManager.action.LOAD".equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				// Load the playlist from the XML file.
				final String filename = intent.getStringExtra("com.BrideFen.PlaylistManager.extra.FILENAME");
				// The default 86400000 ms is 24 × 60 × 60 × 1000, one day. Passing 0 turns the age
				// check off in loadPlaylist.
				final long maxAgeMilliSecs = intent.getLongExtra(
													"com.BrideFen.PlaylistManager.extra.MAX_AGE_MILLISECS",
													86400000L);	// One day by default.
				// A missing or empty filename goes straight to ERROR_LOADING, and no loader is
				// created.
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = this.loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation is checked only after loading ends. A CANCEL that arrives
					// mid-load gives CANCELLED_LOADING and leaves currentPlaylist unchanged, even
					// if a playlist was parsed.
					if (!cancelled
					&& (loader == null || !loader.isCancelled())
					&& (expander == null || !expander.isCancelled())) {

						// Broadcast a message.
						if (playlist != null) {

							// Broadcast a confirmation that the playlist was loaded.
							Intent sendIntent = new Intent();
							sendIntent.setAction("com.BrideFen.Radio127958.PlaylistManager.broadcast.PLAYLIST_LOADED");
							sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is set before the broadcast so receivers calling
							// getCurrentPlaylist see the new one.
							currentPlaylist = playlist;
							sendIntent.putExtra("com.BrideFen.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(sendIntent);
						}
						else {

							// Broadcast that the playlist could not be loaded.
							Intent sendIntent = new Intent();
							sendIntent.setAction("com.BrideFen.Radio127958.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is whatever loadPlaylist last set: STALE, NOT_FOUND,
							// ERROR_LOADING, or FRESH when parse returned null.
							sendIntent.putExtra("com.BrideFen.PlaylistManager.extra.STATUS", status.name());
							sendIntent.putExtra("com.BrideFen.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(sendIntent);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			}
			else if ("com.BrideFen.Radio127958.PlaylistManager.action.EXPAND".equals(action)) {

				// Expand the playlist.
				setStatus(PlaylistStatus.EXPANDING);

				// The playlist is read once into a local, so a concurrent setCurrentPlaylist
				// cannot swap the source partway through expansion.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.getId();
					Playlist expanded = null;
					// Resource ids default to 0, which names no resource. The caller must supply
					// all four array ids for getStringArray to find them.
					final int filesResId = intent.getIntExtra("com.BrideFen.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.BrideFen.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.BrideFen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.BrideFen.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.BrideFen.PlaylistManager.extra.FILENAME");
					// This is true only when the extra is set and the filename is not "". A
					// missing filename is left to savePlaylist's own checks.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra("com.BrideFen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.getId());
						return;
					}
					else {
						final Resources resources = getResources();
						if (resources != null) {
							// The builder is stored in the field before building so a CANCEL or
							// onDestroy on the main thread can call cancel() on it while build
							// runs.
							expander = new Playlist.PlaylistBuilder(playlist.getId(), playlist.getName());
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								// Copy the loaded playlist into the builder and add the tracks from the resource arrays.
								expanded = expander.setBaseUrls(playlist.getBaseUrls())
										.setName(playlist.getName())
										.setDescription(playlist.getDescription())
										.setTracks(playlist.getTracks())
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					// Cancellation wins over a result. Even a built playlist is discarded, and
					// currentPlaylist keeps the unexpanded one.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					}
					else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Broadcast a confirmation that the playlist was expanded and is ready.
						if (expanded != null) {
							Intent sendIntent = new Intent();
							sendIntent.setAction("com.BrideFen.Radio127958.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is replaced before the broadcast, as on load, so
							// receivers see the expanded playlist.
							currentPlaylist = expanded;
							sendIntent.putExtra("com.BrideFen.PlaylistManager.extra.PLAYLIST_ID", expanded.getId());
							sendBroadcast(sendIntent);
						}

						// If saving after expanding and filename is valid, then save the playlist to the XML file.
						if (saveAfterExpanding) {
							// The save runs after the EXPANDED broadcast, so status moves on to
							// SAVED or ERROR_SAVING and receivers get a second broadcast.
							this.savePlaylist(expanded, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
            }
			else if ("com.BrideFen.Radio127958.PlaylistManager.action.SAVE".equals(action)) {
				// SAVING is set before the save so onDestroy does not flag the loader while the
				// file is written.
				setStatus(PlaylistStatus.SAVING);

				// Save the playlist to the XML file.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra("com.BrideFen.PlaylistManager.extra.FILENAME");
				this.savePlaylist(playlist, filename);
			}
			else if ("com.BrideFen.Radio127958.PlaylistManager.action.CANCEL".equals(action)) {

				// Cancelling is handled in onStartCommand.
			}
        }
    }

	/**
	 * Loads the playlist from the XML file and if it is not stale (that is the
	 * file cache of the XML file has not expired), then parse and load the
	 * playlist.
	 *
	 * @param filename	The name of the file within the application's files directory
	 * 					to which the playlist is saved.
	 * @param cacheExpirationInMilliseconds	The number of milliseconds from the
	 * 			time of the last save to the XML file and the current system
	 * 			time above which the file must be considered stale. A value of
	 * 			zero indicates that no time limit is being applied.
	 * @return			The loaded playlist or null if no playlist could be
	 * 					loaded.
	 */
	private Playlist loadPlaylist(String filename, long cacheExpirationInMilliseconds) {

		// Load an existing playlist.
		Playlist playlist = null;
		// The loader is kept in the field rather than a local so a CANCEL on the main thread can
		// set cancelReason during load and parse.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			// FileNotFoundException is a subclass of IOException, so its catch must come first to
			// report NOT_FOUND instead of ERROR_LOADING. The current time is taken before load so
			// time spent reading does not count toward the file's age.
			try {

				// If the loader is not cancelled or its resources have not been disposed,
				// then extract the playlist from the XML file.
				final long currentSystemMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {

					// Ascertain if the system time of the last update is greater than the number
					// of milliseconds since when the XML file was last modified.
					final long elapsedSinceLastModifiedInMilliseconds = currentSystemMillis - loader.timestamp;
					// A limit of zero or less disables the check. With the one-day default, a file
					// modified 90000000 ms ago is STALE and one modified 3600000 ms ago is parsed.
					// A negative elapsed time, meaning a modification time later than now, also
					// counts as STALE.
					if (cacheExpirationInMilliseconds > 0
							&& (elapsedSinceLastModifiedInMilliseconds < 0 || elapsedSinceLastModifiedInMilliseconds > cacheExpirationInMilliseconds)) {

						// The playlist file has expired according to this duration.
						setStatus(PlaylistStatus.STALE);
					}
					else {

						// The playlist file has not expired so parse it.
						playlist = loader.getPlaylist(this);
						// FRESH is set even when parse returns null; the caller then broadcasts
						// PLAYLIST_NOT_LOADED.
						setStatus(PlaylistStatus.FRESH);
					}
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
	 * Saves the playlist to the filename.
	 *
	 * @param playlist			The playlist to save.
	 * @param filename			The filename to which to save the playlist to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		// Save the playlist to the XML file.
		boolean errorSaving = true;
		// A null playlist or a missing or empty filename skips the write and falls through to
		// ERROR_SAVING.
		if (playlist != null
		&& filename != null
		&& !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field, so onDestroy's SAVING check applies to this loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {

				// Save the playlist to the XML file.
				try {
					loader.save(this, filename);
					// The flag is cleared only after save returns without throwing. Any
					// IOException leaves it true and ends in ERROR_SAVING.
					errorSaving = false;
					setStatus(PlaylistStatus.SAVED);

					// Broadcast a confirmation that the playlist was saved.
					Intent sendIntent = new Intent();
					sendIntent.setAction("com.BrideFen.Radio127958.PlaylistManager.broadcast.PLAYLIST_SAVED");
					sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
					sendIntent.putExtra("com.BrideFen.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(sendIntent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (errorSaving) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}

	/**
	 * Sets the status of the current or latest activity in the playlist manager.
	 *
	 * @param s		The status.
	 */
	private void setStatus(PlaylistStatus s) {
		// The field is set first because broadcastError reads it to fill the STATUS extra.
		status = s;

		// Save the status.
		final SharedPreferences sharedPref = getSharedPreferences(
				"com.BrideFen.Radio127958.PlaylistManager",
				0);	// Operating mode which is 0 for private (only created by the calling application) or 1 for world readable.
		if (sharedPref != null) {
			final SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString("STATUS", s.name());
				// commit() writes synchronously on the worker thread, so the stored value is in
				// place before any broadcast sent after setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * Gets the status of the current or latest activity in the playlist manager.
	 *
	 * @param context	The context of the calling activity.
	 * @return			The status. The default return value is PlaylistStatus.UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Status is read from preferences, not the instance field, so callers without a service
		// reference see the last stored status. That value remains after the service is destroyed.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Get the status.
		final SharedPreferences sharedPref = context.getSharedPreferences(
				"com.BrideFen.Radio127958.PlaylistManager",
				0);	// Operating mode which is 0 for private (only created by the calling application) or 1 for world readable.
		if (sharedPref != null && sharedPref.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Gets a value indicating if the current or latest activity is to expand a playlist.
	 *
	 * @param context	The context of the calling activity.
	 * @return			True if the status is PlaylistStatus.EXPANDING; otherwise false.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Gets a value indicating if the current or latest activity is to load or expand playlist.
	 *
	 * @param context	The context of the calling activity.
	 * @return			True if the status is PlaylistStatus.LOADING or PlaylistStatus.EXPANDING;
	 * 					otherwise false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = getStatus(context);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Gets a value indicating if the current or latest activity is to save or expand playlist.
	 *
	 * @param context	The context of the calling activity.
	 * @return			True if the status is PlaylistStatus.SAVING or PlaylistStatus.EXPANDING;
	 * 					otherwise false.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = getStatus(context);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Broadcast an ERROR message.
	 *
	 * @param filename	The name of the playlist file.
	 * @param playlistId	The playlist identifier.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent sendIntent = new Intent();
		sendIntent.setAction("com.BrideFen.Radio127958.PlaylistManager.broadcast.ERROR");
		sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
		sendIntent.putExtra("com.BrideFen.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {sendIntent.putExtra("com.BrideFen.PlaylistManager.extra.FILENAME", filename);}
		if (playlistId != null) {sendIntent.putExtra("com.BrideFen.PlaylistManager.extra.PLAYLIST_ID", playlistId);}
		sendBroadcast(sendIntent);
	}
}
