/*
 * Runs a background service that owns the audio cache session and answers every CacheSession call
 * by delegating to it, returning defaults once the session has been dropped. Downloads, cache
 * saves and cache loads are handed off to the FileDownloader, AudioCacheSaver and AudioCacheLoader
 * services by explicit intents. Those services report back through three broadcast receivers
 * registered in onCreate, which update the cache and re-broadcast results under this service's own
 * action names. Switching cache files is sequenced: the current cache is saved first, and the
 * saver's reply triggers loading of the pending file. A wrapping listener re-broadcasts every
 * status change and forwards it to the client listener.
 */
package com.BrideFen;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.BrideFen.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * The CacheSession interface is implemented only by delegation to the cache field, so clients
 * bound through ServiceBinder see the current session even after a load replaces the map.
 */
public class AudioCacheService extends Service implements CacheSession {
    /**
     * Name of the file the current cache came from; it stays empty until a load succeeds, and both
     * selectFile and onDestroy save back to it.
     */
    private String cacheFileName = "";
    /**
     * Replaced by the map delivered with a LOADED broadcast and set to null in onDestroy, after
     * which the delegating methods return their defaults.
     */
    private CacheSession cache = new AudioCacheMap();
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Client listener; it is kept here rather than on the cache so that it keeps receiving events
     * when the cache map is swapped.
     */
    private CacheListener cacheListener;
    private boolean saving;
    private boolean loading;
    /**
     * Name of the save in flight; saveCache uses it to drop duplicate requests, and the saver
     * receiver acts only on replies that match it.
     */
    private String savingFileName;
    /**
     * Name of the load in flight; loadCache uses it in the same way, and the loader receiver
     * matches replies against it.
     */
    private String loadingFileName;
    /**
     * File to load once the current save finishes; empty means nothing is waiting.
     */
    private String pendingFileName = "";
    private final Handler handler = new Handler();

    public AudioCacheService() {
    }

