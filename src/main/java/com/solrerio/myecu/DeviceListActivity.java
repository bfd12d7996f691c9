/*
 * Lets the user choose a Bluetooth device and returns its address as the activity result. onCreate
 * fills one list with the adapter's bonded devices and wires a second list to a broadcast
 * receiver, which the scan button feeds by starting discovery. Both lists share one click
 * listener: it cancels discovery, takes the address from the end of the tapped row and finishes
 * with RESULT_OK. The receiver is registered in onCreate and unregistered in onDestroy, so it
 * lives as long as the activity.
 */
package com.solrerio.myecu;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Lists the paired devices and, after a scan, the devices found nearby. A tap on a device returns
 * its address to myecu in EXTRA_DEVICE_ADDRESS.
 */
public class DeviceListActivity extends Activity {
	public static final String EXTRA_DEVICE_ADDRESS = "device_address";

	private BluetoothAdapter mBtAdapter;
	private ArrayAdapter<String> mNewDevicesArrayAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);
		// Set first so that leaving by Back, or tapping a row without an address, hands the caller
		// RESULT_CANCELED with no data; only the click listener replaces it.
		setResult(Activity.RESULT_CANCELED);

		findViewById(R.id.button_scan).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doDiscovery();
			}
		});

		// Rows of both lists are the name, a newline, then the address, shown with
		// R.layout.device_name; the click listener casts each row view to TextView, so that layout
		// must be a single TextView.
		ArrayAdapter<String> pairedDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
		mNewDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
		ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
		pairedListView.setAdapter(pairedDevicesArrayAdapter);
		pairedListView.setOnItemClickListener(mDeviceClickListener);
		ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
		newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
		newDevicesListView.setOnItemClickListener(mDeviceClickListener);

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(mReceiver, filter);

		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		for (BluetoothDevice device : mBtAdapter.getBondedDevices())
			pairedDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
		if (pairedDevicesArrayAdapter.isEmpty())
			pairedDevicesArrayAdapter.add(getString(R.string.none_paired));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mBtAdapter.cancelDiscovery();
		unregisterReceiver(mReceiver);
	}

	private void doDiscovery() {
		setTitle(R.string.scanning);
		findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);
		if (mBtAdapter.isDiscovering())
			mBtAdapter.cancelDiscovery();
		mBtAdapter.startDiscovery();
	}

	private final AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			mBtAdapter.cancelDiscovery();
			// A device row ends with its address; the "none" rows hold none.
			String info = ((TextView) v).getText().toString();
			// For the row ECU, newline, 00:11:22:33:44:55 this yields 00:11:22:33:44:55; a
			// placeholder row has no newline, so lastIndexOf gives -1, the whole text is taken,
			// and checkBluetoothAddress rejects it.
			String address = info.substring(info.lastIndexOf('\n') + 1);
			// Returning leaves the list open and the result still CANCELED.
			if (!BluetoothAdapter.checkBluetoothAddress(address))
				return;
			Intent intent = new Intent();
			intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	};

	// Adds each found device that isn't paired, and ends the scan's title when discovery finishes.
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Bonded devices are already in the paired list, so they are skipped here; a scan
				// that finds the paired ECU adds no row for it.
				if (device.getBondState() != BluetoothDevice.BOND_BONDED)
					mNewDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				setTitle(R.string.select_device);
				if (mNewDevicesArrayAdapter.isEmpty())
					mNewDevicesArrayAdapter.add(getString(R.string.none_found));
			}
		}
	};
}
