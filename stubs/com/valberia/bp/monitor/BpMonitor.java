/*
 * A stand-in for a Valberia blood-pressure monitor, the device the SDK talks to. It is not the
 * device: it keeps readings in two stores and a clock, and answers the commands that the SDK sends
 * (sync, time sync, storage info, ack) with frames computed from them, over Robolectric's BLE
 * and RFCOMM shadows. It runs in tests and the README's example only.
 */
package com.valberia.bp.monitor;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;

import com.valberia.bp.code.factory.GattUuids;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothSocket;

public class BpMonitor {

	/** One stored measurement, as the monitor keeps it. */
	public static class Reading {
		final int[] date; // year, month, day, hour, minute, second
		final int flags, status, systolic, mean, diastolic, pulse;
		boolean uploaded;

		/** date as "2026-12-01 08:30:05"; flags is byte 8: user, working mode and measure mode bits. */
		public Reading(String date, int flags, int status, int systolic, int mean, int diastolic,
				int pulse) {
			String[] parts = date.split("[- :]");
			this.date = new int[6];
			for (int i = 0; i < 6; i++) {
				this.date[i] = Integer.parseInt(parts[i]);
			}
			this.flags = flags;
			this.status = status;
			this.systolic = systolic;
			this.mean = mean;
			this.diastolic = diastolic;
			this.pulse = pulse;
		}
	}

	public final String name;
	public final String mac;
	public final int type;
	public final List<List<Reading>> stores = List.of(
			Collections.synchronizedList(new ArrayList<Reading>()),
			Collections.synchronizedList(new ArrayList<Reading>()));
	/** Every command received, in order. */
	public final List<byte[]> commands = Collections.synchronizedList(new ArrayList<byte[]>());
	/** The time the SDK last set, as "2026-12-01 08:30:05". */
	public volatile String clock;
	/** When set, the next group of readings goes out with its first two slots swapped, once. */
	public volatile boolean sendOutOfOrderOnce;
	/** The GATT service the monitor offers; when null, the one GattUuids names. */
	public volatile UUID serviceUuid;

	private final LinkedBlockingQueue<byte[]> inbox = new LinkedBlockingQueue<byte[]>();
	private final CountDownLatch closed = new CountDownLatch(1);
	/** Held while a frame goes out, so that none reaches the SDK once it has disconnected. */
	private final Object link = new Object();
	private volatile boolean linkUp;
	private List<Reading> current;
	private List<Reading> transfer = new ArrayList<Reading>();
	private int group;

	public BpMonitor(String name, String mac, int type) {
		this.name = name;
		this.mac = mac;
		this.type = type;
	}

	public void store(int store, Reading... readings) {
		Collections.addAll(stores.get(store), readings);
	}

