/*
 * Tests PNFUsbLib calibration on a Robolectric activity. setDevicePosition builds the
 * pen-to-screen mapping from four corner pairs, and the scale, translate and rotate setters add a
 * step that acts on the pen point before that mapping. Settings and mapping are saved to the
 * calibration table and read back. Several tests call setDevicePosition again to drop adjustments
 * and get the plain mapping for comparison. A new process is imitated by clearing the static
 * mPerspectiveTransform field and building a new PNFUsbLib.
 */
package com.nortenix.usb.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.PointF;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Settings, calibration, adjustments, the saved calibration and the float bytes.
 */
@RunWith(RobolectricTestRunner.class)
public class PNFUsbLibCalibrationTest {
	/**
	 * The pen corners form an irregular quad in the same order as the SCREEN corners: top left,
	 * top right, bottom right and bottom left of a 1280 by 800 screen.
	 */
	static final PointF[] PEN = { new PointF(1000, 500), new PointF(6000, 700), new PointF(5800, 4200), new PointF(900, 4000) };
	static final PointF[] SCREEN = { new PointF(0, 0), new PointF(1280, 0), new PointF(1280, 800), new PointF(0, 800) };

	Activity activity;
	PNFUsbLib lib;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		lib = new PNFUsbLib(activity, activity);
	}

	/**
	 * Allows 0.05 on each axis for float rounding through the projective division.
	 */
	static void assertPoint(float x, float y, PointF p) {
		assertEquals(x, p.x, 0.05f);
		assertEquals(y, p.y, 0.05f);
	}

	@Test
	public void calibrationMapsPenCornersOntoScreenAndBack() {
		lib.setDevicePosition(PEN, SCREEN);

		// Each pen corner must land on its screen corner, and the round trip checks the inverse
		// mapping at an interior point.
		for (int i = 0; i < 4; i++) {
			assertPoint(SCREEN[i].x, SCREEN[i].y, lib.GetCoordinatePostionXY4Cal(PEN[i].x, PEN[i].y));
		}
		PointF screen = lib.GetCoordinatePostionXY4Cal(3000, 2000);
		assertPoint(3000, 2000, lib.GetCoordinateStationXY4Cal(screen.x, screen.y));
	}

	@Test
	public void nullSideKeepsItsStoredCorners() {
		lib.setDevicePosition(PEN, SCREEN);
		PointF[] half = { new PointF(0, 0), new PointF(640, 0), new PointF(640, 400), new PointF(0, 400) };
		lib.setDevicePosition(null, half);

		// PEN[2] lands on (640, 400), which shows the stored pen corners were kept and paired with
		// the new screen corners.
		assertPoint(640, 400, lib.GetCoordinatePostionXY4Cal(PEN[2].x, PEN[2].y));
	}

	@Test
	public void adjustmentsApplyToThePointBeforeTheCalibration() {
		lib.setDevicePosition(PEN, SCREEN);
		PointF corner = PEN[2];

		// The step acts on the pen point first: scaling by 0.5 maps the corner as half of it did.
		lib.setCoordinateScale(0.5, 0.5);
		PointF expected = lib.GetCoordinatePostionXY4Cal(corner.x, corner.y);
		lib.setDevicePosition(PEN, SCREEN);
		assertPoint(expected.x, expected.y, lib.GetCoordinatePostionXY4Cal(corner.x * 0.5f, corner.y * 0.5f));

		// The translate step acts on the plain mapping: (2800, 2150) is moved by (100, -50) to
		// (2900, 2100), which is half of corner (5800, 4200).
		lib.setCoordinateTranslate(100, -50);
		assertPoint(expected.x, expected.y, lib.GetCoordinatePostionXY4Cal(corner.x * 0.5f - 100, corner.y * 0.5f + 50));

		lib.setDevicePosition(PEN, SCREEN);
		// A quarter turn about PEN[0] takes PEN[0] + (0, -100) to PEN[0] + (100, 0).
		lib.setCoordinateRotate(Math.PI / 2, PEN[0].x, PEN[0].y);
		PointF turned = lib.GetCoordinatePostionXY4Cal(PEN[0].x, PEN[0].y - 100);
		lib.setDevicePosition(PEN, SCREEN);
		PointF plain = lib.GetCoordinatePostionXY4Cal(PEN[0].x + 100, PEN[0].y);
		assertPoint(plain.x, plain.y, turned);
	}

	@Test
	public void savedCalibrationComesBackInANewProcess() {
		// The fresh test database has no calibration row yet.
		assertFalse(lib.existCalibrationInfo());
		lib.setDeviceLeft(false);
		lib.setAlwayasCalibration(false);
		lib.setAlwayasPenConnect(false);
		lib.setDevicePosition(PEN, SCREEN);
		lib.setCoordinateTranslate(30, 40);
		assertTrue(lib.existCalibrationInfo());
		PointF before = lib.GetCoordinatePostionXY4Cal(3000, 2000);

		// The transform is static, so clearing it and building a new PNFUsbLib imitates a new
		// process that must read the table.
		ReflectionHelpers.setStaticField(PNFUsbLib.class, "mPerspectiveTransform", null);
		PNFUsbLib loaded = new PNFUsbLib(activity, activity);
		// The new instance reports true before loading, so the false values checked below must
		// come from the stored row.
		assertTrue(loaded.isDeviceLeft());
		loaded.CalibraionLoadData();

		assertFalse(loaded.isDeviceLeft());
		assertFalse(loaded.isAlwayasCalibration());
		assertFalse(loaded.isAlwayasPenConnect());
		assertPoint(before.x, before.y, loaded.GetCoordinatePostionXY4Cal(3000, 2000));

		// loading saves the row again, and the adjustment must survive that into the next process
		ReflectionHelpers.setStaticField(PNFUsbLib.class, "mPerspectiveTransform", null);
		PNFUsbLib reloaded = new PNFUsbLib(activity, activity);
		reloaded.CalibraionLoadData();
		assertPoint(before.x, before.y, reloaded.GetCoordinatePostionXY4Cal(3000, 2000));
	}

	@Test
	public void floatBytesAreLittleEndian() {
		// 1.0f has the bits 0x3F800000, and the low byte comes first.
		byte[] bytes = PNFUsbLib.FloatToByte(1.0f);
		assertArrayEquals(new byte[] { 0, 0, (byte) 0x80, 0x3F }, bytes);
		assertEquals(1.0f, PNFUsbLib.ByteToFloat(bytes), 0f);
	}
}
