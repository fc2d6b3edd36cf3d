package com.lorreVio;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the background tasks that fetch a track's info for the track info dialog.
 */
public abstract class CacheTask<Params> extends AsyncTask<Params, Void, String[]> {

    /** Gets a file's tags; any of them may be null when the file has none. */
    public interface TrackInfoListener {
        void onTrackInfoLoaded(String title, String artist, String album, String year);
    }

    private final TrackInfoListener listener;

    CacheTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    /** The title, artist, album and year tags of the retriever's data source. */
    static String[] readTags(MediaMetadataRetriever retriever) {
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        if (artist == null)
            artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
        // Vorbis and many other files tag a DATE ("2024", "2024-05-01") rather than a YEAR.
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
        if (year == null && date != null && date.matches("\\d{4}.*"))
            year = date.substring(0, 4);
        return new String[]{
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                artist,
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                year};
    }

    /** Frees the retriever's native resources; API 29 and later declare an IOException. */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // nothing more to release
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        if (tags == null)
            tags = new String[4];
        listener.onTrackInfoLoaded(tags[0], tags[1], tags[2], tags[3]);
    }
}
