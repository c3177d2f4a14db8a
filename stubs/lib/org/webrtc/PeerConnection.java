// Stand-in for the WebRTC library (org.webrtc, not served; no peer can be reached here). No protocol
// is rebuilt: createOffer answers a generated SDP offer text (one m-section per transceiver, then one
// for the data channels); setLocalDescription gathers a host candidate per local IPv4 address;
// setRemoteDescription accepts an answer to that offer, adds the receiving tracks, moves ICE to
// CONNECTED and opens the data channels, whose far end and video source is ConsolePeer. Observer
// callbacks run on the connection's worker thread.
package org.webrtc;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Stands in for a connection that only ever makes the offer. Offers, descriptions and close queue
 * their work on one single-thread worker, so their callbacks arrive in call order, while the lists
 * and flags are guarded by the instance lock. setRemoteDescription succeeds only after
 * setLocalDescription has stored an offer, and candidates are accepted only after that; close
 * stops the console's frames and closes the channels through the worker.
 */
public class PeerConnection {
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, CLOSED }

    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

    public enum CandidateNetworkPolicy { ALL, LOW_COST }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    /** A STUN or TURN server; the stand-in gathers host candidates only, so none can be made. */
    public static class IceServer {
        private IceServer() {}
    }

    public static class RTCConfiguration {
        public final List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        public CandidateNetworkPolicy candidateNetworkPolicy = CandidateNetworkPolicy.ALL;

        public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    private final Observer observer;
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "webrtc-signaling");
        t.setDaemon(true);
        return t;
    });
    private final List<RtpTransceiver> transceivers = new ArrayList<>();
    private final List<DataChannel> channels = new ArrayList<>();
    private final ConsolePeer console = new ConsolePeer(this::post);
    private final String ufrag = randomText(4);
    private final String pwd = randomText(24);
    private SignalingState signaling = SignalingState.STABLE;
    private boolean remoteSet;
    private boolean closed;

    /**
     * The configuration is ignored here, unlike the library, which applies its ICE servers, SDP
     * semantics and candidate network policy.
     */
    PeerConnection(RTCConfiguration config, Observer observer) { this.observer = observer; }

    private static String randomText(int n) {
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789+/";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        return sb.toString();
    }

    /** Runs on the worker thread; dropped once the connection is disposed. */
    private void post(Runnable r) {
        try { worker.execute(r); } catch (RejectedExecutionException ignored) {}
    }

    public synchronized RtpTransceiver addTransceiver(MediaStreamTrack.MediaType mediaType, RtpTransceiver.RtpTransceiverInit init) {
        MediaStreamTrack track = mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO ? new AudioTrack() : new VideoTrack();
        RtpTransceiver t = new RtpTransceiver(mediaType, init, new RtpReceiver(track));
        transceivers.add(t);
        return t;
    }

    /** A new channel, or null once the connection is closed. */
    public synchronized DataChannel createDataChannel(String label, DataChannel.Init init) {
        if (closed) return null;
        DataChannel ch = new DataChannel(label, console);
        channels.add(ch);
        return ch;
    }

    /** Accepted once a remote description is set (there is no peer to check it against). */
    public synchronized boolean addIceCandidate(IceCandidate candidate) {
        return !closed && remoteSet && candidate != null;
    }

    /**
     * The constraints are not read here, unlike the library, where they can change what the offer
     * asks to receive.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            String sdp;
            synchronized (this) { sdp = closed ? null : offerText(); }
            if (sdp == null) sdpObserver.onCreateFailure("CreateOffer called when PeerConnection is closed.");
            else sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp));
        });
    }

    private String offerText() {
        StringBuilder sdp = new StringBuilder();
        int sections = transceivers.size() + (channels.isEmpty() ? 0 : 1);
        sdp.append("v=0\r\n")
            .append("o=- ").append(Math.abs(RANDOM.nextLong())).append(" 2 IN IP4 127.0.0.1\r\n")
            .append("s=-\r\n")
            .append("t=0 0\r\n")
            .append("a=group:BUNDLE");
        for (int i = 0; i < sections; i++) sdp.append(' ').append(i);
        sdp.append("\r\n");
        for (int i = 0; i < transceivers.size(); i++) {
            RtpTransceiver t = transceivers.get(i);
            boolean audio = t.getMediaType() == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO;
            sdp.append(audio ? "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n" : "m=video 9 UDP/TLS/RTP/SAVPF 96 102 127\r\n");
            transport(sdp, i);
            sdp.append("a=").append(t.getDirection().name().toLowerCase().replace("_", "")).append("\r\n")
                .append("a=rtcp-mux\r\n");
            if (audio) sdp.append("a=rtpmap:111 opus/48000/2\r\n")
                .append("a=fmtp:111 minptime=10;useinbandfec=1\r\n");
            else sdp.append("a=rtpmap:96 VP8/90000\r\n")
                .append("a=rtpmap:102 H264/90000\r\n")
                .append("a=fmtp:102 level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=42e01f\r\n")
                .append("a=rtpmap:127 H264/90000\r\n")
                .append("a=fmtp:127 level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=4d001f\r\n");
        }
        if (!channels.isEmpty()) {
            sdp.append("m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\n");
            transport(sdp, transceivers.size());
            sdp.append("a=sctp-port:5000\r\n")
                .append("a=max-message-size:262144\r\n");
        }
        return sdp.toString();
    }

    private void transport(StringBuilder sdp, int mid) {
        sdp.append("c=IN IP4 0.0.0.0\r\n")
            .append("a=ice-ufrag:").append(ufrag).append("\r\n")
            .append("a=ice-pwd:").append(pwd).append("\r\n")
            .append("a=setup:actpass\r\n")
            .append("a=mid:").append(mid).append("\r\n");
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            String fail = null;
            synchronized (this) {
                // Only an offer can be set as local description here, while the library also takes
                // an answer.
                if (closed) fail = "SetLocalDescription called when PeerConnection is closed.";
                else if (sdp == null || sdp.type != SessionDescription.Type.OFFER || sdp.description == null)
                    fail = "Failed to set local description: only an offer is supported.";
                else signaling = SignalingState.HAVE_LOCAL_OFFER;
            }
            if (fail != null) { sdpObserver.onSetFailure(fail); return; }
            observer.onSignalingChange(SignalingState.HAVE_LOCAL_OFFER);
            sdpObserver.onSetSuccess();
            observer.onIceGatheringChange(IceGatheringState.GATHERING);
            int n = 0;
            for (String ip : localAddresses()) {
                int port = 49152 + RANDOM.nextInt(16384);
                observer.onIceCandidate(new IceCandidate("0", 0,
                    "candidate:" + (++n) + " 1 udp 2122260223 " + ip + " " + port + " typ host generation 0 ufrag " + ufrag));
            }
            observer.onIceGatheringChange(IceGatheringState.COMPLETE);
        });
    }

    /** IPv4 addresses of the interfaces that are up, loopback excluded. */
    private static List<String> localAddresses() {
        List<String> out = new ArrayList<>();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (InetAddress a : Collections.list(ni.getInetAddresses()))
                    if (a instanceof Inet4Address) out.add(a.getHostAddress());
            }
        } catch (Exception ignored) {}
        return out;
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            String fail = null;
            List<RtpTransceiver> receiving = new ArrayList<>();
            List<DataChannel> opening;
            synchronized (this) {
                opening = new ArrayList<>(channels);
                if (closed) fail = "SetRemoteDescription called when PeerConnection is closed.";
                else if (signaling != SignalingState.HAVE_LOCAL_OFFER)
                    fail = "Failed to set remote answer sdp: Called in wrong state: " + signaling;
                else if (sdp == null || sdp.type != SessionDescription.Type.ANSWER
                    || sdp.description == null || !sdp.description.startsWith("v=0"))
                    fail = "Failed to parse SessionDescription.";
                else {
                    // The answer's text is not parsed beyond its v=0 start here, while the library
                    // parses it and fails on an answer that does not match the offer.
                    signaling = SignalingState.STABLE;
                    remoteSet = true;
                    for (RtpTransceiver t : transceivers)
                        if (t.getDirection() == RtpTransceiver.RtpTransceiverDirection.SEND_RECV
                            || t.getDirection() == RtpTransceiver.RtpTransceiverDirection.RECV_ONLY) receiving.add(t);
                }
            }
            if (fail != null) { sdpObserver.onSetFailure(fail); return; }
            observer.onSignalingChange(SignalingState.STABLE);
            List<VideoTrack> video = new ArrayList<>();
            for (RtpTransceiver t : receiving) {
                observer.onAddTrack(t.getReceiver(), new MediaStream[0]);
                if (t.getReceiver().track() instanceof VideoTrack) video.add((VideoTrack) t.getReceiver().track());
            }
            console.connected(video);
            sdpObserver.onSetSuccess();
            // ICE reports CONNECTED at once without any connectivity checks, unlike the library,
            // which can also end in FAILED.
            observer.onIceConnectionChange(IceConnectionState.CHECKING);
            observer.onIceConnectionChange(IceConnectionState.CONNECTED);
            for (DataChannel ch : opening) ch.setState(DataChannel.State.OPEN);
        });
    }

    public void close() {
        List<DataChannel> closing;
        synchronized (this) {
            if (closed) return;
            closed = true;
            signaling = SignalingState.CLOSED;
            closing = new ArrayList<>(channels);
        }
        console.close();
        post(() -> {
            for (DataChannel ch : closing) ch.setState(DataChannel.State.CLOSED);
            observer.onIceConnectionChange(IceConnectionState.CLOSED);
            observer.onSignalingChange(SignalingState.CLOSED);
        });
    }

    /** Closes the connection and ends its worker thread once the queued callbacks ran. */
    public void dispose() {
        close();
        worker.shutdown();
    }
}
