/*
 * A holder for one static check: whether external storage, where AudioCacheMap's folder lies, is
 * mounted.
 */
package com.id.gururandhawa.madeinindia;

import android.os.Environment;

public final class StorageUtils
{
    private StorageUtils()
    {
    }

    // the cached audio lives on external storage, which must be mounted to read or write it
    public static boolean isStorageAvailable()
    {
        // Only the exact MEDIA_MOUNTED state passes, so a read-only mount counts as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
