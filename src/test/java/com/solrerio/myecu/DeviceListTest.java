/*
 * Tests DeviceListActivity the way myecu opens it. The scan menu item of a running myecu starts
 * the list for a result, and the list is then built from that same intent. Rows are read straight
 * from each ListView's adapter, and results and broadcasts are delivered by hand on the main
 * looper.
 */
package com.solrerio.myecu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {
    private myecu app;
    private Intent request;

    private DeviceListActivity openList() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        app = Robolectric.buildActivity(myecu.class).setup().get();
        shadowOf(app).clickMenuItem(R.id.scan);
        request = shadowOf(app).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(DeviceListActivity.class, request).setup().get();
    }

    private static String row(Activity list, int id, int position) {
        ListAdapter adapter = ((ListView) list.findViewById(id)).getAdapter();
        // Gives null past the last row, so a test can assert that a row is absent.
        return position < adapter.getCount() ? (String) adapter.getItem(position) : null;
    }

    @Test
    public void tappingThePairedEcuSavesAndConnectsIt() throws Exception {
        // Constructed only for its effect: the device ECU is bonded before the list reads the
        // bonded devices.
        new Ecu();
        DeviceListActivity list = openList();
        ListView paired = list.findViewById(R.id.paired_devices);
        assertEquals("ECU\n" + Ecu.ADDRESS, row(list, R.id.paired_devices, 0));
        // The row view is passed because the click listener reads the address from that view's
        // text.
        paired.performItemClick(paired.getAdapter().getView(0, null, paired), 0, 0);
        ShadowActivity result = shadowOf(list);
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        // Hands the list's result to myecu, which saves the address in its preferences and
        // connects to it.
        shadowOf(app).receiveResult(request, result.getResultCode(), result.getResultIntent());
        assertEquals(Ecu.ADDRESS, app.getPreferences(Context.MODE_PRIVATE).getString("device_address", ""));
        Ecu.waitFor(() -> "connected to ECU".equals(String.valueOf(app.getActionBar().getSubtitle())));
    }

    @Test
    public void aScanListsFoundDevicesThatAreNotPaired() throws Exception {
        Ecu ecu = new Ecu();
        DeviceListActivity list = openList();
        list.findViewById(R.id.button_scan).performClick();
        assertEquals(list.getString(R.string.scanning), list.getTitle());
        assertEquals(View.VISIBLE, list.findViewById(R.id.title_new_devices).getVisibility());
        // The button really started discovery on the shadow adapter.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        BluetoothDevice found = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        shadowOf(found).setName("Other");
        // ECU is bonded and Other isn't, so only Other becomes a row.
        for (BluetoothDevice device : new BluetoothDevice[] {ecu.device, found})
            list.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        list.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // Runs the queued broadcasts so the receiver sees them before the checks.
        ShadowLooper.idleMainLooper();
        assertEquals("Other\n00:11:22:33:44:66", row(list, R.id.new_devices, 0));
        assertNull(row(list, R.id.new_devices, 1));
        assertEquals(list.getString(R.string.select_device), list.getTitle());
    }

    @Test
    public void withNothingPairedOrFoundItSaysSo() {
        // No Ecu here, so nothing is bonded and both lists show their placeholder rows.
        DeviceListActivity list = openList();
        assertEquals(list.getString(R.string.none_paired), row(list, R.id.paired_devices, 0));
        list.findViewById(R.id.button_scan).performClick();
        list.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        ShadowLooper.idleMainLooper();
        assertEquals(list.getString(R.string.none_found), row(list, R.id.new_devices, 0));
    }
}
