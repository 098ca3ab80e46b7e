/*
 * Screen for existing subscribers. Its layout comes from the MCMagazine flags and shows a
 * bonus-code block, an external-site login block, or both joined by an "or" label. Submit shows a
 * progress bar and starts SendBonusCodeTask. The task's background step reads the fields and, when
 * a bonus code is entered, posts it to the subscription server. The error string it returns, or
 * null on success, makes onPostExecute show either a thank-you dialog that closes the screen or an
 * error alert.
 */
package com.lanrevel.magcast.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.altaren.bcdjbfdigbffei.R;
import com.lanrevel.magcast.constants.Constants;
import com.lanrevel.magcast.helpers.HttpRequestHelper;
import com.lanrevel.magcast.helpers.MCAlertDialog;
import com.lanrevel.magcast.helpers.MCPublisher;
import com.lanrevel.magcast.models.MCMagazine;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class CurrentSubscribersActivity extends BaseActivity {

	private ProgressBar activityView;
	private EditText bonusCodeEditText;
	private LinearLayout bonusCodeBlock;
	private TextView descriptionTextView;
	private LinearLayout externalSiteBlock;
	private TextView orTextView;
	private EditText passwordEditText;
	private EditText usernameEditText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.current_subscribers_view_activity);
		
		// Load components
		this.activityView = findViewById(R.id.activityView);
		this.bonusCodeEditText = findViewById(R.id.bonusCodeEditText);
		this.bonusCodeBlock = findViewById(R.id.bonusCodeBlock);
		this.descriptionTextView = findViewById(R.id.descriptionTextView);
		this.externalSiteBlock = findViewById(R.id.externalSiteBlock);
		this.orTextView = findViewById(R.id.orTextView);
		this.passwordEditText = findViewById(R.id.passwordEditText);
		this.usernameEditText = findViewById(R.id.usernameEditText);
		
		
		// Layout
		MCMagazine magazine = MCPublisher.sharedPublisher(CurrentSubscribersActivity.this).getMagazine();
		// The combined layout needs both flags; a null magazine, or one that is not bonus, falls
		// through to the external-integration-only layout.
		if(magazine != null && magazine.isBonus() && magazine.isDoExternalIntegration()) {
			// Bonus + External integration
			this.descriptionTextView.setText(R.string.current_subscribers_description);
			this.bonusCodeBlock.setVisibility(View.VISIBLE);
			this.externalSiteBlock.setVisibility(View.VISIBLE);
			this.orTextView.setVisibility(View.VISIBLE);
		}
		else if(magazine != null && magazine.isBonus()) {
			// Bonus only
			this.descriptionTextView.setText(R.string.current_subscribers_description_bonus_only);
			this.bonusCodeBlock.setVisibility(View.VISIBLE);
			this.externalSiteBlock.setVisibility(View.GONE);
			this.orTextView.setVisibility(View.GONE);
		}
		else {
			// External integration only
			this.descriptionTextView.setText(R.string.current_subscribers_description_extrenal_integration_only);
			this.bonusCodeBlock.setVisibility(View.GONE);
			this.externalSiteBlock.setVisibility(View.VISIBLE);
			this.orTextView.setVisibility(View.GONE);
		}
		
		// Add action listeners
		this.bonusCodeEditText.setOnEditorActionListener(this.returnKeyListener);
		this.passwordEditText.setOnEditorActionListener(this.returnKeyListener);
		this.usernameEditText.setOnEditorActionListener(this.returnKeyListener);
		
		Button closeButton = findViewById(R.id.closeButton);
		closeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CurrentSubscribersActivity.this.finish();
			}
		});
		
		Button submitButton = findViewById(R.id.submitButton);
		submitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CurrentSubscribersActivity.this.submitForm();
			}
		});
		
	}
	
	
	/**
	 * Hides the soft keyboard when an Enter key event arrives and returns true to consume it;
	 * editor actions delivered without a KeyEvent return false and get default handling.
	 */
	private TextView.OnEditorActionListener returnKeyListener = new TextView.OnEditorActionListener() {
		
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if(event!=null&& (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)){
				InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				return true;
			}
			else {
				return false;
			}
		}
	};
	
	
	private void submitForm() {
		// The progress bar stays visible until onPostExecute sets it back to INVISIBLE.
		this.activityView.setVisibility(View.VISIBLE);
		new SendBonusCodeTask().execute();
	}
	
	
	/**
	 * Method executed in a new thread
	 */
	private String submitFormInNewThread() {
		// Null means success; any non-null string is the message shown to the user.
		String errorString = null;
		String bonusCode = this.bonusCodeEditText.getText().toString();
		String password = this.passwordEditText.getText().toString();
		String username = this.usernameEditText.getText().toString();
		// This error applies only when all three fields are empty.
		if(bonusCode.isEmpty() && password.isEmpty() && username.isEmpty()) {
			errorString = this.getString(R.string.current_subscribers_please_fill_required_fields);
		}
		// A server request is made only when a bonus code was entered and the empty-form check
		// passed.
		if(errorString == null && !bonusCode.isEmpty()) {
			errorString = this.bonusCodeSubscription(errorString, bonusCode);

		}
		return errorString;
	}
	
	
	/**
	 * Posts type=bonus_code with the code as receipt and returns null when the JSON status is
	 * "success". Otherwise it returns the server's "result" text, or the cannot_save_purchase
	 * message when the response is null or a key is missing.
	 */
	private String bonusCodeSubscription(String errorString, String bonusCode) {
		// Make request
		String url = Constants.SERVER_SUBSCRIPTION_URL;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("type", "bonus_code"));
        	params.add(new BasicNameValuePair("receipt", bonusCode));

		JSONObject jsonResponse = HttpRequestHelper.makePostRequest(url, params, this);

		// Check the result of the request
		if(jsonResponse != null) {
			try {
				if(jsonResponse.getString("status").equals("success")) {
					// Successful response
                                        MCPublisher publisher = MCPublisher.sharedPublisher(this);
					// Runs on the background thread: sets the magazine's subscription status to 1
					// and starts downloading the issue the publisher picks for after subscription.
					publisher.getMagazine().setSubscriptionStatus(1);
					publisher.issueToDownloadAfterSubscription().download();
				}
				else {
					// Get the error string
					errorString = jsonResponse.getString("result");
				}
			} catch (JSONException e) {
				// A missing "status" or "result" key ends here with the generic message.
				errorString = this.getString(R.string.cannot_save_purchase);
			}
		}
		else {
			errorString = this.getString(R.string.cannot_save_purchase);
		}
		return errorString;
	}
		
	
	/**
	 * Class used to execute async http request
	 */
	private class SendBonusCodeTask extends AsyncTask<Void, Integer, String> {
	
		@Override
		protected String doInBackground(Void... params) {
			return CurrentSubscribersActivity.this.submitFormInNewThread();
		}
		
		protected void onPostExecute(String errorString) {
			super.onPostExecute(errorString);
			
			// Runs on the UI thread, so dialogs can be built here; null from doInBackground means
			// success.
			if(errorString == null) {
				// Show success message
				AlertDialog.Builder builder = new AlertDialog.Builder(CurrentSubscribersActivity.this);
				builder.setTitle(CurrentSubscribersActivity.this.getString(R.string.thank_you));
				builder.setMessage(CurrentSubscribersActivity.this.getString(R.string.subscribed_successfully));
				
				builder.setPositiveButton(CurrentSubscribersActivity.this.getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The screen closes only when the user confirms the thank-you dialog.
						CurrentSubscribersActivity.this.finish();
					}
				});
				
				AlertDialog alert = builder.create();
				alert.show();
			}
			else {
				MCAlertDialog.showErrorWithText(errorString, CurrentSubscribersActivity.this);
			}
			
			// The progress bar is hidden after both outcomes.
			CurrentSubscribersActivity.this.activityView.setVisibility(View.INVISIBLE);
		}		
		
	}
	
	
}
