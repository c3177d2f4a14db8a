// Stand-in for the WebRTC library (org.webrtc, not served; no peer can be reached here): the video
// decoder factory; the stand-in decodes nothing.
package org.webrtc;

public class DefaultVideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context sharedContext) {}
}
