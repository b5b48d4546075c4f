package org.ixritra.engine;

import android.app.Activity;

/**
 * The engine side's plain activity, for screens that need neither AppCompat nor fragments.
 */
public class BaseActivity extends Activity {
}
