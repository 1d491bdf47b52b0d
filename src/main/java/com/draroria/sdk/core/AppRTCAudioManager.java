package com.draroria.sdk.core;

import android.content.Context;
import android.media.AudioManager;

import com.draroria.sdk.RemonContext;
import com.draroria.sdk.util.Logger;

/**
 * Puts the device audio in communication mode for a session and gives back the device's mode,
 * speakerphone and microphone state on close. While a Bluetooth headset's SCO audio is connected,
 * the call audio goes to the headset.
 */
public class AppRTCAudioManager implements BluetoothHeadsetManager.BluetoothHeadsetObserver {
    private static final String TAG = "AppRTCAudioManager";
    private final RemonContext remonContext;
    private final Runnable onAudioRouteChanged;
    private final AudioManager audioManager;
    private final BluetoothHeadsetManager bluetoothHeadsetManager;
    private boolean initialized = false;
    private int savedAudioMode = AudioManager.MODE_INVALID;
    private boolean savedIsSpeakerPhoneOn = false;
    private boolean savedIsMicrophoneMute = false;

    /**
     * onAudioRouteChanged runs after init and after each move of the call audio to or from the
     * headset.
     */
    public static AppRTCAudioManager create(Context context, RemonContext remonContext, Runnable onAudioRouteChanged) {
        return new AppRTCAudioManager(context, remonContext, onAudioRouteChanged);
    }

    private AppRTCAudioManager(Context context, RemonContext remonContext, Runnable onAudioRouteChanged) {
        this.remonContext = remonContext;
        this.onAudioRouteChanged = onAudioRouteChanged;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        bluetoothHeadsetManager = BluetoothHeadsetManager.create(context, audioManager, this);
    }

    /**
     * Saves the device state, switches to communication mode with the microphone on and the
     * speakerphone as the config's speakerPhone says, and starts watching the headset. A second
     * call before close does nothing.
     */
    public void init() {
        if (initialized) {
            return;
        }
        savedAudioMode = audioManager.getMode();
        savedIsSpeakerPhoneOn = audioManager.isSpeakerphoneOn();
        savedIsMicrophoneMute = audioManager.isMicrophoneMute();
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        setMicMute(false);
        setSpeakerphoneOn(isSpeakerPhoneWanted());
        bluetoothHeadsetManager.start();
        initialized = true;
        onAudioRouteChanged.run();
    }

    /**
     * speakerPhone "on" and "off" (in any case) say so; anything else is "auto", where the
     * speakerphone is on unless a wired headset is plugged in.
     */
    private boolean isSpeakerPhoneWanted() {
        String speakerPhone = remonContext.getConfig().getSpeakerPhone();
        if ("on".equalsIgnoreCase(speakerPhone)) {
            return true;
        }
        if ("off".equalsIgnoreCase(speakerPhone)) {
            return false;
        }
        return !audioManager.isWiredHeadsetOn();
    }

    public AudioManager getAudioManager() {
        return audioManager;
    }

    public void setMicMute(boolean on) {
        audioManager.setMicrophoneMute(on);
    }

    public void setSpeakerphoneOn(boolean on) {
        audioManager.setSpeakerphoneOn(on);
    }

    public void printAudioStatus() {
        Logger.d(TAG, "mode=" + audioManager.getMode() + ", speakerphone=" + audioManager.isSpeakerphoneOn()
                + ", microphoneMute=" + audioManager.isMicrophoneMute() + ", bluetoothSco=" + audioManager.isBluetoothScoOn()
                + ", wiredHeadset=" + audioManager.isWiredHeadsetOn() + ", voiceCallVolume="
                + audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
    }

    /**
     * Stops watching the headset, takes the call audio off it and restores what init saved.
     */
    public void close() {
        if (!initialized) {
            return;
        }
        bluetoothHeadsetManager.stop();
        if (bluetoothHeadsetManager.isOnHeadsetSco()) {
            audioManager.setBluetoothScoOn(false);
        }
        audioManager.setSpeakerphoneOn(savedIsSpeakerPhoneOn);
        audioManager.setMicrophoneMute(savedIsMicrophoneMute);
        audioManager.setMode(savedAudioMode);
        initialized = false;
    }

    @Override
    public void onHeadsetConnected() {
        Logger.d(TAG, "onHeadsetConnected");
    }

    @Override
    public void onHeadsetDisconnected() {
        Logger.d(TAG, "onHeadsetDisconnected");
    }

    @Override
    public void onScoAudioConnected() {
        Logger.d(TAG, "onScoAudioConnected: call audio to the headset");
        audioManager.setBluetoothScoOn(true);
        setSpeakerphoneOn(false);
        onAudioRouteChanged.run();
    }

    /**
     * The call audio goes back to the speakerphone or earpiece as the config says.
     */
    @Override
    public void onScoAudioDisconnected() {
        Logger.d(TAG, "onScoAudioDisconnected: call audio back from the headset");
        audioManager.setBluetoothScoOn(false);
        setSpeakerphoneOn(isSpeakerPhoneWanted());
        onAudioRouteChanged.run();
    }
}
