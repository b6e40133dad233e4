/*
 * Robolectric checks of the GForceVR activity through its lifecycle, frame loop, head sensor,
 * touch input, sounds and seat link. The native engine is the ShadowGForceLib shadow, whose public
 * fields a case sets to steer state, throttle, gear and the like, and whose counters record what
 * the engine was given. host resets shared static state before each case. launch builds the
 * activity from the launcher intent with chosen paired devices, and frames, enter and fade advance
 * the main looper so the activity reacts. SoundPool and glClearColor are shadowed here to record
 * their arguments, every MediaPlayer is collected as it is created, and the seat's output is read
 * from the socket's sink.
 */
package com.torvatra.GForceVR;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.opengl.GLES20;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.torvatra.engine.ShadowGForceLib;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GForceVRTest.RecordingSoundPool.class, GForceVRTest.ClearColor.class})
public class GForceVRTest {

    /** Records what SoundPool's native calls are given, as "call resource value". */
    @Implements(SoundPool.class)
    public static class RecordingSoundPool extends ShadowSoundPool {
        /**
         * Synchronized because fades run on their own thread (see fade), so records can arrive
         * from more than one thread. Cleared in host before each case.
         */
        static final List<String> calls = Collections.synchronizedList(new ArrayList<>());
        /**
         * Maps each sample id returned by load to its raw resource, so recorded calls name
         * resources rather than pool ids; an id never loaded prints as null.
         */
        static final Map<Integer, Integer> resources = new ConcurrentHashMap<>();
        /**
         * The last pool that loaded a sample, used by cases to signal loads and check playbacks.
         */
        static RecordingSoundPool pool;
        /** Whether a sample finishes loading at once, before load returns. */
        static boolean loadsAtOnce;

        @Implementation
        protected int load(Context context, int resId, int priority) {
            pool = this;
            int id = super.load(context, resId, priority);
            resources.put(id, resId);
            if (loadsAtOnce) {
                // Reporting success inside load covers a load notice that arrives before the
                // caller has registered the sample id.
                notifyResourceLoaded(resId, true);
            }
            return id;
        }

        @Implementation
        protected void setRate(int id, float rate) {
            // Recorded as "rate <resId> <rate>", and cases compare these strings exactly, so the
            // float's text form matters: 2.0, not 2.
            calls.add("rate " + resources.get(id) + " " + rate);
        }

        @Implementation
        protected void setVolume(int id, float left, float right) {
            // Only the left channel is recorded.
            calls.add("volume " + resources.get(id) + " " + left);
        }

        @Implementation
        protected void stop(int id) {
            calls.add("stop " + resources.get(id));
        }
    }

    @Implements(GLES20.class)
    public static class ClearColor extends ShadowGLES20 {
        /**
         * The last clear color set. host does not reset it, so it persists across cases.
         */
        static float[] last;

        @Implementation
        protected static void glClearColor(float red, float green, float blue, float alpha) {
            last = new float[] {red, green, blue, alpha};
        }
    }

    // Every MediaPlayer created during the case, in creation order, filled by the create listener
    // set in host.
    private final List<MediaPlayer> players = new ArrayList<>();
    private ActivityController<GForceVR> controller;
    private GForceVR activity;
    // The engine shadow attached to the activity; its fields are both what the activity reads and
    // records of what it handed over.
    private ShadowGForceLib engine;
    private SensorManager sensors;

    @Before
    public void host() throws Exception {
        // The app keeps its sounds in static fields across activities, and so across tests.
        Field soundInitialized = GForceVR.class.getDeclaredField("soundInitialized");
        soundInitialized.setAccessible(true);
        // Reset to false so each case's activity loads its sounds afresh into the current
        // recording pool.
        soundInitialized.set(null, false);
        RecordingSoundPool.calls.clear();
        RecordingSoundPool.loadsAtOnce = false;
        // Gives every source empty media info so players can be created and prepared under the
        // shadow for any resource.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The view registers for this sensor on resume; without it no head rotation would reach
        // the renderer.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
    }

