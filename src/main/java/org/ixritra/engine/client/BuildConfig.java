package org.ixritra.engine.client;

/** @noinspection ALL*/
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "org.ixritra.engine.client";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "ixritra";
    public static final String[] ixriTraApps = new String[] {
            "org.ixritra.core",
            "org.ixritra.core.web",
            "org.ixritra.node",
            "org.ixritra.node.web",
            "org.ixritra.node.pro",
            "org.ixritra.core.atv",
            "org.ixritra.media",
            "org.ixritra.media.web",
            "org.ixritra.media.atv",
            "org.ixritra.live",
            "org.ixritra.live.atv",
            "me.acestreamplus.live",
            "me.acestreamplus.live.atv",
    };
}
