/*
 * Masking with 0xff keeps negative bytes to two digits, so -1 gives "ff" and not a sign-extended
 * value.
 */
package com.valberia.bp.code.tools;

/**
 * 工具类
 */
public class Utils {

	/**
	 * Two lower-case hex digits per byte, with no separator: {0x01, 0x00} gives "0100".
	 */
	public static String bytesToHexString(byte[] data) {
		StringBuilder hex = new StringBuilder();
		for (byte b : data) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}
}