    /** Launches as the launcher does, with these paired devices; runs the first frame. */
    private void launch(boolean bluetoothOn, String... paired) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(bluetoothOn);
        Set<BluetoothDevice> devices = new LinkedHashSet<>();
        for (String name : paired) {
            // Addresses are numbered by the set's current size (00, 01, ...), so every device
            // differs and the set keeps them all.
            BluetoothDevice device = ShadowBluetoothDevice.newInstance(String.format("00:11:22:33:44:%02d", devices.size()));
            shadowOf(device).setName(name);
            devices.add(device);
        }
        shadowOf(adapter).setBondedDevices(devices);
        Context context = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildActivity(GForceVR.class,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        activity = controller.get();
        // Taken before setup, so the case holds the shadow from the first lifecycle call.
        engine = Shadow.extract(activity);
        controller.setup();
    }

    /** Runs the main looper's tasks until the view has drawn n more frames. */
    private void frames(int n) {
        // Each frame draws once per eye, so n frames add 2n to the count. For example, frames(8)
        // starting at 10 runs tasks until the count reaches 26.
        int drawn = engine.framesDrawn + 2 * n;
        while (engine.framesDrawn < drawn) {
            // Runs queued main-looper tasks one at a time, delayed frame posts included, until the
            // count is reached.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for up to 500 tries, about five seconds, for work done on other
        // threads; the closing assert fails the case if the condition never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** From the lobby through SELECTED into the given flight state, without a seat. */
    private void fly(int state) throws InterruptedException {
        launch(true);
        frames(1);
        // Each enter runs a frame, so the activity sees SELECTED before the flight state rather
        // than jumping straight into flight.
        enter(GForceVR.STATE_SELECTED);
        enter(state);
    }

    private void enter(int state) throws InterruptedException {
        // Sets what getState reports, then runs a frame so the activity picks up the change.
        engine.state = state;
        frames(1);
    }

    private MediaPlayer player(int resId) {
        // Scanning keeps the last match, so after a relaunch this finds the newest player rather
        // than a released one; null if none was created.
        MediaPlayer found = null;
        for (MediaPlayer player : players) {
            if (shadowOf(player).getSourceResId() == resId) {
                found = player;
            }
        }
        return found;
    }

    /**
     * Runs the frames of a fade that started on the last frame, millis after its start or the last
     * call. The clock stops where the fade ends, so the fade's thread settles on its target.
     */
    private static void fade(int millis) {
        // idleFor advances the looper clock and runs whatever comes due, so a fade's timed steps
        // run without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void awaitVolume(int resId, float volume) throws InterruptedException {
        // Compared within 1e-3 and polled, since the final volume step may land on the fade's
        // thread after idleFor returns.
        await(() -> Math.abs(shadowOf(player(resId)).getLeftVolume() - volume) < 1e-3f);
    }

    private BluetoothSocket socket() throws Exception {
        Field field = Bluetooth.class.getDeclaredField("bluetoothSocket");
        field.setAccessible(true);
        return (BluetoothSocket) field.get(activity.bluetooth);
    }

    private String seat() throws Exception {
        InputStream sink = shadowOf(socket()).getOutputStreamSink();
        // Reading consumes the sink, so each call returns only the lines sent since the previous
        // call. Calling it and ignoring the result discards earlier output.
        return new String(sink.readNBytes(sink.available()));
    }

    private void connectSeat() throws Exception {
        launch(true, "GFORCE_SEAT");
        frames(1);
        // The connection completes on another thread, so the flag is polled.
        await(() -> activity.connected);
    }

    @Test
    public void launchShowsSplashPlaysLobbyAndTakesLastSeat() {
        // The expected seat is the last name containing GFORCE: PHONE and HEADSET are passed over,
        // and MY_GFORCE_TWO wins over GFORCE_ONE.
        launch(true, "GFORCE_ONE", "PHONE", "MY_GFORCE_TWO", "HEADSET");

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // Before the surface is ready the view shows the main panel image; the surface case
        // expects it gone once the engine starts.
        assertEquals(R.raw.ui_panel_main, shadowOf(activity.cardboardView.getBackground()).getCreatedFromResId());
        MediaPlayer soundtrack = player(R.raw.soundtrack2);
        assertTrue(soundtrack.isPlaying() && soundtrack.isLooping());
        assertEquals(0.7f, shadowOf(player(R.raw.control_tower)).getLeftVolume(), 0f);
        assertEquals("MY_GFORCE_TWO", activity.bluetooth.bluetoothDevice.getName());
    }

    @Test
    public void noSeatIsTakenWhenBluetoothIsOff() {
        launch(false, "GFORCE_SEAT");

        assertFalse(activity.canConnect);
        assertNull(activity.bluetooth);
    }

    @Test
    public void surfaceReadyInitialisesEngineDropsSplashAndConnectsSeat() throws Exception {
        connectSeat();

        View view = activity.cardboardView;
        // A positive width shows layout has happened, which is what lets the view create its
        // surface and call initEngine.
        assertTrue(view.getWidth() > 0);
        assertEquals(view.getWidth(), engine.width);
        assertEquals(view.getHeight(), engine.height);
        assertNull(view.getBackground());
        // On connect the seat receives "C" and nothing else.
        assertEquals("C\n", seat());
    }

    @Test
    public void eachFrameHandsHeadRotationOnAndDrawsBothEyes() throws Exception {
        launch(false);
        frames(1);
        // Roll 0.6 then pitch 0.4: R = Rz(0.6) * Rx(0.4), given as x, y, z, w.
        double sz = Math.sin(0.3), cz = Math.cos(0.3), sx = Math.sin(0.2), cx = Math.cos(0.2);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR))
                .setValues(new float[] {(float) (cz * sx), (float) (sz * sx), (float) (cx * sz), (float) (cz * cx)})
                .build());
        engine.backgroundColor = new float[] {0.1f, 0.2f, 0.3f};
        int drawn = engine.framesDrawn;

