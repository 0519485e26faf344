/*
 * Runs playlist jobs one at a time on the IntentService worker thread. LOAD reads a playlist file
 * and checks its age. EXPAND rebuilds the shared current playlist with tracks from four
 * string-array resources and can then save it. SAVE writes the current playlist to a file. Each
 * outcome is announced by broadcast, and each status change is also committed to private
 * SharedPreferences, so other components can poll it through the static getStatus helpers. CANCEL
 * is caught on the main thread in onStartCommand, which flags the loader and builder the running
 * job uses and then stops the service.
 */
package com.BrideFen;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio128000_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives any one service instance and is shared with callers through
	 * setCurrentPlaylist and getCurrentPlaylist. EXPAND takes it as input, and LOAD and EXPAND
	 * replace it on success.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns these fields while onStartCommand and onDestroy
	 * read them on the main thread. The loader is replaced by each load and each save, and the
	 * builder by each expand.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status. broadcastError and the NOT_LOADED broadcast read it, so
	 * setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Radio128000_PlaylistManager() {
		super("Radio128000_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// First, try to wrap up, one way or another
		if(status != PlaylistStatus.SAVING) {
			// Skipped while the status is SAVING, so a write in progress is not flagged as
			// cancelled when the service is destroyed.
			if( loader != null && (loader.isLoading() || loader.isSaving()) ) {
				loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
			}
		}
		if( expander != null && (expander.isStarted() || expander.isRunning()) ) {
			expander.cancel();
		}
		// Then go away
		super.onDestroy();
	}

	// Handles CANCEL messages here, since onHandleIntent won't be called while a method is active.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as each intent arrives, so it can reach a job
		// already running in onHandleIntent. The CANCEL intent is still passed to super and
		// queued, where onHandleIntent ignores it.
		if( intent != null ) {
			String action = intent.getAction();
			if( "com.BrideFen.Radio128000.PlaylistManager.action.CANCEL".equals(action) ) {
				// First, try to wrap up, one way or another
				cancelled = true;
				// The job checks these flags only after its load or build returns, and then
				// reports CANCELLED_LOADING or CANCELLED_EXPANDING instead of a result.
				if( loader != null ) {
					loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
				}
				if( expander != null ) {
					expander.cancel();
				}	
				// Then forget it	
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Intent broadcastIntent;
		if (intent != null) {
			String action = intent.getAction();
			if ("com.BrideFen.Radio128000.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.BrideFen.PlaylistManager.extra.FILENAME");
				// When the extra is missing, the limit defaults to 86400000 ms, which is one day.
				// Zero or a negative value turns off the age check in loadPlaylist.
				long max_age_millisecs = intent.getLongExtra("com.BrideFen.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				// A null or empty name never reaches the loader and is reported as ERROR_LOADING.
				if( filename != null && !"".equals(filename) ) {
					Playlist p = loadPlaylist(filename, max_age_millisecs);
					// The result counts only if no cancel arrived by any route: the service flag,
					// the loader, or a builder left over from an earlier expand.
					if( !cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()) ) {
						if (p == null) {
							broadcastIntent = new Intent();
							broadcastIntent.setAction("com.BrideFen.Radio128000.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status comes from loadPlaylist: STALE, NOT_FOUND or
							// ERROR_LOADING, or still LOADING when the loader was cancelled.
							broadcastIntent.putExtra("com.BrideFen.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.BrideFen.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
						else if( p != null ) {
							broadcastIntent = new Intent();
							broadcastIntent.setAction("com.BrideFen.Radio128000.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sendBroadcast, so receivers calling getCurrentPlaylist
							// see the new playlist.
							currentPlaylist = p;
							broadcastIntent.putExtra("com.BrideFen.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} 
			else if ("com.BrideFen.Radio128000.PlaylistManager.action.EXPAND".equals(action)) {
				// The current playlist is unexpanded
				Playlist p = null;
				setStatus(PlaylistStatus.EXPANDING);
				// Local snapshot of the static field, so a concurrent setCurrentPlaylist cannot
				// swap the input partway through the build.
				Playlist unexpanded_playlist = currentPlaylist;
				if( unexpanded_playlist != null ) {
					String unexpanded_playlist_id = unexpanded_playlist.getId(); // For broadcasting an error
					// Each id defaults to 0 when its extra is absent. All four must name
					// string-array resources, because getStringArray throws
					// Resources.NotFoundException for an id it cannot resolve.
					int files_res_id = intent.getIntExtra("com.BrideFen.PlaylistManager.extra.FILES_RES_ID", 0);
					int titles_res_id = intent.getIntExtra("com.BrideFen.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptions_res_id = intent.getIntExtra("com.BrideFen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int track_types_res_id = intent.getIntExtra("com.BrideFen.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.BrideFen.PlaylistManager.extra.FILENAME");
					boolean save_after_expanding = false;
					// With no FILENAME extra, filename is null, this test passes and the flag is
					// still read. savePlaylist then rejects the null name with ERROR_SAVING. Only
					// an empty name turns saving off here.
					if( !"".equals(filename) ) {
						save_after_expanding = intent.getBooleanExtra("com.BrideFen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
								false);
					}

					if( cancelled ) {
						// Punt
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpanded_playlist.getId());
						return;
					}
					else if( unexpanded_playlist != null ) {
						Resources resources = getResources();
						if( resources != null ) {
							// Stored in the field before build runs, so a CANCEL arriving during
							// the build reaches it through onStartCommand.
							expander = new Playlist.PlaylistBuilder(unexpanded_playlist.getId(), unexpanded_playlist.getName());
							if( expander != null ) {
								String files[] = resources.getStringArray(files_res_id);
								String titles[] = resources.getStringArray(titles_res_id);
								String descriptions[] = resources.getStringArray(descriptions_res_id);
								String track_types[] = resources.getStringArray(track_types_res_id);
								p = expander.setTimeSlot(unexpanded_playlist.getTimeSlot()).
										setStation(unexpanded_playlist.getStation()).
										setSchedule(unexpanded_playlist.getSchedule()).
										setSettings(unexpanded_playlist.getSettings()).
										addTracks(files, titles, descriptions, track_types).
										build();
							}
						}
					}
					// Reports
					if( expander != null && expander.isCancelled() ) {
						// Cancellation is tested before the null check, so a cancelled build is
						// reported as cancelled even if it returned a playlist.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpanded_playlist_id);
					}
					else if( p == null ) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, unexpanded_playlist_id);
					}
					else {
						setStatus(PlaylistStatus.EXPANDED);
						if( p != null ) { 
							broadcastIntent = new Intent();
							broadcastIntent.setAction("com.BrideFen.Radio128000.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = p;
							broadcastIntent.putExtra("com.BrideFen.PlaylistManager.extra.PLAYLIST_ID", p.getId());
							sendBroadcast(broadcastIntent);
						}
						if( save_after_expanding ) {
							// Runs after the EXPANDED broadcast, so receivers hear of the
							// expansion before the save result.
							savePlaylist(p, filename);
						}
					}

				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.BrideFen.Radio128000.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever currentPlaylist holds at this moment. A null playlist or a
				// missing filename ends in ERROR_SAVING inside savePlaylist.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.BrideFen.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			}
			else if( "com.BrideFen.Radio128000.PlaylistManager.action.CANCEL".equals(action) ) {
				// Nothing to do: cancels are handled in onStartCommand.
			}
		}
	}

	private Playlist loadPlaylist(String filename, long max_age_millisecs) {
		Playlist p = null;
		loader = new Playlist.PlaylistLoader();
		if( loader != null ) {
			try {
				long time_starting = System.currentTimeMillis();
				loader.load(this, filename);							
				// If the loading was cancelled or the playlist has errors, bypass further processing
				if( !loader.isCancelled() && !loader.hasFailed() ) {
					// Check age, but bypass all checks in the event that max_age_millisecs <= 0
					long age_millisecs = time_starting - loader.timestamp;
					// Example with the default limit: a start time of 1,000,000,000 and a stored
					// timestamp of 999,000,000 give an age of 1,000,000 ms, which is within
					// 86,400,000, so the result is FRESH. A timestamp later than the start gives a
					// negative age and is STALE.
					if( max_age_millisecs <= 0 || (age_millisecs >= 0 && age_millisecs <= max_age_millisecs) ) {
						// Successfully loaded, and fresh: send it home
						p = loader.getPlaylist(this);	
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						// Stale: report
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if( loader.hasFailed() ) {
					// Errors reported without an exception: report
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Not found: report
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// Errors: report
				e.printStackTrace();
				// FileNotFoundException is a subclass of IOException, so its handler must come
				// first for a missing file to give NOT_FOUND and not ERROR_LOADING.
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		// Non-null only on the FRESH path. Every other outcome is reported to the caller through
		// status alone.
		return p;
	}

	private void savePlaylist(Playlist p, String filename) {

		// A null playlist, a null filename or an empty filename all fall through to ERROR_SAVING
		// below.
		if( p != null && filename != null && !"".equals(filename) ) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a CANCEL during the write flags this save's loader.
			loader = new Playlist.PlaylistLoader(p);

			if( loader != null ) {
				try {

					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// Report success
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.BrideFen.Radio128000.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.BrideFen.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
					return;
				} catch (IOException e) {
					// Errors: report
					e.printStackTrace();
				}
			}
		}
		// Reached both for bad arguments and after an IOException from save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so the new value is stored before setStatus returns and a
		// later getStatus call sees it.
		SharedPreferences prefs = getSharedPreferences("com.BrideFen.Radio128000.PlaylistManager", Context.MODE_PRIVATE);
		if( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if( editor != null ) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.BrideFen.Radio128000.PlaylistManager", Context.MODE_PRIVATE);
		if( prefs != null && prefs.contains("STATUS") ) {
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// name. With no STATUS key stored, the result stays UNKNOWN.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		// These helpers read the persisted value, so they give the last committed status even when
		// no instance of the service exists.
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	private void broadcastError(String filename, String unexpanded_playlist_id) {
		// Report the error
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.BrideFen.Radio128000.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so every caller sets the failure status first.
		broadcastIntent.putExtra("com.BrideFen.PlaylistManager.extra.STATUS", status.name());
		if( filename != null ) {
			broadcastIntent.putExtra("com.BrideFen.PlaylistManager.extra.FILENAME", filename);
		}
		if( unexpanded_playlist_id != null ) {
			broadcastIntent.putExtra("com.BrideFen.PlaylistManager.extra.PLAYLIST_ID", unexpanded_playlist_id);
		}
		sendBroadcast(broadcastIntent);
	}

}
