/*
 * Handles fetched track info by taking title and description from the item and artist, album and
 * year from info. It then clears metaTask and pendingTrack, resets the scroll, removes dialog 3
 * and shows dialog 2.
 */
package com.brameno.btskaraokealbum;

        final class Audio434391_TrackInfoCallback implements InfoCallback {
            final Audio434391 activity;
            final AudioItem item;

            Audio434391_TrackInfoCallback(Audio434391 activity, AudioItem item) {
                this.activity = activity;
                this.item = item;
            }

            @Override
            public final void onTrackInfo(TrackInfo info) {
                activity.removeDialog(3);
                activity.metaTask = null;
                activity.trackInfoTitle = item.title;
                // A null info sets the three fields to empty strings, so no earlier values remain.
                if (info != null) {
                    activity.trackInfoArtist = info.artist;
                    activity.trackInfoAlbum = info.album;
                    activity.trackInfoYear = info.year;
                } else {
                    activity.trackInfoArtist = "";
                    activity.trackInfoAlbum = "";
                    activity.trackInfoYear = "";
                }
                activity.trackInfoShoutcast = "";
                activity.trackInfoDescription = item.description;
                activity.trackInfoScrollY = 0;
                activity.showingTrackInfo = true;
                activity.pendingTrack = null;
                // Last step, because showDialog calls onCreateDialog and onPrepareDialog straight
                // away and those see the fields already set.
                activity.showDialog(2);
            }
        }
