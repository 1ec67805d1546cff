/*
 * Callback shape for reporting that a cached URI moved to a new download status.
 */
package com.nordeto.draketopofsong;

public interface CacheStatusListener {

    interface Callback {
        void onStatusChanged(String uri, CacheItem.Status status);
    }
}
