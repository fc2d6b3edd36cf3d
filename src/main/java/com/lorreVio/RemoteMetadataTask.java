package com.lorreVio;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote track by its URL, or of a local file by its path.
 */
public class RemoteMetadataTask extends CacheTask<String> {

    public RemoteMetadataTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected String[] doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uris[0].contains("://"))
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            else
                retriever.setDataSource(uris[0]);
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Unreachable or unreadable: no tags, the dialog shows the playlist's title.
            return null;
        } finally {
            release(retriever);
        }
    }
}
