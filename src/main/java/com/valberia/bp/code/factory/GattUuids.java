/*
 * Holds the GATT UUIDs and chooses the service, write and notify UUIDs from the static deviceType
 * that ValberiaSdk.init sets. BleCommunicateManager reads the getters during service discovery and
 * when sending, so a change to deviceType affects the next lookups.
 */
package com.valberia.bp.code.factory;

import com.valberia.bp.code.bean.ValberiaBluetoothType;

import java.util.UUID;

/**
 * BLE通信Gatt的UUID集合
 */
public class GattUuids {

	/**
	 * Set by ValberiaSdk.init. While it is empty, all three getters below return null.
	 */
	public static String deviceType="";

	// Generic Access Service
	public static final UUID genericAccessUuid = UUID
			.fromString("00001800-0000-1000-8000-00805f9b34fb");
	public static final UUID genericAttributeUuid = UUID
			.fromString("00001801-0000-1000-8000-00805f9b34fb");
	public static final UUID deviceInfoUuid = UUID
			.fromString("0000180a-0000-1000-8000-00805f9b34fb");

	public static final UUID serviceUuid49 = UUID
			.fromString("49535343-fe7d-4ae5-8fa9-9fafd205e455");
	public static final UUID notifyUuid49 = UUID
			.fromString("49535343-8841-43f4-a8d4-ecbe34729bb3");
	public static final UUID writeUuid49 = UUID
			.fromString("49535343-1e4d-4bd9-ba61-23c647249616");

	/**
	 * The descriptor that enableNotification writes with the enable-notification value; it is the
	 * same for both device types.
	 */
	public static final UUID clientConfigUuid = UUID
			.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private static final String serviceUuidFf = "0000ff12-0000-1000-8000-00805f9b34fb";
	private static final String writeUuidFf = "0000ff02-0000-1000-8000-00805f9b34fb";
	private static final String notifyUuidFf = "0000ff01-0000-1000-8000-00805f9b34fb";

	public static UUID getNotifyUuid() {
		if (GattUuids.deviceType.equals("")) {
			return null;
		}
		// "ff" selects the ff set, "49" selects the 49 set, and any other non-empty value falls
		// back to the ff set. Matching is case-sensitive, so "FF" also ends up with the ff UUIDs,
		// through the fallback.
		if (GattUuids.deviceType.equals(ValberiaBluetoothType.TYPE_FF)) {
			return UUID.fromString(notifyUuidFf);
		} else if (GattUuids.deviceType.equals(ValberiaBluetoothType.TYPE_49)) {
			return notifyUuid49;
		}
		return UUID.fromString(notifyUuidFf);
	}

	public static UUID getWriteUuid() {
		if (GattUuids.deviceType.equals("")) {
			return null;
		}
		if (GattUuids.deviceType.equals(ValberiaBluetoothType.TYPE_FF)) {
			return UUID.fromString(writeUuidFf);
		} else if (GattUuids.deviceType.equals(ValberiaBluetoothType.TYPE_49)) {
			return writeUuid49;
		}
		return UUID.fromString(writeUuidFf);
	}
	
	public static UUID getServiceUuid() {
        if (GattUuids.deviceType.equals("")) {
            return null;
        }
        // Makes the same choice as the other two getters, so the service and its characteristics
        // always come from one set.
        if (GattUuids.deviceType.equals(ValberiaBluetoothType.TYPE_FF)) {
            return UUID.fromString(serviceUuidFf);
        } else if (GattUuids.deviceType.equals(ValberiaBluetoothType.TYPE_49)) {
            return serviceUuid49;
        }
        return UUID.fromString(serviceUuidFf);
    }
}
