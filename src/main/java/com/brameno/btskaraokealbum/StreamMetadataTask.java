package com.brameno.btskaraokealbum;

/** Tags of a streamed track. */
public class StreamMetadataTask extends MetadataTask<String> {
    public StreamMetadataTask(OnMetadataListener listener) {
        super(listener);
    }

    @Override
    protected MetadataInfo doInBackground(String... urls) {
        url = urls[0];
        return null;
    }
}
