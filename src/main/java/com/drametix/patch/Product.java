/*
 * Loads a native library and exposes its license functions through capitalised wrappers, most of
 * which forward straight to the native methods. GetInfo and Update instead pass a one-element
 * array for the native call to fill with a status, copy that status into the instance, and let
 * callers read it through getLastError.
 */
package com.drametix.patch;

import android.content.Context;

public class Product
{
	private static final String LOG_TAG = "sfntProduct";
	/**
	 * Loads the native library when the class is first used. An UnsatisfiedLinkError whose message
	 * says the library is already loaded in another classloader is swallowed; any other is
	 * rethrown.
	 */
	static 
	{
		try 
		{
			System.loadLibrary("androide_ldr"); 
		}
		catch (UnsatisfiedLinkError e) 
		{
			if(e.getMessage().indexOf("already loaded in another classloader")==-1) throw e;

		}
	}
	
	/**
	 * Status from the most recent GetInfo or Update call; the other wrappers leave it unchanged.
	 */
	private int status = 0;
	private static boolean prodInited = false;
	
	public native int initialize(String vendor_code, int feature_id);
	public native int initlogin();
	public native int decrypt(String jarfilePath);
	
	public native int getlockingtype();
	
	public static native byte[] getinfo(String query, String format, int[] status);
	public static native String update(String c2v,  int[] status);
	
	public native int terminate();
    public static native String geterrmessage(int errCode);
  	public static native String geterrmessagetitle();
  	public static native int getdemonagscreen();
	public static native int dataloadinit(Context context);
	
	public int Initialize(String vendor_code, int feature_id)
	{
		return initialize( vendor_code, feature_id );
	}
	
	public int InitLogin()
	{
		return initlogin();
	}
	
	public int GetLockingType()
	{
		return getlockingtype();
	}
	
	public int Decrypt(String jarfilename)
	{
		return decrypt(jarfilename);
	}
	
    public String GetInfo(String query, String format)
    {
    	byte[] info = {0};
		int[] status_arr = {0};
		String result = null;
    	status = 0;
    	// The native call writes its status into status_arr[0]. Only when that status is 0 is info
    	// turned into a String, using the platform default charset; otherwise null is returned.
    	info = getinfo( query, format, status_arr);
    	status = status_arr[0];
    	if (status == 0)
    		result = new String(info);
    	return result;
    }
    
  
    public String Update( String update_data)
    {
        int[] dll_status = {0};
    	String result = null;
    	status = 0;
    	// The native result is returned whatever the status, so callers check getLastError to tell
    	// a failure apart.
    	result = update(update_data, dll_status);
    	status = dll_status[0];
    	return result;
    }
    
	public int Terminate()
	{
		return terminate();
	}
	
	public int getLastError()
	{
		return status;
	}
	
    public static String GetErrorMessage(int errCode)
    {
    	return geterrmessage(errCode);
    }

    public static String GetErrorMessageTitle()
	{
    	return geterrmessagetitle();
  	}
    
    public int GetDemoNagScreen()
  	{
    	return getdemonagscreen();
  	}
    public int DataLoadInit(Context context)
  	{
    	return dataloadinit(context);
  	}
   
};
