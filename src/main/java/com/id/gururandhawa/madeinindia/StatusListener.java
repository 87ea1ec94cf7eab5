/*
 * The callback AudioCacheMap.setItemStatus makes, outside its lock, when an item's status really
 * changes.
 */
package com.id.gururandhawa.madeinindia;

public interface StatusListener
{
    void onStatusChanged(String fromUri, CacheItem.Status status);
}
