/*
 * Holds a single compile-time debug flag, fixed at false.
 */
package com.nortenix.usb.lib;

public class G {
	public static final boolean bDEBUG	= false;
}
