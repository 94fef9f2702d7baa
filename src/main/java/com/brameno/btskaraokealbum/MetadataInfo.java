package com.brameno.btskaraokealbum;

/**
 * What is known of a track: a description, and for a live stream its server's figures.
 */
public class MetadataInfo {
    private static final MetadataInfo EMPTY = new MetadataInfo();

    public int online;
    public int currentListeners;
    public int totalListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    public String description = "";

    /** The one shared instance that stands for no information. */
    public static MetadataInfo empty() {
        return EMPTY;
    }

    public String getDescription() {
        return description != null ? description : "";
    }
}
