/*
 * Keeps received bytes in one array that grows on each append and shrinks from the front on each
 * read, so bytes leave in the order they came. Every call replaces the array with a copy, which
 * costs time in proportion to the bytes held.
 */
package com.valberia.bp.code.tools;

import java.util.Arrays;

/**
 * 数据缓冲区. Chunks arrive on the transport's threads, so every method is synchronized.
 */
public class ReceiveBuffer {

	private byte[] bytes = new byte[0];

	public synchronized void append(byte[] data) {
		byte[] joined = Arrays.copyOf(bytes, bytes.length + data.length);
		System.arraycopy(data, 0, joined, bytes.length, data.length);
		bytes = joined;
	}

	/**
	 * The first buffered byte, left in place; 0 when the buffer is empty.
	 */
	public synchronized byte peek() {
		// A stored 0 byte and an empty buffer both give 0, so callers must use available() to tell
		// them apart.
		return bytes.length == 0 ? 0 : bytes[0];
	}

	/**
	 * Removes and returns the first n bytes, or all of them when fewer are buffered.
	 */
	public synchronized byte[] read(int n) {
		// An n larger than the buffer returns what is there; a negative n makes count negative,
		// and copyOf then throws NegativeArraySizeException.
		int count = Math.min(n, bytes.length);
		byte[] head = Arrays.copyOf(bytes, count);
		bytes = Arrays.copyOfRange(bytes, count, bytes.length);
		return head;
	}

	public synchronized int available() {
		return bytes.length;
	}

	public synchronized void clear() {
		bytes = new byte[0];
	}
}
