/*
 * A click listener whose body only records, in the shared call list, that it ran.
 */
package com.example.app;

import android.view.View;
import io.embrace.android.embracesdk.SwazzledHooks;

public class ClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
        SwazzledHooks.CALLS.add("body onClick");
    }
}
