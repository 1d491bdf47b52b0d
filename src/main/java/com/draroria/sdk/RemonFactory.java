/*
 * Keeps a list of Remon instances created through it and forwards most calls to the first one in
 * that list. Instances are added on creation, either directly or posted to the main looper with an
 * observer, and removed by the close methods. close and closeFirst call close on their targets,
 * while close(Remon) uses softClose unless the target is the only entry.
 */
package com.draroria.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Deprecated
public class RemonFactory {

    /**
     * Synchronized wrapper: single calls lock internally, but iteration must hold the list's
     * monitor, as the close methods do.
     */
    List<Remon> remonList = Collections.synchronizedList(new ArrayList<Remon>());

	public Remon createRemon(Context context, Config config) throws RemonException {
	    Remon remon = new Remon(context, config);
	    remonList.add(remon);
	    return remon;
	}

	public void createRemon(final Context ctx, final Config config, final RemonObserver observer) {
        // Creation and init run later on the main looper. A creation failure goes to the
        // observer's onError.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Remon remon = null;
                try {
                    remon = createRemon(ctx, config);
                } catch (RemonException e) {
                    e.printStackTrace();
                    observer.onError(e);
                    return;
                }
                remon.init(observer);
            }
        });
    }

    public void getRemon() {
	    remonList.get(0);
    }

    public void connectChannel(String channelId) {
        // Like the other forwarders, this targets index 0 and throws IndexOutOfBoundsException
        // when no instance has been created yet.
        remonList.get(0).connectChannel(channelId);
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

	public void close() {

	    if (remonList.size() == 0)
	        return;

        synchronized (remonList) {
            for (Remon remon : remonList) {
                remon.close();
            }
            remonList.clear();
        }
	}

	public void closeFirst() {

        if (remonList.size() == 0)
            return;

        synchronized (remonList) {
            remonList.get(0).close();
            remonList.remove(0);
        }
    }

    public void close(Remon remon) {

        if (remonList.size() == 0)
            return;

        // Only a list holding just this instance gets a full close; in every other case a match is
        // removed and soft-closed.
        if (remonList.size() == 1 && remonList.get(0).equals(remon)) {
            remon.close();
            remonList.remove(remon);
        } else {
            synchronized (remonList) {
                for (Remon r : remonList) {
                    if (r.equals(remon)) {
                        remonList.remove(r);
                        r.softClose();
                        // Stopping right after the removal keeps the for-each loop from advancing
                        // over a modified list, which would throw ConcurrentModificationException.
                        break;
                    }
                }
            }
        }
    }
}
