/*
 * Builds the command frames sent to the blood pressure monitor, which Valberia08ABT sends through
 * its communication manager. Fixed commands pair a code byte with the same code minus its top bit,
 * such as 0x90 with 0x10. setTime and getSingleData end with a 7-bit checksum from checkSum. Each
 * builder stores a new array in the shared static cmd and returns it.
 */
package com.valberia.sdk.device;

import android.util.Log;

import java.util.Calendar;

public class Valberia08ABTCmd {

	static byte[] cmd;

	/**
	 * 特殊指令，血压交互，主要是对于数据的查询
	 * 复位，root指令
	 */
	public static byte[] reset() {
		cmd = new byte[] { (byte) 0x80, (byte) 0x00 };
		return cmd;
	}

	/**
	 * 获取ID
	 */
	public static byte[] checkId() {
		cmd = new byte[] { (byte) 0x81, 0x01      };
		return cmd;
	}
	/**
	 * 获取版本号
	 */
	public static byte[] checkVersion() {
		cmd = new byte[] { (byte) 0x82, 0x02 };
		return cmd;
	}
	/**
	 * 设置时间，每个字节只取低七位
	 */
	public static byte[] setTime(){
		cmd = new byte[10];
		Calendar calendar = Calendar.getInstance();
		cmd[0] = (byte) 0x83;
		int year = calendar.get(Calendar.YEAR);
		// Only the years since 2000 are sent, in 7 bits: 2025 gives 25.
		cmd[1] =  (byte) ((year - 2000) & 0x7F);
		Log.e("year = ", cmd[1]+"");
		//月份需要+1操作  第一位高4位，都是0 低四位是月份
		int month = calendar.get(Calendar.MONTH) + 1 ;
		cmd[2] = (byte)  (month & 0x0F);
		Log.e("month = ", cmd[2]+"");
		
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		// Day, hour, minute and second stay below 128, so the 0xFF mask already keeps them within
		// 7 bits.
		cmd[3] = (byte) (day & 0x000000FF);
		Log.e("day = ", cmd[3]+"");
		//时间传递24小时制
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		cmd[4] = (byte) (hour & 0x000000FF);
		Log.e("hour = ", cmd[4]+"");
		
		int min = calendar.get(Calendar.MINUTE);
		cmd[5] = (byte) (min & 0x000000FF);
		Log.e("min = ", cmd[5]+"");

		int second = calendar.get(Calendar.SECOND);
		cmd[6] = (byte) (second & 0x000000FF); 
		Log.e("second = ", cmd[6]+"");
		
		// Milliseconds go out as 7-bit parts: 500 (0x1F4) gives 0x74 and 0x03.
		int millisecond = calendar.get(Calendar.MILLISECOND);
		cmd[7] = (byte) (millisecond  & 0x007F); 
		Log.e("lowmills = ", cmd[7]+"");
		cmd[8] = (byte) ((millisecond >> 7) & 0x007F);
		Log.e("highmills = ", cmd[8]+"");

		cmd[9] = (byte) (checkSum(cmd) & 0x7F);
		return cmd;
	}
	/**
	 * Adds the low 7 bits of every byte except the last, wrapping in byte arithmetic, and callers
	 * mask the sum to 7 bits. For getSingleData(1): 0x11 + 0x01 = 0x12.
	 */
	private static byte checkSum(byte[] bs) {
		byte result = 0;
		for (int i = 0; i < bs.length - 1; i++) {
			result += bs[i] & 0x7F;
		}
		return result;
	}

	/**
	 * 获取电量
	 */
	public static byte[] checkPower() {
		cmd = new byte[] { (byte) 0x84, 0x04 };
		return cmd;
	}
	/**
	 * 获取时间
	 */
	public static byte[] checkTime() {
		cmd = new byte[] { (byte) 0x86, 0x06 };
		return cmd;
	}
	/**
	 * 获取存储信息，应该传0、1、2
	 */
	public static byte[] getStoreageInfo(int i){
		// Any value other than 0, 1 or 2 leaves cmd unchanged, so the previous command is
		// returned, or null before any command has been built.
		switch (i) {
		case 0:
			cmd = new byte[] { (byte) 0x90, 0x10 };
			break;
		case 1:
			cmd = new byte[] { (byte) 0x94, 0x14 };
			break;
		case 2:
			cmd = new byte[] { (byte) 0x95, 0x15 };
			break;
		}
		return cmd;
	}
	/***
	 *	获取指定组的数据或停止数据上传
	 */
	public static byte[] getSingleData(int i){
		// Valberia08ABT sends 0 for the first group, 0x01 for the next group, 0x02 to resend the
		// current group, and 0x7E or 0x7F at the end.
		cmd = new byte[3];
		cmd[0] = (byte) 0x91;
		cmd[1] = (byte) i;
		cmd[2] = (byte) (checkSum(cmd) & 0x7F);
		return cmd;
	}
}
