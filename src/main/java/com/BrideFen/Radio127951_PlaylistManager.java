/*
 * Carries out playlist work on the IntentService worker thread: LOAD reads a playlist file and
 * keeps it only when it is fresh enough, EXPAND builds a new playlist from the current one plus
 * tracks from four string-array resources, and SAVE writes the current playlist to a file. Results
 * go into the static currentPlaylist, which EXPAND and SAVE then read, so a LOAD or
 * setCurrentPlaylist has to happen before them. Outcomes are broadcast, and every status change is
 * also written to private SharedPreferences for the static query helpers. CANCEL is acted on in
 * onStartCommand on the main thread, since the worker thread may be busy.
 */
package com.BrideFen;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio127951_PlaylistManager extends IntentService
{
    /**
     * The most recent value given to setStatus. It is volatile because the worker thread writes it
     * and onDestroy reads it on the main thread. The broadcasts copy their STATUS extra from it.
     */
    private volatile PlaylistStatus status;
    /**
     * The loader from the latest load or save, replaced by each one. The main thread uses this
     * reference to set cancelReason on it.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    /**
     * The builder from the latest EXPAND, kept here so that a CANCEL or onDestroy on the main
     * thread can cancel a build in progress.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Written only by onStartCommand, and only to true. After one CANCEL, every later LOAD and
     * EXPAND in this instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it survives the service instance for as long as the process lives. It is set by a
     * successful LOAD, a successful EXPAND or setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    public Radio127951_PlaylistManager()
    {
        // The name goes to IntentService for its worker thread. The stored preference is not reset
        // here, so readStatus still returns what an earlier run wrote.
        super("Radio127951_PlaylistManager");

        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Lets another component set the playlist that EXPAND and SAVE will use, without a LOAD.
     */
    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        /* Cancel any pending loading, saving, or expanding work, unless a save is in progress. */

        if ((status != PlaylistStatus.SAVING) && (fileLoader != null) && (fileLoader.isLoading() || fileLoader.isSaving())) {
            // This only writes a field on the loader; whether a load or save already running stops
            // depends on the loader checking cancelReason.
            fileLoader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
        }

        // Only a builder that has started or is running gets cancelled.
        if ((expander != null) && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }

        // The cancel requests go out before the superclass shuts the service down.
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // Called on the main thread for every intent before it is queued. That is why a CANCEL can
        // take effect while the worker thread is still blocked. The intent still goes on to super,
        // so onHandleIntent also sees the CANCEL and ignores it.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.BrideFen.Radio127951.PlaylistManager.action.CANCEL".equals(action)) {
                // The flag is set first so the checks after loading or building catch the cancel,
                // even when fileLoader or expander is null or already done.
                cancelled = true;
                if (fileLoader != null) {
                    fileLoader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Requests a stop, which leads to onDestroy, and onDestroy repeats the cancels if
                // the work is still active.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);    // leads to onHandleIntent()
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        // Without an intent there is no action to act on.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if ("com.BrideFen.Radio127951.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is written before the filename check, so isLoadingOrExpanding stays true for
            // the whole load.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.BrideFen.PlaylistManager.extra.FILENAME");
            // The default of 86400000 ms equals 24 hours. A value of 0 or less disables the
            // staleness check in loadPlaylist.
            final long maxAgeMillisecs = intent
                    .getLongExtra("com.BrideFen.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            // Covers both a null and an empty filename. broadcastError drops the FILENAME extra
            // when it is null.
            if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // A cancel takes priority even if a playlist was loaded; that playlist is dropped
                // and currentPlaylist is left as it was. Only EXPAND creates an expander, so this
                // test only sees one left from an earlier EXPAND in this instance.
                if (cancelled || ((fileLoader != null) && fileLoader.isCancelled()) ||
                    ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        final Intent sendIntent = new Intent();
                        sendIntent.setAction("com.BrideFen.Radio127951.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist changes only on success, and the status remains FRESH as
                        // loadPlaylist stored it.
                        currentPlaylist = playlist;
                        sendIntent.putExtra("com.BrideFen.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(sendIntent);
                    }
                } else {
                    // Status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    final Intent sendIntent = new Intent();
                    // Separate from the ERROR broadcast, and its STATUS extra lets receivers tell
                    // stale, not-found and failed loads apart.
                    sendIntent.setAction("com.BrideFen.Radio127951.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    sendIntent.putExtra("com.BrideFen.PlaylistManager.extra.STATUS", status.name());
                    sendIntent.putExtra("com.BrideFen.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(sendIntent);
                }
            }
        } else if ("com.BrideFen.Radio127951.PlaylistManager.action.EXPAND".equals(action)) {
            // EXPANDING is written before the null check, so isExpanding is true even when the
            // expand fails straight away.
            setStatus(PlaylistStatus.EXPANDING);
            // A local copy of the static field keeps one playlist in use throughout, even if
            // setCurrentPlaylist is called meanwhile.
            final Playlist originalPlaylist = currentPlaylist;
            if (originalPlaylist != null) {
                final String playlistId = originalPlaylist.getId();
                // A missing extra yields id 0, which is never a valid resource id, so
                // getStringArray would throw Resources.NotFoundException; all four ids are
                // required.
                final int filesResId = intent.getIntExtra("com.BrideFen.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.BrideFen.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.BrideFen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.BrideFen.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.BrideFen.PlaylistManager.extra.FILENAME");
                // An empty filename forces no save. A null filename still reads the flag; if the
                // flag is true, savePlaylist receives null and records ERROR_SAVING.
                final boolean saveExpandedPlaylist = ("".equals(filename) ? false : intent
                        .getBooleanExtra("com.BrideFen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                Playlist expandedPlaylist = null;
                // Checked before building, so no resource arrays are read once a CANCEL has
                // arrived.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (originalPlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The builder goes into the field before the heavy work, so the main
                        // thread can cancel it partway through.
                        expander = new Playlist.PlaylistBuilder(originalPlaylist.getId(), originalPlaylist.getName());
                        if (expander != null) {
                            final String[] fileNames = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The new playlist keeps the original's id and name, takes its
                            // description, category, tracks and metadata, then appends the
                            // resource arrays. If build() gives null, the code falls through to
                            // ERROR_EXPANDING below.
                            expandedPlaylist = expander.setDescription(originalPlaylist.getDescription())
                                    .setCategory(originalPlaylist.getCategory())
                                    .setTracks(originalPlaylist.getTracks())
                                    .setMetadata(originalPlaylist.getMetadata())
                                    .addTracks(fileNames, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // A cancel overrides a completed build, and the result is discarded.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    // EXPANDED is written before the optional save, which then moves the status
                    // through SAVING to SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    if (expandedPlaylist != null) {
                        final Intent sendIntent = new Intent();
                        sendIntent.setAction("com.BrideFen.Radio127951.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // With the expanded playlist now current, a later SAVE writes it. The id
                        // is unchanged, so PLAYLIST_ID matches the original's.
                        currentPlaylist = expandedPlaylist;
                        sendIntent.putExtra("com.BrideFen.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
                        sendBroadcast(sendIntent);
                    }
                    if (saveExpandedPlaylist) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                // Without a current playlist there is nothing to expand, so neither a filename nor
                // an id is sent.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if ("com.BrideFen.Radio127951.PlaylistManager.action.SAVE".equals(action)) {
            // savePlaylist writes SAVING again for valid input. A null playlist or a missing or
            // empty filename leads to ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra("com.BrideFen.PlaylistManager.extra.FILENAME"));
        } else if ("com.BrideFen.Radio127951.PlaylistManager.action.CANCEL".equals(action)) {
            // noop.  Any cancellation handling is done in onStartCommand().
        }
    }

    /**
     * Gives back a playlist only for a file that loads and is within the age limit; otherwise it
     * returns null, with the status saying why. For example, with maxAge 86400000 and a timestamp
     * 90000000 ms old, the age is too large, so the status becomes STALE and nothing is returned.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
    {
        Playlist playlist = null;

        // A new loader per call is stored at once, so a CANCEL from the main thread targets this
        // load.
        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null) {
            try {
                // The time is taken before loading, so the read time is not added to the
                // playlist's age.
                final long now = System.currentTimeMillis();
                fileLoader.load(this, filename);
                // On a cancel, status is left as it was and null is returned; onHandleIntent
                // reports the cancel. A failure without a cancel sets ERROR_LOADING.
                if (fileLoader.isCancelled() || fileLoader.hasFailed()) {
                    /*
                     * Cancelled or interrupted before finishing.
                     */
                    if (!fileLoader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // A negative age comes from a timestamp in the future and counts as stale as
                    // well, when maxAge is positive.
                    final long playlistAgeMillisecs = now - fileLoader.timestamp;
                    if ((maxAgeMillisecs > 0) && ((playlistAgeMillisecs < 0) || (playlistAgeMillisecs > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = fileLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (final FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so it is caught first to
                // report NOT_FOUND separately.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Invalid input and an IOException share the tail below, which writes ERROR_SAVING and
     * broadcasts an error with the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // With the status at SAVING, onDestroy leaves this loader alone, but a CANCEL through
            // onStartCommand still sets its cancelReason.
            fileLoader = new Playlist.PlaylistLoader(playlist);
            if (fileLoader == null) {
                return;
            }
            try {
                fileLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent sendIntent = new Intent();
                sendIntent.setAction("com.BrideFen.Radio127951.PlaylistManager.broadcast.PLAYLIST_SAVED");
                sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                sendIntent.putExtra("com.BrideFen.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(sendIntent);
                // Returning here skips the error tail.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the field and the stored preference in step, so code in this process and readStatus
     * agree.
     */
    private void setStatus(final PlaylistStatus playlistStatus) {
        status = playlistStatus;
        // Uses the same file name and key as readStatus. commit() writes synchronously, so the
        // value is stored before this method returns.
        final SharedPreferences preferences = getSharedPreferences("com.BrideFen.Radio127951.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Gives UNKNOWN until something has been stored. Otherwise it parses the stored enum name, and
     * setStatus only ever writes valid names.
     */
    static PlaylistStatus readStatus(final ContextWrapper con) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = con.getSharedPreferences("com.BrideFen.Radio127951.PlaylistManager", MODE_PRIVATE);
        if ((preferences != null) && preferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(preferences
                    .getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    static boolean isExpanding(final ContextWrapper activity) {
        final PlaylistStatus playlistStatus = readStatus(activity);
        return playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Works from the stored status rather than the field, so any component can call it without a
     * reference to the service.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper activity) {
        final PlaylistStatus playlistStatus = readStatus(activity);
        return playlistStatus == PlaylistStatus.LOADING ||
                playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper activity) {
        final PlaylistStatus playlistStatus = readStatus(activity);
        return playlistStatus == PlaylistStatus.SAVING ||
                playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * STATUS comes from the field, so setStatus must be called first. A null filename or id is
     * omitted rather than sent as null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent sendIntent = new Intent();
        sendIntent.setAction("com.BrideFen.Radio127951.PlaylistManager.broadcast.ERROR");
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendIntent.putExtra("com.BrideFen.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            sendIntent.putExtra("com.BrideFen.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            sendIntent.putExtra("com.BrideFen.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(sendIntent);
    }

}
