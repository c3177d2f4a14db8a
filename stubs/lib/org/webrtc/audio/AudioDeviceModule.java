// Stand-in for the WebRTC library (org.webrtc, not served): the audio device of a connection.
package org.webrtc.audio;

public interface AudioDeviceModule {
    void setSpeakerMute(boolean mute);

    void setMicrophoneMute(boolean mute);

    void release();
}
