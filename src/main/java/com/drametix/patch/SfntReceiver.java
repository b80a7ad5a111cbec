/*
 * Broadcast receiver that passes every broadcast it gets, without checking the action, to the
 * onReceive method of the SfntLicense activity it was built with.
 */
package com.drametix.patch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SfntReceiver extends BroadcastReceiver {
	
	private static final String TAG = "SfntReceiver";
	private SfntLicense m_sfntLicense;
    
	public SfntReceiver(SfntLicense sfntLicense){
		m_sfntLicense = sfntLicense;
	}
	
    @Override
    public void onReceive(Context context, Intent intent)
    {		
    	m_sfntLicense.onReceive(context, intent);
    }


}
