package com.lanrevel.magcast.activities;

import android.app.Activity;

import com.lanrevel.magcast.helpers.MCServicesHelper;

/**
 * Base of the app's plain screens: the screen in front is the one the services (billing) use.
 */
public class BaseActivity extends Activity
{
	@Override
	protected void onResume()
	{
		super.onResume();
		MCServicesHelper.getInstance().updateContextForServices(this);
	}
}
