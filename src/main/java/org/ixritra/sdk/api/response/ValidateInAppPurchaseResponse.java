/*
 * Plain public-field holder for an int status and an error string.
 */
package org.ixritra.sdk.api.response;

public class ValidateInAppPurchaseResponse {
    public int status;
    public String error;
}
