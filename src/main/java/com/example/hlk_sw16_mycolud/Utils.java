/*
 * Converts a byte to an 8-character bit string and back, and turns bytes into lowercase two-digit
 * hex.
 */
package com.example.hlk_sw16_mycolud;

public class Utils {
	/**
	 * 星期字节转为8位的位串，最高位在前
	 */
	public static String byte2bits(byte b) {
		StringBuilder sb = new StringBuilder();
		// For example, 5 gives 00000101 and -128 gives 10000000, because the sign-extended shift
		// still leaves bit i in the lowest place for i up to 7.
		for (int i = 7; i >= 0; i--) {
			sb.append((b >> i) & 1);
		}
		return sb.toString();
	}

	/**
	 * 位串转回字节
	 */
	public static byte bit2byte(String bits) {
		// Parsing 11111111 gives 255 and the cast wraps it to -1, so byte2bits and bit2byte
		// round-trip every byte.
		return (byte) Integer.parseInt(bits, 2);
	}

	public static String bytesToHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// Masking with 0xff keeps negative bytes positive, so -1 prints as ff.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
