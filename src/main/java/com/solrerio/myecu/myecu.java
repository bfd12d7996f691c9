package com.solrerio.myecu;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Main activity: sets up Bluetooth and the views, and routes the service's Handler messages to the
 * list, the toasts and the dash.
 */
public class myecu extends Activity {
    // Debugging
    private static final String TAG = "myecu";
    private static final boolean D = true;

    // Message types sent from the myecuService Handler
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
    public static final int MESSAGE_UPDATE = 6;

    // Key names received from the myecuService Handler
    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";

    // Intent request codes
    private static final int REQUEST_CONNECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;

    // Layout Views
    private ListView mConversationView;
    private EditText mOutEditText;
    private Button mSendButton, mCrankButton, mEngineOffButton, mFuelButton;
    private TextView mLogFileNameText;

    // Name of the connected device
    private String mConnectedDeviceName = null;
    // Array adapter for the conversation thread
    private ArrayAdapter<String> mConversationArrayAdapter;
    // String buffer for outgoing messages
    private StringBuffer mOutStringBuffer;
    // Local Bluetooth adapter
    private BluetoothAdapter mBluetoothAdapter = null;
    // Member object for the chat services
    private myecuService mService = null;
    
    private SharedPreferences mSettings = null;
    
    // dash 
    private dash mDash;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(D) Log.e(TAG, "+++ ON CREATE +++");

        // Must run before any view or the dash reads EcuData. It also resets the log name to "NO
        // LOG".
        EcuData.init();

        mSettings = getPreferences(MODE_PRIVATE);
        
        // Set up the window layout
        setContentView(R.layout.main);

        // Get local Bluetooth adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // If the adapter is null, then Bluetooth is not supported
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            finish();
            // Skips the rest of onCreate once the activity is finishing.
            return;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if(D) Log.e(TAG, "++ ON START ++");

