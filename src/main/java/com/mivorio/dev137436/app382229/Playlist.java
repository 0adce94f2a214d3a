/*
 * Holds a screen's ordered tracks and a current index, and picks the next or previous track from
 * the repeat mode, the play order and whether the move is manual or automatic. PlaylistExpander
 * builds a playlist: fromResources and expand append entries to one list, and expand replaces each
 * expandable entry with the episodes parsed from its RSS feed. build then copies that list into a
 * new Playlist, or returns null after a failure or a cancel. PlaylistLoader writes a playlist's
 * tracks, settings and current index to a private JSON file and reads them back; open has to run
 * before read. The state field carries the playback state that PlaylistAdapter shows.
 */
package com.mivorio.dev137436.app382229;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** The tracks of a screen, its current track and how playback moves through them. */
public class Playlist {

    /**
     * ONE_TRACK only matters for AUTOMATIC advances, and ALL_TRACKS only for wrapping past the
     * last track in sequential order; see next.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * SHUFFLE only applies when there are at least two tracks; a single track follows the
     * sequential rules.
     */
    public enum PlayOrder { SEQUENTIAL, SHUFFLE }

    /** Whether a move to the next track was asked for by the user or comes at the end of a track. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    public enum SortMode { MANUAL }

    /**
     * One generator shared by every playlist, created lazily by ensureLoaded before the first
     * shuffle pick.
     */
    private static Random random;

    /**
     * Identity of the playlist: isSameAs compares only this, and PlaylistExpander.build sets it to
     * the name when there is one.
     */
    String id;
    String title;
    String author;
    String description;
    String imageUrl;
    String homepage;
    /** The folder of the playlist's assets, below the app's assets. */
    String assetFolder;
    String activityClassName;
    /** The simple name of activityClassName. */
    String activityName = "";
    RepeatMode repeatMode = RepeatMode.OFF;
    PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    AdvanceMode advanceMode = AdvanceMode.MANUAL;
    /**
     * PlaylistLoader neither writes nor reads this, so a reread playlist always has MANUAL.
     */
    SortMode sortMode = SortMode.MANUAL;
    /**
     * PlaylistAdapter reads this to label the current row as playing or paused; the loader neither
     * saves nor restores it.
     */
    AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    /**
     * Kept as passed in, not copied; PlaylistExpander.build passes its own copy, so later
     * expansions don't change a built playlist.
     */
    private final List<AudioItem> items;
    /**
     * -1 means no track is chosen: next then starts at 0 in sequential order, and previous starts
     * at the last track. setCurrentIndex does no range check, so getCurrentItem gives null for an
     * index out of range.
     */
    private int currentIndex = -1;

    Playlist(List<AudioItem> items) {
        this.items = items;
    }

    /** Readies the random order used by shuffle. */
    static synchronized void ensureLoaded() {
        // Because the method is synchronized, two threads cannot each create a generator on first
        // use.
        if (random == null) {
            random = new Random();
        }
    }

    /** True when one of the entries named by the resource arrays is expanded into other items. */
    static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        // The two arrays are walked in step, up to the shorter one. Type.valueOf throws
        // IllegalArgumentException for a name that is not a Type constant.
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            // An expandable type with an empty file name doesn't count, so expansion is only
            // needed when there is something to fetch.
            if (AudioItem.Type.valueOf(types[i]).isExpandable() && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        // Out-of-range indexes, -1 included, make getItem return null instead of throwing;
        // hasItem, getUri and getCurrentItem rely on this.
        return index >= 0 && index < items.size();
    }

