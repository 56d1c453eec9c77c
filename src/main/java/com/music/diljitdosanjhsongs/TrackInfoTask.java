package com.music.diljitdosanjhsongs;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Reads a track's metadata in the background and hands it to its listener on the main thread.
 * A cancelled task calls nothing.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackMetadata> {

    public interface Listener {
        void onTrackInfoReady(TrackMetadata info);
    }

    private final Listener listener;

    protected TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(TrackMetadata info) {
        if (!isCancelled()) {
            listener.onTrackInfoReady(info);
        }
    }

    /**
     * Reads the title and bitrate tags from a retriever whose data source is set; a file with
     * neither gives {@link TrackMetadata#empty()}.
     */
    static TrackMetadata readTags(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if ((title == null || title.length() == 0) && bitrate == null) {
            return TrackMetadata.empty();
        }
        TrackMetadata info = new TrackMetadata();
        // The file could be read, so its source counts as up
        info.serverStatus = 1;
        info.streamTitle = title;
        if (bitrate != null) {
            try {
                info.bitrate = Integer.parseInt(bitrate.trim()) / 1000;
            } catch (NumberFormatException e) {
                info.bitrate = 0;
            }
        }
        return info;
    }
}
