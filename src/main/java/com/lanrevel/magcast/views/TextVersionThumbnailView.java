/*
 * Builds a padded tile showing an article's title in white and switches its background between the
 * thumbnail and selected colors. It keeps no selected flag, so the caller decides which tile is
 * selected and must deselect the others.
 */
package com.lanrevel.magcast.views;

import android.content.Context;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altaren.bcdjbfdigbffei.R;
import com.lanrevel.magcast.entities.Article;

/**
 * One article in the text version's thumbnails column: its title, highlighted when selected.
 */
public class TextVersionThumbnailView extends LinearLayout
{
	public TextVersionThumbnailView(Article article, Context context)
	{
		super(context);
		this.setOrientation(LinearLayout.VERTICAL);

		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
		this.setPadding(padding, padding, padding, padding);

		TextView titleTextView = new TextView(context);
		titleTextView.setText(article.getTitle());
		titleTextView.setTextColor(context.getResources().getColor(R.color.white_color));
		titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		this.addView(titleTextView);

		// Each tile starts with the unselected background until select is called.
		this.deselect();
	}

	public void select()
	{
		this.setBackgroundColor(this.getResources().getColor(R.color.thumbnail_selected_color));
	}

	public void deselect()
	{
		this.setBackgroundColor(this.getResources().getColor(R.color.thumbnail_color));
	}
}
