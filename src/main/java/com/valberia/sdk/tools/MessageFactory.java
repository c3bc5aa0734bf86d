package com.valberia.sdk.tools;

/**
 * 消息类型定义，供蓝牙数据接收过程，调用接口函数时使用
 *
 */
public class MessageFactory {
	/**
	 * 蓝牙已连接
	 */
	public static final int MESSAGE_CONNECTED				  		 = 0x01;
	/**
	 * 蓝牙已断开
	 */
	public static final int MESSAGE_DISCONNECTED					 = 0x02;
	/**
	 * 读取蓝牙特征值
	 */
	public static final int MESSAGE_DATA_READ						 = 0x03;
	/**
	 * 蓝牙特征值通知
	 */
	public static final int MESSAGE_DATA_NOTIFY					     = 0x04;
	/**
	 * 蓝牙数据发送结束
	 */
	public static final int MESSAGE_DATA_FINISHED                    = 0x05;
	/**
	 * 扫描设备上的服务完成
	 */
	public static final int MESSAGE_SCAN_SERVICE_FINISHED            = 0x06;
	/**
	 * 一包数据发送完成标志
	 */
	public static final int MESSAGE_ONE_PACKAGE_WRITE_FINISHED       = 0x07;
	/**
	 * 一次数据发送完成标志，当多个包都发送出去以后，才执行一次
	 */
	public static final int MESSAGE_ONE_WRITE_FINISHED               = 0x08;
	/**
	 * 连接成功后，扫描设备上的服务异常
	 */
	public static final int MESSAGE_SCAN_SERVICE_ERROR               = 0x09;
}
