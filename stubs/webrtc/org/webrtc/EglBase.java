// Stand-in for the native WebRTC engine's EglBase: there is no EGL here, only the shared context
// object that renderers are initialised with.
package org.webrtc;

public class EglBase {
    public interface Context {
    }

    private final Context eglBaseContext = new Context() {
    };

    private EglBase() {
    }

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return eglBaseContext;
    }
}
