package com.valberia.bp.code.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The monitor's byte format: records decoded by parseRecord, commands laid out by CommandBuilder.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

	@Test
	public void parseRecordDecodesDateBitsAndEighthBits() {
		byte[] record = {(byte) 0xe1, 0x00, 7, 3, 5, 8, 4, 9,
				0x10 | 0x04 | 0x01, 0x03, 0x01 | 0x04 | 0x08 | 0x10,
				0x20, 0x01, 0x10, 0x05, 0x48, 0x00, 0x00};
		Valberia08ABTDevice.MeasureRecord parsed = new Valberia08ABTDevice().parseRecord(record);
		assertEquals("2007-03-05 08:04:09", parsed.date);
		assertEquals("16", parsed.userId);
		assertEquals("4", parsed.workingMode);
		assertEquals("1", parsed.measureMode);
		assertEquals("3", parsed.status);
		// 0x80 | 0x20 from byte 11, plus byte 12 as the high byte.
		assertEquals("416", parsed.systolicPressure);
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
		assertEquals(before.get(Calendar.YEAR) - 2000, frame[1]);
		assertEquals(before.get(Calendar.MONTH) + 1, frame[2]);
		assertEquals(before.get(Calendar.DAY_OF_MONTH), frame[3]);
		assertEquals(before.get(Calendar.HOUR_OF_DAY), frame[4]);
		assertEquals(before.get(Calendar.MINUTE), frame[5]);
		assertEquals(before.get(Calendar.SECOND), frame[6]);
		// Milliseconds go out as their low 7 bits and their value >> 8.
		boolean millisMatch = false;
		for (int ms = before.get(Calendar.MILLISECOND); ms <= after.get(Calendar.MILLISECOND); ms++) {
			millisMatch |= frame[7] == (ms & 0x7f) && frame[8] == ms >> 8;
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
		assertArrayEquals(new byte[] {(byte) 0x91, 0x01, 0x12}, CommandBuilder.buildAckCommand(1));
		assertArrayEquals(new byte[] {(byte) 0x91, 0x7f, 0x10}, CommandBuilder.buildAckCommand(127));
	}
}
