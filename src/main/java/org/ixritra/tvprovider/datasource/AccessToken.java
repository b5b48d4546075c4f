/*
 * Serializable wrapper carrying a single token string and nothing else.
 */
package org.ixritra.tvprovider.datasource;

import java.io.Serializable;

public class AccessToken implements Serializable {
    public String token;
}
