/*
 * Public-field holder for one promo program: name, description, poster URI, start and stop.
 */
package org.ixritra.tvapp.main;

public class PromoChannelEpgResponse {
    public String name;
    public String description;
    public String poster_uri;
    public int start;
    public int stop;
}
