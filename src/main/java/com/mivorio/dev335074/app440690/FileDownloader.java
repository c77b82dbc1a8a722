package com.mivorio.dev335074.app440690;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * FileDownloader is a simple IntentService that downloads a file from
 * a specified URI and saves it. It gets its parameters from its starting
 * Intent and can broadcast the progress, errors and results.
 */

public class FileDownloader extends IntentService {
  LocalBroadcastManager broadcastManager;
  /**
   * Written by onHandleIntent on the worker thread and read by onStartCommand on the main thread;
   * volatile makes each write visible to the other thread.
   */
  private volatile boolean cancelled;
  private volatile long timestamp;
  private volatile String fromUri;
  volatile ProgressReporter progressReporter;

  /**
   * Reports the progress of a download by sending progress broadcasts
   * using the content encapsulated in request intent.
   */
  final class ProgressReporter implements HttpUtils.DownloadListener {
    /**
     * Set to true from onStartCommand or onDestroy; after that reportProgress sends nothing and
     * returns true.
     */
    volatile boolean cancelled;
    private Intent requestIntent;
    private String fromUri;
    private long totalBytes;

    ProgressReporter(String fromUri, Intent intent) {
      this.fromUri = fromUri;
      this.requestIntent = intent;
    }

    /**
     * Returns the buffer size: 5% of the total size of the content to
     * download, but at least 2 MiB.
     *
     * @return the buffer size, in bytes.
     */
    @Override
    public final int getBufferSize() {
      // At least 2 MiB (2,097,152 bytes): a 100 MiB total gives 5 MiB, while a 10 MiB total gives
      // 512 KiB and so gets the floor. A zero or negative total also gets the floor.
      return Math.max((int)(0.05 * totalBytes), 2048 * 1024);
    }

    /**
     * Reports the progress of the downloaded content.
     *
     * @param bytesRead the number of bytes that have been read so far.
     * @return true if the download request has been cancelled and the download
     * process should be stopped, false otherwise.
     */
    @Override
    public final boolean reportProgress(long bytesRead) {
      // The flag is returned whether or not a broadcast was sent, so a cancelled download is told
      // to stop on its next report.
      if (!cancelled) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev335074.app440690.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Request extras go in first, so the keys put below replace same-named keys from the
        // request.
        if (requestIntent != null) {
          intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev335074.app440690.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev335074.app440690.extra.PROGRESS_BYTES", bytesRead);
        intent.putExtra("com.mivorio.dev335074.app440690.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(intent);
      }
      return cancelled;
    }

    /**
     * Sets the total number of bytes of the content to download.
     *
     * @param totalBytes the total number of bytes of the downloaded content.
     */
    @Override
    public final void setTotalBytes(long totalBytes) {
      this.totalBytes = totalBytes;
    }
  }

  public FileDownloader() {
    super("FileDownloader");
  }

