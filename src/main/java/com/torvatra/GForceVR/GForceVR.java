/*
 * Runs a Cardboard stereo VR activity whose flight simulation and drawing live in the native
 * GForceLib, while Java handles the window, head tracking, touch, audio and an optional Bluetooth
 * link. The renderer callbacks pass head rotation and touches to native code and call drawFrame
 * for each eye. After each draw, update() polls native state and turns state changes into sound
 * cues and short text commands to a paired device. Sounds are held in a static SoundManager that
 * outlives one activity instance; it must be built before any Sound, since each Sound loads
 * through the manager's static activity and SoundPool. A pause after the surface is ready releases
 * the sounds and the engine and finishes the activity.
 */
package com.torvatra.GForceVR;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.opengl.GLES20;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.vrtoolkit.cardboard.CardboardActivity;
import com.google.vrtoolkit.cardboard.CardboardView;
import com.google.vrtoolkit.cardboard.Eye;
import com.google.vrtoolkit.cardboard.HeadTransform;
import com.google.vrtoolkit.cardboard.Viewport;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

import javax.microedition.khronos.egl.EGLConfig;

public class GForceVR extends CardboardActivity implements CardboardView.StereoRenderer {
	private static final String TAG = "GForceCardboardGraddle";

	/**
	 * Previous value of getState() seen by update(); -1 matches no state, so the first processed
	 * frame counts as a change.
	 */
	private int lastState = -1;
	/**
	 * State codes compared against getState(); the value picks each processed frame's sound
	 * handling in update().
	 */
	static final int STATE_IDLE	= 0;
	static final int STATE_SELECTED	= 1;
	static final int STATE_FLYING	= 2;
	static final int STATE_TAXI		= 3;
	static final int STATE_READY_TO_TAKE_OFF	= 4;
	static final int STATE_REFUELING	= 5;
	static final int STATE_GEAR	= 6;
	static final int STATE_CRASHED	= 7;
	static final int STATE_REFUELED	= 8;
	static final int STATE_RUNWAY	= 9;
	static final int STATE_MISSION_ENDED	= 10;

	/**
	 * Last hydraulics code seen; -1 makes the first value read count as a change.
	 */
	private int lastHydraulics = -1;
	static final int HYDRAULICS_IDLE  	= 0;
	static final int HYDRAULICS_SHORT 	= 1;
	static final int HYDRAULICS_LONG  	= 2;

	/**
	 * Last gear value compared before a Bluetooth gear message; it is updated only when the
	 * hydraulics code changes.
	 */
	private int lastGear = -1;

	/**
	 * Stays null when Bluetooth is off or no scanned device name contains GFORCE_. connected
	 * becomes true only in the connect callback, and every send is gated on it.
	 */
	Bluetooth bluetooth = null;
	boolean canConnect = false;
	boolean connected = false;

    static {
        // Runs once when the class is initialised, before any native method below can be called.
        System.loadLibrary("GForceLib");
    }

	/**
	 * Static so the sound setup survives a new activity instance; onPause clears it after
	 * releasing everything, so the next onCreate rebuilds it.
	 */
	private static boolean soundInitialized = false;
	private static boolean loaded = false;
	static SoundManager soundManager = null;
	private static SoundManager.Sound mainSoundtrack = null;
	private static SoundManager.Sound missionSoundtrack = null;
	private static SoundManager.Sound engineRoaring = null;
	private static SoundManager.Sound engineSound = null;
	private static SoundManager.Sound ERSclick = null;
	private static String planeName = "";
	/**
	 * In seconds, since fadeVolume divides elapsed milliseconds by 1000.
	 */
	static final float FADE_VOLUME_TIME = 1.5f;
	static final float SOUNDTRACK_NORMAL_VOLUME = 1.5f;

	/**
	 * Reused on every frame by onNewFrame, so no arrays are allocated per frame.
	 */
	private float[] headRotation;
	private float[] angles;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		cardboardView = new CardboardView(this);
		// Shown as a splash until onSurfaceChanged clears it once the engine is up.
		cardboardView.setBackgroundResource(getResourceID("ui_panel_main.png"));
		cardboardView.setRestoreGLStateEnabled(false);

