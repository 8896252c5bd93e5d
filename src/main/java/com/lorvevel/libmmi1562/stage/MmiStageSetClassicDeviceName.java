/*
 * Sets the classic Bluetooth device name from a string. The constructor encodes the name as UTF-8
 * and rejects anything over 30 bytes, so the payload (a two-byte prefix plus the name) stays
 * within 32 bytes. genRacePackets builds the payload and hands it to genAndPutCmd, the step the
 * relay subclass overrides to wrap the packet. The parser reports the status to listeners as agent
 * or partner before marking the packet.
 */
package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;

import java.nio.charset.StandardCharsets;

public class MmiStageSetClassicDeviceName extends MmiStage {

    protected String _deviceName = null;
    private byte[] _deviceNameHex;

    public MmiStageSetClassicDeviceName(LorvevelMmiMgr mgr, String deviceName) throws Exception {
        super(mgr);

        _deviceName = deviceName;
        // The limit counts bytes, not characters, so a 30-character name containing multibyte
        // characters is rejected. A null name throws from getBytes before the check is reached.
        _deviceNameHex = _deviceName.getBytes(StandardCharsets.UTF_8);
        if (_deviceNameHex == null || _deviceNameHex.length > 30) {
            throw new Exception("invalid device name");
        }

        mRaceId = 2561;
        mRaceRespType = 91;
    }

    @Override
    public void genRacePackets() {
        // The length fits in a byte because the name is at most 30 bytes; for example, 30 gives
        // 32.
        byte totalLen = (byte)(2 + _deviceNameHex.length);
        byte[] payload = new byte[totalLen];

        payload[0] = (byte) 0x03; // hard code to set classic BT
        payload[1] = (byte) 0xF2;
        System.arraycopy(_deviceNameHex, 0, payload, 2, _deviceNameHex.length);

        genAndPutCmd(payload);
    }

    protected void genAndPutCmd(byte[] payload) {
        RacePacket cmd = new RacePacket((byte) 90, mRaceId, payload);
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] racePkt, byte status, int type)
    {
        // check response packet: set info is the response
        gLogger.d(TAG, (mIsRelay ? "Relay" : "") + " resp status: " + status);

        gLorvevelMmiListenerMgr.notifySetDeviceName((mIsRelay ? AgentPartnerEnum.PARTNER : AgentPartnerEnum.AGENT).getId(), status);

        // Only the packet status changes here; mIsRespSuccess and mStatusCode are not set on
        // either path.
        RacePacket cmd = mCmdPacketMap.get(TAG);

        // check response result
        if (status == 0) {
            cmd.setPacketStatusEnum(PacketStatusEnum.Success);
        } else {
            cmd.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }
}