        frames(1);

        // Expected as roll 0.6, pitch 0.4 and yaw 0, within 1e-5, from the latest updateRotations
        // call.
        assertArrayEquals(new float[] {0.6f, 0.4f, 0f}, engine.rotations.get(engine.rotations.size() - 1), 1e-5f);
        assertEquals(drawn + 2, engine.framesDrawn);
        // The engine's RGB comes back with alpha 1 appended.
        assertArrayEquals(new float[] {0.1f, 0.2f, 0.3f, 1f}, ClearColor.last, 0f);
    }

    @Test
    public void touchReachesEngine() {
        launch(false);

        // The event carries float coordinates; the engine receives them as ints with the action.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 12f, 34f, 0));

        assertArrayEquals(new int[] {12, 34, MotionEvent.ACTION_DOWN}, engine.touches.get(0));
    }

    @Test
    public void lobbyStatesFadeSoundtrackAndAmbient() throws Exception {
        launch(false);
        // Idle starts the looping ambient track and fades the lobby soundtrack down to 0.3 over
        // the following 1.5 s.
        enter(GForceVR.STATE_IDLE);
        MediaPlayer ambient = player(R.raw.airport_ambient_0);
        assertTrue(ambient.isPlaying() && ambient.isLooping());
        fade(1500);
        awaitVolume(R.raw.soundtrack2, 0.3f);

        // SELECTED fades the soundtrack to silence within 0.5 s, then the ambient track within a
        // further second.
        enter(GForceVR.STATE_SELECTED);
        fade(500);
        awaitVolume(R.raw.soundtrack2, 0f);
        fade(1000);
        awaitVolume(R.raw.airport_ambient_0, 0f);
    }

    @Test
    public void flightStatesPlayTheirSounds() throws Exception {
        fly(GForceVR.STATE_TAXI);
        MediaPlayer mission = player(R.raw.mission_soundtrack_1);
        assertTrue(mission.isPlaying() && mission.isLooping());
        assertTrue(player(R.raw.control_tower).isPlaying());
        RecordingSoundPool pool = RecordingSoundPool.pool;
        // Marked loaded by hand, since loadsAtOnce is off, so that later plays find these samples
        // ready.
        for (int sound : new int[] {R.raw.clear_to_take_off, R.raw.refuel, R.raw.crash, R.raw.gear}) {
            pool.notifyResourceLoaded(sound, true);
        }
        fade(1500);
        // The mission track is expected to fade up to 1.5 within 1.5 s.
        awaitVolume(R.raw.mission_soundtrack_1, 1.5f);

        enter(GForceVR.STATE_READY_TO_TAKE_OFF);
        await(() -> pool.wasResourcePlayed(R.raw.clear_to_take_off));

        enter(GForceVR.STATE_REFUELING);
        await(() -> pool.wasResourcePlayed(R.raw.refuel));
        // A loop count of -1 means the refuel sample repeats until stopped, which REFUELED then
        // does.
        assertEquals(-1, pool.getResourcePlaybacks(R.raw.refuel).get(0).loop);
        enter(GForceVR.STATE_REFUELED);
        assertTrue(RecordingSoundPool.calls.contains("stop " + R.raw.refuel));

        enter(GForceVR.STATE_CRASHED);
        await(() -> pool.wasResourcePlayed(R.raw.crash));
        fade(100);
        // After a crash the engine sample's volume reaches 0.0 within 100 ms, and the mission
        // track reaches 0 within a further 400 ms.
        await(() -> RecordingSoundPool.calls.contains("volume " + R.raw.engine_4 + " 0.0"));
        fade(400);
        awaitVolume(R.raw.mission_soundtrack_1, 0f);
        enter(GForceVR.STATE_FLYING);
        fade(1500);
        awaitVolume(R.raw.mission_soundtrack_1, 1.5f);

        // A new track name makes the next flight swap players: the old one is released, reaching
        // END, and the new one plays.
        engine.soundTrack = "mission_soundtrack_2.mp3";
        enter(GForceVR.STATE_MISSION_ENDED);
        enter(GForceVR.STATE_FLYING);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mission).getState());
        assertTrue(player(R.raw.mission_soundtrack_2).isPlaying());

        enter(GForceVR.STATE_GEAR);
        await(() -> pool.wasResourcePlayed(R.raw.gear));
    }

    @Test
    public void sampleLoadedBeforeItIsAddedStillPlays() throws Exception {
        // load now reports completion before it returns, so the load notice precedes the
        // activity's record of the sample.
        RecordingSoundPool.loadsAtOnce = true;
        fly(GForceVR.STATE_TAXI);

        enter(GForceVR.STATE_READY_TO_TAKE_OFF);

        await(() -> RecordingSoundPool.pool.wasResourcePlayed(R.raw.clear_to_take_off));
    }

    @Test
    public void engineSoundFollowsThrottleAndLevelOnEveryFourthEye() throws Exception {
        connectSeat();
        enter(GForceVR.STATE_SELECTED);
        enter(GForceVR.STATE_FLYING);
        // Discards the output so far, so only the next eight frames' lines are counted.
        seat();
        RecordingSoundPool.calls.clear();
        engine.throttle = 0.5f;
        engine.engineSoundLevel = 0.5f;
        int drawn = engine.framesDrawn;

        frames(8);

        assertEquals(drawn + 16, engine.framesDrawn);
        // Sent on every fourth eye, so 16 eye draws give four rate updates. With throttle 0.5 the
        // expected rate is 1.5 and each seat line is T 50, the throttle as a percentage.
        assertEquals(Collections.nCopies(4, "rate " + R.raw.engine_4 + " 1.5"),
                RecordingSoundPool.calls.stream().filter(call -> call.startsWith("rate")).toList());
        assertTrue(RecordingSoundPool.calls.contains("volume " + R.raw.engine_4 + " 0.5"));
        assertTrue(RecordingSoundPool.calls.contains("volume " + R.raw.engine_roaring_0 + " 0.25"));
        assertEquals("T 50\nT 50\nT 50\nT 50\n", seat());
    }

    @Test
    public void seatHearsThrottleGearAndScore() throws Exception {
        connectSeat();
        enter(GForceVR.STATE_SELECTED);
        enter(GForceVR.STATE_FLYING);
        RecordingSoundPool.pool.notifyResourceLoaded(R.raw.click_1, true);
        // T lines depend on frame timing, so they are stripped; what remains is the connect line
        // and the first gear report.
        assertEquals("C\nG 0\n", seat().replaceAll("T \\d+\n", ""));
        engine.throttle = -0.3f;
        enter(GForceVR.STATE_REFUELED);
        // A negative throttle reaches the seat as T 0.
        assertEquals("T 0\n", seat());
        enter(GForceVR.STATE_FLYING);

        // Gear is read and sent only when hydraulics change, and only when it changed.
        engine.gear = 1;
        frames(2);
        // Gear changed with no hydraulics change, so nothing beyond T lines is sent.
        assertEquals("", seat().replaceAll("T \\d+\n", ""));
        engine.hydraulics = GForceVR.HYDRAULICS_SHORT;
        frames(2);
        assertTrue(player(R.raw.hydraulics_short).isPlaying());
        engine.hydraulics = GForceVR.HYDRAULICS_LONG;
        // Short, long, then idle are three hydraulics changes. The first sends G 1, the second
        // nothing since gear is still 1, and the third G 0, followed by S for the score change.
        frames(2);
        engine.gear = 0;
        engine.hydraulics = GForceVR.HYDRAULICS_IDLE;
        engine.scoreChanged = true;
        frames(2);
        assertEquals("G 1\nG 0\nS\n", seat().replaceAll("T \\d+\n", ""));
        await(() -> RecordingSoundPool.pool.wasResourcePlayed(R.raw.click_1));
    }

    @Test
    public void pauseBeforeEngineLoadsKeepsLobby() {
        launch(true, "GFORCE_SEAT");
        // Width 0 means initEngine has not run yet.
        assertEquals(0, engine.width);

        // Pausing before the engine starts leaves the soundtrack playing and the activity open.
        controller.pause();

        assertTrue(player(R.raw.soundtrack2).isPlaying());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void pauseAfterEngineLoadsReleasesSoundsAndEngine() throws Exception {
        connectSeat();

        // Once the engine has started, pause is expected to release the players, the engine and
        // the seat socket, and to finish the activity.
        controller.pause();

        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player(R.raw.soundtrack2)).getState());
        assertTrue(engine.released);
        assertTrue(activity.isFinishing());
        assertFalse(socket().isConnected());

        // Relaunched after a flight, the next flight starts its soundtrack anew. As on a device,
        // the released player refuses a stop.
        fly(GForceVR.STATE_TAXI);
        fade(1500);
        awaitVolume(R.raw.mission_soundtrack_1, 1.5f);
        controller.pause();
        // EMULATE makes the shadow react to calls on the released player as a device would, which
        // the relaunch must cope with.
        shadowOf(player(R.raw.mission_soundtrack_1)).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        fly(GForceVR.STATE_TAXI);
        // The relaunch must create and start a fresh mission player rather than reuse the released
        // one.
        assertTrue(player(R.raw.mission_soundtrack_1).isPlaying());
    }

    @Test
    public void engineCallsIntoJava() throws Exception {
        fly(GForceVR.STATE_FLYING);

        // Unknown names yield an empty string or null; a resource name without its file extension
        // is not found either.
        assertEquals("", activity.getResourceContent("unknown.txt"));
        assertEquals("", activity.getResourceContent("ui_panel_main"));
        assertNull(activity.getBytesResourceContent("unknown.bin"));
        byte[] click = activity.getBytesResourceContent("click_1.wav");
        // WAV data begins with the RIFF marker, so the first four bytes show that the raw file
        // bytes came back.
        assertEquals("RIFF", new String(click, 0, 4));
        assertTrue(activity.getResourceContent("click_1.wav").startsWith("RIFF"));

        activity.playSound("control_tower.mp3");
        player(R.raw.control_tower).pause();
        // A second playSound of the same track does not resume the paused player.
        activity.playSound("control_tower.mp3");
        assertFalse(player(R.raw.control_tower).isPlaying());

        activity.setEngineThrottle(1.5f);
        activity.setEngineThrottle(-0.8f);
        List<String> calls = RecordingSoundPool.calls;
        // The expected rates, 2.0 for 1.5 and 0.5 for -0.8, fit one plus throttle held within 0.5
        // to 2, as does 1.5 for throttle 0.5 above.
        assertEquals("rate " + R.raw.engine_4 + " 0.5", calls.get(calls.size() - 1));
        assertEquals("rate " + R.raw.engine_4 + " 2.0", calls.get(calls.size() - 2));

        activity.showToastMessage("hello");
        // Idled so the toast is shown before its text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("hello", ShadowToast.getTextOfLatestToast());

        // Halfway from 0.3 to 0 is 0.15.
        assertEquals(0.15f, GForceVR.lerp(0.3f, 0f, 0.5f), 1e-6f);
    }
}
