package com.brameno.btskaraokealbum;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Fetches a track's metadata off the main thread and hands it to its listener on the main
 * thread; a failure gives null.
 */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, MetadataInfo> {
    public interface OnMetadataListener {
        void onMetadata(MetadataTask task, MetadataInfo metadata);
    }

    /** The URL of the track whose metadata is fetched. */
    public String url;

    private final OnMetadataListener listener;

    protected MetadataTask(OnMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(MetadataInfo metadata) {
        listener.onMetadata(this, metadata);
    }

    /**
     * The description "artist, album, year" from the tags that are set (a Vorbis DATE stands in
     * for a missing year); a track with none of them gives the empty info.
     */
    static MetadataInfo readTags(MediaMetadataRetriever retriever) {
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (year == null) {
            year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
        }
        StringBuilder description = new StringBuilder();
        for (String tag : new String[] {
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM), year}) {
            if (tag != null && tag.trim().length() > 0) {
                description.append(description.length() > 0 ? ", " : "").append(tag.trim());
            }
        }
        if (description.length() == 0) {
            return MetadataInfo.empty();
        }
        MetadataInfo info = new MetadataInfo();
        info.description = description.toString();
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // Nothing is left to do with it.
        }
    }
}
