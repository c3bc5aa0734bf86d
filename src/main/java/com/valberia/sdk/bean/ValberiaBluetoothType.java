package com.valberia.sdk.bean;

/**
 * 标记当前连接蓝牙的类型
 *
 */
public class ValberiaBluetoothType {

    /**
     * Bluetooth Le
     */
    public static final String TYPE_FF = "ff";
    /**
     * Bluetooth class
     */
    public static final String TYPE_49 = "49";

}
