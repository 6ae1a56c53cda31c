/*
 * Works in three steps: openConnection configures a connection without connecting, and
 * hasContentTypeIn checks the answer's type. downloadToFile then streams the body through a
 * ProgressListener into a temporary file, which is renamed into place only once complete.
 */
package com.mivorio.dev674155.app689954;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/** HTTP downloads to files. */
public final class DownloadUtils {

    public interface ProgressListener {
        /** Called after each block written; returning true stops the download. */
        boolean onProgress(long writtenBytes);

        /** Called with the size the server announces, when it announces one. */
        void addTotalBytes(long totalBytes);
    }

    private DownloadUtils() {
    }

    /** Opens, but does not yet connect, an HTTP(S) connection; the user agent may be null. */
    public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
            int connectTimeoutMs, int readTimeoutMs) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        // HTTPS connections are HttpURLConnection subclasses and pass, while file: or jar: URLs
        // are rejected.
        if (!(connection instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP URL: " + url);
        }
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        return (HttpURLConnection) connection;
    }

    /** Whether the answer's MIME type, without its parameters, is one of mimeTypes. */
    public static boolean hasContentTypeIn(HttpURLConnection connection, Collection<String> mimeTypes) {
        String type = connection.getContentType();
        if (type == null) {
            return false;
        }
        int end = type.indexOf(';');
        // "Audio/MPEG; charset=x" becomes "audio/mpeg", so mimeTypes must hold lower-case types
        // without parameters.
        return mimeTypes.contains((end >= 0 ? type.substring(0, end) : type).trim().toLowerCase(Locale.US));
    }

    /**
     * Writes the answer's body to file. The body goes to a ".part" file first that replaces file
     * only when complete, so a failed or stopped download leaves no partial file under file's name.
     */
    public static void downloadToFile(HttpURLConnection connection, File file, ProgressListener listener)
            throws IOException {
        File part = new File(file.getPath() + ".part");
        boolean complete = false;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
            // getContentLength is -1 when the length is unknown, so the listener hears of a total
            // only when one was announced.
            int length = connection.getContentLength();
            if (length > 0) {
                listener.addTotalBytes(length);
            }
            byte[] buffer = new byte[16 * 1024];
            long written = 0;
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                written += n;
                if (listener.onProgress(written)) {
                    // A stop returns normally with complete still false, so finally deletes the
                    // part file and file is left as it was. The caller learns of the stop only
                    // through its own listener.
                    return;
                }
            }
            // Closed before the rename so that all bytes are flushed. The try's own close
            // afterwards does no harm.
            out.close();
            // An existing file is deleted before the rename, so between the two steps file does
            // not exist. If either step fails, complete stays false.
            complete = (!file.exists() || file.delete()) && part.renameTo(file);
            if (!complete) {
                throw new IOException("Unable to write " + file);
            }
        } finally {
            if (!complete) {
                part.delete();
            }
            // The connection is disconnected on every path, including a stop and a thrown
            // exception.
            connection.disconnect();
        }
    }
}
