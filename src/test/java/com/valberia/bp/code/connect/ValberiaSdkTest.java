/*
 * Drives ValberiaSdk end to end, as an app would, against a BpMonitor: searches, downloads over
 * BLE and over RFCOMM, stops and failures. Helpers fill monitors with readings from one formula
 * and check the JSON rows against that same formula. Every monitor gets the same MAC, so each
 * advertise renames and retypes one Robolectric remote device. Advertising must follow
 * startBluetoothSearch, because advertise reaches only scans that are already registered and also
 * sets up the link that a later startCommunicate connects to. Search and Session gather callbacks
 * in thread-safe fields and release latches that the tests await with timeouts.
 */
package com.valberia.bp.code.connect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothSocket;
import android.os.Parcel;

import com.valberia.bp.code.base.ValberiaDevice;
import com.valberia.bp.code.bean.ValberiaBluetoothType;
import com.valberia.bp.code.callback.BluetoothSearchCallback;
import com.valberia.bp.code.callback.CommunicateCallback;
import com.valberia.bp.code.factory.GattUuids;
import com.valberia.bp.monitor.BpMonitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * Each job of ValberiaSdk as an app calls it, against the monitor stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ValberiaSdkTest {

	static class Search implements BluetoothSearchCallback {
		final List<ValberiaDevice> found = Collections.synchronizedList(new ArrayList<ValberiaDevice>());
		/**
		 * Counted down only by onSearchComplete; tests await it to see the timeout end a search.
		 */
		final CountDownLatch complete = new CountDownLatch(1);
		/**
		 * Starts at -1 so that an error code of 0 can be told apart from no error at all.
		 */
		volatile int error = -1;

		@Override
		public void onValberiaDeviceFound(ValberiaDevice device) {
			found.add(device);
		}

		@Override
		public void onSearchComplete() {
			complete.countDown();
		}

		@Override
		public void onSearchError(int error) {
			this.error = error;
		}
	}

	static class Session implements CommunicateCallback {
		final List<Integer> progress = Collections.synchronizedList(new ArrayList<Integer>());
		/**
		 * done is released by success or by failure, so awaiting it covers both outcomes; json
		 * stays null and error keeps the code when the session fails.
		 */
		final CountDownLatch done = new CountDownLatch(1);
		final CountDownLatch timeSynced = new CountDownLatch(1);
		volatile String json;
		volatile int error = -1;

		@Override
		public void onCommunicateSuccess(String json) {
			this.json = json;
			done.countDown();
		}

		@Override
		public void onCommunicateFailed(int error) {
			this.error = error;
			done.countDown();
		}

		@Override
		public void onCommunicateProgress(int step) {
			progress.add(step);
			// Step 4 is the point stopCommunicateClosesTheLink waits for before it stops a BLE
			// session partway through.
			if (step == 4) {
				timeSynced.countDown();
			}
		}
	}

	/**
	 * The same UUID that BpMonitor.advertise uses for its RFCOMM socket; since Robolectric gives
	 * out one socket per test, asking for it here returns the socket the SDK connected.
	 */
	private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	private final ValberiaSdk sdk = new ValberiaSdk();

	@Before
	public void bluetoothOn() {
		// Runs before every test; searchReportsWhyItCannotStart turns the adapter off again to get
		// its error.
		shadowOf(adapter).setEnabled(true);
	}

	private static BpMonitor monitor(String name, int type, int count) {
		BpMonitor monitor = new BpMonitor(name, "00:11:22:33:44:55", type);
		// Fills store 0 only; tests that need store 1 call store with index 1.
		store(monitor, 0, count);
		return monitor;
	}

	private static void store(BpMonitor monitor, int store, int count) {
		for (int i = 0; i < count; i++) {
			// Readings are numbered from 0 in every store, so twelve in store 1 repeat the twelve
			// values of store 0; this is why readings() uses i % 12.
			monitor.store(store, reading(i));
		}
	}

	/** Values over 127 and a systolic high byte from the ninth reading on. */
	private static BpMonitor.Reading reading(int i) {
		// For i = 2 systolic is 140, past 127, and for i = 8 it is 260, whose high byte is 1;
		// pulse passes 127 at i = 7 (130). Flags 0x15 decode to user 16, working mode 4 and
		// measure mode 1, and status is 2, which readings() expects on every row.
		return new BpMonitor.Reading(String.format("2026-11-%02d 08:%02d:05", i + 1, i), 0x15, 2,
				100 + 20 * i, 90 + i, 70 + 5 * i, 60 + 10 * i);
	}

	private ValberiaDevice find(BpMonitor monitor) throws Exception {
		Search search = new Search();
		sdk.startBluetoothSearch(search, 0);
		// advertise calls each registered scan callback on this thread, so found already holds the
		// monitor when the search is stopped; if nothing was found, get(0) throws.
		monitor.advertise(adapter);
		sdk.stopBluetoothSearch();
		return search.found.get(0);
	}

	/** A classic NIBP03 with no stand-in behind it, for links that fail. */
	private ValberiaDevice classicMonitor() {
		// No BpMonitor is advertised, so nothing serves the RFCOMM socket: a session on this
		// device can only be stopped or fail.
		BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(device).setName("NIBP03");
		shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
		ValberiaDevice found = new ValberiaDevice();
		found.setDevice(device);
		found.setRecord(new byte[0]);
		return found;
	}

	/**
	 * Polls every 10 ms for up to 5 s and then returns one last check of the condition, false if
	 * it never held, so the caller asserts on the result.
	 */
	private static boolean waitFor(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 5000;
		while (!condition.call() && System.currentTimeMillis() < deadline) {
			Thread.sleep(10);
		}
		return condition.call();
	}

	private Session download(BpMonitor monitor) throws Exception {
		Session session = new Session();
		// find(monitor) runs before startCommunicate, so the monitor is advertised, with its link
		// ready, before the SDK connects.
		sdk.startCommunicate(RuntimeEnvironment.getApplication(), find(monitor), session);
		assertTrue(session.done.await(20, TimeUnit.SECONDS));
		// The failure code is part of the message, so a failed download shows which code it got.
		assertNotNull("failed with " + session.error, session.json);
		// BpMonitor counts closed down only once its link is gone, so this checks that the SDK
		// closed the link after a successful download.
		assertTrue(monitor.awaitClosed(5000));
		return session;
	}

	private static JSONArray readings(Session session, int count) throws Exception {
		JSONArray data = new JSONObject(session.json).getJSONArray("BloodPressureData");
		assertEquals(count, data.length());
		for (int i = 0; i < count; i++) {
			JSONObject row = data.getJSONObject(i);
			// Every field arrives as a string, so expected numbers are turned into strings with ""
			// +; row i matches reading(i % 12).
			assertEquals(String.format("2026-11-%02d 08:%02d:05", i % 12 + 1, i % 12), row.get("Date"));
			assertEquals("" + (100 + 20 * (i % 12)), row.get("SystolicPressure"));
			assertEquals("" + (90 + i % 12), row.get("AvgPressure"));
			assertEquals("" + (70 + 5 * (i % 12)), row.get("DiastolicPressure"));
			assertEquals("" + (60 + 10 * (i % 12)), row.get("PulseRate"));
			assertEquals("1", row.get("MeasureMode"));
			assertEquals("4", row.get("WorkingMode"));
			assertEquals("2", row.get("Status"));
		}
		return data;
	}

	@Test
	public void searchReportsNamedMonitorsUntilItCompletes() throws Exception {
		sdk.init(ValberiaBluetoothType.TYPE_FF, false);
		Search search = new Search();
		// 300 ms is the search timeout that should end the search on its own.
		sdk.startBluetoothSearch(search, 300);
		monitor("NIBP03", BluetoothDevice.DEVICE_TYPE_LE, 0).advertise(adapter);
		BluetoothDevice unnamed = adapter.getRemoteDevice("66:77:88:99:AA:BB");
		for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
			// A result for a device with no name is delivered to every running scan; found must
			// stay at one.
			scan.onLeScan(unnamed, -70, new byte[] {1, 2});
		}
		assertEquals(1, search.found.size());
		// The 300 ms timeout has to complete the search well within the 5 s wait.
		assertTrue(search.complete.await(5, TimeUnit.SECONDS));
		Thread.sleep(100);
		monitor("NIBP04", BluetoothDevice.DEVICE_TYPE_LE, 0).advertise(adapter);
		// Once the search has completed, the test expects a later advertise to be reported no
		// more.
		assertEquals(1, search.found.size());

		// Handed to another screen.
		ValberiaDevice found = search.found.get(0);
		Parcel parcel = Parcel.obtain();
		found.writeToParcel(parcel, 0);
		// Rewinds the parcel so CREATOR reads from where writeToParcel began.
		parcel.setDataPosition(0);
		ValberiaDevice copy = ValberiaDevice.CREATOR.createFromParcel(parcel);
		assertEquals(found.getDevice(), copy.getDevice());
		// -60 is the RSSI that advertise passes to onLeScan, so it must survive the parcel round
		// trip.
		assertEquals(-60, copy.getRssi());
		assertArrayEquals(found.getRecord(), copy.getRecord());
	}

	@Test
	public void searchStartedAgainKeepsItsOwnTimeout() throws Exception {
		sdk.init(ValberiaBluetoothType.TYPE_FF, false);
		Search first = new Search();
		sdk.startBluetoothSearch(first, 300);
		Search second = new Search();
		// Started while the 300 ms search is still running; the first search's timeout must not
		// end this one.
		sdk.startBluetoothSearch(second, 5000);
		Thread.sleep(600);
		monitor("NIBP03", BluetoothDevice.DEVICE_TYPE_LE, 0).advertise(adapter);
		assertEquals(1, second.found.size());
		// 600 ms later, past the first timeout, the second search still reports and has not
		// completed.
		assertEquals(1, second.complete.getCount());
		sdk.stopBluetoothSearch();
	}

	@Test
	public void searchReportsWhyItCannotStart() {
		Search search = new Search();
		sdk.startBluetoothSearch(search, 0);
		// Before init, the search fails with code 2.
		assertEquals(2, search.error);

		sdk.init(ValberiaBluetoothType.TYPE_FF, false);
		shadowOf(adapter).setEnabled(false);
		sdk.startBluetoothSearch(search, 0);
		// After init with the adapter off, the code is 1.
		assertEquals(1, search.error);

		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		ValberiaSdk noAdapter = new ValberiaSdk();
		noAdapter.init(ValberiaBluetoothType.TYPE_FF, false);
		noAdapter.startBluetoothSearch(search, 0);
		// With Bluetooth reported as unsupported, a new ValberiaSdk gives code 0; the same Search
		// is reused, and each call overwrites error.
		assertEquals(0, search.error);
	}

	@Test
	public void downloadsTwoGroupsOverBleAndKeepsThemByDefault() throws Exception {
		sdk.init(ValberiaBluetoothType.TYPE_FF, false);
		// Twelve readings make two groups, because BpMonitor sends at most ten records per group:
		// ten, then two.
		BpMonitor monitor = monitor("NIBP03", BluetoothDevice.DEVICE_TYPE_LE, 12);
		Session session = download(monitor);
		readings(session, 12);
		assertTrue(session.progress.containsAll(List.of(1, 2, 3, 4)));
		// %tF formats today as yyyy-MM-dd; the first ten characters of clock, which the time-sync
		// command sets, must match.
		assertEquals(String.format("%tF", System.currentTimeMillis()), monitor.clock.substring(0, 10));
		assertEquals(12, monitor.stores.get(0).size());
		// Without delete, all twelve readings stay in store 0, and exactly one ack with code 126
		// is sent; BpMonitor marks the sent readings uploaded on that code.
		assertEquals(1, (int) monitor.commands.stream().filter(c -> c[0] == (byte) 0x91 && c[1] == 126).count());
	}

	@Test
	public void deletesAfterDownloadWhenInitAsksAndUsesThe49Uuids() throws Exception {
		// TYPE_49 with true: after the download store 0 must be empty, which BpMonitor does on ack
		// code 127 by removing the readings it sent.
		sdk.init(ValberiaBluetoothType.TYPE_49, true);
		BpMonitor monitor = monitor("NIBP04", BluetoothDevice.DEVICE_TYPE_DUAL, 3);
		readings(download(monitor), 3);
		assertEquals(0, monitor.stores.get(0).size());
	}

	@Test
	public void nibp01ReportsBothStores() throws Exception {
		sdk.init(ValberiaBluetoothType.TYPE_FF, false);
		BpMonitor monitor = monitor("NIBP05", BluetoothDevice.DEVICE_TYPE_LE, 12);
		store(monitor, 1, 12);
		// Twelve readings in each store give 24 rows, in the order store 0 then store 1, as the i
		// % 12 check requires.
		readings(download(monitor), 24);
	}

	@Test
	public void readsTheSecondStoreWhenTheFirstIsEmpty() throws Exception {
		sdk.init(ValberiaBluetoothType.TYPE_FF, false);
		BpMonitor monitor = monitor("NIBP03", BluetoothDevice.DEVICE_TYPE_LE, 0);
		store(monitor, 1, 3);
		// Store 0 is empty, so all three rows have to come from store 1.
		readings(download(monitor), 3);
	}

	@Test
	public void groupOutOfOrderIsAskedAgainAndCountedOnce() throws Exception {
		sdk.init(ValberiaBluetoothType.TYPE_FF, false);
		BpMonitor monitor = monitor("NIBP03", BluetoothDevice.DEVICE_TYPE_LE, 12);
		// BpMonitor swaps the first two records of the next group once; the SDK must ask for that
		// group again with ack code 2 and still report each reading once.
		monitor.sendOutOfOrderOnce = true;
		readings(download(monitor), 12);
		assertTrue(monitor.commands.stream().anyMatch(c -> c[0] == (byte) 0x91 && c[1] == 2));
	}

	@Test
	public void downloadsOverClassicBluetooth() throws Exception {
		sdk.init(ValberiaBluetoothType.TYPE_FF, false);
		BpMonitor monitor = monitor("NIBP03", BluetoothDevice.DEVICE_TYPE_CLASSIC, 12);
		readings(download(monitor), 12);
		BluetoothDevice device = adapter.getRemoteDevice(monitor.mac);
		// This UUID returns the socket the SDK used, so not being connected after the download
		// means the SDK closed it.
		assertFalse(device.createRfcommSocketToServiceRecord(SERIAL_PORT).isConnected());
	}

	@Test
	public void classicLinkStoppedEarlyEndsQuietlyAndOneRefusedIsReported() throws Exception {
		sdk.init(ValberiaBluetoothType.TYPE_FF, false);
		ValberiaDevice monitor = classicMonitor();
		BluetoothSocket socket = monitor.getDevice().createRfcommSocketToServiceRecord(SERIAL_PORT);

		// Stopped before the socket is made.
		Session stopped = new Session();
		sdk.startCommunicate(RuntimeEnvironment.getApplication(), monitor, stopped);
		sdk.stopCommunicate();
		// The code 7 is already there with no wait, so stopCommunicate reports the stop at once.
		assertEquals(7, stopped.error);
		Thread.sleep(1000);
		// The one-second pause gives a connect still in flight time to show; the socket must stay
		// unconnected.
		assertFalse(socket.isConnected());

		// A closed socket fails to connect, as one out of range does.
		socket.close();
		Session refused = new Session();
		sdk.startCommunicate(RuntimeEnvironment.getApplication(), monitor, refused);
		assertTrue(refused.done.await(5, TimeUnit.SECONDS));
		// The SDK gets the same, now closed, socket, so its connect fails and the session reports
		// code 3 within 5 s.
		assertEquals(3, refused.error);
	}

	@Test
	public void classicReadingEndsWhenTheMonitorClosesTheLink() throws Exception {
		sdk.init(ValberiaBluetoothType.TYPE_FF, false);
		ValberiaDevice monitor = classicMonitor();
		ShadowBluetoothSocket socket = shadowOf(monitor.getDevice().createRfcommSocketToServiceRecord(SERIAL_PORT));
		// Closing the feeder ends the stream the SDK reads from, as when the monitor drops the
		// link.
		socket.getInputStreamFeeder().close();
		// Threads are recorded now, so only threads started by this session are checked below.
		Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		sdk.startCommunicate(RuntimeEnvironment.getApplication(), monitor, new Session());
		// The SDK reads once its first command is out.
		assertTrue(waitFor(() -> socket.getOutputStreamSink().available() == 2));
		Thread.sleep(500);
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(thread) && thread.getClass().getName().endsWith("$ReadThread")) {
				// Half a second later, any new thread whose class name ends in $ReadThread must
				// have ended.
				assertFalse(thread.isAlive());
			}
		}
	}

	@Test
	public void stopCommunicateClosesTheLink() throws Exception {
		sdk.init(ValberiaBluetoothType.TYPE_FF, false);
		BpMonitor monitor = monitor("NIBP03", BluetoothDevice.DEVICE_TYPE_LE, 12);
		Session session = new Session();
		ValberiaDevice device = find(monitor);
		sdk.startCommunicate(RuntimeEnvironment.getApplication(), device, session);
		// Waiting for step 4 makes the stop land partway through a live session, after the time
		// sync.
		assertTrue(session.timeSynced.await(10, TimeUnit.SECONDS));
		sdk.stopCommunicate();
		assertEquals(7, session.error);
		BluetoothGatt gatt = shadowOf(device.getDevice()).getBluetoothGatts().get(0);
		// The GATT opened by the SDK must be closed, and the monitor's thread must see the link
		// end.
		assertTrue(shadowOf(gatt).isClosed());
		assertTrue(monitor.awaitClosed(5000));
	}

	@Test
	public void bleSetupCutShortLeavesNoTimeoutBehindAndAMissingServiceFailsAtOnce() throws Exception {
		sdk.init(ValberiaBluetoothType.TYPE_FF, false);
		BpMonitor monitor = monitor("NIBP03", BluetoothDevice.DEVICE_TYPE_LE, 0);
		ValberiaDevice device = find(monitor);
		Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		sdk.startCommunicate(RuntimeEnvironment.getApplication(), device, new Session());
		sdk.stopCommunicate();
		Thread.sleep(500);
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// After a stop right after start, no new thread with a java.util.Timer default name
			// (Timer-N) may still run 500 ms later.
			assertTrue(thread.getName(), before.contains(thread) || !thread.getName().startsWith("Timer-"));
		}

		BpMonitor other = monitor("NIBP03", BluetoothDevice.DEVICE_TYPE_LE, 0);
		// This monitor offers the 49 service while the SDK was set up for TYPE_FF, so the service
		// the SDK looks for is absent.
		other.serviceUuid = GattUuids.serviceUuid49;
		Session session = new Session();
		sdk.startCommunicate(RuntimeEnvironment.getApplication(), find(other), session);
		// Failed with the setup stage reached, well before the 30 s timeout.
		assertTrue(session.done.await(5, TimeUnit.SECONDS));
		assertNull(session.json);
		assertTrue(other.awaitClosed(5000));
	}

	@Test
	public void bleSendsDataOverTwentyBytesInPackets() throws Exception {
		sdk.init(ValberiaBluetoothType.TYPE_FF, false);
		BpMonitor monitor = monitor("NIBP03", BluetoothDevice.DEVICE_TYPE_LE, 0);
		ValberiaDevice device = find(monitor);
		Session session = new Session();
		// BleCommunicateManager is driven directly, without ValberiaSdk, so the test sees the raw
		// characteristic writes.
		BleCommunicateManager ble = new BleCommunicateManager(RuntimeEnvironment.getApplication(), device);
		ble.connect(device.getDevice(), session);
		assertTrue(waitFor(() -> session.progress.contains(3)));
		byte[] data = new byte[25];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) i;
		}
		ble.send(data);
		// BpMonitor logs every write in commands before checking its checksum, so both packets
		// appear: the first 20 bytes, then the last 5.
		assertTrue(waitFor(() -> monitor.commands.size() == 2));
		assertArrayEquals(Arrays.copyOf(data, 20), monitor.commands.get(0));
		assertArrayEquals(Arrays.copyOfRange(data, 20, 25), monitor.commands.get(1));
		// Disconnecting ends the link so the monitor's thread can finish.
		ble.disconnect();
	}

	@Test
	public void startCommunicateRefusesUnknownModelsAndTypes() throws Exception {
		sdk.init(ValberiaBluetoothType.TYPE_FF, false);
		Session unknownModel = new Session();
		sdk.startCommunicate(RuntimeEnvironment.getApplication(),
				find(monitor("Thermometer", BluetoothDevice.DEVICE_TYPE_LE, 0)), unknownModel);
		// A name that is not a known model is refused with code 0.
		assertEquals(0, unknownModel.error);

		Session unknownType = new Session();
		sdk.startCommunicate(RuntimeEnvironment.getApplication(),
				find(monitor("NIBP03", BluetoothDevice.DEVICE_TYPE_UNKNOWN, 0)), unknownType);
		// The same MAC is advertised again, renamed to NIBP03 but with an unknown type, which is
		// refused with code 1.
		assertEquals(1, unknownType.error);
	}
}
