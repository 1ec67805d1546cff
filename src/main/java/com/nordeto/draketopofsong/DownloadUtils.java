/*
 * Blocking HTTP download helper. download rejects HTTP errors and unwanted content types before
 * any file is made. It then streams the body to the file, reporting progress through
 * ProgressCallback, which can also stop the transfer.
 */
package com.nordeto.draketopofsong;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

final class DownloadUtils {

    interface ProgressCallback {
        int getUpdateThreshold();

        /** Returns true to stop the transfer. */
        boolean onProgress(long transferredBytes);

        void setTotalBytes(long totalBytes);
    }

    /**
     * Copies the URL into the file. An HTTP error or a content type listed as unacceptable throws
     * IOException. The callback gets the total (-1 when unknown), then onProgress each
     * getUpdateThreshold() bytes and at the end; a transfer it stops, or one that fails, leaves no
     * file.
     */
    static void download(String url, File to, String accept, Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Any status of 400 or above fails with the code and message.
            if (code >= 400) throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            String type = connection.getContentType();
            // Only the media type before any parameters counts: "audio/mpeg; charset=x" is checked
            // as "audio/mpeg".
            if (type != null && unacceptableMimeTypes != null && unacceptableMimeTypes.contains(type.split(";")[0].trim()))
                throw new IOException("Unacceptable content type " + type);

            // getContentLength gives -1 when the length is unknown or beyond int range.
            callback.setTotalBytes(connection.getContentLength());
            int threshold = callback.getUpdateThreshold();
            // Starts as true, so an exception or an early stop deletes the partial file; only a
            // final onProgress that returns false keeps the file.
            boolean stopped = true;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to)) {
                byte[] buffer = new byte[8192];
                long transferred = 0, reported = 0;
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    transferred += n;
                    // Reports once the bytes since the last report reach the threshold. With 10000
                    // and full 8192-byte reads, reports fall at 16384, 32768 and so on.
                    if (transferred - reported >= threshold) {
                        reported = transferred;
                        if (callback.onProgress(transferred)) return;
                    }
                }
                // The closing report always comes, even straight after a threshold report for the
                // same count.
                stopped = callback.onProgress(transferred);
            } finally {
                if (stopped) to.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
