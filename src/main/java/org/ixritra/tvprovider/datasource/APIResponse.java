/*
 * Generic serializable envelope carrying either a typed result or an error message.
 */
package org.ixritra.tvprovider.datasource;

import java.io.Serializable;

public class APIResponse<T> implements Serializable {
    public T result;
    public String error;
}
