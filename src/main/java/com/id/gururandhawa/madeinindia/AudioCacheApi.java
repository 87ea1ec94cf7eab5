/*
 * Calls a bound client makes on the cache service, all keyed by an audio URI; the per-item getters
 * and setters match the ones AudioCacheMap has.
 */
package com.id.gururandhawa.madeinindia;

/**
 * What a bound client can ask of {@link AudioCacheService}.
 */
public interface AudioCacheApi
{
    boolean download(String fromUri);

    boolean delete(String fromUri);

    CacheItem getCacheItem(String uri);

    boolean isTracked(String uri);

    String getFilePath(String uri);

    boolean isCached(String uri);

    void setCached(String uri, boolean flag);

    void setProgress(String uri, int progress);

    void setItemStatus(String uri, CacheItem.Status status);
}
