/*
 * Shows a web page in a WebView for a caller that started this screen for a result, and hands back
 * the first followed link ending in a Minecraft pack extension. initViews reads the title, URL and
 * optional resource regex from the launching Intent, wires the buttons, configures the WebView and
 * loads the page. navigationClickListener then drives back, forward and reload on that same
 * webView field. The screen returns RESULT_OK with DOWNLOAD_URL when a .mcpack, .mcworld or
 * .mcaddon link is followed, and RESULT_CANCELED from the left button or the back key.
 */
package brarevo.minecraft.mods.spongebob.bikinibottom;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.consent.DebugLog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdflyActivity extends AppCompatActivity {

	/**
	 * Set in onCreate before initViews runs; the WebViewClient's error toast uses it as its
	 * Context.
	 */
	Context context;
	ProgressBar progressBar;
	WebView webView;
	private ImageButton backButton, forwardButton, refreshButton;
	private String url;
	protected MyApplication app;
	
	private void initViews() {
		
		findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Returns the launching Intent unchanged with RESULT_CANCELED, the same result the
				// back key gives.
				setResult(Activity.RESULT_CANCELED, getIntent());
				finish();
			}
		});
		findViewById(R.id.btn_right).setOnClickListener(navigationClickListener);
		progressBar = findViewById(R.id.progress);
		String title = getIntent().getStringExtra("WEBVIEW_TITLE");
		final String weburl = getIntent().getStringExtra("WEBVIEW_URL");
		url = weburl;
		
		backButton = findViewById(R.id.web_to_pre);
		forwardButton = findViewById(R.id.web_to_post);
		refreshButton = findViewById(R.id.web_refresh);
		
		backButton.setOnClickListener(navigationClickListener);
		forwardButton.setOnClickListener(navigationClickListener);
		refreshButton.setOnClickListener(navigationClickListener);
		
		String regexString = getIntent().getStringExtra("WEBVIEW_REGEX");
		// Without the extra the pattern is null and resource URLs are not checked; an invalid
		// pattern makes Pattern.compile throw out of onCreate.
		final Pattern resourcePattern = regexString != null ? Pattern.compile(regexString) : null;
		
		if (title == null) { title = ""; }
		
		((TextView) findViewById(R.id.txt_title)).setText(title);
		
		// With no URL extra the WebView is neither configured nor loaded, webView stays null, and
		// every navigation button does nothing.
		if (weburl != null) {
			
			webView = findViewById(R.id.webview);
				
			WebSettings webSettings = webView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setLoadsImagesAutomatically(true);
			webSettings.setLoadWithOverviewMode(true); 
			webSettings.setUseWideViewPort(true);
			webSettings.setDomStorageEnabled(true);
			webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY); 	/* ScrollOut Of Overlay */
			webView.setWebChromeClient(new WebChromeClient() {
				
				@Override
				public void onProgressChanged(WebView view, int newProgress) {
					progressBar.setProgress(newProgress);
					// The bar disappears only at 100 percent and shows again when a later load
					// reports less.
					progressBar.setVisibility(newProgress == 100 ? View.GONE : View.VISIBLE);						
				}
			});
			
			webView.setWebViewClient(new WebViewClient(){

				@Override
				public void onLoadResource(WebView webview, String url) {

					if (resourcePattern != null) {
						Matcher matcher = resourcePattern.matcher(url);

						// matches() tests the whole URL rather than a substring, and a hit is only
						// logged.
						if (matcher.matches()) {
							Log.d("ActivityWebview", "On Load Resource URL: " + url);
						}
					}
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					Log.d("ActivityWebview", "Finished loading URL: " + url);
				}

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					Log.d("ActivityWebview", "Start loading URL: " + url);
				}

				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					Log.e("ActivityWebview", "Error: " + description);
					Toast.makeText(context, "Failed : " + description, Toast.LENGTH_SHORT).show();
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					DebugLog.debug(DebugLog.callerTag(), "adfly Test.." + url);
					// The extension test ignores case, so a link ending in .MCPACK is returned
					// too; the caller reads the URL from DOWNLOAD_URL on the original Intent.
					if (url.toLowerCase().endsWith(".mcpack") || url.toLowerCase().endsWith(".mcworld") || url.toLowerCase().endsWith(".mcaddon")) {
						Intent resultIntent = getIntent();
						resultIntent.putExtra("DOWNLOAD_URL", url);
						setResult(Activity.RESULT_OK, resultIntent);
						finish();
					}

					// Only http and https stay in the WebView; any other scheme goes to whatever
					// app handles ACTION_VIEW, and when none exists the exception is printed and
					// the link is still consumed by returning true.
					if (!url.startsWith("http:") && !url.startsWith("https:")) {

						// to check is there any application which can handle
						// the URL Scheme
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
						}

						return true;
					}
					// for loading the clicked pages into the Webview
					return false;
				}
			});
			
			webView.loadUrl(weburl);
		}

		
	}
	
	/**
	 * Shared by the back, forward, refresh and right buttons; it branches on the clicked view id,
	 * and back or forward moves only when history exists in that direction.
	 */
	private View.OnClickListener navigationClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (webView != null) {
				int resId = v.getId();
				if (resId == R.id.web_refresh) {
					webView.reload();
				} else if (resId == R.id.web_to_pre) {
					if (webView.canGoBack()) {
						webView.goBack();
					}
				} else if (resId == R.id.web_to_post) {
					if (webView.canGoForward()) {
						webView.goForward();
					}
				}
				// The right header button acts as a second reload.
				if(v.getId() == R.id.btn_right)
					webView.reload();
			}
		}
	};

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	public void onBackPressed() {
		// The back key closes the screen with RESULT_CANCELED instead of stepping back through the
		// page history.
		setResult(RESULT_CANCELED, getIntent());
		finish();
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_adfly);
		
		app = ((MyApplication) getApplicationContext());
		
		// Must be assigned before initViews so the WebViewClient's toast has a Context.
		context = this;
		
		// Phones are locked to portrait, while tablets keep free rotation.
		if (!MyApplication.isTablet(this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
		}
		initViews();
		
	}


	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}


}
