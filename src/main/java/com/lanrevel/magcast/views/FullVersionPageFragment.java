/*
 * Shows one issue page by reading the html file itself, passing it through
 * HtmlHelper.prepareAppHtml and loading the result into a WebView built in code, with the file url
 * as base. Link taps go to UrlActionHelper, and video playback is set up through the host's
 * helper, so the host must be a BasePreviewActivity or the cast fails. When the host is a
 * TextVersionActivity, the text zoom follows that activity's font size through a local broadcast
 * registered in onCreateView and unregistered in onDestroyView, which also drops the WebView.
 */
package com.lanrevel.magcast.views;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.altaren.bcdjbfdigbffei.R;
import com.lanrevel.magcast.activities.BasePreviewActivity;
import com.lanrevel.magcast.activities.TextVersionActivity;
import com.lanrevel.magcast.helpers.HtmlHelper;
import com.lanrevel.magcast.helpers.UrlActionHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * One page of an issue: the html file given as argument "url" (a file:/// url) in a WebView.
 */
public class FullVersionPageFragment extends Fragment
{
	private WebView webView;

	/** Follows the text version's font size; registered only inside TextVersionActivity. */
	private BroadcastReceiver fontSizeReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			FullVersionPageFragment.this.updateTextZoom();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Activity activity = this.getActivity();
		// Arguments must hold "url"; a missing bundle fails here and a missing key fails in
		// readPage.
		String pageUrl = this.getArguments().getString("url");

		this.webView = new WebView(activity);

		WebSettings settings = this.webView.getSettings();
		settings.setJavaScriptEnabled(true);
		// File access lets the page's relative references, resolved against its file base url,
		// load from disk.
		settings.setAllowFileAccess(true);
		settings.setDomStorageEnabled(true);

		this.webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				Activity currentActivity = FullVersionPageFragment.this.getActivity();
				ViewGroup mainContainer = currentActivity.findViewById(R.id.mainContainer);
				// Returning true stops the WebView from loading the url itself; the helper's
				// answer decides this per url.
				return new UrlActionHelper().performAction(url, currentActivity, mainContainer);
			}
		});

		((BasePreviewActivity) activity).getPlayVideoHelper().setWebViewForVideoPlay(activity, this.webView, null);

		if (activity instanceof TextVersionActivity)
		{
			// Set before the first load, so the page opens at the current size instead of resizing
			// after a broadcast.
			this.updateTextZoom();
			LocalBroadcastManager.getInstance(activity).registerReceiver(this.fontSizeReceiver, new IntentFilter(TextVersionActivity.FONT_SIZE_CHANGED));
		}

		String html = HtmlHelper.prepareAppHtml(this.readPage(pageUrl));
		// The file url as base lets relative paths in the page resolve against its folder.
		this.webView.loadDataWithBaseURL(pageUrl, html, "text/html", "utf-8", null);

		return this.webView;
	}

	@Override
	public void onDestroyView()
	{
		LocalBroadcastManager.getInstance(this.requireContext()).unregisterReceiver(this.fontSizeReceiver);
		// Cleared so a broadcast arriving afterwards finds null and updateTextZoom does nothing.
		this.webView = null;
		super.onDestroyView();
	}

	private void updateTextZoom()
	{
		Activity activity = this.getActivity();
		if (this.webView != null && activity instanceof TextVersionActivity)
		{
			// The font size runs from 100 to 200, a percentage of the page's own size.
			this.webView.getSettings().setTextZoom(((TextVersionActivity) activity).getCurrentFontSize());
		}
	}

	/**
	 * The page file's text; empty when it cannot be read.
	 */
	private String readPage(String pageUrl)
	{
		String path = "/" + pageUrl.replaceFirst("^file:/+", "");
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		try
		{
			FileInputStream input = new FileInputStream(new File(path));
			byte[] buffer = new byte[8192];
			int read;
			while ((read = input.read(buffer)) != -1)
			{
				content.write(buffer, 0, read);
			}
			input.close();
			// Decoded only once all bytes are in, so a UTF-8 character split across two 8192-byte
			// reads stays whole.
			return content.toString("UTF-8");
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return "";
		}
	}
}
