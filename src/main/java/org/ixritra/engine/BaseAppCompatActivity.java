/*
 * An activity base that picks the TV theme or the regular theme once the parent onCreate has run.
 */
package org.ixritra.engine;

import android.os.Bundle;

public class BaseAppCompatActivity extends org.ixritra.sdk.BaseAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTheme(IxriTraEngineBaseApplication.showTvUi()
                ? R.style.AppThemeTv
                : R.style.AppTheme);
    }
}
