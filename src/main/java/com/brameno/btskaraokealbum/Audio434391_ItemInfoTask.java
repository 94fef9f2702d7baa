/*
 * Fills the activity's track-info fields from the item alone: title and description are kept,
 * while artist, album, year and shoutcast become empty strings. It then clears metaTask and
 * pendingTrack, removes dialog 3 and shows dialog 2.
 */
package com.brameno.btskaraokealbum;

            final class Audio434391_ItemInfoTask implements Runnable {
                final Audio434391 activity;
                final AudioItem item;

                Audio434391_ItemInfoTask(Audio434391 activity, AudioItem item) {
                    this.activity = activity;
                    this.item = item;
                }

                @Override
                public final void run() {
                    activity.removeDialog(3);
                    activity.metaTask = null;
                    activity.pendingTrack = null;
                    activity.trackInfoTitle = item.title;
                    activity.trackInfoArtist = "";
                    activity.trackInfoAlbum = "";
                    activity.trackInfoYear = "";
                    activity.trackInfoShoutcast = "";
                    activity.trackInfoDescription = item.description;
                    activity.trackInfoScrollY = 0;
                    activity.showingTrackInfo = true;
                    // Called after every field is set, since showDialog calls the activity's
                    // onCreateDialog and onPrepareDialog at once.
                    activity.showDialog(2);
                }
            }
