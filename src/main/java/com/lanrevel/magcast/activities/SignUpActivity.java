/*
 * Takes a name, e-mail and password and asks UserHelper to create the account. The button shows
 * the spinner. The receiver, active from onCreate to onDestroy, hides it, then closes the screen
 * on SIGNED_IN or shows the failure text for FAILED_TO_SIGN_IN.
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
 * Creates an account through UserHelper; a successful sign-up also signs the user in.
 */
public class SignUpActivity extends BaseActivity
{
	private ProgressBar activityView;
	private EditText nameEditText;
	private EditText emailEditText;
	private EditText passwordEditText;

	private BroadcastReceiver userReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Any answer ends the wait.
			SignUpActivity.this.activityView.setVisibility(View.INVISIBLE);

			if (UserHelper.SIGNED_IN.equals(intent.getAction()))
			{
				SignUpActivity.this.finish();
			}
			else
			{
				// FAILED_TO_SIGN_IN is the only other registered action; its NOTIFICATION_MESSAGE
				// extra is shown.
				MCAlertDialog.showErrorWithText(intent.getStringExtra(UserHelper.NOTIFICATION_MESSAGE), SignUpActivity.this);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.sign_up_activity);

		this.activityView = this.findViewById(R.id.activityView);
		this.nameEditText = this.findViewById(R.id.nameEditText);
		this.emailEditText = this.findViewById(R.id.emailEditText);
		this.passwordEditText = this.findViewById(R.id.passwordEditText);

		IntentFilter filter = new IntentFilter();
		filter.addAction(UserHelper.SIGNED_IN);
		filter.addAction(UserHelper.FAILED_TO_SIGN_IN);
		// The sign-up answer arrives as a sign-in action, so only these two are needed.
		LocalBroadcastManager.getInstance(this).registerReceiver(this.userReceiver, filter);

		Button closeButton = this.findViewById(R.id.closeButton);
		closeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				SignUpActivity.this.finish();
			}
		});

		Button signUpButton = this.findViewById(R.id.signUpButton);
		signUpButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				SignUpActivity.this.activityView.setVisibility(View.VISIBLE);
				// All three fields are read at click time and sent unchecked.
				new UserHelper(SignUpActivity.this).signUp(SignUpActivity.this.nameEditText.getText().toString(),
						SignUpActivity.this.emailEditText.getText().toString(),
						SignUpActivity.this.passwordEditText.getText().toString(), SignUpActivity.this);
			}
		});
	}

	@Override
	protected void onDestroy()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(this.userReceiver);
		super.onDestroy();
	}
}
