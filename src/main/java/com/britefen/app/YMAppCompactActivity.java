/*
 * Maps the toolbar's home arrow to onBackPressed for every screen that extends it; any other menu
 * item falls through to AppCompatActivity.
 */
package com.britefen.app;

import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * Base of the app's screens. Several of them give their Toolbar a back arrow without handling it
 * themselves; here the arrow leaves the screen the same way Back does.
 */
public class YMAppCompactActivity extends AppCompatActivity {

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
