// Stand-in for the WebRTC library (org.webrtc, not served; no peer can be reached here): a transceiver
// of the stand-in PeerConnection: its media type, direction and receiver.
package org.webrtc;

public class RtpTransceiver {
    public enum RtpTransceiverDirection { SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE }

    public static final class RtpTransceiverInit {
        private final RtpTransceiverDirection direction;

        public RtpTransceiverInit(RtpTransceiverDirection direction) { this.direction = direction; }
    }

    private final MediaStreamTrack.MediaType mediaType;
    private final RtpTransceiverDirection direction;
    private final RtpReceiver receiver;

    RtpTransceiver(MediaStreamTrack.MediaType mediaType, RtpTransceiverInit init, RtpReceiver receiver) {
        this.mediaType = mediaType;
        this.direction = init.direction;
        this.receiver = receiver;
    }

    public MediaStreamTrack.MediaType getMediaType() { return mediaType; }

    public RtpTransceiverDirection getDirection() { return direction; }

    public RtpReceiver getReceiver() { return receiver; }
}
