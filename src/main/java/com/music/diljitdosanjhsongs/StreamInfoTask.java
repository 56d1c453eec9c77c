package com.music.diljitdosanjhsongs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's statistics from its server's SHOUTcast v1 page, /7.html at the stream's
 * host and port: current listeners, stream status, peak listeners, maximum listeners, unique
 * listeners, bitrate and song title, comma-separated.
 */
public class StreamInfoTask extends TrackInfoTask<String> {

    public StreamInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        try {
            URL stream = new URL(uris[0]);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(),
                    stream.getHost(), stream.getPort(), "/7.html").openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            // SHOUTcast v1 answers the statistics page only to browsers
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return TrackMetadata.empty();
                }
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    int count;
                    while ((count = in.read(buffer)) != -1 && page.size() < 65536
                            && !isCancelled()) {
                        page.write(buffer, 0, count);
                    }
                }
                return parse(new String(page.toByteArray(), StandardCharsets.UTF_8));
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            return TrackMetadata.empty();
        }
    }

    /**
     * Parses the page's text; anything not in the seven-field form gives
     * {@link TrackMetadata#empty()}.
     */
    static TrackMetadata parse(String page) {
        String text = page.replaceAll("<[^>]*>", "").trim();
        String[] fields = text.split(",", 7);
        if (fields.length != 7) {
            return TrackMetadata.empty();
        }
        try {
            TrackMetadata info = new TrackMetadata();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.serverStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.listenerLimit = info.maxListeners;
            // unique listeners are not shown, but must be a number too
            Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.streamTitle = fields[6].trim();
            return info;
        } catch (NumberFormatException e) {
            return TrackMetadata.empty();
        }
    }
}
