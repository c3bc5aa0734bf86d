/*
 * Maps an advertised device name to its protocol class by substring. NIBP01 and NIBP05 give
 * Nibp01Device, NIBP03 and NIBP04 give Valberia08ABTDevice, and any other name gives null.
 */
package com.valberia.bp.code.factory;

import com.valberia.bp.code.base.ValberiaDevice;
import com.valberia.bp.code.protocol.Valberia08ABTDevice;
import com.valberia.bp.code.protocol.Nibp01Device;

/**
 * 设备生产工厂
 */
public class DeviceFactory {
	
	private DeviceFactory(){
		
	}
	
	private static class InstanceHolder{
		private static final DeviceFactory instance = new DeviceFactory();
	}
	
	public static DeviceFactory getInstance(){
		return InstanceHolder.instance;
	}
	
	public ValberiaDevice createDevice(String deviceName){
		ValberiaDevice device = null;
		// The checks run in this order and the first match wins; the name must not be null.
		if(deviceName.contains("NIBP01")){
			device = new Nibp01Device();
		} else if(deviceName.contains("NIBP05")) {
			device = new Nibp01Device();
		} else if (deviceName.contains("NIBP03")) {
			device = new Valberia08ABTDevice();
		} else if (deviceName.contains("NIBP04")) {
			device = new Valberia08ABTDevice();
		}
		return device;
	}
}
