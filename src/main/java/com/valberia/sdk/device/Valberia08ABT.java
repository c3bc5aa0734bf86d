package com.valberia.sdk.device;

import android.util.Log;

import com.valberia.sdk.base.BaseCommunicateManager;
import com.valberia.sdk.base.ValberiaDevice;
import com.valberia.sdk.callback.CommunicateCallback;
import com.valberia.sdk.callback.ContectDeviceInterface;
import com.valberia.sdk.connect.ValberiaSdk;
import com.valberia.sdk.tools.DataBuffer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Valberia08ABT extends ValberiaDevice implements ContectDeviceInterface {
	
	String TAG ="Valberia08ABT";
	private CommunicateCallback callback;
	int packageCount =0;
	//总共的数据数量
	int allCount =0;
	//还未上传的数据组数
	int unUpLoad =0;
	//记录每组数据包
	int lastPackageNum =10;
	//已请求的存储信息类型
	int dataType =0;
	//上传的JSON数据
	private JSONArray jsonArray = new JSONArray();
	private JSONArray dataJsonArray = new JSONArray();
	DataBuffer buffer = new DataBuffer();
	/**
	 * tempList holds the group being received. Only a group that arrives complete and in order
	 * moves into realList, which gathers the whole download.
	 */
	public List<BloodPressure> tempList = new ArrayList<BloodPressure>();
	public List<BloodPressure> realList = new ArrayList<BloodPressure>();
	BaseCommunicateManager communicationManager;
	
	@Override
	public void connect(CommunicateCallback callback) {
		//获取扫描的血压计
		this.callback =callback;
		communicationManager.connect(getDevice(), callback);
	}
	
	@Override
	public void disconnect() {
		communicationManager.disconnect();
	}
	
	@Override
	public void sendData(byte[] data){
	}
	
	@Override
	public void readtimeData(){
		Log.e(TAG, "不支持实时的设备");
	}
	//数据处理
	@Override
	public void onDataReceived(byte[] data) {
		buffer.addData(data);
		byte head = buffer.getHead();
		switch (head){
		case (byte) 0xe0:
			// The 6-byte info reply holds two counts, each made of two 7-bit parts with the low
			// part first. Bytes 0x05, 0x01 give 5 + (1 << 7) = 133, and the largest count is
			// 16383.
			// A reply split over two chunks waits in the buffer for its last bytes.
			if (buffer.getSize() < 6) break;
			byte[] cmd = buffer.getData(6);
			//获取总共的数据数量
			allCount = (cmd[1]&0x7F) | (cmd[2]&0x7F) <<7 & 0xFFFF;
			//未上传的数据数量
			unUpLoad = (cmd[3]&0x7F) | (cmd[4]&0x7F) <<7 & 0xFFFF;
			Log.e(TAG, "一共有 "+allCount);
			Log.e(TAG, "未上传"+unUpLoad);
			JSONObject totalCountJson = new JSONObject();
			try {
				totalCountJson.put("TotalCount", allCount);
				jsonArray.put(totalCountJson);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			JSONObject notUploadJson = new JSONObject();
			try {
				notUploadJson.put("NotUpload", unUpLoad);
				jsonArray.put(notUploadJson);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// Pending records are fetched starting at group 0. With none pending and only the
			// type 0 request sent, time is synced again so that type 1 is requested. Otherwise the
			// result is reported.
			if (unUpLoad != 0) {
				//未上传编号为0的数据
				buffer.clear();
				communicationManager.sendData(Valberia08ABTCmd.getSingleData(0));
			}else if (dataType <= 1) {
				//设置时间同步
				communicationManager.sendData(Valberia08ABTCmd.setTime());
			} 
			else {
				disconnect();
				//交互结束，返回数据
				JSONObject dataJson = new JSONObject();
				try {
					dataJson.put("Root", "Data Received");
					dataJson.put("Info", jsonArray);
					dataJson.put("BloodPressureData", dataJsonArray);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				callback.onCommunicateSussess(dataJson.toString());
			}
			break;

		case (byte) 0xe1:
			// Records are 18 bytes each and several may be buffered together, so they are taken
			// until fewer than 18 bytes remain or a frame of another type comes first.
			while (buffer.getSize()>=18) {
				if (buffer.getHead() == (byte) 0xe1) {
					byte[] record = buffer.getData(18);
					BloodPressure bloodPressureData = byteToBloodPressure(record);
					tempList.add(bloodPressureData);
					// 10 means a new group is starting, so the expected package number goes back
					// to 0.
					if(lastPackageNum == 10){
						lastPackageNum = 0;
					}
					// The low nibble of byte 1 is the package number within a group, 0 to 9. Bit
					// 0x40 marks the last package of the transfer.
					if (lastPackageNum == (record[1]&0x0F)) {
						lastPackageNum++;
						//一组10包接收完整且未结束，请求下一组
						if (lastPackageNum == (0x0A)&&((record[1]&0x40)==0x00)) {
							for (int i = 0; i < tempList.size(); i++) {
								realList.add(tempList.get(i));
							}
							tempList.clear();
							buffer.clear();
							communicationManager.sendData(Valberia08ABTCmd.getSingleData(0x01));
						}
						//判断结束标志，数据接收完整
						if ((record[1]&0x40) !=0x00&&buffer.getSize()==0) {
							for (int i = 0; i < tempList.size(); i++) {
								realList.add(tempList.get(i));
							}
							tempList.clear();
							buffer.clear();
							Log.e(TAG, "共有数据"+realList.size());
							for (int i = 0; i < realList.size(); i++) {
								//编写成json格式
								JSONObject recordJson = new JSONObject();
								BloodPressure rec = realList.get(i);
								try {
									recordJson.put("WorkingMode", rec.mode);
									recordJson.put("MeasureMode", rec.measure);
									recordJson.put("Date", rec.date);
									recordJson.put("Status", rec.status);
									recordJson.put("SystolicPressure", rec.high);
									recordJson.put("DiastolicPressure", rec.low);
									recordJson.put("AvgPressure", rec.avg);
									recordJson.put("PulseRate", rec.pr);
									dataJsonArray.put(recordJson);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							//交互结束，返回数据
							JSONObject dataJson = new JSONObject();
							try {
								dataJson.put("Root", "Data Received");
								dataJson.put("Info", jsonArray);
								dataJson.put("BloodPressureData", dataJsonArray);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// While dataType is still 0, realList is emptied so its records are
							// not converted again, and a time sync starts another round.
							// dataJsonArray keeps the records already converted.
							if (dataType < 1) {
								//设置时间同步
								realList.clear();
								communicationManager.sendData(Valberia08ABTCmd.setTime());
							} else {
								// The closing command follows the isDelete flag from init: 0x7F
								// when it is set, 0x7E otherwise.
								if (ValberiaSdk.isDelete) {
									communicationManager.sendData(Valberia08ABTCmd.getSingleData(0x7F));
								} else {
									communicationManager.sendData(Valberia08ABTCmd.getSingleData(0x7E));
								}
								disconnect();
								callback.onCommunicateSussess(dataJson.toString());
								Log.e("", "数据传输完毕");
							}
						}
					}
					//数据包序号不对，重发当前组
					else {
						// A package out of order throws away the whole group. Setting 10 makes the
						// resent group start again at package 0, and 0x02 asks for the resend.
						lastPackageNum = 0x0A;
						tempList.clear();
						buffer.clear();
						Log.e(TAG, "重发当前组");
						communicationManager.sendData(Valberia08ABTCmd.getSingleData(0x02));
					}
				} else {
					break;
				}
			}
			break;
			
		case (byte) 0xf0:
			// The 0xF0 reply is consumed in 2-byte steps and any remainder is dropped before the
			// time sync.
			while (buffer.getSize() >= 2) {
				buffer.getData(2);
			}
			buffer.clear();
			communicationManager.sendData(Valberia08ABTCmd.setTime());
			break;
		//时间同步返回命令	
		case (byte) 0xf3:
			// After a time-sync reply, storage info is requested for type 0 and then type 1.
			// dataType counts the requests sent, so later replies request nothing. lastPackageNum
			// is reset so the next record opens a new group.
			while (buffer.getSize() >= 3) {
				buffer.getData(3);
			}
			buffer.clear();
			lastPackageNum =10;
			if (dataType <= 1) {
				communicationManager.sendData(Valberia08ABTCmd.getStoreageInfo(dataType));
				dataType ++;
			}
			break;
		}
	}
	
	@Override
	public void syncData() {
		communicationManager.sendData(Valberia08ABTCmd.reset());
	}
	@Override
	public void setCommunicationManager(BaseCommunicateManager communicationManager) {
		this.communicationManager = communicationManager;
	}
	
	public BloodPressure byteToBloodPressure(byte[] arr){
		BloodPressure bloodPressureData = new BloodPressure();
		//获取年月日时分秒
		int year = (arr[2] & 0x7F) +2000;
		int month = arr[3] & 0x0F;
		int day = arr[4] & 0x1F;
		int hour = arr[5] & 0x1F;
		int min = arr[6] & 0x3F;
		int second = arr[7] & 0x3F;
		bloodPressureData.date = year + "-"+ convertFomat(month) + "-" +convertFomat(day) 
							+ " " +convertFomat(hour) +":"+ convertFomat(min) + ":" +convertFomat(second);
		
		// Values not listed leave userType, mode and measure null.
		int userType = arr[8] &0x70;
		switch (userType) {
		case 0x00:
			bloodPressureData.userType = "0";
			break;
		case 0x10:
			bloodPressureData.userType = "16";
			break;
		case 0x20:
			bloodPressureData.userType = "32";
			break;
		}
//		mode
		int mode = arr[8] &0x0C;
		switch (mode) {
		case 0x00:
			bloodPressureData.mode = "0";
			break;
		case 0x04:
			bloodPressureData.mode = "4";
			break;
		case 0x08:
			bloodPressureData.mode = "8";
			break;
		}
		
		int measure = arr[8] &0x03;
		switch (measure) {
		case 0x00:
			bloodPressureData.measure = "0";
			break;
		case 0x01:
			bloodPressureData.measure = "1";
			break;
		case 0x02:
			bloodPressureData.measure = "2";
			break;
		}
		bloodPressureData.status = Integer.toString(arr[9] & 0x1F);
		// Byte 10 carries the eighth bit for the value bytes after it, since each of those holds
		// only 7 bits. Systolic: bit 0 completes byte 11 and bit 1 completes byte 12, which is the
		// high byte. For example, arr[10]=0x01, arr[11]=0x10, arr[12]=0x00 gives 0x90 = 144. Mean
		// pressure takes bit 2 for byte 13 and diastolic takes bit 3 for byte 14, so each is at
		// most 255.
		// 高压
		int HPressureLow = (arr[11] & 0x7F | ((((arr[10] & 0x01) << 7) & 0xFFFF)));
		int HPressureHigh = (arr[12] & 0x7F | ((((arr[10] & 0x02) << 6) & 0xFFFF)));
		bloodPressureData.high = Integer.toString(HPressureLow | (HPressureHigh << 8) & 0xFFFF);
		// 平均压
		bloodPressureData.avg = Integer.toString(arr[13] & 0x7F | ((((arr[10] & 0x04) << 5))));
		// 低压
		bloodPressureData.low = Integer.toString(arr[14] & 0x7F | ((((arr[10] & 0x08) << 4))));
		// 脉率
		int PRLow = (arr[15] & 0x7F | ((((arr[10] & 0x10) << 3) & 0xFFFF)));
		// Pulse rate uses bits 4 and 5 of byte 10 for bytes 15 and 16 in the same way as systolic.
		int PRHigh = (arr[16] & 0x7F | ((((arr[10] & 0x20) << 2) & 0xFFFF)));
		bloodPressureData.pr = Integer.toString((PRLow | ((PRHigh << 8) & 0xFFFF)) & 0xFFFF);
		
		return bloodPressureData;
	}
	
	public class BloodPressure{
		public String mode;
		public String measure;
		public String userType;
		public String date;
		public String status;
		public String high;
		public String low;
		public String avg;
		public String pr;
	}
	
	/**
	 * Pads to two digits: 7 becomes "07" and 12 stays "12".
	 */
	public static String convertFomat(int num){
		if (num < 10) {
			return "0" + num;
		}
		return num + "";
	}
}