  /**
   * Downloads a file from the specified URI and saves it to the
   * storage. If the target location is a directory, the file name is
   * guessed from the URI. Returns null if something went wrong.
   *
   * @param fromUri          the URI where the file will be downloaded from.
   * @param toLocation       the path to a local valid directory or a name for
   * the saved file.
   * @param acceptHeader     a String that specifies the Accept header.
   * @param unacceptableMime content types that make the download fail, or null.
   * @param overwrite        false if the URI should be downloaded only if it doesn't exist
   * locally, true to always download the content from the web.
   * @param broadcastIntent  the Intent whose extras are added to the
   * broadcasts.
   * @return the resulting File object or null. Throws an IllegalArgumentException
   * if the name of the saved file can't be automatically determined.
   */
  private File downloadFile(String fromUri, String toLocation, String acceptHeader,
                            Collection<String> unacceptableMime, boolean overwrite, Intent broadcastIntent) {
    File savedFile = null;
    if (fromUri != null && toLocation != null) {
      savedFile = new File(toLocation);
      // A directory gets a file name guessed from the URI; any other path, existing or not, is
      // used as the file itself.
      if (savedFile.isDirectory()) {
        String dir = savedFile.getPath();
        String fileName = URLUtil.guessFileName(fromUri, null, null);
        if (fileName == null) {
          throw new IllegalArgumentException(
              getString(R.string.unable_to_determine_filename));
        }
        savedFile = new File(dir, fileName);
      }
      // With overwrite false an existing file is returned at once: no download, no DOWNLOADING
      // broadcast, and the caller still reports DOWNLOADED.
      if (!overwrite && savedFile.exists()) {
        return savedFile;
      }
      WifiManager.WifiLock wifiLock = null;
      try {
        WifiManager wifimanager = (WifiManager) getApplicationContext()
            .getSystemService(Context.WIFI_SERVICE);
        wifiLock = wifimanager.createWifiLock(
            WifiManager.WIFI_MODE_FULL, "Example-FileDownloader");
        if (wifiLock != null) {
          // Not reference counted, so the single release in finally frees it. A failed acquire is
          // only logged, and the download goes on without the lock.
          wifiLock.setReferenceCounted(false);
          try {
            wifiLock.acquire();
          } catch (UnsupportedOperationException e) {
            e.printStackTrace();
          }
        }
        String localName = savedFile.getAbsolutePath();
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev335074.app440690.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (broadcastIntent != null) {
          intent.putExtras(broadcastIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev335074.app440690.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev335074.app440690.extra.TO_PATH", localName);
        broadcastManager.sendBroadcast(intent);
        // The reporter gets a copy of the request, so its extras travel with every progress
        // broadcast.
        progressReporter = new ProgressReporter(fromUri, new Intent(broadcastIntent));
        if (fromUri == null) {
          throw new IllegalArgumentException("spec cannot be null");
        }
        HttpURLConnection connection = HttpUtils.openConnection(fromUri, acceptHeader, null, 30000, 60000);
        // If no connection comes back, nothing is written, and the IOException below turns it
        // into an ERROR broadcast and a null result.
        if (connection != null) {
          if (unacceptableMime != null && HttpUtils.hasContentType(connection, unacceptableMime)) {
            // FileNotFoundException is an IOException, so the catch below turns it into an ERROR
            // broadcast and a null result.
            throw new FileNotFoundException("Unacceptable content-type.");
          }
          HttpUtils.downloadToFile(connection, savedFile, progressReporter);
        } else {
          throw new IOException("No connection.");
        }
      } catch (IOException e) {
        e.printStackTrace();
        savedFile = null;
        broadcastError(fromUri, e.getMessage(), broadcastIntent);
      } finally {
        if (wifiLock != null && wifiLock.isHeld()) {
          wifiLock.release();
        }
      }
    }
    return savedFile;
  }

  /**
   * Broadcasts a message that signals that the download process has been
   * cancelled.
   *
   * @param fromUri         the URI from which the file was supposed to be downloaded.
   * @param broadcastIntent the Intent that was broadcast when the download
   * was started.
   */
  private void broadcastCancelled(String fromUri, Intent broadcastIntent) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev335074.app440690.FileDownloader.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    if (broadcastIntent != null) {
      intent.putExtras(broadcastIntent.getExtras());
    }
    intent.putExtra("com.mivorio.dev335074.app440690.extra.FROM_URI", fromUri);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Broadcasts a message with an error description.
   *
   * @param fromUri         the source URI of the download.
   * @param errorMessage    a message that describes the error that occured.
   * @param broadcastIntent the Intent that was broadcast when the download
   * was started.
   */
  private void broadcastError(String fromUri, String errorMessage, Intent broadcastIntent) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev335074.app440690.FileDownloader.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    if (broadcastIntent != null) {
      intent.putExtras(broadcastIntent.getExtras());
    }
    intent.putExtra("com.mivorio.dev335074.app440690.extra.FROM_URI", fromUri);
    intent.putExtra("com.mivorio.dev335074.app440690.extra.ERROR_MESSAGE", errorMessage);
    broadcastManager.sendBroadcast(intent);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Stops a running download, because reportProgress returns true on its next call.
    cancelled = true;
    if (progressReporter != null) { // stops further progress broadcasts
      progressReporter.cancelled = true;
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Runs on the worker thread, one intent at a time; the fields stored here are what
    // onStartCommand compares cancel requests against.
    if ("com.mivorio.dev335074.app440690.FileDownloader.action.CANCEL".equals(intent.getAction())) {
      return;
    }
    fromUri = intent.getStringExtra("com.mivorio.dev335074.app440690.extra.FROM_URI");
    timestamp = intent.getLongExtra("com.mivorio.dev335074.app440690.extra.TIMESTAMP", 0);
    String toLocation = intent.getStringExtra("com.mivorio.dev335074.app440690.extra.TO_PATH");
    // read the optional parameters from the intent
    String acceptHeader = intent.getStringExtra("com.mivorio.dev335074.app440690.extra.ACCEPT_HEADER");
    ArrayList<String> unacceptableMime = intent.getStringArrayListExtra("com.mivorio.dev335074.app440690.extra.UNACCEPTABLE_MIME_TYPES");
    // Without this extra, the file is always downloaded again.
    boolean overWrite = intent.getBooleanExtra("com.mivorio.dev335074.app440690.extra.OVERWRITE", true);
    if (fromUri == null || toLocation == null) {
      broadcastError(fromUri,
          getString(R.string.error_invalid_parameters), intent);
      return;
    }
    File savedFile = downloadFile(fromUri, toLocation, acceptHeader,
        unacceptableMime, overWrite, intent);
    // Cancellation wins over a result, so a file finished just before the cancel is reported as
    // CANCELLED. A null result needs no broadcast here, since downloadFile already sent ERROR.
    if (cancelled) {
      broadcastCancelled(fromUri, intent);
    } else if (savedFile != null) {
      Intent result = new Intent();
      result.setAction("com.mivorio.dev335074.app440690.FileDownloader.broadcast.DOWNLOADED");
      result.addCategory(Intent.CATEGORY_DEFAULT);
      if (intent != null) {
        result.putExtras(intent.getExtras());
      }
      result.putExtra("com.mivorio.dev335074.app440690.extra.FROM_URI", fromUri);
      result.putExtra("com.mivorio.dev335074.app440690.extra.TO_PATH", savedFile.getAbsolutePath());
      broadcastManager.sendBroadcast(result);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      // Cancel is handled here, on the main thread, because intents for onHandleIntent wait until
      // the running download ends.
      if (action != null && action.equals("com.mivorio.dev335074.app440690.FileDownloader.action.CANCEL")) { // Cancelling?
        String cancelUri = intent.getStringExtra("com.mivorio.dev335074.app440690.extra.FROM_URI");
        long cancelTime = intent.getLongExtra("com.mivorio.dev335074.app440690.extra.TIMESTAMP", 0);
        boolean allow = true; // cancel requests older than the current download are ignored
        // The request is ignored only when both times are set and the cancel is older. For
        // example, with a current time of 2000, a cancel at 1500 is ignored and a cancel at 0 is
        // allowed.
        if (cancelTime != 0 && timestamp != 0 && cancelTime < timestamp) {
          allow = false;
        }
        // A null URI cancels whatever is running, an empty URI cancels nothing, and any other URI
        // must equal the current one.
        if (cancelUri == null || (cancelUri.length() > 0 &&
            cancelUri.equals(fromUri) && allow)) {
          cancelled = true;
          if (progressReporter != null) {
            progressReporter.cancelled = true;
          }
          broadcastCancelled(fromUri, intent);
          stopSelf();
        }
      }
    }
    // Cancel intents are passed on as well, so they are also queued for onHandleIntent, which skips them.
    return super.onStartCommand(intent, flags, startId);
  }
}
