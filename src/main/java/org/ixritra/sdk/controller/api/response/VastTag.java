/*
 * Holds a single url string.
 */
package org.ixritra.sdk.controller.api.response;

public class VastTag {
    public String url;
}
