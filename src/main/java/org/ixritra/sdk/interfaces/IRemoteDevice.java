/*
 * Describes a controllable remote playback device: protocol checks, identity, connection,
 * transport and seeking, volume, media loading, state, track selection and pairing. Connection
 * events go to Listener instances added with addListener, while load and updateState report back
 * through an AsyncResult passed with each call.
 */
package org.ixritra.sdk.interfaces;

import java.util.List;

import org.ixritra.sdk.TrackDescription;
import org.ixritra.sdk.csdk.MediaInfo;

public interface IRemoteDevice {
    /**
     * Observers registered through addListener; the disconnect callback carries a flag telling
     * whether a reconnect is in progress.
     */
    interface Listener {
        void onDeviceReady(IRemoteDevice device);
        void onDeviceDisconnected(IRemoteDevice device, boolean reconnecting);
        void onPairingRequired(IRemoteDevice device);
    }

    /**
     * Result handed to a single load or updateState call, reporting success or an error message.
     */
    interface AsyncResult {
        void onSuccess(IRemoteDevice device);
        void onError(IRemoteDevice device, String errorMessage);
    }

    boolean isAirPlay();
    boolean isChromecast();
    boolean isAceCast();

    String getId();
    String getName();
    String getIpAddress();
    String getProvider();

    void connect();
    void disconnect();

    void play();
    void pause();
    void stop(boolean reset);

    void setTime(long time);
    long getTime();
    long getDuration();
    float getPosition();
    void setPosition(float pos);

    boolean canChangeVolume();
    void setVolume(int value);
    int getVolume();

    void setVideoSize(String size);
    boolean isConnectable();
    boolean isConnected();

    void addListener(Listener listener);
    void removeListener(Listener listener);

    void load(MediaInfo mediaInfo, boolean autoplay, AsyncResult callback);

    int getState();
    void updateState(AsyncResult callback);
    void resetState();

    List<TrackDescription> getAudioTracks();
    int getAudioTracksCount();
    boolean setAudioTrack(int index);
    int getAudioTrack();
    boolean setSpuTrack(int index);
    boolean setAudioOutput(String output);
    boolean setAudioDigitalOutputEnabled(boolean enabled);

    void restartPlayback();
    void sendPairingKey(String key);

    long getLastSeenAt();
}
