// Stand-in for the WebRTC library (org.webrtc, not served; no peer can be reached here): an SDP offer
// or answer and its text.
package org.webrtc;

public class SessionDescription {
    public enum Type { OFFER, ANSWER }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
