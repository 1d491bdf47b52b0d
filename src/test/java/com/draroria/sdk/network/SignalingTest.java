/*
 * Drives Remon engines against a signalling server started for each test, recording observer
 * callbacks as text lines and polling them with await. engine builds each Remon from
 * Loopback.config(server), registers it for tearDown and waits for INIT. The server's counters,
 * logs and levels show what the SDK sent, while push and drop let tests inject frames and cut
 * sockets. Tests cover a P2P call with room listing and messaging, broadcasting, reconnection
 * after a drop, frames handled by state, failed WebSocket upgrades, REST init without a key, and
 * the JSON rules of Message and Channel.
 */
package com.draroria.sdk.network;

import static com.draroria.sdk.Loopback.await;
import static com.draroria.sdk.Loopback.startServer;
import static com.draroria.sdk.Loopback.config;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.draroria.sdk.Config;
import com.draroria.sdk.Remon;
import com.draroria.sdk.RemonException;
import com.draroria.sdk.RemonObserver;
import com.draroria.sdk.RemonState;
import com.draroria.sdk.data.Channel;
import com.draroria.sdk.data.ChannelStatus;
import com.draroria.sdk.data.ChannelType;
import com.draroria.sdk.data.InitMessage;
import com.draroria.sdk.data.Message;
import com.draroria.sdk.data.Room;
import com.draroria.stubs.server.SignalServer;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * SDK engines against the stand-in signalling server (stubs/server).
 */
@RunWith(RobolectricTestRunner.class)
public class SignalingTest {
    /**
     * Started in setUp and stopped in tearDown; Loopback.config builds each engine's URLs from it.
     */
    private SignalServer server;
    /**
     * engine registers each Remon here so tearDown closes it; the upgrade test adds its own
     * directly.
     */
    private final List<Remon> engines = new ArrayList<>();

    /** Keeps each observer callback as a line of text, and the last room and channel lists. */
    static class Events extends RemonObserver {
        /**
         * Written by SDK callbacks while the test thread polls it, hence copy-on-write.
         */
        final List<String> lines = new CopyOnWriteArrayList<>();
        /**
         * Only the last result of a fetch or search is kept; a test sets the field back to null
         * before fetching again, so its await sees the new result.
         */
        volatile List<Room> rooms;
        volatile List<Channel> channels;

        @Override
        public void onStateChange(RemonState state) {
            lines.add("state " + state);
        }

        @Override
        public void onCreateChannel(Channel channel) {
            // Lines read like "create room1 P2P", or "create show:" plus the token for broadcast
            // channels.
            lines.add("create " + channel.getId() + " " + channel.getType());
        }

        @Override
        public void onConnectChannel(Channel channel) {
            lines.add("connect " + channel.getId() + " " + channel.getType());
        }

        @Override
        public void onMessage(String from, String text) {
            lines.add("message " + from + " " + text);
        }

        @Override
        public void onError(RemonException exception) {
            // The description is kept, e.g. "error connectError channel room1 is full", so tests
            // can match the server's reason.
            lines.add("error " + exception.getRemonCode() + " " + exception.getDescription());
        }

        @Override
        public void onDisconnectChannel(String id) {
            lines.add("disconnect " + id);
        }

        @Override
        public void onSearchRooms(List<Room> rooms) {
            this.rooms = rooms;
        }

        @Override
        public void onSearchChannels(List<Channel> channels) {
            this.channels = channels;
        }
    }

    @Before
    public void setUp() throws Exception {
        server = startServer();
    }

    @After
    public void tearDown() {
        for (Remon remon : engines) {
            remon.close();
        }
        server.stop();
    }

    private Remon engine(Events events) throws Exception {
        Config config = config(server);
        Remon remon = new Remon(RuntimeEnvironment.getApplication(), config, events);
        engines.add(remon);
        // Returns only once init has reached INIT.
        await(() -> events.lines.contains("state INIT"));
        return remon;
    }

    private static String token(Remon remon) {
        // The token from init names this engine to server.push, drop and level, and appears as the
        // sender in message lines.
        return remon.getRemonContext().getConfig().getToken();
    }


