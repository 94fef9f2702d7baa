/*
 * Removes the activity's dialog 3 and shows the unable_to_get_track_info string as a long toast;
 * no track-info fields are changed.
 */
package com.brameno.btskaraokealbum;

import android.widget.Toast;

            final class Audio434386_TrackInfoErrorTask implements Runnable {
                final Audio434391 activity;

                Audio434386_TrackInfoErrorTask(Audio434391 activity) {
                    this.activity = activity;
                }

                @Override
                public final void run() {
                    activity.removeDialog(3);
                    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                }
            }
