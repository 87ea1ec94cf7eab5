/*
 * A scripted run through the cache service's whole life, driven by system properties, that prints
 * each step, every recorded event and the final files folder. Each intent goes through host.start,
 * and the settle after it runs that intent and all the work it causes. The download intents and an
 * optional cache switch are started before one shared settle, so they meet while downloads are
 * pending. After that it binds to read state, deletes, saves, and lets AndroidHost.close destroy
 * the services.
 */
package com.id.gururandhawa.madeinindia;

import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric stands in for the device, AndroidHost for Android's part, and this class
 * for the app that drives the cache service.
 * mvn -q test -Dtest=AudioCacheExample -Dfiles=DIR -Dcache=NAME -Duris=URL,URL
 * [-Ddelete=URL,...] [-Dswitch=NAME] [-Dmerge=NAME]
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheExample
{
    @Test
    public void run() throws Exception
    {
        String cache = System.getProperty("cache", "");
        String[] uris = list("uris");
        // Given System.out, the host prints each event as it happens.
        try (AndroidHost host = new AndroidHost(System.out))
        {
            String files = System.getProperty("files", "");
            // listFiles gives null for a missing path or a non-directory, and then nothing is
            // copied.
            File[] given = files.isEmpty() ? null : new File(files).listFiles();
            if (given != null)
                for (File file : given)
                    if (file.isFile())
                        Files.copy(file.toPath(), new File(host.app.getFilesDir(), file.getName()).toPath());

            step("START");
            host.start(AndroidHost.cacheIntent("START"));
            host.settle();

            step("LOAD_CACHE " + cache);
            host.start(AndroidHost.cacheIntent("LOAD_CACHE").putExtra(AndroidHost.EXTRA + "FILENAME", cache));
            host.settle();

            String merge = System.getProperty("merge", "");
            if (!merge.isEmpty())
            {
                step("merge " + merge);
                // The loader is started directly with MERGE_AND_DELETE set. The loader only passes
                // the flag on in its broadcast, and the receiver of that broadcast decides what it
                // does.
                host.start(new Intent(host.app, AudioCacheLoader.class)
                        .putExtra(AndroidHost.EXTRA + "FILENAME", merge)
                        .putExtra(AndroidHost.EXTRA + "MERGE_AND_DELETE", true));
                host.settle();
            }

            step("DOWNLOAD " + String.join(" ", uris));
            // There is no settle between these, so every download is queued before any of them
            // runs.
            for (String uri : uris)
                host.start(AndroidHost.cacheIntent("DOWNLOAD")
                        .putExtra(AndroidHost.EXTRA + "FROM_URI", uri)
                        .putExtra(AndroidHost.EXTRA + "AUTOPLAY", true)
                        .putExtra(AndroidHost.EXTRA + "AUTOPLAY_INTENT", host.autoplayIntent(uri)));
            String switchTo = System.getProperty("switch", "");
            if (!switchTo.isEmpty())
            {
                step("LOAD_CACHE " + switchTo + " while downloading");
                // This is started before the settle, so the switch reaches the service right after
                // the download intents, before settle has waited for the downloads.
                host.start(AndroidHost.cacheIntent("LOAD_CACHE").putExtra(AndroidHost.EXTRA + "FILENAME", switchTo));
            }
            host.settle();

            step("bound API");
            AudioCacheApi api = host.bind();
            for (String uri : uris)
                System.out.println(uri + ": tracked=" + api.isTracked(uri) + " cached=" + api.isCached(uri)
                        + " path=" + api.getFilePath(uri) + " status=" + api.getCacheItem(uri).status);

            for (String uri : list("delete"))
            {
                step("DELETE " + uri);
                // Each delete is settled on its own, so its events are printed before the next
                // step.
                host.start(AndroidHost.cacheIntent("DELETE").putExtra(AndroidHost.EXTRA + "FROM_URI", uri));
                host.settle();
            }

            step("SAVE_CACHE");
            host.start(AndroidHost.cacheIntent("SAVE_CACHE"));
            host.settle();

            step("files folder");
            File[] saved = host.app.getFilesDir().listFiles();
            // Sorting by name keeps the printout order the same from run to run.
            Arrays.sort(saved);
            for (File file : saved)
                System.out.println("--- " + file.getName() + "\n"
                        + new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        }
    }

    private static String[] list(String property)
    {
        String value = System.getProperty(property, "");
        // "a,b" gives {"a","b"}, and an unset property gives no entries; the parts are not
        // trimmed.
        return value.isEmpty() ? new String[0] : value.split(",");
    }

    private static void step(String name)
    {
        System.out.println("== " + name);
    }
}
