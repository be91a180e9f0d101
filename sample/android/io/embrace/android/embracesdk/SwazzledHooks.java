/*
 * Static hooks that swazzled methods call with the receiver and the original arguments; each
 * appends a line naming the receiver's runtime class to one shared list, which records the call
 * order.
 */
package io.embrace.android.embracesdk;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.util.ArrayList;
import java.util.List;

/** Sample stand-in for the runtime SDK's hooks: records each call in order. */
public final class SwazzledHooks {
    public static final List<String> CALLS = new ArrayList<>();

    public static void onClick(View.OnClickListener listener, View view) {
        CALLS.add("hook onClick " + listener.getClass().getName());
    }

    public static void onPageStarted(WebViewClient client, WebView view, String url, Bitmap favicon) {
        CALLS.add("hook onPageStarted " + client.getClass().getName() + " " + url);
    }
}
