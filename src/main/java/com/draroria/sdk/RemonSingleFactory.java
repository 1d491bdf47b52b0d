/*
 * Factory that creates Remon instances on the main looper and routes every later call to the
 * instance at index 0. createRemon reports a refused or failed creation to the observer's onError,
 * and on success calls init with that observer. Teardown is either close or softClose over all
 * instances, and both empty the list.
 */
package com.draroria.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RemonSingleFactory {

    List<Remon> remonList = Collections.synchronizedList(new ArrayList<Remon>());

    private Remon createRemon(Context context, Config config) throws RemonException {
        // The check refuses only when two instances already exist: with sizes 0 and 1 it passes,
        // so a second call still adds an entry, and the third returns null.
        if (remonList.size() > 1) {
            return null;
        }
        Remon remon = new Remon(context, config);
        remonList.add(remon);
        return remon;
    }

    public void createRemon(final Context ctx, final Config config, final RemonObserver observer) throws RemonException {
        // The body runs on the main looper after this returns, so the throws clause never sees
        // creation failures. They go to the observer's onError and init is skipped.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Remon remon = null;
                try {
                    remon = createRemon(ctx, config);
                    // A refused creation becomes a RemonException with initError so it takes the
                    // same onError path as a constructor failure.
                    if (remon == null) {
                        throw new RemonException(RemonErrorCode.initError,
                                "Can't make remon object");
                    }
                } catch (RemonException e) {
                    e.printStackTrace();
                    observer.onError(e);
                    return;
                }
                remon.init(observer);
            }
        });
    }

    public RemonState getState() {
        // Unlike the other accessors, this reports an empty list as null instead of throwing.
        if (remonList.size() < 1) {
            return null;
        }
        return remonList.get(0).getRemonContext().getState();
    }

    public RemonContext getRemonContext() {
        // With no instance this throws IndexOutOfBoundsException, as do the forwarders below.
        return remonList.get(0).getRemonContext();
    }

    public void getRemon() {
        remonList.get(0);
    }

    public void connectChannel(String channelId) {
        remonList.get(0).connectChannel(channelId);
    }

    public void createChannel(String roomName) {
        remonList.get(0).createRoom(roomName);
    }

    public void createChannel() {
        // Without a name, the room is created as "noname".
        remonList.get(0).createRoom("noname");
    }

    public void viewChannel(String channelId) {
        remonList.get(0).joinRoom(channelId);
    }

    public void showLocalVideo() {
        remonList.get(0).showLocalvideo();
    }

    public void enableLocalVideo(boolean enable) {
        remonList.get(0).setLocalVideoEnabled(enable);
    }

    public void enableRemoteVideo(boolean enable) {
        remonList.get(0).setRemoteVideoEnabled(enable);
    }

    public void searchChannels(String keyword) {
        remonList.get(0).searchChannels(keyword);
    }

    public void sendMessage(String message) {
        remonList.get(0).sendMessage(message);
    }

    public void sendMessage(String message, String channelId) {
        remonList.get(0).sendMessage(message, channelId);
    }

    public void setMicMute(boolean isMute) {
        remonList.get(0).setMicMute(isMute);
    }

    public void switchCamera() {
        remonList.get(0).switchCamera();
    }

    public String getRoomId() {
        return remonList.get(0).getRemonContext().getChannel().getId();
    }

    public void close() {
        if (remonList.size() == 0) {
            return;
        }

        // Iterating the synchronized list requires holding its monitor, which also keeps a posted
        // creation from adding an entry mid-loop.
        synchronized (remonList) {
            for (Remon remon : remonList) {
                remon.close();
            }
            remonList.clear();
        }
    }

    /**
     * Same walk as close, but each instance gets softClose; the list is cleared either way, so
     * later forwarders find no instance.
     */
    public void softClose() {
        if (remonList.size() == 0) {
            return;
        }

        synchronized (remonList) {
            for (Remon remon : remonList) {
                remon.softClose();
            }
            remonList.clear();
        }
    }
}
