/*
 * Drives the sample app's screen in Robolectric against a signal server started once per class,
 * with a second RemonCall built by peer playing the other user in each room. Before each test
 * launch clears the shared local stream and waits for preview frames; helpers then read the
 * drawer's room list by building rows from its adapter, fill the start dialog, and join rooms.
 * Waiting goes through Loopback.await, which runs the main looper between checks, so UI changes
 * posted from other threads land while the test polls. Session and message counts come from the
 * server's logs and counters.
 */
package com.draroria.remonrtc;

import static com.draroria.sdk.Loopback.await;
import static com.draroria.sdk.Loopback.gettingFrames;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.draroria.sdk.Loopback;
import com.draroria.sdk.RemonCall;
import com.draroria.sdk.core.MediaManager;
import com.draroria.stubs.server.SignalServer;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * What users do in the sample app, run in Robolectric against the stand-in server, with an SDK
 * RemonCall as the other side of each call.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * One server serves every test in the class; rooms from earlier tests stay on it, which is why
     * each test uses its own room name.
     */
    private static SignalServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity app;
    /**
     * JUnit builds a new instance per test, so this list starts empty each time;
     * CopyOnWriteArrayList lets the peer's callbacks add entries while await iterates it with
     * contains.
     */
    private final List<String> peerEvents = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void startServer() throws InterruptedException {
        // Listens on a free loopback port and also receives the SDK's logs, which sessions()
        // counts.
        server = Loopback.startServer();
        // Point the app's REST and socket hosts at this server; set here so they are in place
        // before any activity is built.
        System.setProperty("remon.rest", "http://127.0.0.1:" + server.getPort() + "/rest/");
        System.setProperty("remon.wss", "ws://127.0.0.1:" + server.getPort() + "/ws");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void launch() throws InterruptedException {
        // The local stream is shared by all engines in the JVM; an earlier test's call leaves one.
        MediaManager.setLocalMediaStream(null);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        app = controller.get();
        // A rendered preview frame marks the app's init as done; the tests below all start from
        // that state.
        await(() -> app.localVideoView.getFrameCount() > 0);
    }


    /** Another user's RemonCall that connects to the room once its session is ready. */
    private RemonCall peer(String room) {
        // Each peer gets its own bare Activity as context, separate from the app under test.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Built with the app's own service id, key and hosts so the peer joins the same service
        // and rooms.
        RemonCall call = RemonCall.builder().context(host).serviceId(MainActivity.SERVICEID)
                .key(MainActivity.REMON_KEY).restUrl(MainActivity.REST_HOST).wssUrl(MainActivity.WSS_HOST).build();
        // Callers wait for "connect <room>", so they rely on the id given to onConnect being the
        // room name.
        call.onConnect(id -> peerEvents.add("connect " + id));
        call.onComplete(() -> peerEvents.add("complete"));
        call.onMessage((from, text) -> peerEvents.add("message " + text));
        // Returns the call without waiting; callers await the recorded events instead.
        call.connect(room);
        return call;
    }

    private View header() {
        return app.navView.getHeaderView(0);
    }

    private Button startButton() {
        return header().findViewById(R.id.btnStartRemon);
    }

    private ListView roomList() {
        return header().findViewById(R.id.lvChannelList);
    }

    /**
     * Returns null while the room is not listed, which callers use with await as "not there yet".
     */
    private Button joinButton(String room) {
        for (int i = 0; i < roomList().getAdapter().getCount(); i++) {
            View row = roomList().getAdapter().getView(i, null, roomList());
            if (((TextView) row.findViewById(R.id.tvChannelItemName)).getText().toString().equals(room)) {
                return row.findViewById(R.id.btnChannelJoin);
            }
        }
        return null;
    }

    /**
     * Counts rows with the exact room name, so a room listed twice after a refetch shows as 2.
     */
    private int rows(String room) {
        int rows = 0;
        for (int i = 0; i < roomList().getAdapter().getCount(); i++) {
            View row = roomList().getAdapter().getView(i, null, roomList());
            if (((TextView) row.findViewById(R.id.tvChannelItemName)).getText().toString().equals(room)) {
                rows++;
            }
        }
        return rows;
    }

    /**
     * Depth-first search that returns the first EditText found, since the room-name field is
     * reached only through the dialog's view tree.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The test passes only once the start button reads CLOSE, which marks the call as open on the
     * app side.
     */
    private void startCall(String room) throws InterruptedException {
        startButton().performClick();
        // The click has just opened this dialog, so it is the latest one Robolectric recorded.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        findEditText(dialog.getWindow().getDecorView()).setText(room);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> startButton().getText().toString().equals("CLOSE"));
    }

    /** The peer waits in the room and the app joins it from the drawer. */
    private RemonCall joinCall(String room) throws InterruptedException {
        // The peer is connected first so the room exists before the app looks for it.
        RemonCall peer = peer(room);
        await(() -> peerEvents.contains("connect " + room));
        app.drawer_layout.openDrawer(GravityCompat.START, false);
        await(() -> joinButton(room) != null);
        Button join = joinButton(room);
        // With only the peer in the room the row offers JOIN; after the app joins, the same button
        // must read FULL.
        assertEquals("JOIN", join.getText().toString());
        join.performClick();
        // Both sides must be done: the peer sees the call complete and the app shows its chat
        // list.
        await(() -> peerEvents.contains("complete") && app.lvChatList.getVisibility() == View.VISIBLE);
        assertEquals("FULL", join.getText().toString());
        return peer;
    }

    /** Each session's init log names its new token. */
    private static int sessions() {
        // Each new session logs one such line, so the total rises by exactly one per session.
        int sessions = 0;
        for (String log : server.logs()) {
            sessions += log.contains("Peer Id is created") ? 1 : 0;
        }
        return sessions;
    }

    @Test
    public void launchShowsThePreviewAfterInit() {
        assertEquals("START REMON", startButton().getText().toString());
        // At least one session, from the app's own init, must be logged before the test starts.
        assertTrue(sessions() > 0);
        assertEquals(480, app.localVideoView.getFrameWidth());
    }

    @Test
    public void roomListShowsJoinOrFullAndIsClearedBeforeEachFetch() throws InterruptedException {
        peer("alpha");
        await(() -> peerEvents.contains("connect alpha"));
        app.drawer_layout.openDrawer(GravityCompat.START, false);
        // The room appears only once the list is fetched and the looper applies it.
        await(() -> joinButton("alpha") != null);
        assertEquals("JOIN", joinButton("alpha").getText().toString());

        // A second peer fills alpha, so the row should change from JOIN to FULL on the next fetch.
        peer("alpha");
        await(() -> peerEvents.contains("complete"));
        header().findViewById(R.id.imvSearch).performClick();
        // The rooms arrive on the SDK's thread; the list changes only when the UI thread runs.
        Thread.sleep(500);
        assertEquals(0, roomList().getAdapter().getCount());
        await(() -> joinButton("alpha") != null && joinButton("alpha").getText().toString().equals("FULL"));
        // Exactly one row after the refetch shows old entries were not kept alongside the new
        // ones.
        assertEquals(1, rows("alpha"));
    }

    @Test
    public void startCallAsksForARoomName() throws InterruptedException {
        startButton().performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Cancel must dismiss the dialog and leave the app idle, with the start button unchanged.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the dismissal posted by the click before isShowing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals("START REMON", startButton().getText().toString());

        startCall("gamma");
        assertEquals("gamma", app.tvChannelName.getText().toString());
        // The room is there, with the app in it: a peer that joins completes the call.
        peer("gamma");
        await(() -> peerEvents.contains("complete"));
    }

    @Test
    public void joinConnectsBothSides() throws InterruptedException {
        joinCall("delta");
        assertEquals("CLOSE", startButton().getText().toString());
        assertEquals("delta", app.tvChannelName.getText().toString());
        assertEquals(View.VISIBLE, app.llBtnBox.getVisibility());
    }

    @Test
    public void chatIsSentAndReceived() throws InterruptedException {
        RemonCall peer = joinCall("epsilon");
        // Baseline for the server's message count, so earlier tests' messages do not matter.
        int sent = server.count("message");
        // Clicked with an empty input first; the sent + 1 check below shows this click sends
        // nothing.
        app.imvChatSend.performClick();
        app.etChatInput.setText("hello");
        app.imvChatSend.performClick();
        await(() -> peerEvents.contains("message hello"));
        assertEquals(sent + 1, server.count("message"));

        peer.sendMessage("hi there");
        // Two rows: row 0 is the app's own "hello", row 1 the peer's reply, each shown in its own
        // layout.
        await(() -> app.lvChatList.getAdapter().getCount() == 2);
        View mine = app.lvChatList.getAdapter().getView(0, null, app.lvChatList);
        View theirs = app.lvChatList.getAdapter().getView(1, null, app.lvChatList);
        assertEquals(View.VISIBLE, mine.findViewById(R.id.llSendMsg).getVisibility());
        assertEquals("hello", ((TextView) mine.findViewById(R.id.tvSendMsg)).getText().toString());
        assertEquals(View.VISIBLE, theirs.findViewById(R.id.llReceiveMsg).getVisibility());
        assertEquals("hi there", ((TextView) theirs.findViewById(R.id.tvReceiveMsg)).getText().toString());
        // The input is cleared after a message is sent.
        assertEquals("", app.etChatInput.getText().toString());
    }

    @Test
    public void chatPanelOpensAndFoldOrBackCloseIt() {
        app.btnChat.performClick();
        assertEquals(View.VISIBLE, app.rlChatInputBox.getVisibility());
        assertEquals(View.INVISIBLE, app.llBtnBox.getVisibility());
        app.etChatInput.setText("draft");
        // Folding hides the input box, brings back the button box and drops the unsent draft.
        app.imvChatInputFold.performClick();
        assertEquals(View.INVISIBLE, app.rlChatInputBox.getVisibility());
        assertEquals(View.VISIBLE, app.llBtnBox.getVisibility());
        assertEquals("", app.etChatInput.getText().toString());

        app.btnChat.performClick();
        app.etChatInput.setText("draft");
        // The back key, seen before the IME handles it, closes the panel and clears the draft the
        // same way.
        app.etChatInput.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.INVISIBLE, app.rlChatInputBox.getVisibility());
        assertEquals("", app.etChatInput.getText().toString());
    }

    @Test
    public void closeResetsTheScreenAndStartsANewSession() throws InterruptedException {
        joinCall("zeta");
        View preview = app.localVideoView;
        // Lets the main looper run layout so the preview's position during the call can be read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // During a call the preview is moved off the left edge; after close it must return to 0.
        assertTrue(preview.getLeft() > 0);
        int sessions = sessions();
        startButton().performClick();
        // Close must reset the button and start exactly one new session, counted from the server's
        // logs.
        await(() -> startButton().getText().toString().equals("START REMON") && sessions() == sessions + 1);
        int frames = app.localVideoView.getFrameCount();
        // New frames after close show the preview runs again for the new session.
        await(() -> app.localVideoView.getFrameCount() > frames);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(0, preview.getLeft());
        assertEquals("", app.tvChannelName.getText().toString());
        assertEquals(View.INVISIBLE, app.lvChatList.getVisibility());
    }

    @Test
    public void leavingTheScreenClosesTheCall() throws InterruptedException {
        joinCall("eta");
        int closes = server.count("close");
        int sessions = sessions();
        // Walks the activity out of the screen; destroy should close the call on the server.
        controller.pause().stop().destroy();
        await(() -> server.count("close") > closes);
        // Lets the call's onClose reach the UI thread; it must not start a new session.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(gettingFrames(app.localVideoView));
        // No new frames and no new session show the close on leaving did not restart the app's
        // session.
        assertEquals(sessions, sessions());
    }
}
