/*
 * Front end of the SDK. init stores the device type and the delete flag in static fields.
 * startBluetoothSearch runs a BLE scan that reports named devices to the caller until a timer or
 * stopBluetoothSearch ends it. startCommunicate turns a scanned device into a protocol device plus
 * a transport and starts the connection. init must come before searching, and GattUuids needs its
 * device type before services are discovered.
 */
package com.valberia.bp.code.connect;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.valberia.bp.code.base.CommunicationManager;
import com.valberia.bp.code.base.ValberiaDevice;
import com.valberia.bp.code.callback.BluetoothSearchCallback;
import com.valberia.bp.code.callback.CommunicateCallback;
import com.valberia.bp.code.factory.CommunicateManagerFactory;
import com.valberia.bp.code.factory.DeviceFactory;
import com.valberia.bp.code.factory.GattUuids;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Sdk功能类，连接或断开设备，接收连接操作状态和数据。
 *
 */
@SuppressLint("NewApi")
public class ValberiaSdk {
    //判断是否为49而删除数据
    public static boolean isDelete=false;
	private String logTag = "ValberiaSdk";

	private boolean initialized = false;

	public static String type = "";

	/**
	 * 提供给外部初始化的方法,参数为String
	 *
	 */
	@SuppressLint({"NewApi", "MissingPermission"})
	public void init(String deviceType, boolean isDeleteData) {
		initialized = true;
		// Static, so it applies to every instance and connection. An empty type makes GattUuids
		// return no UUIDs.
		GattUuids.deviceType=deviceType;
		isDelete=isDeleteData;
		Log.e(logTag,"是否删除"+isDelete);
	}

	/**
	 * 当前SDK的蓝牙搜索回调接口
	 */
	private BluetoothSearchCallback searchCallback;
	/**
	 * 当前SDK的蓝牙通信回调接口
	 */
	private CommunicateCallback communicateCallback;

	/**
	 * 与指定设备进行连接并通信
	 */
	private ValberiaDevice connectedDevice = null;

	/**
	 * 根据连接后设备获取当前通信方式
	 */
	private CommunicationManager communicator = null;

	/**
	 * 蓝牙适配器，用于搜索蓝牙设备
	 */
	BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

	/**
	 * 搜索超时定时器
	 */
	private Timer searchTimer;

	/**
	 * 搜索的超时时间
	 */
	private int searchTimeout;

	/**
	 * 判断是否正在搜索指定设备
	 */
	private boolean scanning;

	/**
	 * 错误代码
	 */
	private int errorCode;

	/***********************************************************************
	 * 蓝牙基本操作方法，搜索、连接操作。
	 *********************************************************************/

