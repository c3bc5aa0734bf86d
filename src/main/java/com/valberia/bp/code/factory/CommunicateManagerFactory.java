/*
 * Picks the transport for a device from the type Android reports for it. Classic devices get
 * ClassicCommunicateManager, LE and dual-mode devices get BleCommunicateManager, and an unknown
 * type yields null, which ValberiaSdk reports as error 1.
 */
package com.valberia.bp.code.factory;

import android.annotation.SuppressLint;
import android.content.Context;

import com.valberia.bp.code.base.CommunicationManager;
import com.valberia.bp.code.base.ValberiaDevice;
import com.valberia.bp.code.connect.BleCommunicateManager;
import com.valberia.bp.code.connect.ClassicCommunicateManager;

/**
 * 设备通信管理器生产工厂
 */
@SuppressLint("NewApi")
public class CommunicateManagerFactory {
	
	private CommunicateManagerFactory(){
		
	}
	
	/**
	 * Holder idiom: the single instance is built when getInstance first loads this nested class.
	 */
	private static class InstanceHolder{
		private static final CommunicateManagerFactory instance = new CommunicateManagerFactory();
	}
	
	public static CommunicateManagerFactory getInstance(){
		return InstanceHolder.instance;
	}
	
	public CommunicationManager createCommunicator(Context mContext,ValberiaDevice device){
		CommunicationManager communicator = null;
		
		// getType reads through the BluetoothDevice, so the device must be set before this call.
		switch(device.getType()){
		case android.bluetooth.BluetoothDevice.DEVICE_TYPE_CLASSIC:
			//使用经典蓝牙通信
			communicator = new ClassicCommunicateManager(mContext, device);
			break;
		case android.bluetooth.BluetoothDevice.DEVICE_TYPE_LE:
			//使用BLE方式通信
			communicator = new BleCommunicateManager(mContext, device);
			break;
		case android.bluetooth.BluetoothDevice.DEVICE_TYPE_DUAL:
			//使用BLE方式通信
			communicator = new BleCommunicateManager(mContext, device);
			break;
		case android.bluetooth.BluetoothDevice.DEVICE_TYPE_UNKNOWN:
			break;
		}
		
		
		return communicator;
	}
}
