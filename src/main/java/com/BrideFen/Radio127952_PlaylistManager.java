package com.BrideFen;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 
 * IntentService to manage playlist files, including loading, expanding, and
 * saving.
 *
 * Send an intent with one of the following actions, in order to
 * initiate the following:
 *   ACTION_LOAD -- load a playlist from a file
 *   ACTION_EXPAND -- expand the current playlist with tracks from resource arrays
 *   ACTION_SAVE -- save the current playlist to a file
 *   ACTION_CANCEL -- cancel the operation under way
 *
 **/
public class Radio127952_PlaylistManager extends IntentService
{
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // CONSTANTS
    private static final String ACTION_LOAD =
        "com.BrideFen.Radio127952.PlaylistManager.action.LOAD";
    /**
     * Action strings include this service's own name part. onHandleIntent acts only on an exact
     * match with one of these; any other action, or a null one, is ignored.
     */
    private static final String ACTION_EXPAND =
        "com.BrideFen.Radio127952.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
        "com.BrideFen.Radio127952.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
        "com.BrideFen.Radio127952.PlaylistManager.action.CANCEL";

    /**
     * Extra keys leave out the service's own name part, so senders and receivers can use the same
     * keys for every playlist manager.
     */
    private static final String EXTRA_FILENAME =
        "com.BrideFen.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.BrideFen.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
        "com.BrideFen.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
        "com.BrideFen.PlaylistManager.extra.PLAYLIST_ID";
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

    // One day.
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Every result broadcast has CATEGORY_DEFAULT added. The error and not-loaded broadcasts also
     * carry the status name under EXTRA_STATUS.
     */
    private static final String BROADCAST_ERROR =
        "com.BrideFen.Radio127952.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED =
        "com.BrideFen.Radio127952.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "com.BrideFen.Radio127952.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        "com.BrideFen.Radio127952.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
        "com.BrideFen.Radio127952.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * The preferences file is named per service, so each manager keeps its own last status.
     */
    private static final String PREFERENCES_NAME =
        "com.BrideFen.Radio127952.PlaylistManager";
    private static final String PREFERENCES_STATUS = "STATUS";

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // DATA MEMBERS
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last status passed to setStatus. broadcastError and the not-loaded
     * broadcast read this field, so it must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     * Nothing in this class clears it, so it stays set for the rest of this service instance's
     * life.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader from the most recent load or save. The same field serves both, and
     * onDestroy uses status to tell them apart.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Kept in a field so a cancel arriving on the main thread can reach a build running on the
     * worker thread.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // SETTERS

