// Stand-in for the WebRTC library (org.webrtc, not served; no peer can be reached here): a received audio
// track; the stand-in plays nothing.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack() {}
}
