package com.brameno.btskaraokealbum;

            /**
             * Shows the item's own title and description, with artist, album, year and Shoutcast
             * left empty.
             */
            final class Audio434386$18 implements Runnable {
                final Audio434391 activity;
                final AudioItem item;

                Audio434386$18(Audio434391 audio434386, AudioItem item) {
                    this.activity = audio434386;
                    this.item = item;
                }

                @Override
                public final void run() {
                    // Dialog 3 is removed first, as on the other track info paths.
                    activity.removeDialog(3);
                    Audio434391.access$5300(activity);
                    Audio434391.access$5500(activity);
                    activity.trackInfoTitle = item.title;
                    activity.trackInfoArtist = "";
                    activity.trackInfoAlbum = "";
                    activity.trackInfoYear = "";
                    activity.trackInfoShoutcast = "";
                    activity.trackInfoDescription = item.description;
                    Audio434391.access$5100(activity);
                    activity.showingTrackInfo = true;
                    activity.showDialog(2);
                }
            }
