/*
 * Holds the integer codes for block screen types; the SOURCE-retained annotation is dropped at
 * compile time and adds no runtime checks.
 */
package org.ixritra.tvapp.ui;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class TunableTvView {
    @Retention(RetentionPolicy.SOURCE)
    public @interface BlockScreenType {}
    public static final int BLOCK_SCREEN_TYPE_NO_UI = 0;
    public static final int BLOCK_SCREEN_TYPE_SHRUNKEN_TV_VIEW = 1;
    public static final int BLOCK_SCREEN_TYPE_NORMAL = 2;
}
