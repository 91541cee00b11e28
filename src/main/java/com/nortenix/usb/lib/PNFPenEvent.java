/*
 * Integer event codes spaced by hundreds; PNFUsbLib passes the CONNECTED and DISCONNECTED codes to
 * the core's event handler when a pen attaches or detaches.
 */
package com.nortenix.usb.lib;

public class PNFPenEvent {
    public static final int PNF_USB_EVENT_DOWN 		= 100;
    public static final int PNF_USB_EVENT_MOVE 		= 200;
    public static final int PNF_USB_EVENT_UP 		= 300;
    public static final int PNF_USB_EVENT_HOVERING 	= 400;
    public static final int PNF_USB_EVENT_END 		= 500;
    public static final int PNF_USB_EVENT_CONNECTED = 600;
    public static final int PNF_USB_EVENT_DISCONNECTED = 700;
    public static final int PNF_USB_EVENT_ERROR 	= 800;
}
