/*
 * Reads the user device name from key 0xF203 and reports it to the listener as agent or partner.
 * The request is the same four-byte key-and-length payload as the default-name stage, and the
 * reply carries a two-byte length at indices 6..7 followed by the name. Unlike that stage, it
 * decodes the name as UTF-8 first and uses Converter.hexToAsciiString only if decoding throws. It
 * also passes false as the third notifyDeviceName argument.
 */
package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

import java.util.Arrays;

public class MmiStageGetClassicUserDeviceName extends MmiStage {

    /**
     * Protected so MmiStageGetClassicUserDeviceNameRelay reads the same key.
     */
    protected short mTargetNvID = (short) 0xF203;

    public MmiStageGetClassicUserDeviceName(LorvevelMmiMgr mgr) {
        super(mgr);
        mRaceId = 0x0A00;
        mRaceRespType = 0x5B;
    }

    @Override
    public void genRacePackets() {
        byte[] queryId = Converter.shortToBytes(mTargetNvID);
        byte[] queryLength = Converter.shortToBytes((short) 0x0064);
        byte[] payload = new byte[4];
        System.arraycopy(queryId, 0, payload, 0, 2);
        System.arraycopy(queryLength, 0, payload, 2, 2);
        RacePacket raceCmd = new RacePacket((byte) 0x5A, 0x0A00, payload);
        mCmdPacketQueue.offer(raceCmd);
        mCmdPacketMap.put(TAG, raceCmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
        gLogger.d(TAG, "GetUserDeviceName " + (this.mIsRelay? "Relay" : "") + " resp packet: " + Converter.byte2HexStr(packet));
        if (raceId != 0x0A00) {
            return;
        }

        // Replies under 8 bytes cannot hold the length field and return without marking the
        // packet.
        if (packet.length < 8) {
            return;
        }
        int length = Converter.bytesToShort(packet[7], packet[6]);
        gLogger.d(TAG, "GetUserDeviceName " + (!this.mIsRelay? "" : "Relay") + " resp length: " + length);

        RacePacket cmd = mCmdPacketMap.get(TAG);

        byte[] deviceName_bytes;
        String deviceName = "";
        // Zero length leaves the name empty. Length 3 takes indices 8..10, padded with zeros by
        // copyOfRange if the packet ends earlier.
        if (length != 0) {
            deviceName_bytes = Arrays.copyOfRange(packet, 8, 8 + length);
            try {
                // The charset is named as a string; if decoding throws, the error is logged and
                // the same bytes are converted with hexToAsciiString instead.
                deviceName = new String(deviceName_bytes, "UTF-8");
            } catch (Exception ex) {
                gLogger.e(ex);
                deviceName = Converter.hexToAsciiString(deviceName_bytes); // hex to ascii
            }
        }

        // PARTNER when the relay subclass has set mIsRelay, otherwise AGENT.
        byte agent_or_partner = (mIsRelay? AgentPartnerEnum.PARTNER : AgentPartnerEnum.AGENT).getId();

        this.gLorvevelMmiListenerMgr.notifyDeviceName(
                agent_or_partner,
                true,
                false,
                deviceName);

        cmd.setPacketStatusEnum(PacketStatusEnum.Success);

        this.mStatusCode = 0;
    }
}