    /**
     * Produces text like "room1 WAIT;" so one assert covers a whole room list.
     */
    private static String statuses(List<Room> rooms) {
        StringBuilder text = new StringBuilder();
        for (Room room : rooms) {
            text.append(room.getId()).append(' ').append(room.getStatus()).append(';');
        }
        return text.toString();
    }

    @Test
    public void twoEnginesMakeACallAndTalk() throws Exception {
        Events first = new Events();
        Remon caller = engine(first);
        // /rest/init gave the server's ICE server ahead of the two built-in STUN servers, and the
        // init log reached the log collector.
        assertEquals(3, caller.getRemonContext().getConfig().getIceServers().size());
        assertEquals("turn:127.0.0.1:3478", caller.getRemonContext().getConfig().getIceServers().get(0).uri);
        // The init log line carries the caller's token.
        await(() -> server.logs().toString().contains("Peer Id is created : " + token(caller)));

        caller.connectChannel("room1");
        await(() -> first.lines.contains("state WAIT") && first.lines.contains("create room1 P2P"));
        // With one peer in room1 the listing shows WAIT.
        caller.fetchCalls();
        await(() -> first.rooms != null);
        assertEquals("room1 WAIT;", statuses(first.rooms));

        Events second = new Events();
        Remon callee = engine(second);
        callee.connectChannel("room1");
        // The callee goes through CONNECT to COMPLETE while the caller reaches COMPLETE.
        await(() -> first.lines.contains("state COMPLETE") && second.lines.contains("connect room1 P2P")
                && second.lines.containsAll(Arrays.asList("state CONNECT", "state COMPLETE")));
        // One offer and one answer make exactly two sdp frames; ice frames are at least two.
        assertEquals(2, server.count("sdp"));
        assertTrue(server.count("ice") >= 2);
        // Cleared so the await waits for the new listing, which shows FULL with two peers.
        first.rooms = null;
        caller.fetchCalls();
        await(() -> first.rooms != null);
        assertEquals("room1 FULL;", statuses(first.rooms));

        // To the room, then to one peer by its id.
        callee.sendMessage("hello");
        caller.sendMessage("hi", token(callee));
        // Each message line names the sender's token.
        await(() -> first.lines.contains("message " + token(callee) + " hello")
                && second.lines.contains("message " + token(caller) + " hi"));

        // A third peer finds the call full: CONNECT, then the server's 5xx reason and FAIL.
        Events third = new Events();
        engine(third).connectChannel("room1");
        await(() -> third.lines.contains("state FAIL"));
        // The exact list shows no other callbacks reached the third peer.
        assertEquals(Arrays.asList("state INIT", "state CONNECT", "error connectError channel room1 is full", "state FAIL"),
                third.lines);

        // Closing the callee sends one close to the server and one disconnect; the caller sees
        // disconnect and goes to CLOSE.
        callee.close();
        await(() -> server.count("close") == 1 && first.lines.contains("disconnect room1"));
        assertEquals(1, server.count("disconnect"));
        assertTrue(first.lines.contains("state CLOSE"));
        assertEquals(RemonState.CLOSE, caller.getRemonContext().getState());
    }

    /**
     * The caster's channel id is "show:" plus its token with type BROADCAST; the viewer's uses the
     * viewer's token with type VIEWER. Returns the caster first, then the viewer.
     */
    private Remon[] broadcast(Events caster, Events viewer) throws Exception {
        Remon casting = engine(caster);
        casting.createRoom("show");
        await(() -> caster.lines.containsAll(Arrays.asList("state COMPLETE", "create show:" + token(casting) + " BROADCAST")));
        Remon viewing = engine(viewer);
        viewing.joinRoom("show");
        await(() -> viewer.lines.containsAll(Arrays.asList("state COMPLETE", "create show:" + token(viewing) + " VIEWER")));
        return new Remon[] {casting, viewing};
    }

