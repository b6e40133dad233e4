/*
 * Robolectric checks of the Bluetooth class, covering three cases. Scanning returns the adapter's
 * bonded devices in their bonded order. A connected link writes each sent message as a
 * newline-ended line and hands incoming lines back one per receive call until cancel closes the
 * socket. Connecting with the adapter off ends with no uncaught exception and no connect callback.
 * The link's socket is private, so reflection reaches it to read what was written and to feed what
 * is received.
 */
package com.torvatra.GForceVR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {

    /**
     * Creating any device through here turns the default adapter on. A case that needs Bluetooth
     * off must therefore disable it after this call, as the third case does.
     */
    private static BluetoothDevice device(String address) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        return device;
    }

    @Test
    public void scanListsPairedDevices() {
        List<BluetoothDevice> paired = Arrays.asList(device("00:11:22:33:44:01"), device("00:11:22:33:44:02"));
        // A LinkedHashSet keeps insertion order, so comparing against the list also checks that
        // scan preserves the bonded order.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new LinkedHashSet<>(paired));

        assertEquals(paired, Bluetooth.scan());
    }

    @Test
    public void connectedSeatSendsAndReceivesLinesUntilCancelled() throws Exception {
        Bluetooth bluetooth = new Bluetooth(device("00:11:22:33:44:01"));
        CompletableFuture<Void> connected = new CompletableFuture<>();
        // The callback may write at once, since the streams are set before it runs.
        bluetooth.connect(() -> {
            bluetooth.send("C");
            connected.complete(null);
        });
        // Blocks until the callback has run on the connecting thread; after five seconds get
        // throws TimeoutException and the case fails.
        connected.get(5, TimeUnit.SECONDS);
        // The field is private; reflection reaches it so the shadow socket's sink and feeder can
        // be used.
        Field field = Bluetooth.class.getDeclaredField("bluetoothSocket");
        field.setAccessible(true);
        BluetoothSocket socket = (BluetoothSocket) field.get(bluetooth);

        bluetooth.send("T 37");
        InputStream sent = shadowOf(socket).getOutputStreamSink();
        // The sink holds everything written so far, in order: the callback's line first, then this
        // one, each ended by a newline.
        assertEquals("C\nT 37\n", new String(sent.readNBytes(sent.available())));

        OutputStream received = shadowOf(socket).getInputStreamFeeder();
        // Two lines arrive in one write. Each receive must return exactly one of them, without its
        // newline, in arrival order.
        received.write("G 1\nS\n".getBytes());
        assertEquals("G 1", bluetooth.receive());
        assertEquals("S", bluetooth.receive());

        bluetooth.cancel();
        assertFalse(socket.isConnected());
    }

    @Test
    public void connectWithBluetoothOffFailsWithoutCrashing() throws Exception {
        BluetoothDevice seat = device("00:11:22:33:44:01");
        // Disabled after device(), which would otherwise turn it back on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // An exception escaping any background thread is collected here rather than going
        // unnoticed. The callback also adds an error, so a successful connect counts as a failure
        // too.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            new Bluetooth(seat).connect(() -> uncaught.add(new AssertionError("connected")));
            // Joins each thread whose class name ends in $ConnectionService, so the connection
            // attempt has finished before the list is checked.
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getClass().getName().endsWith("$ConnectionService")) {
                    thread.join();
                }
            }
        } finally {
            // Restored in finally so the process-wide handler is put back even if connect throws.
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        // An empty list means neither an uncaught exception nor a connect callback occurred.
        assertEquals(List.of(), uncaught);
    }
}
