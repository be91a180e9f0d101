/*
 * A web view client subclass whose page-start override records the URL in the shared call list.
 */
package com.example.app;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import io.embrace.android.embracesdk.SwazzledHooks;

public class PageClient extends WebViewClient {
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        SwazzledHooks.CALLS.add("body onPageStarted " + url);
    }
}
