/*
 * Holds a list of AudioItem tracks with a cursor and the rules that move it, plus two helpers that
 * make and keep playlists. PlaylistExpander turns a screen's parallel string arrays into tracks,
 * fetching podcast feeds over HTTP, and its build hands out a Playlist. PlaylistLoader writes a
 * playlist to a private JSON file and reads it back. The player steps the cursor with advance and
 * previous, whose results depend on repeatMode, while shuffle and unshuffle reorder items and keep
 * the cursor on the same track. The shuffle Random is static and shared by all playlists.
 */
package com.mivorio.dev674155.app689954;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An ordered list of tracks with a cursor (the current index, -1 for none) and the shuffle and
 * repeat modes that decide how the cursor moves.
 */
public class Playlist
{
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** AUTOMATIC: the expander fetches expandable tracks (feeds) while expanding. */
    public enum ExpandMode { AUTOMATIC }

    /** MANUAL: the user asked for the next track; COMPLETED: the current track finished playing. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * Shared by every playlist; created lazily by prepare, which shuffle calls first.
     */
    private static Random random;

    public String id;
    public String title;
    public String description;
    public String author;
    public String image;
    public String link;
    /** Asset sub-folder of the tracks: the directory part of the id, e.g. "Audio213865". */
    public String folder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * The play order that currentIndex points into; shuffle and unshuffle reorder it in place, and
     * only the expander and the loader fill it.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /** The tracks in the order they had before shuffle; null while they are in that order. */
    private List<AudioItem> sequentialItems;
    /**
     * -1 when no track is selected; setCurrentIndex, advance and previous keep it inside the range
     * of items or at -1.
     */
    private int currentIndex = -1;

    Playlist(String id, String title)
    {
        this.id = id;
        this.title = title;
        // Only a '/' after the first character gives a folder: "a/b/c" yields "a/b", while "/c" or
        // "c" leave folder null.
        if (id != null && id.lastIndexOf('/') > 0)
            folder = id.substring(0, id.lastIndexOf('/'));
    }

    /** Sets up the shared random source that shuffle uses, if it is not set up yet. */
    static synchronized void prepare()
    {
        // Synchronized, so two threads cannot both create the Random.
        if (random == null)
            random = new Random();
    }

    /** True when any of the tracks named in the arrays is of a type that must be fetched. */
    static boolean isExpandable(Context context, int typesRes, int filesRes)
    {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        // Walks only as far as the shorter array and stops at the first expandable type.
        for (int i = 0; i < files.length && i < types.length; i++)
            if (AudioItem.TrackType.parse(types[i]).isExpandable())
                return true;
        return false;
    }

    public int size()
    {
        return items.size();
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    /** Null for an index out of range. */
    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index)
    {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    /** An index out of range clears the cursor (-1). */
    public void setCurrentIndex(int index)
    {
        // For example, with 3 tracks setCurrentIndex(3) or setCurrentIndex(-5) leaves the cursor
        // at -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    /** Whether the row at index is the current track, the one the controls act on. */
    public boolean isCurrent(int index)
    {
        return isValidIndex(index) && index == currentIndex;
    }

    public int indexOf(AudioItem item)
    {
        // Compares with isSameTrack, so an equal track held in another object matches; the first
        // match wins.
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).isSameTrack(item))
                return i;
        return -1;
    }

    public int indexOfUrl(String url)
    {
        // A null url never matches and gives -1.
        for (int i = 0; i < items.size(); i++)
            if (url != null && url.equals(items.get(i).url))
                return i;
        return -1;
    }

    /**
     * Moves to the track before the current one. At the first track only ALL_TRACKS wraps to the
     * last one; otherwise the cursor stays on the first track and this returns false.
     */
    public boolean previous()
    {
        if (items.isEmpty())
            return false;
        // From -1, with no track selected, the cursor goes to the last track under ALL_TRACKS, or
        // to 0 with a false result otherwise.
        if (currentIndex > 0)
            currentIndex--;
        else if (repeatMode == RepeatMode.ALL_TRACKS)
            currentIndex = items.size() - 1;
        else
        {
            currentIndex = 0;
            return false;
        }
        return true;
    }

