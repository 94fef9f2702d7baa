package com.brameno.btskaraokealbum;

import android.content.Context;

/** The app's audio settings, in their plainest form. */
public class PodcastPreferences
{
	public static StreamType getStreamType(Context context)
	{
		return StreamType.STREAM;
	}
}
