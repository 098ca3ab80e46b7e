/*
 * Builds a subscription screen at runtime. It shows the magazine's teaser, then adds one purchase
 * button per subscription product from the shared publisher. Depending on the magazine's flags and
 * the user's sign-in state, it can add a current-subscribers button and sign-in, sign-up or
 * sign-out buttons. addButton stacks each new button under the previous one, tracked in
 * previousElement. Prices and purchases go through the billing helper, whose context is set to
 * this activity first. Two local broadcast receivers close the screen: one after a
 * subscription-status update (through a dialog) and one after a sign-in.
 */
package com.lanrevel.magcast.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.altaren.bcdjbfdigbffei.R;
import com.lanrevel.magcast.helpers.MCPublisher;
import com.lanrevel.magcast.helpers.MCPurchaseHelper;
import com.lanrevel.magcast.helpers.UserHelper;
import com.lanrevel.magcast.models.MCMagazine;
import com.lanrevel.magcast.models.MCSubscriptionProduct;

public class SubscriptionActivity extends BaseActivity {

	private RelativeLayout mainContainer;
	/**
	 * The teaser view is the anchor for the first button that addButton places.
	 */
	private TextView subscriptionTeaserTextView;

	/**
	 * Last view added to mainContainer. It is null until the first addButton call, which then
	 * falls back to the teaser view as anchor.
	 */
	private View previousElement = null;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.subscription_view_activity);
		// Must be set before the price lookups and purchases below. The status receiver also reads
		// it back to build its dialog.
		MCPurchaseHelper.PlayStoreBillingHelper.setContext(this);

		Button closeButton = findViewById(R.id.closeButton);
		this.mainContainer = this.findViewById(R.id.mainContainer);

		this.subscriptionTeaserTextView = this.findViewById(R.id.subscriptionTeaserTextView);

		MCPublisher publisher = MCPublisher.sharedPublisher(this);
		MCMagazine magazine = publisher.getMagazine();

		this.subscriptionTeaserTextView.setText(magazine.getTeaser());
		// Lets a long teaser scroll inside its own view instead of pushing the buttons down.
		this.subscriptionTeaserTextView.setMovementMethod(new ScrollingMovementMethod());

		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Build subscription options
		int nextId = 101;
		// Product buttons get ids from 101 upward so the click handler can recover the product
		// index as id minus 101; the third product (index 2) gets id 103. nextId keeps counting
		// past the products so later buttons get distinct ids, which addButton's BELOW rule
		// depends on.
		for(int i = 0; i < publisher.numberOfSubscriptionProducts(); i++) {
			MCSubscriptionProduct subscriptionProduct = publisher.subscriptionProductAtIndex(i);
			
			Button button = new Button(this);

			if(subscriptionProduct != null) {
				button.setText(subscriptionProduct.getName());
			}
			// The id is both the layout anchor for the next button and the index key used in the
			// click handler.
			button.setId(nextId);
			button.setBackgroundDrawable(getResources().getDrawable(R.drawable.subscribe_button));
			button.setTextColor(getResources().getColor(R.color.black_color));

			// Update button with actual subscription price
			MCPurchaseHelper.PlayStoreBillingHelper.getSubscriptionPrice(subscriptionProduct.getProductId(), price -> {
				// The callback replaces the plain name with "name - price", for example "Monthly -
				// $4.99". If no price comes back, the button keeps only the product name.
				if (price != null) {
					// Success: `price` is the String representation of the price (e.g., "$4.99")
					Log.d("Subscription Price", "Price: " + price);
					button.setText(subscriptionProduct.getName() + " - " + price);
				} else {
					// Failure to retrieve the price
					Log.e("Subscription Price", "Failed to get price");
				}
			});

			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reverses the id scheme above, so id 101 maps to index 0. The product is
					// looked up again from the shared publisher at click time rather than taken
					// from the loop variable.
					int index = v.getId() - 101;
					MCSubscriptionProduct product = MCPublisher.sharedPublisher(SubscriptionActivity.this).subscriptionProductAtIndex(index);

					if(product != null) {
						product.purchase(MCPurchaseHelper.PlayStoreBillingHelper);
					}
				}
			});

			this.addButton(button);
			nextId++;
		}

		// Either the bonus flag or the external-integration flag is enough to show the
		// current-subscribers button.
		if (publisher.getMagazine().isBonus() || publisher.getMagazine().isDoExternalIntegration()){
			// Add current subscribers button programmatically
			Button bonusCodeButton = new Button(this);
			bonusCodeButton.setId(nextId);
			bonusCodeButton.setText(R.string.current_subscribers);
			bonusCodeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.bonus_code_button));
			bonusCodeButton.setTextColor(getResources().getColor(R.color.white_color));
			bonusCodeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v){
					Intent intent = new Intent(SubscriptionActivity.this, CurrentSubscribersActivity.class);
					startActivity(intent);
				}
			});
			this.addButton(bonusCodeButton);
			nextId++;
		}
		// With private subscription on, a signed-in user gets a single Sign Out button and
		// everyone else gets Sign Up and Sign In buttons.
		if (publisher.getMagazine().isDoPrivateSubscription()){
			UserHelper userHelper = new UserHelper(this);
			boolean isAuthenticated = userHelper.isAuthenticated(this);

			// Add Sign In or Sign Out button programmatically
			if (isAuthenticated) {
				// User is authenticated, add a "Sign Out" button
				Button signOutButton = new Button(this);
				// This branch adds only one button, so nextId is not advanced afterwards.
				signOutButton.setId(nextId);
				signOutButton.setText(R.string.sign_out);
				signOutButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.bonus_code_button));
				signOutButton.setTextColor(getResources().getColor(R.color.white_color));

				// Set onClick listener to handle sign-out logic
				signOutButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Sign the user out
						UserHelper userHelper = new UserHelper(SubscriptionActivity.this);
						userHelper.signOut(SubscriptionActivity.this);
					}
				});

				// Add the "Sign Out" button to the layout
				this.addButton(signOutButton);
			} else {

				// User is not authenticated, add Sign Up and Sign In buttons
				Button signUpButton = new Button(this);
				signUpButton.setId(nextId);
				signUpButton.setText(R.string.sign_up);
				Drawable drawable = getResources().getDrawable(R.drawable.bonus_code_button);
				signUpButton.setBackgroundDrawable(drawable);
				signUpButton.setTextColor(getResources().getColor(R.color.white_color));

				// Set onClick listener to handle sign-up logic
				signUpButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Open the sign-up screen
						Intent intent = new Intent(SubscriptionActivity.this, SignUpActivity.class);
						startActivity(intent);
					}
				});

				// Add the "Sign Up" button to the layout
				this.addButton(signUpButton);
				// Advanced so the sign-in button gets an id distinct from the sign-up button's id.
				nextId++;
				// Create Sign In button
				Button signInButton = new Button(this);
				signInButton.setId(nextId);
				signInButton.setText(R.string.sign_in);
				signInButton.setBackgroundDrawable(drawable);
				signInButton.setTextColor(getResources().getColor(R.color.white_color));

				// Set onClick listener to handle sign-in logic
				signInButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Open the sign-in screen
						Intent intent = new Intent(SubscriptionActivity.this, SignInActivity.class);
						startActivity(intent);
					}
				});
				// Add the "Sign In" button to the layout
				this.addButton(signInButton);

			}
		}

		// The receiver ignores the intent's contents and reads the publisher's current status.
		// Only a status of 1, with a billing context set, shows the thank-you dialog, and its OK
		// button finishes this activity.
		LocalBroadcastManager.getInstance(this).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				int subscriptionStatus = MCPublisher.sharedPublisher(SubscriptionActivity.this).getMagazine().getSubscriptionStatus();

				if(subscriptionStatus == 1 && MCPurchaseHelper.PlayStoreBillingHelper.getContext() != null) {
					// Built on the billing helper's context, which onCreate set to this activity.
					AlertDialog.Builder builder = new AlertDialog.Builder(MCPurchaseHelper.PlayStoreBillingHelper.getContext());

					builder.setTitle(context.getString(R.string.thank_you));
					builder.setMessage(context.getString(R.string.subscribed_successfully));

					builder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});

					AlertDialog alert = builder.create();
					// If showing the dialog throws, the exception is logged and swallowed so the
					// receiver does not crash.
					try {
						alert.show();
					} catch (Exception exception) {
						Log.v("Exception occured: ", exception.getMessage());
					}
				}

			}
		}, new IntentFilter("subscriptionStatusDidUpdate"));
		//add the listener which will listen for internal broadcast
		LocalBroadcastManager.getInstance(this).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A sign-in broadcast just closes this screen.
				finish();
			}
			//this is the action subscription for internal broadcast for sign-in complete
		}, new IntentFilter(UserHelper.SIGNED_IN));

	}

	/**
	 * Only logs the result; request code 1001 adds a second log line and nothing else.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("activity", "On activity request Subscription activity " + requestCode + " "+resultCode);
		if (requestCode == 1001){
			Log.d("purchase", "REceived purchase result");
		}
	}

	protected void onDestroy(){
		super.onDestroy();
		Log.d("activity", "Subscription activity destroy");

	}

	protected void onResume(){
		super.onResume();

		int subscriptionState = MCPublisher.sharedPublisher(this).getMagazine().getSubscriptionStatus();
		Log.d("activity", "Subscription activity resume");


	}

	/**
	 * Adds the button at full width below previousElement, with left and right margins of 18 and a
	 * top margin of 20 (layout params take pixels). It then makes the button the new anchor, so
	 * buttons stack in call order. The BELOW rule needs the anchor to have an id, so callers set
	 * one before calling.
	 */
	public void addButton(Button button) {

		if (previousElement == null){
			previousElement = subscriptionTeaserTextView;
		}

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.BELOW, previousElement.getId());
		lp.leftMargin = 18;
		lp.rightMargin = 18;
		lp.topMargin = 20;

		mainContainer.addView(button, lp);

		previousElement = button;
	}
}
