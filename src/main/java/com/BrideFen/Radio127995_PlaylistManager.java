/*
 * Processes queued LOAD, EXPAND and SAVE requests one at a time on a worker thread. Loading takes
 * a playlist file only when its stored timestamp is within a maximum age. Expanding rebuilds the
 * shared current playlist with tracks from four string-array resources, and saving writes a
 * playlist through the same loader type. Outcomes are broadcast, and every status change is also
 * committed to shared preferences for the static query helpers. A CANCEL intent is acted on in
 * onStartCommand on the main thread: it flips the volatile flag and cancels the loader or builder
 * the worker is using, and the worker checks these after each step.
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

public class Radio127995_PlaylistManager extends IntentService
{
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread; it
	 * always matches the last value setStatus stored.
	 */
	private volatile PlaylistStatus status         = PlaylistStatus.UNKNOWN;
	/**
	 * Kept static so the playlist survives between service instances; a successful load or
	 * expansion, or setCurrentPlaylist, replaces it.
	 */
	private static Playlist         currentPlaylist = null;
	
	static void     setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Replaced by every load and save, so CANCEL and onDestroy act on the operation started last.
	 */
	private volatile Playlist.PlaylistLoader    storage  = null;  // Used for both loading and saving
	private volatile Playlist.PlaylistBuilder   expander = null;
	/**
	 * Never reset once true, so later requests handled by this instance report cancellation: loads
	 * get CANCELLED_LOADING and expansions stop before building.
	 */
	private volatile boolean cancelled = false;


	public Radio127995_PlaylistManager() {
		// The name given to IntentService's worker thread.
		super("Radio127995_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	
	@Override
	public void onDestroy() {
		// A save in progress is allowed to finish; only loading is interrupted.
		if( status != PlaylistStatus.SAVING ) {
			// Don't interrupt a save in progress.
			if( storage != null && (storage.isLoading() || storage.isSaving()) ) {
				storage.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
			}
		}
		// Cancels only a builder that has started or is still running.
		if( expander != null && (expander.isStarted() || expander.isRunning()) ) {
			expander.cancel();
		}
		super.onDestroy();
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startid)
	{
		if( intent != null ) {
			final String action = intent.getAction();
			// Handled here on the main thread because onHandleIntent is busy with the running job
			// and would reach this intent only afterwards.
			if( "com.BrideFen.Radio127995.PlaylistManager.action.CANCEL".equals(action) ) {
				cancelled = true;
				if( storage != null ) {
					storage.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED; // Stop immediately.
				}
				if( expander != null ) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		
		// super queues every intent, CANCEL included; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startid);
	}


	@Override
	protected void onHandleIntent(Intent intent)
	{
		if( intent != null ) {
			final String action = intent.getAction();

			if( "com.BrideFen.Radio127995.PlaylistManager.action.LOAD".equals(action) ) {
				setStatus(PlaylistStatus.LOADING);
				String  filename  = intent.getStringExtra("com.BrideFen.PlaylistManager.extra.FILENAME");
				// 86400000 ms = 24 h × 3600 s × 1000 ms.
				long    max_age   = intent.getLongExtra("com.BrideFen.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);  // Default: one day
				// Both a null and an empty filename give ERROR_LOADING; a null name is left out of
				// the error broadcast.
				if( filename == null || "".equals(filename) ) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
				else {
					Playlist    playlist  = this.loadPlaylist(filename, max_age);
					// Cancellation takes priority over a null result, so the receiver learns the
					// load was cancelled rather than missing.
					if( cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled()) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
					else if( playlist == null ) {
						// Nothing was loaded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.BrideFen.Radio127995.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra("com.BrideFen.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.BrideFen.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
					else { // No error
						if( playlist != null ) {
							// Broadcast playlist loaded.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.BrideFen.Radio127995.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before broadcasting so receivers can fetch it at once; the
							// status stays FRESH from loadPlaylist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.BrideFen.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					}
				}
			}

			else if( "com.BrideFen.Radio127995.PlaylistManager.action.EXPAND".equals(action) ) {
				setStatus(PlaylistStatus.EXPANDING);
				// A snapshot, so a concurrent setCurrentPlaylist cannot change the source
				// mid-build.
				Playlist current = currentPlaylist;     // Local copy of the current playlist
				if( current == null ) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
				else {
					String    current_id    = current.getId();
					// Missing extras read as 0; getStringArray throws Resources.NotFoundException
					// for ids that do not exist, so real array ids are required.
					int       files_id      = intent.getIntExtra("com.BrideFen.PlaylistManager.extra.FILES_RES_ID", 0);
					int       titles_id     = intent.getIntExtra("com.BrideFen.PlaylistManager.extra.TITLES_RES_ID", 0);
					int       descriptions_id   = intent.getIntExtra("com.BrideFen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int       track_types_id      = intent.getIntExtra("com.BrideFen.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String    save_filename = intent.getStringExtra("com.BrideFen.PlaylistManager.extra.FILENAME");
					// Turned off only by an empty name: a null name with the flag set still tries
					// to save, and savePlaylist answers with ERROR_SAVING.
					boolean   save_after    = ( ! "".equals(save_filename) ) && intent.getBooleanExtra("com.BrideFen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// Do the expansion. Saving is deferred until the result is checked.
					Playlist  playlist = null;
					// A CANCEL received earlier stops the job before any resources are read,
					// leaving currentPlaylist unchanged.
					if( cancelled ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, current.getId());
						return;
					}
					else if( current != null ) {
						Resources    res  = this.getResources();
						if( res != null ) {
							expander = new Playlist.PlaylistBuilder(current.getId(), current.getName());
							if( expander != null ) {
								String[]     files         = res.getStringArray(files_id);
								String[]     titles        = res.getStringArray(titles_id);
								String[]     descriptions  = res.getStringArray(descriptions_id);
								String[]     track_types   = res.getStringArray(track_types_id);
								// Copies id, name, version, settings, schedule and order from the
								// snapshot and adds one track per entry of the parallel arrays.
								playlist = expander
										.setVersion(current.getVersion())
										.setSettings(current.getSettings())
										.setSchedule(current.getSchedule())
										.setOrder(current.getOrder())
										.addTracks(files, titles, descriptions, track_types)
										.build();
							}
						}
					}
					
					// Checked first, so a builder cancelled during the build is reported as
					// cancelled even if build() returned a playlist.
					if( expander != null && expander.isCancelled() ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, current_id);
					}
					else if( playlist == null ) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, current_id);
					}
					else { // No error
						setStatus(PlaylistStatus.EXPANDED);
						if( playlist != null ) {
							// Broadcast playlist expanded.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.BrideFen.Radio127995.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the shared playlist before the broadcast carrying its id.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.BrideFen.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
							sendBroadcast(broadcastIntent);
						}
						// Runs after the EXPANDED broadcast; the status then becomes SAVING and
						// ends as SAVED or ERROR_SAVING.
						if( save_after ) {
							this.savePlaylist(playlist, save_filename);
						}
					}
				}
			}

			else if( "com.BrideFen.Radio127995.PlaylistManager.action.SAVE".equals(action) ) {
				setStatus(PlaylistStatus.SAVING);
				String    save_filename = intent.getStringExtra("com.BrideFen.PlaylistManager.extra.FILENAME");
				// Uses whatever playlist is shared at this moment; none loaded means ERROR_SAVING.
				savePlaylist(currentPlaylist, save_filename);
			}
			else if( "com.BrideFen.Radio127995.PlaylistManager.action.CANCEL".equals(action) ) {
				// Nothing to do here; cancelling is handled in onStartCommand.
			}
		}
	}
	//--------------------------------------------------------------------------------------------------


	private Playlist loadPlaylist(String filename, long max_age)
	{
		Playlist  playlist  = null;

		storage = new Playlist.PlaylistLoader();
		if( storage != null ) {
			try {
				// Taken before loading so the file's age does not grow by the time the read takes.
				long curtime = System.currentTimeMillis();
				storage.load(this, filename);
				if( ! storage.isCancelled() && ! storage.hasFailed() ) {
					long age = curtime - storage.timestamp;
					// Example: max_age 3600000 (one hour) and a timestamp two hours old gives age
					// 7200000 > 3600000, so STALE and no playlist. A timestamp in the future gives
					// a negative age, also STALE. A max_age of 0 or less skips the check.
					if( max_age > 0 && (age < 0 || age > max_age) ) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = storage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if( ! storage.isCancelled() ) {
					// A failed load that was not cancelled reports ERROR_LOADING; after a cancel
					// the status is left for onHandleIntent to set to CANCELLED_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// Listed before IOException, its superclass, so a missing file is reported as
				// NOT_FOUND rather than as a read error.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;	
	}
	
	private void savePlaylist(Playlist playlist, String save_filename) {
		if( playlist == null || save_filename == null || "".equals(save_filename) )
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(save_filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Published in storage while the status is SAVING, which tells onDestroy to let this
			// save finish.
			storage = new Playlist.PlaylistLoader(playlist);
			if( storage != null ) {
				try {
					storage.save(this, save_filename);
					// Reached only if save did not throw; an IOException skips the SAVED broadcast
					// and goes to the error path.
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.BrideFen.Radio127995.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.BrideFen.PlaylistManager.extra.FILENAME", save_filename);
					sendBroadcast(broadcastIntent); 
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					this.broadcastError(save_filename, null);
				}
			}
		}
	}
	
	
	//--------------------------------------------------------------------------------------------------
	// Set the status and persist it to shared preferences so other components can read it.
	//
	private void setStatus(final PlaylistStatus newstatus) {
		status = newstatus;
		SharedPreferences settings = this.getSharedPreferences("com.BrideFen.Radio127995.PlaylistManager", Context.MODE_PRIVATE);
		if( settings != null ) {
			SharedPreferences.Editor editor = settings.edit();
			if( editor != null ) {
				editor.putString("STATUS", newstatus.name());
				// commit, unlike apply, blocks until the value is written, so readers using
				// getStatus see each step in order.
				editor.commit();
			}
		}
	}

	static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = c.getSharedPreferences("com.BrideFen.Radio127995.PlaylistManager", Context.MODE_PRIVATE);
		if( settings != null && settings.contains("STATUS") ) {
			// UNKNOWN is returned until the first setStatus call; the stored value is always an
			// enum name, which valueOf turns back into the constant.
			status = PlaylistStatus.valueOf( settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()) ); 
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper c) {
		// Reads the committed status, so any component with a context can ask without binding to
		// the service.
		return getStatus(c) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	//--------------------------------------------------------------------------------------------------
	

	
	private void broadcastError(String filename, String playlist_id) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.BrideFen.Radio127995.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Every error broadcast carries the status; FILENAME and PLAYLIST_ID are added only when
		// not null.
		broadcastIntent.putExtra("com.BrideFen.PlaylistManager.extra.STATUS", status.name());
		if( filename != null ) {
			broadcastIntent.putExtra("com.BrideFen.PlaylistManager.extra.FILENAME", filename);
		}
		if( playlist_id != null ) {
			broadcastIntent.putExtra("com.BrideFen.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
		}
		sendBroadcast(broadcastIntent);
	}

}
