/*
 * Runs the whole app for a few seconds under Robolectric and prints what happened instead of
 * asserting. The adapter is turned on with one paired seat, MediaPlayers are collected as they are
 * created, and the activity is launched from the launcher intent. The main looper is then advanced
 * in steps so frames, fades and the seat connection progress. Afterwards the seat socket's output
 * and each playing sound, with its looping flag and volume, are printed before the activity is
 * paused.
 */
package com.torvatra.GForceVR;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The start: Robolectric, as the host, launches GForceVR as the launcher does, with Bluetooth on
 * and one paired seat, lets the frames run for a few seconds, prints what the seat received and
 * which sounds are playing, then pauses the activity. Not part of the default test run; README.md
 * gives its command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice seat = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(seat).setName("GFORCE_SEAT");
        shadowOf(adapter).setBondedDevices(Collections.singleton(seat));
        // Empty media info lets the shadow create and prepare a player for any source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup carries the activity through to resumed, which starts the view's frame loop on the
        // main looper.
        ActivityController<GForceVR> controller = Robolectric.buildActivity(GForceVR.class, launch).setup();
        GForceVR activity = controller.get();
        System.out.println(activity.getClass().getSimpleName() + " created");

        // Thirty rounds of 100 ms looper time give about three seconds of frames at 16 ms each;
        // the short real sleep lets other threads, such as the seat connection and fades, run
        // between rounds.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }

        Field socket = Bluetooth.class.getDeclaredField("bluetoothSocket");
        socket.setAccessible(true);
        // The socket field is private, hence reflection; reading the sink consumes everything the
        // seat was sent.
        InputStream sink = shadowOf((BluetoothSocket) socket.get(activity.bluetooth)).getOutputStreamSink();
        // Newlines are printed as \n so the whole stream fits on one line.
        System.out.println("seat received: " + new String(sink.readNBytes(sink.available())).replace("\n", "\\n"));
        for (MediaPlayer player : players) {
            ShadowMediaPlayer shadow = shadowOf(player);
            if (player.isPlaying()) {
                // The source resource id is turned back into its entry name for the printout.
                System.out.println("playing: " + context.getResources().getResourceEntryName(shadow.getSourceResId())
                        + (player.isLooping() ? " (looping)" : "") + " at volume " + shadow.getLeftVolume());
            }
        }
        // Pausing after the engine has started releases the sounds, the engine and the seat link.
        controller.pause();
        System.out.println("paused");
    }
}
