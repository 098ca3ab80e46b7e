/*
 * Builds a list row in code for one product and keeps it in step with the product's status.
 * setProduct fills the texts, picks which of the action, archive, progress and video controls
 * show, and labels the action button. A tap on the action button reads the status again and calls
 * the matching product method: purchase, download, view or update. Covers load off the main
 * thread, and a row that has moved to another product ignores the old product's cover.
 */
package com.lanrevel.magcast.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.altaren.bcdjbfdigbffei.R;
import com.lanrevel.magcast.activities.WebViewActivity;
import com.lanrevel.magcast.constants.MCProductStatus;
import com.lanrevel.magcast.helpers.MCPurchaseHelper;
import com.lanrevel.magcast.models.MCProduct;

/**
 * One row of the issues list (IssuesListAdapter): cover, name, date, price and the actions the
 * product's status allows. The adapter recycles rows, so setProduct refreshes everything.
 */
public class IssueSmallView extends LinearLayout
{
	/**
	 * Used to build the child views and start the video screen, and cast to Activity to open an
	 * issue, so viewing needs an Activity here.
	 */
	private Context context;
	/**
	 * The product shown now; cover callbacks compare against it to drop stale results.
	 */
	private MCProduct product;

	private ImageView coverImageView;
	private TextView nameTextView;
	private TextView dateTextView;
	private TextView priceTextView;
	private Button actionButton;
	private Button archiveButton;
	private Button videoButton;
	private ProgressBar downloadProgressBar;

	/**
	 * Cover results are posted through this handler because views may only be changed on the main
	 * thread.
	 */
	private Handler mainHandler = new Handler(Looper.getMainLooper());

	public IssueSmallView(MCProduct product, Context context)
	{
		super(context);
		this.context = context;
		this.buildViews();
		// Runs after buildViews, since setProduct writes into the views buildViews creates.
		this.setProduct(product);
	}

