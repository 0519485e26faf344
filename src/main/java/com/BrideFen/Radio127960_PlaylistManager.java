package com.BrideFen;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.BrideFen.Playlist.PlaylistBuilder;
import com.BrideFen.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves Playlists on request.
 * Can be cancelled while working.
 * Sends broadcasts when an operation finishes or fails.
 */
public class Radio127960_PlaylistManager extends IntentService
{
	/**
	 * Currently loaded playlist in memory.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Loader object for loading/saving a Playlist file.
	 */
	private volatile PlaylistLoader loader;
	/**
	 * Expander object that builds an expanded Playlist from the current one.
	 */
	private volatile PlaylistBuilder expander;
	/**
	 * Whether or not the user requested to cancel this task.
	 */
	private volatile boolean cancelled;
	/**
	 * Status of the PlaylistManager.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Default constructor.
	 */
	public Radio127960_PlaylistManager()
	{
		// The name passed to IntentService names its worker thread; onHandleIntent runs there, one
		// intent at a time.
		super("Radio127960_PlaylistManager");

	}
	/**
	 * Set the playlist held in memory.
	 * @param playlist Parsed Playlist to set as the current playlist in memory.
	 */
	static void setCurrentPlaylist(final Playlist playlist)
	{
		// This field is static, so the playlist outlives this service instance and is shared by
		// every caller in the process.
		Radio127960_PlaylistManager.currentPlaylist = playlist;
	}
	/**
	 * Get the playlist held in memory.
	 * @return Playlist that is currently loaded in memory.
	 */
	static Playlist getCurrentPlaylist()
	{
		return Radio127960_PlaylistManager.currentPlaylist;
	}
	/* (non-Javadoc)
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		//Cancel the loading process (does nothing if saving, if not loading/saving or if already cancelled).
		if(this.status == PlaylistStatus.SAVING);
		else if(this.loader != null && (this.loader.isLoading() || this.loader.isSaving()))
			this.loader.cancelReason = PlaylistLoader.CancelReason.CANCELLED;
		// Cancel the expanding process (does nothing if not expanding or if already cancelled)
		if(this.expander != null && (this.expander.isStarted() || this.expander.isRunning()))
			this.expander.cancel();
		//Do the rest.
		super.onDestroy();
	}
	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// onStartCommand runs on the main thread while onHandleIntent is busy on the worker
		// thread, so CANCEL takes effect here instead of waiting in the queue behind the running
		// job.
		if(intent != null)
		{
			final String action = intent.getAction();
			if("com.BrideFen.Radio127960.PlaylistManager.action.CANCEL".equals(action))
			{
				// The worker thread reads this flag after loading and before expanding.
				this.cancelled = true;
				if(this.loader != null)
					this.loader.cancelReason = PlaylistLoader.CancelReason.CANCELLED;
				if(this.expander != null)
					this.expander.cancel();
				// stopSelf leads to onDestroy, which cancels again whatever loader or expander is
				// still active.
				this.stopSelf();
			}
		}
		// Every intent, CANCEL included, is still queued for onHandleIntent, where CANCEL is a
		// no-op.
		return super.onStartCommand(intent, flags, startId);
	}
	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			if("com.BrideFen.Radio127960.PlaylistManager.action.LOAD".equals(action))
			{
				this.setStatus(PlaylistStatus.LOADING);
				// Try to load and parse the playlist from disk.
				final String filename = intent.getStringExtra("com.BrideFen.PlaylistManager.extra.FILENAME");
				final long maxAgeMillis = intent.getLongExtra("com.BrideFen.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000); // Default max age: 1 day (1000ms/sec * 60sec/min * 60min/hr * 24hr/day = 86400000ms/day)
				// A null file name reaches receivers as an ERROR broadcast without a FILENAME
				// extra.
				if(filename == null || ("").equals(filename))
				{ // No file name given.
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					return;
				}
				// The cancel check follows the load because CANCEL can arrive on the main thread
				// while the load is running.
				final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
				// Check if the operation still wasn't cancelled.
				if(this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))
				{
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
				}
				else if(playlist != null)
				{
					if(playlist != null)
					{ // Send broadcast including the playlist's file location if parsing successful.
						final Intent broadcast = new Intent();
						broadcast.setAction("com.BrideFen.Radio127960.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is stored before the broadcast is sent, so receivers that
						// call getCurrentPlaylist see the new one.
						Radio127960_PlaylistManager.currentPlaylist = playlist; // Keep the loaded playlist in memory.
						broadcast.putExtra("com.BrideFen.PlaylistManager.extra.FILENAME", filename);
						this.sendBroadcast(broadcast);
					}
				}
				else
				{ // Send broadcast with the status if loading was unsuccessful.
					final Intent broadcast = new Intent();
					broadcast.setAction("com.BrideFen.Radio127960.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status holds the reason set by loadPlaylist, such as STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcast.putExtra("com.BrideFen.PlaylistManager.extra.STATUS", this.status.name());
					broadcast.putExtra("com.BrideFen.PlaylistManager.extra.FILENAME", filename);
					this.sendBroadcast(broadcast);
				}
			}
			else if("com.BrideFen.Radio127960.PlaylistManager.action.EXPAND".equals(action))
			{
				this.setStatus(PlaylistStatus.EXPANDING);
				// A local copy keeps this run on one playlist even if setCurrentPlaylist is called
				// meanwhile.
				final Playlist current = currentPlaylist;
				if(current == null)
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
				else
				{
					final String playlistId = current.getId();
					// Get the rest of the intent parameters (resource references and file name for saving).
					final int filesResourceId = intent.getIntExtra("com.BrideFen.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResourceId = intent.getIntExtra("com.BrideFen.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResourceId = intent.getIntExtra("com.BrideFen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResourceId = intent.getIntExtra("com.BrideFen.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.BrideFen.PlaylistManager.extra.FILENAME");
					// A null file name still counts as a save request here; savePlaylist then
					// rejects it and reports ERROR_SAVING.
					final boolean save = (!("").equals(filename) && intent.getBooleanExtra("com.BrideFen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					// Expand the playlist unless cancelled.
					final Playlist playlist;
					if(this.cancelled)
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, current.getId());
						playlist = null;
						return;
					}
					else if(current == null)
						playlist = null;
					else
					{
						final Resources resources = this.getResources();
						if(resources == null) // Unlikely to happen outside of testing.
							playlist = null;
						else
						{
							// Build the expanded playlist from the current one and the referenced string arrays.
							this.expander = new PlaylistBuilder(current.getId(), current.getName());
							if(this.expander == null)
								playlist = null;
							else
							{
								final String[] files = resources.getStringArray(filesResourceId);
								final String[] titles = resources.getStringArray(titlesResourceId);
								final String[] descriptions = resources.getStringArray(descriptionsResourceId);
								final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
								playlist = this.expander.setTracks(current.getTracks())
									.setName(current.getName())
									.setDescription(current.getDescription())
									.setTimestamp(current.getTimestamp())
									.addTracks(files, titles, descriptions, trackTypes)
									.build();
							}
						}
					}
					// Check if the operation still wasn't cancelled.
					if(this.expander != null && this.expander.isCancelled())
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					}
					else if(playlist == null)
					{
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
					else
					{
						this.setStatus(PlaylistStatus.EXPANDED);
						// Send broadcast including the playlist's ID if expanding was successful.
						if(playlist != null)
						{
							final Intent broadcast = new Intent();
							broadcast.setAction("com.BrideFen.Radio127960.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before receivers hear
							// of it.
							Radio127960_PlaylistManager.currentPlaylist = playlist; // Keep the expanded playlist in memory.
							broadcast.putExtra("com.BrideFen.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
							this.sendBroadcast(broadcast);
						}
						// Save the expanded playlist if requested by the intent.
						if(save)
							this.savePlaylist(playlist, filename);
					}
				}
			}
			else if("com.BrideFen.Radio127960.PlaylistManager.action.SAVE".equals(action))
			{ // Save the currently parsed playlist to a new file.
				this.setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.BrideFen.PlaylistManager.extra.FILENAME");
				// With no playlist in memory, savePlaylist ends in ERROR_SAVING.
				this.savePlaylist(currentPlaylist, filename);
			}
			else if("com.BrideFen.Radio127960.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancelling is handled in onStartCommand().
			}
		}
	}
	/**
	 * Load the playlist from the given file unless it is older than the given maximum age.
	 * @param filename File to load the playlist from.
	 * @param maxAgeMillis Maximum age of the file; no limit if not positive.
	 * @return The loaded playlist, or null if it was not loaded.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
	{
		Playlist playlist = null;
		this.loader = new PlaylistLoader();
		if(this.loader != null)
		{
			try
			{
				// The time is taken before the load, so the time spent reading the file is not
				// counted in its age.
				long presentTime = System.currentTimeMillis();
				this.loader.load(this, filename);
				if(!this.loader.isCancelled() && !this.loader.hasFailed())
				{
					// Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms old, fileAge
					// exceeds the limit and the status becomes STALE. A negative age means the
					// timestamp lies in the future, and that also counts as STALE unless
					// maxAgeMillis is not positive.
					long fileAge = presentTime - this.loader.timestamp;
					if(maxAgeMillis <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillis))
					{ //Load new playlist if:
					  // - Playlist is within set maximum age timeframe relative to present
					  // - A max age timeframe is not set.
						playlist = this.loader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
					}
					else
						this.setStatus(PlaylistStatus.STALE);
				}
				else if(this.loader.hasFailed())
					this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch(final FileNotFoundException e)
			{
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(final IOException e)
			{
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	/**
	 * Saves the playlist to the file and broadcasts PLAYLIST_SAVED; a null playlist, a null or
	 * empty name, or an IOException instead gives ERROR_SAVING and an ERROR broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if(!(playlist == null || filename == null || ("").equals(filename)))
		{
			// While the status is SAVING, onDestroy leaves the loader alone, so a save in progress
			// is not cancelled.
			this.setStatus(PlaylistStatus.SAVING);
			this.loader = new PlaylistLoader(playlist);
			if(this.loader == null)
				return;
			else try
			{
				this.loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				// Send broadcast if saved successfully.
				final Intent broadcast = new Intent();
				broadcast.setAction("com.BrideFen.Radio127960.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.BrideFen.PlaylistManager.extra.FILENAME", filename);
				this.sendBroadcast(broadcast);
				// This return keeps a successful save out of the error path below.
				return;
			}
			catch(final IOException e) { e.printStackTrace(); }
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		// Send broadcast if saving failed.
		this.broadcastError(filename, null);
	}
	/**
	 * Update the current playlist status internally and on disk.
	 * @param status Current status to save locally and internally.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		final SharedPreferences prefs = this.getSharedPreferences("com.BrideFen.Radio127960.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null)
		{
			final SharedPreferences.Editor edit = prefs.edit();
			if(edit != null)
			{
				edit.putString("STATUS", status.name());
				// commit writes synchronously, so getStatus called from another component sees the
				// new value at once.
				edit.commit();
			}
		}
	}
	/**
	 * Read the last status stored by the PlaylistManager.
	 * @param context Context to read the stored status with.
	 * @return Last stored status, or UNKNOWN if none is stored.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context)
	{
		// The status lives in SharedPreferences so that static callers without the service
		// instance can read it; the value survives the process, so the last status written stays
		// until the next one replaces it.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences("com.BrideFen.Radio127960.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	/**
	 * Find if PlaylistManager is currently expanding.
	 * @return Whether or not the PlaylistManager is currently expanding.
	 */
	static boolean isExpanding(final ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	/**
	 * Find if PlaylistManager is currently loading or expanding.
	 * @return Whether or not the PlaylistManager is currently loading or expanding.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	/**
	 * Find if PlaylistManager is currently saving or expanding.
	 * @return Whether or not the PlaylistManager is currently saving or expanding.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	/**
	 * Sends the ERROR broadcast; the STATUS extra comes from the field, so callers set the status
	 * before calling this.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent broadcast = new Intent();
		broadcast.setAction("com.BrideFen.Radio127960.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Status is always sent.
		broadcast.putExtra("com.BrideFen.PlaylistManager.extra.STATUS", status.name());
		// Filename is optional.
		if(filename != null)
			broadcast.putExtra("com.BrideFen.PlaylistManager.extra.FILENAME", filename);
		// Playlist ID is optional.
		if(playlistId != null)
			broadcast.putExtra("com.BrideFen.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		this.sendBroadcast(broadcast);
	}
}
