/*
 * Binds the gauges and labels in the activity's layout, and on each update copies the latest
 * EcuData.vals into them. The constructor looks views up by id, so the layout must already be set.
 * Each cast must match what fromType produced: Float for "float" and Long for int types.
 */
package com.solrerio.myecu;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

public class dash {
	private ProgressBar mRPM;
	private TextView mRPMText;
	private ProgressBar mMAP;
	private TextView mMAPText;
	private ProgressBar mSpeed;
	private TextView mSpeedText;
	private ProgressBar mAFR;
	private TextView mAFRText;
	private ProgressBar mExhaust;
	private TextView mExhaustText;
	private ProgressBar mEngTemp;
	private TextView mEngTempText;
	private Button mFuelButton;
	
	
	public dash(Activity activity) {
        mRPM =(ProgressBar)activity.findViewById(R.id.dash_rpm);
        // Each max is in raw units of its value, so readings above it show as a full bar.
        mRPM.setMax(4500);
        mRPMText = (TextView) activity.findViewById(R.id.dash_rpm_text);     		        
        mMAP =(ProgressBar)activity.findViewById(R.id.dash_map);
        mMAP.setMax(200);
        mMAPText = (TextView) activity.findViewById(R.id.dash_map_text);     		        
        mSpeed =(ProgressBar)activity.findViewById(R.id.dash_speed);
        mSpeed.setMax(200);
        mSpeedText = (TextView) activity.findViewById(R.id.dash_speed_text);     		        
        mAFR =(ProgressBar)activity.findViewById(R.id.dash_afr);
        mAFR.setMax(127);
        mAFRText = (TextView) activity.findViewById(R.id.dash_afr_text);     		        
        mExhaust =(ProgressBar)activity.findViewById(R.id.dash_exhaust);
        mExhaust.setMax(1000);
        mExhaustText = (TextView) activity.findViewById(R.id.dash_exhaust_text);     		        
        mEngTemp =(ProgressBar)activity.findViewById(R.id.dash_engtemp);
        mEngTemp.setMax(100);
        mEngTempText = (TextView) activity.findViewById(R.id.dash_engtemp_text);     		        
        mFuelButton = (Button) activity.findViewById(R.id.button_fuel);
	}
	
	
	public void update() {
		// The presence of engine_voltage is taken to mean a vals line has been applied, since
		// processString empties the map on a mismatch.
		if (EcuData.vals.get("engine_voltage") != null) {
			// dynamic vals are populated
			try {
				Long rpm = (Long) EcuData.vals.get("engine_rpm");
				Integer map = ((Float) EcuData.vals.get("engine_map")).intValue();
				Integer speed = ((Float) EcuData.vals.get("vehicle_speed")).intValue();
				Long afr = (Long) EcuData.vals.get("measured_afr");
				// 273 is subtracted before display, so a raw 363.0 shows as 90.
				Integer exhaust = ((Float) EcuData.vals.get("engine_exhaust_temp")).intValue() - 273;
				Integer engtemp = ((Float) EcuData.vals.get("engine_temp")).intValue() - 273;
				Long fuel = (Long) EcuData.vals.get("injection_cur_injector_bank");
				// A zero bank turns the fuel button yellow and anything else turns it green; a
				// missing value throws on unboxing.
				if (fuel == 0)
					mFuelButton.setTextColor(Color.YELLOW);
				else
					mFuelButton.setTextColor(Color.GREEN);
				mRPM.setProgress(rpm.intValue());
				mRPMText.setText(rpm.toString());
				mMAP.setProgress(map.intValue());
				mMAPText.setText(map.toString());
				mSpeed.setProgress(speed.intValue());
				mSpeedText.setText(speed.toString());
				// The bar is offset by 73, so raw 73 to 200 fills the 0 to 127 range; raw 147
				// gives progress 74.
				mAFR.setProgress(afr.intValue() - 73);
				mAFRText.setText(afr.toString());
				mExhaust.setProgress(exhaust.intValue());
				mExhaustText.setText(exhaust.toString());
				mEngTemp.setProgress(engtemp.intValue());
				mEngTempText.setText(engtemp.toString());
			} catch (Exception e) {
				Log.e("myecu.warn", "Dash got exception: " + e.toString());
			}
		}
	}
	
}
