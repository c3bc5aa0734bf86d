/*
 * Returns the service, write and notify characteristic UUIDs for the UUID set that the shared
 * static type names. Callers must assign type before calling any getter. While type is empty, each
 * getter returns null. TYPE_49 selects SERVICE_DATA_CHANNEL with its DATA_IN and DATA_OUT
 * characteristics. TYPE_FF, or any other non-empty value, selects the set built from the three
 * private strings.
 */
package com.valberia.sdk.factory;

import com.valberia.sdk.bean.ValberiaBluetoothType;

import java.util.UUID;

public class UuidFactory {

    /**
     * Shared mutable state that all three getters read. If it is set to null, each getter throws
     * on type.equals.
     */
    public static String type = "";

    public static final UUID SERVICE_GENERIC_ACCESS            = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
    public static final UUID SERVICE_GENERIC_ATTRIBUTE         = UUID.fromString("00001801-0000-1000-8000-00805f9b34fb");
    public static final UUID SERVICE_DEVICE_INFO               = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID SERVICE_DATA_CHANNEL              = UUID.fromString("49535343-fe7d-4ae5-8fa9-9fafd205e455");
    public static final UUID CHARACTERISTIC_DATA_IN            = UUID.fromString("49535343-8841-43f4-a8d4-ecbe34729bb3");
    public static final UUID CHARACTERISTIC_DATA_OUT           = UUID.fromString("49535343-1e4d-4bd9-ba61-23c647249616");
    public static final UUID CCDD                              = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final static String serviceUuid    = "0000ff12-0000-1000-8000-00805f9b34fb";
    private final static String notifyChar     = "0000ff02-0000-1000-8000-00805f9b34fb";
    private final static String writeChar      = "0000ff01-0000-1000-8000-00805f9b34fb";



    public static UUID getWriteUuid() {
        if(type.equals("")) return null;
        if(type.equals(ValberiaBluetoothType.TYPE_FF)) return UUID.fromString(writeChar);
        if (type.equals(ValberiaBluetoothType.TYPE_49)) return CHARACTERISTIC_DATA_IN;
        // Reaching this line means type was neither empty nor a known constant. An unrecognised
        // value therefore still gets the TYPE_FF write characteristic.
        return UUID.fromString(writeChar);
    }

    public static UUID getNotifyUuid() {
        if(type.equals("")) return null;
        if(type.equals(ValberiaBluetoothType.TYPE_FF)) return UUID.fromString(notifyChar);
        if (type.equals(ValberiaBluetoothType.TYPE_49)) return CHARACTERISTIC_DATA_OUT;
        return UUID.fromString(notifyChar);
    }

    public static UUID getServiceUuid() {
        if(type.equals("")) return null;
        if(type.equals(ValberiaBluetoothType.TYPE_FF)) return UUID.fromString(serviceUuid);
        if (type.equals(ValberiaBluetoothType.TYPE_49)) return SERVICE_DATA_CHANNEL;
        return UUID.fromString(serviceUuid);
    }
}
