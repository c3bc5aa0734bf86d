/*
 * Describes one found Bluetooth device: the BluetoothDevice, its record bytes kept as text, and
 * its signal strength, and carries them between Android components as a Parcelable. MAC, name and
 * type are read from the wrapped device, so device must be set before they are called. Every
 * ContectDeviceInterface method has an empty body here and does nothing.
 */
package com.valberia.sdk.base;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import com.valberia.sdk.callback.CommunicateCallback;
import com.valberia.sdk.callback.ContectDeviceInterface;

import java.nio.charset.StandardCharsets;

public class ValberiaDevice implements Parcelable, ContectDeviceInterface
{
	/**
	 * Not written to the parcel, so an instance rebuilt by CREATOR has it null.
	 */
	public CommunicateCallback callback;

	public BluetoothDevice device;
	public String record;
	public int rssi;


	public ValberiaDevice()
	{

	}

	/**
	 * Stored as ISO-8859-1 text, one char a byte. getRecord re-encodes it with the same charset,
	 * so the bytes come back unchanged.
	 */
	public void setRecord(byte[] record)
	{
		this.record = new String(record, StandardCharsets.ISO_8859_1);
	}

	/**
	 * Needs setRecord to have run, since record starts null.
	 */
	public byte[] getRecord()
	{
		return this.record.getBytes(StandardCharsets.ISO_8859_1);
	}

	public void setRssi(int rssi)
	{
		this.rssi = rssi;
	}

	public int getRssi()
	{
		return rssi;
	}

	public void setDevice(BluetoothDevice device)
	{
		this.device = device;
	}

	public BluetoothDevice getDevice()
	{
		return device;
	}

	public String getMac()
	{
		return this.device.getAddress();
	}

	public String getName()
	{
		return this.device.getName();
	}

	public int getType()
	{
		return this.device.getType();

	}

	@Override
	public void connect(CommunicateCallback callback)
	{

	}

	@Override
	public void disconnect()
	{

	}

	@Override
	public void sendData(byte[] cmd)
	{

	}

	@Override
	public void readtimeData()
	{

	}

	@Override
	public void onDataReceived(byte[] data)
	{

	}

	@Override
	public void syncData()
	{

	}

	@Override
	public void setCommunicationManager(BaseCommunicateManager manager)
	{

	}


	/**
	 * Pads one-digit values with a leading zero: 7 gives "07", 12 gives "12".
	 */
	public static String convertFomat(int i)
	{
		if (i < 10)
		{
			return "0" + i;
		}
		else
		{
			return i + "";
		}

	}

	@Override
	public int describeContents()
	{
		return 0;
	}


	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Field order here must match the reads in the private constructor: device, record, then
		// rssi.
		dest.writeParcelable(device, flags);
		dest.writeString(record);
		dest.writeInt(rssi);
	}

	private ValberiaDevice(Parcel in)
	{
		device = in.readParcelable(BluetoothDevice.class.getClassLoader());
		record = in.readString();
		rssi = in.readInt();
	}

	public static final Parcelable.Creator<ValberiaDevice> CREATOR = new Parcelable.Creator<ValberiaDevice>()
	{
		public ValberiaDevice createFromParcel(Parcel source)
		{
			return new ValberiaDevice(source);
		}

		public ValberiaDevice[] newArray(int size)
		{
			return new ValberiaDevice[size];
		}
	};


}
