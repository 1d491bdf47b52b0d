/*
 * Builds RemonCast objects the way an app does, against a local SignalServer that serves both
 * signalling and broadcast media, and records each callback as a line. The tests create, join,
 * list and close a broadcast. They check that a config passed to create replaces the engine that
 * was already built. They also check that a paused caster lowers a viewer's simulcast level on the
 * server, with a dialog and a single toast along the way. Every cast built through cast(...) is
 * hard-closed in tearDown before the server stops.
 */
package com.draroria.sdk;

import static com.draroria.sdk.Loopback.await;
import static com.draroria.sdk.Loopback.startServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;

import com.draroria.sdk.core.SurfaceViewRenderer;
import com.draroria.sdk.data.Room;
import com.draroria.stubs.server.SignalServer;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * RemonCast, as an app builds it, against the stand-in signalling server, which also stands in for
 * the media server of a broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class RemonCastTest {
    private SignalServer server;
    private Activity activity;
    /**
     * Kept so tearDown can hard-close every cast built in a test.
     */
    private final List<RemonCast> casts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = startServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        for (RemonCast cast : casts) {
            cast.hardClose();
        }
        server.stop();
    }

    /** A RemonCast whose callbacks are kept as lines of text. */
    private RemonCast cast(List<String> lines) {
        // Unlike the call helper, onFetch adds one line per room, such as "fetch show WAIT".
        RemonCast cast = RemonCast.builder().context(activity).localView(new SurfaceViewRenderer(activity))
                .remoteView(new SurfaceViewRenderer(activity)).serviceId("SERVICE1").key("KEY-1234")
                .restUrl("http://127.0.0.1:" + server.getPort() + "/rest/")
                .wssUrl("ws://127.0.0.1:" + server.getPort() + "/ws")
                .onInit(() -> lines.add("init"))
                .onCreate(id -> lines.add("create " + id))
                .onJoin(() -> lines.add("join"))
                .onComplete(() -> lines.add("complete"))
                .onClose(() -> lines.add("close"))
                .onMessage((from, text) -> lines.add("message " + from + " " + text))
                .onFetch(rooms -> {
                    for (Room room : rooms) {
                        lines.add("fetch " + room.getId() + " " + room.getStatus());
                    }
                })
                .onError(exception -> lines.add("error " + RemonCallTest.code(exception)))
                .build();
        casts.add(cast);
        return cast;
    }

    @Test
    public void aBroadcastIsCreatedJoinedListedAndClosedOnce() throws Exception {
        List<String> caster = new CopyOnWriteArrayList<>();
        List<String> viewer = new CopyOnWriteArrayList<>();
        RemonCast casting = cast(caster);
        // Before INIT the room waits for it.
        casting.create("show");
        RemonCast viewing = cast(viewer);
        // onCreate comes through the main looper, so it may follow complete.
        await(() -> caster.containsAll(Arrays.asList("complete", "create show:" + casting.getToken()))
                && viewer.contains("init"));
        assertEquals("show", casting.getId());

        // An over-long room id is refused.
        viewing.join(RemonCallTest.LONG_ID);
        viewing.join("show");
        viewing.fetchCasts();
        await(() -> viewer.containsAll(Arrays.asList("join", "complete", "fetch show WAIT")));
        // Index 0 is "init", so index 1 shows that the over-long id was refused before the real
        // join.
        assertEquals("error 4103", viewer.get(1));
        assertEquals("show", viewing.getId());
        // The second argument is the viewer's token, so only that viewer is addressed; the viewer
        // sees the caster's token as the sender.
        casting.sendMessage("welcome", viewing.getToken());
        await(() -> viewer.contains("message " + casting.getToken() + " welcome"));

        // The media controls: a paused camera can't switch, a running one can.
        casting.pauseLocalVideo(true);
        casting.switchCamera();
        await(() -> caster.contains("error 4307"));
        casting.pauseLocalVideo(false);
        casting.switchCamera();
        casting.setSpeakerphoneOn(false);
        assertFalse(((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());

        // The caster leaving ends the broadcast; the viewer's own close brings no second onClose.
        casting.close();
        await(() -> caster.contains("close") && viewer.contains("close"));
        viewing.close();
        // The sleep gives any late onClose time to be queued, and idling the main looper delivers
        // it, so the counts below would see a duplicate.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Collections.frequency(viewer, "close"));
        assertEquals(1, Collections.frequency(caster, "close"));
        // The switch after resuming did not add a second error.
        assertEquals(1, Collections.frequency(caster, "error 4307"));
    }

    @Test
    public void aConfigGivenToCreateReplacesTheBuiltEngine() throws Exception {
        List<String> lines = new CopyOnWriteArrayList<>();
        RemonCast casting = cast(lines);
        await(() -> lines.contains("init"));
        Remon built = Remon.getRemon();
        casting.create("show", Loopback.config(server));
        await(() -> lines.containsAll(Arrays.asList("create show:" + casting.getToken(), "complete")));
        // The engine built before create lost its context when the config replaced it.
        assertNull(built.getRemonContext());
    }

    @Test
    public void aPausedCasterStepsTheViewersSimulcastLevelDownUnderADialogThatFramesDismiss() throws Exception {
        List<String> caster = new CopyOnWriteArrayList<>();
        List<String> lines = new CopyOnWriteArrayList<>();
        RemonCast casting = cast(caster);
        casting.create("show");
        await(() -> caster.contains("complete"));
        RemonCast viewing = cast(lines);
        // onStat is set after build, and each stat line carries the remote frame rate.
        viewing.onStat(report -> lines.add("stat " + report.getRemoteFrameRate()));
        viewing.join("show");
        // The caster's frames reach the viewer, whose level stays HIGH.
        await(() -> lines.stream().anyMatch(line -> line.startsWith("stat ")));
        assertFalse(lines.contains("stat 0"));
        String token = viewing.getToken();
        // server.level reports the simulcast level the server holds for this viewer's token.
        assertEquals("HIGH", server.level(token));

        casting.pauseLocalVideo(true);
        await(() -> "MEDIUM".equals(server.level(token)));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Below LOW there is a toast, once.
        await(() -> Collections.frequency(lines, "stat 0") >= 4);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("LOW", server.level(token));
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("The network condition is too bad. Please reconnect to another network.",
                ShadowToast.getTextOfLatestToast());
        // Further level drops reuse the same dialog and do not open a new one.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(dialog.isShowing());

        casting.pauseLocalVideo(false);
        await(() -> !dialog.isShowing());
        // Frames returning close the dialog, but the level stays LOW.
        assertEquals("LOW", server.level(token));
    }
}