    @Test
    public void broadcastIsCastViewedListedAndSearched() throws Exception {
        Events caster = new Events();
        Events viewer = new Events();
        Remon[] pair = broadcast(caster, viewer);
        Events other = new Events();
        Remon caller = engine(other);
        // A P2P room waiting beside the broadcast.
        caller.connectChannel("call1");
        await(() -> other.lines.contains("state WAIT"));
        // fetchCasts lists only the broadcast, still at WAIT.
        pair[1].fetchCasts();
        await(() -> viewer.rooms != null);
        assertEquals("show WAIT;", statuses(viewer.rooms));
        // The search returns one channel, the broadcast at WAIT.
        pair[1].searchChannels("o");
        await(() -> viewer.channels != null);
        assertEquals(1, viewer.channels.size());
        assertEquals(ChannelType.BROADCAST, viewer.channels.get(0).getType());
        assertEquals(ChannelStatus.WAIT, viewer.channels.get(0).getStatus());

        pair[1].simulcastRoom("MEDIUM", "show");
        // The server records the requested level under the viewer's token.
        await(() -> "MEDIUM".equals(server.level(token(pair[1]))));

        // Viewing a broadcast that does not exist is the server's error: FAIL without a notice.
        caller.joinRoom("nothing");
        await(() -> other.lines.contains("error unknown no broadcast nothing"));
        // The state is FAIL though no FAIL callback came, so observers only see the error.
        assertEquals(RemonState.FAIL, caller.getRemonContext().getState());
        assertFalse(other.lines.contains("state FAIL"));

        // The caster leaving ends the broadcast for its viewer.
        pair[0].close();
        await(() -> viewer.lines.contains("disconnect show"));
        assertTrue(viewer.lines.contains("state CLOSE"));
    }

    @Test
    public void droppedSocketDuringCompleteReconnectsAndRejoinsOnce() throws Exception {
        Events caster = new Events();
        Events viewer = new Events();
        Remon[] pair = broadcast(caster, viewer);
        // Kept to show a later reconnect replaces the WebSocket client.
        WebSocketClient first = pair[1].getRemonContext().getWebSocketClient();
        server.drop(token(pair[1]));
        // After the drop the viewer reconnects and rejoins once, and a new message proves the
        // channel works again.
        await(() -> server.count("rejoin") == 1);
        pair[0].sendMessage("again");
        await(() -> viewer.lines.contains("message " + token(pair[0]) + " again"));
        // The connect state is "FIRST" again once the rejoin is done.
        assertEquals("FIRST", pair[1].getRemonContext().getConfig().getConnectState());

        // While the server takes no connections the attempt fails; the retry gets through later.
        server.pause(400);
        server.drop(token(pair[1]));
        await(() -> server.count("rejoin") == 2);
        assertNotSame(first, pair[1].getRemonContext().getWebSocketClient());
        pair[0].sendMessage("once more");
        await(() -> viewer.lines.contains("message " + token(pair[0]) + " once more"));
        // Still two rejoins: the retry didn't rejoin twice.
        assertEquals(2, server.count("rejoin"));
        assertEquals(RemonState.COMPLETE, pair[1].getRemonContext().getState());
    }

    @Test
    public void handlerAppliesServerFramesByState() throws Exception {
        Events events = new Events();
        Remon remon = engine(events);
        // One pong on the server means the socket is up before frames are pushed.
        await(() -> server.count("pong") == 1);
        // CLOSE is ignored in INIT.
        server.push(token(remon), "{\"command\":\"onStateChange\",\"code\":\"200\",\"body\":\"CLOSE\"}");
        // A channel without an id: connect error, then FAIL.
        server.push(token(remon), "{\"command\":\"onCreate\",\"code\":\"200\",\"channel\":{\"serviceId\":\"SERVICE1\"}}");
        await(() -> events.lines.contains("state FAIL"));
        assertTrue(events.lines.contains("error connectError there is no channel info from server."));
        // The CLOSE pushed during INIT had no effect.
        assertFalse(events.lines.contains("state CLOSE"));
        // From FAIL, CLOSE is applied.
        server.push(token(remon), "{\"command\":\"onStateChange\",\"code\":\"200\",\"body\":\"CLOSE\"}");
        await(() -> events.lines.contains("state CLOSE"));

        // A frame with a token the server never issued gets onError.
        remon.getRemonContext().getConfig().setToken("forged");
        remon.connectChannel("room2");
        await(() -> events.lines.contains("error unknown unknown token"));
        assertEquals(RemonState.FAIL, remon.getRemonContext().getState());
    }

