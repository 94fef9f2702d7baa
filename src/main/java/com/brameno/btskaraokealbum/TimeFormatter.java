package com.brameno.btskaraokealbum;

/** Formats a time in milliseconds as m:ss, or h:mm:ss from an hour on. */
public class TimeFormatter
{
	public static String format(int milliseconds)
	{
		int seconds = Math.max(0, milliseconds) / 1000;
		int hours = seconds / 3600;
		int minutes = (seconds / 60) % 60;
		if (hours > 0)
		{
			return String.format("%d:%02d:%02d", hours, minutes, seconds % 60);
		}
		return String.format("%d:%02d", minutes, seconds % 60);
	}
}
