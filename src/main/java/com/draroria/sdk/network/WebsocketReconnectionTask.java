package com.draroria.sdk.network;

import com.draroria.sdk.RemonContext;
import com.draroria.sdk.RemonErrorCode;
import com.draroria.sdk.RemonException;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;

import java.util.concurrent.TimeUnit;

/**
 * Listens on a reconnect attempt's connect future. On failure it schedules the stored runnable 100
 * ms later on the previous channel's event loop; the runnable tries the new client again, with this
 * task listening, until a connect succeeds or the client is closed. On success it does nothing.
 */
public class WebsocketReconnectionTask implements ChannelFutureListener {
    private Channel previous;
    private RemonContext recon;
    private Runnable runnable;

    public WebsocketReconnectionTask(RemonContext recon, ChannelHandlerContext ctx) {
        previous = ctx.channel();
        this.recon = recon;
        // Creating the task replaces the context's WebSocket client with one made with "RECONNECT"
        // and no disconnect listener.
        WebSocketClient wsClient = new WebSocketClient(recon, "RECONNECT", null);
        recon.setWebSocketClient(wsClient);
        runnable = () -> { if (!wsClient.closed) wsClient.connect().addListener(this); };
        if(wsClient == null)
            recon.getObserver().onError(new RemonException(RemonErrorCode.initError, "Websocket client is reconnect fail"));
    }

    @Override
    public void operationComplete(ChannelFuture future) throws Exception {
        if (!future.isSuccess()) {
            previous.eventLoop().schedule(runnable, 100, TimeUnit.MILLISECONDS);
        }
    }
}
