/*
 * Runs the app-side download flow once under Robolectric. It turns on the shadow adapter, fills a
 * BpMonitor with three readings and starts a search. When the monitor is found, the search stops
 * and a session starts that prints each progress step and the resulting JSON. One latch is
 * released by success, by failure or by a search error, and it keeps the method waiting until one
 * of them arrives or 30 s pass.
 */
package com.valberia.bp.example;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.valberia.bp.code.base.ValberiaDevice;
import com.valberia.bp.code.bean.ValberiaBluetoothType;
import com.valberia.bp.code.callback.BluetoothSearchCallback;
import com.valberia.bp.code.callback.CommunicateCallback;
import com.valberia.bp.code.connect.ValberiaSdk;
import com.valberia.bp.monitor.BpMonitor;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example: an app finds a monitor and downloads its readings. Under Robolectric the
 * monitor is the stand-in of stubs/, holding three readings.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadExample {

	@Test
	public void run() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BpMonitor monitor = new BpMonitor("NIBP03", "00:11:22:33:44:55", BluetoothDevice.DEVICE_TYPE_LE);
		monitor.store(0, new BpMonitor.Reading("2026-12-01 07:45:10", 0x00, 0, 118, 93, 78, 64),
				new BpMonitor.Reading("2026-12-01 21:02:33", 0x00, 0, 131, 101, 86, 71),
				new BpMonitor.Reading("2026-12-02 07:50:01", 0x00, 0, 152, 117, 99, 88));

		final ValberiaSdk sdk = new ValberiaSdk();
		// The second argument false keeps the readings on the monitor after download; the tests
		// show that init with true deletes them.
		sdk.init(ValberiaBluetoothType.TYPE_FF, false);
		// Released by whichever callback ends the flow first, so await returns on success, on a
		// download failure or on a search error alike.
		final CountDownLatch done = new CountDownLatch(1);
		final CommunicateCallback download = new CommunicateCallback() {
			@Override
			public void onCommunicateProgress(int step) {
				System.out.println("progress " + step);
			}

			@Override
			public void onCommunicateSuccess(String json) {
				System.out.println(json);
				done.countDown();
			}

			@Override
			public void onCommunicateFailed(int error) {
				System.out.println("failed " + error);
				done.countDown();
			}
		};
		sdk.startBluetoothSearch(new BluetoothSearchCallback() {
			@Override
			public void onValberiaDeviceFound(ValberiaDevice device) {
				System.out.println("found " + device.getName());
				// The search is stopped before the session starts, so no further scan results
				// arrive while the device is being read.
				sdk.stopBluetoothSearch();
				sdk.startCommunicate(RuntimeEnvironment.getApplication(), device, download);
			}

			@Override
			public void onSearchComplete() {
			}

			@Override
			public void onSearchError(int error) {
				System.out.println("search error " + error);
				done.countDown();
			}
		}, 10000);
		// Must follow startBluetoothSearch: advertise reports the monitor only to LE scans already
		// registered, and it also sets up the GATT answer that the session connects to.
		monitor.advertise(adapter);
		// The return value is not checked, so after 30 s without a result the method simply ends.
		done.await(30, TimeUnit.SECONDS);
	}
}
