// Stand-in for the WebRTC library (org.webrtc, not served; no peer can be reached here): the receiver of
// one transceiver of the stand-in PeerConnection, holding its track.
package org.webrtc;

public class RtpReceiver {
    private final MediaStreamTrack track;

    RtpReceiver(MediaStreamTrack track) { this.track = track; }

    public MediaStreamTrack track() { return track; }
}
