/*
 * An IntentService that loads a playlist from a named file, expands the current playlist with
 * tracks read from string-array resources, and saves it, reporting each outcome by broadcast.
 * onStartCommand runs on the main thread and handles CANCEL at once by flagging the shared loader
 * and expander. onHandleIntent processes LOAD, EXPAND and SAVE one at a time on the worker thread.
 * The static currentPlaylist carries a loaded playlist into a later EXPAND or SAVE, so one of
 * those must be preceded by a LOAD or setCurrentPlaylist. The handlers change status through
 * setStatus, which mirrors it into shared preferences so other components can poll it through
 * getStatus and the is... helpers.
 */
package com.BrideFen;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

// Manages the loading and expansion of playlists when requested,
//  and responds to requests to cancel loading or expanding.
public class Radio128003_PlaylistManager extends IntentService {

  /**
   * Last status set by this instance; volatile because onDestroy reads it on the main thread while
   * onHandleIntent writes it on the worker thread.
   */
  private volatile PlaylistStatus status;
  /**
   * Loader of the current load or save, kept in a field so the main thread can flag it for
   * cancelling while the worker thread uses it.
   */
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Builder of the current expand, held so onStartCommand and onDestroy can cancel it from the
   * main thread.
   */
  private volatile Playlist.PlaylistBuilder expander;
  /**
   * Set by a CANCEL request and not cleared afterwards, so any LOAD or EXPAND this instance still
   * handles ends as cancelled.
   */
  private volatile boolean cancelled;
  /**
   * Static, so a playlist loaded in one run of the service is still there for an EXPAND or SAVE
   * handled by a later run in the same process.
   */
  private static Playlist currentPlaylist;

