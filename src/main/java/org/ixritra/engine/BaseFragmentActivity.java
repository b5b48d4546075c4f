/*
 * Applies the TV theme or the regular theme when the parent asks for a theme.
 */
package org.ixritra.engine;

public class BaseFragmentActivity extends org.ixritra.sdk.BaseFragmentActivity {

    @Override
    protected void applyTheme() {
        setTheme(IxriTraEngineBaseApplication.showTvUi()
                ? R.style.AppThemeTv
                : R.style.AppTheme);
    }
}
