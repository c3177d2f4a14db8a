// Stand-in for the WebRTC library (org.webrtc, not served; no peer can be reached here): a data channel
// of the stand-in PeerConnection. It opens when the connection connects and closes with it; while it is
// open, send() hands the message to the console's side (ConsolePeer), whose answers reach the observer.
package org.webrtc;

import java.nio.ByteBuffer;

public class DataChannel {
    public static class Init {
        public boolean ordered = true;
        public String protocol = "";
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    final String label;
    private final ConsolePeer console;
    private Observer observer;
    private State state = State.CONNECTING;

    DataChannel(String label, ConsolePeer console) {
        this.label = label;
        this.console = console;
    }

    public synchronized void registerObserver(Observer observer) { this.observer = observer; }

    public synchronized void unregisterObserver() { observer = null; }

    public synchronized State state() { return state; }

    /** True when the channel is open; the message then goes to the console. */
    public synchronized boolean send(Buffer buffer) {
        if (state != State.OPEN) return false;
        byte[] data = new byte[buffer.data.remaining()];
        buffer.data.duplicate().get(data);
        console.received(this, data);
        return true;
    }

    /** A message from the console, told to the observer while the channel is open. */
    void deliver(byte[] data) {
        Observer o;
        synchronized (this) {
            if (state != State.OPEN) return;
            o = observer;
        }
        if (o != null) o.onMessage(new Buffer(ByteBuffer.wrap(data), false));
    }

    public synchronized void dispose() {
        state = State.CLOSED;
        observer = null;
    }

    /** Called by the connection on its worker thread; tells the observer of a change. */
    void setState(State newState) {
        Observer o;
        synchronized (this) {
            if (state == newState || state == State.CLOSED) return;
            state = newState;
            o = observer;
        }
        if (o != null) o.onStateChange();
    }
}
