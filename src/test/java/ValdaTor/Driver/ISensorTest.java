/*
 * Drives ISensor's USB commands through a Driver subclass whose SGUsbInterface uses a Robolectric
 * UsbManager, with ShadowReader playing the reader's side of every control transfer. Each test
 * attaches and selects a reader, calls driver methods, then checks the request numbers, values,
 * indexes and payloads ShadowReader recorded, or the codes returned when ShadowReader fails a
 * request. ShadowReader's collections are static, so setUp empties them before each test.
 */
package ValdaTor.Driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.melrizo.alcorlinkfingerprint.UsbDevices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The Config line installs ShadowReader, so every connection this UsbManager opens answers
 * controlTransfer from the static state below.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ISensorTest.ShadowReader.class)
public class ISensorTest {
	/**
	 * Fifteen ASCII characters; ReadWriteSN spreads them over 30 bytes.
	 */
	private static final byte[] SERIAL = "SN0123456789ABC".getBytes();

	/** The reader's side of control transfers: OUT data is kept per request and read back by IN. */
	@Implements(UsbDeviceConnection.class)
	public static class ShadowReader {
		/**
		 * One OUT transfer; data is a copy taken at send time, cut to the given length.
		 */
		record Transfer(int request, int value, int index, byte[] data) {}

		static final List<Transfer> sent = new ArrayList<>();
		/**
		 * Keyed by request number alone, so value and index don't change what an IN returns, and a
		 * later OUT replaces the earlier payload.
		 */
		static final Map<Integer, byte[]> memory = new HashMap<>();
		/**
		 * Request numbers whose transfers return -1, which SGUsbInterface passes on unchanged.
		 */
		static final Set<Integer> failing = new HashSet<>();

