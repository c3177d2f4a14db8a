// Stand-in for the WebRTC library (org.webrtc, not served; no peer can be reached here): a received video
// track; it keeps its sinks and hands them the frames the console's side (ConsolePeer) sends.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
    private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();

    VideoTrack() {}

    public void addSink(VideoSink sink) { sinks.add(sink); }

    void deliver(VideoFrame frame) {
        for (VideoSink sink : sinks) sink.onFrame(frame);
    }
}
