/*
 * Reads NV key 4098 with genReadNvKeyPacket, takes a length from bytes 6 and 7 of the reply and
 * decodes the bytes from index 8 as an ASCII chip name, which it passes to the listener manager.
 */
package com.lorvevel.libcommon.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libcommon.LorvevelCommonMgr;
import com.lorvevel.libutils.Converter;

public class CommonStageReadChipName extends CommonStage {
    protected int mNvKeyID = 4098;
    /**
     * Counts empty-name retries only; it is separate from the base class's mRetryCount, which
     * doRetry uses.
     */
    private int mRetryCount = 0;
    protected AgentPartnerEnum mRole;

    public CommonStageReadChipName(LorvevelCommonMgr commonMgr) {
        super(commonMgr);
        TAG = "CommonStageReadChipName";
        mRole = AgentPartnerEnum.AGENT;
    }

    @Override
    public void genRacePackets() {
        RacePacket cmd = genReadNvKeyPacket(Converter.shortToBytes((short) mNvKeyID));
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(final int raceId, final byte[] packet, final byte status, int raceType) {

        if (packet == null || packet.length < 8) {
            return;
        }

        // Example: a length of 5 needs a packet of at least 13 bytes and takes bytes 8 to 12; a
        // longer length is rejected by the next check.
        int len = Converter.bytesToShort(packet[7], packet[6]);
        gLogger.d(TAG, "resp length: " + len);
        if (len < 0 || len > packet.length - 8) {
            gLogger.d(TAG, "resp length exceeds packet size: " + packet.length);
            return;
        }
        RacePacket cmd = mCmdPacketMap.get(TAG);

        // an empty name is retried up to mMaxRetry times
        if (len == 0 && mRetryCount < mMaxRetry) {
            mRetryCount++;
            gLogger.d(TAG, "mRetryCount= " + mRetryCount);
            // Marking the packet NotSend makes isRetryUpToLimit queue it again, and the status 1
            // makes handleResp record a failure.
            cmd.setPacketStatusEnum(PacketStatusEnum.NotSend);
            mIsRespSuccess = false;
            mStatusCode = 1;
        } else {
            // Reached when the length is nonzero or the empty-name retries are used up, so a zero
            // length is then also reported as success.
            byte[] name = new byte[len];
            System.arraycopy(packet, 8, name, 0, len);
            String hexName = Converter.bytes2HexStrWithoutSeparator(name);
            // Converter turns the name bytes into hex and then back into ASCII characters.
            String chipName = Converter.hexStrToAsciiStr(hexName);

            cmd.setPacketStatusEnum(PacketStatusEnum.Success);
            mIsRespSuccess = true;
            mStatusCode = 0;

            gLorvevelCommonListenerMgr.notifyReadChipName(true, chipName);
        }
    }
}
