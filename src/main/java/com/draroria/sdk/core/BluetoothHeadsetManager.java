/*
 * Tracks a Bluetooth headset and tries to bring up its SCO audio link by asking the headset for
 * voice recognition once a second, forwarding SCO audio changes to an observer. start() requests
 * the headset profile proxy, which arrives later in BluetoothProfileObserve.onServiceConnected.
 * That callback keeps the proxy, takes the first connected device, starts a ten-second
 * ScoAudioConnectTimer and registers HeadsetBroadcastReceiver for connection and audio state
 * broadcasts. The receiver cancels the countdown once audio connects and restarts it when a
 * headset connects; mIsScoAudioTimerOn mirrors whether the countdown runs so cancel paths only
 * touch a live timer. stop() undoes the proxy and the receiver.
 */
package com.draroria.sdk.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.CountDownTimer;

import com.draroria.sdk.util.Logger;

import java.util.List;

public class BluetoothHeadsetManager {
	private static final String TAG = "BTManager";
	private Context mContext = null;
	private AudioManager mAudioManager = null;
	private BluetoothAdapter mBluetoothAdapter = null;
	private BluetoothHeadset mBluetoothHeadset;
	/**
	 * Headset the voice recognition requests target: the first device of the proxy's connected
	 * list, or EXTRA_DEVICE from a connect broadcast; set to null on a disconnect broadcast.
	 */
	private BluetoothDevice mConnectedHeadset;
	private BluetoothProfileObserve mHeadsetProfileListener = null;
	private HeadsetBroadcastReceiver mHeadsetBroadcastReceiver = null;
	private BluetoothHeadsetObserver mObserver = null;
	private ScoAudioConnectTimer mScoAudioTimer = null;
	/**
	 * True from each timer start until cancel or onFinish, so cancel paths skip a countdown that
	 * already ended.
	 */
	private boolean mIsScoAudioTimerOn = false;
	/**
	 * Set true only by an audio-connected broadcast and false by an audio-disconnected one;
	 * isOnHeadsetSco reads it.
	 */
	private boolean mIsOnHeadsetSco = false;
	/**
	 * Makes start() and stop() idempotent; a repeated call returns at once.
	 */
	private boolean mIsStarted = false;
	
	/**
	 * Only the two SCO callbacks reach the observer; this class's own headset connect and
	 * disconnect methods just log.
	 */
	public interface BluetoothHeadsetObserver {
        public void onHeadsetDisconnected();
        public void onHeadsetConnected();
        public void onScoAudioDisconnected();
        public void onScoAudioConnected();
    }
	static BluetoothHeadsetManager create(Context context, AudioManager audioManager, final BluetoothHeadsetObserver observer) {
        return new BluetoothHeadsetManager(context, audioManager, observer);
    }
    public boolean isOnHeadsetSco() {
    	return mIsOnHeadsetSco;
    }
	private BluetoothHeadsetManager(Context context, AudioManager audioManager, final BluetoothHeadsetObserver observer) {		
		mObserver = observer;
		mContext = context;
		mAudioManager = audioManager;		
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		mHeadsetProfileListener = new BluetoothProfileObserve();
		// Ten seconds becomes 10000 ms ticking every 1000 ms, so roughly ten startVoiceRecognition
		// attempts per countdown.
		mScoAudioTimer = new ScoAudioConnectTimer(10);
	}
	
