/*
 * Holds four String arrays of icon references, each of which may be null.
 */
package org.ixritra.sdk.controller.api.response;

public class ChannelIcons {
    public String[] logo;
    public String[] logo_light;
    public String[] logo_dark;
    public String[] card;
}
