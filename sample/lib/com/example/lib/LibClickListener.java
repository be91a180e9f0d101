/*
 * A library click listener that records its body call; only instrumentation that covers libraries
 * reaches it.
 */
package com.example.lib;

import android.view.View;
import io.embrace.android.embracesdk.SwazzledHooks;

public class LibClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
        SwazzledHooks.CALLS.add("body lib onClick");
    }
}
