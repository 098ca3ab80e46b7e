/*
 * Shows either a URL or a string of inline HTML in a WebView. Intent extras toggle the top bar,
 * bottom bar and close button. Lifecycle and key events are passed to a video helper attached to
 * the web view. In inline-HTML mode, tapped links go first to UrlActionHelper.
 */
package com.lanrevel.magcast.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.altaren.bcdjbfdigbffei.R;
import com.lanrevel.magcast.helpers.PlayWebViewVideoHelper;
import com.lanrevel.magcast.helpers.UrlActionHelper;
import com.lanrevel.magcast.views.BottomBarView;

public class WebViewActivity extends BaseActivity {

	private WebView webView;
	private ProgressBar activityView;

	private boolean displayBottomBar;
	private boolean displayCloseButton;
	private boolean displayTopBar;

	private String htmlContent;
	private String url;

	private PlayWebViewVideoHelper playVideoHelper;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_view_activity);

		// The launching intent must carry extras. Defaults: bottom bar shown, close button hidden,
		// top bar hidden when the key is absent.
		Bundle extras = getIntent().getExtras();
		this.displayBottomBar = extras.getBoolean("displayBottomBar", true);
		this.displayCloseButton = extras.getBoolean("displayCloseButton", false);
		this.displayTopBar = extras.getBoolean("displayTopBar");
		this.htmlContent = extras.getString("htmlContent");
		this.url = extras.getString("url");

		// replace changes every "<style>" occurrence, adding a rule that shrinks images to the
		// page width. HTML without a style tag gets no such rule.
		if (this.htmlContent != null){
			String img = "<style>img {max-width: 100%;}";
			this.htmlContent = this.htmlContent.replace("<style>", img);
		}

		this.playVideoHelper = new PlayWebViewVideoHelper();

		this.loadViewComponents();
		
	}

	@Override
	public void onPause(){
		super.onPause();
		this.playVideoHelper.onPause();
	}

	@Override
	public void onResume(){
		super.onResume();
		this.playVideoHelper.onResume();
	}

	@Override
	public void onStop(){
		super.onStop();
		this.playVideoHelper.onStop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The video helper sees key events first; only those it leaves unhandled reach the default
		// handling.
		return this.playVideoHelper.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("activity", "On activity request Subscription activity " + requestCode + " "+resultCode);
		if (requestCode == 1001){
			Log.d("purchase", "Received purchase result");
		}
	}

	protected void onDestroy(){
		super.onDestroy();
		this.playVideoHelper.onDestroy();
	}

	private void loadViewComponents(){
		this.activityView = this.findViewById(R.id.activityView);
		BottomBarView bottomBar = findViewById(R.id.bottomBar);
		Button closeButton = this.findViewById(R.id.closeButton);
		RelativeLayout topBar = this.findViewById(R.id.topBar);
		
		this.webView = this.findViewById(R.id.webView);

		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				finish();
			}
		});
		
		bottomBar.setParentActivity(this);
		
		if (this.displayTopBar){
			topBar.setVisibility(View.VISIBLE);
		} else {
			topBar.setVisibility(View.GONE);
		}

		if (this.displayBottomBar){
			bottomBar.setVisibility(View.VISIBLE);
		} else {
			bottomBar.setVisibility(View.GONE);
		}

		if (this.displayCloseButton){
			closeButton.setVisibility(View.VISIBLE);
		} else {
			closeButton.setVisibility(View.GONE);
		}

		Button doneButton = this.findViewById(R.id.doneButton);
		doneButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				WebViewActivity.this.finish();
			}
		});

		WebSettings settings = this.webView.getSettings();

		//Turn on JavaScript
		settings.setJavaScriptEnabled(true);
		settings.setBuiltInZoomControls(true);

        //Media files
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setDomStorageEnabled(true);

		// Captured so the client can tell inline mode (url is null) from URL mode.
		final String currentUrl = this.url;

		this.webView.setWebViewClient(new WebViewClient(){

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url){
				boolean handled = false;
				// Links are only intercepted when showing inline HTML content
				if (currentUrl == null){
					UrlActionHelper urlHelper = new UrlActionHelper();
					if (urlHelper.performAction(url, WebViewActivity.this, WebViewActivity.this.webView)
							|| super.shouldOverrideUrlLoading(view, url)){
						handled = true;
					}
				}
				return handled;
			}

			@Override
			public void onPageFinished(WebView view, String url){
				super.onPageFinished(view, url);
				// Hides the loading spinner once a page has finished loading.
				WebViewActivity.this.activityView.setVisibility(View.INVISIBLE);
			}

		});

		this.playVideoHelper.setWebViewForVideoPlay(this, this.webView, null);

		if (this.url != null){
			this.webView.loadUrl(this.url);
		} else {
			this.webView.loadDataWithBaseURL("file:///", this.htmlContent, "text/html; charset=utf-8", "utf-8", null);
		}



	}

}