    //! Assign the current playlist.
    static void setCurrentPlaylist(Playlist playlist) {
        // Static, so the playlist is shared by every instance of this service and outlives any
        // single one.
        currentPlaylist = playlist;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // GETTERS

    //! Get the current playlist.
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // CONSTRUCTOR

    /**
     * Constructor
     */
    public Radio127952_PlaylistManager() {
        super("Radio127952_PlaylistManager");
    }


    /**
     * Called by the system when the service is first created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }


    /**
     * Called by the system to notify a Service that it is no longer used and
     * is being removed.
     */
    @Override
    public void onDestroy() {
        // Is the playlist loader alive?
        if (status != PlaylistStatus.SAVING &&
            this.playlistFile != null &&
            (this.playlistFile.isLoading() || this.playlistFile.isLoading()))
        {
            // Notify it to cancel.
            this.playlistFile.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
        }

        // Is the playlist expander alive?
        if (this.playlistExpander != null &&
            (this.playlistExpander.isStarted() || this.playlistExpander.isRunning()))
        {
            // Notify it to cancel.
            this.playlistExpander.cancel();
        }

        // The loader and builder are flagged before super, which quits the worker's looper so
        // queued intents are dropped. A loader is skipped while status is SAVING, so a write in
        // progress is not flagged.
        super.onDestroy();
    }


    /**
     * Called by the system every time a client explicitly starts the service by
     * calling startService(Intent), providing the arguments it supplied and a
     * unique integer token representing the start request. Do not call this
     * method directly.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Might this be a cancel request?
        if (intent != null) {
            // This runs on the main thread, while onHandleIntent runs on the single worker thread.
            // A cancel queued behind the current work would arrive only after that work finished,
            // so the flags are set here at once.
            if (ACTION_CANCEL.equals(
                intent.getAction()))
            {
                // Yes. Handle it here, because onHandleIntent() will not be
                // notified until the processing of the current command is
                // complete.
                this.cancelled = true;

                // Is the playlist loader alive?
                if (this.playlistFile != null) {
                    // Notify it to cancel.
                    this.playlistFile.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
                }

                // Is the playlist expander alive?
                if (this.playlistExpander != null) {
                    // Notify it to cancel.
                    this.playlistExpander.cancel();
                }

                // The flags are set before stopping. The intent is still passed to super below,
                // and onHandleIntent does nothing for ACTION_CANCEL.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic. So,
     * if this code takes a long time, it will hold up other requests to the
     * same IntentService, but it will not hold up anything else. When all
     * requests have been handled, the IntentService stops itself, so you
     * should not call stopSelf().
     * @param intent The value passed to Context.startService(Intent).
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Got a good intent?
        if (intent != null) {
            // A null action matches none of the branches, so the intent is dropped without a
            // broadcast.
            final String action = intent.getAction();

            // Yes. See what it is.
            if (ACTION_LOAD.equals(action)) {
                // Load current playlist from file.
                setStatus(PlaylistStatus.LOADING); // We are loading.

                // Extract intent parameters.
                final String file = intent.getStringExtra(
                    EXTRA_FILENAME);
                // A missing extra falls back to one day (24 × 60 × 60 × 1000 = 86400000 ms). Zero
                // or a negative value turns off the age check in loadPlaylist.
                final long maxAge = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS,
                    DEFAULT_MAX_AGE_MILLISECS);

                // Got filename?
                if (file != null && !"".equals(file)) {
                    // loadPlaylist replaces playlistFile, which the cancel check reads next. A
                    // null result is reported as not loaded, with the status loadPlaylist left:
                    // STALE, NOT_FOUND or ERROR_LOADING. A loader that reported failure without
                    // throwing also leaves ERROR_LOADING.
                    final Playlist playlist = loadPlaylist(file, maxAge);

                    // Were we cancelled?
                    if (this.cancelled ||
                        (this.playlistFile != null &&
                         this.playlistFile.isCancelled()) ||
                         (this.playlistExpander != null &&
                          this.playlistExpander.isCancelled()))
                    {
                        // Yes. Broadcast an error.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // setStatus must come first because broadcastError copies the status field
                        // into the intent. A builder cancelled during an earlier expand by this
                        // instance also makes this load count as cancelled.
                        broadcastError(file, null);
                    }
                    else  {
                        // Did we load a playlist successfully?
                        if (playlist != null) {
                            // Yes. Broadcast a loaded notification.
                            sendPlaylistLoadedBroadcast(file, playlist);
                        }
                        else {
                            // Broadcast a not-loaded notification.
                            sendPlaylistNotLoadedBroadcast(file, playlist);
                        }
                    }
                }
                else {
                    // No, bad filename. Broadcast an error.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // Reached for a null or empty filename. When file is null, broadcastError
                    // leaves out the filename extra.
                    broadcastError(file, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Set before the null check, so isExpanding reports true for the whole request,
                // including the error path.
                setStatus(PlaylistStatus.EXPANDING); // We are expanding.
                // Do we have a loaded playlist to expand?
                final Playlist playlist = currentPlaylist;
                // Stays null unless build() runs. A null here is reported as ERROR_EXPANDING
                // below.
                Playlist newPlaylist = null;

                // currentPlaylist was copied to a local first, so a concurrent setCurrentPlaylist
                // cannot swap it mid-expansion.
                if (playlist != null) {
                    // Yes. Expand it.

                    // Cache things to broadcast.
                    final String playlistId = playlist.getId();

                    // Extract intent parameters specifying the source.
                    final int filesResId = intent.getIntExtra(
                        EXTRA_FILES_RES_ID, 0);
                    // Each resource id defaults to 0 when its extra is missing. The four arrays
                    // are later passed to addTracks in this same order.
                    final int titlesResId = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);

                    // Extract intent extras specifying what to do with it.
                    // Optionally save it after expanding.
                    final String file = intent.getStringExtra(
                        EXTRA_FILENAME);
                    // An empty filename turns saving off. A missing one does not, since
                    // "".equals(null) is false; savePlaylist then rejects the null and broadcasts
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding =
                        (!"".equals(file) &&
                         intent.getBooleanExtra(
                         EXTRA_SAVE_AFTER_EXPANDING,
                         false));

                    // While expanding, someone might ask to cancel.
                    // In case this happens, we save our PlaylistBuilder
                    // so onStartCommand() can notify us to stop.
                    // onHandleIntent() cannot be interrupted.
                    if (this.cancelled) {
                        // We were cancelled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Cancelled before building started, so no resources are read and no
                        // builder is created.
                        broadcastError((String)null, playlist.getId());
                        return;
                    }
                    else if (playlist != null) {
                        // Let's try to get resources matching
                        // the array names.
                        final Resources res = getResources();

                        // The builder is constructed with the current playlist's id and name.
                        if (res != null) {
                            // We have a resources object. Let's expand the playlist.
                            this.playlistExpander = new Playlist.PlaylistBuilder(
                                playlist.getId(), playlist.getName());

                            // Did PlaylistBuilder's constructor succeed?
                            if (this.playlistExpander != null) {
                                // Yes. Try to get resource arrays.
                                final String[] filenamesSubsetArray =
                                    res.getStringArray(filesResId);
                                final String[] trackNamesSubsetArray =
                                    res.getStringArray(titlesResId);
                                final String[] trackDescriptionsSubsetArray =
                                    res.getStringArray(descriptionsResId);
                                final String[] trackTypesSubsetArray =
                                    res.getStringArray(trackTypesResId);

                                // Metadata, properties, options and extras are copied from the
                                // current playlist before the resource tracks are added. The
                                // builder was stored in the field first, so onStartCommand can
                                // cancel it while build() runs.
                                newPlaylist = this
                                    .playlistExpander
                                    .setMetadata(playlist.getMetadata())
                                    .setProperties(playlist.getProperties())
                                    .setOptions(playlist.getOptions())
                                    .setExtras(playlist.getExtras())
                                    .addTracks(filenamesSubsetArray,
                                       trackNamesSubsetArray,
                                       trackDescriptionsSubsetArray,
                                       trackTypesSubsetArray)
                                    .build();
                            }
                        }
                    }

                    // Check cancel flag and playlist expander.
                    if (this.playlistExpander != null &&
                        this.playlistExpander.isCancelled())
                    {
                        // Expander is cancelled. Broadcast a cancel
                        // notification.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Only the builder's own flag is checked here. A cancel that set it lands
                        // here even if build() returned a playlist, and that playlist is dropped.
                        broadcastError((String)null, playlistId);
                    }
                    else {
                        // Did we succeed?
                        if (newPlaylist != null) {
                            // Yes. Broadcast an expanded notification.
                            setStatus(PlaylistStatus.EXPANDED);
                            // This call also replaces currentPlaylist, so a later ACTION_SAVE
                            // writes the expanded playlist even when saveAfterExpanding is false.
                            // When saving follows, status moves from EXPANDED to SAVING, then to
                            // SAVED or ERROR_SAVING.
                            sendPlaylistExpandedBroadcast(newPlaylist);

                            // Should we save the playlist?
                            if (saveAfterExpanding) {
                                // Yes. Save it.
                                savePlaylist(newPlaylist, file);
                            }
                        }
                        else {
                            // No, we failed. Broadcast an expansion failure
                            // notification.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            // Reached when build() returned null, or was never called because
                            // getResources() returned null.
                            broadcastError((String)null, playlistId);
                        }
                    }
                }
                // No playlist to expand. Broadcast an error.
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // No playlist has been loaded or set, so there is no id or filename to report.
                    broadcastError((String)null, (String)null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds when this intent is handled. A null
                // playlist or a missing filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING); // We are saving.

                // Get the filename from the intent.
                final String file = intent.getStringExtra(
                    EXTRA_FILENAME);

                // Save current tracks.
                savePlaylist(currentPlaylist, file);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Already handled in onStartCommand().
            }
        }
    }


	/**
	 * Load playlist from file, if possible.
	 * @param file
	 * @param maxAge in milliseconds
	 * @return Playlist instance or null on error or old playlist.
	 */
	private Playlist loadPlaylist(String file, long maxAge) {
        Playlist playlist = null;

        // Create a new PlaylistLoader for the given file.
        this.playlistFile = new Playlist.PlaylistLoader();

        // Must have a new playlist instance.
        if (this.playlistFile != null) {
            // The current time is taken before reading, so time spent reading does not count
            // toward the file's age.
            try {
                // Must know what time it is.
                final long now = System.currentTimeMillis();

                // Read the playlist file.
                this.playlistFile.load(this, file);

                // Were we cancelled while reading that file?
                if (!this.playlistFile.isCancelled() && !this.playlistFile.hasFailed()) {
                    // Is it too old?
                    final long age = now - this.playlistFile.timestamp;
                    // With the default 86400000 ms and a file stamped 90000000 ms before now, age
                    // exceeds maxAge and the result is STALE. A negative age means a stamp in the
                    // future, which is also STALE. A maxAge of zero or less accepts any age.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        // Yes, it's too old (or its time stamp is in the future).
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // Now that we know the playlist cache is fresh load
                        // what's there.
                        playlist = this.playlistFile.getPlaylist(this);
                        // FRESH is set after getPlaylist whatever it returns, so a null playlist
                        // can be reported as not loaded with status FRESH.
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (this.playlistFile.hasFailed()) {
                    // The loader failed without throwing.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // We did not find file. Not found.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                // FileNotFoundException is an IOException, so its catch must stay first to report
                // NOT_FOUND rather than ERROR_LOADING.
                e.printStackTrace();

                // Bad file.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Null when the load was cancelled, failed, stale, not found or unreadable. The caller
        // tells these apart only through status.
        return playlist;
    }

    /**
     * Save playlist to file. Broadcast result of attempt.
     * @param playlist to save
     * @param file to save to
     */
    private void savePlaylist(Playlist playlist, String file) {
        // A null playlist, or a null or empty filename, skips straight to the error broadcast
        // below.
        if (playlist != null && file != null && !"".equals(file)) {
            // Save our playlist.
            setStatus(PlaylistStatus.SAVING);

            // Create a new PlaylistLoader for the given playlist.
            this.playlistFile = new Playlist.PlaylistLoader(playlist);

            // Must have a new playlist instance.
            if (this.playlistFile == null) {
                return;
            }
            try {
                // playlistFile now wraps the playlist for writing. onDestroy leaves it alone while
                // status is SAVING.
                this.playlistFile.save(this, file);
                setStatus(PlaylistStatus.SAVED);

                // Broadcast a file save success notification.
                sendPlaylistSavedBroadcast(file);
                // This return skips the error broadcast below. An IOException from write falls
                // through to it.
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Either the playlist, the filename, or the file saving failed.
        // We'll broadcast an error.
        setStatus(PlaylistStatus.ERROR_SAVING);
        Radio127952_PlaylistManager.this.broadcastError(file, null);
    }

    /**
     * Set status of load/save operation.
     * @param status to indicate
     */
    private void setStatus(PlaylistStatus status) {
        // The field is updated before the preferences, so broadcasts sent on this thread use the
        // new value.
        this.status = status;

        final SharedPreferences preferences =
            this.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor =
                preferences.edit();
            if (editor != null) {
                editor.putString(PREFERENCES_STATUS,
                                 status.name());
                // commit() writes synchronously, so getStatus in another component sees the new
                // status before the broadcast that follows is sent.
                editor.commit();
            }
        }
    }

    //! Return the status stored in the preferences if available, or
    // PlaylistStatus.UNKNOWN if not available.
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences =
            context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(PREFERENCES_STATUS)) {
                // setStatus stores status.name(), the form valueOf expects. A string that names no
                // constant makes valueOf throw IllegalArgumentException.
                status = PlaylistStatus.valueOf(
                    preferences.getString(PREFERENCES_STATUS,
                                          PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    //! Return true iff playlist expansion is under way.
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted value, so this works from any context in the app without a reference
        // to the running service.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    //! Return true iff playlist load or expansion is under way.
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }

    //! Return true iff playlist save or expansion is under way.
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
    }

    /**
     * Broadcast an error message intent.
     * @param file name to load, cache, or handle
     * @param playlistId of the playlist concerned, if any
     */
    private void broadcastError(String file, String playlistId) {
        final Intent result = new Intent();
        result.setAction(BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the status field, so callers set the status first.
        result.putExtra(EXTRA_STATUS, status.name());
        if (file != null) {
            result.putExtra(EXTRA_FILENAME, file);
        }
        if (playlistId != null) {
            result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(result);
    }

    /**
     * Broadcast a playlist expanded intent.
     * @param newPlaylist expanded playlist
     */
    private void sendPlaylistExpandedBroadcast(Playlist newPlaylist) {
        if (newPlaylist != null) {
            final Intent pmIntent = new Intent();
            pmIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            pmIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Save expanded playlist.
            currentPlaylist = newPlaylist;

            // Include playlist ID in intent.
            pmIntent.putExtra(EXTRA_PLAYLIST_ID,
                              newPlaylist.getId());
            // currentPlaylist was replaced before this send, so receivers calling
            // getCurrentPlaylist get the expanded playlist.
            sendBroadcast(pmIntent);
        }
    }

    /**
     * Broadcast a playlist file saved intent.
     * @param file name to load, cache, or handle
     */
    private void sendPlaylistSavedBroadcast(String file) {
        final Intent pmIntent = new Intent();
        pmIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        pmIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Include filename in intent.
        pmIntent.putExtra(EXTRA_FILENAME, file);
        sendBroadcast(pmIntent);
    }

    /**
     * Broadcast a playlist not loaded intent.
     * @param file name to load, cache, or handle
     * @param playlist that was loaded, if any
     */
    private void sendPlaylistNotLoadedBroadcast(String file,
                                                Playlist playlist) {
        final Intent pmIntent = new Intent();
        pmIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        pmIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // The loaded broadcast carries no status. Only this one tells receivers why nothing was
        // loaded.
        pmIntent.putExtra(EXTRA_STATUS, status.name());

        // Include filename in intent.
        pmIntent.putExtra(EXTRA_FILENAME, file);
        sendBroadcast(pmIntent);
    }

    /**
     * Broadcast a playlist loaded intent.
     * @param file name to load, cache, or handle
     * @param playlist that was loaded, if any
     */
    private void sendPlaylistLoadedBroadcast(String file,
                                             Playlist playlist) {
        final Intent pmIntent = new Intent();
        pmIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        pmIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Save loaded playlist.
        currentPlaylist = playlist;

        // Include filename in intent.
        pmIntent.putExtra(EXTRA_FILENAME, file);
        // currentPlaylist is replaced before sending, so receivers read the loaded playlist from
        // getCurrentPlaylist. The intent itself carries only the filename.
        sendBroadcast(pmIntent);
    }
}
