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
import java.util.concurrent.atomic.AtomicInteger;

/** One download; start() runs it and answers its id. */
public class DownloadRequest {

    private static final AtomicInteger IDS = new AtomicInteger();

    private final String url;
    private final String dirPath;
    private final String fileName;

    DownloadRequest(String url, String dirPath, String fileName) {
        this.url = url;
        this.dirPath = dirPath;
        this.fileName = fileName;
    }

    public int start(OnDownloadListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            Error error = download();
            main.post(() -> {
                if (error == null) listener.onDownloadComplete();
                else listener.onError(error);
            });
        }, "PRDownloader").start();
        return IDS.incrementAndGet();
    }

    private Error download() {
        File target = new File(dirPath, fileName);
        File partial = new File(dirPath, fileName + ".part");
        try {
            target.getParentFile().mkdirs();
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            int status = connection.getResponseCode();
            if (status >= 400) return new Error("HTTP " + status);
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            }
            if (!partial.renameTo(target)) return new Error("Could not save " + target);
            return null;
        } catch (IOException e) {
            partial.delete();
            return new Error(String.valueOf(e.getMessage()));
        }
    }
}
