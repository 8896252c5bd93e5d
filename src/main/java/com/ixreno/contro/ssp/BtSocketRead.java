/*
 * Builds outgoing byte frames for a Bluetooth link and reads a two-byte step count back out of
 * incoming data. Most send methods follow one pattern: a caller-supplied header or a class
 * constant, then payload text encoded either as UTF-8 or as UTF-16 with its byte order mark
 * stripped by getUnicode, optionally a B_FF separator, then the B_D_A terminator, all joined with
 * System.arraycopy. getSubString, getFristSMS and getSmsNextInfo cut long SMS text into pieces
 * that fit a GBK byte budget.
 */
package com.ixreno.contro.ssp;

import android.content.Context;
import android.media.MediaPlayer;

import com.ixreno.contro.blelibrary.R;
import com.ixreno.contro.blelibrary.tool.LogUtil;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BtSocketRead {
	public static final String D_A = "\r\n";
	/**
	 * Terminator appended by the send and set methods; it holds the same two bytes as D_A.
	 */
	public static final byte[] B_D_A = { 0x0D, 0x0A };
	public static final byte[] B_NEXT_NO = { (byte) 0x00 };
	public static final byte[] B_NEXT_YES = { (byte) 0x01 };
	private final String NEXT_NO = "0x00";
	private final String NEXT_YES = "0x01";
	Context mContext;

	private final String sendPhoneName = "nName:";
	private final String AT_REC_C = "AT+REC_C=";
	public static final String AT_REC_NUM = "AT+REC_NUM:";
	public static final String AT_NSMS_N_NUM = "AT+nSMS_N:NUM";
	public static final String AT_GET_STEP_NONE = "AT+GET_STEP:NONE";
	public static final String REC_NUM = "REC_NUM:";
	public static final String NSMS_N = "nSMS_N:";
	public static final String AT_SETING = "AT+SETTING:";
	private final String REC = "REC:";
	private final String SMS = "SMS:";
	public static final String AT_SMS_NEXT = "AT+SMS:NEXT";
	public static final String AT_REC_MISS_NUM = "AT+REC_MISS_NUM";
	public static final String REC_MISS_NUM = "REC_MISS_NUM:";
	public static final String AT_SMSHEAD = "AT+SMSHEAD";
	public static final String SMS_HEAD = "SMS_HEAD:";
	public static final String AT_STEP = "AT+STEP";
	public static final String AT_GS = "AT+GS=";
	public static final String AT_SN = "AT+SN";
	public static final String AT_ALARM = "AT+ALARM";
	public static final String AT_GET_STEP = "AT+GET_STEP";
	public static final String AT_SMS = "AT+SMS=";

	public static String mTime = "Time:";
	public static final byte[] B_MTIME = { 0x54, 0x69, 0x6D, 0x65, 0x3A };
	public static final byte[] B_nNAME = { 0x6E, 0x4E, 0x61, 0x6D, 0x65, 0x3A };
	public static final byte[] B_REC = { 0x52, 0x45, 0x43, 0x3A };
	public static final byte[] B_FF = { (byte) 0xFF, (byte) 0xFF };
	public static final byte[] B_REC_MISS_NUM = { 0x52, 0x45, 0x43, 0x5F, 0x4D, 0x49, 0x53, 0x53, 0x5F, 0x4E, 0x55, 0x4D, 0x3A };
	public static final byte[] B_SMS_HEAD = { 0x53, 0x4D, 0x53, 0x5F, 0x48, 0x45, 0x41, 0x44, 0x3A };
	/**
	 * Differs from B_SMS_OVER only in the byte before the trailing 0xFF pair, matching B_NEXT_YES
	 * and B_NEXT_NO.
	 */
	public static final byte[] B_SMS_YES = { 0x53, 0x4D, 0x53, 0x3A, 0x01, (byte) 0xFF, (byte) 0xFF };
	public static final byte[] B_SMS_OVER = { 0x53, 0x4D, 0x53, 0x3A, 0x00, (byte) 0xFF, (byte) 0xFF };
	public static final byte[] B_SMS_NEXT_YES = { 0x53, 0x4D, 0x53, 0x5F, 0x4E, 0x45, 0x58, 0x54, 0x3A, 0x01, (byte) 0xFF, (byte) 0xFF };
	public static final byte[] B_SMS_NEXT_OVER = { 0x53, 0x4D, 0x53, 0x5F, 0x4E, 0x45, 0x58, 0x54, 0x3A, 0x00, (byte) 0xFF, (byte) 0xFF };
	public static final byte[] B_AT_ALARM = { 0x41, 0x54, 0x2B, 0x41, 0x4C, 0x41, 0x52, 0x4D, 0x0D, 0x0A };
	public static final byte[] B_AT_STEP = { 0x41, 0x54, 0x2B, 0x53, 0x54, 0x45, 0x50, 0x3F, 0x0D, 0x0A };
	public static final byte[] B_AT_GET_STEP = { 0x41, 0x54, 0x2B, 0x47, 0x45, 0x54, 0x5F, 0x53, 0x54, 0x45, 0x50, 0x0D, 0x0A };
	public static final byte[] B_AT_SET_STATUS= {  0x41, 0x54, 0x2B, 0x53, 0x45, 0x54, 0x54, 0x49, 0x4E, 0x47, 0x3F, 0x0D, 0x0A};
	public static final byte[] B_AT_GS_1 = { 0x41, 0x54, 0x2B, 0x47, 0x53, 0x3A, 0x31, 0x0D, 0x0A };
	public static final byte[] B_AT_GS_0 = { 0x41, 0x54, 0x2B, 0x47, 0x53, 0x3A, 0x30, 0x0D, 0x0A };
	public static final byte[] B_AT_GS_STATUS = { 0x41, 0x54, 0x2B, 0x47, 0x53, 0x3F, 0x0D, 0x0A };
	public static final byte[] B_AT = { 0x41, 0x54, 0x0D, 0x0A };
	public static final byte[] B_WATCH_VERSION = { 0x41, 0x54, 0x2B, 0x56, 0x45, 0x52, 0x0D, 0x0A };
	public final byte[] B_AT_SET = { 0x41, 0x54, 0x2B, 0x53, 0x45, 0x54, 0x3A };
	public static final byte[] B_AT_SN = { 0x41, 0x54, 0x2B, 0x53, 0x4E, 0x0D, 0x0A };

	/**
	 * Encodes the text as UTF-8; for digit and ASCII text this gives one byte per character.
	 */
	public byte[] getUtf8ToACSII(String startData) {
		byte[] newByte = null;
		try {
			newByte = startData.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		LogUtil.v("getUtf8ToACSII ---" + newByte.length);
		return newByte;
	}

	/**
	 * Java's "unicode" charset produces big-endian UTF-16 led by a two-byte byte order mark, so
	 * "Hi" encodes to 6 bytes and 4 are returned.
	 */
	public byte[] getUnicode(String unicode) {
		byte[] bytes = null;
		try {
			byte[] mbytes = unicode.getBytes("unicode");
			// skip the 2-byte byte order mark
			bytes = new byte[Math.max(0, mbytes.length - 2)];
			for (int i = 0; i < bytes.length; i++) {
				bytes[i] = mbytes[i + 2];
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		LogUtil.v("getUnicode ---" + bytes.length);
		return bytes;
	}

	public BtSocketRead(Context mContext) {
		super();
		this.mContext = mContext;
	}

	/**
	 * Uses the passed context, not the stored mContext, to load the raw sound resource.
	 */
	public void playSound(Context mContext) {
		LogUtil.v("#####playSound()####");
		try {
		MediaPlayer mPlayer = MediaPlayer.create(mContext, R.raw.sound);
			// Each call creates a new player, and the listener releases it once playback ends so
			// players do not pile up.
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			mPlayer.start();
		}catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	private String getYear() {
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy");
		return sDateFormat.format(new Date());
	}

	/**
	 * Frame layout is B_MTIME, then the time as UTF-16, then B_D_A; the 14-character
	 * "yy:MM:dd:HH:mm" string becomes 28 bytes, giving 5 + 28 + 2 = 35 bytes.
	 */
	public byte[] sendTimeSyns() {
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yy:MM:dd:HH:mm");
		String time = sDateFormat.format(new Date());
		byte[] bTime = getUnicode(time);
		byte[] All = new byte[B_MTIME.length + bTime.length + B_D_A.length];

		System.arraycopy(B_MTIME, 0, All, 0, B_MTIME.length);
		System.arraycopy(bTime, 0, All, B_MTIME.length, bTime.length);
		System.arraycopy(B_D_A, 0, All, B_MTIME.length + bTime.length, B_D_A.length);

		return All;
	}

	/**
	 * Sends the count as decimal ASCII digits: 12 gives B_REC_MISS_NUM (13 bytes), "12" (2 bytes)
	 * and B_D_A, 17 bytes in all.
	 */
	public byte[] sendMissCallCount(int Num) {
		byte[] bNum = getUtf8ToACSII(String.valueOf(Num));
		byte[] All = new byte[B_REC_MISS_NUM.length + bNum.length + B_D_A.length];

		System.arraycopy(B_REC_MISS_NUM, 0, All, 0, B_REC_MISS_NUM.length);
		System.arraycopy(bNum, 0, All, B_REC_MISS_NUM.length, bNum.length);
		System.arraycopy(B_D_A, 0, All, B_REC_MISS_NUM.length + bNum.length, B_D_A.length);

		return All;
	}

	/**
	 * Layout is hand, the name in UTF-16, B_FF, the number in UTF-8, then B_D_A; name "Al" with
	 * number "123" adds 4 + 2 + 3 + 2 = 11 bytes to the header.
	 */
	public byte[] sendContactInfo(byte[] hand, String PhoneName, String phoneNum) {

		byte[] Name = getUnicode(PhoneName);
		byte[] Num = getUtf8ToACSII(phoneNum);
		byte[] All = new byte[hand.length + Name.length + B_FF.length + Num.length + B_D_A.length];
		System.arraycopy(hand, 0, All, 0, hand.length);
		System.arraycopy(Name, 0, All, hand.length, Name.length);
		System.arraycopy(B_FF, 0, All, Name.length + hand.length, B_FF.length);
		System.arraycopy(Num, 0, All, Name.length + hand.length + B_FF.length, Num.length);
		System.arraycopy(B_D_A, 0, All, hand.length + Name.length + B_FF.length+ Num.length, B_D_A.length);
		return All;
	}

	/**
	 * Unlike sendContactInfo, both the number and the message body are UTF-16 here; B_FF separates
	 * them.
	 */
	public byte[] sendSmsInfo(byte[] hand, String phoneNum, String context) {
		LogUtil.v("sendSmsInfo-----" + phoneNum + "----" + context);
		byte[] Num = getUnicode(phoneNum);
		byte[] mContext = getUnicode(context);
		byte[] All = new byte[hand.length + mContext.length + B_FF.length + Num.length + B_D_A.length];

		System.arraycopy(hand, 0, All, 0, hand.length);
		System.arraycopy(Num, 0, All, hand.length, Num.length);
		System.arraycopy(B_FF, 0, All, Num.length + hand.length, B_FF.length);
		System.arraycopy(mContext, 0, All, Num.length + hand.length + B_FF.length, mContext.length);
		System.arraycopy(B_D_A, 0, All, hand.length + Num.length + B_FF.length + mContext.length, B_D_A.length);
		return All;
	}

	public byte[] sendSmsNextInfo(byte[] hand, String context) {
		byte[] mContext = getUnicode(context);
		// The trailing 2 is the length of B_D_A, copied after the content.
		byte[] All = new byte[hand.length + mContext.length + 2];
		System.arraycopy(hand, 0, All, 0, hand.length);
		System.arraycopy(mContext, 0, All, hand.length, mContext.length);
		System.arraycopy(B_D_A, 0, All, hand.length + mContext.length, 2);
		return All;
	}

	/**
	 * Returns the zero-based page Num of the text, where each page fits 64 GBK bytes. For 150
	 * ASCII characters, page 0 is chars 0–63, page 1 is chars 64–127, and page 2 is the
	 * 22-character remainder. Once the remainder fits it is returned at once, so a Num past the
	 * last page still yields that final piece.
	 */
	public String getSmsNextInfo(String orignal, int Num) {
		String testStr = null;
		String subStr = orignal;
		try {
			testStr = getSubString(orignal);
			for (int pp = 0; pp < Num; pp++) {
				// Drops the page just measured; testStr holds the previous page at this point.
				subStr = subStr.substring(testStr.length());
				if (subStr.getBytes("GBK").length > 64) {
					testStr = getSubString(subStr);
				} else {
					testStr = subStr;
					break;
				}
			}
		} catch (Exception e) {
			// On any exception the most recently computed page is returned.
			LogUtil.v(e + "%%%%%%%");
		}
		LogUtil.v(Num + "&&&&" + testStr);
		return testStr;
	}

	/**
	 * Trims one character at a time from the end until the GBK encoding is at most 64 bytes; text
	 * of exactly 64 bytes passes the first check in the loop and is returned unchanged.
	 */
	public static String getSubString(String targetString) {
		String temp = targetString;

		try {
			if (targetString.getBytes("GBK").length < 64) {
				return targetString;
			} else {
				temp = targetString;
				for (int i = 0; i < targetString.length(); i++) {
					if (temp.getBytes("GBK").length > 64) {
						temp = temp.substring(0, temp.length() - 1);
					} else {
						return temp;
					}
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return temp;
	}

	/**
	 * Same trimming as getSubString, with a 48-byte GBK budget, used for the first piece of a
	 * message.
	 */
	public String getFristSMS(String targetString) {
		String temp = targetString;
		try {
			if (targetString.getBytes("GBK").length < 48) {
				return targetString;
			} else {
				temp = targetString;
				for (int i = 0; i < targetString.length(); i++) {
					if (temp.getBytes("GBK").length > 48) {
						temp = temp.substring(0, temp.length() - 1);
					} else {
						return temp;
					}
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return temp;
	}

	/**
	 * True whenever the character needs more than one UTF-8 byte, so accented Latin letters count
	 * as well, not only Chinese ones.
	 */
	public boolean isChineseChar(char c) throws UnsupportedEncodingException {
		return String.valueOf(c).getBytes("utf-8").length > 1;

	}

	/**
	 * With isUnicode, the first two bytes of mbyte1 are skipped, the position of a UTF-16 byte
	 * order mark, before mbyte2 is appended.
	 */
	public byte[] byteAdd2(byte[] mbyte1, byte[] mbyte2, boolean isUnicode) {
		byte[] mbyte;
		if (isUnicode) {
			mbyte = new byte[mbyte1.length - 2 + mbyte2.length];
			System.arraycopy(mbyte1, 2, mbyte, 0, mbyte1.length - 2);
			System.arraycopy(mbyte2, 0, mbyte, mbyte1.length - 2, mbyte2.length);
		} else {
			mbyte = new byte[mbyte1.length + mbyte2.length];
			System.arraycopy(mbyte1, 0, mbyte, 0, mbyte1.length);
			System.arraycopy(mbyte2, 0, mbyte, mbyte1.length, mbyte2.length);
		}

		return mbyte;
	}

	/**
	 * With isUnicode, only the middle array loses its first two bytes; the first and last arrays
	 * are copied whole.
	 */
	public byte[] byteAdd3(byte[] mbyte1, byte[] mbyte2, byte[] mbyte3, boolean isUnicode) {
		byte[] mbyte;
		if (isUnicode) {
			mbyte = new byte[mbyte1.length + (mbyte2.length - 2) + mbyte3.length];
			System.arraycopy(mbyte1, 0, mbyte, 0, mbyte1.length);
			System.arraycopy(mbyte2, 2, mbyte, mbyte1.length, mbyte2.length - 2);
			System.arraycopy(mbyte3, 0, mbyte, mbyte1.length + mbyte2.length - 2, mbyte3.length);
		} else {
			mbyte = new byte[mbyte1.length + mbyte2.length + mbyte3.length];
			System.arraycopy(mbyte1, 0, mbyte, 0, mbyte1.length);
			System.arraycopy(mbyte2, 0, mbyte, mbyte1.length, mbyte2.length);
			System.arraycopy(mbyte3, 0, mbyte, mbyte1.length + mbyte2.length, mbyte3.length);
		}

		return mbyte;
	}

	/**
	 * Same layout as sendSmsNextInfo, but the step text is encoded as UTF-8 instead of UTF-16.
	 */
	public byte[] setStepInfo(byte[] hand, String stepInfo) {

		byte[] mContext = getUtf8ToACSII(stepInfo);
		byte[] All = new byte[hand.length + mContext.length + 2];
		System.arraycopy(hand, 0, All, 0, hand.length);
		System.arraycopy(mContext, 0, All, hand.length, mContext.length);
		System.arraycopy(B_D_A, 0, All, hand.length + mContext.length, 2);
		return All;
	}

	/**
	 * Reads an unsigned big-endian 16-bit value from two byte positions: the sign-extended high
	 * byte shifted left 8 and masked with 0xFFFF keeps bits 8–15, so 0x81 becomes 0x8100. High
	 * 0x01 and low 0x2C give 256 + 44 = 300. The hex string round trip leaves each value
	 * unchanged.
	 */
	public int getStepInfo(byte[] step,int indexHand,int indexEnd) {
		String Str = Integer.toHexString(step[indexHand] << 8 & 0xFFFF);
		int index = Integer.parseInt(Str, 16);
		String Str2 = Integer.toHexString(step[indexEnd] & 0xFF);
		index += Integer.parseInt(Str2, 16);
		return index;
	}
}
