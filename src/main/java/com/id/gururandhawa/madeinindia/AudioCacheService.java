/*
 * Runs an Android service that keeps an in-memory map from remote audio URIs to locally cached
 * files for one current cache file, and drives separate loader, saver, updater and downloader
 * services through intents. Their results come back as local broadcasts, which four inner
 * receivers handle: they update the map, the set of downloading URIs and the active-download
 * count, then re-broadcast AudioCache events to the rest of the app. A change timestamp and a save
 * timestamp decide whether a save is needed, and a load requested while a save is pending is
 * queued until that save ends. When the last active download finishes, the service saves if
 * anything changed and leaves the foreground.
 */
package com.id.gururandhawa.madeinindia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * Name of the cache file whose map is current. Download broadcasts tagged with this name count
     * as in scope. It stays empty until switchCurrent sets it, and while it is empty saveIfChanged
     * starts nothing, because startSaver rejects an empty name.
     */
    String currentFileName = "";
    /**
     * Set in onCreate. Every receiver registration and every outgoing AudioCache event goes
     * through it, so it must exist before any broadcast is sent.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Map for currentFileName. switchCurrent and a merge load replace it, and onDestroy sets it to
     * null. The public accessors below fall back to empty or false results while it is null.
     */
    AudioCacheMap cacheMap;

    // this listener receives notifications from currently active map
    private StatusListener statusListener;

    /**
     * lastChangeTime moves on every item status change and every completed load. lastSaveTime
     * moves only when a save is confirmed, and then to the time that save started, never to the
     * time it ended.
     */
    private long lastChangeTime, lastSaveTime;
    // when the pending save started
    private long saveStartTime;
    /**
     * Name of the file being saved, or empty. startSaver sets it; each saver result for that name
     * and onDestroy clear it. While it is non-empty, load queues instead of starting, and a second
     * save of the same name is skipped.
     */
    private String pendingSaveName;

    /**
     * Name of the file the loader is reading. load ignores a repeat request for this name, and
     * only load failures whose name matches it are reported.
     */
    private String loadingName;
    /**
     * Load deferred because a save was pending. Only one name is kept, so a later deferred request
     * replaces an earlier one.
     */
    private String queuedLoadName = "";

    // controls for current downloads in progress
    // keeps track of downloading URIs
    private Set<String> downloadingUris;
    // number of active downloads
    private int activeDownloads;

    // various receivers
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private NotificationManager notificationManager;
    /**
     * Built lazily and reused, so each progress update changes the same builder and reposts it.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Static table from cache file name to map, created on first registerMap. It is a static
     * field, so maps registered here stay reachable by name through switchCurrent and getCacheMap
     * after this service instance is gone, for as long as the process lives.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Handles results from the updater service, which this service starts to mark downloads that
     * belong to a cache file other than the current one. A result for a URI that is still in
     * downloadingUris removes it and gives back its slot in activeDownloads. Whichever result
     * brings the count to 0 saves if changed and leaves the foreground.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // On SAVED, the autoplay intent carried along with the download is fired first.
            // DOWNLOADED is then re-broadcast whether or not this service was tracking the URI.
            if("com.id.gururandhawa.madeinindia.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.id.gururandhawa.madeinindia.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0)
                    return;

                String toPath = intent.getStringExtra("com.id.gururandhawa.madeinindia.extra.PATH");

                boolean play = intent.getBooleanExtra("com.id.gururandhawa.madeinindia.extra.AUTOPLAY", false);
                if (play)
                {
                    PendingIntent pi = intent.getParcelableExtra("com.id.gururandhawa.madeinindia.extra.AUTOPLAY_INTENT");
                    if (pi != null)
                        try
                        {
                            // A cancelled pending intent is ignored, so bookkeeping below still
                            // runs.
                            pi.send();
                        } catch (PendingIntent.CanceledException e)
                        {
                        }
                }

                // Only a URI still in downloadingUris owns a slot in activeDownloads, so only then
                // is the count lowered; an untracked URI is just re-broadcast.
                if (isDownloading(fromUri))
                {
                    if (downloadingUris != null)
                    {
                        downloadingUris.remove(fromUri);
                        // The set is dropped to null when it empties; isDownloading and
                        // addDownloading both treat null as an empty set.
                        if (downloadingUris.isEmpty())
                            downloadingUris = null;
                    }

                    broadcastDownloaded(fromUri, toPath);


                    // The count is clamped at 0 so an extra result cannot leave it negative. For
                    // example, with 2 active downloads, the first result leaves 1 and changes
                    // nothing else; the second reaches 0, starts a save if anything changed, and
                    // removes the download notification.
                    if (--activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }

                else
                {
                    broadcastDownloaded(fromUri, toPath);
                }

            }
            else if("com.id.gururandhawa.madeinindia.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                // CANCELLED does the same bookkeeping as SAVED, but it sends no DOWNLOADED event
                // and fires no autoplay.
                String fromUri = intent.getStringExtra("com.id.gururandhawa.madeinindia.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0)
                    return;

                if (isDownloading(fromUri))
                {
                    if (downloadingUris != null)
                    {
                        downloadingUris.remove(fromUri);
                        if (downloadingUris.isEmpty())
                            downloadingUris = null;
                    }

                    if (--activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }

                }

            }
            else if("com.id.gururandhawa.madeinindia.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                // ERROR is handled like CANCELLED and reports nothing, so no AudioCache error
                // reaches listeners from here.
                String fromUri = intent.getStringExtra("com.id.gururandhawa.madeinindia.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0)
                    return;

                if (isDownloading(fromUri))
                {
                    if (downloadingUris != null)
                    {
                        downloadingUris.remove(fromUri);
                        if (downloadingUris.isEmpty())
                            downloadingUris = null;
                    }

                    if (--activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }

            }

        }
    }

    // watch completion of downloads within cache manager
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        /**
         * Every downloader broadcast carries the cache file name it was started with. A broadcast
         * for another file is still handled when the current map already tracks the URI; otherwise
         * DOWNLOADING, PROGRESS, CANCELLED and ERROR return early, and DOWNLOADED only hands the
         * URI to the updater.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            String downloadName = intent.getStringExtra("com.id.gururandhawa.madeinindia.extra.AUDIO_CACHE_FILENAME");
            // If a download was started while "a" was current and the service has since switched
            // to "b", its broadcasts carry "a", so currentScope is false.
            boolean currentScope = downloadName != null && downloadName.equals(currentFileName);

            boolean isDownloading = false;

            // currently active cache downloading
            if ("com.id.gururandhawa.madeinindia.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.id.gururandhawa.madeinindia.extra.FROM_URI");
                // A missing URI, or a URI that is out of scope and not in the map, is dropped
                // here.
                if (fromUri == null || fromUri.length() <= 0 || (!currentScope && !cacheMap.contains(fromUri)))
                    return;

                String toPath = intent.getStringExtra("com.id.gururandhawa.madeinindia.extra.TO_PATH");

                cacheMap.setItemStatus(fromUri, CacheItem.Status.DOWNLOADING);

                // startDownload has usually added the URI already; the set ignores duplicates, so
                // the count is not affected.
                addDownloading(fromUri);

                Intent i = new Intent();
                i.setAction("com.id.gururandhawa.madeinindia.AudioCache.broadcast.DOWNLOADING");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.id.gururandhawa.madeinindia.extra.FROM_URI", fromUri);
                i.putExtra("com.id.gururandhawa.madeinindia.extra.TO_PATH", toPath);
                broadcastManager.sendBroadcast(i);
            }

            // currently active cache downloaded
            if ("com.id.gururandhawa.madeinindia.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.id.gururandhawa.madeinindia.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0)
                    return;

                // In scope or tracked: the current map records the file as cached and DOWNLOADED,
                // autoplay fires, and DOWNLOADED is re-broadcast to the app.
                if(currentScope || cacheMap.contains(fromUri))
                {
                    String toPath = intent.getStringExtra("com.id.gururandhawa.madeinindia.extra.TO_PATH");

                    cacheMap.setCached(fromUri, true);
                    cacheMap.setItemStatus(fromUri, CacheItem.Status.DOWNLOADED);

                    if (intent != null)
                    {
                        boolean play = intent.getBooleanExtra("com.id.gururandhawa.madeinindia.extra.AUTOPLAY", false);
                        if (play)
                        {
                            PendingIntent pi = intent.getParcelableExtra("com.id.gururandhawa.madeinindia.extra.AUTOPLAY_INTENT");
                            if (pi != null)
                                try
                                {
                                    pi.send();
                                } catch (PendingIntent.CanceledException e)
                                {
                                }
                        }
                    }


                    // if we were downloading it, then we're responsible for the active download count
                    isDownloading = currentScope || isDownloading(fromUri);

                    // The URI leaves downloadingUris whether or not it counted, so a later updater
                    // result for it will not lower the count a second time.
                    if (downloadingUris != null)
                    {
                        downloadingUris.remove(fromUri);
                        if (downloadingUris.isEmpty())
                            downloadingUris = null;
                    }

                    broadcastDownloaded(fromUri, toPath);


                    // An in-scope download always gives back a slot, even when the URI was never
                    // added to downloadingUris.
                    if (isDownloading)
                    {
                        --activeDownloads;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // not the current cache: let the updater mark it downloaded in its own cache file
                if(!currentScope)
                {
                    // Only when the file name, URI and path are all non-empty. When the current
                    // map does not track the URI, its entry in downloadingUris is left in place,
                    // so the updater's SAVED, CANCELLED or ERROR result is what lowers
                    // activeDownloads.
                    String toPath = intent.getStringExtra("com.id.gururandhawa.madeinindia.extra.TO_PATH");
                    if (downloadName != null && !downloadName.isEmpty())
                        if (fromUri != null && !fromUri.isEmpty())
                            if (toPath != null && !toPath.isEmpty())
                            {

                                Intent updaterIntent = new Intent(SET_DOWNLOADED, null, getApplicationContext(), AudioCacheUpdater.class);
                                // The incoming extras, including AUTOPLAY and its pending intent,
                                // are copied first; the file name, key and path are then set under
                                // the names the updater receiver reads back.
                                if(intent != null)
                                    updaterIntent.putExtras(intent.getExtras());
                                updaterIntent.putExtra("com.id.gururandhawa.madeinindia.extra.AUDIO_CACHE_FILENAME", downloadName);
                                updaterIntent.putExtra("com.id.gururandhawa.madeinindia.extra.KEY", fromUri);
                                updaterIntent.putExtra("com.id.gururandhawa.madeinindia.extra.PATH", toPath);

                                // ContextCompat uses startForegroundService on API 26 and above
                                // and plain startService below.
                                ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                            }
                }
            }
            // currently active cache progress
            else if ("com.id.gururandhawa.madeinindia.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                // Progress only updates the notification; the map and the download bookkeeping are
                // not touched.
                String fromUri = intent.getStringExtra("com.id.gururandhawa.madeinindia.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || (!currentScope && !cacheMap.contains(fromUri)))
                    return;

                long partialBytes = intent.getLongExtra("com.id.gururandhawa.madeinindia.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("com.id.gururandhawa.madeinindia.extra.TOTAL_BYTES", 0);
                String fileName = intent.getStringExtra("com.id.gururandhawa.madeinindia.extra.TO_PATH");

                // Strips the directory from TO_PATH for the notification text, trying '/' and then
                // '\\'. For example, "/data/x/song.mp3" gives "song.mp3", a name with no separator
                // is kept whole, and a null path gives empty text.
                int idx = fileName != null ? fileName.lastIndexOf('/') : -1;
                if (idx < 0)
                    idx = fileName != null ? fileName.lastIndexOf('\\') : -1;
                if (idx >= 0)
                    fileName = fileName.substring(idx + 1);
                else if (fileName == null)
                    fileName = "";

                // The byte counts are cast to int for setProgress. The notification is reposted
                // under the id that startForeground used, so it replaces the foreground
                // notification.
                Notification notif = getNotificationBuilder().setContentText(fileName).setProgress((int) totalBytes, (int) partialBytes, false).build();
                notificationManager.notify(R.id.audio_download_notification, notif);

            }
            // stopped by user
            else if ("com.id.gururandhawa.madeinindia.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                // The status is set to CANCELLED before the ownership check. An in-scope broadcast
                // always gives back a slot, even for a URI that is not in downloadingUris.
                String fromUri = intent.getStringExtra("com.id.gururandhawa.madeinindia.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || (!currentScope && !cacheMap.contains(fromUri)))
                    return;

                cacheMap.setItemStatus(fromUri, CacheItem.Status.CANCELLED);

                if(currentScope || isDownloading(fromUri))
                {
                    if (downloadingUris != null)
                    {
                        downloadingUris.remove(fromUri);
                        if (downloadingUris.isEmpty())
                            downloadingUris = null;
                    }

                    if (--activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }

            }
            // task error
            else if ("com.id.gururandhawa.madeinindia.FileDownloader.broadcast.ERROR".equals(action))
            {
                // The status is set to ERROR before the ownership check. The error event carries
                // the downloader's message when there is one; otherwise it is a bare error with an
                // empty FILE extra.
                String fromUri = intent.getStringExtra("com.id.gururandhawa.madeinindia.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || (!currentScope && !cacheMap.contains(fromUri)))
                    return;

                cacheMap.setItemStatus(fromUri, CacheItem.Status.ERROR);
                String msg = intent.getStringExtra("com.id.gururandhawa.madeinindia.extra.ERROR_MESSAGE");

                if(msg != null && msg.length() > 0)
                    broadcastErrorMessage(fromUri, msg);
                else
                    broadcastError();

                if(currentScope || isDownloading(fromUri))
                {
                    if (downloadingUris != null)
                    {
                        downloadingUris.remove(fromUri);
                        if (downloadingUris.isEmpty())
                            downloadingUris = null;
                    }

                    if (--activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }

            }

        }
    }

    /**
     * Only results whose name equals pendingSaveName count, so a result for any other save is
     * ignored. Each of the three outcomes clears pendingSaveName and then starts the load queued
     * behind the save, if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.id.gururandhawa.madeinindia.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String fileName = intent.getStringExtra("com.id.gururandhawa.madeinindia.extra.FILENAME");
                // this is only a concern if we were actually saving it
                if(fileName != null && fileName.equals(pendingSaveName))
                {
                    // Only a confirmed save advances lastSaveTime, to the time it started, so
                    // changes made while it ran still count as unsaved. Cancel and error leave it
                    // alone, so hasChangedSinceSave stays true and the next saveIfChanged retries.
                    lastSaveTime = saveStartTime;

                    Intent i = new Intent();
                    i.setAction("com.id.gururandhawa.madeinindia.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.id.gururandhawa.madeinindia.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(i);

                    // This must be cleared before load runs; otherwise load would see a pending
                    // save and queue the same name again.
                    pendingSaveName = "";

                    if(queuedLoadName != null && queuedLoadName.length() > 0)
                    {
                        // load clears queuedLoadName when it starts that name. The reset after it
                        // is still needed when load skips because the name is already loading.
                        load(queuedLoadName);
                        queuedLoadName = "";
                    }

                }
            }
            else if("com.id.gururandhawa.madeinindia.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.id.gururandhawa.madeinindia.extra.FILENAME");
                if(fileName != null && fileName.equals(pendingSaveName))
                {
                    // A cancelled save is reported with its file name; the timestamps are left as
                    // they were.
                    broadcastCancelled(fileName);
                    pendingSaveName = "";

                    if(queuedLoadName != null && queuedLoadName.length() > 0)
                    {
                        load(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            }
            else if("com.id.gururandhawa.madeinindia.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.id.gururandhawa.madeinindia.extra.FILENAME");
                if(fileName != null && fileName.equals(pendingSaveName))
                {
                    // A failed save is reported as a bare error with no file name.
                    broadcastError();
                    pendingSaveName = "";

                    if(queuedLoadName != null && queuedLoadName.length() > 0)
                    {
                        load(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. A LOADED with MERGE_AND_DELETE set folds the loaded map into the
     * current file and deletes the loaded file. A plain LOADED counts only for the current file.
     * Cancel and error reports are sent only when the name matches loadingName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.id.gururandhawa.madeinindia.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.id.gururandhawa.madeinindia.extra.FILENAME");
                if(fileName == null || fileName.length() <= 0)
                    return;

                // Merge flow: the map registered under fileName takes in the current map's items,
                // becomes current, and is registered under currentFileName, so its data now
                // belongs to the current file.
                boolean merge = intent.getBooleanExtra("com.id.gururandhawa.madeinindia.extra.MERGE_AND_DELETE", false);
                if(merge)
                {
                    boolean doneLoading = false;

                    // A file that is already current is never merged into itself.
                    if(fileName != null && fileName.length() > 0)
                        if(!fileName.equals(currentFileName))
                        {
                            // getCacheMap reads the static table. If nothing is registered under
                            // fileName, nothing changes and no LOADED is sent.
                            AudioCacheMap newMap = getCacheMap(fileName);
                            if(newMap != null)
                            {
                                doneLoading = true;

                                // The listeners move to the new map so its status changes and
                                // delete results reach this service.
                                newMap.deleteListener = mapDeleteListener;
                                newMap.itemStatusListener = itemStatusListener;
                                // update with current map stuff
                                if (newMap != cacheMap && cacheMap != null)
                                    newMap.mergeFrom(cacheMap);
                                cacheMap = newMap;
                                // save similar to switching cache
                                registerMap(currentFileName, cacheMap);

                                // remove local - delete asynchronously
                                File file = getFileStreamPath(fileName);

                                final String fullPath = file.getAbsolutePath();
                                if (file.exists())
                                {
                                    // delete to free up space after transfer
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
                                    {
                                        @Override
                                        public void onResult(boolean success)
                                        {
                                            // result is not used
                                        }
                                    }).execute(fullPath);
                                }

                                markNotFound(AudioCacheService.this, fileName);

                                // clean static list too
                                if (fileName != null && fileName.length() > 0 && cacheMaps != null)
                                    cacheMaps.remove(fileName);
                            }
                        }

                    // Moving lastChangeTime makes hasChangedSinceSave true, so the next
                    // saveIfChanged writes the merged data under currentFileName.
                    if(doneLoading)
                    {
                        // data was changed
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                    }
                }
                else if(fileName.equals(currentFileName))
                {
                    // When the map registered under the current name differs from the placeholder
                    // that switchCurrent installed, items added to the placeholder in the meantime
                    // are merged into it before it becomes current. A plain LOADED for any other
                    // file is ignored.
                    switchCurrent(fileName, true);

                    if (fileName.equals(queuedLoadName))
                        queuedLoadName = "";

                    // mark as changed
                    lastChangeTime = System.currentTimeMillis();

                    broadcastLoaded(fileName);
                    // A successful load clears loadingName only here, so a later load of the same
                    // name can start again.
                    loadingName = "";
                }
            }
            else if("com.id.gururandhawa.madeinindia.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.id.gururandhawa.madeinindia.extra.FILENAME");
                if(fileName != null && fileName.equals(loadingName))
                {
                    broadcastCancelled(fileName);
                    loadingName = "";
                }
            }
            else if("com.id.gururandhawa.madeinindia.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String fileName = intent.getStringExtra("com.id.gururandhawa.madeinindia.extra.FILENAME");

                // For a merge source, a missing file is only marked not found and nothing is
                // reported.
                boolean merge = intent.getBooleanExtra("com.id.gururandhawa.madeinindia.extra.MERGE_AND_DELETE", false);
                if(merge)
                {
                    markNotFound(AudioCacheService.this, fileName);
                    return;
                }

                if (fileName != null && fileName.equals(loadingName))
                {
                    broadcastError();
                    loadingName = "";
                }
            }
            else if("com.id.gururandhawa.madeinindia.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.id.gururandhawa.madeinindia.extra.FILENAME");

                // Merge failures are dropped silently; the current map is left unchanged.
                boolean merge = intent.getBooleanExtra("com.id.gururandhawa.madeinindia.extra.MERGE_AND_DELETE", false);
                if(merge)
                    return;

                if(fileName != null && fileName.equals(loadingName))
                {
                    broadcastError();
                    loadingName = "";
                }
            }
        }
    }

    /**
     * Attached to every map that becomes current. It turns the map's delete results into DELETED
     * events or into error events that carry the localized message.
     */
    private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public void onDeleteResult(String fromUri, String path, boolean success)
        {
            if (success)
                broadcastDeleted(fromUri, path);
            else
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Attached to each map that becomes current. Each status change is sent as STATUS_CHANGE with
     * the status name and the URI, then passed to statusListener when one is set.
     */
    private StatusListener itemStatusListener = new StatusListener()
    {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.Status status)
        {
            // each change in item updates the state, separately to updating the file
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

            Intent i = new Intent();
            i.setAction("com.id.gururandhawa.madeinindia.AudioCache.broadcast.STATUS_CHANGE");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.id.gururandhawa.madeinindia.extra.STATUS", status.name());
            i.putExtra("com.id.gururandhawa.madeinindia.extra.FILE", fromUri);
            broadcastManager.sendBroadcast(i);

            if(statusListener != null)
                statusListener.onStatusChanged(fromUri, status);
        }
    };

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new ServiceBinder over this service, which clients reach through
        // AudioCacheApi.
        return new ServiceBinder<AudioCacheApi>(this);
    }

    /**
     * Stores map under fileName, or removes the entry when map is null. A null or empty name is
     * ignored, and the table is created on the first call.
     */
    public static void registerMap(String fileName, AudioCacheMap map)
    {
        if(fileName != null && fileName.length() > 0)
        {
            if(cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if(cacheMaps != null)
            {
                if(map != null)
                    cacheMaps.put(fileName, map);
                else
                    cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when the name
     * has no entry.
     */
    public static AudioCacheMap getCacheMap(String fileName)
    {
        AudioCacheMap map = null;
        if(fileName != null && fileName.length() > 0 && cacheMaps != null)
            map = cacheMaps.get(fileName);
        return map;
    }

    /**
     * Reads the flag "notfound_" plus the name from the private preferences file
     * "AudioCacheService", defaulting to false. markNotFound sets it, and nothing in this class
     * clears it.
     */
    static boolean isNotFound(Context context, String fileName)
    {
        boolean ret = false;
        if(fileName.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null)
                ret = prefs.getBoolean("notfound_" + fileName, false);
        }
        return ret;
    }

    /**
     * apply() writes the flag asynchronously; the in-memory preferences see it at once.
     */
    private static void markNotFound(Context context, String fileName)
    {
        if(fileName != null && fileName.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null)
                {
                    ed.putBoolean("notfound_" + fileName, true);
                    ed.apply();
                }
            }

        }
    }

    /**
     * For example, a change at 1000 and a confirmed save that started at 900 leave 1000 > 900, so
     * the map still counts as changed. A change at 800 would not.
     */
    private boolean hasChangedSinceSave()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Always targets currentFileName and the current map. It runs when the active-download count
     * reaches 0 and in onDestroy.
     */
    private void saveIfChanged()
    {
        if (hasChangedSinceSave())
        {
            startSaver(currentFileName, cacheMap);
        }
    }

    // starts the saver unless a save of the same file is already pending
    private void startSaver(final String fileName, final AudioCacheMap map)
    {
        // Skipped for an empty name, a missing map, or a save of the same name that is already
        // pending. The map is registered under fileName first, so getCacheMap(fileName) returns
        // it. saveStartTime is taken before the saver starts, so changes made during the save stay
        // newer than it.
        if(fileName != null && fileName.length() > 0 && map != null && !fileName.equals(pendingSaveName))
        {
            Intent i = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            AudioCacheService.registerMap(fileName, map);
            i.putExtra("com.id.gururandhawa.madeinindia.extra.FILENAME", fileName);
            pendingSaveName = fileName;
            saveStartTime = System.currentTimeMillis();

            ContextCompat.startForegroundService(this, i);
        }
    }

    /**
     * Built once on the "audio_cache" channel that onCreate creates on API 26 and above. Callers
     * change its content text and progress in place, which is why startDownload resets the text to
     * empty.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if(notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Creates the set on demand, since it is set to null whenever it empties.
     */
    private void addDownloading(String fromUri)
    {
        if (downloadingUris == null)
            downloadingUris = new ArraySet<>();
        downloadingUris.add(fromUri);
    }

    /**
     * Creates the notification channel, prepares a map with the status listener attached, and
     * registers the four receivers on the local broadcast manager. Each registration is guarded by
     * a null check, so a receiver is registered only once per instance.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(AudioCacheService.this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // AudioCacheMap.emptyMap is replaced with a fresh map, so the listener below is not set on
        // that static instance. The fresh map is not registered in cacheMaps until a file is
        // switched to or saved.
        if(cacheMap == null || cacheMap == AudioCacheMap.emptyMap)
            cacheMap = new AudioCacheMap(mapDeleteListener);

        cacheMap.itemStatusListener = itemStatusListener;

        if (downloaderReceiver == null)
        {
            IntentFilter downloaderFilter = new IntentFilter("com.id.gururandhawa.madeinindia.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.id.gururandhawa.madeinindia.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.id.gururandhawa.madeinindia.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.id.gururandhawa.madeinindia.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.id.gururandhawa.madeinindia.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }

        if (saverReceiver == null)
        {
            IntentFilter saverFilter = new IntentFilter("com.id.gururandhawa.madeinindia.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.id.gururandhawa.madeinindia.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.id.gururandhawa.madeinindia.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
                broadcastManager.registerReceiver(saverReceiver, saverFilter);

            // pendingSaveName has no initial value and load calls its length(), so it must be set
            // here before any command arrives.
            pendingSaveName = "";
        }

        if (loaderReceiver == null)
        {
            IntentFilter loaderFilter = new IntentFilter("com.id.gururandhawa.madeinindia.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.id.gururandhawa.madeinindia.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.id.gururandhawa.madeinindia.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.id.gururandhawa.madeinindia.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);

            // loadingName is reset whenever the loader receiver is registered.
            loadingName = "";
        }

        if (updaterReceiver == null)
        {
            IntentFilter updaterFilter = new IntentFilter("com.id.gururandhawa.madeinindia.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.id.gururandhawa.madeinindia.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.id.gururandhawa.madeinindia.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    /**
     * The receivers are unregistered first, so no late result changes state during teardown. When
     * saveIfChanged starts a save here, startSaver has just registered the map, so it stays
     * reachable by name after cacheMap is cleared below.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveName = "";
        }

        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingName = "";
        }

        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cacheMap != null)
        {
            // Detaching the listeners stops a map that is still registered from calling back into
            // this service after it is destroyed.
            cacheMap.itemStatusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks Android to call onRebind when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    /**
     * Dispatches on the intent action. START, SET_ITEM and unknown actions do nothing.
     * START_NOT_STICKY means the system does not recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if(action.equals("com.id.gururandhawa.madeinindia.AudioCache.action.START"))
        {
            // nothing to do, the service only has to be running
        }
        else if("com.id.gururandhawa.madeinindia.AudioCache.action.SAVE_CACHE".equals(action))
        {
            String fileName = intent.getStringExtra("com.id.gururandhawa.madeinindia.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file, when there is one.
            if((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;
            boolean onlyIfChanged = intent.getBooleanExtra("com.id.gururandhawa.madeinindia.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED, a save is started only when hasChangedSinceSave is true;
            // without it, the save always starts.
            if(!onlyIfChanged || hasChangedSinceSave())
            {
                save(fileName);
            }
        }
        else if("com.id.gururandhawa.madeinindia.AudioCache.action.LOAD_CACHE".equals(action))
        {
            String fileName = intent.getStringExtra("com.id.gururandhawa.madeinindia.extra.FILENAME");
            if((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;
            // Another file becomes current at once. switchCurrent starts its load when no map is
            // registered for it; otherwise the load below reads it again.
            if(fileName != null && !fileName.equals(currentFileName))
                switchCurrent(fileName, false);
            load(fileName);
        }
        else if("com.id.gururandhawa.madeinindia.AudioCache.action.SET_ITEM".equals(action))
        {
            // not handled
        }
        else if("com.id.gururandhawa.madeinindia.AudioCache.action.DOWNLOAD".equals(action))
        {
            // The download takes the URI, overwrite flag, autoplay flag and pending intent from
            // the extras, and is started against the current map.
            String fromUri = intent.getStringExtra("com.id.gururandhawa.madeinindia.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.id.gururandhawa.madeinindia.extra.OVERWRITE", false);
            boolean play = intent.getBooleanExtra("com.id.gururandhawa.madeinindia.extra.AUTOPLAY", false);
            PendingIntent pi = intent.getParcelableExtra("com.id.gururandhawa.madeinindia.extra.AUTOPLAY_INTENT");

            startDownload(fromUri, overwrite,play,pi);
        }
        else if("com.id.gururandhawa.madeinindia.AudioCache.action.DELETE".equals(action))
        {
            String fromUri = intent.getStringExtra("com.id.gururandhawa.madeinindia.extra.FROM_URI");
            delete(fromUri);
        }


        // don't restart service if system kills it
        return Service.START_NOT_STICKY;
    }

    /**
     * Does nothing for a null or empty name, or for the name that is already loading. loadingName
     * is set before the loader starts, so a result for this name is matched.
     */
    final void load(String fileName)
    {
        if(fileName != null && fileName.length() > 0 && !fileName.equals(loadingName))
        {
            // While a save is pending the load waits. The saver receiver starts it once the save
            // ends.
            if(pendingSaveName.length() > 0)
            {
                queuedLoadName = fileName;
                return;
            }

            Intent i = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            i.putExtra("com.id.gururandhawa.madeinindia.extra.FILENAME", fileName);
            loadingName = fileName;
            startService(i);

            // Starting the queued name removes it from the queue, so the saver receiver does not
            // start it a second time.
            if (fileName.equals(queuedLoadName))
                queuedLoadName = "";
        }
    }

    /**
     * Saves the current map under fileName, which may differ from currentFileName.
     */
    final void save(String fileName)
    {
        startSaver(fileName, cacheMap);
    }

    /**
     * No overwrite, no autoplay and no pending intent.
     */
    @Override
    public final boolean download(String fromUri)
    {
        return startDownload(fromUri, false, false, null);
    }

    // start the download service in the foreground with a progress notification
    public final boolean startDownload(String fromUri, boolean overwrite, boolean play, PendingIntent pi)
    {
        // A URI that is already downloading returns true before the count or the notification
        // changes.
        if(isDownloading(fromUri))
            return true;

        Notification downloadNotif = getNotificationBuilder().setContentText("").build();
        // The count goes up before the cache and storage checks, which lower it again when no
        // download starts. Otherwise the DOWNLOADED, CANCELLED and ERROR handlers lower it, and
        // whichever brings it to 0 saves and leaves the foreground.
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, downloadNotif);

        // Returns false when there is no map, no URI or no storage.
        if(cacheMap != null && fromUri != null && fromUri.length() > 0)
        {
            // see if we have already cached it
            if(!overwrite)
                if (cacheMap.isCached(fromUri))
                {
                    // If the map says cached but the file is missing, this falls through and
                    // downloads it again.
                    String filePath = cacheMap.getFilePath(fromUri);
                    File f = new File(filePath);
                    if(f.exists())
                    {
                        cacheMap.setItemStatus(fromUri, CacheItem.Status.READY);

                        Intent i = new Intent();
                        i.setAction("com.id.gururandhawa.madeinindia.AudioCache.broadcast.ALREADY_IN_CACHE");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.id.gururandhawa.madeinindia.extra.FROM_URI", fromUri);
                        i.putExtra("com.id.gururandhawa.madeinindia.extra.TO_PATH", filePath);
                        broadcastManager.sendBroadcast(i);

                        // Nothing was downloaded, so the count is lowered and the foreground is
                        // left without saving.
                        if (--activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            stopForeground(true);
                        }
                        return true;
                    }
                }

            // Without storage this falls through to the failure path below.
            if(StorageUtils.isStorageAvailable())
            {
                cacheMap.setItemStatus(fromUri, CacheItem.Status.QUEUED);

                // mkdirs here
                File dir = new File(cacheMap.getDirectory());
                // The result of mkdirs is not checked; an existing directory is left as it is.
                dir.mkdirs();

                // generate the local path
                String toPath = cacheMap.generatePath(fromUri);

                // register the local path
                cacheMap.setPath(fromUri, toPath);

                // download
                Intent i = new Intent(AudioCacheService.this, FileDownloader.class);
                i.putExtra("com.id.gururandhawa.madeinindia.extra.FROM_URI", fromUri);
                i.putExtra("com.id.gururandhawa.madeinindia.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                i.putExtra("com.id.gururandhawa.madeinindia.extra.ACCEPT_HEADER", "audio/*"); // accept audio

                i.putExtra("com.id.gururandhawa.madeinindia.extra.AUTOPLAY", play);
                // The download is tagged with the cache file that was current when it started;
                // FileDownloaderReceiver compares this tag with currentFileName to decide scope.
                i.putExtra("com.id.gururandhawa.madeinindia.extra.AUDIO_CACHE_FILENAME", currentFileName);

                i.putExtra("com.id.gururandhawa.madeinindia.extra.TIMESTAMP", System.currentTimeMillis());
                if(pi != null)
                    i.putExtra("com.id.gururandhawa.madeinindia.extra.AUTOPLAY_INTENT", pi);
                i.putExtra("com.id.gururandhawa.madeinindia.extra.OVERWRITE", false);

                // text/html is listed as an unacceptable MIME type for the downloader.
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                i.putStringArrayListExtra("com.id.gururandhawa.madeinindia.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                startService(i);
                // The URI is added after startService, but the downloader's broadcasts can only
                // arrive once this call has returned.
                addDownloading(fromUri);

                return true;
            }
        }

        // The failure path lowers the count that was raised above and leaves the foreground when
        // it reaches 0.
        if (--activeDownloads <= 0)
        {
            activeDownloads = 0;
            stopForeground(true);
        }
        return false;
    }

    @Override
    public final boolean delete(final String fromUri)
    {
        // Returns false without a map, URI or storage, or when the URI is not marked cached.
        // Otherwise it returns true, even though the file is deleted later in the background.
        if(cacheMap == null || fromUri == null || fromUri.length() <= 0)
            return false;

        if(!StorageUtils.isStorageAvailable() || !cacheMap.isCached(fromUri))
            return false;


        final String filePath = cacheMap.getFilePath(fromUri);
        // A cached item with no recorded path counts as deleted, and the map is left unchanged.
        if(filePath == null || filePath.length() <= 0) {
            return true;
        }


        final File file = new File(filePath);
        // A file that is already gone is marked uncached and READY at once; no DELETED event is
        // sent.
        if(!file.exists())
        {
            cacheMap.setCached(fromUri, false);
            cacheMap.setItemStatus(fromUri, CacheItem.Status.READY);
            return true;
        }

        // The result goes to the map that held the URI, even if the service has switched files or
        // been destroyed since.
        final AudioCacheMap map = cacheMap;
        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
        {
            @Override
            public void onResult(boolean success)
            {
                if (success)
                {
                    map.setCached(fromUri, false);
                    map.setItemStatus(fromUri, CacheItem.Status.READY);
                    broadcastDeleted(fromUri, filePath);
                }
                else
                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));

            }
        }).execute(filePath);

        return true;
    }

    /**
     * If no map is registered under fileName, a fresh map with this service's listeners becomes
     * current, is registered, and is filled by load; the previous map is not merged into it.
     * Otherwise the registered map is adopted and, when merge is true, takes in the previous map's
     * items. currentFileName is set last in both cases.
     */
    final void switchCurrent(String fileName, boolean merge)
    {
        AudioCacheMap newMap = getCacheMap(fileName);
        if(newMap == null)
        {
            cacheMap = new AudioCacheMap(mapDeleteListener);
            cacheMap.itemStatusListener = itemStatusListener;
            // not yet loaded: register an empty map and load it
            AudioCacheService.registerMap(fileName, cacheMap);

            load(fileName);
        }
        else
        {
            newMap.deleteListener = mapDeleteListener;
            newMap.itemStatusListener = itemStatusListener;

            if (merge && cacheMap != null && newMap != cacheMap)
                newMap.mergeFrom(cacheMap);
            cacheMap = newMap;
        }
        currentFileName = fileName;
    }

    // return item info, or an empty item without a map
    @Override
    public final CacheItem getCacheItem(String uri)
    {
        // Returns the item from the current map, or CacheItem.empty() when there is no map.
        return cacheMap != null ? cacheMap.getItem(uri) : CacheItem.empty();
    }

    @Override
    public final boolean isTracked(String uri)
    {
        // False when there is no map.
        return cacheMap != null && cacheMap.contains(uri);
    }

    @Override
    public final String getFilePath(String uri)
    {
        // An empty string when there is no map.
        return cacheMap != null ? cacheMap.getFilePath(uri) : "";
    }

    @Override
    public final boolean isCached(String uri)
    {
        // False when there is no map.
        return cacheMap != null ? cacheMap.isCached(uri) : false;
    }

    final boolean isDownloading(String uri)
    {
        // False for a null URI or while the set is null.
        return downloadingUris != null && uri != null ? downloadingUris.contains(uri) : false;
    }

    @Override
    public final void setCached(String uri, boolean flag)
    {
        if(cacheMap != null)
            cacheMap.setCached(uri, flag);
    }

    @Override
    public final void setProgress(String uri, int progress)
    {
        if(cacheMap != null)
            cacheMap.setProgress(uri, progress);
    }

    @Override
    public final void setItemStatus(String uri, CacheItem.Status status)
    {
        if(cacheMap != null)
            cacheMap.setItemStatus(uri, status);
    }

    final void broadcastLoaded(String fileName)
    {
        Intent i = new Intent();
        i.setAction("com.id.gururandhawa.madeinindia.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.id.gururandhawa.madeinindia.extra.FILENAME", fileName);

        broadcastManager.sendBroadcast(i);
    }

    /**
     * Action for the updater service, which FileDownloaderReceiver starts for downloads outside
     * the current file.
     */
    private static final String SET_DOWNLOADED = "com.id.gururandhawa.madeinindia.AudioCacheUpdater.action.SET_DOWNLOADED";

    /**
     * Tells the app that fromUri is now stored at toPath.
     */
    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent i = new Intent();
        i.setAction("com.id.gururandhawa.madeinindia.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.id.gururandhawa.madeinindia.extra.FROM_URI", fromUri);
        i.putExtra("com.id.gururandhawa.madeinindia.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(i);
    }

    /**
     * Sends the deleted file's path under the TO_PATH extra, the same key that download events
     * use.
     */
    final void broadcastDeleted(String fromUri, String filePath)
    {
        Intent i = new Intent();
        i.setAction("com.id.gururandhawa.madeinindia.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.id.gururandhawa.madeinindia.extra.FROM_URI", fromUri);
        i.putExtra("com.id.gururandhawa.madeinindia.extra.TO_PATH", filePath);

        broadcastManager.sendBroadcast(i);
    }

    final void broadcastCancelled(String fileName)
    {
        Intent i = new Intent();
        i.setAction("com.id.gururandhawa.madeinindia.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.id.gururandhawa.madeinindia.extra.FILENAME", fileName);

        broadcastManager.sendBroadcast(i);
    }

    /**
     * FILE is sent as an empty string, so a receiver reading it gets "" rather than null.
     */
    final void broadcastError()
    {
        Intent i = new Intent();
        i.setAction("com.id.gururandhawa.madeinindia.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.id.gururandhawa.madeinindia.extra.FILE", "");
        broadcastManager.sendBroadcast(i);
    }

    /**
     * The first argument goes into FILE; the callers here pass a URI.
     */
    final void broadcastErrorMessage(String fileName, String msg)
    {
        Intent i = new Intent();
        i.setAction("com.id.gururandhawa.madeinindia.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.id.gururandhawa.madeinindia.extra.ERROR_MESSAGE", msg);
        i.putExtra("com.id.gururandhawa.madeinindia.extra.FILE", fileName);
        broadcastManager.sendBroadcast(i);
    }
}
