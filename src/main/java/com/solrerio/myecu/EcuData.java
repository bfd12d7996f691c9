/*
 * Keeps the ECU's variable definitions and latest values in static state shared by every caller,
 * and writes text to a numbered log file. init must run before processString, since the lists and
 * map stay null until then. processString takes a "vars" line to set the paired name and type
 * lists. It then takes "vals" lines and matches their fields to those lists by position,
 * converting each through fromType. openLog picks the next free log number, and writeToLog appends
 * to that file.
 */
package com.solrerio.myecu;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class EcuData {
	public static ArrayList<String> varnames, vartypes;		// var definitions from ECU
	public static HashMap<String, Object> vals;				// dynamic data from ECU

	private static FileWriter logfilewriter;				// writer object for log file
	public static String logfilename;
	
	
	public static void openLog() {
		File logdirfile = new File(Environment.getExternalStorageDirectory().toString() + "/myecu");
		
	    logdirfile.mkdirs();
	    
	    if (!logdirfile.isDirectory())
	    	Log.e("myecu", "Can't open directory for logs");
	    
	    // scan existing log files
	    Integer maxn = -1;
	    String[] files = logdirfile.list();
	    if (files != null) {
	    	for (String f : files) {
	    		Log.d("myecu", "log dir file: " + f);
	    		// Only names that match the pattern count, and the number comes from dropping
	    		// every non-digit, so "log.0007.txt" gives 7.
	    		if (f.matches("^log.[0-9]+.txt$")) {
	    			Integer n = Integer.parseInt(f.replaceAll("[^0-9]", ""));
	    			Log.d("myecu", "log dir file matches, n is " + n.toString());
	    			if (n > maxn)
	    				maxn = n;
	    		}
	    	}
	    }
	    
	    // With no matching files maxn stays -1, so the first name is log.0000.txt; after
	    // log.0007.txt the next is log.0008.txt.
	    maxn = maxn + 1;
	    logfilename = "log." + String.format("%04d", maxn) + ".txt";
	    logfilewriter = null;
	    
	    try {
	    	File ff = new File(logdirfile.getPath() + "/" + logfilename);
	    	ff.createNewFile();
	    	logfilewriter = new FileWriter(ff);
		} catch (IOException e) {
			Log.e("myecu", "Log file open error: " + e.toString());
			// The writer stays null here, so writeToLog does nothing, and "NO LOG" is the name the
			// UI shows.
			logfilename = "NO LOG";
		}	    
	}

	
	public static void writeToLog(String text) {
		if (logfilewriter == null)
			return;
		
		try {
			logfilewriter.write(text);
			// Flushing after every write puts each piece of text in the file at once rather than
			// leaving it buffered.
			logfilewriter.flush();
		} catch (IOException e) {
			Log.e("myecu", "Log file write error: " + e.toString());
			logfilename = "NO LOG";
		}
	}	
	
	
	public static void init() {
		varnames = new ArrayList<String>();
		vartypes = new ArrayList<String>();
		vals = new HashMap<String, Object>();
		
		logfilename = "NO LOG";
	}

	/**
	 * Maps "float" to Float, any type containing "int" to Long, and "bool" to TRUE only when the
	 * value starts with "t". Other types stay String; a bad number throws NumberFormatException to
	 * the caller.
	 */
	public static Object fromType(String val, String type) {
		if (type.equals("float"))
			return Float.parseFloat(val);
		else if (type.contains("int"))
			return Long.parseLong(val);
		else if (type.equals("bool")) {
			if (val.startsWith("t"))
				return Boolean.TRUE;
			else
				return Boolean.FALSE;
		}
		else
			return val;
	
	}
	
	public static synchronized boolean processString(String line) {
		boolean retval = false;
		if (line.endsWith("end")) {
			if (line.startsWith("vars")) {
				// update vars list
				String[] parts = line.split(" ");
				varnames.clear();
				vartypes.clear();
				// For "vars float a int b end" the six parts give i=1 and i=3, so the pairs are
				// (float,a) and (int,b); the trailing "end" is skipped.
				for (int i = 1; i < parts.length - 1; i+=2) {
					String type = parts[i];
					String name = parts[i+1];
					varnames.add(name);
					vartypes.add(type);
				}
				retval = true;
			}
			else if (line.startsWith("vals")) {
				// update vals hash
				String[] parts = line.split(" ");
				vals.clear();
				// match length of varslist
				if (varnames.size() == parts.length - 2) {
					for (int i = 1; i < parts.length - 1; i++) {
						vals.put(varnames.get(i - 1), fromType(parts[i], vartypes.get(i - 1)));
					}
					retval = true;
				}
			}
		}
		
		return retval;
	}
	
}
