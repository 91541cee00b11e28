/*
 * Finds a supported USB pen receiver among the attached devices, opens it, and turns its
 * interrupt-endpoint packets into pen event messages. findDeviceList, or findPenInterface with
 * setPenInterface, picks a device by vendor and product id and opens it. communicateDevice then
 * chooses the IN and OUT interrupt endpoints, and start launches a WaiterThread that reads 14-byte
 * packets. Each packet is posted to mUSBHandler, where parse_packet decodes two samples,
 * CalcOperation turns the two sensor distances into a point, and PNFEventHandler sends a message
 * to m_SocketHandler. setUsbManager must be called before any lookup, and m_SocketHandler must be
 * set before packets arrive.
 */
package com.nortenix.usb.lib;

import android.app.PendingIntent;
import android.graphics.Point;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Handler;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.HashMap;

public class XAUsbFreeCore  {

	private final static String TAG = "XAUsbFreeCore";
	
	/**
	 * obj is an instance field, not a static one, so each XAUsbFreeCore object caches its own
	 * separate instance.
	 */
	XAUsbFreeCore obj = null;
	
	public XAUsbFreeCore getInstance() {
		if(obj == null){
			obj = new XAUsbFreeCore();
			mDevice = null;
			m_connectedDevice=false;
		}
		return obj;
	}
	
	/**
	 * 
	 * USB 관련 
	 * 
	 */
	
