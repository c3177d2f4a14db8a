// Stand-in for the WebRTC library (org.webrtc, not served; no peer can be reached here): a received track,
// which can be switched on and off.
package org.webrtc;

public class MediaStreamTrack {
    public enum MediaType { MEDIA_TYPE_AUDIO, MEDIA_TYPE_VIDEO }

    private boolean enabled = true;

    MediaStreamTrack() {}

    public synchronized boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }
}
