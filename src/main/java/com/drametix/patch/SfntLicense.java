/*
 * Activity that checks the app's license and then returns a result to whoever started it.
 * onCreate, after an optional storage-permission request, runs initialize, which sets up the
 * native Product, reads the locking type and registers a USB-permission receiver, and then
 * checkLicense. Depending on the locking type, the check logs in directly, asks for USB access
 * through afterRequestPermission, or launches an external RUS activity whose result leads to
 * checkLicenseAgain. RETURN_STATUS collects the outcome, and startOriMain returns it with
 * setResult and finishes; failures show an error dialog whose Close button exits the process.
 */
package com.drametix.patch;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Aladdin.HaspUsbHandler;

public class SfntLicense extends Activity {

	private final String DEMO_MSG = "This application is protected using demo version of Sentinel LDK Envelope.";
	private Button closeBtn = null;
	private TextView tv = null;
	private LinearLayout layout = null;
	private final String TAG1 = "BTN_CONTINUE";
    
    /*************************************************************************
     * Error codes
     ************************************************************************/
	private static final int DALVIK_SUPPLEMENT_CORRUPT 		= 917505; 	// Supplementary component corrupt error code
	private static final int DALVIK_RUS_ACTIVITY_NOT_FOUND 		= 917506; 	// RUS Activity Class not found error code
    private static final int DALVIK_ERR_DOG_NOT_FOUND 			= 7;		// Dog Not Found error code
    private static final int DALVIK_ERR_FEATURE_EXPIRED 		= 41;		// Feature Expired error code
    private static final int DALVIK_ERR_FEATURE_NOT_FOUND 		= 31;		// Features was not found error code
    private static final int DALVIK_ERR_TIME 					= 45;		// Time Tampering error code
    
    /* Locking Type of the protected application */
	private static final int LOCKING_TYPE_HL_ONLY = 1; 	//App is locked using HL only
	private static final int LOCKING_TYPE_SL_ONLY = 2;	//App is locked using SL only
	private static final int LOCKING_TYPE_BOTH = 3; 		//App can use SL or HL
    
    private static final String RUS_CLASS_NAME = "com.ldk_rus.ldk_rus";		// RUS class name for external activity
    private static final String ACTION_USB_PERMISSION = "com.Aladdin.Hasp.USB_PERMISSION";
    private SfntReceiver m_Receiver = null;
    /**
     * Locking type read from the native library in initialize; checkLicense and
     * afterRequestPermission branch on it.
     */
    private int lockingtype = LOCKING_TYPE_BOTH;
    /**
     * Failed InitLogin status that checkLicense saves before falling back to USB.
     * afterRequestPermission uses it to pick the RUS install mode when the locking type is BOTH.
     */
    private int loginstatus = 0;
	
    
    /*************************************************************************
     * Wrapper around the LDK Envelope native library
     ************************************************************************/
	private Product product = null;

    
    /*************************************************************************
     * Is Sfnt RUS started?
     ************************************************************************/
	private static boolean rusStarted = false;
	
    /*************************************************************************
     * Vendor code and feature id passed to the native library
     ************************************************************************/
	public static String m_VendorCode = null;
	/**
	 * Static, so a caller sets it and m_VendorCode before this activity is created; initialize
	 * passes both to Product.Initialize.
	 */
	public static int m_FeatureId = 0;	

	/**
	 * These codes hide Activity.RESULT_OK inside this class, so RESULT_OK here is 0.
	 * onActivityResult compares against this value, and setResult sends these codes back to the
	 * caller.
	 */
	public static final int RESULT_OK = 0;
	public static final int RESULT_FAILED = 1;
	public static final int RESULT_ALREADY_INSTALLED = 2;
	
	/**
	 * Result handed to setResult by startOriMain; it starts as RESULT_OK and each outcome
	 * overwrites it.
	 */
	private int RETURN_STATUS = RESULT_OK;
	
	private static final int REQUEST_WRITE_STORAGE = 112;

