/*
 * Holds a total count, result groups and two timing values.
 */
package org.ixritra.sdk.controller.api.response;

public class GrouppedSearchResponse {
    public int total;
    public SearchGroupResponse[] results;
    public double time;
    public double request_time;
}
