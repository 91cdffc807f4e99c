/*
 * Streams one URL into a file. It opens the connection with fixed timeouts, rejects failed
 * statuses and unwanted content types before reading, copies the body through a .part file and
 * reports progress in steps to the caller's callback. The callback is asked for nothing until the
 * checks pass; it then gets the total and returns its step once, is called at each step and can
 * end the copy early. The finally block always closes the streams, deletes the .part file and
 * disconnects, so neither a failure nor a stop leaves a partial file.
 */
package com.pelreVan;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URI into a local file, reporting progress to a {@link ProgressCallback} that can stop it.
 */
public class FileFetcher {
    /**
     * 15 s, used both for connecting and for each read.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    public interface ProgressCallback {
        void setTotalBytes(long totalBytes);

        int getProgressStep();

        /**
         * @return true to stop the fetch
         */
        boolean onProgress(long bytesSoFar);
    }

    /**
     * Downloads {@code uri} into {@code file}, through a temporary file that is renamed when the whole
     * body has arrived. A fetch stopped by the callback returns normally and leaves no file.
     *
     * @throws IOException on an HTTP status other than 2xx, a MIME type in {@code unacceptableMimeTypes},
     *                     or a failed transfer
     */
    public static void fetch(String uri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
        URLConnection connection = new URL(uri).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }

        // Writing beside the target keeps the final rename in the same folder, so the real name
        // never points at a half-written file.
        File partFile = new File(file.getPath() + ".part");
        InputStream in = null;
        OutputStream out = null;
        boolean stopped = false;
        try {
            // Non-HTTP URLs, such as file: ones, skip the status check.
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                int code = http.getResponseCode();
                if (code < 200 || code >= 300) {
                    throw new IOException("HTTP " + code + " " + http.getResponseMessage() + ": " + uri);
                }
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Example: "Text/HTML; charset=utf-8" becomes "text/html", so the collection must
                // hold lower-case types without parameters.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable type " + mimeType + ": " + uri);
                }
            }

            // getContentLength is -1 when unknown, and the callback then gets 0.
            long totalBytes = Math.max(0, connection.getContentLength());
            int step = 0;
            if (callback != null) {
                callback.setTotalBytes(totalBytes);
                // A step of 0 makes every read report progress.
                step = callback.getProgressStep();
            }

            File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null) {
                // The mkdirs result is not checked; a folder that can't be made shows up as
                // FileOutputStream throwing.
                parent.mkdirs();
            }
            in = connection.getInputStream();
            out = new FileOutputStream(partFile);
            byte[] buffer = new byte[8192];
            long bytesSoFar = 0;
            long reportedAt = 0;
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                bytesSoFar += count;
                // Example: with a step of 65536 and full 8192-byte reads, the first report comes
                // after the eighth read at 65536 bytes and the next at 131072.
                if (callback != null && bytesSoFar - reportedAt >= step) {
                    reportedAt = bytesSoFar;
                    if (callback.onProgress(bytesSoFar)) {
                        stopped = true;
                        break;
                    }
                }
            }
            // Closed before the rename so every byte is written out; out is set to null so finally
            // does not close it a second time.
            out.close();
            out = null;
            // A stopped fetch skips the rename and finally deletes the part file, so the target is
            // left as it was.
            if (!stopped && !partFile.renameTo(file)) {
                throw new IOException("Unable to write " + file);
            }
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
            // After a successful rename the part file no longer exists, so this delete matters
            // only after a failure or a stop.
            partFile.delete();
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }
}
