/*
 * Tests downloads through AudioCacheService against a local HttpServer that serves two songs, an
 * HTML page and 404s. Each test loads a cache file, sends DOWNLOAD intents with autoplay, waits on
 * settle, and then checks the stored bytes, the broadcasts, the item statuses, the autoplay
 * intents the host captured, and the cache file the service saved. The requests counter shows
 * whether the server was contacted at all.
 */
package com.id.gururandhawa.madeinindia;

import static com.id.gururandhawa.madeinindia.AndroidHost.EXTRA;
import static com.id.gururandhawa.madeinindia.AndroidHost.cacheIntent;
import static com.id.gururandhawa.madeinindia.AudioCacheServiceTest.readCacheFile;
import static com.id.gururandhawa.madeinindia.AudioCacheServiceTest.writeCacheFile;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest
{
    private final AndroidHost host = new AndroidHost(null);
    /**
     * songA is 70000 bytes all set to 7 and songB is a short text, so the two files differ in both
     * size and content.
     */
    private final byte[] songA = new byte[70000], songB = "a short song".getBytes(StandardCharsets.UTF_8);
    /**
     * Counts every request that reaches the server, 404s included.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    private String base;

    @Before
    public void serve() throws Exception
    {
        Arrays.fill(songA, (byte) 7);
        // Port 0 lets the system pick a free port; base is built afterwards from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            // Routes by path suffix: a.mp3 to songA, b.mp3 to songB, .html to a small page, and
            // anything else to null, which becomes a 404.
            byte[] body = path.endsWith("a.mp3") ? songA : path.endsWith("b.mp3") ? songB
                    : path.endsWith(".html") ? "<html></html>".getBytes(StandardCharsets.UTF_8) : null;
            // Only .html paths get a text/html type; all others, 404s included, claim audio/mpeg,
            // so the HTML test depends on the content type alone.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A length of -1 tells HttpExchange to send no body, which is how the 404 goes out.
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            // Closing the response body ends the exchange, and it must be closed even when nothing
            // is written.
            try (OutputStream out = exchange.getResponseBody())
            {
                if (body != null)
                    out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void close()
    {
        host.close();
        server.stop(0);
    }

    /**
     * Does not settle, so a test can queue downloads behind the load before any of them runs.
     */
    private void loadCache(String name)
    {
        host.start(cacheIntent("LOAD_CACHE").putExtra(EXTRA + "FILENAME", name));
    }

    private void download(String uri)
    {
        // Each download asks for autoplay with its own intent from the host, and host.autoplays
        // collects those intents when they fire.
        host.start(cacheIntent("DOWNLOAD")
                .putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", host.autoplayIntent(uri)));
    }

    @Test
    public void downloadsAreCachedPlayedAndSaved() throws Exception
    {
        // The load and both downloads are queued before a single settle, so they run in the order
        // they were sent.
        loadCache("download-cache");
        download(base + "a.mp3");
        download(base + "b.mp3");
        host.settle();

        AudioCacheApi api = host.bind();
        // The stored files must hold exactly the bytes the server sent.
        assertArrayEquals(songA, Files.readAllBytes(new File(api.getFilePath(base + "a.mp3")).toPath()));
        assertArrayEquals(songB, Files.readAllBytes(new File(api.getFilePath(base + "b.mp3")).toPath()));
        assertEquals(new HashSet<>(Arrays.asList(base + "a.mp3", base + "b.mp3")), new HashSet<>(host.received("DOWNLOADED")));
        assertTrue(api.isCached(base + "a.mp3") && api.isCached(base + "b.mp3"));
        assertEquals(2, host.autoplays.size());
        // No SAVE_CACHE is sent, so finding both entries in the file shows that the service saved
        // it on its own once the downloads ended.
        AudioCacheMap saved = readCacheFile(host.app.getFileStreamPath("download-cache"));
        assertTrue(saved.isCached(base + "a.mp3") && saved.isCached(base + "b.mp3"));
    }

    @Test
    public void cachedFileIsNotFetchedAgain() throws Exception
    {
        File song = new File(host.app.getFilesDir(), "a.mp3");
        // An existing file under a cached entry is what makes the later DOWNLOAD report
        // ALREADY_IN_CACHE.
        assertTrue(song.createNewFile());
        writeCacheFile(host.app, "cached-cache", base + "a.mp3", song.getPath());
        loadCache("cached-cache");
        host.settle();

        download(base + "a.mp3");
        host.settle();

        assertEquals(Collections.singletonList(base + "a.mp3"), host.received("ALREADY_IN_CACHE"));
        // A count of zero proves the cached URI never reached the server.
        assertEquals(0, requests.get());

        // neither that request nor one refused for want of storage keeps the download count up,
        // so the next download saves the file when it ends
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With external storage removed, the binder's download returns false.
        assertFalse(host.bind().download(base + "b.mp3"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        download(base + "b.mp3");
        host.settle();
        // Finding b.mp3 cached in the file proves that the save after the last download took
        // place.
        assertTrue(readCacheFile(host.app.getFileStreamPath("cached-cache")).isCached(base + "b.mp3"));
    }

    @Test
    public void htmlPageAndMissingFileEndInError()
    {
        loadCache("refused-cache");
        // The HTML page is refused by its content type, and gone.mp3 by its 404.
        download(base + "page.html");
        download(base + "gone.mp3");
        host.settle();

        AudioCacheApi api = host.bind();
        for (String uri : Arrays.asList(base + "page.html", base + "gone.mp3"))
        {
            // Each refused URI keeps a tracked item with ERROR status and a path where no file was
            // left.
            assertEquals(CacheItem.Status.ERROR, api.getCacheItem(uri).status);
            assertFalse(new File(api.getFilePath(uri)).exists());
        }
        // one for the missing cache file, one for each refused download
        assertEquals(3, host.received("ERROR").size());
    }

    @Test
    public void downloadEndingAfterASwitchIsRecordedInItsOwnFile() throws Exception
    {
        loadCache("first-cache");
        // The load of second-cache is sent while the b.mp3 download is still queued, so the
        // download ends after the switch.
        download(base + "b.mp3");
        loadCache("second-cache");
        host.settle();

        // The finished download is passed to AudioCacheUpdater as SET_DOWNLOADED instead of being
        // written to the now-current map.
        assertTrue(host.events.stream().anyMatch(event -> event.startsWith("start AudioCacheUpdater SET_DOWNLOADED")));
        assertEquals(Collections.singletonList(base + "b.mp3"), host.received("DOWNLOADED"));
        AudioCacheMap first = readCacheFile(host.app.getFileStreamPath("first-cache"));
        // The entry lands in first-cache, the file that was current when the download started, and
        // its path holds songB.
        assertTrue(first.isCached(base + "b.mp3"));
        assertArrayEquals(songB, Files.readAllBytes(new File(first.getFilePath(base + "b.mp3")).toPath()));
        // Autoplay still fires exactly once, for that single download.
        assertEquals(1, host.autoplays.size());
    }
}
