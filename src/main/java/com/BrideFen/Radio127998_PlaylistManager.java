/*
 * Runs playlist work on a background worker. LOAD reads a saved playlist from a file and keeps it
 * only if its timestamp is within a maximum age. EXPAND adds tracks from four string-array
 * resources to the current playlist, and SAVE writes the current playlist to a file. The result is
 * kept in a static field that other classes in the package can read and set. Each step records a
 * PlaylistStatus both in a field and in SharedPreferences, which the static helpers read back, and
 * each outcome is broadcast. CANCEL is acted on as it arrives, not in queue order.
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

/**
 * As an IntentService, onHandleIntent runs queued intents one at a time on a worker thread, while
 * onStartCommand and onDestroy run on the main thread; the volatile fields below are shared
 * between them.
 */
public class Radio127998_PlaylistManager extends IntentService {

	public final static String BROADCAST_PLAYLIST_LOADED = "com.BrideFen.Radio127998.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.BrideFen.Radio127998.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_EXPANDED = "com.BrideFen.Radio127998.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_SAVED = "com.BrideFen.Radio127998.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public final static String BROADCAST_ERROR = "com.BrideFen.Radio127998.PlaylistManager.broadcast.ERROR";

	public final static String EXTRA_FILENAME = "com.BrideFen.PlaylistManager.extra.FILENAME";
	public final static String EXTRA_PLAYLIST_ID = "com.BrideFen.PlaylistManager.extra.PLAYLIST_ID";
	public final static String EXTRA_MAX_AGE_MILLISECS = "com.BrideFen.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_FILES_RES_ID = "com.BrideFen.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = "com.BrideFen.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.BrideFen.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = "com.BrideFen.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.BrideFen.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public final static String EXTRA_STATUS = "com.BrideFen.PlaylistManager.extra.STATUS";

	public final static String ACTION_LOAD = "com.BrideFen.Radio127998.PlaylistManager.action.LOAD";
	public final static String ACTION_EXPAND = "com.BrideFen.Radio127998.PlaylistManager.action.EXPAND";
	public final static String ACTION_SAVE = "com.BrideFen.Radio127998.PlaylistManager.action.SAVE";
	public final static String ACTION_CANCEL = "com.BrideFen.Radio127998.PlaylistManager.action.CANCEL";

	public final static String SHARED_PREF_FILENAME = "com.BrideFen.Radio127998.PlaylistManager";
	public final static String SHARED_PREF_STATUS = "STATUS";