    @Test
    public void socketThatRefusesOrDropsTheUpgradeFailsInitAtOnce() throws Exception {
        // Init fails well before doConnect's 10 s wait for the handshake would end.
        for (String reply : Arrays.asList("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n", "")) {
            // Port 0 picks a free loopback port, with a backlog of one.
            try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                new Thread(() -> {
                    try (Socket peer = socket.accept()) {
                        // Reads the client's upgrade request before answering it.
                        peer.getInputStream().read(new byte[4096]);
                        peer.getOutputStream().write(reply.getBytes());
                        // The refusing server keeps the connection open until the client closes it.
                        if (!reply.isEmpty()) {
                            peer.getInputStream().read();
                        }
                    } catch (IOException ignored) {
                    }
                }).start();
                Events events = new Events();
                Config config = config(server);
                // Only the socket URL goes to this listener; REST still reaches the signalling
                // server.
                config.setSocketUrl("ws://127.0.0.1:" + socket.getLocalPort() + "/ws");
                long start = System.currentTimeMillis();
                engines.add(new Remon(RuntimeEnvironment.getApplication(), config, events));
                await(() -> events.lines.contains("state FAIL"));
                assertTrue(System.currentTimeMillis() - start < 5000);
                // FAIL comes before the initError line, and nothing else is reported.
                assertEquals(Arrays.asList("state FAIL", "error initError Remon signalling server may be dead"), events.lines);
            }
        }
    }

    @Test
    public void initIsRefusedWithoutKey() throws Exception {
        // Calls the REST init endpoint directly, without a Remon engine.
        RestService service = new Retrofit.Builder().baseUrl("http://127.0.0.1:" + server.getPort())
                .addConverterFactory(GsonConverterFactory.create()).build().create(RestService.class);
        // Only serviceId is sent, with null as the second argument, and the server answers 400.
        InitMessage init = new InitMessage(Collections.singletonMap("serviceId", "SERVICE1"), null);
        assertEquals(400, service.init(init).execute().code());
    }

    @Test
    public void messagesAndChannelsParseByTheirRules() {
        Channel channel = new Channel.Builder("room1", "SERVICE1").type(ChannelType.VIEWER)
                .status(ChannelStatus.FULL).msType("Ms").build();
        // Round-trips a Message through Gson: no body parses as "", no receiver as null, and the
        // channel keeps its type and status.
        String frame = new Gson().toJson(new Message.Builder("token1").command("connect").channel(channel).build());
        Message message = Message.getMessage(frame);
        assertEquals("connect", message.getCommand());
        assertEquals("", message.getBody());
        assertNull(message.getReceiver());
        assertEquals(ChannelType.VIEWER, message.getChannel().getType());
        assertEquals(ChannelStatus.FULL, message.getChannel().getStatus());

        // No token: no message. A channel short of a field: no channel. A channel that is not an
        // object: no message.
        assertNull(Message.getMessage("{\"command\":\"connect\"}"));
        assertNull(Message.getMessage("{\"token\":\"t\",\"command\":\"c\",\"channel\":{\"id\":\"x\"}}").getChannel());
        assertNull(Message.getMessage("{\"token\":\"t\",\"command\":\"c\",\"channel\":\"x\"}"));

        // Unknown type becomes P2P, unknown status null; a bad element ends the list.
        String odd = "{\"id\":\"a\",\"serviceId\":\"s\",\"type\":\"?\",\"status\":\"wait\",\"msType\":\"Ms\"}";
        // The first entry parses; {"id":"b"} lacks fields, so its slot is null; the bare 1 ends
        // the list, so the last entry is never read, leaving size 2.
        List<Channel> channels = Channel.getChannels("[" + odd + ",{\"id\":\"b\"},1," + odd + "]");
        assertEquals(2, channels.size());
        assertEquals(ChannelType.P2P, channels.get(0).getType());
        assertEquals(ChannelStatus.WAIT, channels.get(0).getStatus());
        assertNull(channels.get(1));
        // Text that isn't JSON yields an empty list.
        assertTrue(Channel.getChannels("not json").isEmpty());
        assertNull(ChannelStatus.fromString("??"));
    }
}
