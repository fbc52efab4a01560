/*
 * Two threads share the three volatile fields. onStartCommand runs on the main thread as each
 * intent arrives, while onHandleIntent runs the queued intents in turn on the service's worker
 * thread. A cancel for the running uri sets cancelledUri and disconnects the open connection, so
 * the worker's read fails or its copy loop throws. The catch block then tells a cancel from a
 * failure by comparing uris. Each broadcast repeats the request's uri, path and autoplay flag so
 * receivers can match it to what they asked for.
 */
package com.mivorio.dev619794.app683962;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads one file per intent over HTTP, one at a time, and broadcasts DOWNLOADING, then
 * DOWNLOADED, CANCELLED or ERROR. The file is written beside its path and moved there only when
 * complete, so a file at the path is always whole. CANCEL stops the running download of its uri.
 */
public class FileDownloader extends IntentService {

    /**
     * Prefix of every extra key read or written here, as in EXTRA + "FROM_URI".
     */
    private static final String EXTRA = "com.mivorio.dev619794.app683962.extra.";
    private static final String CANCEL = "com.mivorio.dev619794.app683962.FileDownloader.action.CANCEL";

    private volatile String downloadingUri;
    private volatile String cancelledUri;
    private volatile HttpURLConnection connection;

    public FileDownloader() {
        super("FileDownloader");
    }

    /** Runs on the main thread as each intent arrives, so a cancel reaches a running download. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            HttpURLConnection open = connection;
            // Only a cancel naming the uri now downloading acts; one for a queued or finished uri
            // does nothing.
            if (uri != null && uri.equals(downloadingUri)) {
                cancelledUri = uri;
                if (open != null) {
                    open.disconnect();
                }
            }
        }
        // The cancel intent is still queued, and onHandleIntent returns at once when it comes to
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || CANCEL.equals(intent.getAction())) {
            return;
        }
        String from = intent.getStringExtra(EXTRA + "FROM_URI");
        String to = intent.getStringExtra(EXTRA + "TO_PATH");
        File file = new File(to);
        // Without OVERWRITE an existing file counts as done: DOWNLOADED is sent and nothing is
        // fetched.
        if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && file.exists()) {
            broadcast("DOWNLOADED", intent, null);
            return;
        }
        File part = new File(to + ".part");
        // Set before the DOWNLOADING broadcast, so a cancel sent on hearing it finds a match.
        downloadingUri = from;
        broadcast("DOWNLOADING", intent, null);
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared, lowercased and without parameters: "Audio/MPEG;
            // charset=x" is checked as "audio/mpeg".
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException(type);
            }
            file.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    // Checked after each read, so a cancel stops the copy within one 8192-byte
                    // buffer even when disconnecting does not break the read.
                    if (from.equals(cancelledUri)) {
                        throw new IOException("cancelled");
                    }
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
            if (!part.renameTo(file)) {
                throw new IOException(to);
            }
            broadcast("DOWNLOADED", intent, null);
        } catch (IOException e) {
            // The partial file goes on any failure, leaving whatever was already at the path as it
            // was.
            part.delete();
            if (from.equals(cancelledUri)) {
                broadcast("CANCELLED", intent, null);
            } else {
                broadcast("ERROR", intent, getString(R.string.unable_to_download, from));
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
                connection = null;
            }
            // Both are cleared so a cancel for this uri sent later matches nothing.
            downloadingUri = null;
            cancelledUri = null;
        }
    }

    private void broadcast(String name, Intent request, String error) {
        Intent broadcast = new Intent("com.mivorio.dev619794.app683962.FileDownloader.broadcast." + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        broadcast.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        broadcast.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        if (error != null) {
            broadcast.putExtra(EXTRA + "ERROR_MESSAGE", error);
        }
        sendBroadcast(broadcast);
    }
}
