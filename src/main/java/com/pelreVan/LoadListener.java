/*
 * Receives the main-thread outcome of one status-page read, with the stream URI on errors so a
 * caller can tell which stream failed.
 */
package com.pelreVan;

/**
 * Hears how a {@link MetadataTask} read a live stream's status page. Both calls come on the main thread.
 */
public interface LoadListener {
    void onResult(LoadResult result);

    /**
     * The status page of the stream {@code streamUri} could not be used; {@code code} is one of
     * the {@code MetadataTask.ERROR_} codes. -1 and -3 mean the server gives no usable page for that stream.
     */
    void onError(String streamUri, int code);
}
