package com.music.diljitdosanjhsongs;

/**
 * What a track's source tells about it: a stream server's statistics or a file's own tags.
 */
public class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata();

    /**
     * Nonzero while the source is up.
     */
    public int serverStatus;
    public int currentListeners;
    public int listenerLimit;
    public int peakListeners;
    public int maxListeners;
    /**
     * In kilobits per second.
     */
    public int bitrate;
    String streamTitle = "";

    /**
     * Returns the one shared instance that stands for no metadata.
     */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    /**
     * Returns the title the source gives, or an empty string.
     */
    public String getStreamTitle() {
        return streamTitle != null ? streamTitle : "";
    }
}
