/*
 * Country record with identifier, two codes and display name.
 */
package org.ixritra.sdk.controller.api.response;

public class CountryInfoResponse {
    public String id;
    public String alpha_2;
    public String alpha_3;
    public String name;
}