	/**
	 * If WRITE_EXTERNAL_STORAGE is missing, asks for it and continues in
	 * onRequestPermissionsResult; otherwise initializes and checks the license right away.
	 */
	private void ExternalStoragePermission()
	{
		if (checkSelfPermission(  Manifest.permission.WRITE_EXTERNAL_STORAGE )!= PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_STORAGE);
		}
		else{
			if ( initialize() == 0) {
				checkLicense();
			}
		}

	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch(requestCode) {
			case REQUEST_WRITE_STORAGE: {
				// Only a grant carries on. On a denial or an empty result, neither initialize nor
				// checkLicense runs and nothing finishes the activity.
				if (grantResults.length > 0 && grantResults[0]== PackageManager.PERMISSION_GRANTED) {

					if ( initialize() == 0) {
						checkLicense();
					}

				}
				return;
			}
		}
	}

    /*************************************************************************
     * onCreate when app starts to run
     ************************************************************************/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		ApplicationInfo appInfo = this.getApplicationInfo();

		// The runtime-permission path runs only when both the device and the app's target are at
		// least API 23; otherwise initialization and the check start at once.
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) && ( appInfo.targetSdkVersion >= Build.VERSION_CODES.M)) {
			ExternalStoragePermission();
		}
		else {
			if ( initialize() == 0) {
				checkLicense();
			}
		}
	}
	
    /*************************************************************************
     * Unregister the receiver and finish with RETURN_STATUS as result
     ************************************************************************/
	private void startOriMain(){
		
		// The receiver exists only once initialize has succeeded, so it is unregistered only when
		// present, then cleared so a later call skips it.
		if(m_Receiver != null)
		{	
		   Context context = getApplicationContext();		      
		   context.unregisterReceiver(m_Receiver);	 
		   m_Receiver = null;
		}

	    // Returns the original intent together with the status code.
	    setResult(RETURN_STATUS, getIntent());
		finish();
	}

	
    /*************************************************************************
     * Display {@link AlertDialog} with the error detected to the user
     ************************************************************************/
	public void DisplayError(int errCode)
    {    	
		// Both the message and the title come from the native library; the title call takes no
		// error code.
		String errMsg = Product.GetErrorMessage(errCode);
    
    	Log.d("DisplayError: ", "product.GetErrorMessage() returned: " + errMsg);
    	String errMsgTitle = Product.GetErrorMessageTitle();
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage(errMsg);
	    builder.setTitle(errMsgTitle);
	
	    
	    SfntDlgIntListener listener = new SfntDlgIntListener(this);
	    // Only the neutral button is set, and SfntDlgIntListener treats it as exit, so closing the
	    // error ends the process.
	    builder.setNeutralButton ("Close", listener );
   		AlertDialog alert = builder.create();
	    alert.show();
    }
    
    /*************************************************************************
     * Initialize the LDK Envelope native library and register the USB
     * permission receiver
     * @return 0 on success, error code otherwise
     ************************************************************************/
    public int initialize()
    {
    	Log.d("SfntLicense: ", "initialize() - Entered");
    	
    	// A fresh Product is made on every call; the static vendor code and feature id must
    	// already be set.
    	product = new Product();
    	// Any non-zero result is reported with the supplement-corrupt code rather than the native
    	// value. The non-zero return also stops callers from running checkLicense.
    	if ( product.Initialize( m_VendorCode, m_FeatureId ) != 0)
    	{
    		DisplayError(DALVIK_SUPPLEMENT_CORRUPT); 
    		RETURN_STATUS = RESULT_FAILED;
    		return DALVIK_SUPPLEMENT_CORRUPT;
    	}
    	product.DataLoadInit(this.getApplicationContext());

    	// Read before any login so that checkLicense can choose between hardware key, software
    	// license or both.
    	lockingtype = product.GetLockingType();

        m_Receiver = new SfntReceiver(this);
        
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(ACTION_USB_PERMISSION);
        Context context = getApplicationContext();
           
        // Registered on the application context to match the unregister in startOriMain;
        // broadcasts reach onReceive here through SfntReceiver.
        context.registerReceiver(m_Receiver, filter);	
			
		Log.d("SfntLicense: ", "initialize() - Finished");     	
        return 0;
    }

    /*************************************************************************
     * Check license: log in, or request USB permission / start RUS depending
     * on the locking type
     ************************************************************************/
    public int checkLicense()
    {
    	Log.d("** SfntDemo", "Enter checkLicense");
    	// Hardware-key-only apps skip the software login and go straight to the USB permission
    	// flow.
    	if (LOCKING_TYPE_HL_ONLY == lockingtype)
    	{
    		Log.d("** SfntDemo", "1 == lockingtype");
     		return (requestPermission());

    	}
    	
    	
		// A return of 0 means a usable license is already present.
		int status = product.InitLogin();
		if (status != 0)
		{
			if (LOCKING_TYPE_SL_ONLY == lockingtype)
			{
				Log.d("** SfntDemo", "2 == lockingtype");
				// Sets the install mode for RUS. Feature not found, expired or time tampering (31,
				// 41, 45) give false; dog not found (7) and every other code give true. For
				// example, status 41 sets bInstall to false.
				boolean bInstall = true;
				if(status == DALVIK_ERR_DOG_NOT_FOUND )
				{
					bInstall = true;
				}
				else if(status == DALVIK_ERR_FEATURE_NOT_FOUND 
						|| status == DALVIK_ERR_FEATURE_EXPIRED 
						|| status == DALVIK_ERR_TIME 
						)
				{
					bInstall = false;
				}
				else
				{
					bInstall = true;
				}
				Log.d("** SfntDemo", "Staring RUS Activity");
		        startRUSActivity(bInstall);
			}
			else{
				// For BOTH, the software failure is kept and a hardware key is tried next;
				// afterRequestPermission falls back to RUS using this saved status.
				loginstatus = status;
				requestPermission();
			}

		}
		else
		{
			// An immediate successful login reports RESULT_ALREADY_INSTALLED rather than
			// RESULT_OK, which separates it from a license obtained later through RUS or USB.
			RETURN_STATUS = RESULT_ALREADY_INSTALLED;
			startOriMain();
		}
    	return 0;

    }
    
    /**
     * Runs after the RUS activity returns success and retries the login once.
     */
    public int checkLicenseAgain()
    {
    	Log.i("SFNTDEMO: ", "Enter checkLicenseAgain");
   		int status = product.InitLogin();
    	Log.d("SFNTDEMO: ", "product.InitLogin() returned: " + status);
    	
    	if (status != 0)
    	{
    		
    		// Unless the app is software-only, a login that still fails falls back to the USB
    		// hardware key.
    		if (LOCKING_TYPE_SL_ONLY != lockingtype)
    		{
    			requestPermission();
    		}
    		else
    	    {
    			// For software-only apps, the native status is shown directly.
    			DisplayError(status);
    			RETURN_STATUS = RESULT_FAILED;
    		}
    		
    	}
    	else
    	{
    		RETURN_STATUS = RESULT_OK;
    		startOriMain();
    	}
    	return 0;
    	
    }

    
    
    /*************************************************************************
     * Start RUS
     ************************************************************************/
    public int startRUSActivity(boolean bInstall)
    {
        boolean bRusExisted  = true;
        try{
            // Checks whether the RUS activity class is packaged with the app; if it is not, the
            // error dialog is shown instead of starting RUS.
            Class.forName(RUS_CLASS_NAME);
        }
        catch(ClassNotFoundException e){
        	bRusExisted = false;
        	RETURN_STATUS = RESULT_FAILED;
        }

        if(bRusExisted== false)
        {
        	DisplayError(DALVIK_RUS_ACTIVITY_NOT_FOUND); 		
        	RETURN_STATUS = RESULT_FAILED;
    		return -1;
        }
        else
        {
		
        	Intent intent = new Intent();
        	intent.setClassName(getApplication(), RUS_CLASS_NAME); 
        	Bundle bundle = new Bundle();
        	// Extras read by the RUS activity: an empty string under "vc" and the bInstall flag
        	// under "newSL".
        	bundle.putString("vc", "");
        	bundle.putBoolean("newSL", bInstall);
        	intent.putExtras(bundle);
        	
        	int REQUEST_EX = 1;
        	// The result returns to onActivityResult with request code 1, which that method checks
        	// against its own local copy of the same value.
        	startActivityForResult(intent, REQUEST_EX);
        	return 0;
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	int REQUEST_EX = 1;
    	
        // Compares against this class's RESULT_OK, which is 0; any other result code marks failure
        // without finishing.
        if (resultCode == RESULT_OK)
        {
        	if(requestCode == REQUEST_EX)
        	{        	    
        	    // Marks that RUS has run, which turns afterRequestPermission into a plain retry.
        	    // The flag is static, so it stays set for the rest of the process.
        	    rusStarted = true;
                checkLicenseAgain();
        	}
        }
        else
        {

        	RETURN_STATUS = RESULT_FAILED;
        }
    }
    
    public int requestPermission()
    {
    	Log.i("** SfntDemo", "requestPermission: Before HaspUsbHandler.getPermission"); 
    	// When getPermission returns 0, the check continues at once with access treated as
    	// granted. Any other value leaves the next step to a USB permission broadcast reaching
    	// onReceive.
    	int found = HaspUsbHandler.getPermission(getApplicationContext());
    	if (found == 0)
    	{
    		afterRequestPermission(true);
    	}
    	
    	return 0;
    	
    }
    
    public int afterRequestPermission(boolean bGranted)
    {
    	// Defaults to dog not found, so a denied request reports error 7 unless a login result
    	// replaces it.
    	int status = DALVIK_ERR_DOG_NOT_FOUND;
        // After RUS has run, only one login attempt is made, and any failure is shown as an error
        // instead of starting RUS again.
        if(rusStarted ==true)
        {
        	status = DALVIK_ERR_DOG_NOT_FOUND;
        	if(bGranted == true)
        	{
        		status = product.InitLogin();
        	}
        	if(status != 0)
        	{
        		DisplayError(status);
        		RETURN_STATUS = RESULT_FAILED;
        	}
        	else
        	{
        		RETURN_STATUS = RESULT_OK;
        		startOriMain();
        	}
        	return 0;
        }
        
    	// With access granted, a successful login finishes with RESULT_OK, and a feature not
    	// found, expired or time error reopens RUS without install. Other login errors fall
    	// through.
    	if(bGranted == true)
    	{
    		status = product.InitLogin();
    		if (status == 0)
    		{
        		RETURN_STATUS = RESULT_OK;
        		startOriMain();
        		return 0;
    		}
      		else if(status == DALVIK_ERR_FEATURE_NOT_FOUND 
    				|| status == DALVIK_ERR_FEATURE_EXPIRED 
    				|| status == DALVIK_ERR_TIME )
    		{
       		 	startRUSActivity(false);
       		 	return 0; 
    		}
    	}
    	
        // For BOTH, the software login failure saved by checkLicense sets the RUS install mode
        // with the same rule: 31, 41 or 45 give false, and anything else gives true.
        if(lockingtype == LOCKING_TYPE_BOTH)
        {        	
        	status = loginstatus;
     		boolean bInstall =true;
			if(status == DALVIK_ERR_DOG_NOT_FOUND )
			{
				bInstall = true;
			}
			else if(status == DALVIK_ERR_FEATURE_NOT_FOUND 
					|| status == DALVIK_ERR_FEATURE_EXPIRED 
					|| status == DALVIK_ERR_TIME 
					)
			{
				bInstall = false;
			}
			else
			{
				bInstall = true;
			}
    		
        	startRUSActivity(bInstall);
        	return 0;        	
        }
        else {
    		// Hardware-only apps reach here on a denial or an unhandled login error. For example,
    		// a denied permission leaves status 7 and calls DisplayError(7).
    		DisplayError(status); 
    		RETURN_STATUS = RESULT_FAILED;
        }
        return 0;
    }
    
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        
        if(ACTION_USB_PERMISSION.equals(action))
        {
        	// Serializes the handling of permission broadcasts on this activity.
        	synchronized(this)
        	{
        		UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        		
        		// A grant that carries no device extra is handled the same as a denial.
        		if(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
        		{
        			if(device != null)
        			{
        				afterRequestPermission(true);
        				return;
        			}
        			else
        			{
        				afterRequestPermission(false);
        				return;
        			}
        		}
        		else
        		{
        			afterRequestPermission(false);
        			return;
        		}
        	}
        }
    }
}
