/*
 * Tests how AudioCacheService loads, saves, queues and merges its cache files, with each file held
 * in the app's files folder. Cache files are seeded with AudioCacheServiceTest.writeCacheFile and
 * checked with readCacheFile. Every test waits on host.settle before it makes assertions about
 * broadcasts, the bound AudioCacheApi or the files on disk.
 */
package com.id.gururandhawa.madeinindia;

import static com.id.gururandhawa.madeinindia.AndroidHost.EXTRA;
import static com.id.gururandhawa.madeinindia.AndroidHost.cacheIntent;
import static com.id.gururandhawa.madeinindia.AudioCacheServiceTest.readCacheFile;
import static com.id.gururandhawa.madeinindia.AudioCacheServiceTest.writeCacheFile;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CacheFilesTest
{
    private final AndroidHost host = new AndroidHost(null);

    @After
    public void close()
    {
        host.close();
    }

    /**
     * Sends LOAD_CACHE for the named file and waits for the load, and any broadcast it sends, to
     * complete.
     */
    private void load(String name)
    {
        host.start(cacheIntent("LOAD_CACHE").putExtra(EXTRA + "FILENAME", name));
        host.settle();
    }

    @Test
    public void loadedFileBecomesCurrent() throws Exception
    {
        writeCacheFile(host.app, "load-cache", "http://host/a.mp3", "/audio/a.mp3");
        load("load-cache");

        // A successful load broadcasts LOADED with the file name, and the binder then answers from
        // the loaded entries.
        assertTrue(host.events.contains("broadcast LOADED FILENAME=load-cache"));
        AudioCacheApi api = host.bind();
        assertTrue(api.isTracked("http://host/a.mp3"));
        assertTrue(api.isCached("http://host/a.mp3"));
    }

    @Test
    public void missingFileEndsInError()
    {
        load("missing-cache");

        // A file that does not exist ends in an ERROR broadcast instead of LOADED.
        assertTrue(host.events.contains("broadcast ERROR FILE="));
        assertFalse(host.events.contains("broadcast LOADED FILENAME=missing-cache"));
    }

    @Test
    public void saveWritesWhatLoadsBackAndOnlyIfChangedWaitsForAChange() throws Exception
    {
        // save-cache was never written, so this load fails, yet the name is still where the later
        // SAVE_CACHE writes.
        load("save-cache");
        host.bind().setCached("http://host/a.mp3", true);
        host.start(cacheIntent("SAVE_CACHE"));
        host.settle();

        File file = host.app.getFileStreamPath("save-cache");
        // The saved file is read back and must hold the entry set through the binder.
        assertTrue(readCacheFile(file).isCached("http://host/a.mp3"));
        assertTrue(host.events.contains("broadcast SAVED FILENAME=save-cache"));

        // Deleting the file and then saving with ONLY_IF_CHANGED, with nothing changed since the
        // last save, must not recreate it.
        assertTrue(file.delete());
        host.start(cacheIntent("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        host.settle();
        assertFalse(file.exists());
    }

    @Test
    public void loadAskedForDuringASaveRunsAfterIt() throws Exception
    {
        writeCacheFile(host.app, "queue-cache", "http://host/a.mp3", "/audio/a.mp3");
        load("queue-cache");
        host.events.clear();

        // Both starts are sent before settle, so the load is requested while the save is still
        // pending.
        host.start(cacheIntent("SAVE_CACHE"));
        host.start(cacheIntent("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "queue-cache"));
        host.settle();

        int saved = host.events.indexOf("broadcast SAVED FILENAME=queue-cache");
        int loaded = host.events.indexOf("broadcast LOADED FILENAME=queue-cache");
        int loaderStarted = host.events.indexOf("start AudioCacheLoader FILENAME=queue-cache");
        // Events must run in the order SAVED, then AudioCacheLoader start, then LOADED; indexOf
        // gives -1 for a missing event, and the first bound rules that out for SAVED. On failure
        // the message shows the full event list.
        assertTrue(host.events.toString(), 0 <= saved && saved < loaderStarted && loaderStarted < loaded);
    }

    @Test
    public void mergeMovesAnOldFileIntoTheCurrentOne() throws Exception
    {
        writeCacheFile(host.app, "merge-current", "http://host/a.mp3", "/audio/a.mp3");
        writeCacheFile(host.app, "merge-old", "http://host/b.mp3", "/audio/b.mp3");
        load("merge-current");

        // Starts the loader directly on a second file with MERGE_AND_DELETE while merge-current is
        // loaded.
        host.start(new Intent(host.app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "merge-old")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        host.settle();

        assertTrue(host.events.contains("broadcast LOADED FILENAME=merge-old"));
        AudioCacheApi api = host.bind();
        // Both URIs are cached afterwards, so the old entries were added to the current map
        // without replacing it.
        assertTrue(api.isCached("http://host/a.mp3"));
        assertTrue(api.isCached("http://host/b.mp3"));
        assertFalse(host.app.getFileStreamPath("merge-old").exists());
        // The merged file is deleted, and isNotFound then reports it as absent.
        assertTrue(AudioCacheService.isNotFound(host.app, "merge-old"));
    }
}
