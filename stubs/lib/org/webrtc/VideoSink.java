// Stand-in for the WebRTC library (org.webrtc, not served; no peer can be reached here): a receiver of
// decoded video frames.
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
