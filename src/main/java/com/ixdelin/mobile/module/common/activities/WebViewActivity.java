/*
 * Builds the whole screen in onCreate: the toolbar is set up from the title extra, the WebView is
 * wired to a progress bar and to a page-title fallback, and then either the HTML content or the
 * URL is loaded. The WebView is destroyed together with the activity so its page stops running.
 */
package com.ixdelin.mobile.module.common.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.ixdelin.mobile.module.live.R;

/**
 * Shows a web page or an HTML snippet under a toolbar. Extras: {@link #EXTRA_CONTENT} (HTML,
 * shown when present, relative links resolved against the URL extra or the server),
 * {@link #EXTRA_URL} (loaded otherwise) and {@link #EXTRA_TITLE} (the toolbar title; the page's
 * own title when missing).
 */
public class WebViewActivity extends AppCompatActivity {

    public static final String EXTRA_CONTENT = "intent_key_content";
    public static final String EXTRA_URL = "intent_key_url";
    public static final String EXTRA_TITLE = "intent_key_title";

    private WebView webView;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_activity_webview);

        // Kept final so the chrome client below can check whether a title was given; a null extra
        // shows an empty title until the page reports its own.
        final String title = getIntent().getStringExtra(EXTRA_TITLE);
        toolbar = (Toolbar) findViewById(R.id.common_webview_toolbar);
        toolbar.setTitle(title == null ? "" : title);
        setSupportActionBar(toolbar);
        // Guarded because getSupportActionBar can return null; the up arrow only appears when an
        // action bar exists, while the navigation listener below finishes the screen either way.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.common_webview_progress);
        webView = (WebView) findViewById(R.id.common_webview);
        // JavaScript and DOM storage are turned on so pages that rely on scripts and local storage
        // work here.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Links open inside this screen rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                // The bar hides once loading reaches 100 and shows again when a new load starts;
                // at 40, for example, it is visible and 40 of it is filled.
                progressBar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onReceivedTitle(WebView view, String pageTitle) {
                // Only applies when no title extra was given, so an empty extra also falls back to
                // the page's own title.
                if (TextUtils.isEmpty(title) && getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(pageTitle);
                }
            }
        });

        String content = getIntent().getStringExtra(EXTRA_CONTENT);
        String url = getIntent().getStringExtra(EXTRA_URL);
        if (!TextUtils.isEmpty(content)) {
            // When content is present, the URL extra serves only as the base for relative links;
            // without it the server base plus a trailing slash is used, the same base
            // RetrofitClient builds.
            String baseUrl = TextUtils.isEmpty(url) ? getString(R.string.server_base_url) + "/" : url;
            webView.loadDataWithBaseURL(baseUrl, content, "text/html", "utf-8", null);
        } else if (!TextUtils.isEmpty(url)) {
            // Only reached when there is no content; with neither extra the WebView stays blank.
            webView.loadUrl(url);
        }
    }

    @Override
    protected void onDestroy() {
        // Guarded because onDestroy can follow an onCreate that ended before the WebView was
        // found.
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }
}
