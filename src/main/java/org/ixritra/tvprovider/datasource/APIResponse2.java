/*
 * The same envelope as APIResponse, except the payload field is named response.
 */
package org.ixritra.tvprovider.datasource;

import java.io.Serializable;

public class APIResponse2<T> implements Serializable {
    public T response;
    public String error;
}
