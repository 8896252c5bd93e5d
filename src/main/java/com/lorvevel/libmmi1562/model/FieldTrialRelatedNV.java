/*
 * Keeps one shared record of device Bluetooth settings: codec support, SBC bitpools, AAC bit rate,
 * 2M/3M support and sink latencies. Three parsers fill it from separate response packets, each
 * reading fixed offsets counted from index 8. getReport turns whatever has been parsed so far into
 * a text report. Fields stay zero or false until their parser succeeds. A parser that hits an
 * exception, such as a short packet, logs it and returns false, and any fields it had already
 * assigned keep their new values.
 */
package com.lorvevel.libmmi1562.model;

import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libutils.Converter;

public class FieldTrialRelatedNV {

	LorvevelLogger gLogger = LorvevelLogger.getInstance();

	short SBC_min_bit_pool, SBC_max_bit_pool;
	long AAC_bit_rate;
	
	boolean IsSBCSupport, IsAACSupport, Is2MSupport, Is3MSupport, IsCustomizedLatencyEnabled;
	
	int A2dpSinkLatency, A2dpExtendedSinkLatency, A2dpGameModeSinkLatency, A2dpExtendedGameModeSinkLatency;
	
	/**
	 * Eagerly created singleton, so every caller of getInst reads and writes the same fields, with
	 * no synchronization.
	 */
	private static FieldTrialRelatedNV gSingletonInstance = new FieldTrialRelatedNV();

	private FieldTrialRelatedNV() {

	}

	public static FieldTrialRelatedNV getInst() {
		return gSingletonInstance;
	}

	public void setIsAACEnabled(boolean isEnabled) {
		IsAACSupport = isEnabled;
	}
	
	/**
	 * The codec byte is packet[10], with bit 0 for AAC and bit 1 for SBC, and the bitpools are
	 * unsigned bytes at 27 and 28.
	 */
	public boolean parseA2dpParamPacket(byte[] packet) {
		boolean ret = false;

		int byteIndex = 8;
		try {
			byte a2dp_codec_support = packet[byteIndex + 2];
			IsAACSupport = ((a2dp_codec_support & 0x01) != 0) ? true : false;
			IsSBCSupport = ((a2dp_codec_support & 0x02) != 0) ? true : false;

			SBC_min_bit_pool = getShortValue(packet[byteIndex + 19]);
			SBC_max_bit_pool = getShortValue(packet[byteIndex + 20]);

			// packet[42..44] are read as a 3-byte value, most significant byte first, with the top
			// bit of packet[42] cleared; for example 0x02 0x00 0x00 gives 131072.
			AAC_bit_rate = getLongValue(packet[byteIndex + 36], packet[byteIndex + 35],
					(byte) (packet[byteIndex + 34] & 0x7F), (byte) (0x00));
			ret = true;
		} catch (Exception e) {
			gLogger.e(e);
		}
		return ret;
	}

	public boolean parseLmpFeaturePage0(byte[] packet) {
		boolean ret = false;

		int byteIndex = 8;
		try {
			// packet[13] holds the flags: bit 5 (0x20) means 2M and bit 6 (0x40) means 3M.
			byte nvByte5 = packet[byteIndex + 5];
			Is2MSupport = (nvByte5 & 0x20) != 0;
			Is3MSupport = (nvByte5 & 0x40)  != 0;
			ret = true;
		} catch (Exception e) {
			gLogger.e(e);
		}
		return ret;
	}
	
	public boolean parseA2dpSinkLatencyPacket(byte[] packet) {
		boolean ret = false;

		int byteIndex = 8;
		try {
			// Only the exact value 0x01 at packet[8] enables customized latency; any other value
			// disables it.
			IsCustomizedLatencyEnabled = (packet[byteIndex] == 0x01) ? true : false;
			byteIndex++;
			// Each latency is two bytes passed to bytesToU16 later byte first, at offsets 9-10,
			// 11-12, 13-14 and 15-16.
			A2dpSinkLatency = Converter.bytesToU16(packet[byteIndex + 1], packet[byteIndex]);
			byteIndex += 2;
			A2dpExtendedSinkLatency = Converter.bytesToU16(packet[byteIndex + 1], packet[byteIndex]);
			byteIndex += 2;
			A2dpGameModeSinkLatency = Converter.bytesToU16(packet[byteIndex + 1], packet[byteIndex]);
			byteIndex += 2;
			A2dpExtendedGameModeSinkLatency = Converter.bytesToU16(packet[byteIndex + 1], packet[byteIndex]);
			ret = true;
		} catch (Exception e) {
			gLogger.e(e);
		}
		return ret;
	}

	public String getReport() {
		String ret = "[LMP_FEATURES_PAGE0]\n";
		ret += "-2M Support= " + ((Is2MSupport) ? "Enabled" : "Disabled") + "\n";
		ret += "-3M Support= " + ((Is3MSupport) ? "Enabled" : "Disabled") + "\n\n";
		
		ret += "[A2DP_Profile_Feature]\n";
		ret += "-AAC Support= " + ((IsAACSupport) ? "Enabled" : "Disabled") + "\n";
		ret += "-SBC Support= " + ((IsSBCSupport) ? "Enabled" : "Disabled") + "\n";
		// Integer division, so 131072 is shown as 128 and any remainder is dropped.
		ret += "-AAC Bit Rate= " + AAC_bit_rate / 1024 + " kbps\n";
		ret += "-SBC Min bitpool= " + SBC_min_bit_pool + "\n";
		ret += "-SBC Max bitpool= " + SBC_max_bit_pool + "\n\n";

		ret += "[A2DP_Latency]\n";
		ret += "-Customized Latency= " + ((!IsCustomizedLatencyEnabled) ? "Disabled" : "Enabled") + "\n";
		ret += "-Normal Mode(ms)= " + A2dpSinkLatency + " ~ " + A2dpExtendedSinkLatency + "\n";
		ret += "-Gaming Mode(ms)= " + A2dpGameModeSinkLatency + " ~ " + A2dpExtendedGameModeSinkLatency + "\n";
		return ret;
	}

	/**
	 * Assembles b0 as the lowest byte up to b3 as the highest; the 0xFF masks stop a byte such as
	 * 0x80 from sign-extending into a negative long.
	 */
	private long getLongValue(byte b0, byte b1, byte b2, byte b3) {
		long rtn = (long) 0;
		// do not remove 0xFF mask.
		rtn += (b0 & (long) 0x000000FF);
		rtn += (b1 & (long) 0x000000FF) << 8;
		rtn += (b2 & (long) 0x000000FF) << 16;
		rtn += (b3 & (long) 0x000000FF) << 24;
		return rtn;
	}

	/**
	 * Widens the byte as unsigned, so 0xFF becomes 255 rather than -1.
	 */
	private short getShortValue(byte low) {
		short rtn = (short) 0;
		rtn += low & 0x00FF;
		return rtn;
	}

}