	/**
	 * Static, so it outlives this service instance while the process lives; LOAD and EXPAND
	 * replace it on success, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Broadcasts copy EXTRA_STATUS from this field, so it must be set before a broadcast is built.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by ACTION_CANCEL and never reset, so any later LOAD or EXPAND handled by this same
	 * instance reports a cancelled status.
	 */
	private volatile boolean cancelled;

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Radio127998_PlaylistManager() {
		super("Radio127998_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Flags work still running when the service stops; the loader is left alone while the status
	 * is SAVING, so a running save is not marked cancelled, but the builder is cancelled
	 * regardless.
	 */
	@Override
	public void onDestroy() {
		if(status != PlaylistStatus.SAVING) {
			if(loader != null) {
				if(loader.isLoading() || loader.isSaving()) {
					loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
				}
			}
		}
		if(expander != null) {
			if(expander.isStarted() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches the loader and
	 * builder while the worker is still busy with an earlier intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
		    	cancelled = true;
				if(loader != null) {
					loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
		        // Stopping triggers onDestroy; the cancel intent is still queued by the superclass
		        // call below and ignored by onHandleIntent.
		        stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// Zero or a negative maximum age turns off the age check in loadPlaylist.
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist playlist = null;
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// A null result means the file was missing, unreadable, stale, cancelled or
					// failed; a loader that fails without throwing leaves the status at LOADING.
					playlist = loadPlaylist(filename, maxAgeMillis);
					// cancelled while loading ..
					if(cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						// The check above also counts a builder cancelled by an earlier EXPAND in
						// this instance, so a later LOAD is then reported as cancelled too.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if(playlist == null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						} else {
							if(playlist != null)  {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before sending, so receivers calling getCurrentPlaylist
								// see the new playlist; this broadcast has no status extra, and
								// getStatus reports FRESH.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcastIntent);
							}
						}
					}
				}
			} else if(ACTION_EXPAND.equals(action)) {
				// Works on a snapshot of the static playlist, so a setCurrentPlaylist call made
				// during expansion is overwritten by the result.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist unexpandedPlaylist = currentPlaylist; 
				String playlistID = null;
				Playlist expandedPlaylist = null;  
				if(unexpandedPlaylist != null) {
					playlistID = unexpandedPlaylist.getId();
					// All four extras must name string-array resources; a missing extra gives ID
					// 0, which getStringArray rejects with Resources.NotFoundException, not caught
					// here.
					int filesResourceID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResourceID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResourceID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResourceID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename blocks the save here; a null filename passes, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.getId());
						return;
					} else {
						if(unexpandedPlaylist != null)  { 
							Resources resources = getResources();
							if(resources != null) {
								expander = new Playlist.PlaylistBuilder(unexpandedPlaylist.getId(), unexpandedPlaylist.getName());
								if(expander != null)  {
									String[] filesArray = resources.getStringArray(filesResourceID);
									String[] titlesArray = resources.getStringArray(titlesResourceID);
									String[] descriptionsArray = resources.getStringArray(descriptionsResourceID);
									String[] trackTypesArray = resources.getStringArray(trackTypesResourceID);
									expandedPlaylist = expander
											.setTracks(unexpandedPlaylist.getTracks())
											.setName(unexpandedPlaylist.getName())
											.setTimestamp(unexpandedPlaylist.getTimestamp())
											.setType(unexpandedPlaylist.getType())
											.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
								}  
							} 
						}   
					} 
					// cancelled during expanding ..   
					if((expander != null) && expander.isCancelled()) {   
						// The builder's own cancel flag decides, so a cancel during the build
						// gives CANCELLED_EXPANDING even if build returned a playlist.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID); 
					} else if(expandedPlaylist != null) {   
						setStatus(PlaylistStatus.EXPANDED); 
						if(expandedPlaylist != null)  {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
							sendBroadcast(broadcastIntent);
						}
						// The save runs after the EXPANDED broadcast, so receivers get EXPANDED
						// first, then SAVED or an error.
						if(saveAfterExpanding)   {
							savePlaylist(expandedPlaylist, filename);
						} 
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}   
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if(ACTION_SAVE.equals(action)) {
				// SAVE always uses the static playlist; with none loaded, expanded or set,
				// savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}  else if(ACTION_CANCEL.equals(action)) {
				// already handled
			}
		} 
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {  
		Playlist playlist = null;  
		loader = new Playlist.PlaylistLoader();
		if(loader != null)  { 
			try {    
				// The clock is read before loading, so the age is measured from when the load
				// began.
				long nowMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if( !loader.isCancelled() && !loader.hasFailed()) {
					long ageMillis = nowMillis - loader.timestamp; 
					// Example: with the one-day default of 86400000 and a timestamp 90000000 ms
					// old, the age exceeds the limit and the status is STALE; a timestamp later
					// than now gives a negative age, also STALE.
					if(maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} 
				}
			} catch (FileNotFoundException e) {
				// A missing file becomes NOT_FOUND; this catch must stay before the IOException
				// catch, since FileNotFoundException extends IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {  
				e.printStackTrace(); 
				setStatus(PlaylistStatus.ERROR_LOADING);
			}    
		}     
		return playlist;
	} 

	private void savePlaylist(Playlist playlist, String filename) {
		boolean canSave = true; 
		if(playlist == null) {
			canSave = false;
		}
		if(canSave) {  
			if(filename == null) {
				canSave = false;
			} else if("".equals(filename)) {
				canSave = false;
			}  
		}    
		// Holding SAVING while writing tells onDestroy not to mark this loader cancelled.
		if(canSave) {    
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist); 
			if(loader == null)  {  
				return;
			} 
		} 
		if(canSave) {
			try {   
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
			} catch (IOException e) {      
				e.printStackTrace();
				canSave = false;
			} 
		}
		if( !canSave) {   
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	} 
	/**
	 * commit writes synchronously, so a getStatus call from another component right after sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		SharedPreferences preferences = getSharedPreferences(SHARED_PREF_FILENAME, Context.MODE_PRIVATE);
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString(SHARED_PREF_STATUS, playlistStatus.name());
				editor.commit();
			}
		}
	}
	/**
	 * Returns UNKNOWN when no status was ever stored; a stored status outlives the service and the
	 * process.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(SHARED_PREF_FILENAME, Context.MODE_PRIVATE);
		if(preferences != null) {
			if(preferences.contains(SHARED_PREF_STATUS)) {
				// valueOf needs a PlaylistStatus constant name, which setStatus guarantees by
				// writing name().
				status = PlaylistStatus.valueOf(preferences.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	static boolean isExpanding(ContextWrapper context) {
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
	/**
	 * Callers set the status first, because it is copied into the broadcast; the filename and ID
	 * extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistID != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		sendBroadcast(broadcastIntent);
	} 
}
