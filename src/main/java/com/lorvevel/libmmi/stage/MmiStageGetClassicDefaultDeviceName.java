/*
 * Reads the default device name from NV record mTargetNvID with command 2560, asking for up to
 * 0x64 (100) bytes. The response carries a length in bytes 6 and 7 and the name from byte 8
 * onward. The name is converted to ASCII and reported with the agent's id, or with the partner's
 * id when mIsRelay is set.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

import java.util.Arrays;

public class MmiStageGetClassicDefaultDeviceName extends MmiStage {
    /**
     * Protected so the relay subclass builds the same query.
     */
    protected short mTargetNvID = -3582;

    public MmiStageGetClassicDefaultDeviceName(LorvevelMmiMgr mgr) {
        super(mgr);
        mRaceId = 2560;
        mRaceRespType = 91;
    }

    @Override
    public void genRacePackets() {
        // NV record id followed by the read length
        byte[] queryId = Converter.shortToBytes(mTargetNvID);
        byte[] queryLength = Converter.shortToBytes((short) 0x64);
        byte[] payload = {queryId[0], queryId[1], queryLength[0], queryLength[1]};
        RacePacket cmd = new RacePacket((byte) 90, 2560, payload);
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
        gLogger.d(TAG, "GetDefaultDeviceName " + (mIsRelay ? "Relay" : "") + " resp packet: " + Converter.byte2HexStr(packet));
        if (raceId != 2560)
            return;

        // Shorter packets are ignored because the length field ends at byte 7.
        if (packet.length < 8)
            return;


        RacePacket cmd = mCmdPacketMap.get(TAG);
        int length = Converter.bytesToShort(packet[7], packet[6]);
        gLogger.d(TAG, "GetDefaultDeviceName " + (mIsRelay ? "Relay" : "") + " resp length: " + length);

        String deviceName = "";
        // A length of 0 reports an empty name. If the stated length runs past the end of the
        // packet, Arrays.copyOfRange pads the copy with zero bytes.
        if (length != 0) {
            byte[] deviceNameHex = Arrays.copyOfRange(packet, 8, 8 + length);
            deviceName = Converter.hexToAsciiString(deviceNameHex);
        }
        gLorvevelMmiListenerMgr.notifyDeviceName((mIsRelay ? AgentPartnerEnum.PARTNER : AgentPartnerEnum.AGENT).getId(), true, true, deviceName);
        // The packet is marked Success whatever the status byte says.
        cmd.setPacketStatusEnum(PacketStatusEnum.Success);
        mStatusCode = 0;
    }
}
