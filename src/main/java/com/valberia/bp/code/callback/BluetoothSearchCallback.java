package com.valberia.bp.code.callback;

import com.valberia.bp.code.base.ValberiaDevice;

/**
 * 蓝牙搜索回调接口
 */
public interface BluetoothSearchCallback {

	/**
	 * 当搜索到设备时被回调，可能会重复回调同一个设备
	 * 
	 * @param device
	 *            : 搜索到的蓝牙设备
	 */
	public void onValberiaDeviceFound(ValberiaDevice device);

	/**
	 * 当搜索完成时回调
	 */

	public void onSearchComplete();

	/**
	 * 当搜索发生异常时回调
	 * 
	 * @param error
	 *            : 错误代码 0.当前设备蓝牙适配器不可用 1.当前设备蓝牙未开启 2.未初始化
	 */
	public void onSearchError(int error);
}
