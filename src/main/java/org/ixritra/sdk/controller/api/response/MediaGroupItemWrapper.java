/*
 * Pairs a key with the media group item it identifies.
 */
package org.ixritra.sdk.controller.api.response;

public class MediaGroupItemWrapper {
    public String key;
    public MediaGroupItem data;
}
