// Stand-in for the WebRTC library (org.webrtc, not served; no peer can be reached here): an EGL
// context holder; the stand-in renders nothing, so it holds no real EGL context.
package org.webrtc;

public class EglBase {
    public static class Context {
        private Context() {}
    }

    private final Context context = new Context();

    private EglBase() {}

    public static EglBase create() { return new EglBase(); }

    public Context getEglBaseContext() { return context; }

    public void release() {}
}
