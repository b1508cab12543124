package de.fenvenex.webradio.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Receiver that attaches its call-state listener to the telephony service each time a broadcast
 * arrives.
 */
public class CallReceiver extends BroadcastReceiver {
	
	// TelephonyManager
	TelephonyManager telManager;
	
	// Context
	Context context;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// activate call listener
		this.context = context;
		telManager = (TelephonyManager) context.getSystemService(
				Context.TELEPHONY_SERVICE);
		// The one shared listener is registered again on every received broadcast, so registrations
		// don't pile up, and it reacts to no call state.
		telManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
	}
	
	private static final PhoneStateListener phoneListener = new PhoneStateListener() {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {

            // call state changes are currently ignored
            switch (state) {
	            default: 
	            	break;
            }
        }
    };
}