        // If BT is not on, request that it be enabled.
        // setupChat() will then be called during onActivityResult
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // setupChat then runs from onActivityResult, and only if the user enables Bluetooth.
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        // Otherwise, setup the chat session
        } else {
            // The guard keeps a return to the foreground from building a second service.
            if (mService == null) setupChat();
        }
    }

    @Override
    public synchronized void onResume() {
        super.onResume();
        if(D) Log.e(TAG, "+ ON RESUME +");

        // State 0 is idle, so the service is restarted only when it has stopped.
        if (mService != null) {
        	// restart the service when it is idle
        	if (mService.getState() == 0)
        		mService.start();
        }
    }

    /**
     * Builds the views, listeners, dash and service, then connects at once to the device address
     * saved in preferences.
     */
    private void setupChat() {
        Log.d(TAG, "setupChat()");
        
        mConversationArrayAdapter = new ArrayAdapter<String>(this, R.layout.message);
        mConversationView = (ListView) findViewById(R.id.in);
        mConversationView.setAdapter(mConversationArrayAdapter);

        // Initialize the compose field with a listener for the return key
        mOutEditText = (EditText) findViewById(R.id.edit_text_out);
        mOutEditText.setOnEditorActionListener(mWriteListener);

        // Initialize the send button with a listener that for click events
        mSendButton = (Button) findViewById(R.id.button_send);
        mSendButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Send a message using content of the edit text widget
                TextView view = (TextView) findViewById(R.id.edit_text_out);
                String message = view.getText().toString();
                sendMessage(message);
            }
        });

        // Initialize the crank and engine_off buttons
        mCrankButton = (Button) findViewById(R.id.button_crank);
        mCrankButton.setOnClickListener(new OnClickListener() {
        	public void onClick(View view) {
        		sendMessage("run engine_crank");
        	}
        });
        mEngineOffButton = (Button) findViewById(R.id.button_engine_off);
        mEngineOffButton.setOnClickListener(new OnClickListener() {
        	public void onClick(View view) {
        		sendMessage("run engine_off");
        	}
        });
        mFuelButton = (Button) findViewById(R.id.button_fuel);
        mFuelButton.setOnClickListener(new OnClickListener() {
        	public void onClick(View view) {
        		try {
        			// The cast or unboxing throws while no value has arrived; the catch below
        			// drops the click. Sends 1 when the current value is 0, and 0 otherwise.
        			Long curfuel = (Long) EcuData.vals.get("injection_cur_injector_bank");
        			Integer newfuel = 0;
        			if (curfuel == 0)
        				newfuel = 1;
        			
        			sendMessage("run switch_fuel " + newfuel.toString());
        		} catch (Exception e) {
        			// no usable fuel value received yet
        		}
        	}
        });

        mLogFileNameText = (TextView) findViewById(R.id.logfilenametext);

        // Created before the service, so a MESSAGE_UPDATE never reaches a null mDash.
        mDash = new dash(this);
        
        // Initialize the myecuService to perform bluetooth connections
        mService = new myecuService(this, mHandler);

        // Initialize the buffer for outgoing messages
        mOutStringBuffer = new StringBuffer("");
        
        
        // connect if we have stored prefs
		String addr = mSettings.getString("device_address", "");
		// The "" default means no address is saved yet, and then no auto-connect happens.
		Log.d(TAG, "settings: '" + addr + "'");
		if (addr != "") {
	        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(addr);
	        mService.connect(device);
		}

    }

    @Override
    public synchronized void onPause() {
        super.onPause();
        if(D) Log.e(TAG, "- ON PAUSE -");
    }

    @Override
    public void onStop() {
        super.onStop();
        if(D) Log.e(TAG, "-- ON STOP --");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stop the Bluetooth chat services
        if (mService != null) mService.stop();
        if(D) Log.e(TAG, "--- ON DESTROY ---");
    }

    /**
     * Sends only in state 3 (connected); otherwise it just shows a toast. Empty messages are
     * dropped. Each command ends with a newline. The edit field is cleared even when a button sent
     * the command.
     */
    private void sendMessage(String message) {
        // Check that we're actually connected (state 3) before trying anything
        if (mService.getState() != 3) {
            Toast.makeText(this, R.string.not_connected, Toast.LENGTH_SHORT).show();
            return;
        }

        // Check that there's actually something to send
        if (message.length() > 0) {
            // Get the message bytes and tell the service to write
        	byte[] send = (message + "\n").getBytes();
            mService.write(send);

            // Reset out string buffer to zero and clear the edit text field
            mOutStringBuffer.setLength(0);
            mOutEditText.setText(mOutStringBuffer);
        }
    }
    

    private final void setStatus(int resId) {
    	getActionBar().setSubtitle(resId);
    }

    private final void setStatus(CharSequence subTitle) {
    	getActionBar().setSubtitle(subTitle);
    }

    
    // The action listener for the EditText widget, to listen for the return key
    private TextView.OnEditorActionListener mWriteListener =
        new TextView.OnEditorActionListener() {
        // Returning true consumes every editor action, including ones that send nothing.
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            // If the action is a key-up event on the return key, send the message
            if (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_UP) {
                String message = view.getText().toString();
                sendMessage(message);
            }
            if(D) Log.i(TAG, "END onEditorAction");
            return true;
        }
    };

    // The Handler that gets information back from the myecuService
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MESSAGE_STATE_CHANGE:
                if(D) Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
                switch (msg.arg1) {
                // On connect, the list is cleared and the current log file name is shown.
                case 3:
                    // connected
                    setStatus(getString(R.string.title_connected_to, mConnectedDeviceName));
                    mConversationArrayAdapter.clear();
            		mLogFileNameText.setText(EcuData.logfilename);
                    break;
                case 2:
                    // connecting
                    setStatus(R.string.title_connecting);
                    break;
                case 1:
                case 0:
                    // not connected
                    setStatus(R.string.title_not_connected);
                    break;
                }
                break;
            case MESSAGE_WRITE:
                byte[] writeBuf = (byte[]) msg.obj;
                // construct a string from the buffer
                String writeMessage = new String(writeBuf);
                mConversationArrayAdapter.add("Me:  " + writeMessage);
                break;
            case MESSAGE_READ:
            	// The service delivers read lines as String, not as bytes.
            	String readMessage = (String) msg.obj;
                mConversationArrayAdapter.add(readMessage);
                break;
            case MESSAGE_DEVICE_NAME:
                // save the connected device's name
                mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
                Toast.makeText(getApplicationContext(), "Connected to "
                               + mConnectedDeviceName, Toast.LENGTH_SHORT).show();
               
                break;
            case MESSAGE_TOAST:
                Toast.makeText(getApplicationContext(), msg.getData().getString(TOAST),
                               Toast.LENGTH_SHORT).show();
                break;
            case MESSAGE_UPDATE:
            	// The service sends this after new values arrive, and the dash redraws from
            	// EcuData.vals.
            	mDash.update();
            	break;
            }
        }
    };

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
        if(D) Log.d(TAG, "onActivityResult " + resultCode);
        switch (requestCode) {
        case REQUEST_CONNECT_DEVICE:
            // When DeviceListActivity returns with a device to connect
            if (resultCode == Activity.RESULT_OK) {
                // Get the device MAC address
                String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                

                // Saving the address lets setupChat reconnect to this device on the next start.
                SharedPreferences.Editor editor = mSettings.edit();
                editor.putString("device_address", address);
                editor.apply();
                
                Log.d(TAG, "stored address '" + address + "'");
                
                
                // Get the BLuetoothDevice object
                BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
                // Attempt to connect to the device
                mService.connect(device);
            }
            break;
        case REQUEST_ENABLE_BT:
            // When the request to enable Bluetooth returns
            if (resultCode == Activity.RESULT_OK) {
                // Bluetooth is now enabled, so set up a chat session
                setupChat();
            } else {
                // User did not enable Bluetooth or an error occured
                Log.d(TAG, "BT not enabled");
                // The app cannot run without Bluetooth, so it closes.
                Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.option_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent serverIntent = null;
        switch (item.getItemId()) {
        case R.id.scan:
            // Launch the DeviceListActivity to see devices and do scan
            serverIntent = new Intent(this, DeviceListActivity.class);
            startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
            return true;
        }
        return false;
    }
}
