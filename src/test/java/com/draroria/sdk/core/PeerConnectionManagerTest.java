/*
 * Runs Remon engines under Robolectric against a signalling server started for each test, and
 * checks call setup, media controls, closing, frame capture, file input as a camera and malformed
 * remote frames. Each test builds Engine observers that record callbacks as text lines. start
 * configures and constructs the Remon instances and waits for INIT, and call then drives a caller
 * and a callee through connectChannel to COMPLETE. The SDK writes the callback fields while the
 * test thread polls them with Loopback.await, so the list is copy-on-write and the report
 * volatile. tearDown closes only the engines that start registered in engines.
 */
package com.draroria.sdk.core;

import static com.draroria.sdk.Loopback.await;
import static com.draroria.sdk.Loopback.startServer;
import static com.draroria.sdk.Loopback.gettingFrames;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import com.draroria.sdk.Config;
import com.draroria.sdk.Remon;
import com.draroria.sdk.RemonException;
import com.draroria.sdk.RemonObserver;
import com.draroria.sdk.RemonState;
import com.draroria.sdk.stat.RemonStatReport;
import com.draroria.sdk.util.FrameCaptureListener;
import com.draroria.stubs.server.SignalServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.MediaStream;

/**
 * SDK engines with views against the stand-in signalling server; the stand-in engine links the
 * two peer connections of a call, so each one's camera frames reach the other's remote view.
 */
@RunWith(RobolectricTestRunner.class)
public class PeerConnectionManagerTest {
    /**
     * Created fresh in setUp and stopped in tearDown; its port builds every engine's REST and
     * WebSocket URLs.
     */
    private SignalServer server;
    /**
     * start fills this list so tearDown can close each engine even when a test fails midway.
     */
    private final List<Remon> engines = new ArrayList<>();

    /** An engine with its views and its observer's callbacks as lines of text. */
    static class Engine extends RemonObserver {
        /**
         * Both views are real renderers whose frame counts and sizes the tests read: the local one
         * shows this engine's capture, the remote one the peer's video.
         */
        final SurfaceViewRenderer localView = new SurfaceViewRenderer(RuntimeEnvironment.getApplication());
        final SurfaceViewRenderer remoteView = new SurfaceViewRenderer(RuntimeEnvironment.getApplication());
        final Config config = new Config();
        /**
         * Callbacks append here while the test thread runs contains, subList and frequency on it,
         * hence a copy-on-write list.
         */
        final List<String> lines = new CopyOnWriteArrayList<>();
        /**
         * Null until the first onStatReport, which twoEnginesReachComplete awaits.
         */
        volatile RemonStatReport report;
        /**
         * Assigned by start; manager() and every test use it only after that.
         */
        Remon remon;

        /**
         * Reaches the engine's PeerConnectionManager through its context, so it needs remon to be
         * set.
         */
        PeerConnectionManager manager() {
            return remon.getRemonContext().getPeerConnectionManager();
        }

        @Override
        public void onStateChange(RemonState state) {
            // Lines such as "state INIT" and "state WAIT" are the conditions start and call wait
            // for.
            lines.add("state " + state);
        }

        @Override
        public void onError(RemonException exception) {
            // Only the code is kept, e.g. "error mediaError", so tests can count errors by code.
            lines.add("error " + exception.getRemonCode());
        }

        @Override
        public void onAddLocalStream(MediaStream stream) {
            lines.add("local stream");
        }

        @Override
        public void onAddRemoteStream(MediaStream stream) {
            lines.add("remote stream");
        }

        @Override
        public void onStatReport(RemonStatReport report) {
            // Each report replaces the last, so tests see the most recent one.
            this.report = report;
        }

        @Override
        public void onClose() {
            // closeAndSoftCloseEndInOnCloseOnce counts these lines to prove onClose fires just
            // once.
            lines.add("close");
        }
    }

    @Before
    public void setUp() throws Exception {
        server = startServer();
    }

    @After
    public void tearDown() {
        // Engines are closed first, while the server they talk to is still running.
        for (Remon remon : engines) {
            remon.close();
        }
        server.stop();
    }

    /** Starts the engines together, so each one initialises its own local view. */
    private void start(Engine... list) throws Exception {
        // Every engine is configured and constructed before any waiting, so all of them initialise
        // together; the second loop then waits for each one's INIT.
        for (Engine engine : list) {
            engine.config.setKey("KEY-1234");
            engine.config.setServiceId("SERVICE1");
            // Both URLs point at the server from setUp, on its own port.
            engine.config.setRestHost("http://127.0.0.1:" + server.getPort() + "/rest/");
            engine.config.setSocketUrl("ws://127.0.0.1:" + server.getPort() + "/ws");
            engine.config.setLocalView(engine.localView);
            engine.config.setRemoteView(engine.remoteView);
            // Sets how often onStatReport fires; the first test waits for a report within its run.
            engine.config.setStatInterval(2000);
            // The engine itself is the observer, so every callback lands in its lines.
            engine.remon = new Remon(RuntimeEnvironment.getApplication(), engine.config, engine);
            engines.add(engine.remon);
        }
        for (Engine engine : list) {
            await(() -> engine.lines.contains("state INIT"));
        }
    }

