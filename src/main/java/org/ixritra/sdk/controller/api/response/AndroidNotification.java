/*
 * Holds a single public String id and has no behavior.
 */
package org.ixritra.sdk.controller.api.response;

public class AndroidNotification {
    public String id;
}
