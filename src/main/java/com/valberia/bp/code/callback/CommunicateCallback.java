package com.valberia.bp.code.callback;

/**
 * 数据通信回调接口
 */
public interface CommunicateCallback {
	
	/**
	 * 当与设备通信数据成功时回调
	 * 
	 * @param ValberiaCharacteristic
	 *            : 监听的数据类别
	 */
	public void onCommunicateSuccess(String ValberiaCharacteristic);
	
	/**
	 * 当与设备通信数据失败时回调
	 * 
	 * @param errorcode
	 *            : 错误代码
	 */
	public void onCommunicateFailed(int errorcode);
	
	/**
	 * 当与设备通信数据中时回调
	 * 
	 * @param percent
	 *            : 进行代码
	 */
	public void onCommunicateProgress(int percent);

}
