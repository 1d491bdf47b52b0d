package com.draroria.sdk.network;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.draroria.sdk.RemonContext;
import com.draroria.sdk.RemonState;
import com.draroria.sdk.data.Message;
import com.draroria.sdk.stat.RemonStatReport;
import com.draroria.sdk.stat.StatResult;
import com.draroria.sdk.util.Logger;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory;
import io.netty.handler.codec.http.websocketx.WebSocketVersion;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.net.URI;
import java.util.concurrent.TimeUnit;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

/**
 * Signalling socket to the Remon server over Netty: ws:// or wss:// by the scheme of the config's
 * socket URL. Every outgoing frame is a data.Message in JSON carrying the config's token and
 * service id and the context's current channel. Incoming frames are handled by
 * WebSocketClientHandler.
 */
public class WebSocketClient implements SignalingClient {
    private static final String TAG = "WebSocketClient";
    private final RemonContext remonCtx;
    private final disconnectChannelListener listener;
    private final URI uri;
    private final int port;
    private final EventLoopGroup group = new NioEventLoopGroup(1, new DefaultThreadFactory("remon-websocket", true));
    private final Bootstrap bootstrap;
    private String connectState;
    private WebSocketClientHandler handler;
    private volatile Channel channel;
    /**
     * The handler context of the last channel that completed its handshake. Once set, a failed
     * connect of doConnect is handed to a WebsocketReconnectionTask, which keeps retrying.
     */
    private ChannelHandlerContext handlerContext;
    /**
     * Set by close(), so the drop of our own socket is not reported and retries stop.
     */
    volatile boolean closed = false;

    public interface disconnectChannelListener {
        void onDisconnectChannel();
    }

