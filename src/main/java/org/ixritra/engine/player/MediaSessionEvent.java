package org.ixritra.engine.player;

/**
 * An event of the local player or the media session service, by name (START_PLAYBACK: a new
 * playback begins).
 */
public class MediaSessionEvent {
    private final String mName;

    public MediaSessionEvent(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
