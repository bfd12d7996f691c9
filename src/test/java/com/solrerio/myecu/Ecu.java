package com.solrerio.myecu;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Looper;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import org.robolectric.RuntimeEnvironment;

/** Test helper: a paired ECU on Robolectric's adapter, its socket, and waits for the app's threads. */
class Ecu {
    static final String ADDRESS = "00:11:22:33:44:55";
    final BluetoothDevice device;
    final BluetoothSocket socket;
    final BufferedReader sent;

    Ecu() throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("ECU");
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Set.of(device));
        // Robolectric hands every RFCOMM socket out as this one.
        socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        sent = new BufferedReader(new InputStreamReader(shadowOf(socket).getOutputStreamSink()));
    }

    static void saveAddress() {
        RuntimeEnvironment.getApplication().getSharedPreferences("myecu", Context.MODE_PRIVATE)
                .edit().putString("device_address", ADDRESS).commit();
    }

    void send(String line) throws IOException {
        shadowOf(socket).getInputStreamFeeder().write((line + "\n").getBytes());
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
