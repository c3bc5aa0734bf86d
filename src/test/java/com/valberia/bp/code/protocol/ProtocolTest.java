/*
 * Checks the monitor's byte format with no Bluetooth link. Sent records what a device sends. Each
 * test either feeds raw bytes to onDataReceived or compares a built frame byte for byte. Every
 * frame ends in a checksum: the low 7 bits of the sum of the low 7 bits of the bytes before it.
 */
package com.valberia.bp.code.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;

import com.valberia.bp.code.base.CommunicationManager;
import com.valberia.bp.code.base.ValberiaDevice;
import com.valberia.bp.code.callback.CommunicateCallback;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The monitor's byte format: records decoded by parseRecord, commands laid out by CommandBuilder.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

	/** Keeps what a device sends, in place of a Bluetooth link. */
	static class Sent extends CommunicationManager {
		/**
		 * Kept in send order, so get(0) is the first command a device sent.
		 */
		final List<byte[]> commands = new ArrayList<byte[]>();

		@Override
		public void connect(BluetoothDevice device, CommunicateCallback callback) {
		}

		@Override
		public void disconnect() {
		}

		@Override
		public void send(byte[] data) {
			commands.add(data);
		}

		@Override
		public byte[] readData() {
			return null;
		}
	}

	private static byte[] record(int slot) {
		return new byte[] {(byte) 0xe1, (byte) slot, 26, 11, 1, 8, 0, 5, 0x05, 0x02, 0, 100, 0, 90,
				70, 60, 0, 0};
	}

	@Test
	public void parseRecordDecodesDateBitsAndEighthBits() {
		byte[] record = {(byte) 0xe1, 0x00, 7, 3, 5, 8, 4, 9,
				0x10 | 0x04 | 0x01, 0x03, 0x01 | 0x04 | 0x08 | 0x10,
				0x20, 0x01, 0x10, 0x05, 0x48, 0x00, 0x00};
		Valberia08ABTDevice.MeasureRecord parsed = new Valberia08ABTDevice().parseRecord(record);
		assertEquals("2007-03-05 08:04:09", parsed.date);
		// Byte 8 is 0x15; its 0x10, 0x04 and 0x01 bits come out as user 16, working mode 4 and
		// measure mode 1, each at its own bit value.
		assertEquals("16", parsed.userId);
		assertEquals("4", parsed.workingMode);
		assertEquals("1", parsed.measureMode);
		assertEquals("3", parsed.status);
		// 0x80 | 0x20 from byte 11, plus byte 12 as the high byte.
		assertEquals("416", parsed.systolicPressure);
		// Byte 10 is 0x1d. Bit 2 gives mean 0x10 | 0x80 = 144, bit 3 gives diastolic 0x05 | 0x80 =
		// 133 and bit 4 gives pulse 0x48 | 0x80 = 200. Bit 1 is clear, so systolic is 1 * 256 +
		// 160 = 416.
		assertEquals("144", parsed.avgPressure);
		assertEquals("133", parsed.diastolicPressure);
		assertEquals("200", parsed.pulseRate);
	}

	@Test
	public void timeSyncCommandCarriesTheClockAndItsChecksum() {
		Calendar before;
		byte[] frame;
		Calendar after;
		do {
			before = Calendar.getInstance();
			frame = CommandBuilder.buildTimeSyncCommand();
			after = Calendar.getInstance();
		} while (before.get(Calendar.SECOND) != after.get(Calendar.SECOND));
		assertEquals((byte) 0x83, frame[0]);
		// The year goes out as its offset from 2000, and Calendar months count from 0, hence the +
		// 1.
		assertEquals(before.get(Calendar.YEAR) - 2000, frame[1]);
		assertEquals(before.get(Calendar.MONTH) + 1, frame[2]);
		assertEquals(before.get(Calendar.DAY_OF_MONTH), frame[3]);
		assertEquals(before.get(Calendar.HOUR_OF_DAY), frame[4]);
		assertEquals(before.get(Calendar.MINUTE), frame[5]);
		assertEquals(before.get(Calendar.SECOND), frame[6]);
		// Milliseconds go out as their low 7 bits and their value >> 7.
		boolean millisMatch = false;
		for (int ms = before.get(Calendar.MILLISECOND); ms <= after.get(Calendar.MILLISECOND); ms++) {
			// Every millisecond between before and after is tried; for example, 500 ms would go
			// out as 116 and 3.
			millisMatch |= frame[7] == (ms & 0x7f) && frame[8] == ms >> 7;
		}
		assertTrue(millisMatch);
		int sum = 0;
		for (int i = 0; i < 9; i++) {
			sum += frame[i] & 0x7f;
		}
		assertEquals(sum & 0x7f, frame[9]);
	}

	@Test
	public void ackCommandCarriesItsCodeAndChecksum() {
		// 0x91 & 0x7f is 0x11, plus 1 gives 0x12; for code 127, 0x11 + 0x7f = 0x90, whose low 7
		// bits are 0x10.
		assertArrayEquals(new byte[] {(byte) 0x91, 0x01, 0x12}, CommandBuilder.buildAckCommand(1));
		assertArrayEquals(new byte[] {(byte) 0x91, 0x7f, 0x10}, CommandBuilder.buildAckCommand(127));
	}

	/** Runs one chunk through a device on a thread of its own, so that a spinning loop fails. */
	private static void receive(ValberiaDevice device, byte[] chunk) throws InterruptedException {
		// Each call gives the device a fresh Sent, so commands from earlier chunks are not mixed
		// in.
		device.setCommunicationManager(new Sent());
		Thread receiver = new Thread(() -> device.onDataReceived(chunk));
		receiver.setDaemon(true);
		receiver.start();
		receiver.join(5000);
		assertFalse(receiver.isAlive());
	}

	@Test
	public void recordsFollowedByAnotherFrameLeaveItForTheNextChunk() throws Exception {
		// 39 bytes: a record, then the 3-byte 0xf3 frame at offset 18, then a second record at 21.
		byte[] chunk = new byte[39];
		System.arraycopy(record(0), 0, chunk, 0, 18);
		System.arraycopy(new byte[] {(byte) 0xf3, 0x00, 0x73}, 0, chunk, 18, 3);
		System.arraycopy(record(1), 0, chunk, 21, 18);

		Valberia08ABTDevice abt = new Valberia08ABTDevice();
		receive(abt, chunk);
		// One pending record means only the first record was taken from this chunk, not the one
		// after the 0xf3 frame.
		assertEquals(1, abt.pendingRecords.size());

		Nibp01Device nibp = new Nibp01Device();
		receive(nibp, chunk);
		assertEquals(1, nibp.pendingRecords.size());
	}

	@Test
	public void infoFrameSplitOverTwoChunksIsReadWhole() {
		Sent sent = new Sent();
		Valberia08ABTDevice abt = new Valberia08ABTDevice();
		abt.setCommunicationManager(sent);
		// A 6-byte 0xe0 frame cut 3 and 3: total 12 and 12 not uploaded, with checksum 0x60 + 12 +
		// 12 = 0x78.
		abt.onDataReceived(new byte[] {(byte) 0xe0, 12, 0});
		abt.onDataReceived(new byte[] {12, 0, 0x78});
		// Only once both halves are in does the device answer, and its first command is ack code
		// 0.
		assertArrayEquals(CommandBuilder.buildAckCommand(0), sent.commands.get(0));
	}
}
