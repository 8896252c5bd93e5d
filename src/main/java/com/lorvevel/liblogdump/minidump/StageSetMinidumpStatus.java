/*
 * Writes NV key 0xF080 with the manager's exception config after setting or clearing bit 3 in its
 * first four bytes. Bit 3 of the first byte is what the query stages report as on/off. The
 * response must echo the key for the packet to be marked Success; otherwise the stage fails with
 * status code 1 and the listeners get an error.
 */
package com.lorvevel.liblogdump.minidump;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.liblogdump.LorvevelDumpMgr;
import com.lorvevel.liblogdump.stage.DumpStage;
import com.lorvevel.libutils.Converter;

public class StageSetMinidumpStatus extends DumpStage {
    String TAG = "StageSetMinidumpStatus";
    protected int mNvKeyID = 0xF080;

    private byte mOnOff = 0x00;
    private LorvevelDumpMgr mMgr;

    public StageSetMinidumpStatus(LorvevelDumpMgr mgr, byte onOff) {
        super(mgr);
        mRaceId = 2573;
        mRaceRespType = 91;
        mOnOff = onOff;
        mMgr = mgr;
        mFlagStopWhenFail = true;
    }

    @Override
    public void genRacePackets() {
        byte[] queryId = Converter.shortToBytes((short)mNvKeyID);
        // The config must hold at least four bytes, or the indexing below throws.
        byte[] content = mMgr.getExceptionConfig();

        // Only exactly 0x01 turns the bit on; any other value clears it. E.g. a byte of 0x04
        // becomes 0x0C when on and stays 0x04 when off.
        if(mOnOff == (byte)0x01) {
            content[0] |= 0x08;
            content[1] |= 0x08;
            content[2] |= 0x08;
            content[3] |= 0x08;
        } else {
            content[0] &= ~0x08;
            content[1] &= ~0x08;
            content[2] &= ~0x08;
            content[3] &= ~0x08;
        }
        // The payload is the two key bytes from Converter.shortToBytes followed by the whole
        // config, so its length is 2 plus the config length.
        byte payload[] = new byte[queryId.length + content.length];

        System.arraycopy(queryId, 0, payload, 0, queryId.length);
        System.arraycopy(content, 0, payload, queryId.length, content.length);

        RacePacket cmd = new RacePacket((byte) 0x5A, mRaceId, payload);
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
        gLogger.d(TAG, "StageSetMinidumpStatus resp status: " + status);
        RacePacket cmd = mCmdPacketMap.get(TAG);

        if(status == 0x00) {
            // Only the echoed key is checked; no data is read from a successful reply.
            int returnNvId = Converter.bytesToU16(packet[8],packet[7]);


            if(mNvKeyID != returnNvId) {
                gLogger.d(TAG, "NV Id does not match. queryNvId=" + mNvKeyID + " returnNvId=" + returnNvId);
                mIsRespSuccess = false;
                mStatusCode = 1;
                cmd.setPacketStatusEnum(PacketStatusEnum.Error);
                gLorvevelDumpListenerMgr.notifyRespError(TAG, "NV Id does not match. queryNvId=" + mNvKeyID + " returnNvId=" + returnNvId);
                return;
            }

            cmd.setPacketStatusEnum(PacketStatusEnum.Success);
        }  else {
            gLorvevelDumpListenerMgr.notifyRespError(TAG, "status error: " + status);
            cmd.setPacketStatusEnum(PacketStatusEnum.Error);
        }
    }
}
