/*
 * Talks to the update server over HttpURLConnection on a new thread per call and posts every
 * result back through a main-looper handler. getUpgradeInfo requests base/upgrade?devId=..&ver=..,
 * parses the JSON body with Gson into BaseResponseEntity<UpgradeInfo> and reports onSuccess, or
 * onFailure with the exception message. downloadFile streams the body into destDir/fileName,
 * posting progress whenever the whole percent changes, then the finished file. Both calls use
 * open, which turns any status other than 200 into an IOException, so HTTP errors reach the
 * failure callbacks.
 */
package com.ixreno.contro.gearphone.net;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixreno.contro.gearphone.BuildConfig;
import com.ixreno.contro.gearphone.utils.SPUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Requests to the update server: the firmware on offer, and the download of a firmware file.
 * The server is BuildConfig.BASE_URL unless the setting {@link #KEY_BASE_URL} points elsewhere.
 */
public class Net {

    public static final String KEY_BASE_URL = "key_base_url";

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public interface Callback {
        void onSuccess(BaseResponseEntity<UpgradeInfo> netBean);

        void onFailure(String errorMessage);
    }

    public void getUpgradeInfo(Context context, String devId, String ver, Callback callback) {
        // The base URL is the stored KEY_BASE_URL setting, with BuildConfig.BASE_URL as default;
        // appendPath and appendQueryParameter encode the device id and version.
        String url = Uri.parse((String) SPUtils.get(context, KEY_BASE_URL, BuildConfig.BASE_URL)).buildUpon()
                .appendPath("upgrade").appendQueryParameter("devId", devId).appendQueryParameter("ver", ver)
                .build().toString();
        new Thread(() -> {
            try {
                HttpURLConnection conn = open(url);
                BaseResponseEntity<UpgradeInfo> bean;
                try (InputStreamReader reader = new InputStreamReader(conn.getInputStream(), "UTF-8")) {
                    bean = new Gson().fromJson(reader, new TypeToken<BaseResponseEntity<UpgradeInfo>>() {
                    }.getType());
                } finally {
                    // Disconnect runs whether parsing succeeds or throws.
                    conn.disconnect();
                }
                // Gson parse errors are thrown inside the try and reach onFailure instead.
                mHandler.post(() -> callback.onSuccess(bean));
            } catch (Exception e) {
                // String.valueOf turns a null message into the text "null" rather than passing
                // null.
                mHandler.post(() -> callback.onFailure(String.valueOf(e.getMessage())));
            }
        }).start();
    }

    public void downloadFile(String url, String destDir, String fileName, FileDownLoadObserver<File> observer) {
        new Thread(() -> {
            File file = new File(destDir, fileName);
            try {
                HttpURLConnection conn = open(url);
                // -1 when the server sends no length; progress then stays 0 throughout.
                long total = conn.getContentLengthLong();
                file.getParentFile().mkdirs();
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buf = new byte[8192];
                    long done = 0;
                    int last = -1;
                    for (int n; (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                        done += n;
                        // Whole percent; for example, 40960 of 102400 bytes gives 40. Posting only
                        // on a change ties the number of main-thread posts to percent steps rather
                        // than to chunks read.
                        int progress = total > 0 ? (int) (done * 100 / total) : 0;
                        if (progress != last) {
                            last = progress;
                            mHandler.post(() -> observer.onProgress(progress, total));
                        }
                    }
                } finally {
                    conn.disconnect();
                }
                // Success is posted only after the streams are closed, so the whole body has been
                // written when the observer reads the file.
                mHandler.post(() -> observer.onDownLoadSuccess(file));
            } catch (Exception e) {
                // Any error, including a non-200 status from open or a failed file write, reaches
                // onDownLoadFail with the exception itself.
                mHandler.post(() -> observer.onDownLoadFail(e));
            }
        }).start();
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Ten-second limits for connecting and for each read; a timeout surfaces as an exception
        // on the caller's failure path.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        // getResponseCode sends the request, so the status is checked before any body is read.
        int code = conn.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            conn.disconnect();
            throw new IOException("HTTP " + code);
        }
        return conn;
    }
}
