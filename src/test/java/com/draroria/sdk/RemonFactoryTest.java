/*
 * Drives engines made by RemonSingleFactory and RemonFactory against a local SignalServer, using a
 * RemonObserver subclass that records state changes, messages, errors, disconnects and closes as
 * lines. One test casts and views through two single factories, searches channels, sends messages,
 * mutes the mic and closes. The other gives a multi-engine factory three engines, sends calls to
 * the first, and closes them in a set order. Each test's server starts in setUp; all factories are
 * closed before it stops in tearDown.
 */
package com.draroria.sdk;

import static com.draroria.sdk.Loopback.await;
import static com.draroria.sdk.Loopback.startServer;
import static com.draroria.sdk.Loopback.config;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import com.draroria.sdk.data.Channel;
import com.draroria.stubs.server.SignalServer;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Engines made by RemonFactory and RemonSingleFactory against the stand-in signalling server.
 */
@RunWith(RobolectricTestRunner.class)
public class RemonFactoryTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private SignalServer server;
    /**
     * One factory casts and the other views, so each holds its own engines.
     */
    private final RemonSingleFactory casting = new RemonSingleFactory();
    private final RemonSingleFactory viewing = new RemonSingleFactory();
    private final RemonFactory factory = new RemonFactory();

    /** Keeps the observer's callbacks as lines of text, and the last channel list. */
    static class Events extends RemonObserver {
        final List<String> lines = new CopyOnWriteArrayList<>();
        /**
         * Volatile because it is written by the callback and read by the test thread inside await.
         */
        volatile List<Channel> channels;

        String token() {
            // The token comes from the config held by the engine this observer is attached to, so
            // it is only valid after the engine is created.
            return getRemon().getRemonContext().getConfig().getToken();
        }

        @Override
        public void onStateChange(RemonState state) {
            lines.add("state " + state);
        }

        @Override
        public void onMessage(String from, String text) {
            lines.add("message " + text);
        }

        @Override
        public void onError(RemonException exception) {
            lines.add("error " + exception.getRemonCode());
        }

        @Override
        public void onSearchChannels(List<Channel> channels) {
            this.channels = channels;
        }

        @Override
        public void onDisconnectChannel(String id) {
            lines.add("disconnect " + id);
        }

        @Override
        public void onClose() {
            lines.add("close");
        }
    }

    @Before
    public void setUp() throws Exception {
        server = startServer();
    }

    @After
    public void tearDown() {
        casting.close();
        viewing.close();
        factory.close();
        server.stop();
    }

    @Test
    public void singleFactoriesCastViewSearchMessageMuteAndClose() throws Exception {
        Events caster = new Events();
        Events spare = new Events();
        Events refused = new Events();
        Events viewer = new Events();
        casting.createRemon(context, config(server), caster);
        // The same single factory accepts a second engine, which reaches INIT, but refuses a
        // third.
        casting.createRemon(context, config(server), spare);
        // A third engine is refused.
        casting.createRemon(context, config(server), refused);
        viewing.createRemon(context, config(server), viewer);
        await(() -> caster.lines.contains("state INIT") && spare.lines.contains("state INIT")
                && viewer.lines.contains("state INIT"));
        casting.createChannel("show");
        await(() -> caster.lines.contains("state COMPLETE"));
        // The room id is the channel name joined to the caster's token.
        assertEquals("show:" + caster.token(), casting.getRoomId());
        viewing.viewChannel("show");
        // A search for "sho" returns one channel, "show", as a BROADCAST still in WAIT.
        viewing.searchChannels("sho");
        await(() -> viewer.lines.contains("state COMPLETE") && viewer.channels != null);
        Channel channel = viewer.channels.get(0);
        assertEquals("1 show BROADCAST WAIT", viewer.channels.size() + " " + channel.getId() + " "
                + channel.getType() + " " + channel.getStatus());

        casting.sendMessage("to all");
        casting.sendMessage("to one", viewer.token());
        await(() -> viewer.lines.containsAll(Arrays.asList("message to all", "message to one")));
        casting.setMicMute(true);
        assertTrue(((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).isMicrophoneMute());
        // The refused engine only got an initError and never reached INIT.
        assertEquals(Arrays.asList("error initError"), refused.lines);

        casting.close();
        await(() -> viewer.lines.contains("disconnect show") && caster.lines.contains("close"));
        // After close the factory reports no state.
        assertNull(casting.getState());
        viewing.softClose();
        await(() -> viewer.lines.contains("close"));
    }

    @Test
    public void factoryClosesOneOfSeveralEnginesSoftlyAndTheLastOneFully() throws Exception {
        Events first = new Events();
        Events second = new Events();
        Events third = new Events();
        for (Events events : Arrays.asList(first, second, third)) {
            factory.createRemon(context, config(server), events);
        }
        // An engine that can't be made tells its observer.
        Events failed = new Events();
        Config overLong = config(server);
        overLong.setKey(RemonCallTest.LONG_ID);
        // The over-long key stops this engine from being made, and its observer gets
        // invalidParameterError.
        factory.createRemon(context, overLong, failed);
        await(() -> first.lines.contains("state INIT") && second.lines.contains("state INIT")
                && third.lines.contains("state INIT"));
        assertEquals(Arrays.asList("error invalidParameterError"), failed.lines);
        // The first engine takes the calls; an over-long channel id is refused.
        factory.connectChannel(RemonCallTest.LONG_ID);
        factory.connectChannel("room1");
        await(() -> first.lines.contains("state WAIT"));
        // Index 0 is "state INIT", so index 1 shows the over-long channel id was refused before
        // room1 was joined.
        assertEquals("error invalidParameterError", first.lines.get(1));

        // The contexts are captured first because the second engine's context is null once it is
        // closed.
        RemonContext[] contexts = {first.getRemon().getRemonContext(), second.getRemon().getRemonContext(),
            third.getRemon().getRemonContext()};
        factory.close(second.getRemon());
        factory.closeFirst();
        factory.close(third.getRemon());
        await(() -> first.lines.contains("close") && second.lines.contains("close") && third.lines.contains("close"));
        // The second engine, closed while two others remained, reports isClosing false; the first
        // and third report true.
        assertEquals("false true true", contexts[1].isClosing() + " " + contexts[0].isClosing() + " "
                + contexts[2].isClosing());
        assertNull(second.getRemon().getRemonContext());
    }
}
