package org.ixritra.utils.android;

public final class R {
    private R() {}
}
