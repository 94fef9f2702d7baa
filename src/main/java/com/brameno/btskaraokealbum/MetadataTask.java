package com.brameno.btskaraokealbum;

import android.os.AsyncTask;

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
}
