/*
 * Stand-in for the PRDownloader library (not served here): only what the app calls. A download really
 * downloads: the file at the URL is saved as dirPath/fileName on a background thread, and the listener
 * is called on the main thread.
 */
package com.downloader;

/** Starts downloads: PRDownloader.download(url, dirPath, fileName).build().start(listener). */
public final class PRDownloader {

    private PRDownloader() {
    }

    public static DownloadRequestBuilder download(String url, String dirPath, String fileName) {
        return new DownloadRequestBuilder(url, dirPath, fileName);
    }
}
