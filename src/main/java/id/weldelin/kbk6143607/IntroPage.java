/*
 * Shows a remote welcome page in a WebView with a toolbar, a loading overlay and a close button.
 * The WebViewClient shows the overlay when a page starts and hides it when it finishes. The close
 * button opens Main and ends this screen.
 */
package id.weldelin.kbk6143607;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.util.ApiClient;
import app.ProfileConstants;

import java.util.HashMap;

public class IntroPage extends AppCompatActivity {
    public Context context = this;
    public WebView webView;
    public View errorLayout;
    public Toolbar toolbar;
    public ImageButton closeButton;
    public View loadingLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.intro_page);

        ApiClient.getInstance(context);

        loadingLayout = findViewById(R.id.loadingLayout);
        errorLayout = findViewById(R.id.connectionErrorLayout);
        webView = findViewById(R.id.webView);

        toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        closeButton = findViewById(R.id.btnClose);
        // finish() after starting Main removes this screen from the back stack, so Back from Main
        // won't return here.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, Main.class);
                startActivity(intent);
                finish();
            }
        });

        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                loadingLayout.setVisibility(View.GONE);
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                loadingLayout.setVisibility(View.VISIBLE);
            }
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }
        });
        // The client id is sent as a CLIENTID header and is a string, because WebView header
        // values must be strings. These headers go with this loadUrl request only.
        HashMap<String, String> extraHeaders = new HashMap<>();
        extraHeaders.put("CLIENTID", String.valueOf(ProfileConstants.CLIENT_ID));
        webView.loadUrl("https://books.example/api/wl/kataSambutan", extraHeaders);
    }
}