	//For API 11 above
	public boolean start() {
		// A second call returns true without asking for another proxy. It returns false below API
		// 11 or when getProfileProxy refuses. With a null adapter or no off-call SCO support no
		// proxy is requested, yet true is returned. The proxy and the receiver only exist after
		// onServiceConnected runs.
		Logger.w(TAG, "startReceiver");
		if (mIsStarted)
			return mIsStarted;
	    mIsStarted = true;
		// The headset profile proxy needs API level 11 and above
		if(Build.VERSION.SDK_INT < 11){
			mIsStarted = false;
		}else{ 
			if(mBluetoothAdapter != null && mAudioManager.isBluetoothScoAvailableOffCall()){
				Logger.e(TAG, "mBluetoothAdapter.getProfileProxy.....");
				if (mBluetoothAdapter.getProfileProxy(mContext, mHeadsetProfileListener, BluetoothProfile.HEADSET))
					mIsStarted = true;
				else
					mIsStarted = false;
			}
		}
	    return mIsStarted;
	}
	public void stop() {
		Logger.w(TAG, "stopReceiver");
		if (!mIsStarted)
			return;
	    mIsStarted = false;
		if(Build.VERSION.SDK_INT >= 11){
			// The countdown is cancelled before the proxy is closed and nulled, since every tick
			// calls into mBluetoothHeadset.
			if (mIsScoAudioTimerOn) {
				mIsScoAudioTimerOn = false;
		    	mScoAudioTimer.cancel();
			}
			// The receiver is unregistered only inside this check because it is registered only
			// from onServiceConnected, after the proxy is set.
			if(mBluetoothHeadset != null){
				// Ends the voice recognition session the timer ticks requested on the stored
				// device.
				mBluetoothHeadset.stopVoiceRecognition(mConnectedHeadset);
				mContext.unregisterReceiver(mHeadsetBroadcastReceiver);
				mHeadsetBroadcastReceiver = null;
				mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
				mBluetoothHeadset = null;
			}
		}
	}
		
	private void onHeadsetConnected() {
		Logger.e(TAG,"onHeadsetConnected......");
	}
	private void onHeadsetDisconnected() {	
		Logger.e(TAG,"onHeadsetDisconnected......");
	}
	private void onScoAudioConnected() {
		Logger.e(TAG,"onScoAudioConnected......");
		if (mObserver != null) {
    		mObserver.onScoAudioConnected();
    	}
	}
	private void onScoAudioDisconnected() {
		Logger.e(TAG,"onScoAudioDisconnected......");
		if (mObserver != null) {
    		mObserver.onScoAudioDisconnected();
    	}
	}
	private class ScoAudioConnectTimer extends CountDownTimer {
		private final static int tickInterval = 1000; //one second

		/**
		 * Seconds are turned into milliseconds for CountDownTimer; the tick stays one second.
		 */
		public ScoAudioConnectTimer(int secondsInFuture) {		
			super(secondsInFuture * 1000, tickInterval);
        }
        @Override  
        public void onTick(long millisUntilFinished) {
        	Logger.v(TAG, "ScoAudioConnect onTick BluetoothHeadset = "+mBluetoothHeadset);
        	Logger.v(TAG, "ScoAudioConnect onTick ConnectedHeadset = "+mConnectedHeadset);
        	Logger.v(TAG, "ScoAudioConnect onTick BluetoothHeadset.isAudioConnected = "+mBluetoothHeadset.isAudioConnected(mConnectedHeadset));
        	Logger.v(TAG, "ScoAudioConnect onTick BluetoothHeadset.startVoiceRecognition....");
            try{
            	mBluetoothHeadset.startVoiceRecognition(mConnectedHeadset);
            }catch (Exception e) {
            	e.printStackTrace();
            }
        }    
        @Override  
        public void onFinish() {
        	// Clears the flag so a later audio-connected or disconnect broadcast doesn't cancel a
        	// finished timer.
        	mIsScoAudioTimerOn = false;
        	Logger.e(TAG, "\nScoAudioConnect onFinish fail to connect to headset audio");
        }  
	}
	
