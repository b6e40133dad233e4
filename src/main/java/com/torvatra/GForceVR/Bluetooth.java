/*
 * Connects to a paired Bluetooth device over an RFCOMM serial link and exchanges
 * newline-terminated text lines with it. The static scan returns the bonded devices to choose
 * from, and the chosen one is passed to the constructor. connect creates the socket and hands the
 * blocking connect to a ConnectionService thread. On success, that thread opens the reader and
 * writer and runs the caller's callback. send, receive and cancel rely on the socket and streams
 * that connect sets, so they belong after that callback has run.
 */
package com.torvatra.GForceVR;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;

public class Bluetooth {

    private BufferedReader reader;
    private OutputStream writer;
    BluetoothDevice bluetoothDevice;
    /**
     * The standard Serial Port Profile service UUID; the remote device must advertise it for the
     * socket to find its RFCOMM channel.
     */
    private UUID UUID_SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private BluetoothSocket bluetoothSocket;

    public Bluetooth(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
    }

    public static ArrayList<BluetoothDevice> scan() {
        Set<BluetoothDevice> bondedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
        return new ArrayList<>(bondedDevices);
    }

    public void connect(final Runnable callback) {
        try {
            bluetoothSocket = bluetoothDevice.createInsecureRfcommSocketToServiceRecord(UUID_SPP);
        } catch (IOException e) {
            Log.d("error",e.toString());
            // With no socket there is nothing to connect, and the callback never runs.
            return;
        }
        ConnectionService connectionService = new ConnectionService();
        // This Runnable runs on the connection thread only after the socket has connected, so the
        // caller's callback also runs on that thread and not on the thread that called connect.
        connectionService.start(new Runnable() {
            @Override
            public void run() {
                try {

                    InputStream is = bluetoothSocket.getInputStream();
                    InputStreamReader isr = new InputStreamReader(is);
                    reader = new BufferedReader(isr);

                    writer = bluetoothSocket.getOutputStream();

                    if (callback != null){
                        callback.run();
                    }

                } catch (Exception e) {
                    Log.d("error", e.toString());
                }
            }
        });
    }

    public void send(String string) {
        // Each message is framed as one line so the other side can split on newlines, e.g.
        // send("T5") writes the bytes of "T5\n".
        string = string + "\n";

        try {
            writer.write(string.getBytes());
        } catch (IOException e) {
            Log.d("error", e.toString());
        }
    }

    BlockingQueue<String> receiveQ;
    ReceiverService receiveService = null;

    private class ReceiverService extends Thread{

        @Override
        public void run(){
            // Keeps reading after an error instead of ending the thread
            for (;;){
                try{
                    String value;
                    for (;;){
                        // At end of stream readLine returns null, which BlockingQueue.put rejects
                        // by throwing, and the catch below handles it.
                        value = reader.readLine();

                        receiveQ.put(value);
                        Log.d("message", value);
                    }
                }catch(Exception e){
                    Log.d("error", e.toString());
                }
            }
        }

    }

    /**
     * Blocks the calling thread until a whole line arrives, returning the empty string if the read
     * throws.
     */
    public String receive() {
        String string = "";
        try {
            string = reader.readLine();
        } catch (Exception e) {
            Log.d("error", e.toString());
        }
        return string;
    }

    public void cancel() {
        try {
            // Closing the socket also makes any read blocked on its stream fail with an exception.
            bluetoothSocket.close();
        } catch (Exception e) {
            Log.d("error", e.toString());
        }
    }

    private class ConnectionService extends Thread {

        private Runnable connectionCallback = null;

        /**
         * The callback is stored before super.start() so that run() on the new thread sees it.
         */
        public void start(Runnable callback){
            connectionCallback = callback;
            super.start();
        }
        @Override
        public void run() {
            // Discovery is cancelled first because an active device scan slows down connection
            // attempts.
            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();

            try {

                bluetoothSocket.connect();
                if (connectionCallback != null) {
                    connectionCallback.run();
                }
            }
            catch (Exception connectException) {
                try {
                    // After a failed connect the socket is closed and the callback never runs, so
                    // reader and writer stay unset.
                    bluetoothSocket.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
