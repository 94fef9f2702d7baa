package com.brameno.btskaraokealbum;

        /**
         * Callback that fills the track info fields for one item and then shows dialog 2.
         */
        final class Audio434386$17 implements InfoCallback {
            final Audio434391 activity;
            final AudioItem item;

            Audio434386$17(Audio434391 audio434386, AudioItem item) {
                this.activity = audio434386;
                this.item = item;
            }

            @Override
            public final void onTrackInfo(TrackInfo info) {
                // Dialog 3 is removed before any field is set or dialog 2 is shown.
                activity.removeDialog(3);
                Audio434391.access$5300(activity);
                activity.trackInfoTitle = item.title;
                // A null info leaves artist, album and year as empty strings rather than null.
                // Title and description always come from the item.
                if (info != null) {
                    activity.trackInfoArtist = info.artist;
                    activity.trackInfoAlbum = info.album;
                    activity.trackInfoYear = info.year;
                } else {
                    activity.trackInfoArtist = "";
                    activity.trackInfoAlbum = "";
                    activity.trackInfoYear = "";
                }
                // The Shoutcast field is always cleared on this path.
                activity.trackInfoShoutcast = "";
                activity.trackInfoDescription = item.description;
                Audio434391.access$5100(activity);
                activity.showingTrackInfo = true;
                Audio434391.access$5500(activity);
                activity.showDialog(2);
            }
        }
