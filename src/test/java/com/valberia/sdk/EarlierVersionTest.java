/*
 * Checks two classes of com.valberia.sdk. Valberia08ABTCmd.setTime must put the current minute at
 * index 5, and ValberiaDevice must return its scan record unchanged.
 */
package com.valberia.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.valberia.sdk.base.ValberiaDevice;
import com.valberia.sdk.device.Valberia08ABTCmd;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The classes of the earlier version that build: its time-set command and its scanned device.
 */
@RunWith(RobolectricTestRunner.class)
public class EarlierVersionTest {

	@Test
	public void setTimeSendsTheCurrentMinute() {
		Calendar before;
		byte[] command;
		Calendar after;
		do {
			before = Calendar.getInstance();
			command = Valberia08ABTCmd.setTime();
			after = Calendar.getInstance();
		} while (before.get(Calendar.MINUTE) != after.get(Calendar.MINUTE));
		assertEquals(before.get(Calendar.MINUTE), command[5]);
	}

	@Test
	public void scanRecordComesBackByteForByte() {
		// Flags, then manufacturer data that is not valid text.
		byte[] record = {0x02, 0x01, 0x06, 0x04, (byte) 0xff, (byte) 0xc3, 0x28, (byte) 0x80};
		ValberiaDevice device = new ValberiaDevice();
		device.setRecord(record);
		// assertArrayEquals compares length and every byte, including 0xff, 0xc3 and 0x80, which
		// are negative as Java bytes.
		assertArrayEquals(record, device.getRecord());
	}
}
