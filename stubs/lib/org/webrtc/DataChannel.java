// Stand-in for the WebRTC library (org.webrtc, not served; no peer can be reached here): a data channel
// of the stand-in PeerConnection. It opens when the connection connects and closes with it; with no
// peer, send() accepts a message while the channel is open and it goes nowhere, and none arrives.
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

    private Observer observer;
    private State state = State.CONNECTING;

    DataChannel() {}

    public synchronized void registerObserver(Observer observer) { this.observer = observer; }

    public synchronized void unregisterObserver() { observer = null; }

    public synchronized State state() { return state; }

    /** True when the channel is open; the message then goes nowhere. */
    public synchronized boolean send(Buffer buffer) { return state == State.OPEN; }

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
