package com.valberia.bp.code.bean;

/**
 * 里面定义蓝牙设备型号的类型字符串，每次只能选择其中一个。
 * @ClassName:    ValberiaBluetoothType    
 */
public class ValberiaBluetoothType {

    /**
     * ff型号
     */
    public static final String TYPE_FF = "ff";

    /**
     * 49型号
     */
    public static final String TYPE_49 = "49";
}