    /**
     * Moves to the next track. A COMPLETED track is played again under ONE_TRACK. At the last track
     * only ALL_TRACKS wraps to the first; otherwise the cursor stays and this returns false, the end
     * of the playlist.
     */
    public boolean advance(AdvanceReason reason)
    {
        if (items.isEmpty())
            return false;
        // With no cursor the first track is chosen, whatever the reason or mode.
        if (currentIndex < 0)
            currentIndex = 0;
        else if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK)
            return true;
        else if (currentIndex + 1 < items.size())
            currentIndex++;
        else if (repeatMode == RepeatMode.ALL_TRACKS)
            currentIndex = 0;
        else
            return false;
        return true;
    }

    /** Puts the tracks in a random order; the cursor stays on the current track. */
    public void shuffle()
    {
        prepare();
        // The snapshot is taken only on the first shuffle, so after several shuffles unshuffle
        // still restores the order from before the first one.
        if (sequentialItems == null)
            sequentialItems = new ArrayList<AudioItem>(items);
        AudioItem current = getCurrentItem();
        Collections.shuffle(items, random);
        // List.indexOf finds the current track in its new place by equals.
        if (current != null)
            currentIndex = items.indexOf(current);
    }

    /** Puts the tracks back in the order they had before shuffle; the cursor stays on the current track. */
    public void unshuffle()
    {
        if (sequentialItems == null)
            return;
        AudioItem current = getCurrentItem();
        items.clear();
        items.addAll(sequentialItems);
        // Clearing the snapshot marks the list as sequential again, so a later shuffle takes a
        // fresh one.
        sequentialItems = null;
        if (current != null)
            currentIndex = items.indexOf(current);
    }

    /** The same playlist: the same id (or the same object). False for null. */
    public boolean matches(Playlist other)
    {
        // Compares ids only; two playlists with null ids match only when they are the same object.
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /** The same tracks in the same order. */
    public boolean hasSameContents(Playlist other)
    {
        // The size check comes first so the loop can index other.items without running past its
        // end.
        if (other == null || other.size() != size())
            return false;
        for (int i = 0; i < items.size(); i++)
            if (!items.get(i).isSameTrack(other.items.get(i)))
                return false;
        return true;
    }

    /** The same playlist with the same tracks in the same order. */
    public boolean isEqualTo(Playlist other)
    {
        return matches(other) && hasSameContents(other);
    }

    /**
     * Builds a playlist from a screen's four parallel string arrays (files, titles, descriptions,
     * track types). expand replaces each PODCAST track by the items of its feed, fetched over the
     * network, so it runs off the main thread; cancel stops it between items.
     */
    public static class PlaylistExpander
    {
        private enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Takes the first standalone run of four digits in an item's pubDate text as its year.
         */
        private static final Pattern YEAR = Pattern.compile("\\b(\\d{4})\\b");

        /** Sub-directory and key for caching; the playlist's id when none is given. */
        public String cacheKey;
        public String ownerClass;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description;
        public String author;
        public String image;
        public String link;

        private final String id;
        private final String title;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        /**
         * cancel may write it from another thread while the loops read it, hence volatile. It goes
         * PENDING, RUNNING, then DONE or FAILED, and cancel can put CANCELLED in place of any of
         * them.
         */
        private volatile State state = State.PENDING;
        /**
         * The open feed connection, if any, kept so cancel can disconnect it from another thread.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(Context context)
        {
            // With a null id and title, build names the playlist by cacheKey, or by ownerClass
            // when cacheKey is null too.
            this(null, null);
        }

        public PlaylistExpander(String id, String title)
        {
            this.id = id;
            this.title = title;
        }

        /** Adds the tracks of the array resources as they are, without fetching anything. */
        public PlaylistExpander withTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes)
        {
            Resources r = context.getResources();
            try
            {
                // Passes fetch as false, so no connection is made and the state stays PENDING;
                // build still returns the playlist.
                addTracks(r.getStringArray(filesRes), r.getStringArray(titlesRes), r.getStringArray(descriptionsRes), r.getStringArray(typesRes), false);
            }
            catch (IOException | XmlPullParserException e)
            {
                state = State.FAILED; // not reached: nothing is fetched
            }
            return this;
        }

        /** Adds the tracks, fetching the expandable ones; a failed fetch makes build return null. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            // Only a PENDING expander moves to RUNNING; a DONE, FAILED or CANCELLED one keeps its
            // state.
            if (state == State.PENDING)
                state = State.RUNNING;
            try
            {
                addTracks(files, titles, descriptions, types, expandMode == ExpandMode.AUTOMATIC);
                if (state == State.RUNNING)
                    state = State.DONE;
            }
            catch (IOException | XmlPullParserException e)
            {
                e.printStackTrace();
                // Keeping CANCELLED here lets callers tell a cancel, whose disconnect can end the
                // read with an exception, from a failed fetch.
                if (state != State.CANCELLED)
                    state = State.FAILED;
            }
            return this;
        }

        private void addTracks(String[] files, String[] titles, String[] descriptions, String[] types, boolean fetch)
                throws IOException, XmlPullParserException
        {
            // Cancellation is checked before each entry, so the tracks already added stay when it
            // stops.
            for (int i = 0; i < files.length && !isCancelled(); i++)
            {
                // Titles, descriptions or types shorter than files give null for the missing
                // entries, and parse then receives null.
                AudioItem.TrackType type = AudioItem.TrackType.parse(i < types.length ? types[i] : null);
                // When fetching, an expandable entry is replaced by its feed's items instead of
                // being added itself; without fetching it is kept as an AudioItem of its own type.
                if (fetch && type.isExpandable())
                    addFeed(files[i]);
                else
                    tracks.add(new AudioItem(type, files[i], i < titles.length ? titles[i] : null,
                            i < descriptions.length ? descriptions[i] : null));
            }
        }

        /** Adds each RSS item of the feed that has an enclosure, as a downloadable file. */
        private void addFeed(String address) throws IOException, XmlPullParserException
        {
            HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
            // Published before any blocking call so cancel can reach it.
            connection = c;
            // 15-second connect and read timeouts, so a stalled server ends the fetch with an
            // IOException.
            c.setConnectTimeout(15000);
            c.setReadTimeout(15000);
            try
            {
                // Any status outside 2xx fails: 404 / 100 is 4, while 200 and 204 both give 2.
                if (c.getResponseCode() / 100 != 2)
                    throw new IOException("HTTP " + c.getResponseCode() + " for " + address);
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding leaves the parser to find the encoding from the document.
                parser.setInput(c.getInputStream(), null);
                String channel = null;
                AudioItem item = null;
                StringBuilder text = new StringBuilder();
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next())
                {
                    String name = parser.getName();
                    if (event == XmlPullParser.START_TAG)
                    {
                        // Text is reset at each start tag and after each end tag, so an end tag
                        // sees only the text of its own innermost element.
                        text.setLength(0);
                        if ("item".equals(name))
                            item = new AudioItem(AudioItem.TrackType.FILE, null, null, null);
                        else if ("enclosure".equals(name) && item != null)
                            item.url = parser.getAttributeValue(null, "url");
                    }
                    else if (event == XmlPullParser.TEXT)
                        text.append(parser.getText());
                    else if (event == XmlPullParser.END_TAG)
                    {
                        String value = text.toString().trim();
                        if (item == null)
                        {
                            // Outside any item only the first title is kept, as the channel name;
                            // later ones are ignored.
                            if ("title".equals(name) && channel == null)
                                channel = value;
                        }
                        else if ("item".equals(name))
                        {
                            // Every item gets the channel title as its album; items without an
                            // enclosure url are dropped.
                            item.album = channel;
                            if (item.url != null)
                                tracks.add(item);
                            item = null;
                        }
                        else if ("title".equals(name))
                            item.title = value;
                        else if ("description".equals(name))
                            item.description = value;
                        else if ("author".equals(name) || "itunes:author".equals(name))
                            item.artist = value;
                        else if ("pubDate".equals(name))
                        {
                            Matcher m = YEAR.matcher(value);
                            // When there is no four-digit number, year stays null.
                            item.year = m.find() ? m.group(1) : null;
                        }
                        text.setLength(0);
                    }
                }
            }
            finally
            {
                // Runs on success, failure and cancel alike; clearing connection stops a later
                // cancel from disconnecting a finished connection.
                c.disconnect();
                connection = null;
            }
        }

        /** Null when the expansion failed or was cancelled. */
        public Playlist build()
        {
            // PENDING, RUNNING and DONE all build, so a playlist from withTracks alone is also
            // returned.
            if (state == State.FAILED || state == State.CANCELLED)
                return null;
            // The name is chosen in this order: id, then cacheKey, then ownerClass.
            Playlist playlist = new Playlist(id != null ? id : (cacheKey != null ? cacheKey : ownerClass), title);
            playlist.description = description;
            playlist.author = author;
            playlist.image = image;
            playlist.link = link;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items.addAll(tracks);
            // A SHUFFLE expander hands out its tracks already shuffled, with the built order saved
            // for unshuffle.
            if (shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
            return playlist;
        }

        public void cancel()
        {
            // Set before the disconnect so the loops and expand's catch already see CANCELLED when
            // the read breaks.
            state = State.CANCELLED;
            HttpURLConnection c = connection;
            if (c != null)
                c.disconnect();
        }

        public boolean isPending()
        {
            return state == State.PENDING;
        }

        public boolean isRunning()
        {
            return state == State.RUNNING;
        }

        public boolean isCancelled()
        {
            return state == State.CANCELLED;
        }
    }

    /**
     * Reads (load, then createPlaylist) or writes (save) a playlist as a JSON file in the app's
     * files. timestamp is the file's last write time.
     */
    public static class PlaylistLoader
    {
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Public and volatile so another thread can set CANCELLED; the read loop in load checks
         * it.
         */
        public volatile LoadState state = LoadState.PENDING;
        /**
         * The file's last write time in milliseconds, set only by a load that parses; 0 until
         * then.
         */
        public long timestamp;

        private Playlist playlist;

        public PlaylistLoader()
        {
        }

        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException for a missing file and IOException for an unreadable one. */
        public void load(Context context, String filename) throws IOException
        {
            // begin and end move the state only from PENDING and from RUNNING.
            begin();
            try
            {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try
                {
                    byte[] buffer = new byte[8192];
                    // read returns -1 at the end of the stream; the loop also stops early once the
                    // state turns CANCELLED.
                    for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); )
                        bytes.write(buffer, 0, n);
                }
                finally
                {
                    in.close();
                }
                // A cancelled load returns without parsing and without reaching end, so
                // createPlaylist gives null.
                if (isCancelled())
                    return;
                playlist = fromJson(new JSONObject(bytes.toString("UTF-8")));
                // Read only after parsing succeeds; a parse error leaves timestamp unchanged.
                timestamp = new File(context.getFilesDir(), filename).lastModified();
                end();
            }
            catch (JSONException e)
            {
                state = LoadState.FAILED;
                // A malformed file, or one that lacks shuffleMode, repeatMode or items, ends as an
                // IOException with the JSON error as its cause.
                throw new IOException("Not a playlist: " + filename, e);
            }
            catch (IOException e)
            {
                state = LoadState.FAILED;
                throw e;
            }
        }

        /** The playlist that load read, or null when it did not finish. */
        public Playlist createPlaylist(Context context)
        {
            // Only a DONE load returns the playlist.
            return state == LoadState.DONE ? playlist : null;
        }

        public void save(Context context, String filename) throws IOException
        {
            begin();
            try
            {
                byte[] bytes = toJson(playlist).toString().getBytes("UTF-8");
                // MODE_PRIVATE replaces any earlier file of that name rather than appending to it.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try
                {
                    out.write(bytes);
                }
                finally
                {
                    out.close();
                }
                // Reached only after the stream has closed without error.
                end();
            }
            catch (JSONException e)
            {
                state = LoadState.FAILED;
                throw new IOException(e);
            }
            catch (IOException e)
            {
                state = LoadState.FAILED;
                throw e;
            }
        }

        private void begin()
        {
            if (state == LoadState.PENDING)
                state = LoadState.RUNNING;
        }

        private void end()
        {
            if (state == LoadState.RUNNING)
                state = LoadState.DONE;
        }

        public boolean isPending()
        {
            return state == LoadState.PENDING;
        }

        public boolean isRunning()
        {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled()
        {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed()
        {
            return state == LoadState.FAILED;
        }

        private static JSONObject toJson(Playlist p) throws JSONException
        {
            JSONArray items = new JSONArray();
            // org.json's put drops a key whose value is null, so null fields are absent from the
            // file.
            for (AudioItem item : p.items)
                items.put(new JSONObject().put("source", item.source.name()).put("url", item.url)
                        .put("title", item.title).put("description", item.description).put("artist", item.artist)
                        .put("album", item.album).put("year", item.year));
            JSONArray sequential = null;
            // The order from before shuffle is stored as indexes into the shuffled list: shuffled
            // [B, A, C] with original order [A, B, C] is written as [1, 0, 2].
            if (p.sequentialItems != null)
            {
                sequential = new JSONArray();
                for (AudioItem item : p.sequentialItems)
                    sequential.put(p.items.indexOf(item));
            }
            return new JSONObject().put("id", p.id).put("title", p.title).put("description", p.description)
                    .put("author", p.author).put("image", p.image).put("link", p.link).put("folder", p.folder)
                    .put("shuffleMode", p.shuffleMode.name()).put("repeatMode", p.repeatMode.name())
                    .put("currentIndex", p.currentIndex).put("items", items).put("sequential", sequential);
        }

        private static Playlist fromJson(JSONObject o) throws JSONException
        {
            // The constructor derives folder from id here; the stored folder then replaces it
            // below.
            Playlist p = new Playlist(text(o, "id"), text(o, "title"));
            p.description = text(o, "description");
            p.author = text(o, "author");
            p.image = text(o, "image");
            p.link = text(o, "link");
            p.folder = text(o, "folder");
            // getString throws JSONException for a missing key, and valueOf throws
            // IllegalArgumentException for a name that is not a constant.
            p.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
            JSONArray items = o.getJSONArray("items");
            for (int i = 0; i < items.length(); i++)
            {
                JSONObject entry = items.getJSONObject(i);
                // source was written as the enum name and is read back through TrackType.parse.
                AudioItem item = new AudioItem(AudioItem.TrackType.parse(text(entry, "source")), text(entry, "url"),
                        text(entry, "title"), text(entry, "description"));
                item.artist = text(entry, "artist");
                item.album = text(entry, "album");
                item.year = text(entry, "year");
                p.items.add(item);
            }
            JSONArray sequential = o.optJSONArray("sequential");
            if (sequential != null)
            {
                p.sequentialItems = new ArrayList<AudioItem>();
                for (int i = 0; i < sequential.length(); i++)
                    p.sequentialItems.add(p.items.get(sequential.getInt(i)));
            }
            // Set last, because setCurrentIndex checks the index against the filled items; an
            // absent or out-of-range value becomes -1.
            p.setCurrentIndex(o.optInt("currentIndex", -1));
            return p;
        }

        private static String text(JSONObject o, String key)
        {
            // isNull is true both for an absent key and for JSON null, so either reads back as
            // null rather than as optString's empty string.
            return o.isNull(key) ? null : o.optString(key);
        }
    }
}
