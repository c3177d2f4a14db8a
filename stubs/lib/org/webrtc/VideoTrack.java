// Stand-in for the WebRTC library (org.webrtc, not served; no peer can be reached here): a received video
// track; it keeps its sinks, and with no peer no frame reaches them.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
    private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();

    VideoTrack() {}

    public void addSink(VideoSink sink) { sinks.add(sink); }
}
