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

    void setCached(String channelName, boolean flag);

    void setProgress(String subPath, int progress);

    void setItemStatus(String channelName, CacheItem.Status status);
}
