package com.lorvevel.libbase.RaceCommand.packet;

import com.lorvevel.libutils.Converter;

/**
 * One RACE frame: {@code channel type lenLo lenHi idLo idHi payload...}, where the length counts the
 * race id and the payload. The channel is 0x05, or 0x15 (0x05 with the FOTA bit 0x10) while a
 * firmware update runs. Type 0x5A is a command that wants a response, 0x5B a response, 0x5C a
 * command without response, 0x5D an indication.
 */
public class RacePacket {
    private static final byte CHANNEL_RACE = 0x05;
    private static final byte FOTA_MODE_BIT = 0x10;
    private static final byte TYPE_CMD_NEED_RESP = 0x5A;

    /** Times a packet may be queued again after its first sending. */
    private static final int MAX_RETRY = 2;

    private static volatile boolean gIsFotaStarted = false;

    private final byte mChannelFlags;
    private final byte mType;
    private final int mRaceId;
    private byte[] mPayload = new byte[0];
    private byte[] mAddr;
    private volatile PacketStatusEnum mPacketStatusEnum = PacketStatusEnum.NotSend;
    private int mRetryCounter = 0;

    public RacePacket(byte type, int raceId) {
        this((byte) 0, type, raceId);
    }

    public RacePacket(byte type, int raceId, byte[] payload) {
        this((byte) 0, type, raceId);
        setPayload(payload);
    }

    /** {@code channelFlags} are bits added to the channel byte (0 for a plain RACE frame). */
    public RacePacket(byte channelFlags, byte type, int raceId) {
        mChannelFlags = channelFlags;
        mType = type;
        mRaceId = raceId;
    }

    /** While set, every packet goes out on the FOTA channel 0x15. */
    public static void setIsFotaStarted(boolean isFotaStarted) {
        gIsFotaStarted = isFotaStarted;
    }

    public static boolean isFotaStarted() {
        return gIsFotaStarted;
    }

    /** A null payload stands for an empty one. */
    public void setPayload(byte[] payload) {
        mPayload = payload == null ? new byte[0] : payload;
    }

    public int getRaceId() {
        return mRaceId;
    }

    public boolean isNeedResp() {
        return mType == TYPE_CMD_NEED_RESP;
    }

    /** The frame on the channel of the moment (0x15 while FOTA runs, else 0x05). */
    public byte[] getRaw() {
        byte channel = (byte) (CHANNEL_RACE | mChannelFlags | (gIsFotaStarted ? FOTA_MODE_BIT : 0));
        return build(channel);
    }

    /** The frame on the FOTA channel 0x15. */
    public byte[] getRawFotaMode() {
        return build((byte) (CHANNEL_RACE | mChannelFlags | FOTA_MODE_BIT));
    }

    private byte[] build(byte channel) {
        byte[] raw = new byte[6 + mPayload.length];
        int len = mPayload.length + 2;
        raw[0] = channel;
        raw[1] = mType;
        raw[2] = (byte) len;
        raw[3] = (byte) (len >> 8);
        raw[4] = (byte) mRaceId;
        raw[5] = (byte) (mRaceId >> 8);
        System.arraycopy(mPayload, 0, raw, 6, mPayload.length);
        return raw;
    }

    public PacketStatusEnum getPacketStatusEnum() {
        return mPacketStatusEnum;
    }

    public void setPacketStatusEnum(PacketStatusEnum packetStatusEnum) {
        mPacketStatusEnum = packetStatusEnum;
    }

    public boolean isRespStatusSuccess() {
        return mPacketStatusEnum == PacketStatusEnum.Success;
    }

    public void setIsRespStatusSuccess() {
        mPacketStatusEnum = PacketStatusEnum.Success;
    }

    public boolean isRetryUpperLimit() {
        return mRetryCounter >= MAX_RETRY;
    }

    public void increaseRetryCounter() {
        mRetryCounter++;
    }

    /** Flash address the command is about (set by flash commands). */
    public byte[] getAddr() {
        return mAddr;
    }

    public void setAddr(byte[] addr) {
        mAddr = addr;
    }

    public String toHexString() {
        return Converter.byte2HexStr(getRaw());
    }
}
