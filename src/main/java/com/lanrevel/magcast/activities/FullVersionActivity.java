package com.lanrevel.magcast.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import com.altaren.bcdjbfdigbffei.R;
import com.lanrevel.magcast.adapters.FullVersionActivityPagerAdapter;
import com.lanrevel.magcast.helpers.MCAlertDialog;

/**
 * The html pages, one per screen in portrait and two in landscape.
 */
public class FullVersionActivity extends BasePreviewActivity
{
	private FullVersionActivityPagerAdapter pagerAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.full_version_view_activity);

		if (this.product != null)
		{
			this.loadViewComponents();
		}
	}

	@Override
	public void goToPageWithFilename(String filename)
	{
		int index = this.pagerAdapter.getPageIndexWithFilename(filename);
		if (index != -1)
		{
			this.contentView.setCurrentItem(index);
		}
		else
		{
			MCAlertDialog.showErrorWithText(this.getString(R.string.page_not_available), this);
		}
	}

	@Override
	protected void loadViewComponents()
	{
		super.loadViewComponents();

		this.prepareTopBarButtons();
		this.prepareContentView();
	}

	private void prepareTopBarButtons()
	{
		Button doneButton = this.findViewById(R.id.doneButton);
		doneButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		Button textVersionButton = this.findViewById(R.id.textVersionButton);
		if (this.product.getDisplayType() == 0)
		{
			// The issue has no text version.
			textVersionButton.setVisibility(View.GONE);
		}
		else
		{
			textVersionButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					enableSwitchToDisplayType(1);
					finish();
				}
			});
		}
	}

	private void prepareContentView()
	{
		this.pagerAdapter = new FullVersionActivityPagerAdapter(this.getSupportFragmentManager());
		this.pagerAdapter.setProduct(this.product);
		this.pagerAdapter.setScreenOrientation(this.getResources().getConfiguration().orientation);

		this.contentView = this.findViewById(R.id.contentView);
		this.contentView.setOffscreenPageLimit(3);
		this.contentView.setAdapter(this.pagerAdapter);
		this.contentView.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
		{
			@Override
			public void onPageSelected(int index)
			{
				FullVersionActivity.this.setCurrentPageIndex(index);
			}
		});

		SharedPreferences preferences = this.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
		int currentPage = preferences.getInt(this.getCurrentPageIndexFieldName(), 0);
		this.contentView.setCurrentItem(currentPage);
	}
}
