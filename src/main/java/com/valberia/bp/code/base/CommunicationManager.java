package com.valberia.bp.code.base;

import android.bluetooth.BluetoothDevice;

import com.valberia.bp.code.callback.CommunicateCallback;

/**
 * 通信方式管理基类，负责监听系统服务、通信能力。 不同通信方式实现
 */
public abstract class CommunicationManager {
	/**
	 * 开始连接的方法
	 * 
	 * @param device
	 *            对应设备
	 * @param callback
	 *            回调监听函数，当状态改变时回调
	 */
	public abstract void connect(BluetoothDevice device,
			CommunicateCallback callback);

	/**
	 * 断开连接的方法
	 */
	public abstract void disconnect();

	/**
	 * 发送数据的方法
	 * 
	 * @param data
	 *            数据
	 */
	public abstract void send(byte[] data);

	/**
	 * 读取数据的方法
	 */
	public abstract byte[] readData();
	
}
