/*
 * Saves one registered map to its file on the IntentService worker thread while running in the
 * foreground, then reports by local broadcast. It also builds the ongoing notification that the
 * updater reuses. The map is fetched by name when the intent is handled, so it is saved as it
 * stands at that moment.
 */
package com.id.gururandhawa.madeinindia;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME to that file in the app's files folder and broadcasts
 * SAVED, CANCELLED (no map registered) or ERROR, each with FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
    /**
     * This differs from AudioCacheUpdater's id 3, so the two services' foreground notifications
     * each have their own id.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    // started as foreground services, the saver and the updater show this while they work
    static Notification workNotification(Context context)
    {
        // No title or text is set, only the upload icon. setOngoing keeps the user from swiping it
        // away while the work runs.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // The service goes to the foreground before any lookup or file work starts.
        startForeground(NOTIFICATION_ID, workNotification(this));

        String fileName = intent.getStringExtra("com.id.gururandhawa.madeinindia.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);

        String result;
        if (map == null)
            result = "CANCELLED";
        else
            try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE))
            {
                map.writeTo(out);
                result = "SAVED";
            } catch (IOException e)
            {
                result = "ERROR";
            }

        Intent i = new Intent("com.id.gururandhawa.madeinindia.AudioCacheSaver.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.id.gururandhawa.madeinindia.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);

        // This is reached after each of the three results, and true removes the notification.
        stopForeground(true);
    }
}
