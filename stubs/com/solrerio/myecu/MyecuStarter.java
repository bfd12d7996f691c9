/*
 * Every step ends in show, which idles the main looper and prints what the ECU received. It then
 * prints the subtitle, the log name, label=value dash pairs, the fuel colour and the listed lines.
 * The session step waits until one new row is listed per line sent.
 */
package com.solrerio.myecu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Color;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import java.nio.file.Path;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starter, not part of the app nor of its tests: does the host's and the user's part, starts myecu
 * under Robolectric, connects it to the ECU stand-in, plays a session file (property ecu.session) and
 * presses the buttons, printing what the screen shows after each step.
 */
@RunWith(RobolectricTestRunner.class)
public class MyecuStarter {
    private static final int[] DASH = {R.id.textView2, R.id.dash_rpm_text, R.id.textView3, R.id.dash_map_text,
            R.id.textView4, R.id.dash_speed_text, R.id.textView5, R.id.dash_afr_text, R.id.textView6,
            R.id.dash_exhaust_text, R.id.textView7, R.id.dash_engtemp_text};
    private myecu app;
    private Ecu ecu;

    private String text(int id) {
        return ((TextView) app.findViewById(id)).getText().toString();
    }

    private ListAdapter lines() {
        return ((ListView) app.findViewById(R.id.in)).getAdapter();
    }

    private void show(String step) throws Exception {
        ShadowLooper.idleMainLooper();
        ecu.printSent();
        StringBuilder screen = new StringBuilder("== " + step + "\nsubtitle: " + app.getActionBar().getSubtitle()
                + "\nlog: " + text(R.id.logfilenametext) + "\ndash:");
        for (int i = 0; i < DASH.length; i += 2)
            screen.append(' ').append(text(DASH[i])).append('=').append(text(DASH[i + 1]));
        int fuel = ((TextView) app.findViewById(R.id.button_fuel)).getCurrentTextColor();
        screen.append("\nfuel colour: ").append(fuel == Color.YELLOW ? "yellow" : fuel == Color.GREEN ? "green"
                : String.format("#%08X", fuel));
        for (int i = 0; lines() != null && i < lines().getCount(); i++)
            screen.append("\n| ").append(String.valueOf(lines().getItem(i)).stripTrailing());
        System.out.println(screen);
    }

    private void press(int button, String step) throws Exception {
        app.findViewById(button).performClick();
        show(step);
    }

    @Test
    public void start() throws Exception {
        ecu = new Ecu();
        app = Robolectric.buildActivity(myecu.class).setup().get();
        show("myecu started");

        Intent enable = shadowOf(app).getNextStartedActivityForResult().intent;
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).receiveResult(enable, Activity.RESULT_OK, null);
        show("Bluetooth request answered OK");

        shadowOf(app).clickMenuItem(R.id.scan);
        Intent choose = shadowOf(app).getNextStartedActivityForResult().intent;
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, choose).setup().get();
        ListView paired = list.findViewById(R.id.paired_devices);
        paired.performItemClick(paired.getAdapter().getView(0, null, paired), 0, 0);
        ShadowActivity chosen = shadowOf(list);
        shadowOf(app).receiveResult(choose, chosen.getResultCode(), chosen.getResultIntent());
        Ecu.waitFor(() -> app.getString(R.string.title_connected_to, "ECU").equals(app.getActionBar().getSubtitle()));
        show("ECU picked from the device list");

        Path session = Path.of(System.getProperty("ecu.session", "stubs/ecu-session.txt"));
        ecu.play(session, sent -> {
            Ecu.waitFor(() -> lines().getCount() == sent);
            show("ECU sent line " + sent);
        });

        press(R.id.button_crank, "Crank pressed");
        press(R.id.button_fuel, "Fuel pressed");
        press(R.id.button_engine_off, "Engine off pressed");
        ((TextView) app.findViewById(R.id.edit_text_out)).setText("get engine_rpm");
        press(R.id.button_send, "typed command sent");
    }
}
