package com.brameno.btskaraokealbum;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Tags of a streamed track, read from its URL. */
public class StreamMetadataTask extends MetadataTask<String> {
    public StreamMetadataTask(OnMetadataListener listener) {
        super(listener);
    }

    @Override
    protected MetadataInfo doInBackground(String... urls) {
        url = urls[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The form with headers is the one that takes a network URL.
            retriever.setDataSource(url, new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }
}
