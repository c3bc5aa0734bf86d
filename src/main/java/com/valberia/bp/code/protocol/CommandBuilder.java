/*
 * Static builders produce the command frames both device classes send through their communication
 * manager. Two-byte commands pair an opcode with opcode & 0x7f, which is the value checksum would
 * give for the opcode alone. The time sync and ack frames carry a trailing 7-bit checksum over the
 * bytes before it. Most builders leave their array in the static frame, while the time sync fills
 * a local array only.
 */
package com.valberia.bp.code.protocol;

import android.util.Log;

import java.util.Calendar;

/**
 * Every builder returns a fresh array. The static field only keeps the most recent one; the time
 * sync, which is also built on a thread of its own, fills a local array instead.
 */
public class CommandBuilder {
    /**
     * Last array made by any builder except the time sync; buildRequestGroupCommand returns it as
     * is when attempt is not 0, 1 or 2.
     */
    static byte frame[];

    // 同步连接
    public static byte[] buildSyncCommand() {
        frame = new byte[2];
        frame[0] = (byte) 0x80; //同步连接
        frame[1] = (byte) 0x00; // Status 预留
        return frame;
    }

    // 获取设备信息
    public static byte[] buildGetInfoCommand() {
        frame = new byte[2];
        frame[0] = (byte) 0x81;
        frame[1] = (byte) 0x01;
        return frame;
    }

    // 获取设备状态
    public static byte[] buildGetStatusCommand() {
        frame = new byte[2];
        frame[0] = (byte) 0x82;
        frame[1] = (byte) 0x02;
        return frame;
    }

    // 时间同步
    public static byte[] buildTimeSyncCommand() {
        byte[] frame = new byte[10];
        Calendar calendar = Calendar.getInstance();
        frame[0] = (byte)0x83; // command head
        // Subtraction binds tighter than &, so the year loses 2000 before the 7-bit mask.
        frame[1] = (byte)(calendar.get(Calendar.YEAR) - 2000 & 0x7f); // year-2000
        Log.e("year = ", "" + frame[1]);
        // Calendar.MONTH starts at 0, so the value sent runs from 1 to 12 and fits in 4 bits.
        frame[2] = (byte)((calendar.get(Calendar.MONTH) + 1) & 0x0f); // month
        Log.e("month = ", "" + frame[2]);
        // Day, hour, minute and second all fit in 7 bits, so they are cast without a mask.
        frame[3] = (byte)(calendar.get(Calendar.DAY_OF_MONTH)); //day
        Log.e("day = ", "" + frame[3]);
        frame[4] = (byte)(calendar.get(Calendar.HOUR_OF_DAY)); // hour
        Log.e("hour = ", "" + frame[4]);
        frame[5] = (byte)(calendar.get(Calendar.MINUTE));// min
        Log.e("min = ", "" + frame[5]);
        frame[6] = (byte)(calendar.get(Calendar.SECOND));// second
        Log.e("second = ", "" + frame[6]);
        // Milliseconds are split over two 7-bit bytes: 300 gives 300 & 0x7f = 44 and 300 >> 7 = 2.
        int i = calendar.get(Calendar.MILLISECOND);
        frame[7] = (byte)(i & 0x7f);
        Log.e("lowmills = ", "" + frame[7]);
        frame[8] = (byte)((i>>7) & 0x7f);
        Log.e("highmills = ", "" + frame[8]);
        // The checksum slot is still zero and is left out by the loop in checksum, so the sum
        // covers bytes 0 to 8.
        frame[9] = (byte)(checksum(frame) & 0x7f);
        return frame;
    }

    /**
     * Sums the low 7 bits of all bytes except the last into a byte that may wrap; callers mask the
     * result to 7 bits. Ack code 1 gives 0x11 + 1 = 18.
     */
    private static byte checksum(byte[] data) {
        byte sum = 0;
        for (int i = 0; i < data.length - 1; i++) {
            sum += data[i] & 0x7f;
        }
        return sum;
    }

    //结束连接
    public static byte[] buildEndCommand() {
        frame = new byte[2];
        frame[0] = (byte) 0x84;
        frame[1] = (byte) 0x04;
        return frame;
    }

    // 获取数据
    public static byte[] buildGetDataCommand() {
        frame = new byte[2];
        frame[0] = (byte) 0x86;
        frame[1] = (byte) 0x06;
        return frame;
    }

    // 发送当前组
    public static byte[] buildRequestGroupCommand(int attempt) {
        // The device classes pass their retryCount here and only call while it is 0 or 1, so only
        // the 0x90 and 0x94 frames reach them.
        switch (attempt) {
            case 0: {
                frame = new byte[2];
                frame[0] = (byte) 0x90;
                frame[1] = (byte) 0x10;
                break;
            }
            case 1: {
                frame = new byte[2];
                frame[0] = (byte) 0x94;
                frame[1] = (byte) 0x14;
                break;
            }
            case 2: {
                frame = new byte[2];
                frame[0] = (byte) 0x95;
                frame[1] = (byte) 0x15;
                break;
            }
        }
        return frame;
    }
    // ACK，带状态参数和校验和
    public static  byte[] buildAckCommand(int code) {
        frame = new byte[3];
        frame[0] = (byte) 0x91;
        // code goes in unmasked; 126 and 127 are the largest values the device classes pass.
        frame[1] = (byte) code;
        frame[2] = (byte) (checksum(frame) & 0x7f);
        return frame;
    }

}