	/**
	 * 扫描设备的回调监听
	 */
	private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] record) {
			// Devices without a name are dropped, which also keeps null names out of DeviceFactory
			// in startCommunicate. Each advertisement creates a new object, so the same device can
			// be reported many times.
			if (device.getName() == null) {
				return;
			}
			ValberiaDevice valberiaDevice = new ValberiaDevice();
			valberiaDevice.setDevice(device);
			valberiaDevice.setRecord(record);
			valberiaDevice.setRssi(rssi);

			searchCallback.onValberiaDeviceFound(valberiaDevice);
		}
	};

	/**
	 * 停止蓝牙设备搜索
	 *
	 */
	public void stopBluetoothSearch() {
		// 关闭搜索定时器
		if (this.searchTimer != null) {
			this.searchTimer.cancel();
		}

		// 关闭蓝牙设备搜索
		bluetoothAdapter.stopLeScan(leScanCallback);
		this.scanning = false;
	}

	/**
	 * 当调用了init()后才可开启蓝牙搜索。搜索的结果通过了回调方式传递，由参数提供回调实现类对象。
	 *
	 * @param callback
	 *            : 蓝牙搜索的回调对象
	 * @param timeoutMillisecond
	 *            : 搜索超时时间(毫秒)，大于0时到时后停止搜索
	 */
	@SuppressLint("NewApi")
	public void startBluetoothSearch(final BluetoothSearchCallback callback,
			int timeoutMillisecond) {
		// Error codes are 2 when init has not run, 0 when there is no adapter and 1 when Bluetooth
		// is off; only code 2 is also stored in errorCode.
		if (!initialized) {
			this.errorCode = 2;
			callback.onSearchError(errorCode);
			return;
		}
		// 赋值搜索结果的回调对象以及搜索时常
		searchCallback = callback;
		searchTimeout = timeoutMillisecond;

		// 获取蓝牙适配器
		if (bluetoothAdapter == null) {
			// 提示错误码0
			callback.onSearchError(0);
			return;
		}

		// 蓝牙适配器未开启
		if (!bluetoothAdapter.isEnabled()) {
			// 提示错误码1
			callback.onSearchError(1);
			return;
		}
		if (bluetoothAdapter.isDiscovering()) { // 如果蓝牙正在搜索设备 取消当前蓝牙设备的搜索
			bluetoothAdapter.cancelDiscovery();
		}

		// 扫描设备并设置此时扫描状态
		Log.e(logTag, "启动BLE搜索");
		bluetoothAdapter.startLeScan(leScanCallback);
		scanning = true;

		// 定时关闭设备扫描. The timer of an earlier search still running is cancelled first, so
		// that it cannot end this one.
		if (this.searchTimer != null) {
			this.searchTimer.cancel();
		}
		// With a timeout of 0 or less, no timer is set and the scan runs until stopBluetoothSearch
		// is called.
		if (searchTimeout > 0) {
			searchTimer = new Timer();
			searchTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Runs on the timer thread; onSearchComplete is called before the scan is
					// actually stopped.
					callback.onSearchComplete();
					stopBluetoothSearch();
				}
			}, searchTimeout);
		}
	}

	/***********************************************************************
	 * 连接设备通信方法，根据步骤： 获取设备对象、获取设备通信方式、连接设备
	 *********************************************************************/
	/**
	 * 根据扫描到的设备创建对应设备及通信方式，并开始连接
	 */
	public void startCommunicate(Context mContext, ValberiaDevice device,
			CommunicateCallback callback) {
		// 保存通信回调对象，断开连接时会用到
		communicateCallback = callback;
		// 通过扫描到的lescan的设备类来获取对应返回类型的ContecDevice设备
		connectedDevice = DeviceFactory.getInstance().createDevice(
				device.getName());
		// 如果创建了ContecDevice设备类成功，取到之前连接过的设备，通过得到设备通信方式
		if (connectedDevice != null) {
			// Only the platform device and the advertisement bytes are copied into the new
			// protocol object; rssi is not.
			connectedDevice.setDevice(device.getDevice());
			connectedDevice.setRecord(device.getRecord());
			Log.e(logTag, "创建设备成功");
			communicator = CommunicateManagerFactory.getInstance()
					.createCommunicator(mContext, connectedDevice);
			// 如果创建了通信方式类成功，设备开始连接
			if (communicator != null) {
				Log.e(logTag, "创建通信方式成功");
				connectedDevice.setCommunicationManager(communicator);
				connectedDevice.connect(callback);
			} else {
				Log.e(logTag, "创建通信方式失败");
				// 没有连接成功则提示错误码1
				this.errorCode = 1;
				// Reached when CommunicateManagerFactory returns null for a device of unknown
				// type.
				callback.onCommunicateFailed(errorCode);
			}
		} else {
			Log.e(logTag, "创建设备失败");
			// 没有连接成功则提示错误码0
			this.errorCode = 0;
			callback.onCommunicateFailed(errorCode);
		}
	}

	/**
	 * 断开与设备的通信
	 */
	public void stopCommunicate() {
		// 如果连接上设备则断开连接
		if (connectedDevice != null) {
			connectedDevice.disconnect();
		}
		// 如果调用则断开与设备的通信
		if (communicateCallback != null) {
			// Sent on every stop once a callback has been stored, even if no device was connected,
			// so code 7 marks the end of a session for the caller.
			communicateCallback.onCommunicateFailed(7);
		}
		// 关闭连接后设备为空值
		connectedDevice = null;
	}
}
