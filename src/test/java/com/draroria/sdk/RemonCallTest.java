/*
 * Builds RemonCall objects the way an app does, with REST and WebSocket URLs pointing at a local
 * SignalServer, and records each callback as a line of text. The tests then assert the exact order
 * of those lines. setUp gives each test a fresh server and activity, and every call made through
 * call(...) is hard-closed in tearDown before the server stops. The code and errorLogs helpers
 * turn exceptions and the server's JSON logs into short strings that can be compared. Health
 * values come from feeding hand-built StatsReport arrays to the engine's stat observer.
 */
package com.draroria.sdk;

import static com.draroria.sdk.Loopback.await;
import static com.draroria.sdk.Loopback.startServer;
import static com.draroria.sdk.Loopback.gettingFrames;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draroria.sdk.core.SurfaceViewRenderer;
import com.draroria.sdk.data.Room;
import com.draroria.sdk.stat.RemonStatObserver;
import com.draroria.stubs.server.SignalServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.StatsReport;

/**
 * RemonCall, as an app builds it, against the stand-in signalling server (stubs/server).
 */
@RunWith(RobolectricTestRunner.class)
public class RemonCallTest {
    /**
     * new char[101] holds 101 '\0' characters, so the replace yields 101 'x' characters; the tests
     * use it as an id or key long enough to be refused with 4103.
     */
    static final String LONG_ID = new String(new char[101]).replace('\0', 'x');
    private SignalServer server;
    private Activity activity;
    /**
     * Holds every call built through call(...) so tearDown can hard-close each one, including
     * calls a failed assertion left open.
     */
    private final List<RemonCall> calls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = startServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        for (RemonCall call : calls) {
            // Calls are hard-closed before the server stops, while their sockets can still reach
            // it.
            call.hardClose();
        }
        server.stop();
    }


    /** The code a RemonCall or RemonCast error carries. */
    static String code(RemonException exception) {
        // (?s) lets '.' also match line breaks, so everything after the digits is dropped: "Remon
        // Error Code : 4103" followed by more lines becomes "4103". If the text does not match,
        // the whole log comes back unchanged.
        return exception.getRemonErrorLog().replaceAll("(?s)Remon Error Code : (\\d+).*", "$1");
    }

    /** The error logs the server got, as "code status", sorted. */
    static List<String> errorLogs(SignalServer server) {
        List<String> errors = new ArrayList<>();
        for (String log : server.logs()) {
            // Each server log is a JSON object whose "message" object may carry errorCode and
            // status; entries without errorCode are skipped.
            JsonObject message = JsonParser.parseString(log).getAsJsonObject().getAsJsonObject("message");
            if (message.has("errorCode")) {
                errors.add(message.get("errorCode").getAsString() + " " + message.get("status").getAsString());
            }
        }
        // Sorting makes the comparison independent of the order in which the engines' logs reach
        // the server.
        Collections.sort(errors);
        return errors;
    }

    private String restUrl() {
        return "http://127.0.0.1:" + server.getPort() + "/rest/";
    }

    private RemonCall call(List<String> lines) {
        // Shorthand for the usual key and REST URL, with a fresh local view for each call.
        return call(lines, "KEY-1234", restUrl(), new SurfaceViewRenderer(activity));
    }

    /** A RemonCall whose callbacks are kept as lines of text. */
    private RemonCall call(List<String> lines, String key, String restUrl, SurfaceViewRenderer localView) {
        // Each builder callback appends one line. onFetch puts all rooms on a single line, so one
        // fetch with room1 full reads "fetch room1 FULL".
        RemonCall call = RemonCall.builder().context(activity).localView(localView)
                .remoteView(new SurfaceViewRenderer(activity)).serviceId("SERVICE1").key(key).restUrl(restUrl)
                .wssUrl("ws://127.0.0.1:" + server.getPort() + "/ws")
                .onInit(() -> lines.add("init"))
                .onConnect(id -> lines.add("connect " + id))
                .onComplete(() -> lines.add("complete"))
                .onClose(() -> lines.add("close"))
                .onMessage((from, text) -> lines.add("message " + from + " " + text))
                .onFetch(rooms -> {
                    StringBuilder text = new StringBuilder("fetch");
                    for (Room room : rooms) {
                        text.append(' ').append(room.getId()).append(' ').append(room.getStatus());
                    }
                    lines.add(text.toString());
                })
                .onStat(report -> lines.add("stat"))
                .onError(exception -> lines.add("error " + code(exception)))
                .build();
        calls.add(call);
        return call;
    }


    @Test
    public void aCallIsJoinedBeforeAndAfterInitAndEndsByCloseAndHardClose() throws Exception {
        // A builder given only a context shows the built-in defaults for hosts, video, codec,
        // audio and stat interval.
        Config defaults = RemonCall.remonBuilder().context(activity).build().getBuildedConfig();
        assertEquals("https://signal.rtc-service.example/rest/ wss://signal.rtc-service.example/ws 480x640@30 H264"
                + " voice 50 2000", defaults.getRestHost() + " " + defaults.getSocketUrl() + " "
                + defaults.getVideoWidth() + "x" + defaults.getVideoHeight() + "@" + defaults.getVideoFps() + " "
                + defaults.getVideoCodec() + " " + defaults.getAudioType() + " " + defaults.getAudioStartBitrate()
                + " " + defaults.getStatInterval());
        assertEquals(AudioManager.STREAM_MUSIC, defaults.getStreamType());
        assertSame(activity, defaults.getActivity());
        // A RemonCall that was never built reports a health of -1.
        assertEquals(-1, new RemonCall().getHealth());

        // Copy-on-write lists let callbacks append while await iterates the same list on the test
        // thread.
        List<String> first = new CopyOnWriteArrayList<>();
        List<String> second = new CopyOnWriteArrayList<>();
        RemonCall caller = call(first);
        // Before INIT the connect waits for it.
        caller.connect("room1");
        RemonCall callee = call(second);
        // The caller has joined room1; the callee has only reached INIT.
        await(() -> first.contains("connect room1") && second.contains("init"));
        assertEquals(Arrays.asList("init", "connect room1"), first);
        // An over-long room id is refused.
        callee.connect(LONG_ID);
        callee.connect("room1");
        await(() -> first.contains("complete") && second.containsAll(Arrays.asList("connect room1", "complete")));
        // Index 0 is "init", so index 1 shows that the over-long id was refused before the second
        // connect succeeded.
        assertEquals("error 4103", second.get(1));
        assertEquals("room1", callee.getId());

        callee.sendMessage("hello");
        caller.fetchCalls();
        // Messages name the sender by its token; with both parties in room1 the fetch reports it
        // FULL.
        await(() -> first.contains("message " + callee.getToken() + " hello") && first.contains("fetch room1 FULL"));
        callee.close();
        await(() -> second.contains("close"));
        caller.hardClose();
        await(() -> first.contains("close"));
        // Once hard-closed, the call no longer holds a room id.
        assertNull(caller.getId());
    }

    @Test
    public void aConfigGivenToConnectReplacesTheBuiltEngineAndNoContextIsAnError() throws Exception {
        List<String> lines = new CopyOnWriteArrayList<>();
        SurfaceViewRenderer localView = new SurfaceViewRenderer(activity);
        RemonCall call = call(lines, "KEY-1234", restUrl(), localView);
        await(() -> lines.contains("init"));
        // The engine is captured before connect so the test can show afterwards that its context
        // was released.
        Remon built = Remon.getRemon();
        // The built engine is closed, which frees its local view for the new one.
        Config config = Loopback.config(server);
        config.setLocalView(localView);
        call.connect("room1", config);
        await(() -> lines.contains("connect room1"));
        // The lines read init, close (the built engine), init (the engine from config), then
        // connect room1.
        assertEquals(Arrays.asList("init", "close", "init", "connect room1"), lines);
        assertNull(built.getRemonContext());

        // Without a context the engine reports 4103 and is not built, so its calls do nothing.
        List<String> orphan = new CopyOnWriteArrayList<>();
        // build() is chained straight into fetchCalls with no context, so onError fires and
        // nothing reaches the server.
        RemonCall.builder().onError(exception -> orphan.add("error " + code(exception))).build().fetchCalls();
        assertEquals(Collections.singletonList("error 4103"), orphan);
    }

    @Test
    public void mediaControlsDriveTheCaptureSpeakerMicAndVolume() throws Exception {
        List<String> lines = new CopyOnWriteArrayList<>();
        SurfaceViewRenderer localView = new SurfaceViewRenderer(activity);
        RemonCall call = call(lines, "KEY-1234", restUrl(), localView);
        await(() -> lines.contains("init"));
        call.showLocalVideo();
        // showLocalVideo starts capture in INIT, so frames reach the local view before any room is
        // joined.
        await(() -> localView.getFrameCount() > 0);
        call.pauseLocalVideo(true);
        assertFalse(gettingFrames(localView));
        // A paused camera can't switch: mediaError, as 4307.
        call.switchCamera();
        call.pauseLocalVideo(false);
        assertTrue(gettingFrames(localView));
        call.switchCamera();
        // Only the switch made while paused fails; the switch after resuming adds no line.
        assertEquals(Arrays.asList("init", "error 4307"), lines);

        // The volume is a static counter on Remon, so one step up and one step down bring it back
        // to the starting value.
        int volume = Remon.mRemonVolume;
        call.volumeUp();
        assertEquals(volume + 1, Remon.mRemonVolume);
        call.volumeDown();
        assertEquals(volume, Remon.mRemonVolume);
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        call.setSpeakerphoneOn(false);
        assertFalse(audio.isSpeakerphoneOn());
        call.setSpeakerphoneOn(true);
        assertTrue(audio.isSpeakerphoneOn());
        Remon.getRemon().setMicMute(true);
        assertTrue(audio.isMicrophoneMute());
        // The local video is shown in INIT only.
        call.connect("room1");
        await(() -> lines.contains("connect room1"));
        // Once connected, the engine reports the local preview as no longer shown.
        assertFalse(Remon.getRemon().showLocalvideo());
    }

    /**
     * Builds one receive report carrying frame size, frame rate, packet counters and bytes, and
     * one send report carrying only RTT, which is the input the stat observer rates.
     */
    private static StatsReport[] stats(int received, int lost, int rtt) {
        return new StatsReport[] {
            new StatsReport("ssrc_1_recv", "ssrc", 0, new StatsReport.Value[] {
                new StatsReport.Value("googFrameWidthReceived", "480"), new StatsReport.Value("googFrameRateReceived", "30"),
                new StatsReport.Value("packetsReceived", "" + received), new StatsReport.Value("packetsLost", "" + lost),
                new StatsReport.Value("bytesReceived", "3000000000")}),
            new StatsReport("ssrc_2_send", "ssrc", 0, new StatsReport.Value[] {new StatsReport.Value("googRtt", "" + rtt)})};
    }

    @Test
    public void statReportsReachOnStatTheStatViewTheHealthLogAndGetHealth() throws Exception {
        List<String> first = new CopyOnWriteArrayList<>();
        List<String> second = new CopyOnWriteArrayList<>();
        RemonCall caller = call(first);
        RemonCall callee = call(second);
        RelativeLayout layout = new RelativeLayout(activity);
        // The stat view is added as the layout's first child, which is why it is read back with
        // getChildAt(0).
        callee.enableStatView(true, layout);
        TextView statView = (TextView) layout.getChildAt(0);
        await(() -> first.contains("init") && second.contains("init"));
        // Before any room is joined the health is 5; once the call is complete and health is
        // logged to the server it is 1.
        assertEquals(5, callee.getHealth());
        caller.connect("room1");
        await(() -> first.contains("connect room1"));
        callee.connect("room1");
        await(() -> second.contains("stat") && statView.getText().toString().startsWith("Remon State        : COMPLETE"));
        assertTrue(statView.getText().toString().contains("Remote_FrameWidth  : 480"));
        await(() -> server.logs().toString().contains("\"path\":\"health\""));
        assertEquals(1, callee.getHealth());

        // Loss is rated on the counters' growth since the last report, against RTT: 100 of 400
        // packets lost is 63 of 255 (level 3), above an RTT of 450 (level 2), below one of 850.
        RemonStatObserver observer = Remon.getRemon().getRemonContext().getStatObserver();
        observer.stopReport();
        // The first report sets the counters' baseline; the next adds 400 received and 100 lost
        // packets.
        observer.onComplete(stats(1000, 0, 450));
        observer.onComplete(stats(1400, 100, 450));
        assertEquals(3, callee.getHealth());
        // The byte count exceeds the int range, so it is read back as a long without overflow.
        assertEquals(3000000000L, observer.getReportData().getBytesReceived());
        await(() -> server.logs().toString().contains("\"fractionRating\":\"3\",\"remoteVideoFractionRating\":\"3\""));
        // The counters do not grow since the last report, so the level of 4 follows from the RTT
        // of 850.
        observer.onComplete(stats(1400, 100, 850));
        assertEquals(4, callee.getHealth());
    }

    @Test
    public void engineErrorsReachOnErrorWithTheirCodesAndAreLogged() throws Exception {
        List<String> owner = new CopyOnWriteArrayList<>();
        List<String> guest = new CopyOnWriteArrayList<>();
        List<String> third = new CopyOnWriteArrayList<>();
        List<String> down = new CopyOnWriteArrayList<>();
        List<String> tokenless = new CopyOnWriteArrayList<>();
        // An over-long key is reported while the engine is built, and the engine goes on.
        call(owner, LONG_ID, restUrl(), null).connect("room1");
        call(guest).connect("room1");
        await(() -> owner.contains("connect room1") && guest.contains("connect room1"));
        assertEquals(Arrays.asList("error 4103", "init"), owner.subList(0, 2));
        // A full call is the server's 5xx: 4205, then FAIL closes the engine.
        call(third).connect("room1");
        await(() -> third.contains("close"));
        assertEquals(Arrays.asList("init", "error 4205", "close"), third);

        // The REST server unreachable, or answering without a token: FAIL, then 4204.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        http.start();
        // Port 1 on the loopback address is expected to refuse the connection, so the REST server
        // is unreachable for this call.
        call(down, "KEY-1234", "http://127.0.0.1:1/rest/", null);
        call(tokenless, "KEY-1234", "http://127.0.0.1:" + http.getAddress().getPort() + "/rest/", null);
        await(() -> down.contains("error 4204") && tokenless.contains("error 4204"));
        http.stop(0);
        assertEquals(Collections.singletonList("error 4204"), down);
        assertEquals(Collections.singletonList("error 4204"), tokenless);
        await(() -> errorLogs(server).size() == 3);
        // Sorted, the logs are the two 4204 FAIL entries from the unreachable and tokenless
        // servers, then the 4205 CONNECT entry from the third caller.
        assertEquals(Arrays.asList("4204 FAIL", "4204 FAIL", "4205 CONNECT"), errorLogs(server));
    }

    @Test
    public void onErrorMapsEachEngineCodeInCallAndCast() throws Exception {
        List<String> call = new CopyOnWriteArrayList<>();
        List<String> cast = new CopyOnWriteArrayList<>();
        call(call, "KEY-1234", restUrl(), null);
        Remon callEngine = Remon.getRemon();
        RemonCast remonCast = RemonCast.builder().context(activity).serviceId("SERVICE1").key("KEY-1234")
                .restUrl(restUrl()).wssUrl("ws://127.0.0.1:" + server.getPort() + "/ws")
                .onInit(() -> cast.add("init")).onError(exception -> cast.add("error " + code(exception))).build();
        Remon castEngine = Remon.getRemon();
        await(() -> call.contains("init") && cast.contains("init"));
        // Each engine's observer is given every RemonErrorCode and then a null code, so both
        // wrappers map the same inputs.
        for (Remon engine : Arrays.asList(callEngine, castEngine)) {
            for (RemonErrorCode code : RemonErrorCode.values()) {
                engine.getRemonContext().getObserver().onError(new RemonException(code, code.name()));
            }
            engine.getRemonContext().getObserver().onError(new RemonException((RemonErrorCode) null, "none"));
        }
        // After "init" there is one error line for each onError call; the null code is the last
        // input, answered by 1099.
        List<String> expected = Arrays.asList("init", "error 4099", "error 4204", "error 1102", "error 4205",
                "error 1101", "error 4307", "error 4103", "error 4006", "error 1099");
        assertEquals(expected, call);
        assertEquals(expected, cast);
        // Nine error reports for each of the two engines make 18 logs.
        await(() -> errorLogs(server).size() == 18);
        assertEquals("[1099 INIT, 1099 INIT, 1101 INIT]", errorLogs(server).subList(0, 3).toString());
        // This cast is not in calls, so it is closed here.
        remonCast.hardClose();
    }
}
