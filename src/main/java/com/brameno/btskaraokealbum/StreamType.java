package com.brameno.btskaraokealbum;

/** How audio reaches the player. */
public enum StreamType
{
	STREAM
}
