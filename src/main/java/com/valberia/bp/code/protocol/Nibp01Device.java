/*
 * Runs a download session with a blood pressure monitor through a CommunicationManager, which must
 * be set before any other call. syncData opens the exchange. onDataReceived appends each incoming
 * chunk to a buffer, dispatches on the head byte and answers every whole frame with the next
 * command from CommandBuilder. Records arrive in groups of ten, checked by the index in byte 1. A
 * complete group gets ack 1, a gap gets ack 2, and the record flagged as last turns the pass into
 * JSON. groupIndex, retryCount and the record lists carry state between chunks. infoArray and
 * dataArray grow for the object's lifetime and make up the report given to the callback.
 */
package com.valberia.bp.code.protocol;

import android.util.Log;

import com.valberia.bp.code.base.CommunicationManager;
import com.valberia.bp.code.base.ValberiaDevice;
import com.valberia.bp.code.callback.CommunicateCallback;
import com.valberia.bp.code.callback.DeviceOperations;
import com.valberia.bp.code.connect.ValberiaSdk;
import com.valberia.bp.code.tools.ReceiveBuffer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Same session flow as Valberia08ABTDevice, except at the end of a pass with records: the keep or
 * delete ack goes out on every pass, and retryCount <= 1 starts another pass.
 */
public class Nibp01Device extends ValberiaDevice implements DeviceOperations {
	private  String logTag = "NIBP01"; //log tag
	/**
	 * 14-bit count from the info frame, written into infoArray each time one arrives.
	 */
	private  int totalCount = 0; //总共数据总条数
	private  int notUploadCount = 0; //未上传数据总条数
	/**
	 * Index expected of the next record in the current group; 10 means no group is open, and the
	 * next record resets it to 0.
	 */
	private  int groupIndex = 10; //数据分组索引
	/**
	 * Rises only in the 0xf3 branch and stops at 2. Once it reaches 2, an info frame with nothing
	 * to upload and a finished pass both end the session.
	 */
	private  int retryCount = 0;//已发送的当前组请求次数
	private  boolean  debugEnabled;//log开关
	private  CommunicationManager commManager; // 蓝牙通信类
	private  CommunicateCallback callback;// 上一层回调函数
	/**
	 * 本地数据
	 */
	private  JSONArray infoArray = new JSONArray();
	/**
	 * Neither JSON array is cleared in this class, so each success report carries entries from
	 * every pass so far.
	 */
	private  JSONArray dataArray = new JSONArray();
	/**
	 * 数据缓冲区，将收到的数据缓存至缓冲区，再进行解析处理
	 */
	ReceiveBuffer buffer = new ReceiveBuffer();
	/**
	 * 存记录
	 */
	public class PressureRecord {
		/**
		 * Each field is the decimal string of a decoded value, ready to copy into JSON.
		 */
		public String workingMode;
		public String userId;
		public String measureMode;
		public String date;
		public String status;
		public String systolicPressure;
		public String avgPressure;
		public String diastolicPressure;
		public String pulseRate;
	}
	/**
	 * 每一组数据
	 */
	public List<PressureRecord> pendingRecords = new ArrayList<PressureRecord>();
	/**
	 * pendingRecords holds the group still arriving, and allRecords collects finished groups until
	 * the pass ends.
	 */
	public List<PressureRecord> allRecords = new ArrayList<PressureRecord>();

