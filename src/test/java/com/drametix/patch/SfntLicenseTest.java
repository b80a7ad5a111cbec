/*
 * Runs the SfntLicense activity under Robolectric, with the locking type passed in the system
 * property androide_ldr.lockingtype, and checks what it does next. Depending on the case, that is
 * the storage permission request, the USB permission receiver, ldk_rus started for a result, or an
 * error dialog whose text comes from Product. SfntLicense keeps its vendor code, feature id and
 * rusStarted flag in static fields, so setUp resets them before every test. The helpers start the
 * activity, attach a USB key, and deliver the USB permission answer as a broadcast. Every refused
 * login in these tests yields error code 7.
 */
package com.drametix.patch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.ldk_rus.ldk_rus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts SfntLicense as an app does, with the native runtime stand-in, which refuses every login.
 */
@RunWith(RobolectricTestRunner.class)
public class SfntLicenseTest
{
	/**
	 * Same action string that HaspUsbHandler.getPermission puts in its PendingIntent, so
	 * receiverRegistered finds the receiver that waits for the answer.
	 */
	private static final String ACTION_USB_PERMISSION = "com.Aladdin.Hasp.USB_PERMISSION";
	private Application app;

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		SfntLicense.m_VendorCode = "vendor";
		SfntLicense.m_FeatureId = 1;
		// Set by reflection because the test cannot reach the field directly; being static, it
		// would otherwise carry from one test into the next.
		ReflectionHelpers.setStaticField(SfntLicense.class, "rusStarted", false);
		// Cleared so a locking type set by start in one test never reaches the next.
		System.clearProperty("androide_ldr.lockingtype");
	}

	private SfntLicense start(int lockingType, boolean granted)
	{
		System.setProperty("androide_ldr.lockingtype", String.valueOf(lockingType));
		// Without this grant, an app targeting API 23 or later must ask for storage first, which
		// storagePermissionGatesTheCheck relies on.
		if (granted)
			shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Only create() runs, so everything asserted right after start happened inside onCreate.
		return Robolectric.buildActivity(SfntLicense.class, new Intent()).create().get();
	}

	private void assertDialog(int code)
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertEquals(Product.GetErrorMessageTitle(), shadowOf(dialog).getTitle());
		// Compares against Product's own strings, so the test holds whatever the wording is.
		assertEquals(Product.GetErrorMessage(code), shadowOf(dialog).getMessage());
	}

	private void assertRusStarted(SfntLicense activity, boolean newSL)
	{
		// Consumes the next started activity, so two calls in one test check two separate starts.
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(ldk_rus.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(1, started.requestCode);
		assertEquals("", started.intent.getStringExtra("vc"));
		// The default is the opposite of the expected value, so a missing extra fails whichever
		// value is expected.
		assertEquals(newSL, started.intent.getBooleanExtra("newSL", !newSL));
	}

	private boolean receiverRegistered()
	{
		return shadowOf(app).hasReceiverForIntent(new Intent(ACTION_USB_PERMISSION));
	}

	private UsbDevice attachKey()
	{
		// Vendor id 0x0529 equals HaspUsbHandler's VENDOR_ID, so getPermission picks this device
		// up.
		UsbDevice key = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0529, 1, 0, 0, 0, "", "",
				"1", new UsbConfiguration[0], "", false, false, false, false, false)
				.build(new IUsbSerialReader.Default());
		// Added without permission, so hasPermission is false and getPermission asks for it and
		// returns 1.
		shadowOf((UsbManager) app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(key, false);
		return key;
	}

	private void sendUsbPermission(boolean granted, UsbDevice device)
	{
		app.sendBroadcast(new Intent(ACTION_USB_PERMISSION)
				.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted)
				.putExtra(UsbManager.EXTRA_DEVICE, device));
		// Runs the main looper so the receiver has handled the broadcast before the caller
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void storagePermissionGatesTheCheck()
	{
		SfntLicense activity = start(2, false);
		String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
		// Drains anything started in onCreate, so the assertNull below sees only what the
		// permission results started.
		shadowOf(activity).getNextStartedActivity();
		assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked);
		// A denial and an empty result array (as when the request is cancelled) must both leave
		// the check unstarted: no receiver, no dialog and no activity.
		activity.onRequestPermissionsResult(112, asked, new int[] {PackageManager.PERMISSION_DENIED});
		activity.onRequestPermissionsResult(112, asked, new int[0]);
		assertFalse(receiverRegistered());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// Only a grant goes on to register the USB receiver and start ldk_rus.
		activity.onRequestPermissionsResult(112, asked, new int[] {PackageManager.PERMISSION_GRANTED});
		assertTrue(receiverRegistered());
		assertRusStarted(activity, true);
	}

	@Test
	public void oldTargetGoesStraightOn()
	{
		// Below API 23 permissions are granted at install, so the activity skips the request and
		// starts ldk_rus at once.
		app.getApplicationInfo().targetSdkVersion = 22;
		SfntLicense activity = start(2, false);
		assertNull(shadowOf(activity).getLastRequestedPermission());
		assertRusStarted(activity, true);
	}

	@Test
	public void emptyVendorCodeShowsCorruptSupplement()
	{
		SfntLicense.m_VendorCode = "";
		SfntLicense activity = start(3, true);
		// The empty vendor code is caught before any USB receiver is registered, and the activity
		// records RESULT_FAILED.
		assertDialog(917505);
		assertEquals(SfntLicense.RESULT_FAILED, (int) ReflectionHelpers.getField(activity, "RETURN_STATUS"));
		assertFalse(receiverRegistered());
	}

	@Test
	public void refusedLoginByLockingType()
	{
		// Locking types 2 and 3 start ldk_rus without a dialog, while type 1 logs in at once and
		// is refused with 7.
		assertRusStarted(start(2, true), true);
		assertRusStarted(start(3, true), true);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		start(1, true);
		assertDialog(7);
	}

	@Test
	public void hardwareKeyWaitsForPermissionBroadcast()
	{
		UsbDevice key = attachKey();
		start(1, true);
		// With a key waiting for permission, type 1 holds the login until the answer arrives; a
		// grant and a denial both then lead to the refused login.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		sendUsbPermission(true, key);
		assertDialog(7);
		// Cleared so that the next assertDialog sees the dialog from the denial, not the earlier
		// one.
		ShadowAlertDialog.reset();
		sendUsbPermission(false, key);
		assertDialog(7);
	}

	@Test
	public void grantWithoutDeviceCountsAsDenied()
	{
		attachKey();
		SfntLicense activity = start(3, true);
		assertNull(shadowOf(activity).getNextStartedActivity());
		// A grant without a device is handled like a denial, after which type 3 goes on to start
		// ldk_rus.
		sendUsbPermission(true, null);
		assertRusStarted(activity, true);
	}

	@Test
	public void updateResultZeroChecksAgain()
	{
		SfntLicense activity = start(2, true);
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		// The ldk_rus class shown finishes in onCreate, so its result code is 0; returning that
		// result runs the login again, which gives 7.
		ldk_rus rus = Robolectric.buildActivity(ldk_rus.class, started.intent).setup().get();
		shadowOf(activity).receiveResult(started.intent, shadowOf(rus).getResultCode(), null);
		assertDialog(7);

		ShadowAlertDialog.reset();
		ReflectionHelpers.setStaticField(SfntLicense.class, "rusStarted", false);
		activity = start(3, true);
		started = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(started.intent, 0, null);
		assertDialog(7);
	}

	@Test
	public void otherUpdateResultFails()
	{
		SfntLicense activity = start(2, true);
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		// Any result other than 0, here 3, ends with RESULT_FAILED and no dialog.
		shadowOf(activity).receiveResult(started.intent, 3, null);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(SfntLicense.RESULT_FAILED, (int) ReflectionHelpers.getField(activity, "RETURN_STATUS"));
	}

	@Test
	public void errorDialogRetriesAndCloses()
	{
		SfntLicense activity = start(1, true);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Close", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());

		ShadowAlertDialog.reset();
		// BUTTON1 equals BUTTON_POSITIVE; pressing it makes the listener run the check again,
		// which gives a fresh dialog with error 7.
		new SfntDlgIntListener(activity).onClick(dialog, DialogInterface.BUTTON1);
		assertDialog(7);

		SecurityManager previous = System.getSecurityManager();
		// Close calls System.exit(0); this manager turns the exit into an exception that carries
		// the status. Its empty checkPermission lets the manager be replaced again afterwards.
		System.setSecurityManager(new SecurityManager()
		{
			@Override
			public void checkPermission(java.security.Permission perm)
			{
			}

			@Override
			public void checkExit(int status)
			{
				throw new SecurityException("exit " + status);
			}
		});
		try
		{
			dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
			// Idles in case the exit runs from a posted task rather than inside the click.
			shadowOf(Looper.getMainLooper()).idle();
			fail("Close did not exit");
		}
		catch (SecurityException e)
		{
			assertEquals("exit 0", e.getMessage());
		}
		finally
		{
			// Restored even on failure, so later tests do not run under the exit-blocking manager.
			System.setSecurityManager(previous);
		}
	}

	@Test
	public void productWrappersReportTheRuntimeStatus()
	{
		Product product = new Product();
		// GetInfo and Update return null and store 7 as the last error, while Decrypt and
		// InitLogin return 7 directly.
		assertNull(product.GetInfo("<haspscope/>", "<haspformat/>"));
		assertEquals(7, product.getLastError());
		assertNull(product.Update("<c2v/>"));
		assertEquals(7, product.getLastError());
		assertEquals(7, product.Decrypt("app.jar"));
		assertEquals(7, product.InitLogin());
		assertNotEquals(0, product.Initialize(null, 1));
		assertNotEquals(Product.GetErrorMessage(41), Product.GetErrorMessage(45));
	}
}
