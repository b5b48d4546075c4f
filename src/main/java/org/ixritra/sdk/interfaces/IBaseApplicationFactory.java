/*
 * One-method hook that receives an Android Context for initialization.
 */
package org.ixritra.sdk.interfaces;

import android.content.Context;

public interface IBaseApplicationFactory {
    void initialize(Context context);
}
