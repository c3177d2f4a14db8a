// Stand-in for the WebRTC library (org.webrtc, not served): the audio device module. The stand-in
// records and plays nothing; it keeps its mute switches only.
package org.webrtc.audio;

import android.content.Context;

public class JavaAudioDeviceModule implements AudioDeviceModule {
    public static Builder builder(Context context) { return new Builder(); }

    public static class Builder {
        private Builder() {}

        public Builder setUseHardwareAcousticEchoCanceler(boolean use) { return this; }

        public Builder setUseHardwareNoiseSuppressor(boolean use) { return this; }

        public JavaAudioDeviceModule createAudioDeviceModule() { return new JavaAudioDeviceModule(); }
    }

    private boolean speakerMute;
    private boolean microphoneMute;

    private JavaAudioDeviceModule() {}

    @Override
    public synchronized void setSpeakerMute(boolean mute) { speakerMute = mute; }

    @Override
    public synchronized void setMicrophoneMute(boolean mute) { microphoneMute = mute; }

    @Override
    public void release() {}
}
