/* Part of the PRDownloader stand-in (see PRDownloader). */
package com.downloader;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** One download; start() runs it and answers its id. Its listeners are called on the main thread. */
public class DownloadRequest {

    private static final AtomicInteger IDS = new AtomicInteger();
    static final Map<Integer, DownloadRequest> RUNNING = new ConcurrentHashMap<>();

    private final String url;
    private final String dirPath;
    private final String fileName;
    private final Handler main = new Handler(Looper.getMainLooper());
    private OnStartOrResumeListener startListener;
    private OnCancelListener cancelListener;
    private OnProgressListener progressListener;
    private volatile boolean cancelled;

    DownloadRequest(String url, String dirPath, String fileName) {
        this.url = url;
        this.dirPath = dirPath;
        this.fileName = fileName;
    }

    public DownloadRequest setOnStartOrResumeListener(OnStartOrResumeListener listener) {
        startListener = listener;
        return this;
    }

    /** Kept for the callers: this stand-in never pauses a download. */
    public DownloadRequest setOnPauseListener(OnPauseListener listener) {
        // The listener is dropped and onPause is never called, whereas the library calls it when a
        // download is paused.
        return this;
    }

    public DownloadRequest setOnCancelListener(OnCancelListener listener) {
        cancelListener = listener;
        return this;
    }

    public DownloadRequest setOnProgressListener(OnProgressListener listener) {
        progressListener = listener;
        return this;
    }

    public int start(OnDownloadListener listener) {
        int id = IDS.incrementAndGet();
        RUNNING.put(id, this);
        if (startListener != null) main.post(startListener::onStartOrResume);
        new Thread(() -> {
            Error error = download();
            RUNNING.remove(id);
            main.post(() -> {
                if (cancelled) {
                    if (cancelListener != null) cancelListener.onCancel();
                } else if (error == null) listener.onDownloadComplete();
                else listener.onError(error);
            });
        }, "PRDownloader").start();
        return id;
    }

    void cancel() {
        cancelled = true;
    }

    private Error download() {
        File target = new File(dirPath, fileName);
        File partial = new File(dirPath, fileName + ".part");
        try {
            target.getParentFile().mkdirs();
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            int status = connection.getResponseCode();
            if (status >= 400) return new Error("HTTP " + status);
            long total = connection.getContentLengthLong();
            long done = 0;
            // The partial file is opened afresh each time, so a download always starts again from
            // its first byte; the PRDownloader library can instead resume a paused download from
            // the bytes it already saved.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[8192];
                for (int n; !cancelled && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    Progress progress = new Progress(done, total);
                    if (progressListener != null) main.post(() -> progressListener.onProgress(progress));
                }
            }
            if (cancelled) {
                partial.delete();
                return null;
            }
            if (!partial.renameTo(target)) return new Error("Could not save " + target);
            return null;
        } catch (IOException e) {
            partial.delete();
            return new Error(String.valueOf(e.getMessage()));
        }
    }
}
