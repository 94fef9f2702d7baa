package com.brameno.btskaraokealbum;

import android.content.res.AssetFileDescriptor;

/** Tags of a packaged track. */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {
    public AssetMetadataTask(OnMetadataListener listener) {
        super(listener);
    }

    @Override
    protected MetadataInfo doInBackground(AssetFileDescriptor... descriptors) {
        return null;
    }
}
