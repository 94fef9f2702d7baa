package com.brameno.btskaraokealbum;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: it sets the content view and the title, and holds the hooks that
 * each screen fills in.
 */
public abstract class AndromoActivity extends FragmentActivity
{
	/** Analytics is not part of this build. */
	public static class AnalyticsHelper
	{
		public boolean isAvailable(Context context, String feature)
		{
			return false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView();
	}

	/** Sets the screen's layout. */
	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean getHandleCustomWindowColor();

	/** Called with the toolbar's swatch colour and the icon colour that reads on it. */
	protected abstract void onToolbarSwatchReady(int color, int primaryColor);

	/** Called when ads may be loaded after the screen has started. */
	public void onDelayedAdLoad()
	{
	}

	protected void setToolbarTitle(int titleResId)
	{
		setTitle(titleResId);
	}

	/** The menu has been inflated by the screen; it is shown. */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean isDetail)
	{
		return true;
	}
}
