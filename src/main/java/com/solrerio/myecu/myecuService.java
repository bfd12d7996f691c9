/*
 * Keeps one Bluetooth serial link at a time and reports each event to the caller's Handler.
 * connect starts a LinkThread, which opens the socket, opens the EcuData log, and sends the device
 * name and state 3. It then forwards each line as MESSAGE_READ and, when EcuData.processString
 * accepts it, as MESSAGE_UPDATE. mState and mLink are guarded by the service's monitor, and a link
 * thread touches them only after checking that it is still mLink, so a link replaced by connect,
 * start or stop ends silently.
 */
package com.solrerio.myecu;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.UUID;

/**
 * The Bluetooth serial link to the ECU. A thread of its own connects and then reads the link line
 * by line; everything is reported to myecu's Handler. States: 0 none, 1 ready, 2 connecting, 3
 * connected.
 */
public class myecuService {
	private static final String TAG = "myecuService";
	// Serial port profile
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final Handler mHandler;
	private int mState = 0;
	/**
	 * The current link or null; failed and run compare against it by identity to tell a stale
	 * thread from the current one.
	 */
	private LinkThread mLink;

	public myecuService(Context context, Handler handler) {
		mHandler = handler;
	}

	private synchronized void setState(int state) {
		Log.d(TAG, "setState " + mState + " -> " + state);
		mState = state;
		mHandler.obtainMessage(myecu.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	public synchronized int getState() {
		return mState;
	}

	/** Drops any link and waits, ready for the next connect. */
	public synchronized void start() {
		cancelLink();
		setState(1);
	}

	public synchronized void connect(BluetoothDevice device) {
		cancelLink();
		mLink = new LinkThread(device);
		// State 2 is posted before the thread starts, and the thread's own state changes need this
		// monitor, so the Handler always sees 2 before 3 or a failure.
		setState(2);
		mLink.start();
	}

	/** Writes only while connected; the bytes come back to myecu as MESSAGE_WRITE. */
	public void write(byte[] out) {
		LinkThread link;
		synchronized (this) {
			if (mState != 3)
				return;
			link = mLink;
		}
		link.write(out);
	}

	public synchronized void stop() {
		cancelLink();
		setState(0);
	}

	/**
	 * Callers hold the monitor. Closing the socket makes a blocking connect or readLine throw, and
	 * failed then finds mLink changed and returns without a toast.
	 */
	private void cancelLink() {
		if (mLink != null) {
			mLink.cancel();
			mLink = null;
		}
	}

	/** Sends myecu a message that carries one string in its bundle. */
	private void sendString(int what, String key, String value) {
		Message msg = mHandler.obtainMessage(what);
		Bundle bundle = new Bundle();
		bundle.putString(key, value);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	/** Reports a failure of the current link and leaves the service ready for the next connect. */
	private synchronized void failed(LinkThread link, String text) {
		if (mLink != link)
			return;
		mLink = null;
		link.cancel();
		sendString(myecu.MESSAGE_TOAST, myecu.TOAST, text);
		setState(1);
	}

	private class LinkThread extends Thread {
		private final BluetoothDevice mDevice;
		private volatile BluetoothSocket mSocket;
		private OutputStream mOut;

		LinkThread(BluetoothDevice device) {
			mDevice = device;
		}

		public void run() {
			BufferedReader in;
			try {
				mSocket = mDevice.createRfcommSocketToServiceRecord(SPP_UUID);
				mSocket.connect();
				in = new BufferedReader(new InputStreamReader(mSocket.getInputStream()));
				mOut = mSocket.getOutputStream();
			} catch (IOException e) {
				Log.e(TAG, "connect failed", e);
				failed(this, "Unable to connect device");
				return;
			}
			// Catches a link cancelled or replaced during the blocking connect, for instance
			// before mSocket was set, when close had nothing to close; such a link is dropped
			// here.
			synchronized (myecuService.this) {
				if (mLink != this) {
					cancel();
					return;
				}
				EcuData.openLog();
				sendString(myecu.MESSAGE_DEVICE_NAME, myecu.DEVICE_NAME, mDevice.getName());
				setState(3);
			}
			try {
				String line;
				while ((line = in.readLine()) != null) {
					EcuData.writeToLog(line + "\n");
					mHandler.obtainMessage(myecu.MESSAGE_READ, line).sendToTarget();
					if (EcuData.processString(line))
						mHandler.obtainMessage(myecu.MESSAGE_UPDATE).sendToTarget();
				}
			} catch (IOException e) {
				Log.e(TAG, "read failed", e);
			}
			// Reached both at end of stream, when readLine gives null, and on a read error.
			failed(this, "Device connection was lost");
		}

		void write(byte[] out) {
			try {
				mOut.write(out);
				mOut.flush();
				mHandler.obtainMessage(myecu.MESSAGE_WRITE, out).sendToTarget();
			} catch (IOException e) {
				Log.e(TAG, "write failed", e);
			}
		}

		void cancel() {
			try {
				if (mSocket != null)
					mSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "close failed", e);
			}
		}
	}
}
