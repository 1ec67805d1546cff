/*
 * Mutable per-URI record of an audio cache, written and read field by field; its defaults describe
 * an item that was never downloaded.
 */
package com.nordeto.draketopofsong;

/**
 * One URI of an audio cache: whether its file is downloaded, where the file is, and the status and
 * progress of its download.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public boolean downloaded;
    public String path = "";
    public Status status = Status.READY;
    /**
     * Not part of what AudioCacheSaver.write stores.
     */
    public int progressBytes;

    /** An item not downloaded, without a path and READY. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
