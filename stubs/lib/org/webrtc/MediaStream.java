// Stand-in for the WebRTC library (org.webrtc, not served; no peer can be reached here): a stream of
// tracks, as named in PeerConnection.Observer; the stand-in reports none.
package org.webrtc;

public class MediaStream {
    MediaStream() {}
}
