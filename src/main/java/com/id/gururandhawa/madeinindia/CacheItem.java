/*
 * A plain mutable record whose fields are volatile, so a read on any thread sees the latest write
 * to that field. Updates that span several fields are guarded by the owning map's lock.
 */
package com.id.gururandhawa.madeinindia;

/**
 * One URI's entry in an {@link AudioCacheMap}: where its file lives, whether it is cached, and how
 * far it got.
 */
public class CacheItem
{
    public enum Status
    {
        QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR
    }

    public volatile String path = "";
    public volatile boolean cached;
    public volatile Status status = Status.READY;
    public volatile int progress;

    // not cached, no path, READY
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
