/*
 * Stand-in for the USB key handler of the licence runtime: it asks Android's UsbManager for
 * permission to an attached hardware key.
 */
package com.Aladdin;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public class HaspUsbHandler
{
	private static final int VENDOR_ID = 0x0529;
	private static final String ACTION_USB_PERMISSION = "com.Aladdin.Hasp.USB_PERMISSION";

	/**
	 * @return 0 when no key waits for permission; 1 when permission was asked for, and the answer
	 * comes as the ACTION_USB_PERMISSION broadcast
	 */
	public static int getPermission(Context context)
	{
		UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		for (UsbDevice device : manager.getDeviceList().values())
		{
			if (device.getVendorId() == VENDOR_ID && !manager.hasPermission(device))
			{
				PendingIntent intent = PendingIntent.getBroadcast(context, 0,
						new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_MUTABLE);
				manager.requestPermission(device, intent);
				return 1;
			}
		}
		return 0;
	}
}
