/*
 * Downloads a URL to a local file on the IntentService worker thread and reports each stage as a
 * broadcast: DOWNLOADING before the transfer, PROGRESS during it, then DOWNLOADED, CANCELLED or
 * ERROR. onStartCommand runs on the main thread and can raise the cancel flags at once, while
 * onHandleIntent handles queued download intents one at a time. The volatile cancelled and fromUri
 * fields are the state shared between those two threads. The listener's own flag is returned from
 * onProgress to the transfer, and a Wi-Fi lock is held only around the transfer.
 */
package com.BrideFen;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass that downloads a file on a separate
 * handler thread and reports its state through broadcasts.
 */
public class FileDownloader extends IntentService {

	/**
	 * Written on the main thread by onStartCommand or onDestroy and read on the worker thread
	 * after the transfer returns, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced for each download in downloadFile, so a cancel reaches only the listener of the
	 * transfer in progress.
	 */
	DownloadProgressListener listener;
	/**
	 * The URI of the download being handled; cancel requests are matched against it.
	 */
	private volatile String fromUri;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		if (listener != null) {
			listener.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancels are acted on here, on the main thread, because a queued intent would wait
			// behind the running download.
			if (action != null && action.equals("com.BrideFen.FileDownloader.action.CANCEL")) {

				final String fromUri = intent
						.getStringExtra("com.BrideFen.extra.FROM_URI");
				// A cancel without a URI cancels whatever is currently downloading
				if (fromUri == null
						|| (fromUri.length() > 0 && fromUri
								.equals(this.fromUri))) {
					cancelled = true;
					if (listener != null) {
						listener.cancelled = true;
					}
					// Names the current download, not the requested URI, so a cancel with no URI
					// still reports which download stopped.
					sendCancelled(this.fromUri);
					this.stopSelf();
				}
			}
		}
		// Cancel intents also reach super and are queued; onHandleIntent drops them on arrival.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// Cancel intents are handled in onStartCommand and are not downloads.
		if ("com.BrideFen.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			return;
		}

		// Stored in the field rather than a local so onStartCommand can compare cancel requests
		// against it.
		fromUri = intent.getStringExtra("com.BrideFen.extra.FROM_URI");
		final String toPath = intent.getStringExtra("com.BrideFen.extra.TO_PATH");
		final String acceptHeader = intent
				.getStringExtra("com.BrideFen.extra.ACCEPT_HEADER");
		final ArrayList<String> unacceptableMimeTypes = intent
				.getStringArrayListExtra("com.BrideFen.extra.UNACCEPTABLE_MIME_TYPES");
		// Without the extra, an existing file is downloaded again.
		final boolean overwrite = intent.getBooleanExtra(
				"com.BrideFen.extra.OVERWRITE", true);

		if (fromUri == null || toPath == null) {
			sendError(fromUri,
					getString(R.string.error_invalid_parameters));
			return;
		}

		// On an IOException downloadFile has already sent ERROR and returns null, so no second
		// broadcast is sent here.
		final File file = downloadFile(fromUri, toPath, acceptHeader,
				unacceptableMimeTypes, overwrite);

		// Checked before the result, so a cancelled transfer reports CANCELLED even when a file
		// object came back.
		if (cancelled) {

			sendCancelled(fromUri);
		} else {

			if (file != null) {

				Intent broadcast = new Intent();
				broadcast.setAction("com.BrideFen.FileDownloader.broadcast.DOWNLOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);

				final String from = fromUri;
				final String filename = file.getAbsolutePath();
				final boolean autoPlay = intent.getBooleanExtra(
						"com.BrideFen.extra.AUTOPLAY", false);

				broadcast.putExtra("com.BrideFen.extra.FROM_URI", from);
				broadcast.putExtra("com.BrideFen.extra.TO_PATH", filename);
				broadcast.putExtra("com.BrideFen.extra.AUTOPLAY", autoPlay);
				sendBroadcast(broadcast);
			}
		}
	}

