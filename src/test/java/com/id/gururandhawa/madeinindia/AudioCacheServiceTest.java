/*
 * Tests that drive AudioCacheService through an AndroidHost under Robolectric. Each test starts
 * the service or binds to it, calls settle so the work it set off can finish, and then checks what
 * the host recorded (broadcasts, started services), files on disk, or the bound AudioCacheApi. The
 * static helpers write and read cache files as JSON keyed by URI, and the other test classes reuse
 * them to seed and inspect those files.
 */
package com.id.gururandhawa.madeinindia;

import static com.id.gururandhawa.madeinindia.AndroidHost.EXTRA;
import static com.id.gururandhawa.madeinindia.AndroidHost.cacheIntent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * JUnit builds a new instance for every test method, so each test gets its own host and
     * nothing recorded in one test leaks into the next.
     */
    private final AndroidHost host = new AndroidHost(null);

    @After
    public void close()
    {
        // Runs after every test, including failed ones, so a host is always closed before the next
        // test builds its own.
        host.close();
    }

    // a cache file in the app's files folder holding one cached URI at the given path
    static void writeCacheFile(Context context, String name, String uri, String path) throws Exception
    {
        JSONObject item = new JSONObject().put("path", path).put("cached", true);
        // MODE_PRIVATE replaces any earlier file of the same name in the app's files folder, so
        // getFileStreamPath(name) later points at exactly this content.
        try (FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE))
        {
            out.write(new JSONObject().put(uri, item).toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Parses a file through AudioCacheMap.readFrom, so tests compare entries by URI instead of
     * comparing JSON text, whose key order may vary.
     */
    static AudioCacheMap readCacheFile(File file) throws Exception
    {
        AudioCacheMap map = new AudioCacheMap(null);
        try (FileInputStream in = new FileInputStream(file))
        {
            map.readFrom(in);
        }
        return map;
    }

    @Test
    public void startMakesTheChannelAndListensToItsHelpers() throws Exception
    {
        host.start(cacheIntent("START"));
        host.settle();

        // START must have created the audio_cache channel; getNotificationChannel finds only
        // channels that already exist.
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("audio_cache"));
        // getServiceInfo throws NameNotFoundException for a component the manifest does not
        // declare, so this loop fails the test if any helper service is missing.
        for (Class<?> cls : Arrays.asList(AudioCacheService.class, AudioCacheLoader.class, AudioCacheSaver.class,
                AudioCacheUpdater.class, FileDownloader.class))
            assertNotNull(host.app.getPackageManager().getServiceInfo(new ComponentName(host.app, cls), 0));

        // Imitates FileDownloader's DOWNLOADING broadcast with the default category; the test
        // expects the started service to pass the FROM_URI on so that it shows up under
        // DOWNLOADING.
        Intent downloading = new Intent("com.id.gururandhawa.madeinindia.FileDownloader.broadcast.DOWNLOADING")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA + "FROM_URI", "http://host/a.mp3")
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "");
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(downloading);
        host.settle();
        assertEquals(Collections.singletonList("http://host/a.mp3"), host.received("DOWNLOADING"));
    }

    @Test
    public void deleteRemovesACachedFileOnly() throws Exception
    {
        // A real empty file makes exists() meaningful after DELETE, and the seeded entry marks it
        // as cached.
        File audio = new File(host.app.getFilesDir(), "a.mp3");
        assertTrue(audio.createNewFile());
        writeCacheFile(host.app, "delete-cache", "http://host/a.mp3", audio.getPath());
        host.start(cacheIntent("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "delete-cache"));
        host.settle();

        host.start(cacheIntent("DELETE").putExtra(EXTRA + "FROM_URI", "http://host/a.mp3"));
        host.settle();

        assertFalse(audio.exists());
        assertEquals(Collections.singletonList("http://host/a.mp3"), host.received("DELETED"));
        // After the delete, the binder no longer reports the URI as cached, and deleting a URI the
        // map never held returns false.
        AudioCacheApi api = host.bind();
        assertFalse(api.isCached("http://host/a.mp3"));
        assertFalse(api.delete("http://host/other.mp3"));

        // a delete that ends after the service is destroyed still reaches the map that held it
        File other = new File(host.app.getFilesDir(), "b.mp3");
        assertTrue(other.createNewFile());
        // Keeps a reference to the map loaded for delete-cache, so it can still be checked after
        // the service is gone.
        AudioCacheMap map = AudioCacheService.getCacheMap("delete-cache");
        map.setPath("http://host/b.mp3", other.getPath());
        map.setCached("http://host/b.mp3", true);
        // Returns true at once for a cached entry; the service is then destroyed before settle, so
        // the file removal completes after the destroy.
        assertTrue(api.delete("http://host/b.mp3"));
        host.destroy(AudioCacheService.class);
        host.settle();
        assertFalse(other.exists());
        assertFalse(map.isCached("http://host/b.mp3"));
        // DELETED keeps collecting across the test, so the second URI follows the first.
        assertEquals(Arrays.asList("http://host/a.mp3", "http://host/b.mp3"), host.received("DELETED"));
    }

    @Test
    public void statusSetThroughTheBinderIsBroadcast()
    {
        host.start(cacheIntent("START"));
        host.settle();

        host.bind().setItemStatus("http://host/a.mp3", CacheItem.Status.QUEUED);
        host.settle();

        // Host events are flat strings of the form "broadcast ACTION KEY=value ...", so the status
        // change is matched as one exact string.
        assertTrue(host.events.contains("broadcast STATUS_CHANGE FILE=http://host/a.mp3 STATUS=QUEUED"));
    }

    @Test
    public void pathsDifferForOneLastSegmentAndSurviveAFile() throws Exception
    {
        AudioCacheMap map = new AudioCacheMap(null);
        // Two URIs with the same last segment must not share a file, yet each path keeps song.mp3
        // at its end.
        String first = map.generatePath("http://one/song.mp3");
        String second = map.generatePath("http://two/song.mp3");
        assertNotEquals(first, second);
        assertTrue(first.endsWith("song.mp3") && second.endsWith("song.mp3"));

        map.setPath("http://one/song.mp3", first);
        map.setCached("http://one/song.mp3", true);
        map.setPath("http://two/song.mp3", second);
        // Writes to memory and reads into a fresh map; the second URI was never marked cached, so
        // after the round trip it must still read as not cached.
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        map.writeTo(file);
        AudioCacheMap read = new AudioCacheMap(null);
        read.readFrom(new ByteArrayInputStream(file.toByteArray()));

        assertEquals(first, read.getFilePath("http://one/song.mp3"));
        assertTrue(read.isCached("http://one/song.mp3"));
        assertEquals(second, read.getFilePath("http://two/song.mp3"));
        assertFalse(read.isCached("http://two/song.mp3"));
    }
}
