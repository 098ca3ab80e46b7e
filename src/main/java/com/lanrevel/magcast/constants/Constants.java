package com.lanrevel.magcast.constants;

/**
 * Server addresses. The base address is the "magcast.server" system property, by default this machine.
 */
public class Constants 
{
	private static final String SERVER_BASE_URL = System.getProperty("magcast.server", "http://127.0.0.1:8080");

	public static final String MAGAZINE_ID = "1";

	public static final String SERVER_PRODUCTS_URL = SERVER_BASE_URL + "/products";
	public static final String NEW_SERVER_PRODUCTS_URL = SERVER_BASE_URL + "/new/products";
	public static final String NEW_SERVER_URL = SERVER_BASE_URL + "/new/api?publication=" + MAGAZINE_ID;
	public static final String SERVER_USERS_URL = SERVER_BASE_URL + "/users";
	public static final String SERVER_SUBSCRIPTION_URL = SERVER_BASE_URL + "/subscriptions";
	public static final String ERROR_LOG_URL = SERVER_BASE_URL + "/errors";
	public static final String MAGSFAST_EVENTS_URL = SERVER_BASE_URL + "/events?";

	// Preference key of the user code that events are logged with
	public static final String EVENT_USER_CODE = "eventUserCode";
	
}
