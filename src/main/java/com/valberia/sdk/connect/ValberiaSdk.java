/*
 * Wraps Bluetooth LE search and device connection for the blood pressure SDK. init stores the
 * device type in UuidFactory.type and the delete flag in the static isDelete, and must run before
 * startBluetoothSearch. startBluetoothSearch checks the adapter, starts an LE scan, and can start
 * a timer thread that stops the scan and reports completion. leScanCallback forwards each named
 * result to the callback saved by the latest search. startCommunicate builds a device and a
 * communication manager through two factories, links them and connects, and reports either failure
 * to its callback.
 */
package com.valberia.sdk.connect;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.valberia.sdk.base.BaseCommunicateManager;
import com.valberia.sdk.base.ValberiaDevice;
import com.valberia.sdk.bean.CommunicateErrorCode;
import com.valberia.sdk.bean.SearchErrorCode;
import com.valberia.sdk.callback.BluetoothSearchCallback;
import com.valberia.sdk.callback.CommunicateCallback;
import com.valberia.sdk.factory.CommunicateManagerFactory;
import com.valberia.sdk.factory.ValberiaFactory;
import com.valberia.sdk.factory.UuidFactory;

/** 
 * 代码调用逻辑
 * 
 * 		1. 初始化设置
 * 		sdk.init("08B", true);
 * 
 * 		2. 搜索设备
 * 		sdk.startBluetoothSearch(callback, millis);
 * 		&	停止搜索
 * 		sdk.stopBluetoothSearch();
 * 
 * 		3. 连接设备（需要传递上下文）
 * 		sdk.startCommunicate(MainActivity.this,device, callback);
 * 
 */

@SuppressLint("NewApi")
public class ValberiaSdk {
	private String TAG = "ValberiaSdk";
	
	private BaseCommunicateManager communicateManager = null;
	/**
	 * Shared with leScanCallback, so found devices go to the callback of the most recent
	 * successful startBluetoothSearch call.
	 */
	private BluetoothSearchCallback callback;
	private ValberiaDevice targetDevice;	
	private int errorCode;
	/**
	 * Only init sets this. startBluetoothSearch reports SDK_NOT_INIT while it is false, but
	 * startCommunicate does not check it.
	 */
	private boolean isInited = false;
	public  static String type = "";
	public static boolean isDelete = false;
	//超时检测
	private int overtime;
	private boolean isSearching;
	/**
	 * Together with isSearching, this lets a timer thread tell whether the search it was started
	 * for is still running.
	 */
	private Thread threadTimer;
	public ValberiaSdk() {
	}
	
	/**
	 * 引入SDK需要首先调用这个方法，传入两个参数
	 * @param type 血压计的蓝牙名字，比如"08A”
	 * @param isDelete 是否要删除设备内的数据
	 */
	public void init(String type,boolean isDelete){
		isInited = true;
		UuidFactory.type = type;
		ValberiaSdk.isDelete = isDelete;
	}
	
	/** ---------------------- 蓝牙搜索部分*/
	BluetoothAdapter mBluetoothAdapter =BluetoothAdapter.getDefaultAdapter();
	
	public void stopBluetoothSearch() {
		mBluetoothAdapter.stopLeScan(leScanCallback);
		isSearching = false;
		// Clearing the reference makes a pending timer thread's identity check fail, so it neither
		// stops a later scan nor reports completion.
		threadTimer = null;
	}

	/**
	 * 开始搜索蓝牙设备，timeOut 大于0时到时自动停止搜索
	 */
	public void startBluetoothSearch(final BluetoothSearchCallback callback,int timeOut) {
		// The check runs before the callback is stored, so a rejected call leaves the previous
		// search callback in place.
		if (!isInited) {
			errorCode = SearchErrorCode.SDK_NOT_INIT;
			callback.onSearchError(errorCode);
			return;
		}
		this.callback = callback;
		overtime = timeOut;
		//判断蓝牙设备是否正常使用
		if (mBluetoothAdapter ==null) {
			callback.onSearchError(SearchErrorCode.BLUETOOTH_ADAPTER_NULL);
			return;
		}
		if (!mBluetoothAdapter.isEnabled()) {
			callback.onSearchError(SearchErrorCode.BLUETOOTH_ADAPTER_NOT_ENABLE);
			return;
		}
		if (mBluetoothAdapter.isDiscovering()) {
			mBluetoothAdapter.cancelDiscovery();
		}
		//开始搜索
		Log.e(TAG, "启动BLE搜索");
		mBluetoothAdapter.startLeScan(leScanCallback);
		isSearching = true;
		// A timeout of zero or less starts no timer, and the scan then runs until
		// stopBluetoothSearch is called.
		if (overtime > 0) {
			//启动超时检测线程
			threadTimer = new Thread() {
			
				@Override
				public void run() {
					try {
						Thread.sleep(overtime);
					} catch (InterruptedException e) {
						// An interrupt ends the wait early and still reaches the check below.
						e.printStackTrace();
					}
					// If stopBluetoothSearch ran before the timeout, isSearching is false, or a later
					// search has its own timer thread, and onSearchComplete is not sent.
					if (isSearching && threadTimer == this) {
						stopBluetoothSearch();
						callback.onSearchComplete();
					}
				}
			};
			threadTimer.start();
		}
		
	}
	//实现搜索回调
	private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			// Results without a name are dropped; every other result, including repeats of the
			// same device, is forwarded.
			if (device.getName() == null) {
				return;
			}
			//返回ContecDevice类对象
			ValberiaDevice contectDevice = new ValberiaDevice();
			contectDevice.setDevice(device);
			contectDevice.setRecord(scanRecord);
			contectDevice.setRssi(rssi);
			callback.onValberiaDeviceFound(contectDevice);
		}
	};
	
	/** ---------------------- 建立连接的管理*/

	public void startCommunicate(Context context,ValberiaDevice valberiaDevice,CommunicateCallback callback) {
		//建立血压设备类
		targetDevice = ValberiaFactory.getInstance().createContectDevice(valberiaDevice.getName());
		//判断设备建立是否成功
		if (targetDevice != null) {
			// Only the Bluetooth device and scan record are copied onto the factory-made device;
			// the RSSI is not.
			targetDevice.setDevice(valberiaDevice.getDevice());
			targetDevice.setRecord(valberiaDevice.getRecord());
			Log.e(TAG, "创建设备成功");
			//创建设备通信方式类
			communicateManager = CommunicateManagerFactory.getInstance().createManager(context,targetDevice);
			//建立通信方式类是否成功
			if (communicateManager != null) {
				Log.e(TAG, "创建通信方式成功");
				//设置通信和血压计交互
				targetDevice.setCommunicationManager(communicateManager);
				//连接血压计
				targetDevice.connect(callback);
			} else {
				Log.e(TAG, "创建通信方式失败");
				errorCode = CommunicateErrorCode.NO_SUPPORTED_BLUETOOTH_TYPE;
				callback.onCommunicateFailed(errorCode);
			}
		} else {
			Log.e(TAG, "创建设备失败");
			errorCode = CommunicateErrorCode.NOT_SUPPORTED_DEVICE;
			callback.onCommunicateFailed(errorCode);
		}
	}
}