	/**
	 * Shows the monitor to every running LE scan, and makes it answer the next GATT connection, or
	 * for a classic monitor the RFCOMM socket of the serial port profile.
	 */
	public void advertise(BluetoothAdapter adapter) throws IOException {
		BluetoothDevice device = adapter.getRemoteDevice(mac);
		ShadowBluetoothDevice shadow = shadowOf(device);
		shadow.setName(name);
		shadow.setType(type);
		shadow.setGattConnectionInterceptor(this::acceptGatt);
		if (type == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
			acceptRfcomm(device.createRfcommSocketToServiceRecord(
					UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")));
		}
		for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(
				shadowOf(adapter).getLeScanCallbacks())) {
			scan.onLeScan(device, -60, name.getBytes());
		}
	}

	/** Waits until the SDK has closed the link. */
	public boolean awaitClosed(long millis) throws InterruptedException {
		return closed.await(millis, TimeUnit.MILLISECONDS);
	}

	private void acceptGatt(BluetoothGatt gatt) {
		ShadowBluetoothGatt shadow = shadowOf(gatt);
		BluetoothGattService service = new BluetoothGattService(
				serviceUuid != null ? serviceUuid : GattUuids.getServiceUuid(),
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		// The SDK writes commands to the characteristic that GattUuids names notify, and listens on
		// the one it names write.
		BluetoothGattCharacteristic commandIn = new BluetoothGattCharacteristic(
				GattUuids.getNotifyUuid(), BluetoothGattCharacteristic.PROPERTY_WRITE,
				BluetoothGattCharacteristic.PERMISSION_WRITE);
		final BluetoothGattCharacteristic replyOut = new BluetoothGattCharacteristic(
				GattUuids.getWriteUuid(), BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_READ);
		replyOut.addDescriptor(new BluetoothGattDescriptor(GattUuids.clientConfigUuid,
				BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(commandIn);
		service.addCharacteristic(replyOut);
		shadow.addDiscoverableService(service);
		shadow.allowCharacteristicNotification(replyOut);
		final BluetoothGattCallback sdk = shadow.getGattCallback();
		shadow.setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
				if (state == BluetoothGatt.STATE_DISCONNECTED) {
					synchronized (link) {
						linkUp = false;
					}
				}
				sdk.onConnectionStateChange(g, status, state);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				sdk.onServicesDiscovered(g, status);
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
				sdk.onDescriptorWrite(g, d, status);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c,
					int status) {
				inbox.add(c.getValue().clone());
				sdk.onCharacteristicWrite(g, c, status);
			}
		});
		linkUp = true;
		shadow.notifyConnection(mac);
		serve(() -> linkUp && !shadow.isClosed(), () -> { }, frame -> {
			synchronized (link) {
				if (linkUp) {
					replyOut.setValue(frame);
					sdk.onCharacteristicChanged(gatt, replyOut);
				}
			}
		});
	}

	/**
	 * Robolectric hands out one socket per test, so this is the one the SDK will connect. Its
	 * streams are pipes that fail a read once the thread that last wrote has ended, and the SDK
	 * writes from short-lived threads, so commands are read only when available() shows them.
	 */
	private void acceptRfcomm(final BluetoothSocket socket) {
		ShadowBluetoothSocket shadow = shadowOf(socket);
		final PipedInputStream fromSdk = shadow.getOutputStreamSink();
		final PipedOutputStream toSdk = shadow.getInputStreamFeeder();
		final ByteArrayOutputStream received = new ByteArrayOutputStream();
		final boolean[] connected = {false};
		serve(() -> {
			connected[0] |= socket.isConnected();
			return !connected[0] || socket.isConnected();
		}, () -> {
			try {
				int available = fromSdk.available();
				if (available > 0) {
					byte[] chunk = new byte[available];
					received.write(chunk, 0, fromSdk.read(chunk));
				}
				// One read may hold several commands: split them by their lengths.
				byte[] bytes = received.toByteArray();
				int start = 0;
				int end;
				while (start < bytes.length
						&& (end = start + commandLength(bytes[start])) <= bytes.length) {
					inbox.add(Arrays.copyOfRange(bytes, start, end));
					start = end;
				}
				received.reset();
				received.write(bytes, start, bytes.length - start);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}, frame -> {
			try {
				toSdk.write(frame);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		});
	}

	private static int commandLength(byte head) {
		return head == (byte) 0x83 ? 10 : head == (byte) 0x91 ? 3 : 2;
	}

	/**
	 * Answers commands on the monitor's own thread until the link closes. A new command stops the
	 * frames still to go for the one before, as the monitor drops a transfer it is asked to redo.
	 */
	private void serve(BooleanSupplier open, Runnable receive, Consumer<byte[]> link) {
		Thread thread = new Thread(() -> {
			long deadline = System.currentTimeMillis() + 60000;
			try {
				while (System.currentTimeMillis() < deadline) {
					if (!open.getAsBoolean()) {
						closed.countDown();
						return;
					}
					receive.run();
					byte[] command = inbox.poll(10, TimeUnit.MILLISECONDS);
					if (command == null) {
						continue;
					}
					Deque<byte[]> frames = answer(command);
					while (!frames.isEmpty() && inbox.isEmpty() && open.getAsBoolean()) {
						link.accept(frames.poll());
					}
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}, "monitor " + name);
		thread.setDaemon(true);
		thread.start();
	}

	/** The frames that answer one command; none for a bad checksum or an unknown command. */
	Deque<byte[]> answer(byte[] command) {
		commands.add(command);
		Deque<byte[]> frames = new ArrayDeque<byte[]>();
		int last = command.length - 1;
		if (last < 1 || command[last] != checksum(command, last)) {
			return frames;
		}
		switch (command[0] & 0xff) {
			case 0x80: // sync
				frames.add(frame(0xf0));
				break;
			case 0x83: // time sync: year - 2000, month, day, hour, minute, second, milliseconds
				clock = String.format("%d-%02d-%02d %02d:%02d:%02d", 2000 + command[1], command[2],
						command[3], command[4], command[5], command[6]);
				frames.add(frame(0xf3, 0x00));
				break;
			case 0x90: // storage info of store 0
			case 0x94: // storage info of store 1
				current = stores.get(command[0] == (byte) 0x90 ? 0 : 1);
				int total;
				int notUploaded = 0;
				synchronized (current) {
					total = current.size();
					for (Reading reading : current) {
						notUploaded += reading.uploaded ? 0 : 1;
					}
				}
				frames.add(frame(0xe0, total & 0x7f, total >> 7 & 0x7f, notUploaded & 0x7f,
						notUploaded >> 7 & 0x7f));
				break;
			case 0x91: // ack
				acknowledge(command[1], frames);
				break;
		}
		return frames;
	}

	private void acknowledge(int code, Deque<byte[]> frames) {
		switch (code) {
			case 0: // the not-uploaded readings of the current store, from the first group
				transfer = new ArrayList<Reading>();
				synchronized (current) {
					for (Reading reading : current) {
						if (!reading.uploaded) {
							transfer.add(reading);
						}
					}
				}
				group = 0;
				sendGroup(frames);
				break;
			case 1: // the next group
				group++;
				sendGroup(frames);
				break;
			case 2: // the current group again
				sendGroup(frames);
				break;
			case 126: // keep the readings sent, as uploaded
				for (Reading reading : transfer) {
					reading.uploaded = true;
				}
				transfer.clear();
				break;
			case 127: // delete the readings sent
				current.removeAll(transfer);
				transfer.clear();
				break;
		}
	}

	private void sendGroup(Deque<byte[]> frames) {
		int end = Math.min(transfer.size(), group * 10 + 10);
		for (int i = group * 10; i < end; i++) {
			frames.add(record(transfer.get(i), i - group * 10, i == transfer.size() - 1));
		}
		if (sendOutOfOrderOnce && frames.size() > 1) {
			sendOutOfOrderOnce = false;
			byte[] first = frames.poll();
			byte[] second = frames.poll();
			frames.addFirst(first);
			frames.addFirst(second);
		}
	}

	/** An 18-byte 0xe1 frame: each value in 7-bit bytes, their eighth bits gathered in byte 10. */
	private static byte[] record(Reading r, int slot, boolean lastOfTransfer) {
		int[] values = {r.systolic & 0xff, r.systolic >> 8 & 0xff, r.mean, r.diastolic,
				r.pulse & 0xff, r.pulse >> 8 & 0xff};
		int eighthBits = 0;
		for (int i = 0; i < values.length; i++) {
			eighthBits |= (values[i] >> 7 & 1) << i;
		}
		return frame(0xe1, slot | (lastOfTransfer ? 0x40 : 0), r.date[0] - 2000, r.date[1],
				r.date[2], r.date[3], r.date[4], r.date[5], r.flags, r.status, eighthBits,
				values[0] & 0x7f, values[1] & 0x7f, values[2] & 0x7f, values[3] & 0x7f,
				values[4] & 0x7f, values[5] & 0x7f);
	}

	/** The given bytes followed by their checksum. */
	private static byte[] frame(int... body) {
		byte[] frame = new byte[body.length + 1];
		for (int i = 0; i < body.length; i++) {
			frame[i] = (byte) body[i];
		}
		frame[body.length] = checksum(frame, body.length);
		return frame;
	}

	/** The low 7 bits of the sum of the first n bytes' low 7 bits. */
	private static byte checksum(byte[] data, int n) {
		int sum = 0;
		for (int i = 0; i < n; i++) {
			sum += data[i] & 0x7f;
		}
		return (byte) (sum & 0x7f);
	}
}
