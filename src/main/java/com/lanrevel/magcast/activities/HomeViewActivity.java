/*
 * Sets up the crash log, billing and the shared publisher, then asks the server for products,
 * using a verification code when the opening link carries one. Local broadcasts from the publisher
 * and the products drive the refreshing of the lists and of the folder spinner. The spinner's row
 * is mapped to a folder type, which skips the folders the publisher doesn't have. When a reader
 * returns asking to switch display type, the matching issue is opened in the other version.
 */
package com.lanrevel.magcast.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.altaren.bcdjbfdigbffei.R;
import com.lanrevel.magcast.adapters.FolderSelectAdapter;
import com.lanrevel.magcast.adapters.IssuesListAdapter;
import com.lanrevel.magcast.adapters.ResourcesListAdapter;
import com.lanrevel.magcast.constants.Constants;
import com.lanrevel.magcast.helpers.MCErrorLog;
import com.lanrevel.magcast.helpers.MCPublisher;
import com.lanrevel.magcast.helpers.MCPurchaseHelper;
import com.lanrevel.magcast.models.MCProduct;

/**
 * The start: sets up billing and the publisher, and shows the publication's issues with their
 * folders and its resources.
 */
public class HomeViewActivity extends BaseActivity {

	/**
	 * Receiving this makes the publisher fetch the products again rather than refresh the lists.
	 */
	public static final String MAGAZINE_STATUS_CHANGED = "magazineStatusChanged";

	private IssuesListAdapter issuesListAdapter;
	private FolderSelectAdapter folderSelectAdapter;
	private ResourcesListAdapter resourcesListAdapter;
	private ProgressBar activityView;
	private Button subscribeButton;

