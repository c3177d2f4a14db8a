// Stand-in for the WebRTC library (org.webrtc, not served; it would talk to the Xbox cloud streaming
// server, which can't be had here): the factory only makes stand-in PeerConnections. It decodes no
// video and plays no audio, so the decoder factory, audio module and options are taken and not used.
package org.webrtc;

import android.content.Context;
import org.webrtc.audio.AudioDeviceModule;

public class PeerConnectionFactory {
    private static volatile boolean initialized;

    public static class InitializationOptions {
        private InitializationOptions() {}

        public static Builder builder(Context context) { return new Builder(); }

        public static class Builder {
            private Builder() {}

            public InitializationOptions createInitializationOptions() { return new InitializationOptions(); }
        }
    }

    public static class Options {
        public int networkIgnoreMask;
    }

    public static class Builder {
        private Builder() {}

        public Builder setVideoDecoderFactory(DefaultVideoDecoderFactory factory) { return this; }

        public Builder setAudioDeviceModule(AudioDeviceModule module) { return this; }

        public Builder setOptions(Options options) { return this; }

        public PeerConnectionFactory createPeerConnectionFactory() {
            if (!initialized) throw new IllegalStateException(
                "PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory.");
            return new PeerConnectionFactory();
        }
    }

    public static void initialize(InitializationOptions options) { initialized = true; }

    public static Builder builder() { return new Builder(); }

    private boolean disposed;

    private PeerConnectionFactory() {}

    /** A new connection, or null once the factory is disposed. */
    public synchronized PeerConnection createPeerConnection(PeerConnection.RTCConfiguration config, PeerConnection.Observer observer) {
        return disposed ? null : new PeerConnection(config, observer);
    }

    public synchronized void dispose() { disposed = true; }
}
