/*
 * Feeds lines into the app through the paired device's shadow socket and reads what the app
 * writes. waitFor polls up to 500 times, 10 ms apart, idling the main looper each time, then
 * asserts the condition.
 */
package com.solrerio.myecu;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the ECU, a device that can't be had here: a device named ECU, paired on Robolectric's
 * Bluetooth adapter. It feeds lines into the app through the device's Robolectric socket and reads
 * what the app sends. Not part of the app.
 */
class Ecu {
    static final String ADDRESS = "00:11:22:33:44:55";
    final BluetoothDevice device;
    final BluetoothSocket socket;
    final BufferedReader sent;

    Ecu() throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("ECU");
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Set.of(device));
        // Robolectric hands every RFCOMM socket out as this one.
        socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        sent = new BufferedReader(new InputStreamReader(shadowOf(socket).getOutputStreamSink()));
    }

    void send(String line) throws IOException {
        shadowOf(socket).getInputStreamFeeder().write((line + "\n").getBytes());
    }

    interface Step {
        void after(int linesSent) throws Exception;
    }

    /** Sends the session file's lines one by one, calling afterEach after each. */
    void play(Path session, Step afterEach) throws Exception {
        int sent = 0;
        for (String line : Files.readAllLines(session)) {
            send(line);
            afterEach.after(++sent);
        }
    }

    /** Prints each line that the app has sent so far. */
    void printSent() throws IOException {
        while (sent.ready())
            System.out.println("ECU got: " + sent.readLine());
    }

    /** Lets the app's threads and its main looper run until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
