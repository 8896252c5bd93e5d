/*
 * Reads one stored key and tells the listener whether the device is a headset or a TWS device. The
 * request asks for up to 1000 bytes of the key. After the id and length checks, the reply is
 * judged by the single byte at index 8, and then the stored packet is marked Success.
 */
package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

public class MmiStageGetDeviceType extends MmiStage {

    public MmiStageGetDeviceType(LorvevelMmiMgr mgr) {
        super(mgr);

        mRaceId = 0x0A00;
        mRaceRespType = 0x5B;
    }

    /*
    Reads NV key 0xF2B0 with query length 1000.
        00 means HEADSET
        otherwise TWS
     */
    @Override
    public void genRacePackets() {
        // The key id bytes are passed in the order B0, F2; the trailing comma adds no element.
        byte[] queryId = new byte[] {(byte)0xB0, (byte)0xF2,};
        byte[] queryLength = Converter.shortToBytes((short) 1000);
        // Four bytes: the two key-id bytes, then the two bytes of the requested length.
        byte[] payload = { queryId[0], queryId[1], queryLength[0], queryLength[1] };

        RacePacket cmd = new RacePacket((byte) 0x5A, mRaceId, payload);
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
        gLogger.d(TAG, "MmiStageGetDeviceType resp packet: " + Converter.byte2HexStr(packet));
        if (raceId != 0x0A00) {
            return;
        }

        // Index 8 must exist; shorter replies return with no callback and no status change.
        if (packet.length < 9) {
            return;
        }

        // Zero at index 8 reports false, the headset case; any other value, for example 0x01,
        // reports true, the TWS case.
        if(packet[8] == (byte)0x00){
            gLorvevelMmiListenerMgr.notifyDeviceType(false);
            gLogger.d(TAG, "MmiStageGetDeviceType: Device type is Headset.");
        }else{
            gLorvevelMmiListenerMgr.notifyDeviceType(true);
            gLogger.d(TAG, "MmiStageGetDeviceType: Device type is TWS.");
        }

        RacePacket cmd = mCmdPacketMap.get(TAG);
        cmd.setPacketStatusEnum(PacketStatusEnum.Success);
        this.mIsRespSuccess = true;
        this.mStatusCode = 0;
    }
}
