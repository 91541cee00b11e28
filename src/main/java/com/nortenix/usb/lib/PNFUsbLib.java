/*
 * Connects an Android app to a USB pen: it finds and attaches a pen device through an
 * XAUsbFreeCore, watches detach broadcasts, and maps pen coordinates to screen coordinates with a
 * perspective transform built from four corner pairs. The calibration corners, the transform
 * matrix and three setting flags are kept in a single-row SQLite table through XAUsbDataBase.
 * Every change to the transform is written back at once. The transform and context are static, so
 * all instances share them. ConnectUsb must run before the permission and connection queries, and
 * setDevicePosition or CalibraionLoadData must run before any coordinate call.
 */
package com.nortenix.usb.lib;

import java.util.HashMap;
import java.util.Iterator;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PointF;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import com.nortenix.usb.lib.calib.PerspectiveTransform;

public class PNFUsbLib {

	static private final String TAG = "PNFUsbLib";
	/**
	 * The PendingIntent and the receiver filter are both built from this string, so permission
	 * replies reach usbReceiver only while they match.
	 */
	public final String ACTION_USB_PERMISSION = "com.nortenix.demo.usb.USB_PERMISSION";
	public XAUsbFreeCore g_UsbFreeCore = null;
	public UsbManager usbManager;
	public PendingIntent permissionIntent;	
	public XAUsbDataBase dbHelper = null;

	/**
	 * Static, so every instance shares it; it stays null until setDevicePosition or
	 * CalibraionLoadData runs, and every coordinate, scale, translate, rotate and save call
	 * dereferences it.
	 */
	private static PerspectiveTransform mPerspectiveTransform;
	
	public PNFUsbLibData mPNFUsbLibData = null;

	PowerManager pm;
	PowerManager.WakeLock wl;
	
	public static Context  mContext;

	/**
	 * Creates the settings with the launch flag set and builds the broadcast PendingIntent for
	 * permission requests. It registers the same receiver twice, once for the permission action
	 * and once for attach and detach, and then opens the database helper. The core stays null
	 * until ConnectUsb runs.
	 */
	public PNFUsbLib(Activity _activty, Context con) {
		mContext = con;
		// 환경설정
		mPNFUsbLibData = new PNFUsbLibData(true);
		
		usbManager = (UsbManager) con.getSystemService(Context.USB_SERVICE);
		this.permissionIntent = PendingIntent.getBroadcast(con, 0, new Intent(
				ACTION_USB_PERMISSION), 0);

		IntentFilter permissionFilter = new IntentFilter(ACTION_USB_PERMISSION);
		con.registerReceiver(usbReceiver, permissionFilter);

		IntentFilter deviceAttachedFilter = new IntentFilter();
		deviceAttachedFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		deviceAttachedFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		con.registerReceiver(usbReceiver, deviceAttachedFilter);

		dbHelper = new XAUsbDataBase(con);
	}
	
	/**
	 * Reads g_UsbFreeCore.mDevice, so ConnectUsb must have created the core first; getUsbConnected
	 * has the same precondition.
	 */
	public boolean getUsbPermision() {
		return (usbManager.hasPermission(g_UsbFreeCore.mDevice) == true);
	}

	public boolean getUsbConnected() {
		if (g_UsbFreeCore.mDevice == null)
			return false;
		
		return true;
	}
	
