package org.ixritra.sdk;

/**
 * An audio or subtitle track: its id in the player and the name shown.
 */
public class TrackDescription {
    public final int id;
    public final String name;

    public TrackDescription(int id, String name) {
        this.id = id;
        this.name = name;
    }
}
