/*
 * Passes fetched metadata, with its item, to the activity's showTrackInfo. On failure it stores
 * the returned html in lastBadHtml, but only for error codes -3 and -1.
 */
package com.brameno.btskaraokealbum;

        final class Audio434386_TrackMetadataListener implements MetadataFetchTask.TrackListener {
            final Audio434391 activity;
            final AudioItem item;

            Audio434386_TrackMetadataListener(Audio434391 activity, AudioItem item) {
                this.activity = activity;
                this.item = item;
            }

            @Override
            public final void onMetadataFetched(MetadataInfo metadataInfo) {
                activity.showTrackInfo(item, metadataInfo);
            }

            @Override
            public final void onFetchFailed(String html, int error) {
                // Any other error code matches no case and leaves lastBadHtml as it was.
                switch (error) {
                    case -3:
                    case -1:
                        activity.lastBadHtml = html;
                        break;
                }
            }
        }
