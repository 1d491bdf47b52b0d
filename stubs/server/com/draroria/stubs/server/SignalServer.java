// Stand-in for the Remon signalling and REST service (and, for broadcasts, for its media server),
// which can't be had here. Run it with the port as the only argument, or start it from a test.
package com.draroria.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory;
import io.netty.util.CharsetUtil;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Serves HTTP and WebSocket on 127.0.0.1 and keeps sessions, channels and peers in memory.
 * <ul>
 * <li>POST /rest/init: a fresh token for a body with credential key and serviceId (else 400), and
 * the configured ICE servers. GET /rest/call/{serviceId} and /rest/room/{serviceId}: the service's
 * calls and broadcast rooms as channel JSON. POST /log: stored, answered with the body.</li>
 * <li>WebSocket, any path: frames are data.Message JSON. Commands: connect (body: channel id),
 * createBroadcast (body: room name), viewBroadcast (body: room id), rejoin (body: channel id),
 * simulcast (body: room id, code: level), search (body: part of an id, or none for all), message
 * (body: text, receiver: a peer id or none for the channel), sdp and ice (bodies relayed as they
 * are), dummySdp, disconnect; stat, state and pong are only counted. A peer's id is its token;
 * every server frame has a code, which is the sender's id on onSdp, onIce and onMessage.</li>
 * <li>Broadcast ids are "room:token"; a room is found by the part before ':'. For casters and
 * viewers the server stands in for the media server: dummySdp gets an offer (a viewer's one
 * describes the caster's tracks from the caster's answer), the answer gets one host candidate: the
 * caster's own, kept from its ice, for a viewer, so that the caster's video reaches the viewer.</li>
 * <li>A peer that leaves or whose socket closes ends a call, or a broadcast if it is the caster:
 * the others get onStateChange CLOSE and onDisconnectChannel. A leaving viewer ends nothing.</li>
 * </ul>
 */
public class SignalServer {
    private static final String CANDIDATE = "{\"candidate\":\"candidate:1 1 udp 2122260223 127.0.0.1 1 typ host\","
            + "\"sdpMid\":\"0\",\"sdpMLineIndex\":0}";
    private final EventLoopGroup group = new NioEventLoopGroup(1);
    private final ServerBootstrap bootstrap;
    private volatile Channel server;
    private int port;
    private final JsonArray iceServers = new JsonArray();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, Peer> peers = new HashMap<>();
    private final Map<String, Room> rooms = new LinkedHashMap<>();
    private final Map<String, Integer> counts = new HashMap<>();
    private final List<String> logs = new ArrayList<>();

    private static class Peer {
        final String token;
        final String serviceId;
        Channel socket;
        Room room;
        String answer;
        String candidate;
        String level = "HIGH";

        Peer(String token, String serviceId) {
            this.token = token;
            this.serviceId = serviceId;
        }
    }

    private static class Room {
        final String id;
        final String serviceId;
        final String type;
        final List<Peer> peers = new ArrayList<>();

        Room(String id, String serviceId, String type) {
            this.id = id;
            this.serviceId = serviceId;
            this.type = type;
        }
    }

