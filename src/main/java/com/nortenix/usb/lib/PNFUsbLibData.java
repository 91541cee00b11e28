/*
 * Holds the setting flags that PNFUsbLib reads and writes. The launch flag is static, so every
 * instance shares it, and each constructor call overwrites it.
 */
package com.nortenix.usb.lib;

public class PNFUsbLibData {
	public static boolean isLunchApp = false;
		
	public boolean isNineCal = true;
	public boolean isDeviceLeft = true;
	public boolean alwayasShowCalibration = true;
	public boolean alwayasPenConnectShowCalibration = true;
	public boolean isUsbPermission = false;	
	public boolean bUsbMode = false;

	public PNFUsbLibData(boolean launch) {
		isLunchApp = launch;
	}

	public static boolean isLaunch() {
		return isLunchApp;
	}
	public static void setLaunch(boolean launch) {
		isLunchApp = launch;
	}
}
