/*
 * Runs a download session with a blood pressure monitor through a CommunicationManager that must
 * be set before use. syncData opens it. onDataReceived buffers each chunk, dispatches on the head
 * byte and replies with the next command from CommandBuilder. Records come in groups of ten,
 * checked by the index in byte 1. A full group is acknowledged with ack 1, a gap with ack 2, and
 * the record flagged as last turns the pass into JSON. Before any group request has been sent, a
 * finished pass only triggers a time sync. After one, the pass ends with the keep or delete ack, a
 * delayed disconnect and the success callback.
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

public class Valberia08ABTDevice extends ValberiaDevice implements DeviceOperations {
	private  String logTag = "Valberia08ABT"; //log tag
	private  boolean  debugEnabled;//log开关
	private  CommunicationManager commManager; // 蓝牙通信类
	/**
	 * 14-bit counts decoded from the info frame and appended to infoArray on each arrival.
	 */
	private  int totalCount = 0; //总共数据总条数
	private  int notUploadCount = 0; //未上传数据总条数
	/**
	 * Next index expected in the current group; 10 means no group is open, and the next record
	 * sets it to 0.
	 */
	private  int groupIndex = 10; //数据分组索引
	/**
	 * Incremented only when the 0xf3 branch sends a request, so it stops at 2. The last-record
	 * branch ends the session once it is 1 or more, and the info branch only once it is 2.
	 */
	private  int retryCount = 0;//已发送的当前组请求次数
	/**
	 * 上一层回调函数
	 */
	private CommunicateCallback callback;
	private  JSONArray infoArray = new JSONArray();
	/**
	 * Never cleared in this class, so each report holds records from every pass so far.
	 */
	private  JSONArray dataArray = new JSONArray();
	/**
	 * 数据缓冲区，将收到的数据缓存至缓冲区，再进行解析处理
	 */
	ReceiveBuffer buffer = new ReceiveBuffer();
	/**
	 * 存记录
	 */
	public class MeasureRecord {
		/**
		 * Fields hold decimal strings of decoded values.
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
	public List<MeasureRecord> pendingRecords = new ArrayList<MeasureRecord>();
	/**
	 * pendingRecords holds the group still arriving, and allRecords the finished groups of the
	 * current pass.
	 */
	public List<MeasureRecord> allRecords = new ArrayList<MeasureRecord>();

	public Valberia08ABTDevice() {
		this.debugEnabled = true;
	}
	/**
	 * 数据解析并处理，对于蓝牙数据的分包问题，统一进行处理
	 */
	@Override
	public void onDataReceived(byte[] chunk)   {
		// Appended first because chunks can end mid-frame or carry several frames.
		buffer.append(chunk);
		// A head byte with no case consumes nothing, and the bytes stay buffered.
		byte type = buffer.peek();
		switch(type) {
			case (byte)0xe0: // 数据信息
				// A frame split over two chunks waits in the buffer for its last bytes.
				if (buffer.available() < 6) break;
				byte[] data = buffer.read(6);
				// Two 7-bit bytes, low first: 5 and 1 give 5 | 1 << 7 = 133.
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
					notUploadObject.put("NotUpload",notUploadCount);
					infoArray.put(notUploadObject);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Leftover bytes are dropped before ack 0 asks for the records.
				if (notUploadCount != 0) {
					buffer.clear();
					commManager.send(CommandBuilder.buildAckCommand(0));// 获取旧数据ACK
				}
				else {
					// With nothing to upload, a time sync continues until two group requests have
					// gone out; then the session disconnects and reports.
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
			case (byte)0xe1: // MeasureRecord
				// Only whole 18-byte records are parsed. A shorter tail, or a frame of another type,
				// stays buffered until the next chunk.
				while (buffer.available() >= 18) {
					// A different head byte ends the loop and keeps its bytes for later.
					if (buffer.peek() == (byte) 0xe1) {
						byte[] bpRecord = buffer.read(18);
						MeasureRecord record = parseRecord(bpRecord);
						pendingRecords.add(record);
						if (groupIndex == 10) groupIndex = 0;
						// The low nibble is the record's place in its group, and bit 0x40 marks
						// the last record.
						int readIndex = bpRecord[1] & 0x0f;
						// An index out of order discards the group, and the else branch asks for
						// it again.
						if (groupIndex ==  readIndex) {
							groupIndex++;
							// Ten records in order without the last flag close a group, and clear
							// drops any bytes after the tenth.
							if (groupIndex == 10 && (bpRecord[1] & 0x40)  == 0) {
								for (int i = 0; i < pendingRecords.size();i++){
									allRecords.add(pendingRecords.get(i));
								}
								// 清除缓存
								pendingRecords.clear();
								buffer.clear();
								if (debugEnabled) {
									Log.e(logTag,"请求下一组");
								}
								// Blocks the receiving thread for 20 ms before replying; the same
								// pause comes before the time sync below.
								sleepMillis(20);
								commManager.send(CommandBuilder.buildAckCommand(1));
							} else if ((bpRecord[1] & 0x40) == 0x40 && buffer.available() == 0) {
								for (int i = 0; i < pendingRecords.size();i++){
									allRecords.add(pendingRecords.get(i));
								}
								pendingRecords.clear();
								buffer.clear();
								if (debugEnabled) {
									Log.e(logTag,"共有数据" + allRecords.size());
								}
								// One JSON object per record; userId is left out.
								for (int i = 0; i < allRecords.size(); i ++) {
									JSONObject jsonObj = new JSONObject();
									MeasureRecord rec = allRecords.get(i);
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
								// Before any group request has been sent, the pass ends with a
								// time sync and no ack or report, and allRecords starts empty for
								// the next pass.
								if (retryCount < 1) {
									//发送一个时间同步指令
									allRecords.clear();
									sleepMillis(20);
									commManager.send(CommandBuilder.buildTimeSyncCommand());
								} else {
									// ValberiaSdk.isDelete chooses between ack 127 and 126, which
									// the comments mark as delete and keep old data.
									if (ValberiaSdk.isDelete) {
										commManager.send(CommandBuilder.buildAckCommand(127));// 删除旧数据
									} else {
										commManager.send(CommandBuilder.buildAckCommand(126));// 不删除旧数据
									}
									// The disconnect waits 500 ms on its own thread so the ack
									// goes out first, and the success callback below does not wait
									// for it.
									new Thread() {
										@Override
										public void run() {
											try {
												Thread.sleep(500);
												disconnect();
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
										}
									}.start();
									callback.onCommunicateSuccess(jsonObj.toString());
								}

							}
						} else {
							// Back to 10, so the resent group restarts at index 0.
							groupIndex = 10;
							pendingRecords.clear();
							buffer.clear();
							if (debugEnabled) {
								Log.e(logTag,"重发当前组");
							}
							commManager.send(CommandBuilder.buildAckCommand(2));// 0b0010    重发当前组
						}
					} else {
						break;
					}
				}
				break;
			case (byte)0xf0: // TimeSet
				// Consumes whole 2-byte frames, and clear drops any remainder.
				while (buffer.available() >= 2){
					buffer.read(2);
				}
				buffer.clear();
				commManager.send(CommandBuilder.buildTimeSyncCommand());// 时间同步
				// Progress 4 is reported once the time sync has been sent.
				callback.onCommunicateProgress(4);
				break;
			case (byte)0xf3: // SetCurrentGroup
				// Consumes whole 3-byte frames, and clear drops the rest.
				while (buffer.available() >= 3){
					buffer.read(3);
				}
				buffer.clear();
				// A group is about to be sent, so the expected index starts over.
				groupIndex = 10;
				if (retryCount <= 1) {
					// retryCount is the attempt number, 0 then 1; at 2 the frame gets no reply.
					commManager.send(CommandBuilder.buildRequestGroupCommand(retryCount));// 发送当前组
					this.retryCount++;
				}

				break;
		}
	}


	@Override
	public void syncData() {
		// Starts the exchange; replies arrive in onDataReceived.
		commManager.send(CommandBuilder.buildSyncCommand());
	}

	@Override
	public void setCommunicationManager(CommunicationManager manager) {
		// Required before connect, syncData or incoming data, since every send goes through it.
		commManager = manager;
	}

	@Override
	public void connect(CommunicateCallback callback) {
		// Kept before connecting so the frame handlers can report back.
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
	public MeasureRecord parseRecord(byte[] bpData) {
		MeasureRecord currentRecord = new MeasureRecord();
		int pl;
		int mon, day, hour, minute, t;
		// Bytes 0 and 1, type and index, are left to the caller, and only bytes 2 to 16 are
		// decoded.
		t = 2000 + (bpData[2] & 0x7f);   // year
		mon = bpData[3] & 0x0f;      // month
		day = bpData[4] & 0x1f;      // day
		hour = bpData[5] & 0x1f;     // hour
		minute = (bpData[6] & 0x3f); // min
		int second = bpData[7] & 0x3f;
		currentRecord.date = t + "-" + twoDigits(mon) + "-" + twoDigits(day) + " " + twoDigits(hour) + ":" + twoDigits(minute) + ":" + twoDigits(second);
		// Unmatched bit patterns, such as 0x30 here or 3 for the measure mode, leave that field
		// null.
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
		// Byte 10 supplies the eighth bit of bytes 11 to 16, bit 0 for byte 11 through bit 5 for
		// byte 16.
		currentRecord.status = Integer.toString(bpData[9] & 0x1f); //measure status
		t = ((bpData[10] & 0x01) << 7 | ((bpData[11]) & 0x7f))& 0xFFFF; //systolic pressure low byte
		pl = ((bpData[10] & 0x02) << 6 | ((bpData[12]) & 0x7f))& 0xFFFF;//systolic pressure high byte
		// Example: byte 10 = 0x01, byte 11 = 4 and byte 12 = 0 give low 132, high 0 and systolic
		// 132.
		t = ((pl << 8 )+ t  )& 0xFFFF;
		currentRecord.systolicPressure = Integer.toString(t);//systolic pressure

		// Bit 2 shifted by 5 lands on 0x80, the average's top bit, and bit 3 by 4 does the same
		// for diastolic below.
		t = bpData[13] & 0x7f | (bpData[10] & 0x04) << 5;//avg pressure
		currentRecord.avgPressure = Integer.toString(t);//avg pressure

		pl = (bpData[14] & 0x7f | (bpData[10] & 0x08) << 4);// diastolic pressure
		currentRecord.diastolicPressure = Integer.toString(pl);
		t = (((bpData[15] & 0x7f) | (bpData[10] & 0x10) << 3 )& 0xFFFF);      //pulse rate low byte
		pl = (((bpData[16] & 0x7f) | (bpData[10] & 0x20) << 2 )& 0xFFFF) ;   //pulse rate high byte
		// Joined the same way as systolic, using bits 4 and 5 of byte 10.
		t = ((pl << 8) + t) & 0xFFFF;
		currentRecord.pulseRate = Integer.toString(t);
		return currentRecord;
	}

	public static String twoDigits(int i) {
		// One leading zero below 10: 7 gives 07.
		return i < 10 ? "0" + i : "" + i;
	}
	/**
	 * Delay
	 *
	 * @param millis sleep time length
	 */
	public void sleepMillis(int millis) {
		try {
			// An interrupt ends the pause early and is only printed, so the caller carries on
			// either way.
			Thread.sleep(millis);
		} catch (InterruptedException exc) {
			exc.printStackTrace();
		}
	}


}
