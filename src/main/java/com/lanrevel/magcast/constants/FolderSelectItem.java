/*
 * A horizontal row with a single 16 sp title, padded 10 dp on every side, built in code for each
 * folder spinner item.
 */
package com.lanrevel.magcast.constants;

import android.content.Context;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One row of the folder Spinner (FolderSelectAdapter): the folder's title.
 */
public class FolderSelectItem extends LinearLayout
{
	private TextView titleTextView;

	public FolderSelectItem(Context context)
	{
		super(context);
		this.setOrientation(LinearLayout.HORIZONTAL);

		// 10 dp turned into pixels for this screen, for example 20 px at density 2.0; the cast
		// drops any fraction.
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
		this.setPadding(padding, padding, padding, padding);

		this.titleTextView = new TextView(context);
		// Sp units also follow the user's font size setting.
		this.titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		this.addView(this.titleTextView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	public void setTitle(String title)
	{
		this.titleTextView.setText(title);
	}
}
