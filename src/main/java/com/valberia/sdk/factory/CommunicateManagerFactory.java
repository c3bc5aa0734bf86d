/*
 * Picks a connection manager for a device from its Bluetooth device type, through one lazily
 * created shared factory instance. Classic and dual-mode devices get a ClassicCommunicateManager,
 * and low-energy devices get a BleCommunicateManager.
 */
package com.valberia.sdk.factory;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.valberia.sdk.base.BaseCommunicateManager;
import com.valberia.sdk.base.ValberiaDevice;
import com.valberia.sdk.connect.BleCommunicateManager;
import com.valberia.sdk.connect.ClassicCommunicateManager;

@SuppressLint("NewApi")
public class CommunicateManagerFactory {

    /**
     * The holder class loads only on the first getInstance call, so JVM class initialization
     * builds the single instance lazily and only once, even across threads.
     */
    private static class FactoryHolder {
        private static final CommunicateManagerFactory instance = new CommunicateManagerFactory();
    }

    private CommunicateManagerFactory() {
    }

    public static CommunicateManagerFactory getInstance() {
        return FactoryHolder.instance;
    }

    /**
     * Any type that matches none of the three cases leaves the result null, so callers must check
     * it.
     */
    public BaseCommunicateManager createManager(Context context, ValberiaDevice contectDevice) {
        BaseCommunicateManager communicationManager = null;
        switch (contectDevice.getType()) {
            case BluetoothDevice.DEVICE_TYPE_CLASSIC:
                communicationManager = new ClassicCommunicateManager(context, contectDevice);
                break;
            case BluetoothDevice.DEVICE_TYPE_DUAL:  //双模蓝牙设备和经典蓝牙设备的连接也是一样的
                communicationManager = new ClassicCommunicateManager(context, contectDevice);
                break;
            case BluetoothDevice.DEVICE_TYPE_LE:
                communicationManager = new BleCommunicateManager(context, contectDevice);
                break;
        }
        return communicationManager;
    }

}
