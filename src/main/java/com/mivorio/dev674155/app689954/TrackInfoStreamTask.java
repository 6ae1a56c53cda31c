/*
 * Builds the /7.html address from the stream URL's host, reads at most about 8 KB of it with
 * 15-second timeouts, strips the HTML and splits the text into seven comma-separated fields.
 * doInBackground stores the URL and the error code in fields. onPostExecute runs after it on the
 * main thread and reads those fields to choose between onResult and onError.
 */
package com.mivorio.dev674155.app689954;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status from the /7.html page of its SHOUTcast server, whose body reads
 * "current listeners,stream status,peak,max,unique listeners,bitrate,song title".
 */
public class TrackInfoStreamTask extends TrackInfoTask<String> {

    /**
     * Answered on the main thread with the status, or with the stream's URL and ERROR_BAD_PAGE or
     * ERROR_UNREACHABLE. A cancelled fetch doesn't answer.
     */
    interface StreamInfoCallback {

        void onResult(TrackInfo result);

        void onError(String url, int code);
    }

    /** The server answered with something that is no status page. */
    static final int ERROR_BAD_PAGE = -1;
    /** No answer from the server. */
    static final int ERROR_UNREACHABLE = -3;

    /**
     * read stops once this many bytes are buffered. Because the check runs before each 1024-byte
     * read, the last read can overshoot by up to 1023 bytes.
     */
    private static final int MAX_PAGE_BYTES = 8192;

    private final StreamInfoCallback callback;
    /**
     * Written in doInBackground and read in onPostExecute. AsyncTask runs these in that order, so
     * the main thread sees the values.
     */
    private String url;
    private int error;

    public TrackInfoStreamTask(StreamInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        url = urls[0];
        String page;
        try {
            // Resolving the absolute path "/7.html" against the stream URL keeps the scheme, host
            // and port but drops the path and query. A stream at /stream on port 8000 is therefore
            // asked for /7.html on the same host and port. A malformed URL throws
            // MalformedURLException, which is an IOException, and so ends as ERROR_UNREACHABLE.
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // The server sends the stream itself to anything that doesn't look like a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // getResponseCode throws when the server doesn't answer within the timeouts, which
                // lands in the outer catch.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = ERROR_BAD_PAGE;
                    return null;
                }
                page = read(connection.getInputStream());
            } finally {
                // The finally disconnects on every path, including the early return for a non-200
                // code.
                connection.disconnect();
            }
        } catch (IOException e) {
            error = ERROR_UNREACHABLE;
            return null;
        }
        // Parsing runs outside the try, after the connection is closed. A page that can't be
        // parsed therefore gives ERROR_BAD_PAGE, never ERROR_UNREACHABLE.
        TrackInfo info = parse(page);
        if (info == null) {
            error = ERROR_BAD_PAGE;
        }
        return info;
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // A null info always comes with error set, because every null return in doInBackground
        // assigns error first.
        if (info != null) {
            callback.onResult(info);
        } else {
            callback.onError(url, error);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        // Reading ends at the end of the stream or once MAX_PAGE_BYTES are buffered, whichever
        // comes first.
        while (page.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) != -1) {
            page.write(buffer, 0, n);
        }
        return page.toString("UTF-8");
    }

    /** The status in a /7.html page, or null when the page holds none. */
    private static TrackInfo parse(String page) {
        // Html.fromHtml drops the markup, so "<html><body>12,1,30,100,9,128,Band -
        // Song</body></html>" becomes "12,1,30,100,9,128,Band - Song". The limit of 7 keeps any
        // commas in the song title inside the last field.
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        TrackInfo info = new TrackInfo();
        try {
            // In the example above this gives currentListeners 12, online 1, peak 30, max 100,
            // unique 9 and bitrate 128. A single non-numeric field rejects the whole page.
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.songTitle = fields[6].trim();
        return info;
    }
}