    @Override
    public void onCreate() {

        // Guarantees a usable, non-EMPTY map exists before the listener is attached.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }

        // The wrapper both re-broadcasts the change and calls the client listener, so callers that
        // are not bound still learn of status changes.
        cache.setListener(new CacheListener() {
            @Override
            public void onStatusChanged(final String dataSource, final CacheState state) {
                broadcastStatusChange(dataSource, state);
                if (cacheListener != null) {
                    cacheListener.onStatusChanged(dataSource, state);
                }
            }
        });

        // Each receiver is created and registered only when absent, so a second onCreate on the
        // same instance does not register it twice.
        if (downloaderReceiver == null) {

            IntentFilter intentFilter = new IntentFilter(
                    "com.BrideFen.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.BrideFen.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.BrideFen.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.BrideFen.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {

                // Registers the FileDownloaderReceiver
                // and its intent filters
                registerAppReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {

            IntentFilter intentFilter = new IntentFilter(
                    "com.BrideFen.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.BrideFen.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.BrideFen.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {

                // Registers the AudioCacheSaverReceiver
                // and its intent filters
                registerAppReceiver(saverReceiver, intentFilter);
                // A newly registered saver receiver starts with no save in flight, so the first
                // saveCache call is not treated as a duplicate.
                saving = false;
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {

            IntentFilter intentFilter = new IntentFilter(
                    "com.BrideFen.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.BrideFen.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.BrideFen.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {

                // Registers the AudioCacheLoaderReceiver
                // and its intent filters
                registerAppReceiver(loaderReceiver, intentFilter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    // Registers a receiver that only takes broadcasts sent from within this app
    private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
        // The export flag argument exists only from API 33, so older versions fall back to the
        // two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action is read without a null check, so every start intent must carry one of the
        // actions below.
        String action = intent.getAction();

        if (action.equals("com.BrideFen.AudioCache.action.START")) {

        } else if (action.equals("com.BrideFen.AudioCache.action.SAVE_CACHE")) {

            String fileName = intent.getStringExtra("com.BrideFen.extra.FILENAME");

            // A missing or empty FILENAME extra falls back to the default cache file name; the
            // LOAD_CACHE branch below uses the same default.
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.BrideFen_cache.dat";
            }

            saveCache(fileName);
        } else if (action.equals("com.BrideFen.AudioCache.action.LOAD_CACHE")) {

            String fileName = intent.getStringExtra("com.BrideFen.extra.FILENAME");

            if (fileName == null || fileName.length() == 0) {
                fileName = "com.BrideFen_cache.dat";
            }

            loadCache(fileName);
        } else if (action.equals("com.BrideFen.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.BrideFen.AudioCache.action.DOWNLOAD")) {

            String aDataSource = intent.getStringExtra("com.BrideFen.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.BrideFen.extra.OVERWRITE",
                    false);
            final boolean autoPlay = intent.getBooleanExtra("com.BrideFen.extra.AUTOPLAY",
                    false);

            downloadFile(aDataSource, overwrite, autoPlay);
        } else if (action.equals("com.BrideFen.AudioCache.action.DELETE")) {

            String aDataSource = intent.getStringExtra("com.BrideFen.extra.FROM_URI");

            deleteCachedFile(aDataSource);
        }

        // With START_NOT_STICKY, the system does not recreate this service after killing it just
        // to redeliver a missing start.
        return Service.START_NOT_STICKY;
    }

    // Hands the cache to the AudioCacheSaver service to be written to the given file
    private void saveCache(final String fileName) {
        // Requests for the file whose save is already in flight are ignored; that file's name is
        // cleared only when the saver replies.
        if (fileName == null || fileName.length() <= 0 || cache == null ||
                fileName.equals(savingFileName)) {

            return;
        }

        final Intent saverIntent = new Intent(this, AudioCacheSaver.class);

        // The cast requires the session to be an AudioCacheMap, because the whole map is passed to
        // the saver as an intent extra.
        saverIntent.putExtra("com.BrideFen.extra.AUDIO_CACHE", (AudioCacheMap) cache);
        saverIntent.putExtra("com.BrideFen.extra.FILENAME", fileName);

        // Marks the save before starting the saver so that its reply can be matched against
        // savingFileName.
        saving = true;
        savingFileName = fileName;
        startService(saverIntent);
    }

    /**
     * Starts AudioCacheLoader for the file; the loaded map is installed only when
     * AudioCacheLoaderReceiver gets a LOADED reply that matches loadingFileName.
     */
    final void loadCache(String fileName) {

        if (fileName == null || fileName.length() <= 0 || cache == null ||
                fileName.equals(loadingFileName)) {

            return;
        }
        final Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.BrideFen.extra.FILENAME", fileName);

        loading = true;
        loadingFileName = fileName;
        startService(loaderIntent);

        // Loading the pending file directly means the save-then-load chain has nothing left to do,
        // so the pending name is cleared.
        if (fileName.equals(pendingFileName)) {

            pendingFileName = "";
        }
    }

    /**
     * Makes fileName the active cache file. With no file loaded yet it loads at once. For a
     * different file it saves first: with cacheFileName "a.dat", selectFile("b.dat") sets the
     * pending file to "b.dat" and saves "a.dat", and the saver's reply for "a.dat" then loads
     * "b.dat".
     */
    public final void selectFile(final String fileName) {

        if (fileName == null || fileName.length() <= 0) {

            return;
        }

        if (cacheFileName == null || cacheFileName.length() == 0) {

            loadCache(fileName);
        } else {

            // Even if saveCache drops the request because "a.dat" is already being saved, the
            // pending name still takes effect when that earlier save replies.
            if (!fileName.equals(cacheFileName)) {

                // Save the current cache first; the pending file is loaded once the
                // saver receiver reports back
                pendingFileName = fileName;
                saveCache(cacheFileName);
            } else {

                pendingFileName = "";
            }
        }

    }

    /**
     * Returns true when the item is already cached on disk, or when a download has been started.
     * It returns false for a null session, an empty source, or when CacheSettings reports no cache
     * available. With overwrite set, the reuse check is skipped and a new download is always
     * queued.
     */
    public final boolean downloadFile(final String aDataSource, boolean overwrite, boolean autoplay) {
        if (cache == null || aDataSource == null || aDataSource.length() <= 0) {

            return false;
        }

        Intent aIntent;

        // First, check to see if the item is already downloaded
        // and reuse it instead of downloading another copy
        if (!overwrite && cache.isCached(aDataSource)) {

            // A cached entry whose file is missing from disk does not return here; it falls
            // through to a fresh download.
            final String toPath = cache.getFilePath(aDataSource);
            final File aFile = new File(toPath);

            if (aFile.exists()) {

                cache.setStatus(aDataSource, CacheState.READY);
                aIntent = new Intent();
                aIntent.setAction("com.BrideFen.AudioCache.broadcast.ALREADY_IN_CACHE");
                aIntent.addCategory(Intent.CATEGORY_DEFAULT);

                /*
                 * Puts the download URL and path to the file that contains the result
                 */
                aIntent.putExtra("com.BrideFen.extra.FROM_URI", aDataSource);
                aIntent.putExtra("com.BrideFen.extra.TO_PATH", toPath);
                aIntent.putExtra("com.BrideFen.extra.AUTOPLAY", autoplay);

                // Broadcasts an Intent to indicate that the file is already in the cache
                this.sendBroadcast(aIntent);

                // No FileDownloader is started for an item that is already cached, so listeners
                // get ALREADY_IN_CACHE in place of any download broadcasts.
                return true;
            }
        }
        // When no cache is available, the item's status is left unchanged and false is returned.
        if (CacheSettings.isCacheAvailable()) {

            // When starting a background download, make the status QUEUED so the
            // next call doesn't try to start another download
            cache.setStatus(aDataSource, CacheState.QUEUED);

            // The path comes from createFilePath, is stored on the item, and is then read back, so
            // TO_PATH matches what the cache records.
            final File cacheDir = new File(cache.getCacheDirectory());
            // If the cache directory doesn't exist yet, create it
            cacheDir.mkdirs();
            // Create a new file path for the item in the cache
            final String filePath = cache.createFilePath(aDataSource);
            // Update the cache with an assigned file path for the data source item to be created
            cache.setFilePath(aDataSource, filePath);
            aIntent = new Intent(this, FileDownloader.class);

            aIntent.putExtra("com.BrideFen.extra.FROM_URI", aDataSource);
            aIntent.putExtra("com.BrideFen.extra.TO_PATH", cache.getFilePath(aDataSource));
            // The request asks for audio content, and text/html is listed as unacceptable so that
            // an HTML page served in place of audio is rejected by the downloader.
            aIntent.putExtra("com.BrideFen.extra.ACCEPT_HEADER", "audio/*");
            aIntent.putExtra("com.BrideFen.extra.AUTOPLAY",
                    autoplay);
            aIntent.putExtra("com.BrideFen.extra.OVERWRITE",
                    false);

            final ArrayList<String> unacceptableMimes = new ArrayList<String>();
            unacceptableMimes.add("text/html");
            aIntent.putStringArrayListExtra("com.BrideFen.extra.UNACCEPTABLE_MIME_TYPES",
                    unacceptableMimes);
            // We can now start the FileDownloader service running
            this.startService(aIntent);

            return true;
        }
        return false;
    }

    /**
     * Only an item in DOWNLOADING state produces a CANCEL intent to FileDownloader; any other
     * state, including QUEUED, leaves things as they are. The cache status changes later, when the
     * downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(final String aDataSource) {
        if (cache == null || aDataSource == null || aDataSource.length() <= 0) {
            return;
        }

        final CacheState aStatus = cache.getStatus(aDataSource);

        if (aStatus == CacheState.QUEUED) {

            // A queued download is not cancelled
            return;
        } else if (aStatus == CacheState.DOWNLOADING) {

            // Tells the FileDownloader service to stop the download of this file
            final Intent cancelIntent = new Intent(
                    "com.BrideFen.FileDownloader.action.CANCEL", // action
                    null, // no data URI
                    getApplicationContext(),
                    FileDownloader.class
            );
            // FileDownloader uses the source URI to identify which download to stop.
            cancelIntent.putExtra("com.BrideFen.extra.FROM_URI", aDataSource);
            startService(cancelIntent);
        }
    }

    /**
     * Returns true as soon as an existing cached entry is found, before the asynchronous delete
     * completes. The outcome is reported later as a DELETED or ERROR broadcast. It returns false
     * when there is no session, when the cache is unavailable, or when the item is not cached.
     */
    public final boolean deleteCachedFile(final String aDataSource) {
        if (cache == null || aDataSource == null || aDataSource.length() <= 0) {

            return false;
        }
        final String filePath;

        if (CacheSettings.isCacheAvailable() && cache.isCached(aDataSource)) {

            filePath = cache.getFilePath(aDataSource);

            // A cached item with an empty path is left untouched, but the method still returns
            // true.
            if (filePath != null && filePath.length() > 0) {

                final File aFile = new File(filePath);

                if (aFile.exists()) {

                    // FileDeleteTask deletes the file off the calling path, and the callback
                    // updates the cache only after the outcome is known.
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        public void onDeleteResult(boolean success) {

                            // After a successful delete the item stays in the cache, marked as not
                            // downloaded and READY, so it can be downloaded again.
                            if (success) {
                                cache.setDownloaded(aDataSource, false);
                                cache.setStatus(aDataSource,
                                        CacheItem.CacheState.READY);
                                broadcastDeleted(aDataSource, filePath);
                            } else {
                                broadcastErrorMessage(aDataSource, getString(
                                        R.string.unable_to_delete_file, filePath));
                            }
                        }
                    }).execute(filePath);
                } else {

                    // If the file is already gone, the cache is brought in line at once and no
                    // DELETED broadcast is sent.
                    cache.setDownloaded(aDataSource, false);
                    cache.setStatus(aDataSource, CacheItem.CacheState.READY);
                }
            }
        } else {

            return false;
        }

        return true;
    }

    /**
     * This getter and the CacheSession methods below forward to the session. When it has been
     * dropped in onDestroy, getters return an empty string, CacheItem.empty(), false or
     * CacheState.NONE, and setters do nothing.
     */
    @Override
    public final String getCacheDirectory() {
        if (cache == null) {

            return "";
        }

        return cache.getCacheDirectory();
    }

    @Override
    public final CacheItem getItem(final String aDataSource) {
        if (cache == null) {

            return CacheItem.empty();
        }

        return cache.getItem(aDataSource);
    }

    @Override
    public final boolean hasItem(final String aDataSource) {
        if (cache == null) {

            return false;
        }

        return cache.hasItem(aDataSource);
    }

    @Override
    public final boolean isCached(String aDataSource) {
        if (cache == null) {

            return false;
        }

        return cache.isCached(aDataSource);
    }

    @Override
    public final void setDownloaded(final String aDataSource, final boolean downloaded) {
        if (cache == null) {

            return;
        }

        cache.setDownloaded(aDataSource, downloaded);
    }

    @Override
    public final void setProgress(final String aDataSource, final int seekPosition) {
        if (cache == null) {

            return;
        }

        cache.setProgress(aDataSource, seekPosition);
    }

    @Override
    public final CacheState getStatus(final String aDataSource) {
        if (cache == null) {

            return CacheState.NONE;
        }

        return cache.getStatus(aDataSource);
    }

    @Override
    public final void setStatus(final String aDataSource, final CacheState state) {
        if (cache == null) {

            return;
        }

        cache.setStatus(aDataSource, state);
    }

    @Override
    public final void setProgressStatus(final String aDataSource, final int seekPosition,
                                        final CacheState state) {
        if (cache == null) {

            return;
        }

        cache.setProgressStatus(aDataSource, seekPosition, state);
    }

    @Override
    public final void setFilePath(final String aDataSource, final String filePath) {
        if (cache == null) {

            return;
        }

        cache.setFilePath(aDataSource, filePath);
    }

    @Override
    public final String getFilePath(final String aDataSource) {
        if (cache == null) {

            return "";
        }

        return cache.getFilePath(aDataSource);
    }

    @Override
    public final String getMimeType(final String aDataSource) {
        if (cache == null) {

            return "";
        }

        return cache.getMimeType(aDataSource);
    }

    @Override
    public final String createFilePath(final String aDataSource) {
        if (cache == null) {

            return "";
        }

        return cache.createFilePath(aDataSource);
    }

    /**
     * Only the field is set; the wrapping listener attached to the cache reads it on each event,
     * so a later load does not lose it.
     */
    @Override
    public final void setListener(final CacheListener listener) {
        cacheListener = listener;
    }

    /**
     * Receivers are unregistered before the final save, so the saver's reply for that save never
     * reaches this instance.
     */
    @Override
    public void onDestroy() {
        // The Service is shutting down
        // Unregisters the FileDownloaderReceiver instance
        if (downloaderReceiver != null) {

            this.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {

            this.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFileName here keeps the duplicate check in saveCache from blocking
            // the final save below.
            saving = false;
            savingFileName = "";
        }

        if (loaderReceiver != null) {

            this.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }

        // Nothing is saved when no file has been loaded yet, because saveCache returns early on an
        // empty name.
        saveCache(cacheFileName);

        if (cache != null) {

            cache.setListener(null);
        }

        // From here on every delegating method returns its default value.
        cache = null;
    }

    /**
     * Each bind returns a new ServiceBinder wrapping this service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {

        return true;
    }

    /**
     * Sent when FileDownloader reports progress, and only for items the cache knows about.
     */
    final void broadcastDownloading(final String aDataSource,
                                    final String toPath) {

        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.BrideFen.AudioCache.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        /*
         * Puts the download URL and path to the file that receives the result
         */
        broadcastIntent.putExtra("com.BrideFen.extra.FROM_URI", aDataSource);
        broadcastIntent.putExtra("com.BrideFen.extra.TO_PATH", toPath);

        // Broadcasts an Intent to indicate that the download is in progress
        this.sendBroadcast(broadcastIntent);
    }

    /**
     * AUTOPLAY is taken from the downloader's reply, so the value given to downloadFile is carried
     * through to listeners.
     */
    final void broadcastDownloaded(String dataSource, String contentPath,
                                   boolean autoplay) {

        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.BrideFen.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("com.BrideFen.extra.FROM_URI", dataSource);
        broadcastIntent.putExtra("com.BrideFen.extra.TO_PATH", contentPath);
        broadcastIntent.putExtra("com.BrideFen.extra.AUTOPLAY", autoplay);

        this.sendBroadcast(broadcastIntent);
    }

    /**
     * Called from the wrapping cache listener. The state is sent as its enum name string under
     * STATUS, and the data source under FILE.
     */
    final void broadcastStatusChange(final String dataSource,
                                     final CacheState state) {

        final Intent aIntent = new Intent();
        aIntent.setAction("com.BrideFen.AudioCache.broadcast.STATUS_CHANGE");
        aIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Puts the status into the Intent
        aIntent.putExtra("com.BrideFen.extra.STATUS", state.name());
        aIntent.putExtra("com.BrideFen.extra.FILE", dataSource);
        // Broadcasts an Intent to indicate that the status changed.
        this.sendBroadcast(aIntent);
    }

    /**
     * Sent only for the save whose reply matched savingFileName.
     */
    final void broadcastSaved(final String fileName) {

        final Intent aIntent = new Intent();
        aIntent.setAction("com.BrideFen.AudioCache.broadcast.SAVED");
        aIntent.addCategory(Intent.CATEGORY_DEFAULT);

        aIntent.putExtra("com.BrideFen.extra.FILENAME", fileName);
        this.sendBroadcast(aIntent);
    }

    final void broadcastLoaded(final String fileName) {

        final Intent aIntent = new Intent();
        aIntent.setAction("com.BrideFen.AudioCache.broadcast.LOADED");
        aIntent.addCategory(Intent.CATEGORY_DEFAULT);

        aIntent.putExtra("com.BrideFen.extra.FILENAME", fileName);
        this.sendBroadcast(aIntent);
    }

    /**
     * Shared by cancelled saves and cancelled loads; a cancelled download is not re-broadcast.
     */
    final void broadcastCancelled(final String fileName) {

        final Intent aIntent = new Intent();
        aIntent.setAction("com.BrideFen.AudioCache.broadcast.CANCELLED");
        aIntent.addCategory(Intent.CATEGORY_DEFAULT);

        aIntent.putExtra("com.BrideFen.extra.FILENAME", fileName);
        this.sendBroadcast(aIntent);
    }

    final void broadcastDeleted(final String aDataSource, final String filePath) {

        final Intent aIntent = new Intent();
        aIntent.setAction("com.BrideFen.AudioCache.broadcast.DELETED");
        aIntent.addCategory(Intent.CATEGORY_DEFAULT);

        /*
         * Puts the download URL and path to the deleted file
         */
        aIntent.putExtra("com.BrideFen.extra.FROM_URI", aDataSource);
        aIntent.putExtra("com.BrideFen.extra.TO_PATH", filePath);

        // Broadcasts an Intent to indicate that the delete finished
        this.sendBroadcast(aIntent);
    }

    /**
     * The ERROR action has three variants that differ only in their extras; this one sends an
     * empty FILE, and it is used for failed saves and loads and for download errors that carry no
     * message.
     */
    final void broadcastError() {

        final Intent aIntent = new Intent();
        aIntent.setAction("com.BrideFen.AudioCache.broadcast.ERROR");
        aIntent.addCategory(Intent.CATEGORY_DEFAULT);

        aIntent.putExtra("com.BrideFen.extra.FILE", "");
        this.sendBroadcast(aIntent);
    }

    /**
     * Same ERROR action, carrying only the file that failed.
     */
    final void broadcastErrorFile(String file) {

        final Intent aIntent = new Intent();
        aIntent.setAction("com.BrideFen.AudioCache.broadcast.ERROR");
        aIntent.addCategory(Intent.CATEGORY_DEFAULT);

        aIntent.putExtra("com.BrideFen.extra.FILE", file);
        this.sendBroadcast(aIntent);
    }

    /**
     * Used for download errors that carry a message, and for failed deletes with a localized
     * message naming the path.
     */
    final void broadcastErrorMessage(final String file,
                                     final String errorMessage) {

        final Intent aIntent = new Intent();
        aIntent.setAction("com.BrideFen.AudioCache.broadcast.ERROR");
        aIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Puts the error message and any file information
        aIntent.putExtra("com.BrideFen.extra.ERROR_MESSAGE", errorMessage);
        aIntent.putExtra("com.BrideFen.extra.FILE", file);
        this.sendBroadcast(aIntent);
    }

    // Broadcast receiver for broadcast Intents sent by FileDownloader; updates the
    // cache status of the item and passes the result on
    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * Called when the FileDownloader has a status update.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            // Gets the action from the Intent, and chooses the appropriate handling
            final String downloadBroadcastAction = intent.getAction();

            // "downloading" state
            if ("com.BrideFen.FileDownloader.broadcast.DOWNLOADING".equals(downloadBroadcastAction)) {

                // Broadcasts without a source, or for sources the cache has no item for, are
                // ignored in this branch and the ones below.
                String aDataSource = intent.getStringExtra("com.BrideFen.extra.FROM_URI");

                if (aDataSource != null && aDataSource.length() > 0) {

                    if (cache.hasItem(aDataSource)) {

                        final String toPath = intent.getStringExtra("com.BrideFen.extra.TO_PATH");

                        cache.setStatus(aDataSource, CacheState.DOWNLOADING);

                        // Broadcasts an Intent to indicate that the download is in progress.
                        broadcastDownloading(aDataSource, toPath);
                    }
                }
            }
            // "completed" state
            if ("com.BrideFen.FileDownloader.broadcast.DOWNLOADED".equals(downloadBroadcastAction)) {

                // This chain starts with a fresh if, but because an action matches at most one
                // string, no broadcast is handled twice.
                String aDataSource = intent.getStringExtra("com.BrideFen.extra.FROM_URI");

                if (aDataSource != null && aDataSource.length() > 0) {

                    if (cache.hasItem(aDataSource)) {

                        final String toPath = intent.getStringExtra("com.BrideFen.extra.TO_PATH");

                        // The item is marked as downloaded before its status changes, so a
                        // listener reacting to DOWNLOADED already sees isCached true.
                        cache.setDownloaded(aDataSource, true);
                        cache.setStatus(aDataSource, CacheState.DOWNLOADED);
                        // Broadcasts an Intent to indicate that the download was successful.
                        final boolean autoplay = intent.getBooleanExtra(
                                "com.BrideFen.extra.AUTOPLAY", false);

                        broadcastDownloaded(aDataSource, toPath, autoplay);
                    }
                }
            } else if ("com.BrideFen.FileDownloader.broadcast.CANCELLED".equals(downloadBroadcastAction)) {

                final String aDataSource = intent.getStringExtra("com.BrideFen.extra.FROM_URI");

                if (aDataSource != null && aDataSource.length() > 0) {

                    if (cache.hasItem(aDataSource)) {

                        // Only the status is updated; no cancelled broadcast is sent for
                        // downloads.
                        cache.setStatus(aDataSource, CacheState.CANCELLED);
                    }
                }
            } else if ("com.BrideFen.FileDownloader.broadcast.ERROR".equals(downloadBroadcastAction)) {

                final String dataSource = intent.getStringExtra("com.BrideFen.extra.FROM_URI");

                if (dataSource != null && dataSource.length() > 0) {

                    if (cache.hasItem(dataSource)) {

                        // The status is set to ERROR even when no message is supplied; the message
                        // only decides which error broadcast is used.
                        cache.setStatus(dataSource, CacheState.ERROR);
                        final String errorMessage = intent.getStringExtra(
                                "com.BrideFen.extra.ERROR_MESSAGE");

                        if (errorMessage != null && errorMessage.length() > 0) {

                            broadcastErrorMessage(dataSource, errorMessage);
                        } else {

                            broadcastError();
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives the AudioCacheSaver results. Each outcome, whether saved, cancelled or failed, ends
     * the in-flight save and then starts any pending load, so a failed save still switches to the
     * file that was selected.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        /**
         * Called when the AudioCacheSaver has a status update.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            final String broadcastAction = intent.getAction();

            if ("com.BrideFen.AudioCacheSaver.broadcast.SAVED".equals(broadcastAction)) {

                final String fileName = intent.getStringExtra("com.BrideFen.extra.FILENAME");

                // If the save was for the expected file, continue on
                // Otherwise, do nothing
                if (fileName != null && fileName.equals(savingFileName)) {

                    // Replies for any other file name, such as a stale earlier save, fall through
                    // without changing state.
                    broadcastSaved(fileName);

                    saving = false;
                    savingFileName = "";

                    // Here the save-then-load chain begun in selectFile continues.
                    if (pendingFileName != null && pendingFileName.length() > 0) {

                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.BrideFen.AudioCacheSaver.broadcast.CANCELLED".equals(broadcastAction)) {

                final String fileName = intent.getStringExtra("com.BrideFen.extra.FILENAME");

                // If the save was for the expected file, continue on
                // Otherwise, do nothing
                if (fileName != null && fileName.equals(savingFileName)) {

                    // A cancelled save is reported as cancelled, and the pending file still loads.
                    broadcastCancelled(fileName);

                    saving = false;
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {

                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.BrideFen.AudioCacheSaver.broadcast.ERROR".equals(broadcastAction)) {

                final String fileName = intent.getStringExtra("com.BrideFen.extra.FILENAME");

                // If the save was for the expected file, continue on
                // Otherwise, do nothing
                if (fileName != null && fileName.equals(savingFileName)) {

                    // A failed save sends the generic error without a file name, and the pending
                    // file still loads.
                    broadcastError();

                    saving = false;
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {

                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Receives the AudioCacheLoader results. Only LOADED changes the active cache; on cancel or
     * error the previous map and cacheFileName stay in place.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        /**
         * Called when the AudioCacheLoader has a status update.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            final String broadcastAction = intent.getAction();

            if ("com.BrideFen.AudioCacheLoader.broadcast.LOADED".equals(broadcastAction)) {

                final String fileName = intent.getStringExtra("com.BrideFen.extra.FILENAME");

                // If the load was for the expected file, continue on
                // Otherwise, do nothing
                if (fileName != null && fileName.equals(loadingFileName)) {

                    // Recording the name here makes later saves from selectFile and onDestroy
                    // write back to this file.
                    cacheFileName = fileName;
                    // The whole session is replaced by the map carried in the reply, and calls
                    // made before this point went to the old map.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.BrideFen.extra.AUDIO_CACHE");

                    if (fileName.equals(pendingFileName)) {

                        pendingFileName = "";
                    }
                    // The new map needs the same wrapping listener as in onCreate, or its status
                    // changes would stop being re-broadcast.
                    cache.setListener(new CacheListener() {
                        @Override
                        public void onStatusChanged(final String dataSource, final CacheState state) {
                            broadcastStatusChange(dataSource, state);
                            if (cacheListener != null) {
                                cacheListener.onStatusChanged(dataSource, state);
                            }
                        }
                    });

                    broadcastLoaded(fileName);

                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.BrideFen.AudioCacheLoader.broadcast.CANCELLED".equals(broadcastAction)) {

                final String fileName = intent.getStringExtra("com.BrideFen.extra.FILENAME");

                // If the load was for the expected file, continue on
                // Otherwise, do nothing
                if (fileName != null && fileName.equals(loadingFileName)) {

                    // The loading state is cleared, so the same file can be requested again.
                    broadcastCancelled(fileName);

                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.BrideFen.AudioCacheLoader.broadcast.ERROR".equals(broadcastAction)) {

                final String fileName;

                fileName = intent.getStringExtra("com.BrideFen.extra.FILENAME");

                // If the load was for the expected file, continue on
                // Otherwise, do nothing
                if (fileName != null && fileName.equals(loadingFileName)) {

                    // The generic error is sent, and the current cache stays in use.
                    broadcastError();

                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }
}
