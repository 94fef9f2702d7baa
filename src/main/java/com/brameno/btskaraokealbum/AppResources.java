package com.brameno.btskaraokealbum;

/** Resource tables that the app's views read. */
public final class AppResources
{
	public static final class Styleable
	{
		/** Indices: 0 fit flags, 1 height ratio, 2 parent view id, 3 width ratio. */
		public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
