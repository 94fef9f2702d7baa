package com.brameno.btskaraokealbum;

/** Live stream metadata from the stream server's status page. */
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
        return null;
    }
}