	/**
	 * Handles both registered actions; any action other than the connection change is read as an
	 * audio state change.
	 */
	private class HeadsetBroadcastReceiver extends BroadcastReceiver {  
		@Override  
	    public void onReceive(Context context, Intent intent) {  
	        String action = intent.getAction();
	        if (action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)){
	        	// A missing state extra counts as disconnected. Connecting and disconnecting
	        	// states match neither branch below and change nothing, though the log prints them
	        	// as STATE_DISCONNECTED.
	        	int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
					Logger.e(TAG,"\nHeadsetBroadcastReceiver Action = "+action+"\nState = "+(state == BluetoothProfile.STATE_CONNECTED ? "STATE_CONNECTED" : "STATE_DISCONNECTED"));
					if (state == BluetoothProfile.STATE_CONNECTED){
						mConnectedHeadset = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
						Logger.e(TAG,"\nHeadsetBroadcastReceiver Headset connected...mConnectedHeadset="+mConnectedHeadset);
						// A newly connected headset starts a fresh round of SCO attempts for that
						// device.
						mIsScoAudioTimerOn = true;
						mScoAudioTimer.start();
						onHeadsetConnected();
						Logger.e(TAG,"Start count down mConnectedHeadset:"+mConnectedHeadset);
					} else if (state == BluetoothProfile.STATE_DISCONNECTED){
						if (mIsScoAudioTimerOn) {
							mIsScoAudioTimerOn = false;
					    	mScoAudioTimer.cancel();
						}
						mConnectedHeadset = null;
						// With the headset gone, audio is sent to the speakerphone.
						mAudioManager.setSpeakerphoneOn(true);
						Logger.e(TAG, "nHeadsetBroadcastReceiver disconnected");
					}
				}
	        else{
		        // The audio broadcast is read through the same EXTRA_STATE key, with audio
		        // disconnected as the default; the connecting state falls through both branches.
		        int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothHeadset.STATE_AUDIO_DISCONNECTED);
				if (state == BluetoothHeadset.STATE_AUDIO_CONNECTED) {
					Logger.e(TAG,"\nAction = "+action+"\nState = BluetoothHeadset.STATE_AUDIO_CONNECTED");
					Logger.e(TAG,"\nHeadset audio connected");
					// The flag is set before the observer runs, so an observer that calls
					// isOnHeadsetSco sees true.
					mIsOnHeadsetSco = true;
					if (mIsScoAudioTimerOn) {
						mIsScoAudioTimerOn = false;
				    	mScoAudioTimer.cancel();
					}
					onScoAudioConnected();
				}
				else if (state == BluetoothHeadset.STATE_AUDIO_DISCONNECTED){
					Logger.e(TAG,"\nAction = "+action+"\nState = BluetoothHeadset.STATE_AUDIO_DISCONNECTED");
					mIsOnHeadsetSco = false;
					onScoAudioDisconnected();
					mBluetoothHeadset.stopVoiceRecognition(mConnectedHeadset);
					Logger.e(TAG, "Headset audio disconnected");
				}
	        }
	    }
	}
	/**
	 * Listener passed to getProfileProxy; it is only requested for the HEADSET profile, which
	 * makes the cast below hold.
	 */
	private class BluetoothProfileObserve implements BluetoothProfile.ServiceListener{
		@Override
		public void onServiceDisconnected(int profile){
			Logger.w(TAG, "BluetoothProfile listener onServiceDisconnected");
		}
		@Override
		public void onServiceConnected(int profile, BluetoothProfile proxy){
			Logger.e(TAG,"Profile listener onServiceConnected");
			mBluetoothHeadset = (BluetoothHeadset)proxy;
			List<BluetoothDevice> devices = mBluetoothHeadset.getConnectedDevices();
			// With no connected device no countdown starts; the connect broadcast handled by the
			// receiver starts it later.
			if(devices.size() > 0){
				Logger.e(TAG,"BluetoothProfile devices = "+devices);
				mConnectedHeadset = devices.get(0);
	        	// if profile connected meaning headset connected
	        	onHeadsetConnected();
	        	mIsScoAudioTimerOn = true;
	        	mScoAudioTimer.start();
	        	Logger.e(TAG,"Start count down");
			}
			// Drops a receiver left from an earlier onServiceConnected so only one instance is
			// registered.
			if (mHeadsetBroadcastReceiver != null) mContext.unregisterReceiver(mHeadsetBroadcastReceiver);
			mHeadsetBroadcastReceiver = new HeadsetBroadcastReceiver();
			// One receiver instance is registered for both actions, which is what its two-way
			// branch on the action expects.
			mContext.registerReceiver(mHeadsetBroadcastReceiver, new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED));
			mContext.registerReceiver(mHeadsetBroadcastReceiver, new IntentFilter(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED));
		}
	}
}
