/*
 * Shows the web page whose address arrives in the "url" intent extra, as sent by the pay button in
 * TransactionDetails. onCreate reads the extra before setupWebView, which binds the views,
 * configures the WebView and loads the address. The WebViewClient then shows the loading view
 * while a page loads and hides it when loading finishes. Links followed inside the page open in
 * the same WebView.
 */
package id.weldelin.kbk6143607;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

public class WebActivity extends AppCompatActivity {
    private WebView webView;
    private View loadingView, errorView;
    /**
     * Set from the "url" extra in onCreate and loaded once at the end of setupWebView.
     */
    private String url;

    private void setupWebView() {
        webView = findViewById(R.id.webView);
        loadingView = findViewById(R.id.loadingLayout);
        errorView = findViewById(R.id.connectionErrorLayout);

        //setup web properties
        webView.getSettings().setLoadsImagesAutomatically(true);
        // JavaScript and DOM storage are turned on so script-driven pages can run here.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        // Pinch zoom works, but the on-screen zoom buttons are hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                loadingView.setVisibility(View.GONE);

            }

            // Each page start shows the loading view again and hides the error view, so redirects
            // are covered as well as the first load.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                loadingView.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

            // Returning false lets this WebView load the link itself instead of handing it to
            // another app. This older overload is the one called on platform versions without the
            // request-based one.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                request.getUrl();
                return false;
            }
        });

        webView.setWebChromeClient(new WebChromeClient(){

        });

        webView.loadUrl(url);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_activity);

        // url must be read before setupWebView, which loads it immediately.
        url = getIntent().getStringExtra("url");
        Log.d("WL", url);

        setupWebView();

        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Up button closes the screen, and every item is reported as handled.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }
}
