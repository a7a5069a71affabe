package com.mivorio.dev658544.app673735;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL to a file. The bytes go to a ".part" file beside it, which becomes the file
 * only when the whole body has arrived; a failed or stopped download leaves neither behind.
 */
final class DownloadUtils {

    interface Listener {
        /** Bytes between two onProgress calls; one more call follows the last byte. */
        int getProgressInterval();

        /** Called before the first byte with the announced length, -1 if unknown. */
        void setTotalBytes(long totalBytes);

        /** Returns true to stop the download. */
        boolean onProgress(long progressBytes);
    }

    private DownloadUtils() {
    }

    /**
     * Throws IOException when the server answers other than 200 OK, sends one of the unacceptable
     * MIME types, or the transfer fails.
     */
    static void download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes,
                         Listener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException(fromUri + ": HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException(fromUri + ": unacceptable content type " + mimeType);
                }
            }
            listener.setTotalBytes(connection.getContentLength());
            File partFile = new File(toFile.getPath() + ".part");
            if (copy(connection.getInputStream(), partFile, listener)) {
                toFile.delete();
                if (!partFile.renameTo(toFile)) {
                    partFile.delete();
                    throw new IOException("cannot write " + toFile);
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    /** Returns false, with the file deleted, when the listener stopped the copy. */
    private static boolean copy(InputStream in, File toFile, Listener listener) throws IOException {
        boolean complete = false;
        OutputStream out = null;
        try {
            out = new FileOutputStream(toFile);
            byte[] buffer = new byte[8192];
            long bytes = 0;
            long nextProgress = listener.getProgressInterval();
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                bytes += n;
                if (bytes >= nextProgress) {
                    if (listener.onProgress(bytes)) {
                        return false;
                    }
                    nextProgress = bytes + listener.getProgressInterval();
                }
            }
            // The end is a progress point too, so a stop after the last one still leaves no file.
            if (listener.onProgress(bytes)) {
                return false;
            }
            complete = true;
            return true;
        } finally {
            in.close();
            if (out != null) {
                out.close();
            }
            if (!complete) {
                toFile.delete();
            }
        }
    }
}
