/*
 * Checks how AppRTCAudioManager sets the device audio when a session starts and restores it on
 * close. It also checks that the speaker setting is read in any letter case, and that a connected
 * Bluetooth headset takes and returns call audio through SCO. setUp puts the AudioManager in
 * normal mode with the speaker off and the mic muted, so both the changes on init and the restore
 * on close can be seen. The route-change callback counts into routeChanges, and Robolectric
 * shadows stand for the adapter, headset and main looper.
 */
package com.draroria.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.draroria.sdk.RemonContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class AppRTCAudioManagerTest {
    private Application application;
    private AudioManager audioManager;
    /**
     * Counts each call of the callback passed to AppRTCAudioManager.create.
     */
    private int routeChanges;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        audioManager = (AudioManager) application.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(false);
        audioManager.setMicrophoneMute(true);
    }

    private AppRTCAudioManager create(String speakerPhone) {
        com.draroria.sdk.Config config = new com.draroria.sdk.Config();
        config.setSpeakerPhone(speakerPhone);
        // The config only sets the speakerphone mode; the rest stays at Config defaults.
        return AppRTCAudioManager.create(application, new RemonContext(application, config), () -> routeChanges++);
    }

    @Test
    public void sessionSwitchesToCommunicationModeAndCloseRestoresTheDevice() {
        AppRTCAudioManager manager = create("AUTO");
        manager.init();
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
        assertTrue(audioManager.isSpeakerphoneOn());
        assertFalse(audioManager.isMicrophoneMute());
        // Init reports one route change, for the speaker it selects.
        assertEquals(1, routeChanges);

        manager.close();
        assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
        assertFalse(audioManager.isSpeakerphoneOn());
        assertTrue(audioManager.isMicrophoneMute());
    }

    @Test
    public void speakerPhoneSettingIsReadInAnyCase() {
        AppRTCAudioManager manager = create("On");
        manager.init();
        assertTrue(audioManager.isSpeakerphoneOn());
        manager.close();

        create("OFF").init();
        assertFalse(audioManager.isSpeakerphoneOn());

        audioManager.setWiredHeadsetOn(true);
        create("auto").init();
        // With a wired headset plugged in, AUTO turns the speaker off.
        assertFalse(audioManager.isSpeakerphoneOn());
    }

    @Test
    public void headsetScoAudioTakesTheCallAudioAndGivesItBack() {
        // SCO must be available off-call, and the adapter's headset proxy must list a connected
        // device, before the manager can route audio to it.
        shadowOf(audioManager).setIsBluetoothScoAvailableOffCall(true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(headset).addConnectedDevice(device);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);

        AppRTCAudioManager manager = create("AUTO");
        manager.init();
        // The headset manager's first timer tick starts voice recognition, which opens SCO audio.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(audioManager.isBluetoothScoOn());
        assertFalse(audioManager.isSpeakerphoneOn());

        // The headset ends voice recognition, which closes SCO audio.
        headset.stopVoiceRecognition(device);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(audioManager.isBluetoothScoOn());
        assertTrue(audioManager.isSpeakerphoneOn());
        // Three route changes: the speaker at init, SCO on, and SCO off.
        assertEquals(3, routeChanges);

        manager.setSpeakerphoneOn(false);
        // A headset disconnect broadcast brings the speaker back on even after it was turned off
        // by hand.
        application.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(audioManager.isSpeakerphoneOn());

        manager.close();
        assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
        assertFalse(audioManager.isSpeakerphoneOn());

        // A session after close watches the headset again and its SCO audio takes the call audio.
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        manager.init();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(audioManager.isBluetoothScoOn());
    }
}