	private File downloadFile(String fromUri, String toPath,
			String acceptHeader, Collection<String> unacceptableMimeTypes,
			boolean overwrite) {
		if (fromUri == null || toPath == null) {
			return null;
		}

		File file = new File(toPath);
		// A directory target gets a name guessed from the URL; for example toPath "/sdcard/pods"
		// and a URI ending "ep1.mp3" give "/sdcard/pods/ep1.mp3".
		if (file.isDirectory()) {

			String filename = URLUtil.guessFileName(fromUri, null, null);
			if (filename == null) {
				throw new IllegalArgumentException(
						getString(R.string.unable_to_determine_filename));
			}
			file = new File(file, filename);
		}

		// With overwrite off, an existing file counts as a finished download and leads to
		// DOWNLOADED without any network access.
		if (!overwrite && file.exists()) {
			return file;
		}

		final WifiManager.WifiLock wifiLock = ((WifiManager) getSystemService(Context.WIFI_SERVICE))
				.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
		try {

			try {
				if (wifiLock != null) {
					// Not reference-counted, so the single release in the finally block frees it
					// however often acquire ran.
					wifiLock.setReferenceCounted(false);
					try {
						wifiLock.acquire();
					} catch (UnsupportedOperationException e) {
						e.printStackTrace();
					}
				}

				String filename = file.getAbsolutePath();

				Intent broadcast = new Intent();
				broadcast.setAction("com.BrideFen.FileDownloader.broadcast.DOWNLOADING");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);

				broadcast.putExtra("com.BrideFen.extra.FROM_URI", fromUri);
				broadcast.putExtra("com.BrideFen.extra.TO_PATH", filename);
				sendBroadcast(broadcast);

				// Published in the field before the connection opens, so a cancel arriving
				// mid-transfer can set its flag.
				listener = new DownloadProgressListener(fromUri);
				DownloadProgressListener progressListener = listener;
				if (fromUri == null) {
					throw new IllegalArgumentException("spec cannot be null");
				}
				HttpURLConnection con = HttpHelper.openConnection(fromUri, acceptHeader, null,
						30000, 60000);
				if (con != null) {

					if (unacceptableMimeTypes != null
							&& HttpHelper.hasUnacceptableContentType(con, unacceptableMimeTypes)) {
						// Turned into an IOException so it takes the same path as network errors:
						// an ERROR broadcast carrying this message and a null result.
						throw new FileNotFoundException("Unacceptable content-type.");
					}

					HttpHelper.downloadToFile(con, file, progressListener);
				}
			} catch (IOException e) {
				e.printStackTrace();
				sendError(fromUri, e.getMessage());
				return null;
			}
		} finally {
			// Runs on every exit, including the early null return after an error.
			if (wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}

		return file;
	}

	/**
	 * Package-visible so the inner listener can call it once per progress step.
	 */
	final void sendProgress(String fromUri, long progress,
			long total) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.BrideFen.FileDownloader.broadcast.PROGRESS");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		broadcast.putExtra("com.BrideFen.extra.FROM_URI", fromUri);
		broadcast.putExtra("com.BrideFen.extra.PROGRESS_BYTES", progress);
		broadcast.putExtra("com.BrideFen.extra.TOTAL_BYTES", total);
		sendBroadcast(broadcast);
	}

	private void sendCancelled(String fromUri) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.BrideFen.FileDownloader.broadcast.CANCELLED");
		broadcast.putExtra("com.BrideFen.extra.FROM_URI", fromUri);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		this.sendBroadcast(broadcast);
	}

	private void sendError(String fromUri, String errorMessage) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.BrideFen.FileDownloader.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.BrideFen.extra.FROM_URI", fromUri);
		broadcast.putExtra("com.BrideFen.extra.ERROR_MESSAGE", errorMessage);
		sendBroadcast(broadcast);
	}

	private final class DownloadProgressListener implements
			HttpHelper.ProgressCallback {
		boolean cancelled;
		private long bytesDone;
		private String fromUri;

		DownloadProgressListener(String fromUri) {
			this.fromUri = fromUri;
		}

		/**
		 * Keeps a running total of the byte counts passed in, which onProgress later sends as
		 * TOTAL_BYTES.
		 */
		@Override
		public final void addBytes(long bytes) {
			bytesDone += bytes;
		}

		@Override
		public final boolean onProgress(long progress) {
			// Once cancelled, no further PROGRESS broadcasts go out, and the true return value is
			// the stop signal handed back to the transfer.
			if (!cancelled) {
				sendProgress(fromUri, progress, bytesDone);
			}
			return cancelled;
		}
	}

}
