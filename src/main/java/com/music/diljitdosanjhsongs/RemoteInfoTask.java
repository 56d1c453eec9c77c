/*
 * Reads a remote URI's title and bitrate tags in the background through readTags, with an empty
 * request-header map.
 */
package com.music.diljitdosanjhsongs;

import java.util.HashMap;

/**
 * Reads a remote file's own tags.
 */
public class RemoteInfoTask extends TrackInfoTask<String> {

    public RemoteInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        // Only uris[0] is read; with no argument the index failure happens inside readTags and
        // becomes empty metadata.
        return readTags(retriever -> retriever.setDataSource(uris[0],
                new HashMap<String, String>()));
    }
}
