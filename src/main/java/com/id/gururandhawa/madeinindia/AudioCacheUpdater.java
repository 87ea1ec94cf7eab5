/*
 * Writes one finished download's path and cached flag into a named cache file on the IntentService
 * worker thread, in the foreground. It edits the map the service still holds under that name if
 * there is one; otherwise it uses a map read from the file, or a new empty map when no file
 * exists. Then it rewrites the whole file. The SAVED broadcast carries the autoplay extras on to
 * whatever plays the audio.
 */
package com.id.gururandhawa.madeinindia;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SET_DOWNLOADED: records a finished download in the cache file it was started under, when that is
 * no longer the service's current file, then broadcasts SAVED with KEY, PATH and the autoplay
 * extras, or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService
{
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Any other action returns before startForeground, so nothing is shown or broadcast for
        // it.
        if (!"com.id.gururandhawa.madeinindia.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;

        startForeground(NOTIFICATION_ID, AudioCacheSaver.workNotification(this));

        String fileName = intent.getStringExtra("com.id.gururandhawa.madeinindia.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.id.gururandhawa.madeinindia.extra.KEY");
        String path = intent.getStringExtra("com.id.gururandhawa.madeinindia.extra.PATH");

        Intent i;
        try
        {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null)
            {
                // not in memory: start from the file, if it has been saved yet
                map = new AudioCacheMap(null);
                File file = getFileStreamPath(fileName);
                // With no file yet, the map stays empty, and the written file then holds only this
                // key.
                if (file.exists())
                    try (InputStream in = new FileInputStream(file))
                    {
                        map.readFrom(in);
                    }
            }

            // On a registered map these setters may fire its status listener. A map built here has
            // no itemStatusListener, so it reports nothing.
            map.setPath(key, path);
            map.setCached(key, true);
            map.setItemStatus(key, CacheItem.Status.DOWNLOADED);

            // The whole map is written, so entries read from the old file are kept alongside the
            // new one.
            try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE))
            {
                map.writeTo(out);
            }

            // Only SAVED carries PATH and the autoplay extras; both results get KEY below.
            i = new Intent("com.id.gururandhawa.madeinindia.AudioCacheUpdater.broadcast.SAVED");
            i.putExtra("com.id.gururandhawa.madeinindia.extra.PATH", path);
            i.putExtra("com.id.gururandhawa.madeinindia.extra.AUTOPLAY",
                    intent.getBooleanExtra("com.id.gururandhawa.madeinindia.extra.AUTOPLAY", false));
            i.putExtra("com.id.gururandhawa.madeinindia.extra.AUTOPLAY_INTENT",
                    (PendingIntent) intent.getParcelableExtra("com.id.gururandhawa.madeinindia.extra.AUTOPLAY_INTENT"));
        } catch (IOException | JSONException e)
        {
            // This covers a failed read of the old file and a failed write alike. When the map is
            // the registered one, its entry was already updated before the write failed.
            i = new Intent("com.id.gururandhawa.madeinindia.AudioCacheUpdater.broadcast.ERROR");
        }
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.id.gururandhawa.madeinindia.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);

        stopForeground(true);
    }
}
