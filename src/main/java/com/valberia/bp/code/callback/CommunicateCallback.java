package com.valberia.bp.code.callback;

/**
 * 数据通信回调接口
 */
public interface CommunicateCallback {
	
	/**
	 * 当与设备通信数据成功时回调
	 * 
	 * @param json
	 *            : 下载的数据(JSON)
	 */
	public void onCommunicateSuccess(String json);
	
	/**
	 * 当与设备通信数据失败时回调
	 * 
	 * @param errorCode
	 *            : 错误代码
	 */
	public void onCommunicateFailed(int errorCode);
	
	/**
	 * 当与设备通信数据中时回调
	 * 
	 * @param step
	 *            : 进行代码
	 */
	public void onCommunicateProgress(int step);

}