    public boolean hasItem(int index) {
        return getItem(index) != null;
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index) {
        // The -1 check keeps index -1 from matching while no track is current.
        return index != -1 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        // Matches by AudioItem.equals; returns -1 when the item is absent.
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // The first of several items with the same uri wins; -1 when none matches.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same list: same id. */
    public boolean isSameAs(Playlist other) {
        // Two null ids count as equal, so two playlists without ids are the same list. Contents
        // and order are not compared.
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    public boolean isSameObject(Object other) {
        return this == other;
    }

    /**
     * Moves to the next track and returns its index: the same one when repeating one track at the
     * end of it, a random one in shuffle order, else the following one, wrapping round when asked by
     * the user or repeating all tracks. -1, with the current index kept, when the list has ended.
     */
    public int next(AdvanceMode mode) {
        // An empty list never moves, whatever the modes.
        if (items.isEmpty()) {
            return -1;
        }
        int index;
        // Repeating one track only applies to an automatic advance from a valid current track; a
        // skip by the user still moves on.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            index = currentIndex;
        } else if (playOrder == PlayOrder.SHUFFLE && items.size() > 1) {
            ensureLoaded();
            // Shuffle draws from size minus one slots and shifts any draw at or past the current
            // index up by one, so it never picks the current track. With four tracks and current
            // 2, draws 0, 1 and 2 become 0, 1 and 3. Shuffle never ends the list.
            index = random.nextInt(items.size() - 1);
            if (index >= currentIndex && currentIndex >= 0) {
                index++;
            }
        } else if (currentIndex + 1 < items.size()) {
            // From -1 this gives 0, so the first advance starts at the first track.
            index = currentIndex + 1;
        } else if (mode == AdvanceMode.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            // Past the last track, a skip by the user wraps to the first, and so does an automatic
            // advance when repeating all. With three tracks and current 2, MANUAL gives 0.
            index = 0;
        } else {
            // An automatic advance past the last track without repeat-all ends the list, and the
            // current index stays on the last track.
            return -1;
        }
        currentIndex = index;
        return index;
    }

    /** Moves to the track before the current one, from the first to the last, and returns its index. */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        // From the first track, or from -1, this wraps to the last: with five tracks, index 0
        // gives 4. Repeat and shuffle settings are ignored.
        currentIndex = currentIndex > 0 ? currentIndex - 1 : items.size() - 1;
        return currentIndex;
    }

