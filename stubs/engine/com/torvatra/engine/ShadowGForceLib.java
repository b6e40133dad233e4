package com.torvatra.engine;

import com.torvatra.GForceVR.GForceVR;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for libGForceLib, the native game engine and renderer, which is not rebuilt here. It is
 * a Robolectric shadow of GForceVR's native methods (registered in robolectric.properties) and
 * implements only those that the Java code calls. It records what the engine is given and answers
 * from the values below, which a run sets; the defaults name shipped sounds.
 */
@Implements(GForceVR.class)
public class ShadowGForceLib extends ShadowActivity {

    public int state = 0;
    public float throttle = 0f;
    public float engineSoundLevel = 1f;
    public String engineSound = "engine_4.wav";
    public String soundTrack = "mission_soundtrack_1.mp3";
    public int gear = 0;
    public int hydraulics = 0;
    public float[] backgroundColor = {0.4f, 0.6f, 0.9f};
    /** Reported once by getScoreChanged, then cleared. */
    public boolean scoreChanged = false;

    public int width = 0;
    public int height = 0;
    /** Each updateRotations call, as x, y, z. */
    public final List<float[]> rotations = new ArrayList<>();
    public int framesDrawn = 0;
    /** Each notifyOnTouch call, as x, y, action. */
    public final List<int[]> touches = new ArrayList<>();
    public boolean released = false;

    @Implementation
    protected void initEngine(int width, int height) {
        this.width = width;
        this.height = height;
        released = false;
    }

    @Implementation
    protected void releaseEngine() {
        released = true;
    }

    @Implementation
    protected void updateRotations(float axisX, float axisY, float axisZ) {
        rotations.add(new float[] {axisX, axisY, axisZ});
    }

    @Implementation
    protected void drawFrame() {
        framesDrawn++;
    }

    @Implementation
    protected void notifyOnTouch(int x, int y, int action) {
        touches.add(new int[] {x, y, action});
    }

    @Implementation
    protected String getEngineSound() {
        return engineSound;
    }

    @Implementation
    protected float getEngineSoundLevel() {
        return engineSoundLevel;
    }

    @Implementation
    protected float getThrottle() {
        return throttle;
    }

    @Implementation
    protected float[] getBackgroundColor() {
        return backgroundColor.clone();
    }

    @Implementation
    protected int getState() {
        return state;
    }

    @Implementation
    protected int getHydraulics() {
        return hydraulics;
    }

    @Implementation
    protected String getSoundTrack() {
        return soundTrack;
    }

    @Implementation
    protected int getGear() {
        return gear;
    }

    @Implementation
    protected int getScoreChanged() {
        int changed = scoreChanged ? 1 : 0;
        scoreChanged = false;
        return changed;
    }
}
