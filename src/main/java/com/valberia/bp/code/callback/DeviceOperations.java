package com.valberia.bp.code.callback;

import com.valberia.bp.code.base.CommunicationManager;

/**
 * 不同设备操作的接口
 */
public interface DeviceOperations {

	// 与设备通信连接
	public void connect(CommunicateCallback callback);

	// 与设备断开通信
	public void disconnect();

	// 发送数据给设备
	public void sendData(byte[] data);

	// 读取数据，读取设备返回的值
	public void readtimeData();

	// 被动监听数据
	public void onDataReceived(byte[] data);

	// 同步数据
	public void syncData();

	/**
	 * ValberiaSdk calls this before connect, so the device has its transport when connecting.
	 */
	public void setCommunicationManager(CommunicationManager communication);

}
