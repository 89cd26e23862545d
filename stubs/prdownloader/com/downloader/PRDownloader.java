/*
 * Stand-in for the PRDownloader library (not served here): only what the app calls. A download really
 * downloads: the file at the URL is saved as dirPath/fileName on a background thread, and the listeners
 * are called on the main thread. A running download can be cancelled.
 */
package com.downloader;

/** Starts downloads: PRDownloader.download(url, dirPath, fileName).build().start(listener). */
public final class PRDownloader {

    private PRDownloader() {
    }

    public static DownloadRequestBuilder download(String url, String dirPath, String fileName) {
        return new DownloadRequestBuilder(url, dirPath, fileName);
    }

    /**
     * Removes what unfinished downloads older than this many days left behind. This stand-in deletes a
     * download's partial file as soon as it fails or is cancelled, so nothing is left to remove.
     */
    public static void cleanUp(int days) {
    }

    /** Cancels the running download with this id, if any. */
    public static void cancel(int downloadId) {
        DownloadRequest request = DownloadRequest.RUNNING.get(downloadId);
        if (request != null) request.cancel();
    }

    /** Cancels every running download. */
    public static void cancelAll() {
        for (DownloadRequest request : DownloadRequest.RUNNING.values()) request.cancel();
    }
}