	/**
	 * Creates the core on the first call and reuses it afterwards. If the core already holds a
	 * device, only the CONNECTED event is sent. Otherwise each attached device is tried in turn,
	 * and the first one for which setPenInterface returns true is kept. If none qualifies, no
	 * event is sent and bUsbMode keeps its previous value.
	 */
	public void ConnectUsb(Handler mHandler) {
		if(g_UsbFreeCore == null)
		{
			g_UsbFreeCore = new XAUsbFreeCore();
			g_UsbFreeCore.mDevice = null;
			g_UsbFreeCore.m_connectedDevice = false;
		}

		// The manager is handed over on every call, not only when the core is created.
		g_UsbFreeCore.setUsbManager(usbManager);
		
		// Setting the handler before the events below means the core holds this call's handler
		// when they run.
		SetHandle(mHandler);
		
		// 이전에 연결된 USB Device 접속을 시도한다.
		if(getUsbConnected()) {
			g_UsbFreeCore.PNFEventHandler(PNFPenEvent.PNF_USB_EVENT_CONNECTED, 0, 0, 20);
			mPNFUsbLibData.bUsbMode = true;
		} else {
			HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
			Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
			UsbDevice device;
			UsbInterface mUsbInterface;
			while (deviceIterator.hasNext()) {
				device = deviceIterator.next();
				mUsbInterface = g_UsbFreeCore.findPenInterface(device);
						
				if(g_UsbFreeCore.setPenInterface(device, mUsbInterface)) {
					g_UsbFreeCore.PNFEventHandler(PNFPenEvent.PNF_USB_EVENT_CONNECTED, 0, 0, 20);
					mPNFUsbLibData.bUsbMode = true;
					break;
				}
			}		
		}	
	}
	
	public void SetHandle(Handler mHandler) {
		g_UsbFreeCore.m_SocketHandler = mHandler; 		
	}

	/**
	 * The receiver is registered in the constructor, before ConnectUsb can create the core, which
	 * is why the detach branch checks g_UsbFreeCore for null.
	 */
	public final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			UsbDevice Device;
			String action = intent.getAction();

