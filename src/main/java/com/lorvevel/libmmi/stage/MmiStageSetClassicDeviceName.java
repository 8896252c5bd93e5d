/*
 * Sets the device's classic name. The constructor encodes the name as UTF-8 and rejects it when it
 * is longer than 30 bytes. genRacePackets puts the fixed bytes 0x03 0xF2 in front of it, and
 * genAndPutCmd turns that payload into a queued command filed under TAG. genAndPutCmd is the hook
 * a subclass replaces to change how the packet is sent. The response handler reports the result to
 * listeners for the agent or, when mIsRelay is set, for the partner.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi.LorvevelMmiMgr;

import java.nio.charset.StandardCharsets;

public class MmiStageSetClassicDeviceName extends MmiStage{
    protected String _deviceName;
    private byte[] _deviceNameHex;

    public MmiStageSetClassicDeviceName(LorvevelMmiMgr _aMgr, String _devName) throws Exception {
        super(_aMgr);
        _deviceName = _devName;
        _deviceNameHex = _deviceName.getBytes(StandardCharsets.UTF_8);
        // The limit counts bytes, not characters, so a name with multi-byte characters fails
        // sooner. A 4-byte name such as "Buds" gives a 6-byte payload, and the largest payload
        // allowed is 32 bytes.
        if(_deviceNameHex == null || _deviceNameHex.length>30) throw new Exception("invalid device name");
        mRaceId = 2561;
        mRaceRespType = 91;
    }

    @Override
    public void genRacePackets() {
        int payloadLength = _deviceNameHex.length + 2;
        byte[] payload = new byte[payloadLength];
        payload[0] = 0x3;
        payload[1] = (byte)0xF2;
        System.arraycopy(_deviceNameHex, 0, payload,2,_deviceNameHex.length);
        genAndPutCmd(payload);
    }

    protected void genAndPutCmd(byte[] payload){
        RacePacket cmd = new RacePacket((byte) 90, mRaceId, payload);
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
        gLogger.d(TAG,(mIsRelay?"Relay":"")+" resp status: "+status);
        gLorvevelMmiListenerMgr.notifySetDeviceName((mIsRelay ? AgentPartnerEnum.PARTNER : AgentPartnerEnum.AGENT).getId(),status);
        RacePacket cmd = mCmdPacketMap.get(TAG);
        // Listeners get the raw status before the command is marked; only status 0 counts as
        // Success.
        if(status == 0) cmd.setPacketStatusEnum(PacketStatusEnum.Success);
        else cmd.setPacketStatusEnum(PacketStatusEnum.NotSend);
    }
}
