package com.lanrevel.magcast.helpers;

import android.app.Activity;

public class MCServicesHelper {

	private static MCServicesHelper instance;

	public static MCServicesHelper getInstance() {
		if (instance == null) {
			instance = new MCServicesHelper();
		}
		return instance;
	}

	/**
	 * The billing helper launches purchase flows from the given activity.
	 */
	public void updateContextForServices(Activity activity) {
		MCPurchaseHelper.PlayStoreBillingHelper.setContext(activity);
	}
}
