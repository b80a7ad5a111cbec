/*
 * Handles clicks in the license error dialog: the positive button reruns checkLicense on the given
 * SfntLicense, and the neutral button ends the process with exit code 0.
 */
package com.drametix.patch;

import android.content.DialogInterface;

public class SfntDlgIntListener implements DialogInterface.OnClickListener {
    
	private SfntLicense m_sfntLicense;
	
	public SfntDlgIntListener(SfntLicense sfntLicense){
		m_sfntLicense = sfntLicense;
	}
	
	public void onClick(DialogInterface dialog, int which) {  
		if (which == DialogInterface.BUTTON1){  //Try Again
			m_sfntLicense.checkLicense();
		}
	    else if (which == DialogInterface.BUTTON3){  //Exit
	        System.exit(0);
	    }
	}
}
