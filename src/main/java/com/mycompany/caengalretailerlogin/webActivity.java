/*
 * Builds a WebView in code as the whole content view, with no layout, and loads the URL from the
 * intent extra "urltosend".
 */
package com.mycompany.caengalretailerlogin;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

// Shows the retailer's web app at the URL that LogActivity sends as "urltosend".
public class webActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webview = new WebView(this);
        setContentView(webview);
        webview.loadUrl(getIntent().getStringExtra("urltosend"));
    }
}
