package com.mivorio.dev335074.app440690;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * HTTP helpers for FileDownloader.
 */
final class HttpUtils {

  /**
   * Told of a download's size and progress by downloadToFile.
   */
  interface DownloadListener {
    /** How many bytes to read between two progress reports. */
    int getBufferSize();

    /** Returns true when the download is to stop. */
    boolean reportProgress(long bytesRead);

    /** The content length, or -1 when the server does not tell it. */
    void setTotalBytes(long totalBytes);
  }

  private HttpUtils() {
  }

  /**
   * Opens a GET connection asking for the accept type, with the user agent when it is not null.
   */
  static HttpURLConnection openConnection(String uri, String accept, String userAgent,
                                          int connectTimeout, int readTimeout) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
    connection.setConnectTimeout(connectTimeout);
    connection.setReadTimeout(readTimeout);
    if (accept != null) {
      connection.setRequestProperty("Accept", accept);
    }
    if (userAgent != null) {
      connection.setRequestProperty("User-Agent", userAgent);
    }
    return connection;
  }

  /**
   * True when the response's media type (without parameters such as charset) is one of types.
   */
  static boolean hasContentType(HttpURLConnection connection, Collection<String> types) {
    String contentType = connection.getContentType();
    if (contentType == null) {
      return false;
    }
    String mediaType = contentType.split(";")[0].trim();
    for (String type : types) {
      if (type.equalsIgnoreCase(mediaType)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Copies the response body to the file, reporting progress every getBufferSize() bytes and at
   * the end. A failed or stopped download leaves no file behind, so it is never taken for a whole
   * one. An error status throws (FileNotFoundException for 404).
   */
  static void downloadToFile(HttpURLConnection connection, File file, DownloadListener listener)
      throws IOException {
    boolean complete = false;
    InputStream in = null;
    OutputStream out = null;
    try {
      in = connection.getInputStream();
      listener.setTotalBytes(connection.getContentLength());
      out = new FileOutputStream(file);
      byte[] buffer = new byte[listener.getBufferSize()];
      long bytesRead = 0;
      boolean stopped = false;
      int filled = 0;
      int count = 0;
      while (count >= 0 && !stopped) {
        count = in.read(buffer, filled, buffer.length - filled);
        filled += Math.max(count, 0);
        if (filled == buffer.length || (count < 0 && filled > 0)) {
          out.write(buffer, 0, filled);
          bytesRead += filled;
          filled = 0;
          stopped = listener.reportProgress(bytesRead);
        }
      }
      complete = !stopped;
    } finally {
      if (in != null) {
        in.close();
      }
      if (out != null) {
        out.close();
      }
      connection.disconnect();
      if (!complete && out != null) {
        file.delete();
      }
    }
  }
}
