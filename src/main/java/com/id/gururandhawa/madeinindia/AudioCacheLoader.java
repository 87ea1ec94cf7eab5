/*
 * Loads a saved cache file into a new AudioCacheMap on the IntentService worker thread and reports
 * the outcome by local broadcast. The map is handed to the service through registerMap only after
 * the whole file has parsed. MERGE_AND_DELETE is never acted on here: it is only carried through
 * to the broadcast, for whoever receives it.
 */
package com.id.gururandhawa.madeinindia;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file from the app's files folder into a new map, registers it under the file's
 * name and broadcasts LOADED, FILE_NOT_FOUND or ERROR, each with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra("com.id.gururandhawa.madeinindia.extra.FILENAME");
        boolean merge = intent.getBooleanExtra("com.id.gururandhawa.madeinindia.extra.MERGE_AND_DELETE", false);

        String result;
        // getFileStreamPath resolves the name inside the app's private files folder, the same
        // folder the saver writes to through openFileOutput.
        File file = getFileStreamPath(fileName);
        if (AudioCacheService.isNotFound(this, fileName) || !file.exists())
            result = "FILE_NOT_FOUND";
        else
            try (InputStream in = new FileInputStream(file))
            {
                // A new, unregistered map is filled, so a read that throws part way leaves no
                // partial map registered under the name.
                AudioCacheMap map = new AudioCacheMap(null);
                map.readFrom(in);
                AudioCacheService.registerMap(fileName, map);
                result = "LOADED";
            } catch (IOException | JSONException e)
            {
                result = "ERROR";
            }

        // The result becomes the action's last segment, e.g. a good read sends
        // ...AudioCacheLoader.broadcast.LOADED.
        Intent i = new Intent("com.id.gururandhawa.madeinindia.AudioCacheLoader.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.id.gururandhawa.madeinindia.extra.FILENAME", fileName);
        i.putExtra("com.id.gururandhawa.madeinindia.extra.MERGE_AND_DELETE", merge);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