    /** Both engines show their local video and reach COMPLETE in one call. */
    private void call(Engine caller, Engine callee) throws Exception {
        // Both local videos are shown first, so each side has a local stream before signalling
        // starts.
        start(caller, callee);
        assertTrue(caller.remon.showLocalvideo());
        assertTrue(callee.remon.showLocalvideo());
        caller.remon.connectChannel("room1");
        // The caller must reach WAIT before the callee connects, so the caller is the one that
        // created room1 and the callee joins it.
        await(() -> caller.lines.contains("state WAIT"));
        callee.remon.connectChannel("room1");
        await(() -> caller.lines.contains("state COMPLETE") && callee.lines.contains("state COMPLETE"));
    }


    /** Sends the engine a frame of the command from a peer named "peer". */
    private void push(String token, String command, String body) throws JSONException {
        // server.push delivers the frame to the engine whose token matches; "code" names the
        // sender as "peer".
        server.push(token, new JSONObject().put("command", command).put("code", "peer").put("body", body).toString());
    }


    @Test
    public void twoEnginesReachCompleteAndShowEachOthersVideo() throws Exception {
        // Only the callee sets a capture format, so its 320 by 240 can be told apart from the
        // caller's default.
        Engine caller = new Engine();
        Engine callee = new Engine();
        callee.config.setVideoWidth(320);
        callee.config.setVideoHeight(240);
        callee.config.setVideoFps(15);
        call(caller, callee);
        assertTrue(caller.lines.containsAll(Arrays.asList("local stream", "remote stream")));
        await(() -> caller.remoteView.getFrameCount() > 0 && callee.remoteView.getFrameCount() > 0);
        // Each remote view shows the other side's capture format: the config's, else 480 by 640.
        assertEquals(320, caller.remoteView.getFrameWidth());
        assertEquals(240, caller.remoteView.getFrameHeight());
        // The callee's remote view carries the caller's default width of 480, and the caller's own
        // preview has the default height of 640.
        assertEquals(480, callee.remoteView.getFrameWidth());
        assertEquals(640, caller.localView.getFrameHeight());

        // The report comes on the stat interval set in start, so the test waits for the first one.
        await(() -> caller.report != null);
        RemonStatReport report = caller.report;
        // Local width is the caller's default 480; remote height is the callee's configured 240.
        assertEquals(480, report.getLocalFrameWidth());
        assertEquals(240, report.getRemoteFrameHeight());
        // Local rate above 20 and remote rate from just above 5 up to 16 bracket the callee's
        // configured 15 fps.
        assertTrue(report.getLocalFrameRate() > 20);
        assertTrue(report.getRemoteFrameRate() > 5 && report.getRemoteFrameRate() <= 16);
        // On this in-process link the report names the remote candidate "local" and rates health
        // at level 1.
        assertEquals("local", report.getRemoteCandidate());
        assertEquals(1, report.getHealthRating().getLevel());
    }

    @Test
    public void mediaControlsChangeTheTracksAndTheCapture() throws Exception {
        Engine caller = new Engine();
        Engine callee = new Engine();
        call(caller, callee);
        await(() -> caller.remoteView.getFrameCount() > 0 && callee.remoteView.getFrameCount() > 0);
        PeerConnectionManager manager = caller.manager();
        // A second createMediaStream gives back the same stream, so track changes the manager
        // makes are visible through local.
        MediaStream local = manager.createMediaStream();
        assertSame(local, manager.createMediaStream());

        // Turning audio off disables the first audio track of that shared stream.
        manager.setAudioEnabled(false);
        assertFalse(local.audioTracks.get(0).enabled());
        // Disabling local video stops the caller's own preview and the callee's remote view, while
        // the caller still receives the callee's video.
        caller.remon.setLocalVideoEnabled(false);
        assertFalse(gettingFrames(caller.localView));
        assertFalse(gettingFrames(callee.remoteView));
        assertTrue(gettingFrames(caller.remoteView));
        caller.remon.setLocalVideoEnabled(true);
        // Re-enabling local video and disabling remote video stops only the frames coming in to
        // the caller.
        caller.remon.setRemoteVideoEnabled(false);
        assertFalse(gettingFrames(caller.remoteView));
        assertTrue(gettingFrames(callee.remoteView));
        // setVideoEnabled(true) brings the caller's incoming video back.
        caller.remon.setVideoEnabled(true);
        assertTrue(gettingFrames(caller.remoteView));

        // A paused camera can't switch; a restarted one can.
        caller.remon.pauseLocalVideo();
        assertFalse(gettingFrames(caller.localView));
        // switchCamera on a paused capture reports a mediaError.
        caller.remon.switchCamera();
        assertTrue(caller.lines.contains("error mediaError"));
        // startLocalVideo restarts capture, so the next switch succeeds and the preview runs
        // again.
        caller.remon.startLocalVideo();
        caller.remon.switchCamera();
        assertTrue(gettingFrames(caller.localView));
        // The count stays at one, so the second switch raised no error.
        assertEquals(1, Collections.frequency(caller.lines, "error mediaError"));
    }

