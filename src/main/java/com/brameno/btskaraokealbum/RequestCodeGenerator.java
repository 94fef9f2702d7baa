package com.brameno.btskaraokealbum;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out a new request code on each call, so PendingIntents are never merged. */
public class RequestCodeGenerator
{
	private static final AtomicInteger lastId = new AtomicInteger(1000);

	public static int nextId()
	{
		return lastId.incrementAndGet();
	}
}