		@Implementation
		protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
			// Checked before the direction, so a failing request neither records nor answers.
			if (failing.contains(request))
				return -1;
			if ((requestType & UsbConstants.USB_DIR_IN) != 0) {
				// With no stored answer nothing is copied, and the caller's buffer keeps its
				// contents, zeros for a new array.
				byte[] answer = memory.getOrDefault(request, new byte[0]);
				System.arraycopy(answer, 0, buffer, 0, Math.min(answer.length, length));
			} else {
				// A null buffer, as in a request with no data stage, is recorded as an empty
				// payload.
				byte[] data = (buffer == null) ? new byte[0] : Arrays.copyOf(buffer, length);
				sent.add(new Transfer(request, value, index, data));
				memory.put(request, data);
			}
			// Reporting the full length makes SGUsbInterface return 0, even when the stored answer
			// was shorter than asked.
			return length;
		}
	}

	/** The smallest driver: it only counts openDevice and setBrightnessEx calls. */
	static class Driver extends ISensor {
		/**
		 * Device ids passed to openDevice, in call order; resetDevice is checked through it.
		 */
		final List<Long> opened = new ArrayList<>();
		/**
		 * Values that reached setBrightnessEx; stays empty when setBrightness refuses a value.
		 */
		final List<Integer> brightness = new ArrayList<>();

		public long openDevice(long devID) { opened.add(devID); return 0; }
		public long setBrightnessEx(int Brightness, boolean bSave) { brightness.add(Brightness); return 0; }
		public long closeDevice() { return 0; }
		public long close() { return 0; }
		public long dumpFrame() { return 0; }
		public void writeData(byte a, byte d) { }
		public long getDeviceInfo(DeviceInfoParam deviceInfo) { return 0; }
		public long getImage(byte[] buffer) { return 0; }
		public long getImageEx(byte[] buffer, long timeout, long width, long height) { return 0; }
		public long getStatusOfTouchChip(boolean[] status) { return 0; }
		public long captureImage(byte[] buffer, boolean checkFinger, int[] q, int[] w, boolean[] b) { return 0; }
		public long captureImage(byte[] buffer, boolean autoOn, boolean checkFinger, int[] q, int[] w, boolean[] b) { return 0; }
		public long setExposureEx(long Exposure, long AutoGain) { return 0; }
		public long WriteFWData(byte[] aFWData, int offset, boolean bFinalData) { return 0; }
		public long WriteFWData(int dev_id, byte[] aFWData, int offset, boolean bFinalData) { return 0; }
	}

	private UsbManager usbManager;
	private Driver driver;

	@Before
	public void setUp() {
		// These collections outlive each test, so leftovers would change later answers and counts.
		ShadowReader.sent.clear();
		ShadowReader.memory.clear();
		ShadowReader.failing.clear();
		usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
		driver = new Driver();
		// The interface starts with no device and so no connection; selectDevice picks one from
		// this UsbManager's list.
		driver.setSGUsbInterface(new SGUsbInterface(usbManager));
	}

	private void selectU20() {
		// Vendor 0x1162 with the U20 product id, permitted, so the opened connection is one
		// ShadowReader serves; 0xFF asks for any kind of reader.
		UsbDevices.attach(usbManager, "/dev/bus/usb/001/002", 0x1162, ISensor.VALDATOR_U20_PID, 0, true);
		assertEquals(0, driver.selectDevice(0xFF));
	}

	private void answerDescriptor(int pid, int bcdDevice) {
		// Only the vendor, product and bcdDevice words are filled, each low byte first: bcdDevice
		// 0x0123 lands as 0x23 at 12 and 0x01 at 13.
		byte[] descriptor = new byte[18];
		descriptor[8] = 0x62;
		descriptor[9] = 0x11;
		descriptor[10] = (byte) pid;
		descriptor[11] = (byte) (pid >> 8);
		descriptor[12] = (byte) bcdDevice;
		descriptor[13] = (byte) (bcdDevice >> 8);
		// Request 6 is the standard USB GET_DESCRIPTOR request, so the reader answers it with
		// these 18 bytes.
		ShadowReader.memory.put(0x06, descriptor);
	}

	@Test
	public void selectDeviceTakesOnlyAKnownReaderOfTheAskedKind() {
		// No device at all gives 55, as does another vendor's device with the right product id.
		assertEquals(55, driver.selectDevice(0xFF));
		UsbDevices.attach(usbManager, "/dev/bus/usb/001/001", 0x1234, ISensor.VALDATOR_U20_PID, 0, true);
		assertEquals(55, driver.selectDevice(0xFF));
		UsbDevice u20 = UsbDevices.attach(usbManager, "/dev/bus/usb/001/002", 0x1162, ISensor.VALDATOR_U20_PID, 0, true);
		// The U20 is refused for the FDU04 kind: 55 is returned and also kept as the error, and no
		// device is selected.
		assertEquals(55, driver.selectDevice(ISensor.SG_DEV_FDU04));
		assertEquals(55, driver.getError());
		assertNull(driver.getSGUsbInterface().getDevice());
		// The same U20 is accepted for the FDU05 kind and for any kind, and a success resets the
		// kept error to 0.
		assertEquals(0, driver.selectDevice(ISensor.SG_DEV_FDU05));
		assertSame(u20, driver.getSGUsbInterface().getDevice());
		assertEquals(0, driver.selectDevice(0xFF));
		assertEquals(0, driver.getError());
	}

	@Test
	public void setLedOnSendsRequest0x11AndHonoursTheDisabledLed() {
		// With no device selected, setLedOn returns 0 and sends nothing.
		assertEquals(0, driver.setLedOn(true));
		assertTrue(ShadowReader.sent.isEmpty());
		selectU20();
		driver.m_UseSensor_LED = true;
		assertEquals(0, driver.setLedOn(true));
		// With the sensor LED disabled, a request to light it still goes out, but with value 0
		// instead of 1.
		driver.m_UseSensor_LED = false;
		assertEquals(0, driver.setLedOn(true));
		assertEquals(List.of(0x11, 0x11), ShadowReader.sent.stream().map(ShadowReader.Transfer::request).toList());
		assertEquals(List.of(1, 0), ShadowReader.sent.stream().map(ShadowReader.Transfer::value).toList());
		ShadowReader.failing.add(0x11);
		// A failed transfer gives 2, which is also kept as the error.
		assertEquals(2, driver.setLedOn(true));
		assertEquals(2, driver.getError());
	}

	@Test
	public void setBrightnessRejectsAbove100AndResetReopens() {
		selectU20();
		// One past MAX_BRIGHTNESS returns 3 but leaves the kept error at 0 and never reaches
		// setBrightnessEx.
		assertEquals(3, driver.setBrightness(ISensor.MAX_BRIGHTNESS + 1));
		assertEquals(0, driver.getError());
		assertTrue(driver.brightness.isEmpty());
		assertEquals(0, driver.setBrightness(ISensor.MAX_BRIGHTNESS));
		assertEquals(List.of(ISensor.MAX_BRIGHTNESS), driver.brightness);
		// resetDevice goes back through openDevice with the same device kind.
		assertEquals(0, driver.resetDevice(ISensor.SG_DEV_FDU05));
		assertEquals(List.of((long) ISensor.SG_DEV_FDU05), driver.opened);
	}

	@Test
	public void serialNumberGoesAtEvenOffsetsAndReadsBack() {
		selectU20();
		// Each serial character goes to an even offset with a zero after it: 15 characters make 30
		// bytes, and the last one, 'C', lands at 28.
		assertEquals(0, driver.ReadWriteSN(SERIAL, true));
		byte[] sent = ShadowReader.sent.get(0).data();
		assertEquals(30, sent.length);
		assertEquals('S', sent[0]);
		assertEquals(0, sent[1]);
		assertEquals('C', sent[28]);
		byte[] read = new byte[15];
		// Reading uses request 0x25 IN, so ShadowReader returns the 30 bytes just written and the
		// driver gathers the even bytes back into 15.
		assertEquals(0, driver.ReadWriteSN(read, false));
		assertArrayEquals(SERIAL, read);
		ShadowReader.failing.add(0x25);
		assertEquals(2, driver.ReadWriteSN(read, false));
	}

	private byte[] firmware(int pid, int version) {
		byte[] image = new byte[6000];
		// The image carries its product id at bytes 185-186 and its version at 187-188, both low
		// byte first.
		image[185] = (byte) pid;
		image[186] = (byte) (pid >> 8);
		image[187] = (byte) version;
		image[188] = (byte) (version >> 8);
		return image;
	}

	@Test
	public void updateFirmwareSendsChunksWithOffsetsThenTheSerial() {
		selectU20();
		// The reader reports the U20 id and holds SERIAL, matching what the image and the call
		// claim.
		answerDescriptor(ISensor.VALDATOR_U20_PID, 0x0100);
		driver.ReadWriteSN(SERIAL, true);
		// Drops the serial write, so only UpdateFW's own transfers are counted.
		ShadowReader.sent.clear();
		assertEquals(0, driver.UpdateFW(firmware(ISensor.VALDATOR_U20_PID, 0x2206), 6000, SERIAL));
		assertEquals(3, ShadowReader.sent.size());
		// 6000 bytes go on request 0x08 in chunks of at most 4096, each chunk's offset in the
		// index field: 0 with 4096 bytes, then 4096 with the remaining 1904.
		assertEquals(List.of(0x08, 0, 4096), List.of(ShadowReader.sent.get(0).request(), ShadowReader.sent.get(0).index(), ShadowReader.sent.get(0).data().length));
		assertEquals(List.of(0x08, 4096, 1904), List.of(ShadowReader.sent.get(1).request(), ShadowReader.sent.get(1).index(), ShadowReader.sent.get(1).data().length));
		assertEquals(0x25, ShadowReader.sent.get(2).request());
		assertEquals('S', ShadowReader.sent.get(2).data()[0]);
	}

	@Test
	public void updateFirmwareRefusesEachBadInput() {
		selectU20();
		answerDescriptor(ISensor.VALDATOR_U20_PID, 0x0100);
		driver.ReadWriteSN(SERIAL, true);
		byte[] good = firmware(ISensor.VALDATOR_U20_PID, 0x2207);
		// Each of these returns 3 and sends nothing: a blank serial, a length of 0x2001, an image
		// for the U10, and version 0x2208; version 0x2207 passes these checks.
		assertEquals(3, driver.UpdateFW(good, 6000, "   ".getBytes()));
		assertEquals(3, driver.UpdateFW(good, 0x2001, SERIAL));
		assertEquals(3, driver.UpdateFW(firmware(ISensor.VALDATOR_U10_PID, 0x2206), 6000, SERIAL));
		assertEquals(3, driver.UpdateFW(firmware(ISensor.VALDATOR_U20_PID, 0x2208), 6000, SERIAL));
		// 61 marks a mismatch with the reader: a serial whose last character differs from the
		// stored one, or a reader reporting the U10 id for a U20 image.
		assertEquals(61, driver.UpdateFW(good, 6000, "SN0123456789ABD".getBytes()));
		answerDescriptor(ISensor.VALDATOR_U10_PID, 0x0100);
		assertEquals(61, driver.UpdateFW(good, 6000, SERIAL));
		// The one recorded transfer is the serial written above, so no refusal sent anything.
		assertEquals(1, ShadowReader.sent.size());
	}

	@Test
	public void descriptorWordsAreLittleEndianAndAFailedReadGives2() {
		selectU20();
		answerDescriptor(ISensor.VALDATOR_U20_PID, 0x0123);
		USBDeviceDescriptor descriptor = new USBDeviceDescriptor();
		// idVendor and idProduct come from the little-endian words at bytes 8-11;
		// getFirmwareVersion reads bcdDevice the same way, here 0x0123.
		assertEquals(0, driver.getDeviceDescriptor(descriptor));
		assertEquals(0x1162, descriptor.idVendor);
		assertEquals(ISensor.VALDATOR_U20_PID, descriptor.idProduct);
		assertEquals(0x0123, driver.getFirmwareVersion());
		// When the descriptor read fails, getDeviceDescriptor returns 2 and getFirmwareVersion
		// falls back to 0.
		ShadowReader.failing.add(0x06);
		assertEquals(2, driver.getDeviceDescriptor(descriptor));
		assertEquals(0, driver.getFirmwareVersion());
	}

	@Test
	public void imageStartStopAndIrLedRequests() {
		selectU20();
		assertEquals(0, driver.vxdStartSendingImage());
		assertEquals(0, driver.vxdStopSendingImage());
		assertEquals(0, driver.vxdSetIrLedOn(true));
		// Starting, stopping and switching the IR LED use requests 0x01, 0x02 and 0x12; the LED
		// request carries 1 for on.
		assertEquals(List.of(0x01, 0x02, 0x12), ShadowReader.sent.stream().map(ShadowReader.Transfer::request).toList());
		assertEquals(1, ShadowReader.sent.get(2).value());
		// The sensor chip type decides whether an IR LED is fitted: the POA030R has one, the
		// PO3130 has none.
		assertTrue(driver.vxdIsIRLedPopulated(ISensor.VXD_SENSOR_CHIP_TYPE_POA030R));
		assertFalse(driver.vxdIsIRLedPopulated(ISensor.VXD_SENSOR_CHIP_TYPE_PO3130));
		// setIRLedOn returns 4 here; getStatusOfIRLed copies m_bTurnOnIRLed into status[0] and
		// returns 3 for a null array.
		assertEquals(4, driver.setIRLedOn());
		driver.m_bTurnOnIRLed = true;
		boolean[] status = new boolean[1];
		assertEquals(0, driver.getStatusOfIRLed(status));
		assertTrue(status[0]);
		assertEquals(3, driver.getStatusOfIRLed(null));
		ShadowReader.failing.add(0x01);
		assertEquals(2, driver.vxdStartSendingImage());
	}

	@Test
	public void exposureGoesBigEndianAndFailsWith51() {
		selectU20();
		// 0x00012345 goes out on request 0x40 as four bytes, highest first.
		assertEquals(0, driver.vxdSetExposureByCommand(0x00012345));
		assertArrayEquals(new byte[] {0x00, 0x01, 0x23, 0x45}, ShadowReader.sent.get(0).data());
		ShadowReader.failing.add(0x40);
		// A failed exposure request gives 51 rather than the 2 other requests give.
		assertEquals(51, driver.vxdSetExposureByCommand(0x00012345));
	}

	@Test
	public void fakeDetectionLevelIsReadOnlyWithAnIrLed() {
		selectU20();
		ShadowReader.memory.put(0x31, new byte[] {3});
		// Without m_bIRLedPopulated the level is 1 whatever the reader holds; with it the reader's
		// 3 comes back, and a failed read falls back to 1.
		assertEquals(1, driver.vxdGetFakeDetectionLevel());
		driver.m_bIRLedPopulated = true;
		assertEquals(3, driver.vxdGetFakeDetectionLevel());
		ShadowReader.failing.add(0x31);
		assertEquals(1, driver.vxdGetFakeDetectionLevel());
	}
}
