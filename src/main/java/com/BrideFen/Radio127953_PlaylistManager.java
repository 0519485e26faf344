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
public class Radio127953_PlaylistManager extends IntentService
{
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // CONSTANTS
    private static final String ACTION_LOAD =
        "com.BrideFen.Radio127953.PlaylistManager.action.LOAD";
    /**
     * Action strings include this service's own name part. onHandleIntent acts only on an exact
     * match; other actions, and a null action, are ignored.
     */
    private static final String ACTION_EXPAND =
        "com.BrideFen.Radio127953.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
        "com.BrideFen.Radio127953.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
        "com.BrideFen.Radio127953.PlaylistManager.action.CANCEL";

    /**
     * Extra keys leave out the service's own name part, so the same keys work for every playlist
     * manager.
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
     * Result broadcasts all carry CATEGORY_DEFAULT. The error and not-loaded broadcasts also carry
     * the status name under EXTRA_STATUS.
     */
    private static final String BROADCAST_ERROR =
        "com.BrideFen.Radio127953.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED =
        "com.BrideFen.Radio127953.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "com.BrideFen.Radio127953.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        "com.BrideFen.Radio127953.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
        "com.BrideFen.Radio127953.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * The preferences file is named per service, so this manager's status is stored apart from the
     * others'.
     */
    private static final String PREFERENCES_NAME =
        "com.BrideFen.Radio127953.PlaylistManager";
    private static final String PREFERENCES_STATUS = "STATUS";

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // DATA MEMBERS
    private static Playlist currentPlaylist;
    /**
     * Last status passed to setStatus. broadcastError and the not-loaded broadcast read it, so it
     * has to be set before either is called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread and read on the worker thread, hence volatile. Nothing in this class
     * resets it, so it stays set while this instance lives.
     */
    private volatile boolean cancelled;
    /**
     * Shared by loading and saving. onDestroy checks status to decide whether this is a read that
     * may be cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Kept in a field so onStartCommand, on the main thread, can cancel a build running on the
     * worker thread.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // SETTERS

    //! Assign the current playlist.
    static void setCurrentPlaylist(Playlist playlist) {
        // Static, so every instance of this service sees the same playlist, and it outlives any
        // one instance.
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
    public Radio127953_PlaylistManager() {
        super("Radio127953_PlaylistManager");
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

        // Flags are set before super, which quits the worker's looper and drops queued intents. A
        // loader is not flagged while status is SAVING, so a write in progress is left alone.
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
            // onHandleIntent would see this cancel only after the current request finished,
            // because requests run one at a time on the worker thread. This runs on the main
            // thread, so the flags take effect at once.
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

                // Stopping comes after the flags. The intent still goes to super below, and
                // onHandleIntent ignores ACTION_CANCEL.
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
            // A null action matches no branch, so nothing is broadcast.
            final String action = intent.getAction();

            // Yes. See what it is.
            if (ACTION_LOAD.equals(action)) {
                // Load current playlist from file.
                setStatus(PlaylistStatus.LOADING); // We are loading.

                // Extract intent parameters.
                final String file = intent.getStringExtra(
                    EXTRA_FILENAME);
                // Defaults to one day, 24 × 60 × 60 × 1000 = 86400000 ms. Zero or less disables
                // the age check in loadPlaylist.
                final long maxAge = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS,
                    DEFAULT_MAX_AGE_MILLISECS);

                // Got filename?
                if (file != null && !"".equals(file)) {
                    // loadPlaylist replaces playlistFile before the cancel check reads it. A null
                    // result goes out as not loaded, carrying STALE, NOT_FOUND or ERROR_LOADING.
                    // The status stays LOADING when the loader failed without throwing.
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
                        // Status is set first because broadcastError puts the status field into
                        // the intent. A builder left cancelled by an earlier expand in this
                        // instance also marks this load cancelled.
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
                    // Reached for a null or empty filename. A null file means the broadcast has no
                    // filename extra.
                    broadcastError(file, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Set before checking for a playlist, so isExpanding is true for the whole
                // request, even on error.
                setStatus(PlaylistStatus.EXPANDING); // We are expanding.
                // Do we have a loaded playlist to expand?
                final Playlist playlist = currentPlaylist;
                // Null unless build() runs. That case is reported as ERROR_EXPANDING below.
                Playlist newPlaylist = null;

                // The local copy of currentPlaylist keeps a concurrent setCurrentPlaylist from
                // changing the playlist being expanded.
                if (playlist != null) {
                    // Yes. Expand it.

                    // Cache things to broadcast.
                    final String playlistId = playlist.getId();

                    // Extract intent parameters specifying the source.
                    final int filesResId = intent.getIntExtra(
                        EXTRA_FILES_RES_ID, 0);
                    // Missing id extras default to 0. The four arrays go to addTracks in this
                    // order.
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
                    // Saving is off for an empty filename but not for a missing one, because
                    // "".equals(null) is false. savePlaylist then rejects the null and broadcasts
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
                        // Cancelled before any building, so no resources are read and no builder
                        // is made.
                        broadcastError((String)null, playlist.getId());
                        return;
                    }
                    else if (playlist != null) {
                        // Let's try to get resources matching
                        // the array names.
                        final Resources res = getResources();

                        // The builder takes the current playlist's id and name.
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

                                // Metadata, properties, options and extras are carried over before
                                // the resource tracks are added. The builder sits in the field
                                // already, so a cancel can reach it during build().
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
                        // Only the builder's flag is checked. If it was cancelled, any playlist
                        // build() returned is dropped.
                        broadcastError((String)null, playlistId);
                    }
                    else {
                        // Did we succeed?
                        if (newPlaylist != null) {
                            // Yes. Broadcast an expanded notification.
                            setStatus(PlaylistStatus.EXPANDED);
                            // This also replaces currentPlaylist, so a later ACTION_SAVE writes
                            // the expanded playlist even without saveAfterExpanding. When saving
                            // follows, status goes EXPANDED, then SAVING, then SAVED or
                            // ERROR_SAVING.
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
                            // build() returned null, or getResources() returned null and nothing
                            // was built.
                            broadcastError((String)null, playlistId);
                        }
                    }
                }
                // No playlist to expand. Broadcast an error.
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // No current playlist, so no id or filename can be reported.
                    broadcastError((String)null, (String)null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves currentPlaylist as it stands when this intent is handled. A null playlist
                // or a missing filename ends in ERROR_SAVING.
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
            // The time is read before the file, so reading time is not counted as age.
            try {
                // Must know what time it is.
                final long now = System.currentTimeMillis();

                // Read the playlist file.
                this.playlistFile.load(this, file);

                // Were we cancelled while reading that file?
                if (!this.playlistFile.isCancelled() && !this.playlistFile.hasFailed()) {
                    // Is it too old?
                    final long age = now - this.playlistFile.timestamp;
                    // With maxAge 86400000 and a stamp 90000000 ms ago, age > maxAge gives STALE.
                    // A stamp in the future gives a negative age, also STALE. maxAge of zero or
                    // less skips this check.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        // Yes, it's too old (or its time stamp is in the future).
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // Now that we know the playlist cache is fresh load
                        // what's there.
                        playlist = this.playlistFile.getPlaylist(this);
                        // FRESH is set even if getPlaylist returned null, and the caller then
                        // reports not loaded with that status.
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // We did not find file. Not found.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                // The FileNotFoundException catch must stay before this one, or a missing file
                // would be reported as ERROR_LOADING.
                e.printStackTrace();

                // Bad file.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Null covers cancelled, failed, stale, missing and unreadable files. Only status
        // distinguishes them.
        return playlist;
    }

    /**
     * Save playlist to file. Broadcast result of attempt.
     * @param playlist to save
     * @param file to save to
     */
    private void savePlaylist(Playlist playlist, String file) {
        // A null playlist or a null or empty filename goes straight to the error broadcast.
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
                // playlistFile now wraps the playlist for writing. onDestroy does not flag it
                // while status is SAVING.
                this.playlistFile.save(this, file);
                setStatus(PlaylistStatus.SAVED);

                // Broadcast a file save success notification.
                sendPlaylistSavedBroadcast(file);
                // Returning skips the error broadcast. An IOException from write falls through to
                // it.
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Either the playlist, the filename, or the file saving failed.
        // We'll broadcast an error.
        setStatus(PlaylistStatus.ERROR_SAVING);
        Radio127953_PlaylistManager.this.broadcastError(file, null);
    }

