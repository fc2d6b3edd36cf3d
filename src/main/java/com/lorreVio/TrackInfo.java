package com.lorreVio;

/**
 * The figures a live stream's server gives about it: the seven fields of its status line. A file's
 * tags travel in artist, album and year.
 */
public class TrackInfo {
    private static final TrackInfo EMPTY = new TrackInfo();

    public int currentListeners;
    public int streamStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";
    public String artist;
    public String album;
    public String year;

    /** The shared instance that stands for "no info". */
    public static TrackInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Parses a status line, "current,status,peak,max,unique,bitrate,song title", with or without
     * its HTML wrapping. Returns null when the line does not hold the seven fields.
     */
    static TrackInfo parse(String html) {
        String body = html.replaceAll("(?s)<[^>]*>", "").trim();
        String[] fields = body.split(",", 7);
        if (fields.length < 7)
            return null;
        TrackInfo info = new TrackInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.streamStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // The server escapes the title as HTML text
        info.songTitle = fields[6].trim().replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
        return info;
    }
}
