/*
 * Owns a WebRTC call's local media: the capturer, the audio source and tracks, the views, the EGL
 * base and an AppRTCAudioManager for routing. Tracks come from the PeerConnectionFactory given to
 * setFactory, so that call must come first. createLocalMediaStream, startVideoSource and
 * stopVideoSource run on one single-thread executor, in call order and off the caller's thread.
 * close and softClose release everything and shut that executor down, after which those three
 * methods can no longer queue work. The local stream lives in a static field shared by all
 * instances.
 */
package com.draroria.sdk.core;

import android.media.AudioManager;
import android.os.Build;

import com.draroria.sdk.RemonContext;
import com.draroria.sdk.RemonException;
import com.draroria.sdk.util.Constant;
import com.draroria.sdk.util.Logger;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.FileVideoCapturer;
import org.webrtc.Logging;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public class MediaManager {
	private String TAG = "MediaManager";
	private PeerConnectionFactory factory = null;
	RemonContext ctx = null;
	VideoCapturer videoCapturer = null;
	
	private AudioSource audioSource = null;
	private MediaConstraints audioConstraints = null;
	
	/**
	 * Static, so it outlives this instance; close and softClose set it to null, and
	 * createLocalMediaStream's background task overwrites it.
	 */
	public static MediaStream localMediaStream = null;
	public static MediaStream getLocalMediaStream() {
		return MediaManager.localMediaStream;
	}
	public static void setLocalMediaStream(MediaStream stream) {
		MediaManager.localMediaStream = stream;
	}
	
	private boolean videoCapturerStopped = false;
	private SurfaceViewRenderer localView = null;
	private SurfaceViewRenderer remoteView = null;
	private EglBase eglBase = null;
	public AppRTCAudioManager audioManager = null;	
	private final String useSpeakerphone = "auto";
	private int savedAudioMode = AudioManager.MODE_INVALID;
	private boolean savedIsSpeakerPhoneOn = false;
	private boolean savedIsMicrophoneMute = false;	
	/**
	 * One worker thread, so queued stream creation and capturer start and stop tasks never overlap
	 * each other.
	 */
	private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
 
	public MediaManager(RemonContext ctx) {
		this.ctx = ctx;
	}
	public void setFactory(PeerConnectionFactory factory) {
		this.factory = factory;
	}
	public void createAudioManager() {
		// Audio methods below dereference audioManager, so they need this call first and fail
		// after close or softClose have nulled it.
		audioManager = AppRTCAudioManager.create(ctx.getContext(), this.ctx, new Runnable() {
            @Override
            public void run() {
            }
        });
		audioManager.init();
	}
	
	public void setAudioEnabled(boolean enable) {
		this.ctx.getPeerConnectionManager().setAudioEnabled(enable);
	}
	
	public void setVideoEnabled(boolean enable) {
		this.ctx.getPeerConnectionManager().setVideoEnabled(enable);
	}
	public void printAudioManagerStatus() {
		audioManager.printAudioStatus();
	}
	public AudioManager getAudioManager() {
		return audioManager.getAudioManager();
	}
	public void setAudioMode(int mode) {
		audioManager.getAudioManager().setMode(mode);
	}
	public void setRemoteView(SurfaceViewRenderer view) {
		this.remoteView = view;
	}
	public SurfaceViewRenderer getRemoteView() {
		return this.remoteView;
	}
	public void setLocalView(SurfaceViewRenderer view) {
		this.localView = view;
	}
	public SurfaceViewRenderer getLocalView() {
		return this.localView;
	}
	public void setEglBase(EglBase eglBase) {
		this.eglBase = eglBase;
	}
	public EglBase getEglBase() {
		return this.eglBase;
	}
	/**
	 * Returns before the stream exists. If creation fails, the exception goes to the observer's
	 * onError and localMediaStream keeps its old value.
	 */
	public  void createLocalMediaStream(final EglBase.Context renderEGLContext, SurfaceViewRenderer view) {
		// The view is stored at once on the calling thread; only stream creation is queued.
		this.localView = view;
		this.executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					MediaManager.localMediaStream = ctx.getPeerConnectionManager().createMediaStream();		
				} catch (RemonException e) {
					ctx.getObserver().onError(e);
				}
			}
		});
	}
	AudioTrack createLocalAudioTrack() {
		// Empty constraints; the new source replaces the field that close and softClose later
		// dispose.
		audioConstraints = new MediaConstraints();
		audioSource = factory.createAudioSource(audioConstraints);
		AudioTrack localAudioTrack = factory.createAudioTrack(Constant.AUDIO_TRACK_ID.getValue(), audioSource);
		localAudioTrack.setEnabled(true);
		return localAudioTrack;
	}
	
	VideoTrack createVideoTrack(VideoCapturer capturer, SurfaceViewRenderer videoView, boolean enable){
		VideoSource videoSource = factory.createVideoSource(capturer);
		// Capture starts before the track exists, at 480 by 640 pixels and 30 frames per second;
		// startVideoSource restarts with the same values.
		capturer.startCapture(480, 640, 30);
		VideoTrack localVideoTrack = factory.createVideoTrack(Constant.VIDEO_TRACK_ID.getValue(), videoSource);
		// enable only sets the track's initial state; the view renders the track's frames.
		localVideoTrack.setEnabled(enable);
		localVideoTrack.addRenderer(new VideoRenderer(videoView));
		return localVideoTrack;
	}
	
	public VideoCapturer createVideoCapturer() {
		
		// A capturer that already exists is returned as is; null results are not stored, so a
		// later call tries again.
		if (this.videoCapturer != null) {
			return this.videoCapturer;
		}
		// Strictly above LOLLIPOP both camera2 and texture capture are set, otherwise both are
		// cleared. For example SDK 21 takes camera1, while SDK 23 takes camera2 with texture, so
		// the texture check below never fails after this step.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
			ctx.getConfig().setCamera2(true);		
			ctx.getConfig().setCaptureToTexture(true);
		}else{
			ctx.getConfig().setCamera2(false);		
			ctx.getConfig().setCaptureToTexture(false);
		}

	    String videoFileAsCamera = ctx.getConfig().getVideoFileAsCamera();
	    // A configured video file wins over every camera setting; screen capture gets no capturer
	    // here and returns null.
	    if (videoFileAsCamera != null) {
	    	try {
	    		 this.videoCapturer = new FileVideoCapturer(videoFileAsCamera);
	        } catch (IOException e) {
	        	Logger.e(TAG, "Failed to open video file for emulated camera");
	        	return null;
	        }
	    } else if (ctx.getConfig().isScreenCapturer()) {
	    	return null;
	    } else if (ctx.getConfig().isCamera2()) {
	    	if (!ctx.getConfig().isCaptureToTexture()) {
	    		Logger.e(TAG, "camera2 is support only texture mode");
                return null;
	        }
	        Logging.d(TAG, "Creating capturer using camera2 API.");
	        this.videoCapturer = createCameraCapturer(new Camera2Enumerator(ctx.getContext()));
	    } else {
	    	Logging.d(TAG, "Creating capturer using camera1 API.");
	    	this.videoCapturer = createCameraCapturer(new Camera1Enumerator(false));
	    }
	    if (this.videoCapturer == null) {
	    	Logger.e(TAG, "Failed to open camera");
	        return null;
	    }
	    return this.videoCapturer;
	}
	
	/**
	 * Tries every front-facing device first, then the rest, returning the first capturer that
	 * isn't null; null if none works or the list is empty.
	 */
	private VideoCapturer createCameraCapturer(CameraEnumerator enumerator) {
	    final String[] deviceNames = enumerator.getDeviceNames();

	    // First, try to find front facing camera
	    Logging.d(TAG, "Looking for front facing cameras.");
	    for (String deviceName : deviceNames) {
	    	if (enumerator.isFrontFacing(deviceName)) {
	    		Logging.d(TAG, "Creating front facing camera capturer.");
	    		CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);
	    	    if (videoCapturer != null) {
	    	    	return videoCapturer;
	    	    }
	        }
	    }

	    // Front facing camera not found, try something else
	    Logging.d(TAG, "Looking for other cameras.");
	    for (String deviceName : deviceNames) {
	    	if (!enumerator.isFrontFacing(deviceName)) {
	    		Logging.d(TAG, "Creating other camera capturer.");
	    		CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);
	    	    if (videoCapturer != null) {
	    	    	return videoCapturer;
	    	    }
	        }
	    }	    
	    return null;
	}
	public void stopVideoSource() {
		// Runs on the executor and locks this instance, so it can't interleave with close or
		// softClose, which synchronize on it too.
		this.executor.execute(new Runnable() {
			@Override
			public void run() {
				synchronized (MediaManager.this) {
					// The flag makes repeated stops harmless; it is set even if stopCapture is
					// interrupted.
					if (videoCapturer != null && !videoCapturerStopped) {
				        Logger.d(TAG, "Stop video source.");
				        try {
							videoCapturer.stopCapture();
						} catch (InterruptedException e) {
						}
				        videoCapturerStopped = true;
				    }
				}
			}
		});
		
	}
	public void startVideoSource() {
		this.executor.execute(new Runnable() {
			@Override
			public void run() {
				synchronized (MediaManager.this) {
					// Restarts only a capturer that stopVideoSource stopped; a fresh capturer is
					// started by createVideoTrack instead.
					if (videoCapturer != null && videoCapturerStopped) {
						Logger.d(TAG, "Restart video source.");
						videoCapturer.startCapture(480, 640, 30);
				        videoCapturerStopped = false;
					}
				}
			}
		});
		
	}
	public void setMicMute(boolean on) {
		audioManager.setMicMute(on);
	}
	public void setSpeakerphoneOn(boolean on) {
		audioManager.setSpeakerphoneOn(on);
	}
	/**
	 * Frees views, stream, audio manager, audio source and capturer in that order, then stops the
	 * executor. An interrupted stopCapture becomes a RuntimeException, which skips dispose and the
	 * executor shutdown.
	 */
	public synchronized void softClose() {		
		if (this.localView != null) {
			this.localView.release();
			this.localView = null;
		}
		if (this.remoteView != null) {
			this.remoteView.release();
			this.remoteView = null;
		}
		localMediaStream = null;
		if (audioManager != null) {
			audioManager.close();
			audioManager = null;
		}
		if (this.audioSource != null) {
			this.audioSource.dispose();
			this.audioSource = null;
		}
		
		if (videoCapturer != null) {
			try {
				videoCapturer.stopCapture();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}

			videoCapturer.dispose();
			videoCapturer = null;
		}
		// Queued tasks still run after shutdown; they take the same lock afterwards and find
		// videoCapturer null.
		executor.shutdown();
	}
	/**
	 * Same release as softClose except that audioManager is closed before the static stream is
	 * cleared, and completion is logged.
	 */
	public synchronized void close() {
		if (this.localView != null) {
			this.localView.release();
			this.localView = null;
		}
		if (this.remoteView != null) {
			this.remoteView.release();
			this.remoteView = null;
		}
		
		if (audioManager != null) {
			audioManager.close();
			audioManager = null;
		}
		localMediaStream = null;
		if (this.audioSource != null) {
			this.audioSource.dispose();
			this.audioSource = null;
		}
		
		if (videoCapturer != null) {
			try {
				videoCapturer.stopCapture();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}

			videoCapturer.dispose();
			videoCapturer = null;
		}
		executor.shutdown();
		Logger.d(TAG, "MediaManager close is done");
	}
}
