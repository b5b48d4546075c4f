/*
 * Stand-in for the embedded Python engine, a native library of the full app that this base app
 * does not ship: asking it for its ABI fails as a missing native library does.
 */
package org.ixritra.engine.python;

public class PyEmbedded {
    public static String getCompiledABI() {
        throw new UnsatisfiedLinkError("the embedded engine is not part of this app");
    }
}
