// Stand-in for the WebRTC library (org.webrtc, not served; no console can be reached here): the far
// end of a stand-in PeerConnection, playing the console. On the "message" channel it acknowledges the
// client's Handshake (with its id and version) and takes the picture size from the client's
// dimensionschanged message; once the client asks for a key frame on the "control" channel, it sends
// decoded video frames (I420, ten a second) to the received video tracks until the connection closes.
// The picture is the app's own game picture (cz.cyranix.TestCard) with the subtitle lines given in the
// property webrtc.stub.lines (separated by '|'), each shown 6 s and followed by 1.5 s without one, in a loop.
package org.webrtc;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import cz.cyranix.TestCard;
import cz.cyranix.core.Yuv;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import org.json.JSONException;
import org.json.JSONObject;

final class ConsolePeer {
    static final String LINES_PROPERTY = "webrtc.stub.lines";
    private static final long SHOWN_MS = 6_000, GAP_MS = 1_500;

    private final Executor network;
    private final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();
    private volatile int width = 1280, height = 720;
    private volatile boolean closed;
    private Thread video;

    /** [network] runs the console's answers, as the connection's own thread. */
    ConsolePeer(Executor network) { this.network = network; }

    /** The connection is up: frames go to [received]'s sinks. */
    void connected(List<VideoTrack> received) { tracks.addAll(received); }

    void close() { closed = true; }

    /** A message the client sent on [channel]. */
    void received(DataChannel channel, byte[] data) { network.execute(() -> answer(channel, data)); }

    private void answer(DataChannel channel, byte[] data) {
        try {
            JSONObject m = new JSONObject(new String(data, StandardCharsets.UTF_8));
            if (channel.label.equals("message") && m.optString("type").equals("Handshake"))
                channel.deliver(new JSONObject().put("type", "HandshakeAck").put("version", m.optString("version"))
                    .put("id", m.optString("id")).put("cv", m.optString("cv")).toString().getBytes(StandardCharsets.UTF_8));
            else if (channel.label.equals("message") && m.optString("target").endsWith("/dimensionschanged")) {
                JSONObject size = new JSONObject(m.optString("content"));
                width = size.optInt("preferredWidth", width) & ~1;
                height = size.optInt("preferredHeight", height) & ~1;
            } else if (channel.label.equals("control") && m.optString("message").equals("videoKeyframeRequested"))
                startVideo();
        } catch (JSONException notJson) {
            // The input channel carries binary reports; the console takes no part of them here.
        }
    }

    private synchronized void startVideo() {
        if (video != null || closed || tracks.isEmpty()) return;
        video = new Thread(this::sendFrames, "webrtc-video");
        video.setDaemon(true);
        video.start();
    }

    private void sendFrames() {
        String[] lines = System.getProperty(LINES_PROPERTY, "").split("\\|");
        long start = System.currentTimeMillis();
        int w = 0, h = 0;
        Bitmap bmp = null;
        int[] argb = null;
        byte[] y = null, u = null, v = null;
        String drawn = null;
        while (!closed) {
            if (w != width || h != height) {
                w = width; h = height;
                bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                argb = new int[w * h]; y = new byte[w * h]; u = new byte[w * h / 4]; v = new byte[w * h / 4];
                drawn = null;
            }
            long t = (System.currentTimeMillis() - start) % (lines.length * (SHOWN_MS + GAP_MS));
            String text = t % (SHOWN_MS + GAP_MS) < SHOWN_MS ? lines[(int) (t / (SHOWN_MS + GAP_MS))] : "";
            if (!text.equals(drawn)) {
                TestCard.INSTANCE.draw(new Canvas(bmp), w, h, text);
                bmp.getPixels(argb, 0, w, 0, 0, w, h);
                Yuv.INSTANCE.fromArgb(argb, w, h, y, u, v);
                drawn = text;
            }
            VideoFrame frame = new VideoFrame(new Planes(y, u, v, w, h), 0);
            for (VideoTrack track : tracks) track.deliver(frame);
            try { Thread.sleep(100); } catch (InterruptedException e) { return; }
        }
    }

    /** One decoded picture in I420 planes. */
    private static final class Planes implements VideoFrame.I420Buffer {
        private final byte[] y, u, v;
        private final int w, h;

        Planes(byte[] y, byte[] u, byte[] v, int w, int h) { this.y = y; this.u = u; this.v = v; this.w = w; this.h = h; }

        @Override public int getWidth() { return w; }
        @Override public int getHeight() { return h; }
        @Override public VideoFrame.I420Buffer toI420() { return this; }
        @Override public void release() {}
        @Override public ByteBuffer getDataY() { return ByteBuffer.wrap(y); }
        @Override public ByteBuffer getDataU() { return ByteBuffer.wrap(u); }
        @Override public ByteBuffer getDataV() { return ByteBuffer.wrap(v); }
        @Override public int getStrideY() { return w; }
        @Override public int getStrideU() { return w / 2; }
        @Override public int getStrideV() { return w / 2; }
    }
}