	public Nibp01Device() {
		this.debugEnabled = true;
	}
	/**
	 * 数据解析并处理，对于蓝牙数据的分包问题，统一进行处理
	 */
	@Override
	public void onDataReceived(byte[] chunk)   {
		// Chunks can split or join frames, so bytes are appended first and only whole frames are
		// taken out.
		buffer.append(chunk);
		// A head byte that matches no case consumes nothing, leaving every byte buffered.
		byte type = buffer.peek();
		switch(type) {
			case (byte)0xe0: // 数据信息
				// A frame split over two chunks waits in the buffer for its last bytes.
				if (buffer.available() < 6) break;
				byte[] data = buffer.read(6);
				// Counts are two 7-bit bytes, low first: data[1] = 5 and data[2] = 1 give 5 | 1 <<
				// 7 = 133.
				totalCount = data[1] & 0x7f | (data[2] & 0x7f) << 7;
				notUploadCount = (data[3] & 0x7f | (data[4] & 0x7f) << 7);
				if (debugEnabled) {
					Log.e(logTag,"一共有 " + totalCount);
					Log.e(logTag,"未上传" + notUploadCount);
				}
				JSONObject totalCountObject = new JSONObject();
				JSONObject notUploadObject = new JSONObject();
				try {
					totalCountObject.put("TotalCount",totalCount);
					infoArray.put(totalCountObject);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					notUploadObject.put("NotUpload",notUploadCount);
					infoArray.put(notUploadObject);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Any bytes buffered after the info frame are dropped before ack 0 asks for the
				// records.
				if (notUploadCount != 0) {
					buffer.clear();
					commManager.send(CommandBuilder.buildAckCommand(0));//获取旧数据 // 0b0000
				}
				else {
					// With nothing to upload, a time sync keeps the session going until two group
					// requests have gone out. After that it disconnects and reports what was
					// collected.
					if (retryCount <= 1) {
						commManager.send(CommandBuilder.buildTimeSyncCommand());
					} else {
						disconnect();
						JSONObject jsonObj = new JSONObject();
						try {
							jsonObj.put("Root","Data Received");
							jsonObj.put("Info",infoArray);
							jsonObj.put("BloodPressureData",dataArray);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						callback.onCommunicateSuccess(jsonObj.toString());
					}
				}
				break;
			case (byte)0xe1: // PressureRecord
				// Only whole 18-byte records are parsed. A partial one, or a frame of another type,
				// waits for the next chunk.
				while (buffer.available() >= 18) {
					// A head byte other than 0xe1 ends the loop and keeps the bytes for a later
					// chunk.
					if (buffer.peek() == (byte) 0xe1) {
						byte[] bpData = buffer.read(18);
						PressureRecord record = parseRecord(bpData);
						pendingRecords.add(record);
						if (groupIndex == 10)
                        groupIndex = 0;
						// The low nibble of byte 1 is the record's position in its group, and bit
						// 0x40 marks the last record of the pass.
						int readIndex = bpData[1] & 0x0f;
						// A record out of order discards the group and asks for it again in the
						// else branch.
						if (groupIndex ==  readIndex) {
							groupIndex++;
							// Ten records in order without the last flag make a full group. It
							// moves to allRecords, clear drops any bytes past the tenth record,
							// and ack 1 asks for the next group.
							if (groupIndex == 10 && (bpData[1] & 0x40)  == 0) {
								for (int i = 0; i < pendingRecords.size();i++){
									allRecords.add(pendingRecords.get(i));
								}
								// 清除缓存
								pendingRecords.clear();
								buffer.clear();
								commManager.send(CommandBuilder.buildAckCommand(1));// 0b0001 请求下一组
							} else if ((bpData[1] & 0x40)  == 0x40 && buffer.available() == 0) {//最后一帧
								for (int i = 0; i < pendingRecords.size();i++){
									allRecords.add(pendingRecords.get(i));
								}
								pendingRecords.clear();
								buffer.clear();
								Log.e(logTag,"共有数据" + allRecords.size());
								// Each record of the pass becomes one JSON object; userId is
								// decoded but not copied.
								for (int i = 0; i < allRecords.size(); i ++) {
									JSONObject jsonObj = new JSONObject();
									PressureRecord rec = allRecords.get(i);
									try {
										jsonObj.put("WorkingMode",rec.workingMode);
										jsonObj.put("MeasureMode",rec.measureMode);
										jsonObj.put("Date",rec.date);
										jsonObj.put("Status",rec.status);
										jsonObj.put("SystolicPressure",rec.systolicPressure);
										jsonObj.put("DiastolicPressure",rec.diastolicPressure);
										jsonObj.put("AvgPressure",rec.avgPressure);
										jsonObj.put("PulseRate",rec.pulseRate);
										dataArray.put(jsonObj);
									} catch (JSONException e) {
										e.printStackTrace();
									}

								}
								JSONObject jsonObj = new JSONObject();
								try {
									jsonObj.put("Root","Data Received");
									jsonObj.put("Info",infoArray);
									jsonObj.put("BloodPressureData",dataArray);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								// Below two requests, allRecords is emptied and the ack goes out
								// at once. A time sync follows 200 ms later on its own thread, and
								// nothing is reported yet.
								if (retryCount <= 1) {
									allRecords.clear();
									if (ValberiaSdk.isDelete) {
										Log.e(logTag,"删除数据");
										commManager.send(CommandBuilder.buildAckCommand(127));
									} else {
										Log.e(logTag,"保留数据");
										commManager.send(CommandBuilder.buildAckCommand(126));
									}
									//发送一个时间同步指令
									new Thread() {
										@Override
										public void run() {
											try {
												Thread.sleep(200);
												commManager.send(CommandBuilder.buildTimeSyncCommand());
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
										}
									}.start();
								} else {
									if (ValberiaSdk.isDelete) {
										Log.e(logTag,"删除数据");
										commManager.send(CommandBuilder.buildAckCommand(127));
									} else {
										Log.e(logTag,"保留数据");
										commManager.send(CommandBuilder.buildAckCommand(126));
									}
									// The disconnect waits 600 ms on its own thread so the ack can
									// go out first, while the success report below runs without
									// waiting.
									new Thread() {
										@Override
										public void run() {
											try {
												Thread.sleep(600);
												disconnect();
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
										}
									}.start();
									callback.onCommunicateSuccess(jsonObj.toString());
									Log.e("","数据传输完毕");
								}

							}
						} else {
							// Resetting to 10 makes the resent group start again at index 0.
							groupIndex = 10;
							pendingRecords.clear();
							buffer.clear();
							Log.e(logTag,"重发当前组");
							commManager.send(CommandBuilder.buildAckCommand(2));// 0b0010 请求重发当前组
						}
					} else {
						break;
					}
				}
				break;
			case (byte)0xf0: // TimeSet
				// Drains whole 2-byte frames, and clear then drops any odd byte left over.
				while (buffer.available() >= 2){
					buffer.read(2);
				}
				buffer.clear();
				commManager.send(CommandBuilder.buildTimeSyncCommand());// 时间同步
				// Progress 4 is reported right after the time sync goes out.
				callback.onCommunicateProgress(4);
				break;
			case (byte)0xf3: // SetCurrentGroup
				// Drains whole 3-byte frames, and clear removes any remainder.
				while (buffer.available() >= 3){
					buffer.read(3);
				}
				buffer.clear();
				// A group is about to be sent, so the expected index starts over.
				groupIndex = 10;
				if (retryCount <= 1) {
					// retryCount is the attempt: 0 sends 0x90 and 1 sends 0x94. At 2 the frame is
					// consumed with no reply.
					commManager.send(CommandBuilder.buildRequestGroupCommand(retryCount));// 发送当前组
					this.retryCount++;
				}

				break;
		}
	}


	@Override
	public void syncData() {
		// Opens the exchange, and the device's replies come back through onDataReceived.
		commManager.send(CommandBuilder.buildSyncCommand());
	}

	@Override
	public void setCommunicationManager(CommunicationManager manager) {
		// Every send goes through this manager, so it must be set before connect, syncData or any
		// incoming data.
		commManager = manager;
	}

	@Override
	public void connect(CommunicateCallback callback) {
		// Stored before connecting so the frame handlers can report progress and success.
		this.callback = callback;
		commManager.connect(this.getDevice(),callback);
	}

	@Override
	public void disconnect() {
		commManager.disconnect();
	}

	@Override
	public void sendData(byte[] data) {
		commManager.send(data);
	}

	@Override
	public void readtimeData() {
		Log.e(logTag,"不支持实时的设备");
	}

	/**
	 * 解析一条记录
	 * 年 1 字节，低7位有效。 2000 + x  例如：实际年份是：2007，则 x =07H。
	 * 月 1 字节，低4位有效。
	 * 日 1 字节，低5位有效。
	 * 时 1 字节，低5位有效。
	 * 分 1 字节，低6位有效。
	 * 秒 1 字节，低6位有效。
	 *
	 * @param bpData 一条18字节的记录数据
	 * @return 解析后的记录
	 */
	public PressureRecord parseRecord(byte[] bpData) {
		PressureRecord currentRecord = new PressureRecord();
		int pl;
		int mon, day, hour, minute, t;
		// Only bytes 2 to 16 are decoded here: byte 0 is the frame type, and byte 1 holds the
		// index and flags read by the caller.
		t = 2000 + (bpData[2] & 0x7f);   // year
		mon = bpData[3] & 0x0f;      // month
		day = bpData[4] & 0x1f;      // day
		hour = bpData[5] & 0x1f;     // hour
		minute = (bpData[6] & 0x3f); // min
		int second = bpData[7] & 0x3f;  //second
		// twoDigits pads each part, so month 3 prints as 03.
		currentRecord.date = t + "-" + twoDigits(mon) + "-" + twoDigits(day) + " " + twoDigits(hour) + ":" + twoDigits(minute) + ":" + twoDigits(second);
		// Bits 0x70 of byte 8 give the user id, 0x0c the working mode and 0x03 the measure mode. A
		// pattern with no case, such as 0x30 or a measure mode of 3, leaves that field null.
		switch (bpData[8] & 0x0070) {
			case 0x0000: {
				currentRecord.userId = "0";
				break;
			}
			case 0x0010: {
				currentRecord.userId = "16";
				break;
			}
			case 0x0020: {
				currentRecord.userId = "32";
				break;
			}
		}
		switch (bpData[8] & 0x000c) {
			case 0x0000: {
				currentRecord.workingMode = "0";
				break;
			}
			case 0x0004: {
				currentRecord.workingMode = "4";
				break;
			}
			case 0x0008: {
				currentRecord.workingMode = "8";
				break;
			}
		}
		switch (bpData[8] & 0x0003) {
			case 0x0000: {
				currentRecord.measureMode = "0";
				break;
			}
			case 0x0001: {
				currentRecord.measureMode = "1";
				break;
			}
			case 0x0002: {
				currentRecord.measureMode = "2";
				break;
			}
		}
		// Byte 10 carries the eighth bit of bytes 11 to 16, from bit 0 for byte 11 up to bit 5 for
		// byte 16.
		currentRecord.status = Integer.toString(bpData[9] & 0x1f); //measure status;
		t = ((bpData[10] & 0x01) << 7 | ((bpData[11]) & 0x7f))& 0xFFFF; //systolic pressure low byte
		pl = ((bpData[10] & 0x02) << 6 | ((bpData[12]) & 0x7f))& 0xFFFF;//systolic pressure high byte
		// Systolic is high << 8 plus low: byte 10 = 0x01, byte 11 = 4 and byte 12 = 0 give low 128
		// | 4 = 132, high 0 and a value of 132.
		t = ((pl << 8 )+ t  )& 0xFFFF;
		currentRecord.systolicPressure = Integer.toString(t);//systolic pressure

		// Bit 2 of byte 10 shifted left by 5 becomes 0x80, the top bit of the average.
		t = bpData[13] & 0x7f | (bpData[10] & 0x04) << 5;//avg pressure
		currentRecord.avgPressure = Integer.toString(t);//avg pressure

		// Bit 3 shifted left by 4 likewise becomes 0x80.
		pl = (bpData[14] & 0x7f | (bpData[10] & 0x08) << 4);// diastolic pressure
		currentRecord.diastolicPressure = Integer.toString(pl);
		t = (((bpData[15] & 0x7f) | (bpData[10] & 0x10) << 3 )& 0xFFFF);      //pulse rate low byte
		pl = (((bpData[16] & 0x7f) | (bpData[10] & 0x20) << 2 )& 0xFFFF) ;   //pulse rate high byte
		// Pulse rate is joined the same way as systolic, from bytes 15 and 16 and bits 4 and 5 of
		// byte 10.
		t = ((pl << 8) + t) & 0xFFFF;
		currentRecord.pulseRate = Integer.toString(t);
		return currentRecord;
	}

	public static String twoDigits(int i) {
		// Pads values below 10 with one zero: 5 gives 05 and 12 stays 12.
		return i < 10 ? "0" + i : "" + i;
	}



}