			if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {			
				Device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				String deviceName = Device.getDeviceName();
						
				// Only the device the core currently holds is released; detaching any other USB
				// device changes nothing.
				if ((g_UsbFreeCore != null) && (g_UsbFreeCore.mDevice != null) && g_UsbFreeCore.mDevice.equals(deviceName)) {
					
					// Clears the core's device and interface before reporting DISCONNECTED, and
					// bUsbMode then drops to false so isPenMode reflects the loss.
					g_UsbFreeCore.setPenInterface(null, null);
					g_UsbFreeCore.PNFEventHandler(PNFPenEvent.PNF_USB_EVENT_DISCONNECTED, 0, 0, 20);
					mPNFUsbLibData.bUsbMode = false;
				}
			} else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
		
			} else if (ACTION_USB_PERMISSION.equals(action)) {
				synchronized (this) {
					Device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {

						if (Device == null) {
							Log.d(TAG, "permission denied for device " + Device);
						}
					}
				}
			}
		}
	};

	/**
	 * Starts false; it becomes true only when ConnectUsb attaches a pen, and false when the held
	 * device detaches.
	 */
	public boolean isPenMode() {
		return mPNFUsbLibData.bUsbMode;
	}
	
	public boolean isDeviceLeft(){
		return mPNFUsbLibData.isDeviceLeft;
	}
	
	public void setDeviceLeft(boolean left) {
		mPNFUsbLibData.isDeviceLeft = left;
	}

	public boolean isAlwayasCalibration(){
		return mPNFUsbLibData.alwayasShowCalibration;
	}
	
	public void setAlwayasCalibration(boolean isShow) {
		mPNFUsbLibData.alwayasShowCalibration = isShow;
	}

	public boolean isAlwayasPenConnect() {
		return mPNFUsbLibData.alwayasPenConnectShowCalibration;
	}
	
	public void setAlwayasPenConnect(boolean isShow) {
		mPNFUsbLibData.alwayasPenConnectShowCalibration = isShow;
	}
	
	/**
	 * Four calibration corners, as pen points and matching screen points. Index 0 maps to columns
	 * XP1/YP1 and XS1/YS1, through index 3 to XP4/YP4 and XS4/YS4, and every point starts at
	 * (0,0).
	 */
	PointF[] m_posPhysicalPen = { new PointF(), new PointF(), new PointF(),	new PointF() };
	PointF[] m_posScreen = { new PointF(), new PointF(), new PointF(),new PointF() };
	
    /**
     * Copies the given corners into the fields and leaves either set unchanged if its array is
     * null, so a caller can replace only the screen corners. Each non-null array needs at least
     * four points. The transform is then rebuilt from scratch, mapping the pen quad onto the
     * screen quad, so earlier scale, translate or rotate adjustments are lost, and the result is
     * saved.
     */
    public void setDevicePosition(PointF[] _physicalPen, PointF[] _screen) {
        for (int i = 0; i < m_posPhysicalPen.length; i++) {
			if ( _physicalPen != null  ) {
        		m_posPhysicalPen[i].set(_physicalPen[i].x, _physicalPen[i].y);
			}
        	
			if ( _screen != null  ) {
	        	m_posScreen [i].set(_screen [i].x, _screen [i].y);
			}
        	
        }

        mPerspectiveTransform = PerspectiveTransform.getQuadToQuad(
        		m_posPhysicalPen[0].x, m_posPhysicalPen[0].y, 
        		m_posPhysicalPen[1].x, m_posPhysicalPen[1].y, 
        		m_posPhysicalPen[2].x, m_posPhysicalPen[2].y, 
        		m_posPhysicalPen[3].x,	m_posPhysicalPen[3].y,
        		m_posScreen[0].x, m_posScreen[0].y, 
        		m_posScreen[1].x, m_posScreen[1].y, 
        		m_posScreen[2].x, m_posScreen[2].y, 
        		m_posScreen[3].x, m_posScreen[3].y);
               
        CalibraionSaveData(m_posPhysicalPen, m_posScreen);
    }  
	       
    /**
     * Both lookups delegate to the shared transform and fail until it has been built.
     */
    public PointF GetCoordinatePostionXY4Cal(float x, float y) {
        return mPerspectiveTransform.GetCoordinatePostionXY4Cal(x, y);
    }
    
    public PointF GetCoordinateStationXY4Cal(float x, float y) {
        return mPerspectiveTransform.GetCoordinateStationXY4Cal(x, y);
    }
    
    public void setCoordinateScale(double sx, double sy) {
    	// An identity scale returns before touching the transform, which also skips the database
    	// rewrite; sx=1, sy=2 still scales and saves.
    	if ( sx == 1 && sy == 1 ) return;
    	
    	mPerspectiveTransform.scale(sx, sy);
    	CalibraionSaveData(m_posPhysicalPen, m_posScreen);
    }
    
    public void setCoordinateTranslate(double dx, double dy) {
    	// The same early return applies to a zero shift; dx=0, dy=5 still translates and saves.
    	if ( dx == 0 && dy == 0 ) return;
    	
    	mPerspectiveTransform.translate(dx, dy);
    	CalibraionSaveData(m_posPhysicalPen, m_posScreen);
    }
    
    /**
     * There is no identity check here, so a zero angle still rewrites the row.
     */
    public void setCoordinateRotate(double theta, double cx, double cy) {
    	mPerspectiveTransform.rotate(theta, cx, cy);
    	CalibraionSaveData(m_posPhysicalPen, m_posScreen);
    }
    
    /**
     * Reports whether the calibration table holds any row; the helper is closed on both paths.
     */
    public boolean existCalibrationInfo() {
    	SQLiteDatabase db = dbHelper.getWritableDatabase();
    	Cursor results = db.rawQuery("SELECT * FROM calibration ;", null);
    
    	if ( results.getCount() == 0 ) {
    		results.close();
    		dbHelper.close();
    		return  false;
    	}
    	
    	results.close();
    	dbHelper.close();
    	return true;
    }
    
    /**
     * Reads the first row by column position, so the table layout must keep leftDevice at index 2,
     * the pen corners at 5 to 12, the screen corners at 13 to 20 and the matrix, row by row, at 21
     * to 29. Call it only when existCalibrationInfo returns true; with no row, the cursor reads
     * fail.
     */
    public void CalibraionLoadData() {
    	SQLiteDatabase db = dbHelper.getWritableDatabase();
    	Cursor results = db.rawQuery("SELECT * FROM calibration ;", null);
    
    	// 첫번째 레코드를 얻는다.
    	results.moveToFirst();

    	mPNFUsbLibData.isDeviceLeft = results.getInt(2) == 1;
    	mPNFUsbLibData.alwayasShowCalibration = results.getInt(3) == 1;
    	mPNFUsbLibData.alwayasPenConnectShowCalibration = results.getInt(4) == 1;
    	m_posPhysicalPen[0].x = results.getFloat(5);
    	m_posPhysicalPen[0].y = results.getFloat(6);
    	m_posPhysicalPen[1].x = results.getFloat(7);
    	m_posPhysicalPen[1].y = results.getFloat(8);
    	m_posPhysicalPen[2].x = results.getFloat(9);
    	m_posPhysicalPen[2].y = results.getFloat(10);
    	m_posPhysicalPen[3].x = results.getFloat(11);
    	m_posPhysicalPen[3].y = results.getFloat(12);
    	m_posScreen[0].x = results.getFloat(13);
    	m_posScreen[0].y = results.getFloat(14);
    	m_posScreen[1].x = results.getFloat(15);
    	m_posScreen[1].y = results.getFloat(16);
    	m_posScreen[2].x = results.getFloat(17);
    	m_posScreen[2].y = results.getFloat(18);
    	m_posScreen[3].x = results.getFloat(19);
    	m_posScreen[3].y = results.getFloat(20);

    	// The stored matrix is held in locals because setDevicePosition below deletes the row and
    	// rewrites it with a freshly computed matrix.
    	double Transform_m00 = results.getDouble(21);
    	double Transform_m01 = results.getDouble(22);
    	double Transform_m02 = results.getDouble(23);
    	double Transform_m10 = results.getDouble(24);
    	double Transform_m11 = results.getDouble(25);
    	double Transform_m12 = results.getDouble(26);
    	double Transform_m20 = results.getDouble(27);
    	double Transform_m21 = results.getDouble(28);
    	double Transform_m22 = results.getDouble(29);
    	
    	results.close();
    	dbHelper.close();

    	// This recomputes the transform from the corners and saves it once, then the stored matrix
    	// overrides it and is saved again, so the row keeps the adjusted matrix.
    	setDevicePosition(m_posPhysicalPen, m_posScreen);
    	
		double[][] tarray = {{Transform_m00, Transform_m01, Transform_m02},
							 {Transform_m10, Transform_m11, Transform_m12},
							 {Transform_m20, Transform_m21, Transform_m22}};
		
		mPerspectiveTransform.setTransform(tarray);
		CalibraionSaveData(m_posPhysicalPen, m_posScreen);
    }
    
    /**
     * Keeps the table at one row: it deletes every row, then inserts the flags as 1 or 0 (matching
     * the == 1 checks on load), the given corners and the nine entries of the current shared
     * transform. The matrix is taken from the transform, not recomputed from the corners passed
     * in.
     */
    public void CalibraionSaveData(PointF[] posPhisicalPen, PointF[] posScreen){
       	SQLiteDatabase db = dbHelper.getWritableDatabase();
   		String str = "";
   		int leftDevice = mPNFUsbLibData.isDeviceLeft ? 1 : 0;
   		int alwayasCalibration = mPNFUsbLibData.alwayasShowCalibration ? 1 : 0;
   		int alwayasPenConnectCalibration = mPNFUsbLibData.alwayasPenConnectShowCalibration ? 1 : 0;
       	String 	mac_id = "PNF_USB";
       	
       	float TouchXP1    = posPhisicalPen[0].x;
       	float TouchYP1    = posPhisicalPen[0].y;
       	float TouchXP2    = posPhisicalPen[1].x;
       	float TouchYP2    = posPhisicalPen[1].y;
       	float TouchXP3    = posPhisicalPen[2].x;
       	float TouchYP3    = posPhisicalPen[2].y;
       	float TouchXP4    = posPhisicalPen[3].x;
       	float TouchYP4    = posPhisicalPen[3].y;
       	
       	float TouchXS1    = posScreen[0].x;
       	float TouchYS1    = posScreen[0].y;
       	float TouchXS2    = posScreen[1].x;
       	float TouchYS2    = posScreen[1].y;
       	float TouchXS3    = posScreen[2].x;
       	float TouchYS3    = posScreen[2].y;
       	float TouchXS4    = posScreen[3].x;
       	float TouchYS4    = posScreen[3].y;
    
   		// Deleting first is what makes moveToFirst in CalibraionLoadData land on the latest save.
   		str = "DELETE from calibration;";
       	db.execSQL(str);

       	str = "INSERT INTO calibration (mac_id ," +
   											"leftDevice" +
   											" ,alwayasShowCalibration" +
   											" ,alwayasPenConnectShowCalibration" +
       	                              		" ,XP1 ,YP1 ,XP2 ,YP2 ,XP3 ,YP3 ,XP4 ,YP4 " +
       	                              		",XS1 ,YS1 ,XS2 ,YS2 ,XS3 ,YS3 ,XS4 ,YS4 " +
       	                               		",Transform_m00 ,Transform_m01 ,Transform_m02 " +
       	               					    ",Transform_m10 ,Transform_m11 ,Transform_m12 " +
       	               					    ",Transform_m20 ,Transform_m21 ,Transform_m22 " +
       	                               	") " +
       			"values " +
       			"( " +
       					"'" + mac_id + "'" +
       					", " + leftDevice  +
       					", " + alwayasCalibration  +
       					", " + alwayasPenConnectCalibration  +
       					
       					", " + TouchXP1 + " , " + TouchYP1 +
       					" , " + TouchXP2 + " , " + TouchYP2 +
       					" , " + TouchXP3 + " , " + TouchYP3 +
       					" , " + TouchXP4 + " , " + TouchYP4 +
       					" , " + TouchXS1 + " , " + TouchYS1 +
       					" , " + TouchXS2 + " , " + TouchYS2 +
       					" , " + TouchXS3 + " , " + TouchYS3 +
       					" , " + TouchXS4 + " , " + TouchYS4 +
       					
       					" , " + mPerspectiveTransform.m00 + ", " + mPerspectiveTransform.m01 + ", " + mPerspectiveTransform.m02 +
       					", " + mPerspectiveTransform.m10 + ", " + mPerspectiveTransform.m11 + ", " + mPerspectiveTransform.m12 +
       					", " + mPerspectiveTransform.m20 + ", " + mPerspectiveTransform.m21 + ", " + mPerspectiveTransform.m22 + 
       			");";
       	
       	db.execSQL(str);
       	dbHelper.close();
    }
    
    /**
     * Writes the IEEE 754 bits least significant byte first: 1.0f has bits 0x3F800000, giving
     * {0x00, 0x00, 0x80, 0x3F}, which ByteToFloat turns back into 1.0f.
     */
    public static byte[] FloatToByte(float Value) 
    { 
        byte[] aRet = new byte[4];
        int iValue = Float.floatToIntBits(Value);
        for (int i = 0; i < aRet.length; i++) { 
            aRet[i] = (byte) iValue;
            // The shift carries the sign bit along, but each cast keeps only the low 8 bits, so
            // those copies never reach the output.
            iValue = iValue >> 8;
        }
        
       return aRet;
    }
    
    // Little-endian bytes to float; each step masks off the sign extension of the shifted byte
    public static float ByteToFloat(byte[] aFloat) 
    { 
       int iRet = 0;
       iRet = aFloat[0];
       iRet &= 0xFF;
       iRet |= (aFloat[1] << 8);
       iRet &= 0xFFFF;
       iRet |= (aFloat[2] << 16);
       // For {0x00, 0x00, 0x80, 0x3F}, byte 2 is -128 and shifts to 0xFF800000; this mask cuts it
       // to 0x00800000, and adding 0x3F000000 then gives 0x3F800000, which is 1.0f.
       iRet &= 0xFFFFFF;
       // No mask follows, because shifting the top byte left by 24 pushes its sign-extension bits
       // out of the int.
       iRet |= (aFloat[3] << 24);
    
       return Float.intBitsToFloat(iRet);
    }        
}
