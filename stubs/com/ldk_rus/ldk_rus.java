/*
 * Stand-in for the licence update activity that SfntLicense starts by name: it installs nothing
 * and finishes at once, so its result code is 0.
 */
package com.ldk_rus;

import android.app.Activity;
import android.os.Bundle;

public class ldk_rus extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		finish();
	}
}
