/*
 * Runs myecu end to end under Robolectric against the Ecu test device. Each test enables the
 * shadow adapter and may first save the ECU's address so that myecu connects on startup. It then
 * feeds lines into the socket or presses buttons, and checks toasts, the subtitle, listed lines,
 * dash text, the log file and what reached the ECU. Ecu.waitFor polls while the link thread works,
 * and state() reads the service's state through the private mService field.
 */
package com.solrerio.myecu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    /**
     * Eight names with types, matched in order by the eight values of VALS, so the pair makes one
     * complete update; DashTest reuses both.
     */
    static final String VARS = "vars float engine_voltage int engine_rpm float engine_map float vehicle_speed"
            + " int measured_afr float engine_exhaust_temp float engine_temp int injection_cur_injector_bank end";
    static final String VALS = "vals 13.8 3000 95.5 42.0 147 1073.0 363.0 0 end";

    private Ecu ecu;
    private ActivityController<myecu> controller;
    private myecu app;

    private void start() throws Exception {
        // The Ecu comes before the activity so that the device is bonded and its socket exists
        // when myecu connects; the adapter is enabled so that myecu doesn't first ask for
        // Bluetooth, as MainScreenTest shows it does otherwise.
        ecu = new Ecu();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        controller = Robolectric.buildActivity(myecu.class).setup();
        app = controller.get();
    }

    private static void saveAddress() {
        // The preferences name myecu matches what myecu's getPreferences reads, since that uses
        // the activity's class name; commit writes synchronously, before the activity is built.
        RuntimeEnvironment.getApplication().getSharedPreferences("myecu", Context.MODE_PRIVATE)
                .edit().putString("device_address", Ecu.ADDRESS).commit();
    }

    private void connect() throws Exception {
        saveAddress();
        start();
        // String.valueOf turns a subtitle that is not yet set into the text null instead of
        // throwing.
        Ecu.waitFor(() -> "connected to ECU".equals(String.valueOf(app.getActionBar().getSubtitle())));
    }

    private int state() throws Exception {
        Field service = myecu.class.getDeclaredField("mService");
        service.setAccessible(true);
        return ((myecuService) service.get(app)).getState();
    }

    private List<String> lines() {
        ListAdapter adapter = ((ListView) app.findViewById(R.id.in)).getAdapter();
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            lines.add((String) adapter.getItem(i));
        return lines;
    }

    private String text(int id) {
        return ((TextView) app.findViewById(id)).getText().toString();
    }

    @Test
    public void savedAddressConnectsAndLinesAreListedDrawnAndLogged() throws Exception {
        connect();
        assertEquals("Connected to ECU", ShadowToast.getTextOfLatestToast());
        assertEquals("log.0000.txt", text(R.id.logfilenametext));
        ecu.send(VARS);
        ecu.send(VALS);
        Ecu.waitFor(() -> text(R.id.dash_rpm_text).equals("3000"));
        assertEquals(List.of(VARS, VALS), lines());
        File log = new File(Environment.getExternalStorageDirectory(), "myecu/log.0000.txt");
        assertEquals(VARS + "\n" + VALS + "\n", Files.readString(log.toPath()));
    }

    @Test
    public void commandsReachTheEcu() throws Exception {
        connect();
        EditText out = app.findViewById(R.id.edit_text_out);
        out.setText("get rpm");
        out.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        out.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        // Enter sent the command and cleared the field, so the send button below finds it empty
        // and sends nothing.
        assertEquals("", out.getText().toString());
        app.findViewById(R.id.button_send).performClick();
        app.findViewById(R.id.button_fuel).performClick();
        app.findViewById(R.id.button_crank).performClick();
        app.findViewById(R.id.button_engine_off).performClick();
        ecu.send(VARS);
        ecu.send(VALS);
        // Three echoed commands (get rpm, crank and engine off) plus VARS and VALS; the fuel press
        // made before any values arrived added nothing.
        Ecu.waitFor(() -> lines().size() == 5);
        app.findViewById(R.id.button_fuel).performClick();
        // Lets the echo of the last fuel command reach the list before the checks.
        ShadowLooper.idleMainLooper();
        for (String command : new String[] {"get rpm", "run engine_crank", "run engine_off", "run switch_fuel 1"}) {
            assertEquals(command, ecu.sent.readLine());
            assertTrue(lines().contains("Me:  " + command + "\n"));
        }
        // Nothing beyond the four commands reached the ECU.
        assertEquals(0, shadowOf(ecu.socket).getOutputStreamSink().available());
    }

    @Test
    public void sendingWhileNotConnectedShowsNotConnected() throws Exception {
        start();
        assertEquals(1, state());
        assertEquals(app.getString(R.string.title_not_connected), app.getActionBar().getSubtitle());
        app.findViewById(R.id.button_crank).performClick();
        assertEquals(app.getString(R.string.not_connected), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedConnectLeavesTheServiceReady() throws Exception {
        saveAddress();
        // The socket the app will be handed is closed beforehand, which makes its connect throw.
        new Ecu().socket.close();
        start();
        Ecu.waitFor(() -> "Unable to connect device".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, state());
    }

    @Test
    public void lostLinkLeavesTheServiceReady() throws Exception {
        connect();
        // Ending the input stream makes readLine return null, so the link thread reports the link
        // as lost.
        shadowOf(ecu.socket).getInputStreamFeeder().close();
        Ecu.waitFor(() -> "Device connection was lost".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, state());
        assertEquals(app.getString(R.string.title_not_connected), app.getActionBar().getSubtitle());
    }

    @Test
    public void onDestroyStopsTheServiceAndItsLink() throws Exception {
        connect();
        // Destroying myecu stops the service, giving state 0 and closing the socket.
        controller.pause().stop().destroy();
        assertEquals(0, state());
        assertFalse(ecu.socket.isConnected());
    }
}