    @Test
    public void closeAndSoftCloseEndInOnCloseOnce() throws Exception {
        Engine caller = new Engine();
        Engine callee = new Engine();
        call(caller, callee);
        await(() -> caller.remoteView.getFrameCount() > 0);
        // The manager is kept before softClose so its pc client can be checked after both closes.
        PeerConnectionManager softClosed = callee.manager();
        // Remon and its context each close the manager.
        callee.remon.softClose();
        caller.remon.close();
        await(() -> caller.lines.contains("close") && callee.lines.contains("close"));
        // Gives any late duplicate onClose 200 ms to arrive before the counts are checked.
        Thread.sleep(200);
        assertEquals(1, Collections.frequency(caller.lines, "close"));
        assertEquals(1, Collections.frequency(callee.lines, "close"));
        // Soft close has dropped the manager's pc client.
        assertNull(softClosed.getPcClient());
        // The views are released for the next call.
        assertFalse(callee.localView.isActivated());
    }

    @Test
    public void localPreviewFramesReachAFrameCaptureListener() throws Exception {
        Engine engine = new Engine();
        // With one engine there is no call, only the local preview.
        start(engine);
        assertTrue(engine.remon.showLocalvideo());
        await(() -> engine.localView.getFrameCount() > 0);
        // Index 0 is "state INIT"; the single line after it is "local stream", so outside a call
        // no remote stream or error appears.
        assertEquals(Collections.singletonList("local stream"), engine.lines.subList(1, engine.lines.size()));

        FrameCaptureListener listener = new FrameCaptureListener(engine.remon.getRemonContext());
        // The listener gets frames at a 0.5 scale, built with the engine's context.
        engine.localView.addFrameListener(listener, 0.5f);
        assertTrue(listener.waitForBitmap(5000));
        // 240 by 320 is half the default 480 by 640 capture, matching the 0.5 scale.
        assertEquals(240, engine.remon.getRemonContext().getLocalCapture().getWidth());
        assertEquals(320, engine.remon.getRemonContext().getLocalCapture().getHeight());
        // The remote view gets no frames outside a call.
        FrameCaptureListener idle = new FrameCaptureListener(null);
        engine.remoteView.addFrameListener(idle, 1);
        // waitForBitmap(600) must return false, and within a second, so the wait stops at its
        // bound instead of hanging.
        long start = System.currentTimeMillis();
        assertFalse(idle.waitForBitmap(600));
        assertTrue(System.currentTimeMillis() - start < 1000);
    }

    @Test
    public void aVideoFileStandsInForTheCameraUnlessItCantBeRead() throws Exception {
        // createTempFile makes an existing, empty file; the second engine gets a path in the same
        // folder that was never created.
        File video = File.createTempFile("camera", ".y4m");
        Engine fromFile = new Engine();
        fromFile.config.setVideoFileAsCamera(video.getPath());
        Engine unreadable = new Engine();
        unreadable.config.setVideoFileAsCamera(new File(video.getParent(), "missing.y4m").getPath());
        start(fromFile, unreadable);
        assertTrue(fromFile.remon.showLocalvideo());
        await(() -> fromFile.localView.getFrameCount() > 0);
        // A file that can't be read makes showLocalvideo return false, and no local stream is
        // reported.
        assertFalse(unreadable.remon.showLocalvideo());
        assertFalse(unreadable.lines.contains("local stream"));
    }

    @Test
    public void badRemoteBodiesAreErrorsAndAnUnreachableCandidateFailsTheCall() throws Exception {
        Engine engine = new Engine();
        start(engine);
        engine.remon.connectChannel("room1");
        await(() -> engine.lines.contains("state WAIT"));
        // The token given at init addresses frames pushed to this engine.
        String token = engine.config.getToken();
        // A body that isn't JSON becomes a connectError, and the call goes on.
        push(token, "onSdp", "not json");
        await(() -> engine.lines.contains("error connectError"));

        // An offer from a peer that isn't in this JVM is answered; its candidate isn't at 127.0.0.1.
        int answers = server.count("sdp");
        push(token, "onSdp", new JSONObject().put("type", "offer")
                .put("sdp", "v=0\r\nm=video 9 UDP/TLS/RTP/SAVPF 96\r\na=msid:peer v0\r\n").toString());
        // The msid line in the offer yields the remote stream, and the engine sends one sdp
        // answer.
        await(() -> engine.lines.contains("remote stream") && server.count("sdp") == answers + 1);
        // ICE on this candidate can't succeed, so the last two lines are iceError followed by
        // FAIL.
        push(token, "onIce", new JSONObject().put("candidate", "candidate:1 1 udp 2122260223 192.0.2.7 5000 typ host")
                .put("sdpMid", "0").put("sdpMLineIndex", 0).toString());
        await(() -> engine.lines.contains("state FAIL"));
        List<String> lines = engine.lines;
        assertEquals(Arrays.asList("error iceError", "state FAIL"), lines.subList(lines.size() - 2, lines.size()));
    }
}
