package com.mivorio.dev658544.app673735;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the figures of a live stream from its server's status page, /7.html beside the stream
 * URL. The callback hears on the main thread: onStreamInfo with the figures, or on failure
 * onError with the stream URL and a code, -1 if the page could not be had and -3 if it is not a
 * status line, followed by onStreamInfo with StreamInfo.empty().
 */
class MetadataFetchTask extends MetadataTask<String, StreamInfo> {
    interface DownloadCallback {
        void onStreamInfo(StreamInfo info);

        void onError(String url, int errorCode);
    }

    private static final int TIMEOUT_MILLIS = 15000;

    private final DownloadCallback callback;
    private String url;
    private int errorCode;

    MetadataFetchTask(DownloadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        url = urls[0];
        errorCode = -1;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                InputStream in = connection.getInputStream();
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    page.write(buffer, 0, n);
                }
                errorCode = -3;
                return StreamInfo.parse(page.toString("UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        if (info == null) {
            callback.onError(url, errorCode);
            info = StreamInfo.empty();
        }
        callback.onStreamInfo(info);
    }
}