	/**
	 * MAGAZINE_STATUS_CHANGED only triggers a new request. PRODUCT_STATUS_UPDATED refreshes just
	 * the issues list. Publisher updates and failures also hide the spinner, set the subscribe
	 * button by whether a magazine exists, and refresh the folders and resources.
	 */
	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			MCPublisher publisher = MCPublisher.sharedPublisher(HomeViewActivity.this);
			if (MAGAZINE_STATUS_CHANGED.equals(intent.getAction())) {
				publisher.requestProductsFromServer(MCPurchaseHelper.PlayStoreBillingHelper);
				return;
			}
			if (!MCProduct.PRODUCT_STATUS_UPDATED.equals(intent.getAction())) {
				HomeViewActivity.this.activityView.setVisibility(View.GONE);
				HomeViewActivity.this.subscribeButton.setVisibility(publisher.getMagazine() != null ? View.VISIBLE : View.GONE);
				HomeViewActivity.this.folderSelectAdapter.notifyDataSetChanged();
				HomeViewActivity.this.resourcesListAdapter.notifyDataSetChanged();
			}
			HomeViewActivity.this.issuesListAdapter.notifyDataSetChanged();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_view_activity);

		// Checking the type stops a recreated activity from wrapping its own handler again. The
		// handler that was there before becomes the next in the chain.
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof ErrorLogHandler)) {
			Thread.setDefaultUncaughtExceptionHandler(new ErrorLogHandler(getApplicationContext(), Thread.getDefaultUncaughtExceptionHandler()));
		}

		// Billing must exist and have this context before the product requests below use
		// PlayStoreBillingHelper.
		MCPurchaseHelper.InitializeAppBilling();
		MCPurchaseHelper.PlayStoreBillingHelper.setContext(this);

		final MCPublisher publisher = MCPublisher.sharedPublisher(this);
		LocalBroadcastManager broadCastManager = LocalBroadcastManager.getInstance(this);
		// The publisher sends its broadcasts through this manager, so it is set before any request
		// is made.
		publisher.setBroadCastManager(broadCastManager);

		IntentFilter filter = new IntentFilter(MCPublisher.PUBLISHER_DID_UPDATE);
		filter.addAction(MCPublisher.PUBLISHER_FAILED_TO_UPDATE);
		filter.addAction(MCProduct.PRODUCT_STATUS_UPDATED);
		filter.addAction(MAGAZINE_STATUS_CHANGED);
		// Registered before the first request so its answer can't be missed; onDestroy unregisters
		// it.
		broadCastManager.registerReceiver(this.updateReceiver, filter);

		this.activityView = findViewById(R.id.activityView);

		this.issuesListAdapter = new IssuesListAdapter(this);
		((ListView) findViewById(R.id.issuesListView)).setAdapter(this.issuesListAdapter);

		this.resourcesListAdapter = new ResourcesListAdapter(this);
		((ListView) findViewById(R.id.resourcesListView)).setAdapter(this.resourcesListAdapter);

		this.folderSelectAdapter = new FolderSelectAdapter(this);
		Spinner folderSpinner = findViewById(R.id.folderSpinner);
		folderSpinner.setAdapter(this.folderSelectAdapter);
		folderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The same slots as FolderSelectAdapter's rows: 0 all, 1 special, 2 private, 3 downloads.
				if (position >= 1 && !publisher.hasSpecialIssues()) {
					position++;
				}
				if (position >= 2 && !publisher.hasSubscribersOnlyIssues()) {
					position++;
				}
				HomeViewActivity.this.issuesListAdapter.setFolderType(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		this.subscribeButton = findViewById(R.id.subscribeButton);
		// Stays hidden until a publisher broadcast reports a magazine.
		this.subscribeButton.setVisibility(View.GONE);
		this.subscribeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(HomeViewActivity.this, SubscriptionActivity.class));
			}
		});

		String validationCode = readOpeningLink(getIntent());
		if (validationCode != null) {
			publisher.requestProductsFromServerWithVerificationCode(MCPurchaseHelper.PlayStoreBillingHelper, validationCode);
		} else {
			publisher.requestProductsFromServer(MCPurchaseHelper.PlayStoreBillingHelper);
		}
	}

	/**
	 * Stores the user code of the link that opened the app and returns its validation code, if any.
	 */
	private String readOpeningLink(Intent intent) {
		Uri link = intent.getData();
		if (link == null) {
			return null;
		}
		// For a link ending ?user_code=abc&validation_code=xyz, "abc" is stored under
		// EVENT_USER_CODE and "xyz" is returned. With no validation_code it returns null and a
		// plain request is made.
		String userCode = link.getQueryParameter("user_code");
		if (userCode != null) {
			PreferenceManager.getDefaultSharedPreferences(this).edit().putString(Constants.EVENT_USER_CODE, userCode).apply();
		}
		return link.getQueryParameter("validation_code");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A reader that finished with a switch asks for the other display type of its issue.
		if (requestCode == BasePreviewActivity.RESULT_CODE && resultCode == RESULT_OK && data != null) {
			MCProduct product = MCPublisher.sharedPublisher(this).issueWithIssueNo(data.getStringExtra("issueNo"));
			// A missing displayType extra reads as 0 and opens the full version. An issue number
			// that matches nothing opens neither version.
			if (product != null && data.getIntExtra("displayType", 0) == 0) {
				product.viewFullVersion(this);
			} else if (product != null) {
				product.viewTextVersion(this);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(this.updateReceiver);
	}

	/**
	 * Sends an uncaught exception to the error log off the main thread, then hands it on.
	 */
	private static class ErrorLogHandler implements Thread.UncaughtExceptionHandler {
		private final Context context;
		private final Thread.UncaughtExceptionHandler next;

		ErrorLogHandler(Context context, Thread.UncaughtExceptionHandler next) {
			this.context = context;
			this.next = next;
		}

		@Override
		public void uncaughtException(Thread thread, final Throwable exception) {
			// The error is sent on its own thread, and the wait is capped at 5000 ms so a slow
			// send can't hold up the crash.
			Thread sender = new Thread(new Runnable() {
				@Override
				public void run() {
					MCErrorLog.sendError(exception, ErrorLogHandler.this.context);
				}
			});
			sender.start();
			try {
				sender.join(5000);
			} catch (InterruptedException e) {
				// The interrupt flag is restored, and the exception is still handed on below.
				Thread.currentThread().interrupt();
			}
			// Passing the exception on lets the previous handler deal with it as it would have
			// without this one.
			if (this.next != null) {
				this.next.uncaughtException(thread, exception);
			}
		}
	}
}
