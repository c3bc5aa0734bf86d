/*
 * Static builders assemble the command frames sent over the device link. Most frames are two
 * bytes: an opcode followed by opcode & 0x7f. The time sync and ack frames instead end in a 7-bit
 * checksum of the bytes before it. Each builder that allocates an array stores it in the shared
 * static frame and returns it.
 */
package com.valberia.bp.code.protocol;

import android.util.Log;

import java.util.Calendar;

/**
 * Builds the same bytes as CommandBuilder for every command but the time sync, whose high
 * millisecond byte is ms >> 8 here, not ms >> 7. The static frame only holds the latest array.
 */
public class AltCommandBuilder {
    /**
     * Holds the last array any builder allocated; buildRequestGroupCommand hands it back unchanged
     * when attempt matches no case.
     */
    static byte frame[];

    public static byte[] buildSyncCommand() {
        frame = new byte[2];
        frame[0] = (byte) 0x80; //同步连接
        frame[1] = (byte) 0x00; // Status 预留
        return frame;
    }
    public static byte[] buildGetInfoCommand() {
        frame = new byte[2];
        frame[0] = (byte) 0x81; // 请求获取信息
        frame[1] = (byte) 0x01; 
        return frame;
    }
    public static byte[] buildGetStatusCommand() {
        frame = new byte[2];
        frame[0] = (byte) 0x82; // 请求获取当前状态
        frame[1] = (byte) 0x02; 
        return frame;
    }

    public static byte[] buildTimeSyncCommand() {
        frame = new byte[10];   
        Calendar calendar = Calendar.getInstance();
        frame[0] = (byte)0x83;    // Time Sync
        // Subtraction binds tighter than &, so 2000 is taken off the year before the 7-bit mask is
        // applied.
        frame[1] = (byte)(calendar.get(Calendar.YEAR) - 2000 & 0x7f); // year-2000
        Log.e("year = ", "" + frame[1]);
        // Calendar.MONTH counts from 0, so adding 1 gives 1 to 12, which fits the 4-bit mask.
        frame[2] = (byte)((calendar.get(Calendar.MONTH) + 1) & 0x0f); // month
        Log.e("month = ", "" + frame[2]);
        frame[3] = (byte)(calendar.get(Calendar.DAY_OF_MONTH)); //day
        Log.e("day = ", "" + frame[3]);
        frame[4] = (byte)(calendar.get(Calendar.HOUR_OF_DAY)); 
        Log.e("hour = ", "" + frame[4]);
        frame[5] = (byte)(calendar.get(Calendar.MINUTE));
        Log.e("min = ", "" + frame[5]);
        frame[6] = (byte)(calendar.get(Calendar.SECOND));
        Log.e("second = ", "" + frame[6]);
        int i = calendar.get(Calendar.MILLISECOND);
        frame[7] = (byte)(i & 0x7f);
        Log.e("lowmills = ", "" + frame[7]);
        // With 300 ms the low byte is 300 & 0x7f = 44 and this byte is 300 >> 8 = 1.
        frame[8] = (byte)((i>>8) & 0x7f);
        Log.e("highmills = ", "" + frame[8]);
        // Filled last because checksum skips the final byte, which is still zero at this point.
        frame[9] = (byte)(checksum(frame) & 0x7f);
        return frame;
    }

    /**
     * Adds the low 7 bits of every byte but the last into a byte that wraps, and callers mask the
     * result. For ack code 127: 0x91 & 0x7f = 17, 17 + 127 = 144, and 144 & 0x7f = 16.
     */
    private static byte checksum(byte[] data) {
        byte sum = 0;
        for (int i = 0; i < data.length - 1; i++) {                  	
            sum += data[i] & 0x7f;
        }
        return sum;
    }

    public static byte[] buildEndCommand() {
        frame = new byte[2];
        frame[0] = (byte) 0x84; // 请求结束连接
        frame[1] = (byte) 0x04; 
        return frame;
    }

    public static byte[] buildGetDataCommand() {
        frame = new byte[2];
        frame[0] = (byte) 0x86; // 请求发送数据
        frame[1] = (byte) 0x06; 
        return frame;
    }
    public static byte[] buildRequestGroupCommand(int attempt) {
    	// Attempts 0, 1 and 2 give opcodes 0x90, 0x94 and 0x95. Any other value builds nothing and
    	// returns the previous frame, or null if no builder has run yet.
    	switch (attempt){
    		case 0 : {
    			frame = new byte[2];
    	        frame[0] = (byte) 0x90; //请求发送当前组数据 
    	        frame[1] = (byte) 0x10; 
    	        break;
    		}
    		case 1 : {
    			frame = new byte[2];
    	        frame[0] = (byte) 0x94; //再次请求发送当前组数据 
    	        frame[1] = (byte) 0x14; 
    	        break;
    		}
    		case 2 : {
    			frame = new byte[2];
    	        frame[0] = (byte) 0x95; //第三次请求发送当前组数据
    	        frame[1] = (byte) 0x15; 
    	        break;
    		}
    	}
    	return frame;
    }
    public static  byte[] buildAckCommand(int code) {
        frame = new byte[3];
        frame[0] = (byte) 0x91; //ACK
        // The cast keeps the low 8 bits of code, and the checksum below uses only its low 7.
        frame[1] = (byte) code;
        frame[2] = (byte) (checksum(frame) & 0x7f);
        return frame;
    }
}
