/*
 * Holds one scanned Bluetooth device: the platform device, its signal strength and its
 * advertisement bytes, and carries them between screens as a Parcelable. The device operations are
 * empty here. The scan callback in ValberiaSdk fills plain instances, and DeviceFactory creates
 * the subclasses that connect and exchange data.
 */
package com.valberia.bp.code.base;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import com.valberia.bp.code.callback.CommunicateCallback;
import com.valberia.bp.code.callback.DeviceOperations;

import java.nio.charset.StandardCharsets;

/**
 * 设备基类，保存连接过的设备信息。 继承Parcelable接口，方便跳转界面时设备信息的在各界面间的传送。 预留方法，不同通信方式实现
 */
public class ValberiaDevice implements Parcelable, DeviceOperations {

	// 设备数据原材料BluetoothDevice
	public BluetoothDevice device;

	// 扫描到的信号强度
	public int rssi;

	// 记录扫描到的广播数据信息
	public String record;

	/**
	 * Not written to the parcel, so a copy rebuilt from a Parcel has a null callback.
	 */
	public CommunicateCallback callback;

	public static final Parcelable.Creator<ValberiaDevice> CREATOR = new Creator<ValberiaDevice>() {

		@Override
		public ValberiaDevice createFromParcel(Parcel source) {

			return new ValberiaDevice(source);
		}

		@Override
		public ValberiaDevice[] newArray(int size) {

			return new ValberiaDevice[size];
		}
	};

	public ValberiaDevice() {

	}

	/**
	 * Kept as ISO-8859-1 text, one char a byte, so getRecord returns the scan bytes unchanged.
	 */
	public void setRecord(byte[] record) {
		this.record = new String(record, StandardCharsets.ISO_8859_1);
	}

	public byte[] getRecord() {
		// Reverses setRecord and gives back the original bytes; a record must have been set or
		// parceled first.
		return this.record.getBytes(StandardCharsets.ISO_8859_1);
	}

	public void setRssi(int rssi) {
		this.rssi = rssi;
	}

	public int getRssi() {
		return this.rssi;
	}

	public void setDevice(BluetoothDevice device) {
		this.device = device;
	}

	public BluetoothDevice getDevice() {
		return this.device;
	}

	public String getMac() {
		// Like getName and getType, this reads through device, so setDevice or a parceled device
		// must come first.
		return this.device.getAddress();
	}

	public String getName() {
		return this.device.getName();
	}

	public int getType() {
		return this.device.getType();
	}

	/*****************************************************
	 * 不同设备各做不同实现
	 ***************************************************/

	// 与设备握手连接
	@Override
	public void connect(CommunicateCallback callback) {

	}

	// 断开设备握手连接
	@Override
	public void disconnect() {

	}

	// 发送数据
	@Override
	public void sendData(byte[] data) {

	}

	// 读取数据(主动读取)
	@Override
	public void readtimeData() {

	}

	// 读取数据(被动接收)
	@Override
	public void onDataReceived(byte[] data) {

	}

	// 同步数据
	@Override
	public void syncData() {

	}

	// 取得设备的通信方式对象
	@Override
	public void setCommunicationManager(CommunicationManager communication) {

	}

	@Override
	public int describeContents() {

		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The private Parcel constructor below must read in this same order: device, record, rssi.
		dest.writeParcelable(this.device, flags);
		dest.writeString(this.record);
		dest.writeInt(this.rssi);
	}

	private ValberiaDevice(Parcel source) {
		this.device = source
				.readParcelable(BluetoothDevice.class.getClassLoader());
		this.record = source.readString();
		this.rssi = source.readInt();
	}

	/**
	 * Pads to two digits. Any value below 10, negative ones included, gets a leading "0", so 7
	 * gives "07" and 12 stays "12".
	 */
	public static String convertFomat(int value) {
		if (value < 10) {
			return "0" + value;
		}
		return value + "";
	}
}