    /**
     * Nothing connects until doConnect. The connect state is written to the config at each
     * connect, so the handler can tell a reconnect ("RECONNECT") from the first connect.
     */
    public WebSocketClient(RemonContext remonCtx, String connectState, disconnectChannelListener listener) {
        this.remonCtx = remonCtx;
        this.connectState = connectState;
        this.listener = listener;
        uri = URI.create(remonCtx.getConfig().getSocketUrl());
        boolean secure = "wss".equalsIgnoreCase(uri.getScheme());
        port = uri.getPort() != -1 ? uri.getPort() : secure ? 443 : 80;
        bootstrap = new Bootstrap().group(group).channel(NioSocketChannel.class)
                .handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel socketChannel) throws Exception {
                        channel = socketChannel;
                        if (secure) {
                            socketChannel.pipeline().addLast(SslContextBuilder.forClient().build()
                                    .newHandler(socketChannel.alloc(), uri.getHost(), port));
                        }
                        handler = new WebSocketClientHandler(WebSocketClientHandshakerFactory.newHandshaker(uri,
                                WebSocketVersion.V13, null, true, new DefaultHttpHeaders(),
                                remonCtx.getConfig().getSocketFrameSize()), remonCtx);
                        socketChannel.pipeline().addLast(new HttpClientCodec(), new HttpObjectAggregator(8192), handler);
                    }
                });
    }

    /**
     * Starts one connect attempt with this client's connect state; the handshake follows on its
     * own once the socket is open.
     */
    ChannelFuture connect() {
        remonCtx.getConfig().setConnectState(connectState);
        return bootstrap.connect(uri.getHost(), port);
    }

    /**
     * Connects and waits up to 10 seconds for the handshake. Returns false when either fails. After
     * a success, a drop of this socket that close() did not cause is reported to the listener on
     * a new thread, so that the listener may call doConnect again.
     */
    public boolean doConnect(String state) {
        connectState = state;
        try {
            ChannelFuture future = connect().awaitUninterruptibly();
            if (!future.isSuccess() && handlerContext != null) {
                future.addListener(new WebsocketReconnectionTask(remonCtx, handlerContext));
            }
            Channel connected = future.sync().channel();
            if (!handler.handshakeFuture().await(10, TimeUnit.SECONDS) || !handler.handshakeFuture().isSuccess()) {
                connected.close();
                return false;
            }
            handlerContext = connected.pipeline().context(handler);
            connected.closeFuture().addListener(closeFuture -> {
                if (!closed && listener != null) {
                    new Thread(listener::onDisconnectChannel).start();
                }
            });
            return true;
        } catch (Exception e) {
            Logger.e(TAG, "connect to " + uri + " failed: " + e);
            return false;
        }
    }

    public boolean isEnabled() {
        return channel != null && channel.isActive();
    }

    /**
     * Returns whether the socket was open to take the frame.
     */
    private boolean send(String command, String body, String code, String receiver) {
        Message message = new Message.Builder(remonCtx.getConfig().getToken())
                .command(command)
                .body(body)
                .code(code)
                .receiver(receiver)
                .channel(remonCtx.getChannel())
                .serviceId(remonCtx.getConfig().getServiceId())
                .build();
        if (!isEnabled()) {
            Logger.e(TAG, "socket is not open, " + command + " is not sent");
            return false;
        }
        channel.writeAndFlush(new TextWebSocketFrame(new Gson().toJson(message)));
        return true;
    }

    @Override
    public void connectChannel(String key) {
        send("connect", key, null, null);
    }

    /**
     * Sends the text to everyone else in the current channel.
     */
    @Override
    public void sendMessage(String message) {
        send("message", message, null, null);
    }

    /**
     * Sends the text to the one peer whose id is given.
     */
    @Override
    public void sendMessage(String message, String to) {
        send("message", message, null, to);
    }

    @Override
    public void sendSdp(SessionDescription sdp, boolean isOffer) {
        JsonObject body = new JsonObject();
        body.addProperty("type", isOffer ? "offer" : "answer");
        body.addProperty("sdp", sdp.description);
        send("sdp", body.toString(), null, null);
    }

    @Override
    public void sendStat(RemonStatReport statReport) {
        send("stat", new Gson().toJson(new StatResult(statReport)), null, null);
    }

    @Override
    public void sendStateChange(RemonState state) {
        send("state", state.getState(), null, null);
    }

    @Override
    public void sendCandidate(IceCandidate candidate) {
        JsonObject body = new JsonObject();
        body.addProperty("candidate", candidate.sdp);
        body.addProperty("sdpMid", candidate.sdpMid);
        body.addProperty("sdpMLineIndex", candidate.sdpMLineIndex);
        send("ice", body.toString(), null, null);
    }

    /**
     * Leaves the current channel; the socket stays open.
     */
    @Override
    public void disconnectionChannel() {
        send("disconnect", null, null, null);
    }

    @Override
    public void close() {
        closed = true;
        if (channel != null) {
            channel.close();
        }
        group.shutdownGracefully(0, 1, TimeUnit.SECONDS);
    }

    @Override
    public boolean createBroadcastChannel(String key, String mirrorserviceid) {
        return send("createBroadcast", key, mirrorserviceid, null);
    }

    @Override
    public boolean createBroadcastChannelView(String key, String id) {
        return send("viewBroadcast", key, id, null);
    }

    @Override
    public boolean reJoinBroadcastChannelView(String key, String id) {
        return send("rejoin", key, id, null);
    }

    /**
     * Asks the media server for its offer; the reply comes as onSdp.
     */
    @Override
    public void sendDummySdp(String key) {
        send("dummySdp", key, null, null);
    }

    @Override
    public void sendDummyCasterSdp() {
        send("dummySdp", remonCtx.getChannel().getId(), "CASTER", null);
    }

    @Override
    public void sendDummyViewerSdp() {
        send("dummySdp", remonCtx.getChannel().getId(), "VIEWER", null);
    }

    /**
     * Moves this viewer of room id to the simulcast level given as key (HIGH, MEDIUM or LOW).
     */
    @Override
    public boolean simulcastChannelView(String key, String id, String opt) {
        return send("simulcast", id, key, null);
    }

    public void searchChannels(String channelId) {
        send("search", channelId, null, null);
    }

    public void sendPong() {
        send("pong", null, null, null);
    }
}
