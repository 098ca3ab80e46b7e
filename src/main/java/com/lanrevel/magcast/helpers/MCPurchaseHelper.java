/*
 * Keeps one static billing helper, replaced each time InitializeAppBilling runs.
 */
package com.lanrevel.magcast.helpers;

public class MCPurchaseHelper {
	public static PlayStoreBillingHelper PlayStoreBillingHelper;
	
	public static void InitializeAppBilling() {
		PlayStoreBillingHelper = new PlayStoreBillingHelper();
	}
	
}