    private SignalServer() {
        JsonObject turn = new JsonObject();
        turn.addProperty("urls", "turn:127.0.0.1:3478");
        turn.addProperty("username", "remon");
        turn.addProperty("credential", "remon-secret");
        iceServers.add(turn);
        bootstrap = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                .option(ChannelOption.SO_REUSEADDR, true)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel channel) {
                        channel.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(1 << 20), new Handler());
                    }
                });
    }

    /** Listens on the port, or on a free one for 0 (see getPort). */
    public static SignalServer start(int port) throws InterruptedException {
        SignalServer signalServer = new SignalServer();
        signalServer.server = signalServer.bootstrap.bind("127.0.0.1", port).sync().channel();
        signalServer.port = ((InetSocketAddress) signalServer.server.localAddress()).getPort();
        return signalServer;
    }

    public static void main(String[] args) throws InterruptedException {
        System.out.println("SignalServer listening on 127.0.0.1:" + start(Integer.parseInt(args[0])).getPort());
    }

    public int getPort() {
        return port;
    }

    public void stop() {
        group.shutdownGracefully(0, 1, TimeUnit.SECONDS).syncUninterruptibly();
    }

    /** Stops taking connections for a while; open sockets stay. */
    public void pause(long millis) {
        server.close().syncUninterruptibly();
        group.schedule(() -> server = bootstrap.bind("127.0.0.1", port).channel(), millis, TimeUnit.MILLISECONDS);
    }

    /** How many WebSocket frames of the command came in; also "close" (peer sockets) and "log". */
    public synchronized int count(String command) {
        return counts.getOrDefault(command, 0);
    }

    public synchronized List<String> logs() {
        return new ArrayList<>(logs);
    }

    public synchronized String level(String token) {
        return peers.get(token).level;
    }

    /** Closes the peer's socket as a network drop would. */
    public synchronized void drop(String token) {
        peers.get(token).socket.close();
    }

    /** Sends a frame of any text to the peer. */
    public synchronized void push(String token, String frame) {
        peers.get(token).socket.writeAndFlush(new TextWebSocketFrame(frame));
    }

    private class Handler extends SimpleChannelInboundHandler<Object> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, Object msg) {
            synchronized (SignalServer.this) {
                if (msg instanceof FullHttpRequest) {
                    http(ctx, (FullHttpRequest) msg);
                } else if (msg instanceof TextWebSocketFrame) {
                    frame(ctx.channel(), JsonParser.parseString(((TextWebSocketFrame) msg).text()).getAsJsonObject());
                } else if (msg instanceof CloseWebSocketFrame) {
                    ctx.close();
                }
            }
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            synchronized (SignalServer.this) {
                for (Peer peer : peers.values()) {
                    if (peer.socket == ctx.channel()) {
                        counts.merge("close", 1, Integer::sum);
                        leave(peer);
                        peer.socket = null;
                    }
                }
            }
        }
    }

    private void http(ChannelHandlerContext ctx, FullHttpRequest request) {
        String path = request.uri();
        if (request.headers().containsValue(HttpHeaderNames.UPGRADE, "websocket", true)) {
            String url = "ws://" + request.headers().get(HttpHeaderNames.HOST) + path;
            new WebSocketServerHandshakerFactory(url, null, true, 1 << 20).newHandshaker(request)
                    .handshake(ctx.channel(), request)
                    .addListener(done -> ctx.executor().schedule(() -> write(ctx.channel(), "ping", "200", null, null),
                            100, TimeUnit.MILLISECONDS));
            return;
        }
        String body = request.content().toString(CharsetUtil.UTF_8);
        String serviceId = path.substring(path.lastIndexOf('/') + 1);
        if (request.method() == HttpMethod.POST && path.equals("/rest/init")) {
            JsonObject credential = JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("credential");
            if (credential == null || text(credential, "key") == null || text(credential, "serviceId") == null) {
                reply(ctx, HttpResponseStatus.BAD_REQUEST, "{\"error\":\"credential key and serviceId are required\"}");
                return;
            }
            String token = UUID.randomUUID().toString();
            sessions.put(token, text(credential, "serviceId"));
            JsonObject init = new JsonObject();
            init.addProperty("token", token);
            init.add("iceServers", iceServers);
            reply(ctx, HttpResponseStatus.OK, init.toString());
        } else if (request.method() == HttpMethod.GET && path.startsWith("/rest/call/")) {
            reply(ctx, HttpResponseStatus.OK, channels(serviceId, "P2P", "").toString());
        } else if (request.method() == HttpMethod.GET && path.startsWith("/rest/room/")) {
            reply(ctx, HttpResponseStatus.OK, channels(serviceId, "BROADCAST", "").toString());
        } else if (request.method() == HttpMethod.POST && path.equals("/log")) {
            counts.merge("log", 1, Integer::sum);
            logs.add(body);
            reply(ctx, HttpResponseStatus.OK, body);
        } else {
            reply(ctx, HttpResponseStatus.NOT_FOUND, "{}");
        }
    }

    private static void reply(ChannelHandlerContext ctx, HttpResponseStatus status, String body) {
        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status,
                Unpooled.copiedBuffer(body, CharsetUtil.UTF_8));
        response.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/json");
        response.headers().setInt(HttpHeaderNames.CONTENT_LENGTH, response.content().readableBytes());
        ctx.writeAndFlush(response);
    }

    private void frame(Channel socket, JsonObject in) {
        String command = text(in, "command");
        String body = text(in, "body");
        counts.merge(command, 1, Integer::sum);
        String serviceId = sessions.get(text(in, "token"));
        if (serviceId == null) {
            write(socket, "onError", "401", "unknown token", null);
            return;
        }
        Peer peer = peers.computeIfAbsent(text(in, "token"), token -> new Peer(token, serviceId));
        peer.socket = socket;
        Room room = peer.room;
        switch (command) {
            case "connect":
                room = rooms.get(serviceId + "/" + body);
                if (room == null) {
                    room = join(peer, new Room(body, serviceId, "P2P"));
                    write(socket, "onCreate", "200", null, channel(room, room.id, "P2P"));
                } else if (room.type.equals("P2P") && room.peers.size() == 1) {
                    join(peer, room);
                    write(socket, "onConnect", "200", null, channel(room, room.id, "P2P"));
                } else {
                    write(socket, "onConnect", "503", "channel " + body + " is full", null);
                }
                break;
            case "createBroadcast":
                if (rooms.containsKey(serviceId + "/" + body)) {
                    write(socket, "onError", "409", "room " + body + " exists", null);
                } else {
                    room = join(peer, new Room(body, serviceId, "BROADCAST"));
                    write(socket, "onCreate", "200", null, channel(room, body + ":" + peer.token, "BROADCAST"));
                }
                break;
            case "viewBroadcast":
                room = rooms.get(serviceId + "/" + body.split(":")[0]);
                if (room == null || !room.type.equals("BROADCAST")) {
                    write(socket, "onError", "404", "no broadcast " + body, null);
                } else {
                    join(peer, room);
                    write(socket, "onCreate", "200", null, channel(room, room.id + ":" + peer.token, "VIEWER"));
                }
                break;
            case "rejoin":
                room = rooms.get(serviceId + "/" + body.split(":")[0]);
                if (room != null && !room.peers.contains(peer) && (room.type.equals("BROADCAST") || room.peers.size() < 2)) {
                    join(peer, room);
                }
                break;
            case "simulcast":
                peer.level = text(in, "code");
                break;
            case "search":
                write(socket, "onFetch", "200", channels(serviceId, null, body == null ? "" : body).toString(), null);
                break;
            case "message":
                String receiver = text(in, "receiver");
                List<Peer> targets = receiver == null ? others(peer) : new ArrayList<>();
                if (receiver != null && peers.containsKey(receiver)) {
                    targets.add(peers.get(receiver));
                }
                for (Peer other : targets) {
                    if (other.serviceId.equals(serviceId)) {
                        write(other.socket, "onMessage", peer.token, body, null);
                    }
                }
                break;
            case "sdp":
                if (room != null && room.type.equals("BROADCAST")) {
                    peer.answer = JsonParser.parseString(body).getAsJsonObject().get("sdp").getAsString();
                    Peer caster = room.peers.get(0);
                    write(socket, "onIce", "200", caster != peer && caster.candidate != null ? caster.candidate : CANDIDATE, null);
                    break;
                }
                // A P2P offer or answer is relayed like a candidate.
            case "ice":
                if (room != null && room.type.equals("P2P")) {
                    for (Peer other : others(peer)) {
                        write(other.socket, command.equals("sdp") ? "onSdp" : "onIce", peer.token, body, null);
                    }
                } else if (room != null && room.peers.get(0) == peer) {
                    peer.candidate = body;
                }
                break;
            case "dummySdp":
                if (room != null && room.type.equals("BROADCAST")) {
                    Peer caster = room.peers.get(0);
                    JsonObject offer = new JsonObject();
                    offer.addProperty("type", "offer");
                    offer.addProperty("sdp", caster != peer && caster.answer != null ? caster.answer
                            : "v=0\r\no=- " + System.nanoTime() + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
                            + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=recvonly\r\nm=video 9 UDP/TLS/RTP/SAVPF 96\r\na=recvonly");
                    write(socket, "onSdp", "200", offer.toString(), null);
                }
                break;
            case "disconnect":
                leave(peer);
                break;
            default:
                break;
        }
    }

    private Room join(Peer peer, Room room) {
        rooms.put(room.serviceId + "/" + room.id, room);
        room.peers.add(peer);
        peer.room = room;
        return room;
    }

    private List<Peer> others(Peer peer) {
        List<Peer> others = new ArrayList<>();
        if (peer.room != null) {
            others.addAll(peer.room.peers);
        }
        others.remove(peer);
        return others;
    }

    /** A leaving P2P peer or caster closes the room for the others; the last one out removes it. */
    private void leave(Peer peer) {
        Room room = peer.room;
        if (room == null) {
            return;
        }
        List<Peer> others = others(peer);
        boolean ends = room.type.equals("P2P") || room.peers.get(0) == peer;
        room.peers.remove(peer);
        peer.room = null;
        if (ends) {
            for (Peer other : others) {
                write(other.socket, "onStateChange", "200", "CLOSE", null);
                write(other.socket, "onDisconnectChannel", "200", room.id, null);
                other.room = null;
            }
        }
        if (ends || room.peers.isEmpty()) {
            rooms.remove(room.serviceId + "/" + room.id);
        }
    }

    /** The service's rooms of the type (null for all) whose id contains the text. */
    private JsonArray channels(String serviceId, String type, String text) {
        JsonArray channels = new JsonArray();
        for (Room room : rooms.values()) {
            if (room.serviceId.equals(serviceId) && (type == null || room.type.equals(type)) && room.id.contains(text)) {
                channels.add(channel(room, room.id, room.type));
            }
        }
        return channels;
    }

    private static JsonObject channel(Room room, String id, String type) {
        JsonObject channel = new JsonObject();
        channel.addProperty("id", id);
        channel.addProperty("serviceId", room.serviceId);
        channel.addProperty("type", type);
        channel.addProperty("status", room.type.equals("P2P") && room.peers.size() > 1 ? "FULL" : "WAIT");
        channel.addProperty("msType", room.type.equals("P2P") ? "P2P" : "Ms");
        return channel;
    }

    private static void write(Channel socket, String command, String code, String body, JsonObject channel) {
        JsonObject frame = new JsonObject();
        frame.addProperty("command", command);
        frame.addProperty("code", code);
        if (body != null) {
            frame.addProperty("body", body);
        }
        if (channel != null) {
            frame.add("channel", channel);
        }
        if (socket != null) {
            socket.writeAndFlush(new TextWebSocketFrame(frame.toString()));
        }
    }

    private static String text(JsonObject object, String key) {
        JsonElement element = object.get(key);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }
}
