package com.brameno.btskaraokealbum;

import android.content.Context;

/** The app's colour themes; this app has one. */
public class AppThemes
{
	public static int getThemeIndex(Context context)
	{
		return 0;
	}

	/** The name shown for the app, the same in every theme. */
	public static String getDisplayName(Context context, int themeIndex)
	{
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
