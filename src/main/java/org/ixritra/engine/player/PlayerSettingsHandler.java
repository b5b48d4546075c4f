/*
 * Contract for reading and changing player settings: subtitle and audio delays in microseconds,
 * playback rate, sleep time, seeking, and playlist shuffle and repeat toggles.
 */
package org.ixritra.engine.player;

import java.util.Calendar;

public interface PlayerSettingsHandler {
    long getSubtitleDelay();
    void setSubtitleDelay(long microseconds);
    long getAudioDelay();
    void setAudioDelay(long microseconds);
    float getRate();
    void setRate(float rate);
    void setSleepTime(Calendar until);
    void seekToTime(long time);

    boolean hasPlaylist();
    boolean getShuffle();
    void toggleShuffle();
    int getRepeatType();
    void toggleRepeatType();
}
