// Stand-in for the WebRTC library (org.webrtc, not served; no peer can be reached here): the answer to
// creating or setting a session description.
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
