package android.webkit;

import android.graphics.Bitmap;

/** Sample stand-in for the Android SDK's WebViewClient. */
public class WebViewClient {
    /**
     * Its descriptor matches the directive, so overrides in subclasses get the hook.
     */
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
    }
}
