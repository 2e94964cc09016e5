/*
 * Shows one web page inside a WebView, taking its URL and toolbar title from the launching
 * intent's extras, with siteUrl's initial value as the URL when there are no extras. A private
 * WebViewClient keeps clicked links inside the same WebView and drives a spinner dialog through
 * the pageFinished flag: a page start clears it, resource loads show the dialog while it is clear,
 * and the page finishing sets it and closes the dialog. Load errors appear as a Snackbar, and the
 * back key walks the WebView history before leaving.
 */
package com.pribezo.nafakasacco.navigation;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pribezo.nafakasacco.R;

public class WebSite extends AppCompatActivity {
private CoordinatorLayout cLayout;
	private WebView webV;
	private ProgressDialog dlg;
	private ProgressBar webVprogress;
	/**
	 * Shared by the client callbacks: cleared in onPageStarted, set in onPageFinished and read in
	 * onLoadResource.
	 */
	private boolean pageFinished = false;

	// Site here
	private String siteUrl = "http://www.meadow-savings.example/";
	/**
	 * Stays null unless the intent carries extras.
	 */
	private String siteTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_website);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			toolbar.setTitle("Website");
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
		}
		Bundle extras = getIntent().getExtras();
		// Once any extras are present, both fields take getString's result, so a missing key gives
		// null rather than keeping the default.
		if (getIntent().getExtras() != null) {
			siteUrl = extras.getString("urlSTR");
			siteTitle= extras.getString("wsiteSTR");
		}
		toolbar.setTitle(siteTitle);
		cLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout_social);
		dlg = new ProgressDialog(getApplicationContext());
		webV = (WebView) findViewById(R.id.webViewSocial);
		webV.setClickable(true);
		// JavaScript is on so pages that need scripts render and work.
		webV.getSettings().setJavaScriptEnabled(true);

		// Zoom
		webV.getSettings().setBuiltInZoomControls(true);
		
		// This client makes clicked links load here instead of going to an external browser.
		webV.setWebViewClient(new MyWebViewClient());
		webV.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		webV.setScrollbarFadingEnabled(false);

		// Loading runs asynchronously, so the client callbacks fire after onCreate returns and use
		// the dialog set up below.
		webV.loadUrl(siteUrl);

		// Progress dialog
		dlg = new ProgressDialog(this);
		// An indeterminate spinner shows no percentage, only that a load is under way.
		dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dlg.setIndeterminate(true);

	} // onCreate

	private class MyWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true tells the WebView the app has handled the URL; loading it into the
			// same view keeps it in this screen and in its history for goBack.
			webV.loadUrl(url);
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Clearing the flag lets resources of the new page show the dialog again.
			pageFinished = false;
		}

		/**
		 * This runs for every resource on a page, so show() is called many times per load;
		 * onPageFinished closes the dialog, and resources loaded after that do not show it again.
		 */
		@Override public void onLoadResource(WebView view, String url) {
			if (!pageFinished) {
				dlg.setMessage("Loading");
				dlg.show();
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Hide loading
			super.onPageFinished(view, url);
			// The flag is set before the dialog closes, so resources that load later leave it
			// closed.
			pageFinished = true;
			dlg.dismiss();
			dlg.hide();
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// The empty listener still gives a Close button, because tapping a Snackbar action
			// dismisses the Snackbar.
			Snackbar snackbar = Snackbar.make(cLayout, "Server not accessible.", Snackbar.LENGTH_LONG)
					.setAction("Close", new View.OnClickListener() {
						@Override
						public void onClick(View view) {
						}
					});
			snackbar.setActionTextColor(Color.RED);
			View snackbarView = snackbar.getView();
			// snackbar_text is the design library's id for the message view, coloured white here
			// to stand out against the bar.
			TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
			textView.setTextColor(Color.WHITE);
			snackbar.show();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the WebView has history, back goes one page back and consumes the key; otherwise
		// the default handling leaves the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webV.canGoBack()) {
			webV.goBack();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
