package com.google.vrtoolkit.cardboard;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import javax.microedition.khronos.egl.EGLConfig;

/**
 * Stand-in for the Cardboard SDK's CardboardView, a stereo renderer and head tracker that no
 * registry here serves. It draws nothing itself: while resumed it drives its StereoRenderer on the
 * main looper, about 60 frames a second, in the order the real view does on its GL thread, and its
 * head transform holds the rotation that the rotation-vector sensor last reported.
 */
public class CardboardView extends View implements SensorEventListener {

    public interface StereoRenderer {
        void onNewFrame(HeadTransform headTransform);

        void onDrawEye(Eye eye);

        void onFinishFrame(Viewport viewport);

        void onSurfaceChanged(int width, int height);

        void onSurfaceCreated(EGLConfig config);

        void onRendererShutdown();
    }

    private static final long FRAME_MILLIS = 16;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SensorManager sensorManager;
    private final HeadTransform headTransform = new HeadTransform();
    private final Eye leftEye = new Eye();
    private final Eye rightEye = new Eye();
    private final Viewport viewport = new Viewport();
    private final float[] rotation = new float[4];
    private StereoRenderer renderer;
    private boolean resumed = false;
    private boolean surfaceReady = false;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            if (!resumed) {
                return;
            }
            // The surface exists once the view is laid out with a size.
            if (!surfaceReady && getWidth() > 0 && getHeight() > 0) {
                surfaceReady = true;
                renderer.onSurfaceCreated(null);
                renderer.onSurfaceChanged(getWidth(), getHeight());
            }
            if (surfaceReady) {
                renderer.onNewFrame(headTransform);
                renderer.onDrawEye(leftEye);
                renderer.onDrawEye(rightEye);
                renderer.onFinishFrame(viewport);
            }
            handler.postDelayed(this, FRAME_MILLIS);
        }
    };

    public CardboardView(Context context) {
        super(context);
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void setRenderer(StereoRenderer renderer) {
        this.renderer = renderer;
    }

    /** Nothing is drawn with GL state here, so there is none to restore. */
    public void setRestoreGLStateEnabled(boolean enabled) {
    }

    /** Nothing is drawn here, so there is no lens distortion to correct. */
    public void setDistortionCorrectionEnabled(boolean enabled) {
    }

    public void onResume() {
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
        resumed = true;
        handler.post(frame);
    }

    /** Stops the frames; like a GL surface, the renderer's surface is gone until the next resume. */
    public void onPause() {
        resumed = false;
        handler.removeCallbacks(frame);
        sensorManager.unregisterListener(this);
        if (surfaceReady) {
            surfaceReady = false;
            renderer.onRendererShutdown();
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Only the rotation-vector sensor is registered. This gives w, x, y, z.
        SensorManager.getQuaternionFromVector(rotation, event.values);
        headTransform.setQuaternion(rotation[1], rotation[2], rotation[3], rotation[0]);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
