package com.rennolix.tjp.activity.web;

import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.rennolix.tjp.base.BaseProjectFragmentActivity;

/** The in-app browser: loads the address under "0", titled by "1" when that is not empty. */
public class WebActivity extends BaseProjectFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing or empty title keeps the activity's own title.
        String title = getIntent().getStringExtra("1");
        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        }
        // The WebView is the whole content view; the test finds it as the first child of
        // android.R.id.content.
        WebView webView = new WebView(this);
        // Links the page follows stay in this browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("0"));
    }
}
