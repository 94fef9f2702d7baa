package com.brameno.btskaraokealbum;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/** Colours read from the theme, and icon colours that stay readable on them. */
public class ThemeColors
{
	private static final int LIGHT_ICON = 0xdfffffff;
	private static final int DARK_ICON = 0xdf000000;

	/** The resource id that a theme attribute points at, or 0 when the theme does not set it. */
	public static int getThemeResourceId(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, true))
		{
			return value.resourceId;
		}
		return 0;
	}

	/** The primary colour of the given theme or style. */
	public static int getThemeColor(Context context, int themeResId)
	{
		TypedArray values = context.obtainStyledAttributes(themeResId, new int[] { R.attr.colorPrimary });
		int color = values.getColor(0, Color.BLACK);
		values.recycle();
		return color;
	}

	/** The colour of a theme attribute of this context. */
	public static int getAttributeColor(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(attr, value, true);
		return value.data;
	}

	/** Light icons on a dark background, dark icons on a light one. */
	public static int getIconColor(int backgroundColor)
	{
		double luminance = (0.299 * Color.red(backgroundColor) + 0.587 * Color.green(backgroundColor)
			+ 0.114 * Color.blue(backgroundColor)) / 255;
		return luminance < 0.5 ? LIGHT_ICON : DARK_ICON;
	}

	/** The icon colour halfway to the background, for controls that are off. */
	public static int getDarkIconColor(int backgroundColor, int iconColor)
	{
		return Color.argb(Color.alpha(iconColor),
			(Color.red(iconColor) + Color.red(backgroundColor)) / 2,
			(Color.green(iconColor) + Color.green(backgroundColor)) / 2,
			(Color.blue(iconColor) + Color.blue(backgroundColor)) / 2);
	}
}
