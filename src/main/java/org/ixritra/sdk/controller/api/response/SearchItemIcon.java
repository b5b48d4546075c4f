/*
 * Holds an icon's integer type and its url.
 */
package org.ixritra.sdk.controller.api.response;

public class SearchItemIcon {
    public int type;
    public String url;
}