    /** Saves a playlist to, and reads it from, a JSON file among the app's files. */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, CANCELLED, ERROR }

        /**
         * Volatile, so a change made on another thread, such as a cancel, is seen by read's item
         * loop.
         */
        volatile LoaderState state = LoaderState.PENDING;
        /** When the opened file was last written. */
        long lastModified;
        private Playlist playlist;
        /**
         * The file's contents, set by open and parsed by read, so open must run first.
         */
        private String text;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            // Only a loader built with a playlist can save; read builds its own playlist.
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasError() {
            return state == LoaderState.ERROR;
        }

        /** Reads the file; FileNotFoundException when it was never saved. */
        public void open(Context context, String filename) throws IOException {
            // getFileStreamPath resolves the name among the app's private files, the same place
            // save's openFileOutput writes to.
            File file = context.getFileStreamPath(filename);
            if (!file.exists()) {
                // A missing file fails before the state changes, so the state stays PENDING.
                throw new FileNotFoundException(file.getPath());
            }
            state = LoaderState.RUNNING;
            lastModified = file.lastModified();
            // Decoded as UTF-8, the encoding save writes.
            text = new String(StorageUtils.readFile(file), Charset.forName("UTF-8"));
        }

        /** The playlist of the opened file. */
        public Playlist read(Context context) throws IOException {
            try {
                // Every item key is required, and so are activityName, repeatMode, playOrder,
                // advanceMode and currentIndex. When one is missing, getString or getInt throws
                // JSONException, which ends in ERROR and an IOException.
                JSONObject json = new JSONObject(text);
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<AudioItem>();
                // A cancel stops the loop between items. The playlist built from the items read so
                // far is still returned, but the state stays CANCELLED instead of DONE.
                for (int i = 0; i < array.length() && !isCancelled(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem(o.getString("uri"), o.getString("title"), o.getString("description"), AudioItem.Type.valueOf(o.getString("type")));
                    item.pubDate = o.getString("pubDate");
                    item.author = o.getString("author");
                    item.subtitle = o.getString("subtitle");
                    item.album = o.getString("album");
                    item.artist = o.getString("artist");
                    item.genre = o.getString("genre");
                    item.duration = o.getInt("duration");
                    items.add(item);
                }
                Playlist playlist = new Playlist(items);
                // optString with a null fallback gives null for an absent key. This matches save,
                // where JSONObject.put drops any key whose value is null.
                playlist.id = json.optString("id", null);
                playlist.title = json.optString("title", null);
                playlist.author = json.optString("author", null);
                playlist.description = json.optString("description", null);
                playlist.imageUrl = json.optString("imageUrl", null);
                playlist.homepage = json.optString("homepage", null);
                playlist.assetFolder = json.optString("assetFolder", null);
                playlist.activityClassName = json.optString("activityClassName", null);
                playlist.activityName = json.getString("activityName");
                // valueOf throws IllegalArgumentException for an unknown name; it is caught below
                // along with the JSON errors.
                playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                playlist.playOrder = PlayOrder.valueOf(json.getString("playOrder"));
                playlist.advanceMode = AdvanceMode.valueOf(json.getString("advanceMode"));
                // The saved index is restored as it is, with no range check against the items
                // read.
                playlist.currentIndex = json.getInt("currentIndex");
                if (!isCancelled()) {
                    state = LoaderState.DONE;
                }
                return playlist;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.ERROR;
                throw new IOException(e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
                            .put("type", item.type.name()).put("pubDate", item.pubDate).put("author", item.author)
                            .put("subtitle", item.subtitle).put("album", item.album).put("artist", item.artist)
                            .put("genre", item.genre).put("duration", item.duration));
                }
                // sortMode and the playback state are not written, so a reread playlist gets the
                // defaults MANUAL and Stopped.
                JSONObject json = new JSONObject().put("items", array).put("id", playlist.id).put("title", playlist.title)
                        .put("author", playlist.author).put("description", playlist.description).put("imageUrl", playlist.imageUrl)
                        .put("homepage", playlist.homepage).put("assetFolder", playlist.assetFolder)
                        .put("activityClassName", playlist.activityClassName).put("activityName", playlist.activityName)
                        .put("repeatMode", playlist.repeatMode.name()).put("playOrder", playlist.playOrder.name())
                        .put("advanceMode", playlist.advanceMode.name()).put("currentIndex", playlist.currentIndex);
                // MODE_PRIVATE replaces any earlier file of the same name.
                FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                // Only JSON errors set ERROR; an IOException from opening or writing the file
                // propagates and leaves the state RUNNING.
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.ERROR;
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist from resource arrays (files, titles, descriptions, track types); expand
     * also fetches each expandable entry, a podcast RSS feed, and puts its episodes in its place.
     */
    public static class PlaylistExpander {
        /**
         * fromResources and expand both append to this one list, so the calls can be chained to
         * mix plain and fetched entries in order.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile, so a cancel from another thread stops expand's loop and the feed parser
         * between events.
         */
        private volatile boolean cancelled;
        private volatile boolean running;
        /**
         * Set when a feed fails; build then returns null even though the earlier items were kept.
         */
        private boolean failed;
        String id;
        String title;
        String author;
        String description;
        String imageUrl;
        String homepage;
        /** The playlist's name, which is also its asset folder. */
        String name;
        String activityClassName;
        SortMode sortMode = SortMode.MANUAL;
        PlayOrder playOrder = PlayOrder.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        AdvanceMode advanceMode = AdvanceMode.MANUAL;

        /** A playlist of the given screen, identified by its class. */
        public PlaylistExpander(Context context) {
            // Uses the runtime class of the context, so an activity passed here names the playlist
            // after its own class.
            this.id = context.getClass().getName();
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public boolean isPending() {
            return !running && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }

        /** Adds the entries of the resource arrays as they are. */
        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(typesResId);
            // titles, descriptions and types must each be at least as long as files, since entries
            // are matched by position.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.valueOf(types[i])));
            }
            return this;
        }

        /** Adds the entries, each expandable one replaced by the items it is fetched into. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] typeNames) {
            running = true;
            try {
                // The loop stops at a cancel, and an exception from one feed skips every entry
                // after it.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    // valueOf throws IllegalArgumentException for an unknown type name. That
                    // exception is not caught here, but the finally block still runs.
                    AudioItem.Type type = AudioItem.Type.valueOf(typeNames[i]);
                    if (type.isExpandable()) {
                        // An expandable entry's own title and description are dropped; only its
                        // episodes are added.
                        items.addAll(fetchFeed(files[i]));
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                failed = true;
            } finally {
                // Reset in finally, so isRunning turns false after an exception too.
                running = false;
            }
            return this;
        }

        /** The playlist, or null when an entry could not be expanded or the expansion was cancelled. */
        public Playlist build() {
            if (failed || cancelled) {
                return null;
            }
            // A copy, so a later expand on this builder does not change a playlist already built.
            Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
            // A named playlist is known by its name, which an expansion of it keeps as its id.
            playlist.id = name != null ? name : id;
            playlist.title = title;
            playlist.author = author;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.homepage = homepage;
            // The asset folder follows the id, so it is the name whenever a name is set.
            playlist.assetFolder = playlist.id;
            playlist.activityClassName = activityClassName;
            if (activityClassName != null) {
                // Keeps the text after the last dot: a.b.ShowActivity gives ShowActivity. With no
                // dot, lastIndexOf gives -1 and the whole name is kept.
                playlist.activityName = activityClassName.substring(activityClassName.lastIndexOf('.') + 1);
            }
            playlist.sortMode = sortMode;
            playlist.playOrder = playOrder;
            playlist.repeatMode = repeatMode;
            playlist.advanceMode = advanceMode;
            return playlist;
        }

        private List<AudioItem> fetchFeed(String url) throws IOException, XmlPullParserException {
            HttpURLConnection connection = HttpDownloadUtils.openConnection(url, "application/rss+xml, application/xml, text/xml", null, 30000, 60000);
            InputStream in = connection.getInputStream();
            try {
                XmlPullParser parser = Xml.newPullParser();
                // With namespace processing off, prefixed names arrive as written, which is how
                // FEED_TAGS can match itunes:author and the other itunes tags.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // A null encoding lets the parser detect the encoding from the document.
                parser.setInput(in, null);
                List<AudioItem> episodes = new ArrayList<AudioItem>();
                AudioItem item = null;
                boolean channel = false;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        // Records whether a channel start tag appeared anywhere; without one, the
                        // feed is rejected after parsing.
                        channel |= "channel".equals(tag);
                        if ("item".equals(tag)) {
                            // Each item starts a fresh REMOTE_FILE entry with empty text. Tags
                            // outside an item, such as the channel's own title, are ignored
                            // because item is null there.
                            item = new AudioItem("", "", "", AudioItem.Type.REMOTE_FILE);
                        } else if (item != null && "enclosure".equals(tag)) {
                            // The enclosure's url attribute becomes the track's uri; a missing
                            // attribute gives null.
                            item.uri = parser.getAttributeValue(null, "url");
                        } else if (item != null && FEED_TAGS.contains(tag)) {
                            // nextText reads the element's text and leaves the parser on its end
                            // tag, so the loop's next call continues after the element.
                            setField(item, tag, parser.nextText().trim());
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(tag) && item != null) {
                        // Items without an enclosure url are dropped, so a feed of text-only posts
                        // gives no episodes.
                        if (item.uri != null && item.uri.length() > 0) {
                            episodes.add(item);
                        }
                        item = null;
                    }
                }
                if (!channel) {
                    // A feed with no channel tag fails here, and expand then marks the whole build
                    // as failed.
                    throw new XmlPullParserException("No RSS channel in " + url);
                }
                return episodes;
            } finally {
                // The stream is closed on success and on a parse failure alike.
                in.close();
            }
        }

        /**
         * Only these tags are copied into an item, matched by the prefixed names as written, since
         * namespaces are not processed.
         */
        private static final List<String> FEED_TAGS = java.util.Arrays.asList("title", "description", "pubDate", "itunes:author", "itunes:subtitle", "itunes:duration");

        private static void setField(AudioItem item, String tag, String text) {
            if ("title".equals(tag)) {
                item.title = text;
            } else if ("description".equals(tag)) {
                item.description = text;
            } else if ("pubDate".equals(tag)) {
                item.pubDate = text;
            } else if ("itunes:author".equals(tag)) {
                item.author = text;
            } else if ("itunes:subtitle".equals(tag)) {
                item.subtitle = text;
            } else if ("itunes:duration".equals(tag)) {
                item.duration = parseDuration(text);
            }
        }

        /** Seconds of an itunes:duration written as h:mm:ss, m:ss or seconds; 0 when unreadable. */
        static int parseDuration(String text) {
            int seconds = 0;
            try {
                // Each part multiplies the running total by 60 before adding, so 1:02:03 gives
                // (1*60+2)*60+3 = 3723, and 4:05 gives 245.
                for (String part : text.split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                // Any part that is not a whole number, empty text included, makes the whole value
                // 0.
                return 0;
            }
            return seconds;
        }
    }
}
