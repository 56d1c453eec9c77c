/*
 * Reads a bundled track's tags by handing TrackInfoTask's readTags a step that points the
 * retriever at the asset's byte range inside the app package.
 */
package com.music.diljitdosanjhsongs;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads a bundled track's own tags.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
        final AssetFileDescriptor file = files[0];
        TrackMetadata info = readTags(retriever -> retriever.setDataSource(
                file.getFileDescriptor(), file.getStartOffset(), file.getLength()));
        // The descriptor is closed only after readTags returns, because the retriever reads
        // through it.
        try {
            file.close();
        } catch (IOException e) {
            // the tags are read already
        }
        return info;
    }
}