		cardboardView.setRenderer(this);
		cardboardView.setDistortionCorrectionEnabled(false);
		setCardboardView(cardboardView);
		
		setContentView(cardboardView);

		headRotation = new float[4];
		angles = new float[3];

		// The soundtrack, ambient and tower clips are LONG sounds backed by MediaPlayer; only the
		// soundtrack starts here, looping.
		if (!soundInitialized) {
			soundInitialized = true;
			soundManager = new SoundManager(this);
			mainSoundtrack = new SoundManager.Sound("soundtrack2.mp3", SoundManager.Sound.Type.LONG);
			soundManager.add(mainSoundtrack);
			soundManager.add(new SoundManager.Sound("airport_ambient_0.mp3",SoundManager.Sound.Type.LONG));
			soundManager.add(new SoundManager.Sound("control_tower.mp3",SoundManager.Sound.Type.LONG));
			mainSoundtrack.play(true);
			soundManager.getSound("control_tower.mp3").setVolume(0.7f);
		}

		// Set true only in onSurfaceChanged; until then onPause leaves the sounds and the engine
		// alone.
		loaded = false;

		if (BluetoothAdapter.getDefaultAdapter().isEnabled() == false) {
			canConnect = false;
		}
		else {
			canConnect = true;

			ArrayList<BluetoothDevice> devices = Bluetooth.scan();
			if (devices.size() > 0) {
				for (BluetoothDevice device : devices) {
					// Each matching device replaces the previous one, so the last match in scan
					// order is used.
					if (device.getName().contains("GFORCE_")) {
						bluetooth = new Bluetooth(device);
					}
				}
			}
		}
	}

	@Override
	public void onPause() {
		if (bluetooth != null) {
			bluetooth.cancel();
		}
		if (loaded) {
			soundInitialized = false;
			if (soundManager != null) {
				soundManager.release();
			}
			// Its player is released with the rest, so the next flight must not release it again.
			missionSoundtrack = null;
			this.releaseEngine();
			// Ends the activity, so a pause after start-up never resumes the flight.
			finish();
		}
		super.onPause();
	}
	@Override
	public void onResume() {
		super.onResume();
	}

	CardboardView cardboardView;

	@Override
	public void onRendererShutdown() {
		Log.i(TAG, "onRendererShutdown");
	}
	@Override
	public void onSurfaceCreated(EGLConfig config) {
	}
	@Override
	public void onSurfaceChanged(int width, int height) {
		// Set before initEngine, so a later pause releases the engine.
		loaded = true;
		this.initEngine(width,height);

		// View changes must run on the UI thread, while renderer callbacks run on the GL thread.
		runOnUiThread(new Runnable() { 
			public void run() {
				cardboardView.setBackgroundResource(0);
			}
		});

		if (bluetooth != null) {
			// The callback sends the connect command C, and only then enables the throttle, gear
			// and score messages.
			bluetooth.connect(new Runnable() {
				public void run() {
					bluetooth.send("C");
					connected = true;
				}
			}
			);
		}
	}
	@Override
	public void onNewFrame(HeadTransform headTransform) {
		headTransform.getQuaternion(headRotation, 0);
		headTransform.getEulerAngles(angles, 0);
		// Euler angle elements 2, 0 and 1 are passed, in that order, as the native x, y and z
		// arguments.
		updateRotations(angles[2],angles[0],angles[1]);
	}

	private float[] backgroundColor = new float[3];
	@Override
	public void onDrawEye(Eye eye) {
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		// Clears with the colour set on the previous call; the colour fetched below takes effect
		// from the next clear.
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

		backgroundColor = this.getBackgroundColor();
		GLES20.glClearColor(backgroundColor[0],backgroundColor[1],backgroundColor[2], 1.0f);

		this.drawFrame();

		GLES20.glClearColor(backgroundColor[0],backgroundColor[1],backgroundColor[2], 1.0f);

		update();

		// onDrawEye runs once per eye, so update() and this countdown tick twice per displayed
		// frame. With MAX_REFRESH_COUNT 3, the calls after a refresh see 2 (skipped as odd), 1,
		// 0 (skipped as odd), then -1 and refresh. So the engine sound is refreshed on every fourth
		// call.
		refreshCount--;
	}

	@Override
	public void onFinishFrame(Viewport viewport) {
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		// Only the first pointer's position is sent, together with the raw action code.
		int x = (int) ev.getX(0);
		int y = (int) ev.getY(0);
		notifyOnTouch(x, y, action);

		return super.onTouchEvent(ev);
	}

    private void updateEngineSound() {
    	// Example: throttle 0.5 gives pitch 1.5, roaring at half the engine level and, when
    	// connected, the message T 50. A negative throttle sends T 0.
    	float throttle = this.getThrottle();
    	engineSound.setPitch(1.f + throttle);
    	
    	float engineSoundLevel = getEngineSoundLevel();
    	engineSound.setVolume(engineSoundLevel);
    	engineRoaring.setVolume(throttle*engineSoundLevel);
    	
    	if (connected) {
			int i = (int) (100.0*throttle);
			try {

				i = Math.max(0, i);
				bluetooth.send("T " + i);

			} catch (Exception e) {
				
			}
    	}
    }
    
	static int MAX_REFRESH_COUNT = 3;
	int refreshCount = MAX_REFRESH_COUNT;
	int frameCount = 0;
	private void update() {
		frameCount++;
		// sound state is only processed on every second frame
		if (frameCount % 2 == 1) return;

		// lastState is updated only at the end, so every check below compares against the previous
		// processed frame.
		int state = getState();
		
		// Leaving a crash brings the mission soundtrack back from the fade-out started on impact.
		if (state != lastState && lastState == STATE_CRASHED) {
			missionSoundtrack.fadeVolume(SOUNDTRACK_NORMAL_VOLUME, FADE_VOLUME_TIME);
		}
		
		// Leaving the mission-ended state loads a new mission soundtrack named by native code.
		if (state != lastState && lastState == STATE_MISSION_ENDED) {
			changeSoundtrack();
		}
		
		switch (state) {
		// The ambient loop starts once, since later frames find it playing, and the main
		// soundtrack is ducked to 0.3.
		case STATE_IDLE:
			SoundManager.Sound ambient = soundManager.getSound("airport_ambient_0.mp3");
			if (ambient != null && !ambient.isPlaying()) {
				ambient.play(true);
				mainSoundtrack.fadeVolume(0.3f, FADE_VOLUME_TIME);
			}
			break;
		case STATE_SELECTED:
			// Only a step straight from IDLE fades the lobby audio out.
			if (state != lastState && lastState == STATE_IDLE) {
				mainSoundtrack.fadeVolume(0.0f, 0.5f);
				soundManager.getSound("airport_ambient_0.mp3").fadeVolume(0.0f,FADE_VOLUME_TIME);
			}
			break;
		case STATE_FLYING:
		case STATE_TAXI:
		case STATE_RUNWAY:
		case STATE_MISSION_ENDED:
					
			// Entering one of these states from SELECTED loads this plane's sounds. SHORT clips
			// load asynchronously, and each play waits until its sample is ready.
			if (lastState == STATE_SELECTED) {
				changeSoundtrack();

				if (engineSound != null) engineSound.release();

				// planeName is the map key of the engine sound that setEngineThrottle looks up.
				planeName = getEngineSound();
				engineSound = new SoundManager.Sound(getEngineSound(),SoundManager.Sound.Type.SHORT);
				engineRoaring = new SoundManager.Sound("engine_roaring_0.wav",SoundManager.Sound.Type.SHORT);
				ERSclick = new SoundManager.Sound("click_1.wav",SoundManager.Sound.Type.SHORT);
				soundManager.add(engineSound);
				soundManager.add(engineRoaring);
				soundManager.add(ERSclick);
				soundManager.add(new SoundManager.Sound("refuel.mp3",SoundManager.Sound.Type.SHORT));
				soundManager.add(new SoundManager.Sound("clear_to_take_off.mp3",SoundManager.Sound.Type.SHORT));
				soundManager.add(new SoundManager.Sound("crash.mp3",SoundManager.Sound.Type.SHORT));
				soundManager.add(new SoundManager.Sound("hydraulics_short.mp3",SoundManager.Sound.Type.LONG));
				soundManager.add(new SoundManager.Sound("gear.wav",SoundManager.Sound.Type.SHORT));

				// Roaring starts silent but looping; updateEngineSound raises it with the
				// throttle.
				engineRoaring.setVolume(0.f);
				engineSound.play(true);
				engineRoaring.play(true);
				engineSound.setPitch(2.f);

				soundManager.getSound("clear_to_take_off.mp3").setVolume(1.f);
			}

			if (state == STATE_TAXI && state != lastState) {
				soundManager.getSound("control_tower.mp3").play(false);
			}
			
			if (missionSoundtrack != null) {
				if ((state == STATE_TAXI || state == STATE_RUNWAY) && state != lastState) {
				}
			}

			// Engine audio and the throttle message are refreshed only once the countdown in
			// onDrawEye has run out; the countdown then restarts.
			if (refreshCount <= 0) {
				updateEngineSound();
				refreshCount = MAX_REFRESH_COUNT;
			}
			
			int hydraulics = getHydraulics();
			// The clip plays once per change of hydraulics code, not once per frame; IDLE plays
			// nothing, and SHORT and LONG play the same file.
			if (soundManager.getSound("hydraulics_short.mp3") != null && hydraulics != lastHydraulics) {
				switch (hydraulics) {
				case HYDRAULICS_IDLE: break;
				case HYDRAULICS_SHORT: 
					soundManager.getSound("hydraulics_short.mp3").play(false); break;
				case HYDRAULICS_LONG: 
					soundManager.getSound("hydraulics_short.mp3").play(false); break;
				}

				// Gear is read only when the hydraulics code changes.
				int gear = getGear();

				if (connected &&  gear != lastGear) {
					// Any gear value other than 1 is sent as G 0.
					if (gear == 1) {
						try {
							bluetooth.send("G 1");
						} catch (Exception e) {
						}
					}
					else {
						try {
							bluetooth.send("G 0");
						} catch (Exception e) {
						}
					}
				}

				lastGear = gear;
				
			}
			lastHydraulics = hydraulics;
			
			// A value of 1 plays the click and sends S to the device.
			if (getScoreChanged() == 1) {
				ERSclick.play(false);
				if (connected) {
					try {
						bluetooth.send("S");
					} catch (Exception e) {
					}
				}
			}

			break;
		case STATE_READY_TO_TAKE_OFF:
			// The clearance clip plays once, on entry to this state.
			if (state != lastState) {
				soundManager.getSound("clear_to_take_off.mp3").play(false);
			}
			if (refreshCount <= 0) {
				updateEngineSound();
				refreshCount = MAX_REFRESH_COUNT;
			}
			break;
		case STATE_REFUELING:
			// On entry the refuel loop is started and then set to volume 0.
			if (state != lastState) {
				SoundManager.Sound refuel = soundManager.getSound("refuel.mp3");
				refuel.play(true);
				refuel.setVolume(0.f);
			}
			if (refreshCount <= 0) { 
				updateEngineSound();
				refreshCount = MAX_REFRESH_COUNT;
			}
			break;
		// With no entry check, gear.wav is started on every processed frame spent in this state.
		case STATE_GEAR: 
			soundManager.getSound("gear.wav").play(false);
			break;
		case STATE_CRASHED: {
			// On impact the crash clip plays, the soundtrack fades out over 0.5 s and both engine
			// sounds over 0.1 s.
			if (state != lastState) {
				SoundManager.Sound crash = soundManager.getSound("crash.mp3");
				crash.play(false);

				missionSoundtrack.fadeVolume(0.0f, 0.5f);
				engineRoaring.fadeVolume(0.0f, 0.1f);
				engineSound.fadeVolume(0.0f, 0.1f);
			}
			break;
		}
		case STATE_REFUELED: {
			if (state != lastState) {
				SoundManager.Sound refuel = soundManager.getSound("refuel.mp3");
				refuel.setVolume(0.f);
				refuel.stop();
			}
			// Refreshed on every processed frame in this state, without waiting for the countdown.
			updateEngineSound();
			break;
		}
		}
		lastState = state;
	}

	/**
	 * The old player is released before the new track replaces it under its name in the map. The
	 * new track starts silent and fades to SOUNDTRACK_NORMAL_VOLUME over FADE_VOLUME_TIME.
	 */
	private void changeSoundtrack() {
		if (missionSoundtrack != null)
			missionSoundtrack.release();
		missionSoundtrack = new SoundManager.Sound(getSoundTrack(),SoundManager.Sound.Type.LONG);
		soundManager.add(missionSoundtrack);
		missionSoundtrack.setVolume(0.0f);
		missionSoundtrack.play(true);
		missionSoundtrack.fadeVolume(SOUNDTRACK_NORMAL_VOLUME, FADE_VOLUME_TIME);
	}
	
	/**
	 * Drops the last dot-separated part and looks the rest up as a raw resource; nextToken(".")
	 * switches the delimiter to the dot. Example: ui_panel_main.png becomes ui_panel_main, and
	 * a.b.c becomes a.b; a name with no dot becomes empty.
	 */
	private int getResourceID(String resourceName) {
		StringTokenizer tok = new StringTokenizer(resourceName);
		ArrayList<String> arrayList = new ArrayList<String>();
		while (tok.hasMoreTokens()) {
			arrayList.add(tok.nextToken("."));
		}

		String finalResourceName = "";
		for (int i = 0; i < arrayList.size() - 1; i++) {
			finalResourceName += arrayList.get(i) + (i == arrayList.size() - 2 ? "" : ".");
		}

		return getResources().getIdentifier(finalResourceName,"raw", getPackageName());
	}

	public void setEngineThrottle(float throttle) {
		SoundManager.Sound engine = soundManager.getSound(planeName);
		// Pitch is clamped to 0.5..2: throttle 1.5 gives 2, and throttle -0.7 gives 0.5.
		engine.setPitch(Math.max(Math.min(1.f + throttle,2f),0.5f));
	}

    /**
     * Example: lerp(1.5, 0, 0.5) = 0.75; an f outside 0..1 extrapolates.
     */
    public static float lerp(float a, float b, float f) {
        return (b - a) * f + a;
    }
    
	public void playSound(String soundResource) {
		SoundManager.Sound sound = soundManager.getSound(soundResource);
		// A sound already marked playing is not restarted, and an unknown name is ignored.
		if (sound != null && !sound.isPlaying()) sound.play(false);
	}

	/**
	 * Returns an empty string when the resource is not found and "error" on a read or close
	 * failure; otherwise each line ends in a newline.
	 */
	public String getResourceContent(String resourceName) {
		int resID = getResourceID(resourceName);
		if (resID == 0) return "";
		
		StringBuffer buf = new StringBuffer();
		InputStream is = this.getResources().openRawResource(resID);
		
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			String str;
			if (is!=null) {
				while ((str = reader.readLine()) != null) { 
					buf.append(str + "\n" );
				}
			}
		} 
		catch (Exception e) {  return "error"; }
		finally {
			try{  is.close(); } 
			catch (Throwable ignore) { return "error"; }
		}
		return buf.toString();
	}
	
	/**
	 * Uses the same name stripping as getResourceID. Returns null if the resource is missing or a
	 * read fails, and shows the failure as a toast; data is copied in 512-byte chunks.
	 */
	public byte[] getBytesResourceContent(String resourceName) {
		StringTokenizer tok = new StringTokenizer(resourceName);
		ArrayList<String> arrayList = new ArrayList<String>();
		
		while (tok.hasMoreTokens()) {
			arrayList.add(tok.nextToken("."));
		}
		
		String finalResourceName = "";
		for (int i = 0; i < arrayList.size() - 1; i++) {
			finalResourceName += arrayList.get(i) + (i == arrayList.size() - 2 ? "" : ".");
		}
		
		int resID = getResources().getIdentifier(finalResourceName,"raw", getPackageName());
		if (resID == 0) { 
			return null;
		}
		
		InputStream is = this.getResources().openRawResource(resID);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buff = new byte[512];
		int size = 0;
		
		try {
			while ((size = is.read(buff,0,buff.length)) > 0) {
				baos.write(buff, 0, size);
			}
		} catch (IOException e) { 
			showToastMessage(e.toString() + " " + resourceName); 
			return null;
		} finally {
			try { is.close(); } catch (IOException ignore) { }
		}
		return baos.toByteArray();
	}
	
	/**
	 * Posts to the UI thread, so it can be called from any thread.
	 */
	public void showToastMessage(final String message) {
		runOnUiThread(new Runnable() { 
			public void run() {
				Toast.makeText(GForceVR.this,message,Toast.LENGTH_SHORT).show();
			}
		});
	}
	
    /**
     * Implemented in GForceLib; update() and updateEngineSound() poll the getters on processed
     * frames.
     */
    public native String getEngineSound();
    public native float getEngineSoundLevel();
    public native void setConstantSpeed(float m_constant_speed);

    public native void initEngine(int width, int height);
    public native void releaseEngine();
    public native void updateRotations(float axis_x, float axis_y, float axis_z);
    public native void drawFrame();
    public native void notifyOnTouch(int x, int y, int action);
    public native float getThrottle();
    public native float[] getBackgroundColor();
    public native int getState();
    public native int getHydraulics();
    public native String getSoundTrack();
    public native int getGear();
    public native int getScoreChanged();

    public static native String test(String str);
    
    private static class SoundManager {
		/**
		 * LONG sounds wrap a MediaPlayer created at once. SHORT sounds are SoundPool samples that
		 * load asynchronously and can be heard only after ready is set.
		 */
		public static class Sound {
			private String name = "";
			private int resourceID = -1;
			private int soundID = -1;
			/**
			 * volatile because the load listener sets it while play threads spin on it.
			 */
			private volatile boolean ready = false;
			private boolean playing = false;
			private Object event = null;
			private MediaPlayer soundTrack = null;
			/**
			 * Last volume set or faded to; play reads it and fade threads write it.
			 */
			private float volume = 0.0f;
			public enum Type { LONG, SHORT};
			private Type type;

			public Sound(String name, Type type) {
				// Requires a SoundManager to have been constructed, since activity and sp are its
				// statics.
				resourceID = activity.getResourceID(name);
				this.name = name;
				this.volume = 1.f;
				this.type = type;
				switch (type) {
				case LONG:
					soundTrack = MediaPlayer.create(activity,resourceID);
					break;
				case SHORT:
					soundID = sp.load(activity, resourceID, 1);
					break;
				}
			}

			public void play(final boolean loop) {
				switch (type) {
				case LONG:
					soundTrack.setLooping(loop);
					soundTrack.start();
					// Volume is applied after start, from the stored value.
					soundTrack.setVolume(volume, volume);
					break;
				case SHORT:
					new Thread() { 
						public void run() {
							// busy-wait until the SoundPool reports the sample as loaded
							while (!ready) {} 
							// A loop count of -1 repeats until stopped; playback rate starts at
							// 1.0.
							sp.play(soundID,volume,volume,0,loop ? -1 : 0,1.0f);
						}
					}.start();
					break;
				}
				// Marked playing at once, even while a SHORT sample is still waiting to load.
				playing = true;
			}

			public void stop() {
				switch (type) {
				case LONG:
					soundTrack.stop();
					break;
				case SHORT:
					sp.stop(soundID);
					break;
				}
				playing = false;
			}

			public boolean isPlaying() { return playing; }

			/**
			 * Has no effect on LONG sounds.
			 */
			public void setPitch(float pitch) { 
				switch (type) {
				case LONG:
					break;
				case SHORT:
					sp.setRate(soundID,pitch);
					break;
				}
			}

			/**
			 * A background thread moves volume linearly from its value when the thread starts to
			 * targetVol over time seconds, updating the player on each pass. Example: fading from
			 * 1.5 to 0 over 1.5 s gives 1.0 after 0.5 s.
			 */
			public void fadeVolume(final float targetVol, final float time) {
				final long timestamp = System.currentTimeMillis();
				new Thread() {
					@SuppressWarnings("unused")
					public void run() {
						float deltaTime = 0;
						float initialVolume = volume;
						while (deltaTime < time) {
							deltaTime = (System.currentTimeMillis() - timestamp) / 1000.0f;
							float t = (deltaTime / time);
							volume = GForceVR.lerp(initialVolume, targetVol, t);
							switch (type) {
							case LONG:
								soundTrack.setVolume(volume, volume); break;
							case SHORT:
								sp.setVolume(soundID,volume,volume); break;
							}
						}
					}
				}.start();
			}

			public void setVolume(float volume) {
				this.volume = volume;
				switch (type) {
				case LONG:
					soundTrack.setVolume(volume, volume);
					break;
				case SHORT:
					sp.setVolume(soundID,volume,volume);
					break;
				}
			}
			
			public String getName() { return name; }
			/**
			 * Only LONG sounds free their player here; SHORT samples go when SoundManager.release
			 * releases the pool.
			 */
			public void release() {
				switch (type) {
				case LONG:
					soundTrack.stop();
					soundTrack.release();
					break;
				case SHORT:
					break;
				}
			}
		}

		/**
		 * Keyed by name, so adding a sound whose name is already present replaces that entry.
		 */
		private ConcurrentHashMap<String, Sound> sounds;
		/**
		 * Sample ids that the pool has reported as loaded; add checks this set.
		 */
		private Set<Integer> loadedSamples = Collections.newSetFromMap(new ConcurrentHashMap<Integer, Boolean>());
		/**
		 * Shared by every Sound through static access and replaced by each new SoundManager.
		 */
		private static SoundPool sp;
		private static GForceVR activity = null;

		public SoundManager(GForceVR parent) {
			activity = parent;
			// At most 7 streams play at once, on the music stream.
			sp = new SoundPool(7,AudioManager.STREAM_MUSIC, 0);
			sp.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
				@Override
				public void onLoadComplete(SoundPool soundPool, int sampleId,
						int status) {
					// The listener matches by soundID. Every Sound whose sample shares that id is
					// marked ready; one added after its sample loaded is marked by add.
					loadedSamples.add(sampleId);
					Iterator<Map.Entry<String, Sound>> it = sounds.entrySet().iterator();
					while (it.hasNext()) {
						Map.Entry<String, Sound> pair = it.next();
						if (pair.getValue().soundID == sampleId) {
							pair.getValue().ready = true;
						}
					}
				}
			});
			// Created before any sample is loaded, since loads start only when Sounds are
			// constructed after this constructor returns.
			sounds = new ConcurrentHashMap<String, Sound>();

		}

		public void add(Sound sound) {
			sounds.put(sound.getName(), sound);
			if (loadedSamples.contains(sound.soundID)) sound.ready = true;
		}

		public Sound getSound(String name) {
			return sounds.get(name);
		}

		/**
		 * Releases each LONG sound's player, then the pool, which frees all SHORT samples.
		 */
		public void release() {
			Iterator<Map.Entry<String, Sound>> iterator = sounds
					.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, Sound> pair = iterator.next();
				pair.getValue().release();
			}
			sp.release();
		}
    }
}
