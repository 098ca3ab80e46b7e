/*
 * Builds a horizontal bar of two equal-width buttons in code and turns their taps into activity
 * starts on the activity given through setParentActivity. The issues button returns to the home
 * screen and closes the current one; the subscriptions button opens the subscription screen on
 * top, keeping the current screen under it.
 */
package com.lanrevel.magcast.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.altaren.bcdjbfdigbffei.R;
import com.lanrevel.magcast.activities.HomeViewActivity;
import com.lanrevel.magcast.activities.SubscriptionActivity;

/**
 * Bar at the bottom of web_view_activity: one button back to the issue list, one to the
 * subscriptions.
 */
public class BottomBarView extends LinearLayout
{
	/**
	 * Must be set before either button is tapped; both handlers start activities from it.
	 */
	private Activity parentActivity;

	public BottomBarView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.setOrientation(LinearLayout.HORIZONTAL);
		this.setBackgroundColor(context.getResources().getColor(R.color.bar_color));

		Button issuesButton = new Button(context);
		issuesButton.setText(R.string.issues);
		issuesButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				BottomBarView.this.showIssues();
			}
		});
		// Width 0 with weight 1 on both buttons splits the bar's width evenly between them.
		this.addView(issuesButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

		Button subscriptionsButton = new Button(context);
		subscriptionsButton.setText(R.string.subscriptions);
		subscriptionsButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				BottomBarView.this.showSubscriptions();
			}
		});
		this.addView(subscriptionsButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
	}

	public void setParentActivity(Activity parentActivity)
	{
		this.parentActivity = parentActivity;
	}

	private void showIssues()
	{
		// Back to the home screen already in the stack, closing what lies above it.
		Intent intent = new Intent(this.parentActivity, HomeViewActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		this.parentActivity.startActivity(intent);
		// Finishing also closes the current screen when home was not in its stack and a new home
		// screen was started instead.
		this.parentActivity.finish();
	}

	private void showSubscriptions()
	{
		Intent intent = new Intent(this.parentActivity, SubscriptionActivity.class);
		// No flags and no finish, so Back from the subscriptions returns to this screen.
		this.parentActivity.startActivity(intent);
	}
}
