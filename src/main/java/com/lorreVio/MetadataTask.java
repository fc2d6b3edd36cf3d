package com.lorreVio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Asks a live stream's server for its status line (/7.html beside the stream) and hands the
 * figures to the listener on the main thread: null when the server answers without them (it is
 * no stream server, so the screen does not ask it again), TrackInfo.empty() when it could not be
 * reached (it may answer later).
 */
public class MetadataTask extends CacheTask<String> {

    public interface Listener {
        void onMetadataLoaded(TrackInfo trackInfo);
    }

    private final Listener listener;
    private TrackInfo result;

    public MetadataTask(Listener listener) {
        super(null);
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... streamUris) {
        try {
            URLConnection connection = new URL(new URL(streamUris[0]), "/7.html").openConnection();
            if (!(connection instanceof HttpURLConnection))
                return null; // no server behind this stream, result stays null
            HttpURLConnection http = (HttpURLConnection) connection;
            try {
                http.setConnectTimeout(15000);
                http.setReadTimeout(15000);
                // Stream servers answer browsers with the status page, other clients with audio.
                http.setRequestProperty("User-Agent", "Mozilla/5.0");
                if (http.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream in = http.getInputStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    for (int n; out.size() < 8192 && (n = in.read(buffer)) > 0; )
                        out.write(buffer, 0, n);
                    result = TrackInfo.parse(out.toString("UTF-8"));
                }
            } finally {
                http.disconnect();
            }
        } catch (IOException e) {
            result = TrackInfo.empty();
        }
        return null;
    }

    @Override
    protected void onPostExecute(String[] unused) {
        listener.onMetadataLoaded(result);
    }
}
