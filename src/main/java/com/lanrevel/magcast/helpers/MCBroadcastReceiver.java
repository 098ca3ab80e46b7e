/*
 * Turns incoming Google Cloud Messaging broadcasts into local notifications or background
 * downloads. Send-error and deleted-messages types show a notification describing the extras.
 * Other messages show their "message" text, unless "content-available" is "1", in which case a
 * productId starts an AsyncTask. That task finds the product locally or fetches it from the
 * server, downloads it, notifies and refreshes the product list. goAsync keeps the broadcast
 * pending until the task's onPostExecute finishes it. The context of the latest onReceive is held
 * in ctx for both sendNotification and the task.
 */
package com.lanrevel.magcast.helpers;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.altaren.bcdjbfdigbffei.R;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.lanrevel.magcast.activities.HomeViewActivity;
import com.lanrevel.magcast.constants.Constants;
import com.lanrevel.magcast.models.MCProduct;

import org.json.JSONException;
import org.json.JSONObject;

public class MCBroadcastReceiver extends BroadcastReceiver {
		/**
		 * Package-visible so the other helpers in this package log under the same tag.
		 */
		static final String TAG = "GCMDemo";
		Context ctx;
		/**
		 * Every notification is posted with this one id, so each new one replaces the one still
		 * shown.
		 */
		public static final int NOTIFICATION_ID = 1;
        private NotificationManager mNotificationManager;
        NotificationCompat.Builder builder;
		
		@Override
		public void onReceive(Context context, Intent intent) {
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
			// Kept in a field because sendNotification and the background task use it after
			// onReceive returns, and each later broadcast overwrites it.
			ctx = context;
			String messageType = gcm.getMessageType(intent);
			// Set first: a content-available message hands the broadcast on to its task (goAsync).
	        setResultCode(Activity.RESULT_OK);
	        if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
	            sendNotification("Send error: " + intent.getExtras().toString());
	        } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
	            sendNotification("Deleted messages on server: " + intent.getExtras().toString());
	        } else {
        		Log.d(TAG, "Received notification "+ intent.getExtras().toString());
				// A message without this key counts as content-available, because the default here
				// is "1".
				String contentAvailable = intent.getExtras().getString("content-available", "1");
        		if (contentAvailable.equals("1"))
        		{
        			receivedContentAvailableMessage(intent.getExtras());
        		}
        		else
        		{
        			sendNotification(intent.getExtras().getString("message"));
        		}
	        }
		}

	    // Private methods
		private void sendNotification(String msg) {            
            mNotificationManager = (NotificationManager)
                    ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        	final PackageManager pm = ctx.getApplicationContext().getPackageManager();
        	ApplicationInfo ai;
        	try {
        	    ai = pm.getApplicationInfo( ctx.getPackageName(), 0);
        	} catch (final PackageManager.NameNotFoundException e) {
        	    ai = null;
        	}
        	final String applicationName = (String) (ai != null ? pm.getApplicationLabel(ai) : "(unknown)");
        	
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(ctx)
        	.setSmallIcon(R.drawable.ic_launcher)
        	.setContentTitle(applicationName)
        	.setContentText(msg);

            Intent resultIntent = new Intent(ctx, HomeViewActivity.class);
            
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(ctx);
            
            // Adds the back stack for the Intent (but not the Intent itself)
            stackBuilder.addParentStack(HomeViewActivity.class);
            
            // Adds the Intent that starts the Activity to the top of the stack
            stackBuilder.addNextIntent(resultIntent);
            
            // Request code 0 reuses one PendingIntent and FLAG_UPDATE_CURRENT refreshes its
            // extras; FLAG_IMMUTABLE is required for apps targeting Android 12 or later.
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            
            mBuilder.setContentIntent(resultPendingIntent);           
            mNotificationManager.notify(NOTIFICATION_ID, mBuilder.getNotification());
        }
		
		private void receivedContentAvailableMessage(Bundle extras) {
			String productId = extras.getString("productId", null);
			// Without a productId no task starts, and the broadcast completes as soon as onReceive
			// returns.
			if (productId != null)
			{
				// The broadcast stays pending until the task is done, so the process is kept for it.
				OnContentAvailableAsyncTask task = new OnContentAvailableAsyncTask(goAsync());
				task.execute(extras);
			}
		}
		
		private class OnContentAvailableAsyncTask extends AsyncTask<Bundle, Integer, Void> {
			private final PendingResult pendingResult;

			OnContentAvailableAsyncTask(PendingResult pendingResult) {
				this.pendingResult = pendingResult;
			}

	        /**
	         * Runs on the main thread after doInBackground returns, including its early null
	         * returns, so the pending broadcast is finished once per goAsync call.
	         */
	        protected void onPostExecute(Void data) {
	            super.onPostExecute(data);
	            pendingResult.finish();
	        }

			@Override
			protected Void doInBackground(Bundle... params) {
				String productId = params[0].getString("productId");
				MCPublisher publisher = MCPublisher.sharedPublisher(ctx);
				MCProduct product = publisher.issueWithProductId(productId);
				if (product == null)
				{
					//Product does not exists. We need to retrieve info from server.
					JSONObject jsonContent = HttpRequestHelper.makePostRequest(Constants.SERVER_PRODUCTS_URL + "/" + productId, null, ctx);
					if (jsonContent == null)
					{
						Log.d(TAG, "Failed to retrieve product info from server");
						return null;
					}
					try {
						// getString throws JSONException when "status" is missing, which the catch
						// below treats as a failed lookup.
						String status = jsonContent.getString("status");
						if (status.equals("success"))
						{
							product = new MCProduct(jsonContent.getJSONObject("result"), ctx);
						}
						else
						{
							Log.d(TAG, "Failed to retrieve product info from server");
							return null;
						}
					} catch (JSONException e) {
						Log.d(TAG, "Failed to retrieve product info from server");
						return null;
					}
				}
				
		        // These steps run in order on the worker thread: download the product, show the
		        // push message (empty if absent), then refresh the product list through the Play
		        // Store billing helper.
		        product.download();
		        sendNotification(params[0].getString("message", ""));
		        publisher.requestProductsFromServer(MCPurchaseHelper.PlayStoreBillingHelper);
				return null;
			}
		}
		
}
