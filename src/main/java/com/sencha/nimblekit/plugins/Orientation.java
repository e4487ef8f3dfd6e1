/*
 * Streams orientation readings to the index.html page. watch reads a callback id from a JSON
 * parameter string into _callback and registers the shared instance through the legacy int-sensor
 * API, so readings arrive in onSensorChanged(int, float[]). Each reading is written as a
 * one-element JSON array of alpha, beta and gamma and handed to Ext.device.Communicator.invoke
 * through a javascript: URL. stop unregisters the same instance, and because the id is one field,
 * a later watch sends every reading to its new callback.
 */
package com.sencha.nimblekit.plugins;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.webkit.WebView;

import com.sencha.nimblekit.SNEngine;
import com.sencha.nimblekit.SNViewManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.json.JSONTokener;

public class Orientation extends SNW3CAction implements SensorListener {

    private static Orientation    _instance       = null;
    /**
     * Stays -1 until watch parses an id; a failed parse leaves the previous id in place.
     */
    private int                   _callback       = -1;
    private final SensorManager   _sensorManager;

    public static Orientation sharedInstance() {
        if (_instance == null)
            _instance = new Orientation();
        return _instance;
    }

    /**
     * SNEngine's root activity must exist when sharedInstance first runs, since the sensor service
     * is fetched from it here.
     */
    private Orientation() {
	_sensorManager = 
	    (SensorManager)SNEngine.instance().getRootActivity()
	    .getSystemService(Context.SENSOR_SERVICE);
    }
    
    /**
     * The listener is registered once the callback id is parsed. If parsing fails, nothing new is
     * registered.
     */
    public void watch(String parameters)
    {
	JSONObject paramsObject = null;
	try {
	    paramsObject =
		(JSONObject) new JSONTokener(parameters).nextValue();
	    _callback = Integer.parseInt(paramsObject.getString("callback"));
	    _sensorManager.registerListener(this,
					    SensorManager.SENSOR_ORIENTATION,
					    SensorManager.SENSOR_DELAY_NORMAL);
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * Stops the readings that watch started. SNActivity calls it when it is destroyed; the page's
     * next watch starts them again.
     */
    public void stop()
    {
	_sensorManager.unregisterListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, 
                                 Intent intent)
    {}

    public void onAccuracyChanged(Sensor sensor, int accuracy) 
    {
    }

    public void onSensorChanged(SensorEvent event) 
    {
	// This overload forwards only gyroscope events; any other sensor type is dropped without a
	// callback.
	if (event.sensor.getType() == 
	    Sensor.TYPE_GYROSCOPE) { 
	    float azimuth = event.values[0];
	    float pitch = event.values[1];
	    float roll = event.values[2];
	    
	    JSONStringer objects = new JSONStringer();
	    
	    try {
		objects.array().object()
		    .key("alpha").value(azimuth)
		    .key("beta").value(pitch)
		    .key("gamma").value(roll)
		    .endObject().endArray();
		String data = objects.toString();
		
		WebView view = 
		    SNViewManager.instance().getViewForPage("index.html");
		// The id goes in quotes and the data becomes the argument array, so callback 7 with
		// readings 90, -10 and 5 gives invoke('7', [an object with alpha 90, beta -10 and gamma
		// 5]).
		String url = "javascript:Ext.device.Communicator" +
		    ".invoke('" + _callback + "', " + data + ");";
		view.loadUrl(url);
            } catch (JSONException e) {
		e.printStackTrace();
            }
	}
    }

    /* SensorListener */
    public void onSensorChanged(int sensor, float[] values) 
    {
	// Indexes 0 to 2 are read as azimuth, pitch and roll, so the array must hold at least three
	// values.
	float azimuth = values[0];
	float pitch = values[1];
	float roll = values[2];
	
	JSONStringer objects = new JSONStringer();
	
	try {
	    objects.array().object()
		.key("alpha").value(azimuth)
		.key("beta").value(pitch)
		.key("gamma").value(roll)
		.endObject().endArray();
	    String data = objects.toString();
	    
	    WebView view = 
		SNViewManager.instance().getViewForPage("index.html");
	    String url = "javascript:Ext.device.Communicator" +
		".invoke('" + _callback + "', " + data + ");";
	    view.loadUrl(url);
        } catch (JSONException e) {
	    e.printStackTrace();
        }
    }

    /* SensorListener */
    public void onAccuracyChanged(int sensor, int accuracy) 
    {
    }
}
