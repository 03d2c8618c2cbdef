/*
 * Ordered-broadcast receiver for headset plug and media button intents. It reports plug changes to
 * AudioManage and stops media button presses from reaching other receivers. Using one static
 * instance means register and unregister always refer to the same object. Calling unregister
 * without an earlier register makes Android throw IllegalArgumentException.
 */
package com.gartavik.audiostream;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

public class StreamMediaDisabler extends BroadcastReceiver {
	private static final String TAG = "StreamMediaDisabler";
	private static final BroadcastReceiver INSTANCE = new StreamMediaDisabler(); 

    public static void register(Context context) {
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
        // The highest usual priority makes this receiver run before most other media button
        // receivers, so it can abort the broadcast first.
        intentFilter.setPriority(1000);
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        context.registerReceiver(INSTANCE, intentFilter);
    }

    public static void unregister(Context context) {
        context.unregisterReceiver(INSTANCE);
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
    	Log.i(TAG,intent.getAction());     
        if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
        	if (intent.hasExtra("state")) {
        		Log.d(TAG, "state " + intent.getIntExtra("state", -1));
        	}
        	if (intent.hasExtra("name")) {
        		Log.d(TAG, "name " + intent.getStringExtra("name"));
        	}
        	if (intent.hasExtra("microphone")) {
        		Log.d(TAG, "microphone " + intent.getIntExtra("microphone", -1));
        		intent.getIntExtra("microphone", -1);
        	}
        	// Extras that are missing default to -1, which counts as unplugged.
        	int state		= intent.getIntExtra("state", -1);
			String name 	= intent.getStringExtra("name");
			int microphone 	= intent.getIntExtra("microphone", -1);        	
		    // only a plugged headset with a microphone counts as the device
		    if (state == 1 && microphone == 1) {
		    	// This starts AudioManage's handler notification. Because a handler must already
		    	// be set there, registration should come after setMainHandler.
		    	AudioManage.isDevices(true);
		    } else {
		    	AudioManage.isDevices(false);
		    }    		
			String logtext = String.format("st=%d, nm=%s, mic=%d", state, name, microphone);
        } else if(intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
			Log.d(TAG, "Disable ACTION MEDIA BUTTON!!!");
			// Only works on ordered broadcasts; it stops receivers with a lower priority from
			// getting the button press.
			abortBroadcast();            
        }
        
    }

 
}
