/*
 * Takes an e-mail and password and either signs in or requests a password reset through
 * UserHelper. Each button shows the spinner and starts a request. The receiver, registered in
 * onCreate and removed in onDestroy, hides the spinner again on any of the four actions. It then
 * closes the screen on sign-in, confirms a sent reset, or shows the failure message.
 */
package com.lanrevel.magcast.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.altaren.bcdjbfdigbffei.R;
import com.lanrevel.magcast.helpers.MCAlertDialog;
import com.lanrevel.magcast.helpers.UserHelper;

/**
 * Signs the user in, or sends a password reset e-mail, through UserHelper and shows the
 * result of its broadcasts.
 */
public class SignInActivity extends BaseActivity
{
	private ProgressBar activityView;
	private EditText emailEditText;
	private EditText passwordEditText;

	private BroadcastReceiver userReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Every answer, success or failure, ends the wait.
			SignInActivity.this.activityView.setVisibility(View.INVISIBLE);

			String action = intent.getAction();
			if (UserHelper.SIGNED_IN.equals(action))
			{
				// A successful sign-in closes the screen with nothing more to show.
				SignInActivity.this.finish();
			}
			else if (UserHelper.RESETED_PASSWORD.equals(action))
			{
				MCAlertDialog.showAlert(SignInActivity.this.getString(R.string.reset_password), SignInActivity.this.getString(R.string.password_reset_sent), SignInActivity.this);
			}
			else
			{
				// FAILED_TO_SIGN_IN and FAILED_TO_RESET_PASSWORD carry the reason.
				MCAlertDialog.showErrorWithText(intent.getStringExtra(UserHelper.NOTIFICATION_MESSAGE), SignInActivity.this);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.sign_in_activity);

		this.activityView = this.findViewById(R.id.activityView);
		this.emailEditText = this.findViewById(R.id.emailEditText);
		this.passwordEditText = this.findViewById(R.id.passwordEditText);

		IntentFilter filter = new IntentFilter();
		filter.addAction(UserHelper.SIGNED_IN);
		filter.addAction(UserHelper.FAILED_TO_SIGN_IN);
		filter.addAction(UserHelper.RESETED_PASSWORD);
		filter.addAction(UserHelper.FAILED_TO_RESET_PASSWORD);
		// Only these four actions reach the receiver; the registration lasts until onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(this.userReceiver, filter);

		Button closeButton = this.findViewById(R.id.closeButton);
		closeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				SignInActivity.this.finish();
			}
		});

		Button signInButton = this.findViewById(R.id.signInButton);
		signInButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				SignInActivity.this.activityView.setVisibility(View.VISIBLE);
				// The fields are read at click time and sent as typed, empty ones included.
				new UserHelper(SignInActivity.this).signIn(SignInActivity.this.emailEditText.getText().toString(),
						SignInActivity.this.passwordEditText.getText().toString(), SignInActivity.this);
			}
		});

		Button resetPasswordButton = this.findViewById(R.id.resetPasswordButton);
		resetPasswordButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				SignInActivity.this.activityView.setVisibility(View.VISIBLE);
				// A reset uses only the e-mail field.
				new UserHelper(SignInActivity.this).resetPassword(SignInActivity.this.emailEditText.getText().toString(), SignInActivity.this);
			}
		});
	}

	@Override
	protected void onDestroy()
	{
		// Unregistered before super.onDestroy so no answer arrives for a screen being torn down.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(this.userReceiver);
		super.onDestroy();
	}
}
