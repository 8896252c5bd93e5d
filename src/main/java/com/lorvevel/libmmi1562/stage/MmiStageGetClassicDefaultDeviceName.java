/*
 * Reads the default device name from key 0xF202 and reports it to the listener as agent or
 * partner. genRacePackets sends a four-byte payload of key id followed by requested length. The
 * response handler reads a two-byte length at indices 6..7 and the name bytes that follow. The
 * relay subclass reuses this handler with mIsRelay set and changes only how the command is
 * wrapped.
 */
package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

import java.util.Arrays;

public class MmiStageGetClassicDefaultDeviceName extends MmiStage {

    /**
     * Protected so the relay subclass builds its payload from the same key id.
     */
    protected short mTargetNvID = (short) 0xF202;

    public MmiStageGetClassicDefaultDeviceName(LorvevelMmiMgr mgr) {
        super(mgr);
        mRaceId = 0x0A00;
        mRaceRespType = 0x5B;
    }

    @Override
    public void genRacePackets() {
        byte[] queryId = Converter.shortToBytes(mTargetNvID);
        // The requested length is 0x0064, which is 100 bytes.
        byte[] queryLength = Converter.shortToBytes((short) 0x0064);
        // Payload layout: key id in bytes 0..1, then requested length in bytes 2..3.
        byte[] payload = new byte[4];
        System.arraycopy(queryId, 0, payload, 0, 2);
        System.arraycopy(queryLength, 0, payload, 2, 2);
        RacePacket raceCmd = new RacePacket((byte) 0x5A, 0x0A00, payload);
        mCmdPacketQueue.offer(raceCmd);
        mCmdPacketMap.put(TAG, raceCmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
        gLogger.d(TAG, "GetDefaultDeviceName " + (this.mIsRelay? "Relay" : "") + " resp packet: " + Converter.byte2HexStr(packet));
        if (raceId != 0x0A00) {
            return;
        }

        // At least 8 bytes are needed to read the length field; shorter replies return without
        // marking the packet.
        if (packet.length < 8) {
            return;
        }

        RacePacket cmd = mCmdPacketMap.get(TAG);

        int length = Converter.bytesToShort(packet[7], packet[6]);
        gLogger.d(TAG, "GetDefaultDeviceName " + (!this.mIsRelay? "" : "Relay") + " resp length: " + length);
        byte[] deviceName_bytes;
        String deviceName = "";
        // Zero length reports an empty name. Otherwise bytes from 8 up to 8+length are converted,
        // so length 4 copies indices 8..11, and copyOfRange pads with zero bytes if the packet
        // ends earlier.
        if (length != 0) {
            deviceName_bytes = Arrays.copyOfRange(packet, 8, 8 + length);
            deviceName = Converter.hexToAsciiString(deviceName_bytes);
        }

        byte agent_or_partner = (mIsRelay? AgentPartnerEnum.PARTNER : AgentPartnerEnum.AGENT).getId();

        // The third argument is true here, while the user-name stage passes false.
        this.gLorvevelMmiListenerMgr.notifyDeviceName(
                agent_or_partner,
                true,
                true,
                deviceName);

        cmd.setPacketStatusEnum(PacketStatusEnum.Success);
        this.mStatusCode = 0;
    }
}