	private void buildViews()
	{
		this.setOrientation(LinearLayout.HORIZONTAL);
		int padding = this.dp(8);
		this.setPadding(padding, padding, padding, padding);

		this.coverImageView = new ImageView(this.context);
		this.coverImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// Cover box of 90 by 120 dp, scaled to fit without cropping.
		LinearLayout.LayoutParams coverParams = new LinearLayout.LayoutParams(this.dp(90), this.dp(120));
		coverParams.rightMargin = padding;
		this.addView(this.coverImageView, coverParams);

		LinearLayout detailsLayout = new LinearLayout(this.context);
		detailsLayout.setOrientation(LinearLayout.VERTICAL);

		this.nameTextView = new TextView(this.context);
		this.nameTextView.setTypeface(Typeface.DEFAULT_BOLD);
		this.nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		detailsLayout.addView(this.nameTextView);

		this.dateTextView = new TextView(this.context);
		detailsLayout.addView(this.dateTextView);

		this.priceTextView = new TextView(this.context);
		detailsLayout.addView(this.priceTextView);

		LinearLayout buttonsLayout = new LinearLayout(this.context);
		buttonsLayout.setOrientation(LinearLayout.HORIZONTAL);

		this.actionButton = new Button(this.context);
		this.actionButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				IssueSmallView.this.performAction();
			}
		});
		buttonsLayout.addView(this.actionButton);

		this.archiveButton = new Button(this.context);
		this.archiveButton.setText(R.string.archive);
		this.archiveButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				IssueSmallView.this.product.archive(IssueSmallView.this.context);
			}
		});
		buttonsLayout.addView(this.archiveButton);

		this.downloadProgressBar = new ProgressBar(this.context, null, android.R.attr.progressBarStyleHorizontal);
		this.downloadProgressBar.setMax(100);
		// Weight 1 lets the progress bar take the width left over by the visible buttons.
		buttonsLayout.addView(this.downloadProgressBar, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

		this.videoButton = new Button(this.context);
		this.videoButton.setText(R.string.video);
		this.videoButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				IssueSmallView.this.showVideo();
			}
		});
		buttonsLayout.addView(this.videoButton);

		detailsLayout.addView(buttonsLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		// The details column takes all the width left beside the cover.
		this.addView(detailsLayout, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
	}

	public void setProduct(MCProduct product)
	{
		// The same instance again, as on a refresh after a status change, keeps the cover; a
		// different product cancels the old one's cover download and starts a new one.
		if (this.product != product)
		{
			if (this.product != null)
			{
				this.product.cancelCoverDownload();
			}
			this.product = product;
			this.loadCover();
		}

		this.nameTextView.setText(product.getName());
		this.dateTextView.setText(product.getFormattedDate());
		this.priceTextView.setText(product.getPrice());
		// The video button shows only when the product has video html.
		this.videoButton.setVisibility(product.getVideoHtml() != null ? View.VISIBLE : View.GONE);

		int status = product.getStatus();

		// The action is hidden while downloading, where the progress bar takes its place, and
		// disabled while purchasing so a second tap cannot start another purchase; archive shows
		// only for an available issue.
		this.actionButton.setVisibility(status == MCProductStatus.MCProductStatusDownloading ? View.GONE : View.VISIBLE);
		this.actionButton.setEnabled(status != MCProductStatus.MCProductStatusPurchasing);
		this.archiveButton.setVisibility(status == MCProductStatus.MCProductStatusAvailable ? View.VISIBLE : View.GONE);
		this.downloadProgressBar.setVisibility(status == MCProductStatus.MCProductStatusDownloading ? View.VISIBLE : View.GONE);

		switch (status)
		{
		case MCProductStatus.MCProductStatusNotAvailable:
			// Subscribers-only issues show Download rather than Purchase, matching performAction,
			// which downloads them instead of buying them.
			this.actionButton.setText(product.isSubscribersOnly() ? R.string.download : R.string.purchase);
			break;

		case MCProductStatus.MCProductStatusDownloading:
			// No label is set for this status, since the button is hidden.
			this.updateProgress();
			break;

		case MCProductStatus.MCProductStatusAvailable:
			this.actionButton.setText(R.string.view);
			break;

		case MCProductStatus.MCProductStatusPurchased:
			this.actionButton.setText(R.string.download);
			break;

		case MCProductStatus.MCProductStatusPurchasing:
			this.actionButton.setText(R.string.purchasing);
			break;

		case MCProductStatus.MCProductStatusNewIssueAvailable:
			this.actionButton.setText(R.string.update);
			break;
		}
	}

	private void updateProgress()
	{
		long fileSize = this.product.getFileSize();
		if (fileSize > 0)
		{
			this.downloadProgressBar.setIndeterminate(false);
			// Percent from bytes, multiplied before dividing so integer division keeps precision:
			// 2,500 of 10,000 gives 2,500 * 100 / 10,000 = 25.
			this.downloadProgressBar.setProgress((int) (this.product.getDownloaded() * 100 / fileSize));
		}
		else
		{
			// The size is known only once the archive's connection is open.
			this.downloadProgressBar.setIndeterminate(true);
		}
	}

	/**
	 * The action of the button follows the status at the time of the tap.
	 */
	private void performAction()
	{
		// Downloading and Purchasing have no case and do nothing; the button is hidden or disabled
		// in those states anyway.
		switch (this.product.getStatus())
		{
		case MCProductStatus.MCProductStatusNotAvailable:
			if (this.product.isSubscribersOnly())
			{
				// The server refuses non-subscribers, and the product shows why.
				this.product.download();
			}
			else
			{
				// Buys through the Play Store billing helper.
				this.product.purchase(MCPurchaseHelper.PlayStoreBillingHelper);
			}
			break;

		case MCProductStatus.MCProductStatusPurchased:
			this.product.download();
			break;

		case MCProductStatus.MCProductStatusAvailable:
			// The cast fails for any context that is not an Activity.
			this.product.view((Activity) this.context);
			break;

		case MCProductStatus.MCProductStatusNewIssueAvailable:
			this.product.downloadUpdatedIssue();
			break;
		}
	}

	private void showVideo()
	{
		Intent intent = new Intent(this.context, WebViewActivity.class);
		// The video screen gets the html itself, with a top bar and no bottom bar.
		intent.putExtra("htmlContent", this.product.getVideoHtml());
		intent.putExtra("displayBottomBar", false);
		intent.putExtra("displayTopBar", true);
		this.context.startActivity(intent);
	}

	/**
	 * Gets the cover on a new thread and shows it on the main thread, unless the row has
	 * another product by then.
	 */
	private void loadCover()
	{
		// Cleared first so a recycled row never shows the previous product's cover while the new
		// one loads.
		this.coverImageView.setImageBitmap(null);

		// Kept in a final local so the check on the main thread compares the product the load
		// began with against the row's product at that moment.
		final MCProduct coverProduct = this.product;
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// getCoverBitmap runs on the worker thread, off the main thread.
				final Bitmap cover = coverProduct.getCoverBitmap();
				IssueSmallView.this.mainHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						// A null cover leaves the row blank; a cover for a product the row no
						// longer shows is dropped.
						if (cover != null && IssueSmallView.this.product == coverProduct)
						{
							IssueSmallView.this.coverImageView.setImageBitmap(cover);
						}
					}
				});
			}
		}).start();
	}

	private int dp(int value)
	{
		// Converts dp to pixels with the screen density, truncated to an int: 8 dp at density 2.0
		// gives 16 px.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, this.getResources().getDisplayMetrics());
	}
}
