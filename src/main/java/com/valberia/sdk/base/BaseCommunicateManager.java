package com.valberia.sdk.base;

import android.bluetooth.BluetoothDevice;

import com.valberia.sdk.callback.CommunicateCallback;

/**
 * Transport used by a ValberiaDevice. BLE and classic RFCOMM each implement it.
 */
public abstract class BaseCommunicateManager
{


	public abstract void connect(BluetoothDevice device,CommunicateCallback callback);

	public abstract void disconnect();

	public abstract void sendData(byte[] command);

	public abstract byte[] getData();


}
