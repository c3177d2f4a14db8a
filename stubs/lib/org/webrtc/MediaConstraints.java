// Stand-in for the WebRTC library (org.webrtc, not served; no peer can be reached here): constraints
// for an offer; the stand-in's offers follow the transceivers, so they are not read.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
    public static class KeyValuePair {
        private final String key;
        private final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    public final List<KeyValuePair> mandatory = new ArrayList<>();
}
