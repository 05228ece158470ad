package com.pelvovo.sholawatnissasabyanterbaru;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the subclass's content view and title, and leads Up to the
 * parent screen that the subclass names.
 */
public abstract class AndromoActivity extends Activity
{
	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/** Takes the toolbar's background and text colours; -1 means no colour. */
	protected abstract void onToolbarSwatchReady(int bgColor, int textColor);

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar = getActionBar();
		if (actionBar != null && isParentReachable())
		{
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	protected void setToolbarTitle(int resId)
	{
		setTitle(resId);
	}

	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems)
	{
		return true;
	}

	public Object onRetainCustomNonConfigurationInstance()
	{
		return null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home && isParentReachable())
		{
			Intent intent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			return true;
		}
		return false;
	}

	/** Decides whether the parent screen can be reached from a screen. */
	public static class ParentChecker
	{
		public boolean isReachable(AndromoActivity activity, String navStyle)
		{
			String[] parents = activity.getParentClassNamesArray();
			if (parents == null || parents.length == 0)
			{
				return false;
			}
			try
			{
				Class<?> parent = Class.forName(parents[0]);
				return parent != activity.getClass();
			}
			catch (ClassNotFoundException e)
			{
				return false;
			}
		}
	}
}