    /**
     * Set status of load/save operation.
     * @param status to indicate
     */
    private void setStatus(PlaylistStatus status) {
        // The field changes before the preferences, so later broadcasts on this thread carry the
        // new status.
        this.status = status;

        final SharedPreferences preferences =
            this.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor =
                preferences.edit();
            if (editor != null) {
                editor.putString(PREFERENCES_STATUS,
                                 status.name());
                // commit() is synchronous, so getStatus elsewhere sees this value before the
                // following broadcast goes out.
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
                // setStatus writes status.name(), the form valueOf accepts. Any other string makes
                // valueOf throw IllegalArgumentException.
                status = PlaylistStatus.valueOf(preferences.getString
                    (PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    //! Return true iff playlist expansion is under way.
    static boolean isExpanding(ContextWrapper context) {
        // Uses the persisted value, so any context in the app can ask without holding the service.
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
        // Reads the status field, so callers must set the status first.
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
            // currentPlaylist was already replaced, so receivers calling getCurrentPlaylist get
            // the expanded playlist.
            sendBroadcast(pmIntent);
        }
    }

    /**
     * Broadcast a playlist file saved intent.
     * @param file name saved to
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
     * @param file name to load
     * @param playlist that was loaded, if any
     */
    private void sendPlaylistNotLoadedBroadcast(String file,
                                                Playlist playlist) {
        final Intent pmIntent = new Intent();
        pmIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        pmIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Only this broadcast carries a status for a load. The loaded broadcast has none.
        pmIntent.putExtra(EXTRA_STATUS, status.name());

        // Include filename to load in intent.
        pmIntent.putExtra(EXTRA_FILENAME, file);
        sendBroadcast(pmIntent);
    }

    /**
     * Broadcast a playlist loaded intent.
     * @param file name to load
     * @param playlist that was loaded, if any
     */
    private void sendPlaylistLoadedBroadcast(String file,
                                             Playlist playlist) {
        final Intent pmIntent = new Intent();
        pmIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        pmIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Save loaded playlist.
        currentPlaylist = playlist;

        // Include filename to load in intent.
        pmIntent.putExtra(EXTRA_FILENAME, file);
        // currentPlaylist is set before sending, so receivers fetch the playlist through
        // getCurrentPlaylist. The intent carries only the filename.
        sendBroadcast(pmIntent);
    }
}
