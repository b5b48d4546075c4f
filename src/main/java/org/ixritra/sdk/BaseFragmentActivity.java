package org.ixritra.sdk;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

/**
 * The app's fragment activities: each chooses its theme in applyTheme, before its views exist.
 */
public class BaseFragmentActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        applyTheme();
        super.onCreate(savedInstanceState);
    }

    protected void applyTheme() {
    }
}
