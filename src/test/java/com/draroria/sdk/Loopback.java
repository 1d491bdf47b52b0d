package com.draroria.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.draroria.sdk.core.SurfaceViewRenderer;
import com.draroria.stubs.server.SignalServer;

import java.util.function.BooleanSupplier;

/**
 * What the tests share: the stand-in server on a free loopback port, a Config pointed at it, and
 * waiting for what the SDK's own threads and the main looper do.
 */
public final class Loopback {
    private Loopback() {
    }

    /** Starts the server; the SDK's logs go to it too. */
    public static SignalServer startServer() throws InterruptedException {
        SignalServer server = SignalServer.start(0);
        System.setProperty("remon.log", "http://127.0.0.1:" + server.getPort());
        return server;
    }

    public static Config config(SignalServer server) {
        Config config = new Config();
        config.setKey("KEY-1234");
        config.setServiceId("SERVICE1");
        config.setRestHost("http://127.0.0.1:" + server.getPort() + "/rest/");
        config.setSocketUrl("ws://127.0.0.1:" + server.getPort() + "/ws");
        return config;
    }

    /** Waits for the condition, for 15 seconds at most. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Whether the view gets frames, after frames already on their way have arrived. */
    public static boolean gettingFrames(SurfaceViewRenderer view) throws InterruptedException {
        Thread.sleep(100);
        int count = view.getFrameCount();
        Thread.sleep(300);
        return view.getFrameCount() > count;
    }
}
