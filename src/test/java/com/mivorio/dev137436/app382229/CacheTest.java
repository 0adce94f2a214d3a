/*
 * Exercises the download cache service and the downloader behind it through their public calls and
 * intents. It checks the item status, stale flag, stored path and broadcasts they leave behind.
 * Downloads queued by downloadFile start FileDownloader as a service, which runs only when a test
 * calls host.runStartedServices or drives a built FileDownloader itself, so the status between
 * queuing and running can be observed. The served episode is 2044 bytes long, and the broadcast
 * helpers search every broadcast sent since the test began.
 */
package com.mivorio.dev137436.app382229;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/** The download cache: download, cancel, delete, save, load and switch. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    static final String EPISODE = "http://localhost:18080/podcast/episode1.wav";
    /**
     * The cache's actions and broadcasts use this prefix, and the downloader's broadcasts use
     * DOWNLOADER.
     */
    private static final String CACHE = "com.mivorio.dev137436.app382229.AudioCache.";
    private static final String DOWNLOADER = "com.mivorio.dev137436.app382229.FileDownloader.broadcast.";
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    private List<String> broadcasts() {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            // Stripping the package prefix lets expected names stay short, such as
            // AudioCache.broadcast.DOWNLOADING.
            actions.add(intent.getAction().replace("com.mivorio.dev137436.app382229.", ""));
        }
        return actions;
    }

    private Intent lastBroadcast(String action) {
        Intent found = null;
        // Later matches replace earlier ones, so the newest broadcast with that action is
        // returned, or null.
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void episodeDownloadsWithProgressIntoTheCacheOnce() throws Exception {
        // The third argument comes back as the AUTOPLAY extra of DOWNLOADED; the second, when
        // true, forces a new fetch, as forcedDownloadReplacesTheCopyOnDisk shows.
        assertTrue(host.cache.downloadFile(EPISODE, false, true));
        // Until the started services run, the item only sits QUEUED.
        assertEquals(CacheItem.CacheStatus.QUEUED, host.cache.getType(EPISODE));
        host.runStartedServices();

        assertEquals(CacheItem.CacheStatus.DOWNLOADED, host.cache.getType(EPISODE));
        // The stale flag is set once a copy is on disk; the deletion test below finds it cleared
        // again.
        assertTrue(host.cache.isStale(EPISODE));
        File file = new File(host.cache.getText(EPISODE));
        assertEquals(2044, file.length());
        Intent progress = lastBroadcast(DOWNLOADER + "PROGRESS");
        // The last progress report has progress equal to total, both 2044, so the reports reached
        // the full length.
        assertEquals(2044, progress.getLongExtra("com.mivorio.dev137436.app382229.extra.PROGRESS_BYTES", 0));
        assertEquals(2044, progress.getLongExtra("com.mivorio.dev137436.app382229.extra.TOTAL_BYTES", 0));
        Intent downloaded = lastBroadcast(CACHE + "broadcast.DOWNLOADED");
        assertEquals(file.getPath(), downloaded.getStringExtra("com.mivorio.dev137436.app382229.extra.TO_PATH"));
        assertTrue(downloaded.getBooleanExtra("com.mivorio.dev137436.app382229.extra.AUTOPLAY", false));
        assertTrue(broadcasts().containsAll(java.util.Arrays.asList("AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.STATUS_CHANGE")));

        // asked again: answered from the cache, nothing fetched
        assertTrue(host.cache.downloadFile(EPISODE, false, false));
        assertNotNull(lastBroadcast(CACHE + "broadcast.ALREADY_IN_CACHE"));
        // No service was started, so nothing was fetched a second time.
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void missingFileAndHtmlPageEndInError() throws Exception {
        String missing = "http://localhost:18080/podcast/missing.wav";
        String page = "http://localhost:18080/7.html";
        host.cache.downloadFile(missing, false, false);
        host.cache.downloadFile(page, false, false);
        host.runStartedServices();
        assertEquals(CacheItem.CacheStatus.ERROR, host.cache.getType(missing));
        // A successful HTTP answer with an HTML page still ends in ERROR, leaving the flag unset
        // and no DOWNLOADED broadcast.
        assertEquals(CacheItem.CacheStatus.ERROR, host.cache.getType(page));
        assertFalse(host.cache.isStale(page));
        assertNull(lastBroadcast(CACHE + "broadcast.DOWNLOADED"));
        assertNotNull(lastBroadcast(CACHE + "broadcast.ERROR"));
    }

    @Test
    public void cancelledDownloadIsReportedAndNotKept() throws Exception {
        host.cache.downloadFile(EPISODE, false, false);
        Intent download = shadowOf(host.app).getNextStartedService();
        // The status is set to DOWNLOADING by hand because the downloader has not run yet;
        // cancelDownload then starts the downloader with ACTION_CANCEL.
        host.cache.putItem(EPISODE, CacheItem.CacheStatus.DOWNLOADING);
        host.cache.cancelDownload(EPISODE);
        Intent cancel = shadowOf(host.app).getNextStartedService();
        assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());

        // Building the downloader directly lets the test decide when it takes the cancel and when
        // the queued download.
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        downloader.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL), 0, 1);
        // the service's worker takes the cancel request in turn; let it, then the queued download
        idleWorker(downloader);
        // The download is handled after the cancel was taken, yet it ends CANCELLED with no
        // DOWNLOADED broadcast.
        downloader.onHandleIntent(download);
        Host.idle();
        assertEquals(CacheItem.CacheStatus.CANCELLED, host.cache.getType(EPISODE));
        assertNotNull(lastBroadcast(DOWNLOADER + "CANCELLED"));
        assertNull(lastBroadcast(DOWNLOADER + "DOWNLOADED"));
    }

    private static void idleWorker(android.app.IntentService service) throws Exception {
        // The worker looper is the private mServiceLooper field of IntentService, reached by
        // reflection, so this helper depends on that field name.
        java.lang.reflect.Field worker = android.app.IntentService.class.getDeclaredField("mServiceLooper");
        worker.setAccessible(true);
        shadowOf((android.os.Looper) worker.get(service)).idle();
    }

    @Test
    public void cancelLeavesTheDownloadsQueuedBehindIt() throws Exception {
        String other = "http://localhost:18080/podcast/episode2.wav";
        host.cache.downloadFile(EPISODE, false, false);
        host.cache.downloadFile(other, false, false);
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        // The cancel arrives before both downloads, with start ids 1 to 3. Only the first download
        // ends CANCELLED and the second completes, so the cancel does not reach the downloads
        // queued behind it.
        downloader.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL), 0, 1);
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 2);
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 3);
        idleWorker(downloader);
        Host.idle();
        assertEquals(CacheItem.CacheStatus.CANCELLED, host.cache.getType(EPISODE));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, host.cache.getType(other));
    }

    @Test
    public void downloadStopsWhenItsCallbackSaysCancelled() throws Exception {
        File dest = new File(host.app.getCacheDir(), "episode.wav");
        final List<Long> seen = new ArrayList<Long>();
        HttpURLConnection connection = HttpDownloadUtils.openConnection(EPISODE, "audio/*", null, 5000, 5000);
        // Returning true from onProgress ends the download after the first report, and afterwards
        // neither the file nor its .part file exists.
        HttpDownloadUtils.downloadToFile(connection, dest, new HttpDownloadUtils.ProgressCallback() {
            @Override
            public boolean onProgress(long progressBytes) {
                seen.add(progressBytes);
                return true;
            }

            @Override
            public void addDownloadedBytes(long bytes) {
            }
        });
        assertEquals(1, seen.size());
        assertFalse(dest.exists());
        assertFalse(new File(dest.getPath() + ".part").exists());
    }

    @Test
    public void deletedDownloadLeavesTheEntryReady() throws Exception {
        host.cache.downloadFile(EPISODE, false, false);
        host.runStartedServices();
        File file = new File(host.cache.getText(EPISODE));
        // deleteCachedFile returns true at once; the file is gone only after idling.
        assertTrue(host.cache.deleteCachedFile(EPISODE));
        Host.idle();
        assertFalse(file.exists());
        // The entry outlives its file: status READY, stale flag cleared, and DELETED names the
        // source uri.
        assertFalse(host.cache.isStale(EPISODE));
        assertEquals(CacheItem.CacheStatus.READY, host.cache.getType(EPISODE));
        assertEquals(EPISODE, lastBroadcast(CACHE + "broadcast.DELETED").getStringExtra("com.mivorio.dev137436.app382229.extra.FROM_URI"));
    }

    @Test
    public void forcedDownloadReplacesTheCopyOnDisk() throws Exception {
        host.cache.downloadFile(EPISODE, false, false);
        host.runStartedServices();
        File file = new File(host.cache.getText(EPISODE));
        // Emptying the file shows that the forced download rewrites it, bringing its length back
        // to 2044.
        new FileOutputStream(file).close();
        assertTrue(host.cache.downloadFile(EPISODE, true, false));
        host.runStartedServices();
        assertEquals(2044, file.length());
    }

    @Test
    public void deletionEndingAfterTheServiceStopsIsStillReported() throws Exception {
        host.cache.downloadFile(EPISODE, false, false);
        host.runStartedServices();
        File file = new File(host.cache.getText(EPISODE));
        host.cache.deleteCachedFile(EPISODE);
        // onDestroy comes before the deletion has run, yet the file is still removed and DELETED
        // still broadcast.
        host.cache.onDestroy();
        Host.idle();
        assertFalse(file.exists());
        assertNotNull(lastBroadcast(CACHE + "broadcast.DELETED"));
    }

    @Test
    public void fileThatCantBeDeletedGivesAnError() throws Exception {
        // A directory holding a file can't be deleted as a plain file, so pointing the entry at it
        // makes deletion fail. The error names that path and the stale flag stays set.
        File folder = new File(host.app.getCacheDir(), "kept");
        folder.mkdirs();
        new FileOutputStream(new File(folder, "inside")).close();
        host.cache.putString(EPISODE, folder.getPath());
        host.cache.putBoolean(EPISODE, true);
        host.cache.deleteCachedFile(EPISODE);
        Host.idle();
        Intent error = lastBroadcast(CACHE + "broadcast.ERROR");
        assertEquals(host.app.getString(R.string.unable_to_delete_file, folder.getPath()),
                error.getStringExtra("com.mivorio.dev137436.app382229.extra.ERROR_MESSAGE"));
        assertTrue(host.cache.isStale(EPISODE));
    }

    @Test
    public void cacheSurvivesASaveAndALoadInAFreshService() throws Exception {
        host.cache.putItem(EPISODE, CacheItem.CacheStatus.PAUSED);
        host.cache.putBoolean(EPISODE, true);
        host.cache.putString(EPISODE, "/somewhere/episode1.wav");
        host.cache.putInt(EPISODE, 4200);
        // The status, flag, path and int set above must all round-trip. The save itself happens
        // when the started services run, after which SAVED names the file.
        host.cache.onStartCommand(new Intent(CACHE + "action.SAVE_CACHE").putExtra("com.mivorio.dev137436.app382229.extra.FILENAME", "test_cache.dat"), 0, 1);
        host.runStartedServices();
        assertEquals("test_cache.dat", lastBroadcast(CACHE + "broadcast.SAVED").getStringExtra("com.mivorio.dev137436.app382229.extra.FILENAME"));

        // A new instance starts without the entry, so whatever it reads back can only come from
        // test_cache.dat.
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        assertFalse(fresh.contains(EPISODE));
        fresh.onStartCommand(new Intent(CACHE + "action.LOAD_CACHE").putExtra("com.mivorio.dev137436.app382229.extra.FILENAME", "test_cache.dat"), 0, 1);
        host.runStartedServices();
        assertNotNull(lastBroadcast(CACHE + "broadcast.LOADED"));
        assertEquals(CacheItem.CacheStatus.PAUSED, fresh.getType(EPISODE));
        assertTrue(fresh.isStale(EPISODE));
        assertEquals("/somewhere/episode1.wav", fresh.getText(EPISODE));
        assertEquals(4200, fresh.getInt(EPISODE));
    }

    @Test
    public void switchingCacheSavesTheCurrentOneFirst() throws Exception {
        host.cache.switchCache("first.dat");
        host.runStartedServices();
        host.cache.putInt(EPISODE, 7);
        // Switching away saves first.dat with the value 7, second.dat lacks the entry, and
        // switching back loads 7 again.
        host.cache.switchCache("second.dat");
        host.runStartedServices();
        assertFalse(host.cache.contains(EPISODE));
        host.cache.switchCache("first.dat");
        host.runStartedServices();
        assertEquals(7, host.cache.getInt(EPISODE));
    }
}
