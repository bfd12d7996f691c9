/*
 * Checks myecu's startup around Bluetooth. With no adapter it toasts and finishes; with a disabled
 * adapter it asks with ACTION_REQUEST_ENABLE and leaves if refused. Only once Bluetooth is allowed
 * does it build the main screen.
 */
package com.solrerio.myecu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Test
    public void withoutAdapterItLeaves() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // Only create runs; the toast and the finish already happen in it.
        myecu a = Robolectric.buildActivity(myecu.class).create().get();
        assertEquals("Bluetooth is not available", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    @Test
    public void bluetoothRefusedLeaves() {
        // Robolectric's adapter starts disabled, so setup alone leads myecu to ask for Bluetooth.
        myecu a = Robolectric.buildActivity(myecu.class).setup().get();
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        shadowOf(a).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals(a.getString(R.string.bt_not_enabled_leaving), ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    @Test
    public void bluetoothAllowedBuildsTheScreen() {
        myecu a = Robolectric.buildActivity(myecu.class).setup().get();
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, null);
        assertFalse(a.isFinishing());
        assertNotNull(((ListView) a.findViewById(R.id.in)).getAdapter());
        // Each of these views must exist once the request is granted.
        for (int id : new int[] {R.id.dash_rpm, R.id.dash_engtemp_text, R.id.textView7, R.id.in,
                R.id.button_crank, R.id.button_engine_off, R.id.button_fuel, R.id.logfilenametext,
                R.id.edit_text_out, R.id.button_send})
            assertNotNull(a.findViewById(id));
    }
}
