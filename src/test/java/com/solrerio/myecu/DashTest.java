/*
 * Checks how dash shows EcuData's values. update feeds a vars line and a vals line into the shared
 * static EcuData, then has dash redraw from it onto the views of a running myecu.
 */
package com.solrerio.myecu;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Color;
import android.widget.ProgressBar;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DashTest {
    private Activity app;
    private dash dash;

    @Before
    public void showTheDash() {
        app = Robolectric.buildActivity(myecu.class).setup().get();
        dash = new dash(app);
    }

    private void update(String vars, String vals) {
        EcuData.processString(vars);
        EcuData.processString(vals);
        dash.update();
    }

    private String shown(int text, int bar) {
        return ((TextView) app.findViewById(text)).getText() + " " + ((ProgressBar) app.findViewById(bar)).getProgress();
    }

    private int fuelColour() {
        return ((TextView) app.findViewById(R.id.button_fuel)).getCurrentTextColor();
    }

    @Test
    public void valuesReachTextsBarsAndTheFuelButton() {
        update(ConnectionTest.VARS, ConnectionTest.VALS);
        assertEquals("3000 3000", shown(R.id.dash_rpm_text, R.id.dash_rpm));
        assertEquals("95 95", shown(R.id.dash_map_text, R.id.dash_map));
        assertEquals("42 42", shown(R.id.dash_speed_text, R.id.dash_speed));
        // Not every bar follows its text: measured_afr 147 shows as 147, but its bar sits at 74.
        assertEquals("147 74", shown(R.id.dash_afr_text, R.id.dash_afr));
        // Both temperatures are shown 273 below the value sent: 1073.0 gives 800 and 363.0 gives
        // 90.
        assertEquals("800 800", shown(R.id.dash_exhaust_text, R.id.dash_exhaust));
        assertEquals("90 90", shown(R.id.dash_engtemp_text, R.id.dash_engtemp));
        // injection_cur_injector_bank 0 gives a yellow fuel button and 1 a green one.
        assertEquals(Color.YELLOW, fuelColour());
        update(ConnectionTest.VARS, ConnectionTest.VALS.replace(" 0 end", " 1 end"));
        assertEquals(Color.GREEN, fuelColour());
    }

    @Test
    public void nothingChangesWithoutEngineVoltageOrWithAValueMissing() {
        int colour = fuelColour();
        update(ConnectionTest.VARS.replace("engine_voltage", "battery"), ConnectionTest.VALS);
        // Complete lines, but without the map, speed, afr and temperature names; the dash stays
        // blank, with empty text and the bar at 0.
        update("vars float engine_voltage int engine_rpm int injection_cur_injector_bank end", "vals 13.8 3000 1 end");
        assertEquals(" 0", shown(R.id.dash_rpm_text, R.id.dash_rpm));
        assertEquals(colour, fuelColour());
    }
}
