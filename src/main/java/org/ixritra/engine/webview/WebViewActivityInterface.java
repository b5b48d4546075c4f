package org.ixritra.engine.webview;

import android.app.Activity;
import android.content.Intent;

import org.ixritra.engine.PlaybackManager;

/**
 * The screen that hosts a page with its bridge (JsObject).
 */
public interface WebViewActivityInterface {
    Activity getActivity();
    PlaybackManager getPlaybackManager();
    void setTitle(CharSequence title);
    void finish();
    void startActivityForResult(Intent intent, int requestCode);
    void purchaseFinished();
    void dismissNotification();
}
