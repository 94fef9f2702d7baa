package com.brameno.btskaraokealbum;

import android.os.Handler;

/** Runs a task on the main thread every half second from start() until stop(). */
public class BlinkHandler extends Handler
{
	private static final long INTERVAL_MILLISECONDS = 500;

	private final Runnable task;

	private final Runnable tick = new Runnable()
	{
		@Override
		public void run()
		{
			task.run();
			postDelayed(this, INTERVAL_MILLISECONDS);
		}
	};

	public BlinkHandler(Runnable task)
	{
		this.task = task;
	}

	public void start()
	{
		stop();
		postDelayed(tick, INTERVAL_MILLISECONDS);
	}

	public void stop()
	{
		removeCallbacks(tick);
	}
}
