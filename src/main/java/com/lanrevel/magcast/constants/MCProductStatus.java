/*
 * Integer status codes for a product, compared by value; IssuesListAdapter filters folders using
 * the NotAvailable and Available codes.
 */
package com.lanrevel.magcast.constants;

public class MCProductStatus 
{
	// Product Status
	public static final int MCProductStatusNotAvailable = 0;
	public static final int MCProductStatusDownloading = 1;
	public static final int MCProductStatusAvailable = 2;
	public static final int MCProductStatusPurchased = 3;
	public static final int MCProductStatusPurchasing = 4;
	public static final int MCProductStatusIsSubscriberOnly = 5;
	public static final int MCProductStatusNewIssueAvailable = 6;
	
}
