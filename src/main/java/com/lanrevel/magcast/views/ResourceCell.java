/*
 * Builds a list row in code with an icon, a bold title and a description. The texts are set
 * directly, while the icon is fetched over HTTP on a new thread and applied on the main thread.
 * The cell remembers the url it should show, so a recycled cell drops icons that arrive for an
 * earlier url.
 */
package com.lanrevel.magcast.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One row of the resources list (ResourcesListAdapter): icon, title and description.
 */
public class ResourceCell extends LinearLayout
{
	private ImageView iconImageView;
	private TextView titleTextView;
	private TextView descriptionTextView;

	/** Url of the icon this cell shows now; a finished download for another url is dropped. */
	private String iconImageUrl;

	/**
	 * Posts finished downloads back to the main thread, where the ImageView may be changed.
	 */
	private Handler mainHandler = new Handler(Looper.getMainLooper());

	public ResourceCell(Context context)
	{
		super(context);
		this.setOrientation(LinearLayout.HORIZONTAL);

		int padding = this.dp(8);
		this.setPadding(padding, padding, padding, padding);

		this.iconImageView = new ImageView(context);
		this.iconImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// A 64 dp square icon, cropped to fill the square.
		LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(this.dp(64), this.dp(64));
		iconParams.rightMargin = padding;
		this.addView(this.iconImageView, iconParams);

		LinearLayout textsLayout = new LinearLayout(context);
		textsLayout.setOrientation(LinearLayout.VERTICAL);

		this.titleTextView = new TextView(context);
		this.titleTextView.setTypeface(Typeface.DEFAULT_BOLD);
		this.titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		textsLayout.addView(this.titleTextView);

		this.descriptionTextView = new TextView(context);
		this.descriptionTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		textsLayout.addView(this.descriptionTextView);

		this.addView(textsLayout, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
	}

	public void setTitle(String title)
	{
		this.titleTextView.setText(title);
	}

	public void setDescription(String description)
	{
		this.descriptionTextView.setText(description);
	}

	/**
	 * Downloads the icon on a new thread and shows it on the main thread. The same url again
	 * keeps the icon already loaded or loading.
	 */
	public void setIconImageUrl(final String url)
	{
		// Repeating the current non-null url returns at once, with no new thread and the icon left
		// as it is.
		if (url != null && url.equals(this.iconImageUrl))
		{
			return;
		}

		// Stored before clearing, so a download still running for the old url fails the check
		// below and is discarded.
		this.iconImageUrl = url;
		this.iconImageView.setImageBitmap(null);

		// A null or empty url leaves the icon cleared and starts no download.
		if (url == null || url.length() == 0)
		{
			return;
		}

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				final Bitmap bitmap = ResourceCell.this.downloadBitmap(url);
				ResourceCell.this.mainHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						// Example: url a is set, then b before a finishes; a's bitmap arrives, a
						// does not equal b, so nothing changes and b's icon still has its turn.
						if (bitmap != null && url.equals(ResourceCell.this.iconImageUrl))
						{
							ResourceCell.this.iconImageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		}).start();
	}

	private Bitmap downloadBitmap(String url)
	{
		Bitmap bitmap = null;
		try
		{
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setDoInput(true);
			connection.connect();
			InputStream input = connection.getInputStream();
			// decodeStream gives null for data that is not an image; that null, like a failed
			// connection, leaves the icon empty.
			bitmap = BitmapFactory.decodeStream(input);
			input.close();
			connection.disconnect();
		}
		catch (IOException e)
		{
			// Errors are only logged, and the caller gets null.
			e.printStackTrace();
		}
		return bitmap;
	}

	private int dp(int value)
	{
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, this.getResources().getDisplayMetrics());
	}
}
