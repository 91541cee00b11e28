/*
 * Drives PNFUsbLib and its XAUsbFreeCore against a pen built from framework USB classes and
 * registered with Robolectric's shadow UsbManager. Tests attach a device, call ConnectUsb and idle
 * the main looper so posted messages reach a recording handler. Pen data is pushed through the
 * shadow read connection, and events are polled until enough arrive. Expected points come from
 * CalcOperation on the same core, so the tests check which event each sample gives rather than the
 * geometry. The later tests call the core directly to check device matching, permission, failed
 * open or claim, and byte helpers.
 */
package com.nortenix.usb.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Connecting, the pen stream, detach, permission and the core itself; a pen made from the
 * framework's USB classes stands in for the device.
 */
@RunWith(RobolectricTestRunner.class)
public class PNFUsbLibUsbTest {
	/**
	 * Short aliases so that each expected event row reads as {type, x, y, temperature}.
	 */
	static final int DOWN = PNFPenEvent.PNF_USB_EVENT_DOWN, MOVE = PNFPenEvent.PNF_USB_EVENT_MOVE;
	static final int UP = PNFPenEvent.PNF_USB_EVENT_UP, HOVER = PNFPenEvent.PNF_USB_EVENT_HOVERING;

	Activity activity;
	UsbManager usbManager;
	PNFUsbLib lib;
	/**
	 * Each entry is one delivered message: what, arg1, arg2 and the pen temperature, in the order
	 * assertEvents compares.
	 */
	List<int[]> events = new ArrayList<>();
	/**
	 * Runs on the main looper, so nothing is recorded until a test idles it. The cast means every
	 * message sent here must carry a PenDataClass, or it throws ClassCastException.
	 */
	Handler handler = new Handler(Looper.getMainLooper(), msg -> {
		events.add(new int[] { msg.what, msg.arg1, msg.arg2, ((PenDataClass) msg.obj).Pen_Temperature });
		return true;
	});

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		usbManager = (UsbManager) activity.getSystemService(Activity.USB_SERVICE);
		lib = new PNFUsbLib(activity, activity);
	}

	/**
	 * Builds one configuration with one vendor-specific interface (class 255) holding a 64-byte
	 * interrupt IN endpoint 0x81 and a 64-byte interrupt OUT endpoint 0x02. The permitted flag
	 * decides whether the shadow manager grants permission, and each test uses its own device
	 * path.
	 */
	UsbDevice attach(String name, int vendorId, int productId, boolean permitted) {
		UsbInterface intf = new UsbInterface(0, 0, "pen", 255, 0, 0);
		intf.setEndpoints(new Parcelable[] {
				new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1),
				new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1) });
		UsbConfiguration conf = new UsbConfiguration(1, "pen", 0, 50);
		conf.setInterfaces(new Parcelable[] { intf });
		UsbDevice device = new UsbDevice.Builder(name, vendorId, productId, 255, 0, 0, "maker", "pen", "1.0",
				new UsbConfiguration[] { conf }, "1", false, false, false, false, false)
				.build(new IUsbSerialReader.Default());
		shadowOf(usbManager).addOrUpdateUsbDevice(device, permitted);
		return device;
	}

	/**
	 * Idling delivers the CONNECTED message before the caller checks or clears events.
	 */
	UsbDevice connectPen() {
		UsbDevice pen = attach("/dev/bus/usb/001/002", 6952, 17946, true);
		lib.ConnectUsb(handler);
		shadowOf(Looper.getMainLooper()).idle();
		return pen;
	}

	// Two samples of (Len_R, Len_L, state), then the temperature in byte 13.
	static byte[] packet(int lenR1, int lenL1, int state1, int lenR2, int lenL2, int state2) {
		// Each length is split with the low byte first, so 3395 (0x0D43) is stored as 0x43 then
		// 0x0D. Byte 0 is 1 and bytes 6 and 12 are 0.
		return new byte[] { 1, (byte) lenR1, (byte) (lenR1 >> 8), (byte) lenL1, (byte) (lenL1 >> 8), (byte) state1, 0,
				(byte) lenR2, (byte) (lenR2 >> 8), (byte) lenL2, (byte) (lenL2 >> 8), (byte) state2, 0, (byte) 0xE5 };
	}

	// The shadow refuses data until the reader thread has initialized its UsbRequest.
	void write(byte[]... packets) throws InterruptedException {
		// Read by reflection, so ConnectUsb must have set this core field before write is called.
		UsbDeviceConnection connection = ReflectionHelpers.getField(lib.g_UsbFreeCore, "connectionRead");
		for (byte[] packet : packets) {
			// Makes up to 51 tries 20 ms apart, about one second, and then rethrows the last
			// IllegalStateException.
			for (int i = 0; ; i++) {
				try {
					shadowOf(connection).writeIncomingData(packet);
					break;
				} catch (IllegalStateException notYetReading) {
					if (i == 50) {
						throw notYetReading;
					}
					Thread.sleep(20);
				}
			}
		}
	}

	void awaitEvents(int count) throws InterruptedException {
		// Polls for at most 60 rounds of 100 ms, about six seconds, and idles the looper each
		// round so handler messages land. On timeout it returns quietly and leaves the failure to
		// assertEvents.
		for (int i = 0; i < 60 && events.size() < count; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	void assertEvents(int[]... expected) {
		// The count is checked first, so a missing or extra event fails before any row comparison.
		assertEquals(expected.length, events.size());
		for (int i = 0; i < expected.length; i++) {
			assertArrayEquals(expected[i], events.get(i));
		}
	}

	@Test
	public void connectFindsThePenAndTellsEachHandler() {
		connectPen();

		// CONNECTED carries zero coordinates and temperature 20.
		assertEvents(new int[] { PNFPenEvent.PNF_USB_EVENT_CONNECTED, 0, 0, 20 });
		assertTrue(lib.isPenMode());
		assertTrue(lib.getUsbConnected());
		assertTrue(lib.getUsbPermision());

		XAUsbFreeCore core = lib.g_UsbFreeCore;
		List<Integer> other = new ArrayList<>();
		// A second ConnectUsb with a new handler must reuse the existing core and still post
		// CONNECTED to that handler.
		lib.ConnectUsb(new Handler(Looper.getMainLooper(), msg -> other.add(msg.what)));
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(core, lib.g_UsbFreeCore);
		assertEquals(List.of(PNFPenEvent.PNF_USB_EVENT_CONNECTED), other);
	}

	@Test
	public void anotherVendorsDeviceIsNoPen() {
		// Same product id as the pen but vendor 1234, so no message is sent and pen mode stays
		// off.
		attach("/dev/bus/usb/001/005", 1234, 17946, true);
		lib.ConnectUsb(handler);
		shadowOf(Looper.getMainLooper()).idle();

		assertEvents();
		assertFalse(lib.isPenMode());
	}

	@Test
	public void packetsGivePenEvents() throws InterruptedException {
		connectPen();
		events.clear();
		// The left length goes first: the sample with Len_R 3295 and Len_L 3395 is expected at
		// CalcOperation(3395, 3295).
		Point moved = lib.g_UsbFreeCore.CalcOperation(3395, 3295);
		Point jumped = lib.g_UsbFreeCore.CalcOperation(3295, 3895);

		// A touching sample gives DOWN, and a changed touching sample gives MOVE.
		write(packet(3295, 3295, 1, 3295, 3395, 1));
		awaitEvents(2);
		// The repeated first sample adds nothing, and the untouched second sample gives UP at the
		// last point.
		write(packet(3295, 3395, 1, 3295, 3395, 0));
		awaitEvents(3);
		// With byte 0 set to 0 the whole packet gives no event, so HOVER and DOWN from the next
		// packet become events four and five.
		byte[] skipped = packet(3295, 3295, 1, 3295, 3295, 1);
		skipped[0] = 0;
		write(skipped, packet(3295, 3295, 0, 3295, 3295, 1));
		awaitEvents(5);
		// Len_R jumping from 3295 to 3895 gives a single ERROR at the jumped point instead of
		// MOVE, and the identical second sample adds nothing.
		write(packet(3895, 3295, 1, 3895, 3295, 1));
		awaitEvents(6);

		assertEvents(new int[] { DOWN, 3520, 1100, 0x25 }, new int[] { MOVE, moved.x, moved.y, 0x25 },
				new int[] { UP, moved.x, moved.y, 0x25 }, new int[] { HOVER, 3520, 1100, 0x25 },
				new int[] { DOWN, 3520, 1100, 0x25 },
				new int[] { PNFPenEvent.PNF_USB_EVENT_ERROR, jumped.x, jumped.y, 0x25 });
	}

	@Test
	public void packetsReadBeforeParsingKeepTheirOwnBytes() throws InterruptedException {
		connectPen();
		events.clear();
		Point moved = lib.g_UsbFreeCore.CalcOperation(3395, 3295);

		// Both packets are queued back to back, and the 2.5 s pause lets the reader take both
		// before events are awaited. The rows must equal those produced when the packets arrive
		// one at a time.
		write(packet(3295, 3295, 1, 3295, 3395, 1), packet(3295, 3395, 1, 3295, 3395, 0));
		Thread.sleep(2500);
		awaitEvents(3);

		assertEvents(new int[] { DOWN, 3520, 1100, 0x25 }, new int[] { MOVE, moved.x, moved.y, 0x25 },
				new int[] { UP, moved.x, moved.y, 0x25 });
	}

	@Test
	public void detachOfThePenDisconnects() {
		// A non-pen device is detached once before ConnectUsb, which must not throw, and once
		// after.
		UsbDevice other = attach("/dev/bus/usb/001/007", 1234, 1, true);
		// before ConnectUsb there is no core yet
		activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, other));
		shadowOf(Looper.getMainLooper()).idle();
		UsbDevice pen = connectPen();
		events.clear();

		activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, other));
		shadowOf(Looper.getMainLooper()).idle();
		// Detaching another device sends nothing and keeps pen mode on.
		assertEvents();
		assertTrue(lib.isPenMode());

		activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, pen));
		shadowOf(Looper.getMainLooper()).idle();
		// DISCONNECTED reaches the handler given to ConnectUsb with temperature 20, as CONNECTED
		// does, and pen mode turns off.
		assertEvents(new int[] { PNFPenEvent.PNF_USB_EVENT_DISCONNECTED, 0, 0, 20 });
		assertFalse(lib.isPenMode());
	}

	@Test
	public void permissionAnswerReachesTheReceiver() {
		// The intent says granted but carries no EXTRA_DEVICE. The expected log is the denial line
		// with a null device, which shows the receiver got the ACTION_USB_PERMISSION broadcast.
		activity.sendBroadcast(new Intent(lib.ACTION_USB_PERMISSION).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(ShadowLog.getLogsForTag("PNFUsbLib").stream()
				.anyMatch(log -> log.msg.equals("permission denied for device null")));
	}

	@Test
	public void coreConnectsAPermittedPen() {
		XAUsbFreeCore core = new XAUsbFreeCore();
		core.setUsbManager(usbManager);
		UsbDevice pen = attach("/dev/bus/usb/001/003", 6952, 17943, false);

		// Without permission no device is taken.
		core.findDeviceList(lib.permissionIntent);
		assertNull(core.mDevice);
		assertFalse(core.isHasPermmistion());

		shadowOf(usbManager).addOrUpdateUsbDevice(pen, true);
		// With permission but statecode 200 the device is still not taken, while statecode 100
		// lets it be taken.
		core.setStatecode(200);
		core.findDeviceList(lib.permissionIntent);
		assertNull(core.mDevice);

		core.setStatecode(100);
		core.findDeviceList(lib.permissionIntent);
		assertSame(pen, core.mDevice);
		assertTrue(core.isHasPermmistion());

		// isHasPermmistion follows the manager's current answer, so revoking permission turns it
		// false without another findDeviceList.
		shadowOf(usbManager).revokePermission(pen, activity.getPackageName());
		assertFalse(core.isHasPermmistion());
	}

	@Test
	public void coreDoesNotConnectAPenItCannotOpenOrClaim() {
		attach("/dev/bus/usb/001/004", 6952, 17948, true);
		// Tries both failures: openDevice returning null, and a connection whose claimInterface
		// returns false. Neither may leave a device or the connected flag set.
		for (boolean opens : new boolean[] { false, true }) {
			XAUsbFreeCore core = new XAUsbFreeCore();
			core.setUsbManager(new UsbManager(activity, null) {
				@Override
				public UsbDeviceConnection openDevice(UsbDevice device) {
					return opens ? new UsbDeviceConnection(device) {
						@Override
						public boolean claimInterface(UsbInterface intf, boolean force) {
							return false;
						}
					} : null;
				}
			});
			core.findDeviceList(lib.permissionIntent);

			assertNull(core.mDevice);
			assertFalse(core.m_connectedDevice);
		}
	}

	@Test
	public void coreBytesToTextAndShort() {
		XAUsbFreeCore core = new XAUsbFreeCore();
		byte[] bytes = { 0x0A, (byte) 0xFF, (byte) 0x80 };

		// toHexString writes lowercase pairs each followed by a space, while asHexString joins
		// them with no separator.
		assertEquals("0a ff 80 ", core.toHexString(bytes));
		assertEquals("0aff80", core.asHexString(bytes));
		// byteToShort takes the low byte first and gives a signed result, so two 0xFF bytes give
		// -1.
		assertEquals(0x0CCF, core.byteToShort((byte) 0xCF, (byte) 0x0C));
		assertEquals(-1, core.byteToShort((byte) 0xFF, (byte) 0xFF));
	}
}