    // USB Manager
    private UsbManager mManager;
    private UsbDeviceConnection mDeviceConnection;
    private WaiterThread mWaiterThread;
    /**
     * Handler() binds to the Looper of the thread that constructs this object, so parse_packet
     * runs on that thread and not on the reader thread.
     */
    private Handler mUSBHandler = new Handler();
    public Handler m_SocketHandler = null;
    public boolean m_connectedDevice = false; 
    public void setUsbManager(UsbManager manager){
    	mManager = manager;
    }
    public UsbManager getUsbManager(){
    	return mManager;
    }
    public void findDeviceList(PendingIntent permissionIntent){
    	// A scan is skipped entirely while the state set through setStatecode is STATE_STARTED.
    	if(getStatecode() == STATE_STARTED){
    		return;
    	}
		// List all devices we detect
		HashMap<String, UsbDevice> deviceList = mManager.getDeviceList();

		// check our devices
		for (UsbDevice device : deviceList.values()) {
			UsbInterface intf = findDeviceInterface(device, permissionIntent);
			Log.i(TAG, "-------------------------------------");
			Log.i(TAG, "Model:"+device.getDeviceName());
			Log.i(TAG, "Id:"+device.getDeviceId());
			Log.i(TAG, "Class:"+device.getDeviceClass());
			Log.i(TAG, "Protocol:"+device.getDeviceProtocol());
			Log.i(TAG, "VendorId:"+device.getVendorId());
			Log.i(TAG, "ProductId:"+device.getProductId());
			Log.i(TAG, "-------------------------------------");
			// Every device checked is logged, but the loop stops at the first one whose ids match;
			// any devices after it are neither logged nor opened.
			if (intf != null) {
				setDevice(device, intf);
				break;
			}
		}
    }
    public UsbInterface findDeviceInterface(UsbDevice device, PendingIntent permissionIntent) {
		int vid = device.getVendorId();
		int pid = device.getProductId();
		int count = device.getInterfaceCount();
		for (int i=0;i<count;i++){
			UsbInterface intf = device.getInterface(i);
			/*
	          <usb-device vendor-id="6952" product-id="17943" class="255" subclass="0" protocol="0" /><!--0x1b28 0x4617 -->
	          <usb-device vendor-id="6952" product-id="18075" class="255" subclass="0" protocol="0" /><!--0x1b28 0x469b -->
	          <usb-device vendor-id="6952" product-id="17946" class="255" subclass="0" protocol="0" /><!--0x1b28 0x461a -->
	          <usb-device vendor-id="6952" product-id="17948" class="255" subclass="0" protocol="0" /><!--0x1b28 0x461c -->
	       */
				if (vid == 6952 && pid == 17943){ 
					// requestPermission is asynchronous, so the interface is returned even before
					// permission is granted; setDevice then opens nothing unless permission is
					// already held.
					if (!mManager.hasPermission(device))
						mManager.requestPermission(device, permissionIntent);
					return intf;
				}else if (vid == 6952 && pid == 18075){
					if (!mManager.hasPermission(device))
						mManager.requestPermission(device, permissionIntent);
					return intf;
				}else if (vid == 6952 && pid == 17946){
					if (!mManager.hasPermission(device))
						mManager.requestPermission(device, permissionIntent);
					return intf;
				}else if (vid == 6952 && pid == 17948){
					if (!mManager.hasPermission(device))
						mManager.requestPermission(device, permissionIntent);
					return intf;
				}
		}
		// Also reached when a matching device reports zero interfaces.
		return null;
	}
    public UsbDevice mDevice = null;
    private UsbInterface mInterface;
    public void setDevice(UsbDevice device, UsbInterface intf) {
		// Accepts only a device with exactly one interface whose two endpoints start with an
		// interrupt endpoint; any other layout is logged and ignored.
		if (device.getInterfaceCount() != 1) {
			Log.e(TAG, "could not find interface");
			return;
		}
		if (intf.getEndpointCount() != 2) {
			Log.e(TAG, "could not find endpoint");
			return;
		}
		UsbEndpoint ep = intf.getEndpoint(0);
		if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_INT) {
			Log.e(TAG, "endpoint is not interrupt type");
			return;
		}
		if (mManager.hasPermission(device) == true) {
			connectDevice(device);
		}
	}
    public void connectDevice(UsbDevice device) {
        if(device != null){
        	if (communicateDevice(device)){
        		// The reader thread is started before mDevice and m_connectedDevice are set.
        		start();
        		mDevice = device;
        		m_connectedDevice = true;
        	}else{
        		mDevice = null;
        		m_connectedDevice = false;
        	}
        }
    }
    private UsbEndpoint usbEndpointRead, usbEndpointWrite;
	private UsbDeviceConnection connectionRead, connectionWrite;
	
	private boolean communicateDevice(UsbDevice device) {
		// Always true, so one interface and one connection serve both reading and writing.
		final boolean UsingSingleInterface = true;
		boolean result = false;
		UsbInterface usbInterfaceRead = null, usbInterfaceWrite = null;
		UsbEndpoint ep1 = null, ep2 = null;
		if (UsingSingleInterface) {
			usbInterfaceRead = device.getInterface(0);
			usbInterfaceWrite = usbInterfaceRead;
			if (usbInterfaceRead.getEndpointCount() == 2) {
				ep1 = usbInterfaceRead.getEndpoint(0);
				ep2 = usbInterfaceRead.getEndpoint(1);
			}
		} else {
			usbInterfaceRead = device.getInterface(0);
			usbInterfaceWrite = device.getInterface(1);
			if (usbInterfaceRead.getEndpointCount() == 1 && usbInterfaceWrite.getEndpointCount() == 1) {
				ep1 = usbInterfaceRead.getEndpoint(0);
				ep2 = usbInterfaceWrite.getEndpoint(0);
			}			
		}
		if (ep1 == null || ep2 == null) {
			return result;
		}
		// Only interrupt endpoints are used, and each is assigned by direction. The endpoint
		// fields keep values from earlier calls when this call assigns nothing new.
		if (ep1.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
			if (ep1.getDirection() == UsbConstants.USB_DIR_IN) {
				usbEndpointRead = ep1;
			} else if (ep1.getDirection() == UsbConstants.USB_DIR_OUT) {
				usbEndpointWrite = ep1;
			}
		}
		if (ep2.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
			if (ep2.getDirection() == UsbConstants.USB_DIR_IN) {
				usbEndpointRead = ep2;
			} else if (ep2.getDirection() == UsbConstants.USB_DIR_OUT) {
				usbEndpointWrite = ep2;
			}
		}
		if (usbEndpointRead == null || usbEndpointWrite == null) {
			return result;
		}
		connectionRead = mManager.openDevice(device);
		// The force flag makes claimInterface detach any kernel driver that holds the interface.
		if(connectionRead != null && connectionRead.claimInterface(usbInterfaceRead, true)==true){
			Log.i(TAG, " claimInterface == true");
		}else{
			Log.i(TAG, " claimInterface == false");
			return result;
		}
		if (UsingSingleInterface) {
			connectionWrite = connectionRead;
		} else {
			connectionWrite = mManager.openDevice(device);
			connectionWrite.claimInterface(usbInterfaceWrite, true);
		}
		result = true;
		
		return result;
	}
    
    
    /*
     * 
     * PEN 관련...
     * 
     */
    
    private final int STATE_INIT = 100;
    private final int STATE_STARTED = 200;
    private int m_statecode = STATE_INIT;
    public int getStatecode() {
		return m_statecode;
	}
	public void setStatecode(int statecode) {
		this.m_statecode = statecode;
	}
	public boolean isHasPermmistion(){
		if(mDevice == null){
			return false;
		}
		if(mManager.hasPermission(mDevice) == true){
			Log.i(TAG, " hasPermission === true");
		}else{
			Log.i(TAG, " hasPermission === false");
		}
		return mManager.hasPermission(mDevice);
	}
	public String toHexString(byte[] buf)
    {   
        StringBuffer strData = new StringBuffer();        
        for(int i=0; i<buf.length; i++)
        {            
            // Adding 256 always yields three hex digits, and substring(1) drops the leading 1. For
            // example, 0x0A becomes "10a" and then "0a". Every byte, including the last, is
            // followed by a space.
            strData.append(Integer.toHexString(256+(buf[i]&0xFF)).substring(1));        
            strData.append(" ");
        }        
        return strData.toString();    
    }
	public String asHexString( byte[] hexbyte ) {
        StringBuffer hexSB = new StringBuffer( hexbyte.length * 2 );
        for ( int x = 0; x < hexbyte.length; x++ ) {
            String hexaDecimal = new StringBuilder()
                    .append( "0" ).append( Integer.toHexString(0xFF & hexbyte[x]) ).toString();

            // Prefixing "0" and keeping the last two characters pads to two digits: 0x0A gives
            // "00a" and then "0a". No separator is added.
            hexSB.append( hexaDecimal.substring( hexaDecimal.length() - 2 ) );
        }
        return hexSB.toString();
    }

	public short byteToShort(byte low, byte hi) { 
		short result = 0; 
		// Little-endian: low 0x34 and hi 0x12 give 0x1234 = 4660. The compound += narrows to
		// short, so a hi byte of 0x80 or more wraps negative (for example, hi 0x80 and low 0 give
		// -32768).
		result += ((hi & 0xFF) << 8); 
		result += (low & 0xFF); 
		return result; 
	}
	final int SENSOR_DISTANCE = 1040;
	/**
	 * sd_sqr is 1081600 and sd2 is 2080.
	 */
	final int sd_sqr = SENSOR_DISTANCE*SENSOR_DISTANCE;
	final int sd2 = 2*SENSOR_DISTANCE; 
	// Converts the two sensor distances into a pen position
	public Point CalcOperation(int Len_L, int Len_R)
	{
		double dbuf;
		double l_sqr;
		double xbuf;
		double ybuf;
		// Solves for the point where two circles meet, with centres SENSOR_DISTANCE apart and
		// radii Len_R-2255 and Len_L-2255: x = (d² + r² - l²) / 2d and y = √(r² - x²). For
		// example, with both lengths 3295, both radii are 1040, so x = 1081600/2080 = 520 and y =
		// √811200 ≈ 900.67, which gives Point(3520, 1100).
		dbuf = Len_R-2255;
		l_sqr = dbuf * dbuf;
		dbuf = Len_L-2255;
		dbuf *= dbuf;
        dbuf = l_sqr - dbuf;
        xbuf = ( sd_sqr + dbuf)/sd2;
        dbuf = xbuf*xbuf;
        // Math.abs keeps sqrt from returning NaN when x is larger than the right radius.
        ybuf = Math.abs(l_sqr - dbuf);
        ybuf = Math.sqrt(ybuf);
        int x = (int)(xbuf + 3000);
        int y = (int)(ybuf + 200);
        return new Point(x,y);
	} 

	final int rmd_const = 600;
	Point Last_point= new Point();
	public void PNFEventHandler(int ev, int RawX, int RawY,int temperature)
	{
		PenDataClass penData = new PenDataClass(); 
		penData.Pen_Temperature = temperature;
		// After a jump Last_point stays put, so every later sample is measured against the point
		// before the jump.
		int rmdX = Math.abs(Last_point.x - RawX);
	    int rmdY = Math.abs(Last_point.y - RawY);
	    // a move that jumps too far from the last position is reported as an error
	    if(ev == PNFPenEvent.PNF_USB_EVENT_MOVE && (rmdX > rmd_const || rmdY > rmd_const)){
	        ev = PNFPenEvent.PNF_USB_EVENT_ERROR;
	    }else{
	    	Last_point = new Point(RawX, RawY);
	    } 
		// The message carries the event as what, the coordinates as arg1 and arg2, and penData as
		// obj. m_SocketHandler must be non-null here.
		m_SocketHandler.obtainMessage(ev, RawX, RawY,penData).sendToTarget();
	}

	public byte[] My_buffer = new byte[12]; 
	    
	private int nPreX = 0;
    private int nPreY = 0;
    private int nPrevState = 0;

    public void parse_packet(byte[] buffer,int offset)
        {
		if(buffer[0] == 0){
			return;
		}
		// Each sample is laid out as right distance at offset+1..2, left distance at offset+3..4
		// (both little-endian) and the pen-down bit at bit 0 of offset+5.
		int Len_R=byteToShort(buffer[1+offset], buffer[2+offset]);
		int Len_L=byteToShort(buffer[3+offset], buffer[4+offset]);  
		Point pos = CalcOperation(Len_L, Len_R);
		int x = pos.x;
		int y = pos.y;
		int nState = buffer[5+offset]&0x01;
		int temperature  = buffer[13]&0x3F;
		// A move is sent only when the position changed since the last move.
		if(nPrevState != 1 && nState == 1)//PEN_DOWN
		{                  
			PNFEventHandler(PNFPenEvent.PNF_USB_EVENT_DOWN, x, y, temperature);
            nPrevState= nState;
		}else if(nPrevState == 1 && nState == 0)//PEN_UP
		{                
			PNFEventHandler(PNFPenEvent.PNF_USB_EVENT_UP, x, y, temperature);
			nPrevState= nState;           	
		} else if(nPrevState == 0 && nState == 0)//PEN_HOVER
		{                
			// While the pen stays up, a hover event is sent for every sample, not only when the
			// position changes.
			PNFEventHandler(PNFPenEvent.PNF_USB_EVENT_HOVERING, x, y, temperature);
			nPrevState= nState;            	
		}else if(nPrevState == 1 && nState == 1)//PEN_MOVE
		{               
			if((nPreX != x || nPreY != y))
			{
				PNFEventHandler(PNFPenEvent.PNF_USB_EVENT_MOVE, x, y, temperature);               	
			}
			// The previous position is tracked only while the pen stays down, so the first move
			// after a down is compared with the last position from the previous stroke.
			nPreX= x;
			nPreY= y;
		}
		nPrevState= nState;
	}

	private class WaiterThread extends Thread {
		public boolean mStop;

		public void run() {
			UsbRequest request = new UsbRequest();
			// The endpoint's max packet size is only logged. Each read always requests a fixed 14
			// bytes, enough for two 6-byte samples plus byte 13.
			final int bufferDataLength =  usbEndpointRead.getMaxPacketSize();
			Log.i(TAG, "bufferDataLength==>"+bufferDataLength);
			int bufferLengthCustom = 14;
			ByteBuffer buffer = ByteBuffer.allocate(bufferLengthCustom);
			request.initialize(connectionRead, usbEndpointRead);

			UsbRequest response;
			while (true) {
				synchronized (this) {
					// The stop flag is checked once per loop, so a thread blocked in requestWait
					// ends only after the next packet arrives or the wait fails.
					if (mStop) {
						return;
					}
				}
				request.setClientData(this);
				request.queue(buffer, bufferLengthCustom);
				response = connectionRead.requestWait();
				// Any other request returned, including null on failure, ends the thread for good.
				if (response != request) {
					return;
				}
				// The array is cloned because the same buffer is queued again at once, and the
				// posted parse would otherwise read bytes being overwritten.
				final byte[] byteBuffer = buffer.array().clone();
				mUSBHandler.post(new Runnable(){
					public void run() { 
						// each packet carries two samples, at offsets 0 and 6
						parse_packet(byteBuffer,0);
						parse_packet(byteBuffer,6);
					}
				});
				// Resets the position so the next queue fills the buffer from the start.
				buffer.clear();
			}
		}
	}
	
	// PEN 관련...
	public UsbInterface findPenInterface(UsbDevice device) {
		int vid = device.getVendorId();
		int pid = device.getProductId();
		int count = device.getInterfaceCount();
		for (int i=0;i<count;i++){
			UsbInterface intf = device.getInterface(i);
			// Matches only two of the four product ids that findDeviceInterface accepts, and
			// always returns interface 0.
			if(vid == 6952 && pid == 17946){
				return intf;
			}else if(vid == 6952 && pid == 17948){
				return intf; 
			}
		}
		return null;
	}
	public boolean setPenInterface(UsbDevice device, UsbInterface intf) {
		// close current interface if set
		if (mDeviceConnection != null) {
			if (mInterface != null) {
				mDeviceConnection.releaseInterface(mInterface);
				mInterface = null;
			}
			mDeviceConnection.close(); 
			mDevice = null;
			mDeviceConnection = null;
		}
		if (device != null && intf != null) {
			UsbDeviceConnection connection = mManager.openDevice(device);
			if (connection != null) { 
				if (connection.claimInterface(intf, true)) {
					mDevice = device;
					mDeviceConnection = connection;
					mInterface = intf;
					// The return value of communicateDevice is ignored. That call opens its own
					// connection for reading, separate from the one kept in mDeviceConnection.
					communicateDevice(device);
					start();
					m_connectedDevice = true;
					return true; 
				} else {
					connection.close();
				}
			}
		}
		
		// When no device is open after this call, any running reader thread is told to stop.
		if (mDeviceConnection == null) {
			if(mWaiterThread != null){
				stop();
				mWaiterThread = null;
				m_connectedDevice = false;
			}
		}
		
		return false;
	}

	// Start waiting
	public void start() {
		// Any earlier reader is flagged to stop and dropped, so at most one WaiterThread is
		// referenced at a time.
		if(mWaiterThread != null){
			stop();
			mWaiterThread = null;
		}
		mWaiterThread = new WaiterThread();
		mWaiterThread.start();
	}
	
	public void stop() {
		// Synchronizing on a null reference throws, so stop requires a reader thread to have been
		// started.
		synchronized(mWaiterThread) {
			mWaiterThread.mStop = true;
		}
	}
}
