package com.brameno.btskaraokealbum;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Tags of a packaged track, read from its asset file descriptor, which the task closes. */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {
    public AssetMetadataTask(OnMetadataListener listener) {
        super(listener);
    }

    @Override
    protected MetadataInfo doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
            try {
                descriptor.close();
            } catch (IOException e) {
                // Nothing is left to do with it.
            }
        }
    }
}
