/*
 * Holds one integer field, Pen_Temperature, which starts at 0.
 */
package com.nortenix.usb.lib;

public class PenDataClass {
	public int Pen_Temperature = 0;
}
