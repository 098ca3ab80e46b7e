/*
 * Holds one shared catalogue of magazine details, issues, subscription products and resources. It
 * fetches them from a server on a background thread and mirrors the last good reply to a private
 * cache file. A request marks the publisher not ready and broadcasts a start intent. On success it
 * parses the JSON "result" into the lists, hands them to the billing helper, saves the JSON and
 * broadcasts an update. On failure it reloads the cached JSON and broadcasts a failure.
 * setBroadCastManager must be called before any request, or the request returns without fetching;
 * every parse method reads parsedResponseResult, so it must be set before parseData runs.
 */
package com.lanrevel.magcast.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanrevel.magcast.constants.Constants;
import com.lanrevel.magcast.models.MCMagazine;
import com.lanrevel.magcast.models.MCProduct;
import com.lanrevel.magcast.models.MCResource;
import com.lanrevel.magcast.models.MCSubscriptionProduct;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MCPublisher {

	/**
	 * Created once by sharedPublisher and kept for the life of the process.
	 */
	private static MCPublisher sharedPublisher;
	/**
	 * Context from the first sharedPublisher call, used for HTTP requests, preferences, the cache
	 * file and model construction.
	 */
	private Context context;
	/**
	 * Null until setBroadCastManager is called; requests return early while it is null.
	 */
	private LocalBroadcastManager broadCastManager;
	private MCMagazine magazine;
	private ArrayList<MCProduct> products;
	private ArrayList<MCSubscriptionProduct> subscriptionProducts;
	private ArrayList<MCResource> resourcesList;
	
	private boolean hasSpecialIssues;
	private boolean hasSubscribersOnlyIssues;
	/**
	 * Set to true when parsing finds a new issue number or an existing issue whose updateProduct
	 * reports a change; nothing in this class sets it back to false.
	 */
	private boolean issuesListChanged;
	
	/**
	 * Becomes true after a successful server fetch; nothing here clears it, so a later failure
	 * leaves it true.
	 */
	private boolean online;
	/**
	 * False while a request runs, true once it finishes either way; numberOfIssues and
	 * numberOfSubscriptionProducts report zero while it is false.
	 */
	private boolean ready;
	private boolean firstLoad;
	
	/**
	 * The current "result" object, from the server or the cache, that every parse method reads;
	 * request threads write it.
	 */
	private JSONObject parsedResponseResult;

	/**
	 * App-private file holding the last successful "result" JSON as text.
	 */
	private static final String CACHE_FILENAME = "cacheData.txt";
	
	/**
	 * Actions broadcast through the local broadcast manager at the start, success and failure of a
	 * request.
	 */
	public static final String PUBLISHER_STARTED_TO_UPDATE = "PublisherStartedToUpdate";
	public static final String PUBLISHER_DID_UPDATE = "PublisherDidUpdate";
	public static final String PUBLISHER_FAILED_TO_UPDATE = "PublisherFailedToUpdate";

	/**
	 * Registers the device using the application context, not the context passed in.
	 */
	private MCPublisher(Context context) {
		this.context = context;
		firstLoad = true;
		
		GCMHelper gcmHelper = GCMHelper.getSharedHelper();
		gcmHelper.registerDevice(this.context.getApplicationContext());
	}

	public ArrayList<MCProduct> getProducts() {
		return this.products;
	}

	public ArrayList<MCSubscriptionProduct> getSubscriptionProducts() {
		return this.subscriptionProducts;
	}

	public boolean isIssuesListChanged() {

		return issuesListChanged;
	}

	public boolean isOnline() {
		return online;
	}

	public boolean isReady() {
		return ready;
	}

	public void setBroadCastManager(LocalBroadcastManager broadCastManager) {
		this.broadCastManager = broadCastManager;
	}
	
	/**
	 * Only the context from the first call is kept; later callers get the same instance with that
	 * context. Synchronized: the constructor starts the device registration, whose thread asks for
	 * the publisher before the constructor returns.
	 */
	public static synchronized MCPublisher sharedPublisher(Context context)
	{
		if (MCPublisher.sharedPublisher == null)
			MCPublisher.sharedPublisher = new MCPublisher(context);
		
		return MCPublisher.sharedPublisher;
	}
	
	public boolean hasSubscribersOnlyIssues() {
		return hasSubscribersOnlyIssues;
	}

	public boolean hasSpecialIssues() {
		return hasSpecialIssues;
	}

	public MCMagazine getMagazine() {
		return magazine;
	}
	
	/**
	 * Returns the registration ID; the minute of the hour is appended only in the log line, not in
	 * the returned value.
	 */
	public String getDeviceToken()
	{
		GCMHelper gcmHelper = GCMHelper.getSharedHelper();
		Calendar c = Calendar.getInstance();
		int minutes = c.get(Calendar.MINUTE);
		
		Log.i("GCMDemo", "~~~~~~~~~ getDeviceToken: " + gcmHelper.getRegistrationId() + minutes);
		return gcmHelper.getRegistrationId();
	}
	
	public String getDeviceId()
	{
		// For example, an ANDROID_ID of "abc" yields "android_abc".
		return "android_" + Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * Returns at once and fetches on a new thread. After a successful parse it restores purchases,
	 * requests store products for the freshly parsed lists and caches the JSON. It then posts the
	 * subscription cleanup to the main thread 100 ms later, so ready is already true while the
	 * list still holds the disabled entries.
	 */
	public void requestProductsFromServer(
			final PlayStoreBillingHelper playStoreBillingHelper) {

		// Cleared before the null check, so without a broadcast manager the publisher stays not
		// ready and every count method returns 0.
		this.ready = false;

		if (this.broadCastManager == null) {
			return;
		}

		Intent intent = new Intent(PUBLISHER_STARTED_TO_UPDATE);
		this.broadCastManager.sendBroadcast(intent);

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {

				try {
					// Try the new products URL first, then fall back to the old one, then to the cache
					parsedResponseResult = HttpRequestHelper.makePostRequest(Constants.NEW_SERVER_PRODUCTS_URL, null, context);
					// A null reply or a status other than "success" moves on; a reply with no
					// "status" key throws JSONException and goes straight to the cache path,
					// skipping the old URL.
					if (parsedResponseResult == null || !parsedResponseResult.getString("status").equals("success")) {
						parsedResponseResult = HttpRequestHelper.makePostRequest(Constants.SERVER_PRODUCTS_URL, null, context);

						if (parsedResponseResult == null || !parsedResponseResult.getString("status").equals("success")) {
							// Failure path: parse the cached JSON into the lists, drop disabled
							// subscriptions at once, then mark ready and broadcast failure.
							getDataFromCache();
							cleanNotRetrievedSubscriptions();
							failedToRetrieveDataFromServer();
						} else {
							// Only the "result" object is kept, so the cache file holds that
							// object and not the whole reply.
							parsedResponseResult = parsedResponseResult.getJSONObject("result");
							parseData();
							playStoreBillingHelper.restorePurchases();
							retrieveProductsFromStore(playStoreBillingHelper);
							saveDataInCache();
							new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
								@Override
								public void run() {
									cleanNotRetrievedSubscriptions();
								}
							}, 100);
							
							// ready is set before the broadcast so receivers see isReady true;
							// online and firstLoad change only after it.
							ready = true;
							Intent intent = new Intent(PUBLISHER_DID_UPDATE);
							broadCastManager.sendBroadcast(intent);
							online = true;
							firstLoad = false;
						}
					} else {
						parsedResponseResult = parsedResponseResult.getJSONObject("result");
						parseData();
						playStoreBillingHelper.restorePurchases();
						retrieveProductsFromStore(playStoreBillingHelper);
						saveDataInCache();
						new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
							@Override
							public void run() {
								cleanNotRetrievedSubscriptions();
							}
						}, 100);
						
						ready = true;
						Intent intent = new Intent(PUBLISHER_DID_UPDATE);
						broadCastManager.sendBroadcast(intent);
						online = true;
						firstLoad = false;
					}
				} catch (JSONException e) {
					getDataFromCache();
					cleanNotRetrievedSubscriptions();
					failedToRetrieveDataFromServer();
				}
			}
		});

		thread.start();
	}

	/**
	 * Posts the code to the validate action. On "success" it stores isUsingNewURL in preferences
	 * and shows a message on the main thread. Either way it then calls requestProductsFromServer,
	 * which starts another thread and broadcasts a second start intent.
	 */
	public void requestProductsFromServerWithVerificationCode(
			final PlayStoreBillingHelper playStoreBillingHelper, final String validationCode) {

		this.ready = false;

		if (this.broadCastManager == null) {
			return;
		}

		Intent intent = new Intent(PUBLISHER_STARTED_TO_UPDATE);
		this.broadCastManager.sendBroadcast(intent);

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {

				try {
					// Appends a=validate as an extra query parameter to the server URL.
					String urlString = Constants.NEW_SERVER_URL + "&a=validate";
					ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
					
					params.add(new BasicNameValuePair("validationCode", validationCode));
							
					parsedResponseResult = HttpRequestHelper.makePostRequest(urlString, params, context);
					
					if (parsedResponseResult != null) {
						// toString(2) pretty-prints with a two-space indent and can throw
						// JSONException, which leads to the cache path.
						Log.i("GCMDemo", "JSON: " + parsedResponseResult.toString(2));
					}
					if (parsedResponseResult != null && parsedResponseResult.getString("status").equals("success")) {
						SharedPreferences prefs = PreferenceManager.
								getDefaultSharedPreferences(context);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("isUsingNewURL", true);
						editor.apply();
						
						Log.i("GCMDemo", "run: ~~~~~~~~ SUCCESS!");
						
						Handler handler = new Handler(Looper.getMainLooper());
						handler.post(new Runnable() {
							@Override
							public void run() {
								MCAlertDialog.showErrorWithText("Purchase Successfully Unlocked", context);
							}
						});
						
						requestProductsFromServer(playStoreBillingHelper);
					} else {
						requestProductsFromServer(playStoreBillingHelper);
					}
				} catch (JSONException e) {
					getDataFromCache();
					cleanNotRetrievedSubscriptions();
					failedToRetrieveDataFromServer();
				}
			}
		});

		thread.start();
	}
	
	/**
	 * True whenever the key exists, whatever value is stored under it.
	 */
	public boolean isHasBranchUserCode(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		
		if (prefs.contains(Constants.EVENT_USER_CODE))
			return true;
		
		return false;
	}

	/**
	 * Each step catches its own JSON errors. A missing "details" or "resources" section keeps the
	 * earlier magazine or resources, while subscription products are reset to empty first.
	 */
	private void parseData() {

		getMagazineInfoFromResponse();
		getProductsInfoFromResponse();
		getSubscriptionProductsInfoFromResponse();
		getResourcesInfoFromResponse();
	}

	private void getMagazineInfoFromResponse() {
		try {
			JSONObject json = parsedResponseResult.getJSONObject("details");

			this.magazine = new MCMagazine(json, this.context);
		} catch (JSONException e) {
		}
	}

	/**
	 * Rebuilds the list from available issues and drops issues absent from the reply. Example: old
	 * list 1,2 and reply 2,3 give [existing 2, new 3] and set issuesListChanged because 3 is new.
	 */
	private void getProductsInfoFromResponse() {
		try {
			// Reset before the array is read, so a missing "issues" key leaves both flags false
			// while products keeps its old content.
			this.hasSpecialIssues = false;
			this.hasSubscribersOnlyIssues = false;
			JSONArray issuesJson = parsedResponseResult.getJSONArray("issues");
			if (this.products == null) {
				this.products = new ArrayList<MCProduct>();
			}
			int count = issuesJson.length();
			ArrayList<MCProduct> updatedList = new ArrayList<MCProduct>();
			for (int i = 0; i < count; i++) {

				JSONObject issueJson = issuesJson.getJSONObject(i);
				MCProduct product = new MCProduct(issueJson, this.context);
				if (product.isAvailable()) {
					// Reuse the already known issue, updated with the new data
					MCProduct existingProduct = issueWithIssueNo(product
							.getIssueNo());
					// Only new or updated issues mark the list changed; removing issues alone does
					// not.
					if (existingProduct == null) {
						issuesListChanged = true;
					} else if (existingProduct.updateProduct(issueJson)) {
						issuesListChanged = true;
						product = existingProduct;
					} else {
						product = existingProduct;
					}

					updatedList.add(product);

					if (product.isSpecial()) {
						hasSpecialIssues = true;
					}

					if (product.isSubscribersOnly()) {
						hasSubscribersOnlyIssues = true;
					}
				}

			}
			this.products = updatedList;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies the stored set before adding, then writes a fresh HashSet rather than changing the
	 * set returned by getStringSet; apply writes asynchronously.
	 */
	public void addToLocalCache(String productId)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
		Set<String> cachedProductsSet = prefs.getStringSet("CachedProducts", null);
		ArrayList<String> cachedProducts = new ArrayList<String>();
		if (cachedProductsSet != null) {
			cachedProducts = new ArrayList<String>(cachedProductsSet);
		}
		if (cachedProducts.contains(productId) == false) {
			cachedProducts.add(productId);
		}
		
		cachedProductsSet = new HashSet<String>(cachedProducts);
		prefs.edit().putStringSet("CachedProducts", cachedProductsSet).apply();
	}
	
	/**
	 * Copy of the stored set as a list in no fixed order, or an empty list when nothing is stored.
	 */
	public ArrayList<String> getProductsArray()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
		Set<String> cachedProductsSet = prefs.getStringSet("CachedProducts", null);
		if (cachedProductsSet != null) {
			return new ArrayList<String>(cachedProductsSet);
		}
		return new ArrayList<String>();
	}
	
	public boolean doesCacheContainProductId(String productId)
	{
		ArrayList<String> cachedProductsArray = getProductsArray();
		if (cachedProductsArray.contains(productId)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Maps a term name to a day count: "Weekly" gives 8 and "Annual" gives 366. Matching is
	 * case-sensitive, so "annual" or an unknown name falls back to 32.
	 */
	public int getLengthForTerm(String term)
	{
		if (term.equals("Weekly")) return 8;
		if (term.equals("Monthly")) return 32;
		if (term.equals("Bi-Monthly")) return 63;
		if (term.equals("Quarterly")) return 94;
		if (term.equals("Semi-Annual") || term.equals("Semi-Annually")) return 187;
		if (term.equals("Annual")) return 366;
		if (term.equals("Two-Year")) return 731;
		if (term.equals("Three-Year")) return 1096;
		
		return 32;
	}

	/**
	 * The list is replaced before parsing, so a missing "details" or "androidMagproducts" leaves
	 * it empty; an error partway keeps the products parsed before it.
	 */
	private void getSubscriptionProductsInfoFromResponse() {
		this.subscriptionProducts = new ArrayList<MCSubscriptionProduct>();
		try {
			JSONObject detailsJson = parsedResponseResult.getJSONObject("details");
			JSONArray serverProductsJson = detailsJson.getJSONArray("androidMagproducts");
			int count = serverProductsJson.length();

			for (int i = 0; i < count; i++) {

				JSONObject productJson = serverProductsJson.getJSONObject(i);
				MCSubscriptionProduct product = new MCSubscriptionProduct(productJson, this.context);
				this.subscriptionProducts.add(product);

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * getJSONArray throws rather than returning null for a missing "resources" key, and the catch
	 * keeps the previous list.
	 */
	private void getResourcesInfoFromResponse() {

		try {
			JSONArray serverResourcesJsonArray = parsedResponseResult.getJSONArray("resources");
			if (serverResourcesJsonArray != null) {
				this.resourcesList = new ArrayList<MCResource>();

				int resourcesListCount = serverResourcesJsonArray.length();
				for (int i = 0; i < resourcesListCount; i++) {

					JSONObject resourceJson = serverResourcesJsonArray.getJSONObject(i);
					MCResource resource = new MCResource(resourceJson);
					
					this.resourcesList.add(resource);
				}
			}
		} catch (JSONException e) {
		}

	}

	/**
	 * Passes the lists as they stand at call time.
	 */
	public void retrieveProductsFromStore(PlayStoreBillingHelper playStoreBillingHelper) {
		playStoreBillingHelper.retrieveProductsFromStore(this.products, this.subscriptionProducts);
	}

	/**
	 * Overwrites the previous file with parsedResponseResult encoded in the platform default
	 * charset.
	 */
	private void saveDataInCache() {
		
		if (context == null)
			return;

		try (FileOutputStream fos = context.openFileOutput(CACHE_FILENAME, Context.MODE_PRIVATE)) {

			String jsonString = parsedResponseResult.toString();
			fos.write(jsonString.getBytes());

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Throws FileNotFoundException when the file does not exist, for example before any successful
	 * save; toString decodes with the same default charset used to write.
	 */
	private String readCache() throws IOException {
		try (FileInputStream fis = context.openFileInput(CACHE_FILENAME)) {

			byte[] buffer = new byte[1024];
			// Bytes first, decoded once: a character may span two reads.
			ByteArrayOutputStream fileContent = new ByteArrayOutputStream();
			int read;

			while ((read = fis.read(buffer)) != -1) {
				fileContent.write(buffer, 0, read);
			}
			return fileContent.toString();
		}
	}

	/**
	 * Any read or parse failure leaves the lists as they were, and the caller still runs cleanup
	 * and the failure broadcast.
	 */
	private void getDataFromCache() {
		try {
			parsedResponseResult = new JSONObject(readCache());

			parseData();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Also overwrites parsedResponseResult with the cached object. Unlike
	 * getProductsInfoFromResponse, it does not reset the special and subscribers-only flags, so
	 * here they can only turn on. Returns null on any read or parse error.
	 */
	public ArrayList<MCProduct> getIssuesFromCache() {
		try {
			parsedResponseResult = new JSONObject(readCache());
			
			// Get issues info
			JSONArray issuesJson = parsedResponseResult.getJSONArray("issues");
			if (this.products == null) {
				this.products = new ArrayList<MCProduct>();
			}
			int count = issuesJson.length();
			ArrayList<MCProduct> updatedList = new ArrayList<MCProduct>();
			for (int i = 0; i < count; i++) {

				JSONObject issueJson = issuesJson.getJSONObject(i);
				MCProduct product = new MCProduct(issueJson, this.context);
				if (product.isAvailable()) {
					MCProduct existingProduct = issueWithIssueNo(product
							.getIssueNo());
					if (existingProduct == null) {
						issuesListChanged = true;
					} else if (existingProduct.updateProduct(issueJson)) {
						issuesListChanged = true;
						product = existingProduct;
					} else {
						product = existingProduct;
					}

					updatedList.add(product);

					if (product.isSpecial()) {
						hasSpecialIssues = true;
					}

					if (product.isSubscribersOnly()) {
						hasSubscribersOnlyIssues = true;
					}
				}
			}
			this.products = updatedList;
			return updatedList;

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}

	private void failedToRetrieveDataFromServer() {
		// Set even though nothing was fetched, so the count methods report the cached lists.
		this.ready = true;
		Intent intent = new Intent(PUBLISHER_FAILED_TO_UPDATE);
		this.broadCastManager.sendBroadcast(intent);
	}
	
	/**
	 * Always replaces the field, with an empty list when it was null. Example: "sub_DISABLED" with
	 * no price and not free is dropped, since the ID is lowercased first; the same ID with a price
	 * stays.
	 */
	private void cleanNotRetrievedSubscriptions() {
		ArrayList<MCSubscriptionProduct> cleanProductsArray = new ArrayList<MCSubscriptionProduct>();
		if (this.subscriptionProducts != null) {
			for (MCSubscriptionProduct product : this.subscriptionProducts) {
				// Drop disabled subscriptions that have neither a price nor are free
				if (!product.isHasPrice() && !product.isFree() 
						&& product.getProductId().toLowerCase().endsWith("disabled")) {
				} else {
					cleanProductsArray.add(product);
				}
			}
		}
		this.subscriptionProducts = cleanProductsArray;
	}

	public int numberOfIssues() {
		// Zero while not ready, even when products holds items.
		if (this.isReady() && this.products != null) {
			return this.products.size();
		}
		return 0;
	}
	
	public void addIssue(MCProduct issue) {

		if (this.products == null) {
			this.products = new ArrayList<MCProduct>();
		}
		this.products.add(issue);
	}

	public MCProduct issueAtIndex(int index) {
		// Bounded by numberOfIssues, so every index returns null while not ready; a negative index
		// still reaches get and throws.
		if (this.numberOfIssues() <= index) {
			return null;
		}

		return this.products.get(index);
	}

	public MCProduct issueWithIssueNo(String issueNo) {
		if (this.products == null) {
			return null;
		}

		for (MCProduct product : this.products) {
			// A null issueNo throws; the first match wins.
			if (issueNo.equals(product.getIssueNo())) {
				return product;
			}
		}

		return null;
	}

	public MCProduct issueWithProductId(String productId) {
		if (this.products == null) {
			return null;
		}

		for (MCProduct product : this.products) {
			// Matches either the Android or the iOS product ID of an issue.
			if (productId.equals(product.getProductId())
					|| productId.equals(product.getIosProductId())) {
				return product;
			}
		}

		return null;
	}

	/**
	 * Needs products to be set; returns the first non-special issue in list order.
	 */
	public MCProduct issueToDownloadAfterSubscription() {
		for (MCProduct product : this.products) {
			if (!product.isSpecial()) {
				return product;
			}
		}

		return null;
	}

	public int numberOfSubscriptionProducts() {
		if (this.isReady() && this.subscriptionProducts != null) {
			return this.subscriptionProducts.size();
		}
		return 0;
	}

	public MCSubscriptionProduct subscriptionProductAtIndex(int index) {
		// Uses the same readiness gate as issueAtIndex.
		if (this.numberOfSubscriptionProducts() <= index) {
			return null;
		}

		return this.subscriptionProducts.get(index);
	}

	/**
	 * Needs subscriptionProducts to be set, which happens after any parse or cleanup.
	 */
	public MCSubscriptionProduct subscriptionProductWithMagsubNo(int magsubNo) {
		for (MCSubscriptionProduct product : this.subscriptionProducts) {
			if (magsubNo == product.getMagsubNo()) {
				return product;
			}
		}

		return null;
	}

	public MCSubscriptionProduct subscriptionProductWithProductId(
			String productId) {
		// Lets "sub1" find a product stored as "sub1_disabled".
		String productIdDisabled = productId + "_disabled";

		for (MCSubscriptionProduct product : this.subscriptionProducts) {
			if (productId.equals(product.getProductId()) || productIdDisabled.equals(product.getProductId())) {
				return product;
			}
		}

		return null;
	}

	/**
	 * Not gated by ready, unlike the issue and subscription counts.
	 */
	public int numberOfResources() {
		if (resourcesList != null) {
			return resourcesList.size();
		} else {
			return 0;
		}
	}

	/**
	 * Has no bounds or null check, so callers keep the index below numberOfResources.
	 */
	public MCResource resourceAtIndex(int index) {
		return resourcesList.get(index);
	}
	
}