  /**
   * Lets other classes supply the playlist that EXPAND and SAVE work on without going through a
   * LOAD.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * IntentService needs a name for its worker thread; status is set directly rather than through
   * setStatus, so the stored preference keeps whatever an earlier run left.
   */
  public Radio128003_PlaylistManager() {
    super(Radio128003_PlaylistManager.class.getSimpleName());

    status = PlaylistStatus.UNKNOWN;
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  /**
   * A save also goes through loader, so the SAVING check keeps a destroy from flagging that loader
   * in the middle of a write; the expander is cancelled whatever the status.
   */
  @Override
  public void onDestroy() {
    if (status != PlaylistStatus.SAVING) {
      // Cancel loading the playlist file if we haven't started saving the file yet.
      if (loader != null) {
        if (loader.isLoading() || loader.isLoading()) {
          loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
        }
      }
    }
    // Cancel expanding, if in progress.
    if (expander != null) {
      if (expander.isStarted() || expander.isRunning()) {
        expander.cancel();
      }
    }

    super.onDestroy();
  }

  /**
   * Runs on the main thread before the intent is queued, so a CANCEL takes effect while
   * onHandleIntent is still busy with an earlier request instead of waiting behind it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.BrideFen.Radio128003.PlaylistManager.action.CANCEL".equals(action)) {
        cancelled = true;
        // Cancel loading the playlist file.
        if (loader != null) {
          loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
        }
        // Cancel expanding, if in progress.
        if (expander != null) {
          expander.cancel();
        }

        // Asks the service to stop; onDestroy then cancels anything still running.
        stopSelf();
      }
    }
    // The CANCEL intent is queued as well, so onHandleIntent receives it later and does nothing
    // with it.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Dispatches on the action. Each branch sets a status first, so pollers see that work is in
   * progress, and ends with a broadcast describing the result.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    String filename;
    Playlist playlist = null;
    String descriptor;
    long maxAgeMillis;
    String action;
    Resources resources;
    int filesResID;
    int titlesResID;
    int descriptionsResID;
    int trackTypesResID;
    boolean saveAfterExpanding;

    if (intent != null) {
      action = intent.getAction();
      if ("com.BrideFen.Radio128003.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        filename = intent.getStringExtra("com.BrideFen.PlaylistManager.extra.FILENAME");
        // MAX_AGE defaults to 86400000 ms, one day; a value of zero or less turns off the age
        // check in loadPlaylist.
        maxAgeMillis = intent.getLongExtra("com.BrideFen.PlaylistManager.extra.MAX_AGE_MILLISECS",
            86400000L);
        // A missing or empty filename skips loading and is reported as ERROR_LOADING.
        if (filename != null && !"".equals(filename)) {
          playlist = loadPlaylist(filename, maxAgeMillis);
          // Load finished or canceled.
          if (cancelled
              || (loader != null && loader.isCancelled())
              || (expander != null && expander.isCancelled())) {
            // Any of the three cancel signals outranks the load result, so even a playlist read
            // successfully is dropped and does not become current.
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else {
            // NOT_LOADED carries the status that loadPlaylist left behind, such as STALE,
            // NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was loaded.
            if (playlist == null) {
              // Errors already set in loadPlaylist.
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("com.BrideFen.Radio128003.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              broadcastIntent.putExtra("com.BrideFen.PlaylistManager.extra.STATUS",
                  status.name());
              broadcastIntent.putExtra("com.BrideFen.PlaylistManager.extra.FILENAME", filename);
              sendBroadcast(broadcastIntent);
            } else {
              if (playlist != null) {
                // Broadcast that we're done.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.BrideFen.Radio128003.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Only a successful, uncancelled load replaces currentPlaylist; a failed load
                // leaves the previous playlist in place.
                currentPlaylist = playlist;
                broadcastIntent.putExtra("com.BrideFen.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcastIntent);
              }
            }
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if ("com.BrideFen.Radio128003.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        // EXPAND works on whatever currentPlaylist holds at this moment.
        playlist = currentPlaylist;
        if (playlist != null) {
          descriptor = playlist.getId();
          // The file paths, titles, descriptions and track types come from four separate
          // string-array resources whose IDs arrive as extras, each defaulting to 0.
          filesResID = intent.getIntExtra("com.BrideFen.PlaylistManager.extra.FILES_RES_ID", 0);
          titlesResID = intent.getIntExtra("com.BrideFen.PlaylistManager.extra.TITLES_RES_ID", 0);
          descriptionsResID = intent.getIntExtra("com.BrideFen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          trackTypesResID = intent.getIntExtra("com.BrideFen.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          filename = intent.getStringExtra("com.BrideFen.PlaylistManager.extra.FILENAME");
          // Saving afterwards needs SAVE_AFTER_EXPANDING to be true and a filename that is not
          // empty; a null filename passes this test, but savePlaylist then rejects it and reports
          // ERROR_SAVING.
          saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra("com.BrideFen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          // A CANCEL that arrived before this point skips the build altogether.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError((String)null, playlist.getId());
            playlist = null;
          } else if (playlist != null) {
            resources = getResources();
            if (resources != null) {
              // A fresh builder keeps the id and name and copies the description, timestamp,
              // source and track order; the old playlist's own tracks are not passed in, and
              // build() yields a new object.
              expander = new Playlist.PlaylistBuilder(playlist.getId(), playlist.getName());
              if (expander != null) {
                String[] musicFilePaths = resources.getStringArray(filesResID);
                String[] trackTitles = resources.getStringArray(titlesResID);
                String[] trackDescriptions = resources.getStringArray(descriptionsResID);
                String[] trackTypes = resources.getStringArray(trackTypesResID);
                playlist = expander
                  .setDescription(playlist.getDescription())
                  .setTimestamp(playlist.getTimestamp())
                  .setSource(playlist.getSource())
                  .setTrackOrder(playlist.getTrackOrder())
                  .addTracks(musicFilePaths, trackTitles, trackDescriptions, trackTypes).build();
              } else {
                playlist = null;
              }
            } else {
              playlist = null;
            }
          }
          // Expand finished or canceled.
          if (expander != null && expander.isCancelled()) {
            // When only cancelled is set, the else-if below adds no further broadcast, because the
            // cancelled branch above has already reported it.
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError((String)null, descriptor);
          } else if (!cancelled) {
            if (playlist == null) {
              // Reached when playlist ended up null, for example after getResources returned null
              // or build() produced nothing.
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError((String)null, descriptor);
            } else {
              // Playlist has expanded.
              setStatus(PlaylistStatus.EXPANDED);

              if (playlist != null) {
                // Broadcast that we're done, also saving file if requested.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.BrideFen.Radio128003.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is replaced before the broadcast is sent, so a receiver that
                // calls getCurrentPlaylist gets the expanded playlist.
                currentPlaylist = playlist;
                broadcastIntent.putExtra("com.BrideFen.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                sendBroadcast(broadcastIntent);
              }

              // The save runs after the EXPANDED broadcast, and savePlaylist sends its own SAVED
              // or ERROR broadcast.
              if (saveAfterExpanding) {
                savePlaylist(playlist, filename);
              }
            }
          }
        } else {
          // No current playlist, so the error broadcast carries neither a filename nor a playlist
          // id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError((String)null, (String)null);
        }
      } else if ("com.BrideFen.Radio128003.PlaylistManager.action.SAVE".equals(action)) {
        // savePlaylist handles a null currentPlaylist or filename by reporting ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist,
            intent.getStringExtra("com.BrideFen.PlaylistManager.extra.FILENAME"));
      } else if ("com.BrideFen.Radio128003.PlaylistManager.action.CANCEL".equals(action)) {
        // Cancelling is done in onStartCommand(); nothing left to do here.
      }
    }
  } // onHandleIntent(...)

  /**
   * Returns the playlist only if the load was neither cancelled nor failed and the file is fresh
   * enough; otherwise it returns null and status says why. The loader is stored in the field
   * before load() starts, so a CANCEL arriving during the read can reach it.
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
    Playlist playlist = null;

    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // now is taken before load(), so the time spent reading does not add to the measured age.
        long now = System.currentTimeMillis();

        loader.load(this, filename);
        // Canceled?
        if (!loader.isCancelled() && !loader.hasFailed()) {
          boolean stale = false;
          // Example: with the default limit of 86400000 and a loader timestamp 90000000 ms before
          // now, age exceeds the limit and the file is STALE; a timestamp in the future gives a
          // negative age, which also counts as stale.
          long age = now - loader.timestamp;

          if (maxAgeMillis > 0) {
            if (age < 0 || age > maxAgeMillis) {
              stale = true;
              setStatus(PlaylistStatus.STALE);
            }
          }
          if (!stale) {
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
      } catch (FileNotFoundException fnfe) {
        // This catch has to stay ahead of the IOException one, since FileNotFoundException is its
        // subclass and would otherwise never get its own NOT_FOUND status.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * On success it broadcasts SAVED and returns early; a null playlist, a null or empty filename
   * and an IOException all fall through to ERROR_SAVING.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // Replacing loader means a CANCEL during the save sets cancelReason on the loader doing the
      // save, while onDestroy leaves it alone as long as status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);

          // Broadcast that we're done.
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("com.BrideFen.Radio128003.PlaylistManager.broadcast.PLAYLIST_SAVED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent
              .putExtra("com.BrideFen.PlaylistManager.extra.FILENAME",
                  filename);
          sendBroadcast(broadcastIntent);
          return;
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * commit() writes synchronously, so a getStatus call made after this returns reads the new
   * value.
   */
  private void setStatus(PlaylistStatus status_) {
    status = status_;
    // Save status to prefs so that it can be read through getStatus().
    SharedPreferences sharedPreferences = getSharedPreferences(
        "com.BrideFen.Radio128003.PlaylistManager", MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
      if (sharedPreferencesEditor != null) {
        sharedPreferencesEditor.putString("STATUS", status.name());
        sharedPreferencesEditor.commit();
      }
    }
  }

  /**
   * Returns UNKNOWN when no status has ever been stored; otherwise valueOf maps the stored name
   * back to its enum constant.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status;

    status = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = context.getSharedPreferences(
        "com.BrideFen.Radio128003.PlaylistManager", MODE_PRIVATE);
    if (sharedPreferences != null) {
      if (sharedPreferences.contains("STATUS")) {
        status = PlaylistStatus.valueOf(sharedPreferences.getString(
            "STATUS", PlaylistStatus.UNKNOWN
            .name()));
      }
    }

    return status;
  }

  static boolean isExpanding(ContextWrapper context) {
    return PlaylistStatus.EXPANDING == getStatus(context);
  }

  /**
   * These checks read the stored value, not the running service, so a status left behind by an
   * earlier run still counts.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return PlaylistStatus.SAVING == status|| PlaylistStatus.EXPANDING == status;
  }

  /**
   * Sends the shared ERROR broadcast used for cancels and errors. STATUS is read from the field,
   * so the caller must call setStatus first; FILENAME and PLAYLIST_ID are added only when they are
   * not null.
   */
  private void broadcastError(String filename, String playlistID) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.BrideFen.Radio128003.PlaylistManager.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.BrideFen.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      broadcastIntent.putExtra("com.BrideFen.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistID != null) {
      broadcastIntent.putExtra("com.BrideFen.PlaylistManager.extra.PLAYLIST_ID", playlistID);
    }
    sendBroadcast(broadcastIntent);
  }
  
}
