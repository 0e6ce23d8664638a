package com.solvario.droidusbsource.Activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.solvario.droidusbsource.R;

/**
 * Shows a web page: the "title" extra in the title bar and the page of the "url" extra below it.
 */
public class WebViewActivity extends Activity {
    TextView titleTv;
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        titleTv = findViewById(R.id.web_title);
        webView = findViewById(R.id.web_view);

        titleTv.setText(getIntent().getStringExtra("title"));
        // Links open inside this view rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
