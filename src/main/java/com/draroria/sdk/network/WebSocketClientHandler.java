/*
 * Netty inbound handler for the signalling WebSocket that first completes the client handshake.
 * After that, each JSON text frame becomes state changes on the shared RemonContext, peer
 * connection work and observer callbacks. handlerAdded creates the promise, channelActive starts
 * the handshake, and the first read finishes it and resolves the promise; every later read must be
 * a WebSocket frame. Each text frame carries a command and a code, and the command picks the
 * action. Notices of channel creation and connection reach observers through a main-looper
 * Handler, while all other observer calls run directly on the thread that reads the frame.
 */
package com.draroria.sdk.network;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.draroria.sdk.RemonContext;
import com.draroria.sdk.RemonErrorCode;
import com.draroria.sdk.RemonException;
import com.draroria.sdk.RemonObserver;
import com.draroria.sdk.RemonState;
import com.draroria.sdk.core.PeerConnectionManager;
import com.draroria.sdk.data.Channel;
import com.draroria.sdk.data.ChannelType;
import com.draroria.sdk.util.Logger;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketHandshakeException;
import io.netty.util.CharsetUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebSocketClientHandler extends SimpleChannelInboundHandler<Object> {

    private final WebSocketClientHandshaker handshaker;
    private ChannelPromise handshakeFuture;
    private RemonObserver observer = null;
    private RemonContext remonCtx;
    private PeerConnectionManager pcMgr = null;

    /**
     * Delivers onCreateChannel, onConnectChannel or onDisconnectChannel on the main thread from a
     * Bundle holding a command string plus an optional Serializable channel or a body string.
     * Within this class only onCreate and onConnect are posted, and an unknown command does
     * nothing.
     */
    public Handler observerActionHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            Channel channel = null;
            if (data.containsKey("channel")) {
                channel = (Channel) data.getSerializable("channel");
            }
            String command = data.getString("command");
            switch (command) {
                case "onCreate":
                    remonCtx.getObserver().onCreateChannel(channel);
                    break;
                case "onConnect":
                    remonCtx.getObserver().onConnectChannel(channel);
                    break;
                case "onDisconnect":
                    remonCtx.getObserver().onDisconnectChannel(data.getString("body"));
                    break;
            }
        }
    };

    public WebSocketClientHandler(WebSocketClientHandshaker handshaker, RemonContext remonCtx) {
        this.handshaker = handshaker;
        this.remonCtx = remonCtx;
        observer = remonCtx.getObserver();
    }

    /**
     * Null until handlerAdded runs; it succeeds in channelRead0 and fails on a close or an
     * exception that comes before the handshake ends.
     */
    public ChannelFuture handshakeFuture() {
        return handshakeFuture;
    }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) {
        handshakeFuture = ctx.newPromise();
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        Log.i(this.getClass().getSimpleName(), "handshakeFuture start");
        handshaker.handshake(ctx.channel());
    }

    /**
     * tryFailure has no effect once the handshake succeeded, so only a close during the handshake
     * fails the promise; the inactive event still travels down the pipeline.
     */
    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        System.out.println("WebSocket Client disconnected!");
        handshakeFuture.tryFailure(new WebSocketHandshakeException("connection closed before the handshake"));
        ctx.fireChannelInactive();
        this.handlerRemoved(ctx);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        cause.printStackTrace();
        // An error before the handshake completes fails it and closes the connection.
        if (handshakeFuture.tryFailure(cause)) {
            ctx.close();
        }
        super.exceptionCaught(ctx, cause);
    }

    @Override
    public void channelRead0(ChannelHandlerContext ctx, Object msg) throws Exception {

        // Before the handshake completes, the message must be the server's HTTP upgrade response;
        // it is consumed here and never parsed as a command.
        if (!this.handshaker.isHandshakeComplete()) {
            handshaker.finishHandshake(ctx.channel(), (FullHttpResponse) msg);
            Logger.i("WSHandler", "WebSocket Client connected!");
            handshakeFuture.setSuccess();
            return;
        }
        // After the handshake any HTTP response is unexpected; the exception reaches
        // exceptionCaught, where the promise is already done, so the channel is not closed there.
        if (msg instanceof FullHttpResponse) {
            FullHttpResponse response = (FullHttpResponse) msg;
            throw new IllegalStateException(
                    "Unexpected FullHttpResponse (getStatus=" + response.status() +
                            ", content=" + response.content().toString(CharsetUtil.UTF_8) + ')');
        }
        WebSocketFrame frame = (WebSocketFrame) msg;
        // Frames that are not text are dropped without action.
        if (frame instanceof TextWebSocketFrame) {
            TextWebSocketFrame textFrame = (TextWebSocketFrame) frame;
            Logger.v("WSHandler", "Received msg from netty: " + textFrame.text());
            JSONObject message = new JSONObject(textFrame.text());
            // Both command and code are required; a frame lacking either throws JSONException
            // before anything is dispatched.
            String command = message.getString("command");
            String code = message.getString("code");

            // The first text frame after a reconnect rejoins the current channel as a viewer and
            // resets the state to FIRST, so this runs once per reconnect; it needs a channel
            // already set in the context.
            if (remonCtx.getConfig().getConnectState().equals("RECONNECT")) {
                remonCtx.getWebSocketClient().reJoinBroadcastChannelView(remonCtx.getChannel().getId(), "VIEWER");
                remonCtx.getConfig().setConnectState("FIRST");
            }
            Log.i(this.getClass().getSimpleName(), "command : " + command + " / code :" + code);
            switch (command) {
                case "onSdp":
                    pcMgr = remonCtx.getPeerConnectionManager();
                    pcMgr.setRemoteDescription(message.getString("body"));
                    break;
                case "onIce":
                    pcMgr = remonCtx.getPeerConnectionManager();
                    pcMgr.addIceCandidate(message.getString("body"));
                    break;
                // Sent to the side that created a channel: the channel is stored before the peer
                // connection is built, and this side becomes master and moves to WAIT.
                case "onCreate":
                    Channel draroriaChannel = Channel.getChannel(message.getJSONObject("channel"));
                    if (draroriaChannel == null || draroriaChannel.getId() == null) {
                        Logger.e("WSHandler", "err: no channel id");
                        createConnectError("there is no channel info from server.");
                        break;
                    }

                    Logger.i("WSHandler", "onCreate:" + draroriaChannel.getId());
                    pcMgr = remonCtx.getPeerConnectionManager();
                    remonCtx.setChannel(draroriaChannel);
                    pcMgr.createPeerConnection(remonCtx.getConfig().getIceServers(), remonCtx.getMediaManager().createVideoCapturer());

                    Message observerMessage = observerActionHandler.obtainMessage();
                    Bundle observerMessageBundle = new Bundle();
                    observerMessageBundle.putString("command", "onCreate");
                    observerMessageBundle.putSerializable("channel", draroriaChannel);
                    observerMessage.setData(observerMessageBundle);
                    observerActionHandler.sendMessage(observerMessage);

                    //local offer create
                    remonCtx.setMaster(true);
                    remonCtx.setState(RemonState.WAIT);
                    remonCtx.getObserver().onStateChange(RemonState.WAIT);
                    // Channel type and media server type pick how the first SDP is produced. For
                    // example, BROADCAST with msType Janus builds a real broadcast offer, while Ms
                    // and VIEWER send placeholder SDP through the WebSocket client. Other types,
                    // such as P2P, wait for the peer.
                    if ((draroriaChannel.getType() == ChannelType.BROADCAST)&&(draroriaChannel.getMsType().equals("Ms"))) {
                        remonCtx.getWebSocketClient().sendDummyCasterSdp();
                    } else if ((draroriaChannel.getType() == ChannelType.BROADCAST)&&(draroriaChannel.getMsType().equals("Janus"))) {
                        pcMgr.createBroadcastOffer();
                    } else if (draroriaChannel.getType() == ChannelType.VIEWER) {
                        remonCtx.getWebSocketClient().sendDummyViewerSdp();
                    }
                    break;
                case "onConnect":
                    Channel connectedChannel = null;
                    // CONNECT is announced before the code is checked, so a refused join, e.g.
                    // code 500 or any code starting with 5, reports CONNECT and then FAIL.
                    remonCtx.setState(RemonState.CONNECT);
                    remonCtx.getObserver().onStateChange(RemonState.CONNECT);
                    if (code.startsWith("5")) {
                        createConnectError(message.getString("body"));
                        break;
                    }
                    connectedChannel = Channel.getChannel(message.getJSONObject("channel"));
                    if (connectedChannel == null || connectedChannel.getId() == null) {
                        createConnectError("Can not retrieve and create channel connection");
                        break;
                    }
                    pcMgr = remonCtx.getPeerConnectionManager();
                    remonCtx.setChannel(connectedChannel);
                    pcMgr.createPeerConnection(remonCtx.getConfig().getIceServers(), remonCtx.getMediaManager().createVideoCapturer());
                    Message connectMessage = observerActionHandler.obtainMessage();
                    Bundle bundle = new Bundle();
                    // The joining side posts "onConnect", so observers receive onConnectChannel.
                    bundle.putString("command", "onConnect");
                    bundle.putSerializable("channel", connectedChannel);
                    connectMessage.setData(bundle);
                    observerActionHandler.sendMessage(connectMessage);
                    // The joining side makes the offer, after its peer connection exists.
                    pcMgr.createOffer();
                    break;
                case "onFetch":
                    // The body is itself a JSON array in string form and is parsed a second time
                    // into channels.
                    String searchResult = message.getString("body");
                    Logger.v("WSHandler", "search result:" + searchResult);
                    JSONArray array = new JSONArray(searchResult);
                    remonCtx.getObserver().onSearchChannels(Channel.getChannels(array));
                    break;
                case "onMessage":
                    // Both observer overloads are called for each message, the body-only one
                    // first.
                    remonCtx.getObserver().onMessage(message.getString("body"));
                    remonCtx.getObserver().onMessage(message.getString("code"), message.getString("body"));
                    break;
                case "onStateChange":
                    String state = message.getString("body");
                    // Only EXIT, FAIL, CLOSE and CONNECT are handled and other values are ignored;
                    // EXIT and CLOSE also stop stat reporting, FAIL does not.
                    switch (state) {
                        case "EXIT":
                            remonCtx.setState(RemonState.EXIT);
                            remonCtx.getObserver().onStateChange(RemonState.EXIT);
                            remonCtx.getStatObserver().stopReport();
                            break;
                        case "FAIL":
                            remonCtx.setState(RemonState.FAIL);
                            remonCtx.getObserver().onStateChange(RemonState.FAIL);
                            break;
                        case "CLOSE":
                            // A CLOSE notice is applied only from CONNECT, COMPLETE or FAIL; in
                            // any other state, e.g. WAIT, it is ignored.
                            switch (remonCtx.getState()) {
                                case CONNECT:
                                case COMPLETE:
                                case FAIL:
                                    remonCtx.setState(RemonState.CLOSE);
                                    remonCtx.getObserver().onStateChange(RemonState.CLOSE);
                                    remonCtx.getStatObserver().stopReport();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case "CONNECT":
                            remonCtx.setState(RemonState.CONNECT);
                            remonCtx.getObserver().onStateChange(RemonState.CONNECT);
                            break;
                    }
                    break;
                case "onDisconnectChannel":
                    // Only a P2P channel is marked CLOSE, and no onStateChange is sent; other
                    // channel types keep their state and just pass the body to the observer.
                    if (remonCtx.getChannel().getType() == ChannelType.P2P) {
                        remonCtx.setState(RemonState.CLOSE);
                    }
                    remonCtx.getObserver().onDisconnectChannel(message.getString("body"));
                    break;
                case "onError":
                    // The state becomes FAIL without an onStateChange call, and the server text
                    // becomes the error description.
                    remonCtx.setState(RemonState.FAIL);
                    RemonException err = new RemonException(RemonErrorCode.unknown);
                    err.setDescription(message.getString("body"));
                    remonCtx.getObserver().onError(err);
                    break;
                case "ping":
                    // Keep-alive: each ping is answered with a pong.
                    remonCtx.getWebSocketClient().sendPong();
            }
        }
    }

    /**
     * onError is sent before the state moves to FAIL, so an observer reading the state inside
     * onError still sees the previous one.
     */
    private void createConnectError(String description) {
        remonCtx.getObserver().onError(new RemonException(RemonErrorCode.connectError, description));
        remonCtx.setState(RemonState.FAIL);
        remonCtx.getObserver().onStateChange(RemonState.FAIL);
    }
}
