/*
 * Queues each download call as one task on a single shared daemon thread, so icons, even from
 * several calls, are fetched strictly one at a time, and a pending run does not keep the process
 * alive. For each gift with an icon path, the task fetches the full URL through a lazily built
 * OkHttp client, streams it into a .part file and renames that onto the target. It then posts the
 * id and file name to the listener through a main-thread handler.
 */
package com.ixdelin.mobile.module.common.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ixdelin.mobile.module.common.models.Gift;
import com.ixdelin.mobile.module.common.utils.LogUtil;
import com.ixdelin.mobile.module.common.utils.UrlUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads gift icons into the app's files directory, each under the part of its icon path after
 * the last "/", one after another on a background thread. The listener hears of each saved icon
 * on the main thread; an icon that fails is logged and skipped.
 */
public class GiftIconDownloader {

    /**
     * One thread serves the whole app: a call made before earlier ones finish waits its turn.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "gift-icon-download");
            thread.setDaemon(true);
            return thread;
        }
    });
    private static OkHttpClient client;

    public interface OnIconDownloadListener {
        /** id is the gift's objectId, fileName the saved file's name in the files directory. */
        void onIconDownloaded(String id, String fileName);
    }

    public void download(Context context, List<Gift> gifts, final OnIconDownloadListener listener) {
        final File dir = context.getApplicationContext().getFilesDir();
        // Copied on the caller's thread so later changes to the caller's list do not affect the
        // run.
        final List<Gift> pending = new ArrayList<>(gifts);
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                for (final Gift gift : pending) {
                    String icon = gift.getIcon();
                    if (icon == null || icon.isEmpty()) {
                        continue;
                    }
                    // The file name is the text after the last slash, so "/images/gift_rose.png"
                    // gives "gift_rose.png"; a path with no slash is used whole, since lastIndexOf
                    // returns -1.
                    final String fileName = icon.substring(icon.lastIndexOf("/") + 1);
                    try {
                        fetch(UrlUtils.getFullUrl(icon), new File(dir, fileName));
                    } catch (IOException e) {
                        LogUtil.log("gift icon download failed: " + icon + " " + e);
                        // A failed icon only skips its own notification; the loop goes on with the
                        // next gift.
                        continue;
                    }
                    if (listener != null) {
                        // Posted rather than called directly, so the listener runs on the main
                        // thread; gift and fileName are captured for each iteration.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onIconDownloaded(gift.getObjectId(), fileName);
                            }
                        });
                    }
                }
            }
        });
    }

    /** Writes to a temporary file first, so a reader never sees half an icon. */
    private static void fetch(String url, File target) throws IOException {
        Request request = new Request.Builder().url(url).build();
        try (Response response = getClient().newCall(request).execute()) {
            ResponseBody body = response.body();
            // A non-2xx status or an absent body is thrown as an IOException carrying the status
            // code, which the caller logs.
            if (!response.isSuccessful() || body == null) {
                throw new IOException("HTTP " + response.code());
            }
            File temp = new File(target.getPath() + ".part");
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            // renameTo returns false instead of throwing, so a failed rename is turned into an
            // IOException here, after the partial file is dropped.
            if (!temp.renameTo(target)) {
                temp.delete();
                throw new IOException("cannot save " + target);
            }
        }
    }

    /**
     * Separate from RetrofitClient's client, so these requests carry no session token header; the
     * client is built on first use under the class lock.
     */
    private static synchronized OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
        }
        return client;
    }
}
