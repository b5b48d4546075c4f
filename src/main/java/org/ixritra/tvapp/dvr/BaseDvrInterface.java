/*
 * Contract a DVR screen implements so the host can send it keys and back presses and get its name.
 */
package org.ixritra.tvapp.dvr;

import android.view.KeyEvent;

public interface BaseDvrInterface {
    boolean handleBackPressed();
    void onKeyEvent(KeyEvent keyEvent);
    String getScreenName();
}
