/*
 * Callbacks reporting a remote device's volume, rate, playback state, time and duration, each
 * paired with the device.
 */
package org.ixritra.sdk.interfaces;

public interface ConnectableDeviceListener {
    void onVolume(IRemoteDevice device, Float volume);
    void onRate(IRemoteDevice device, Float rate);
    void onPlaybackState(IRemoteDevice device, int playbackState);
    void onTime(IRemoteDevice device, Long time);
    void onDuration(IRemoteDevice device, Long duration);
}
