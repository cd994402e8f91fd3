/*
 * Streams an HTTP response into a .part file next to the target and renames it onto the target
 * only after the last byte is read, so the target never holds a partial download. The listener
 * sizes the read buffer, learns the total length, and is polled after each chunk so it can cancel.
 */
package com.mivorio.dev230101.app216863;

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
 * Fetches a URL over HTTP into a file. The data goes to a temporary file beside the target, which
 * takes the target's name only once complete.
 */
final class Downloader {
    interface Listener {
        int getBufferSize();

        /** Returns true when the download is cancelled. */
        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    private Downloader() {
    }

    static void download(String fromUri, File outFile, String acceptMimeType,
            Collection<String> unacceptableMimeTypes, Listener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        // For example, /x/a.mp3 is first written to /x/a.mp3.part.
        File partFile = new File(outFile.getPath() + ".part");
        boolean complete = false;
        try {
            if (acceptMimeType != null) {
                connection.setRequestProperty("Accept", acceptMimeType);
            }
            int code = connection.getResponseCode();
            // Only 2xx codes go on; a 404 throws before any file is created.
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters after ';' are dropped, so "Text/HTML; charset=utf-8" is checked as
                // "text/html".
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable MIME type " + mimeType + ": " + fromUri);
                }
            }
            // Receives -1 when the server sends no length.
            listener.setTotalBytes(connection.getContentLength());
            byte[] buffer = new byte[listener.getBufferSize()];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                long progressBytes = 0;
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    progressBytes += n;
                    // A cancel returns normally, and the finally block then deletes the part file
                    // and leaves the target untouched.
                    if (listener.onProgress(progressBytes)) {
                        return;
                    }
                }
            }
            if (!partFile.renameTo(outFile)) {
                throw new IOException("Unable to move " + partFile + " to " + outFile);
            }
            complete = true;
        } finally {
            connection.disconnect();
            // Any failure or cancel leaves complete false, so the partial file is removed.
            if (!complete) {
                partFile.delete();
            }
        }
    }
}
