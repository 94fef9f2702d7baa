package com.brameno.btskaraokealbum;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Live stream metadata from the stream server's status page, url + "/7.html", whose body reads
 * "current listeners,online status,peak,max,unique listeners,bitrate,song title".
 */
public class MetadataFetchTask extends MetadataTask<String> {
    public interface TrackListener {
        void onMetadataFetched(MetadataInfo metadataInfo);

        void onFetchFailed(String html, int error);
    }

    public MetadataFetchTask(OnMetadataListener listener) {
        super(listener);
    }

    @Override
    protected MetadataInfo doInBackground(String... urls) {
        url = urls[0];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url + "/7.html").openConnection();
            // The server answers a client it does not take for a browser with the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    page.write(buffer, 0, count);
                }
                return parse(page.toString("UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** The page's figures, or null when its body does not hold the seven fields. */
    private static MetadataInfo parse(String html) {
        // The figures are the page's only text; the song title may itself hold commas.
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        MetadataInfo info = new MetadataInfo();
        info.currentListeners = Integer.parseInt(fields[0].trim());
        info.online = Integer.parseInt(fields[1].trim());
        info.peakListeners = Integer.parseInt(fields[2].trim());
        info.maxListeners = Integer.parseInt(fields[3].trim());
        info.totalListeners = Integer.parseInt(fields[4].trim());
        info.bitrate = Integer.parseInt(fields[5].trim());
        info.description = fields[6].trim();
        return info;
    }
}
