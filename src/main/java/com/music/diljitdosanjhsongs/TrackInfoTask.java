package com.music.diljitdosanjhsongs;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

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
     * Sets a retriever's data source.
     */
    interface Source {
        void setOn(MediaMetadataRetriever retriever) throws IOException;
    }

    /**
     * Reads the title and bitrate tags of a source; a source that can't be read, or has neither
     * tag, gives {@link TrackMetadata#empty()}.
     */
    static TrackMetadata readTags(Source source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            source.setOn(retriever);
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String bitrate = retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_BITRATE);
            if ((title == null || title.length() == 0) && bitrate == null) {
                return TrackMetadata.empty();
            }
            TrackMetadata info = new TrackMetadata();
            // The file could be read, so its source counts as up
            info.serverStatus = 1;
            info.streamTitle = title;
            if (bitrate != null) {
                info.bitrate = Integer.parseInt(bitrate.trim()) / 1000;
            }
            return info;
        } catch (IOException | RuntimeException e) {
            return TrackMetadata.empty();
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException e) {
                // nothing left to free
            }
        }
    }
}
