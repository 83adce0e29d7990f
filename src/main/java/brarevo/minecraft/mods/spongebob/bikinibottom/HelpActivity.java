/*
 * Shows a web page passed in through the intent (WEBVIEW_URL, with optional WEBVIEW_TITLE and
 * WEBVIEW_REGEX) in an in-app WebView with back, forward and refresh buttons. onCreate calls
 * setupWebView, which wires the buttons. Only when a URL is present does it also configure the
 * WebView, a progress bar driven by page load progress, and a client that loads http and https
 * links itself and hands other schemes to the system. The toolbar's left button and the Back key
 * both set RESULT_CANCELED. Closing slides the screen out, opposite to the entry animation.
 */
package brarevo.minecraft.mods.spongebob.bikinibottom;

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

import app.consent.AnalyticsTracker;
import app.consent.DebugLog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HelpActivity extends AppCompatActivity {

    protected MyApplication app;
    Context context;
    WebView webView;
    ProgressBar progressBar;
    private ImageButton backButton;
    private ImageButton forwardButton;
    private ImageButton refreshButton;
    private String url;
    /**
     * One listener shared by the three navigation buttons. It does nothing while webView is null,
     * and back and forward first check the history.
     */
    private View.OnClickListener navClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (webView == null) {
                return;
            }
            switch (v.getId()) {
                case R.id.web_refresh:
                    webView.reload();
                    break;
                case R.id.web_to_pre:
                    if (webView.canGoBack()) {
                        webView.goBack();
                    }
                    break;
                case R.id.web_to_post:
                    if (webView.canGoForward()) {
                        webView.goForward();
                    }
                    break;
            }
        }
    };

    private void setupWebView() {

        findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED, getIntent());
                finish();
            }
        });
        progressBar = findViewById(R.id.progress);

        final String title = getIntent().getStringExtra("WEBVIEW_TITLE");
        String urlString = getIntent().getStringExtra("WEBVIEW_URL");
        url = urlString;
        backButton = findViewById(R.id.web_to_pre);

        forwardButton = findViewById(R.id.web_to_post);
        refreshButton = findViewById(R.id.web_refresh);

        backButton.setOnClickListener(navClickListener);
        forwardButton.setOnClickListener(navClickListener);
        refreshButton.setOnClickListener(navClickListener);
        Pattern pattern = null;
        String regexString = getIntent().getStringExtra("WEBVIEW_REGEX");

        // An invalid pattern throws PatternSyntaxException here, during onCreate.
        if (regexString != null)
            pattern = Pattern.compile(regexString);

        final Pattern regexPattern = pattern;
        // A missing title shows as empty text.
        String webviewTitle = (title == null) ? "" : title;
        ((TextView) findViewById(R.id.txt_title))
                .setText(webviewTitle);
        // Without a URL the WebView is never looked up, so webView stays null and the navigation
        // buttons do nothing.
        if (urlString != null) {
            webView = findViewById(R.id.webview);

            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setLoadsImagesAutomatically(true);
            // Overview mode together with a wide viewport fits wide pages to the screen width.
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setUseWideViewPort(true);
            webSettings.setDomStorageEnabled(true);
            webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    progressBar.setProgress(newProgress);
                    // The bar hides at 100 and shows again as soon as the next load reports
                    // progress.
                    progressBar.setVisibility(newProgress == 100 ? View.GONE : View.VISIBLE);
                }
            });

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onLoadResource(WebView view, String url) {
                    // The regex only chooses which resource URLs get logged. matches() requires
                    // the whole URL to match, not just a part of it.
                    if (regexPattern != null) {
                        Matcher m = regexPattern.matcher(url);

                        if (m.matches())
                            Log.d("ActivityWebview", "On Load Resource URL: " + url);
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
                    // The failure is shown to the user as a short toast as well as being logged.
                    Toast.makeText(context, "Failed : " + description, Toast.LENGTH_SHORT).show();
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    DebugLog.error(DebugLog.callerTag(), "Webview Test.." + url);
                    // Returning false lets the WebView load http and https URLs itself. Any other
                    // scheme, such as mailto:, is sent to an ACTION_VIEW intent, and returning
                    // true stops the WebView from loading it even when no app can handle it.
                    if (url.startsWith("http:") || url.startsWith("https:")) {
                        return false;
                    }

                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        HelpActivity.this.startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }

                    return true;
                }
            });
            webView.loadUrl(urlString);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Plays the right-slide exit for every close path, reversing the entry animation from
        // onCreate.
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    @Override
    public void onBackPressed() {
        // Back closes the screen instead of stepping back through WebView history; only the
        // toolbar arrow does that.
        setResult(RESULT_CANCELED, getIntent());
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        setContentView(R.layout.activity_help);
        app = (MyApplication) getApplicationContext();
        context = this;
        if (!MyApplication.isTablet(this))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Runs after the layout is set and context is assigned, because the error toast uses that
        // context.
        setupWebView();
        AnalyticsTracker.getInstance().logCustomEvent("Open Help", null);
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
