/*
 * Holds a single public int id and has no behavior.
 */
package org.ixritra.sdk.controller.api.response;

public class AddEpgSourceResponse {
    public int id;
}
