/*
 * Reads the agent's ROFS version from the device. genRacePackets packs ROFS_ID, START_OFFSET and
 * READ_LENGTH, in that order, into one request, then queues it and records it under TAG. When the
 * response arrives, parsePayloadAndCheckCompeted collects the version bytes. serialize turns them
 * into a byte array, and passToMgr stores that array on the manager.
 */
package com.lorvevel.libfota1562.stage.forSingle;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.constant.FotaStageEnum;
import com.lorvevel.libfota1562.stage.FotaStage;
import com.lorvevel.libutils.Converter;

import java.io.ByteArrayOutputStream;
import java.util.LinkedList;

public class FotaStage_00_GetRofsVersion extends FotaStage {
    private final short ROFS_ID = (short) 0xFF00;
    private final int START_OFFSET = 0x0000_0000;
    private final int READ_LENGTH = 0x0000_0100;

    public FotaStage_00_GetRofsVersion(Lorvevel1562FotaMgr otaMgr) {
        super(otaMgr);
        TAG = "00_GetRofsVersion";
        mRaceId = 7426;
        mRaceRespType = 91;
        mFotaStageIndex = FotaStageEnum.GetRofsVersion;
    }

    @Override
    public void genRacePackets() {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] tmp;
            // Write order sets the payload layout: two bytes of ROFS_ID, four of offset, then four
            // of length, 10 bytes in all.
            tmp = Converter.shortToBytes(ROFS_ID);
            outputStream.write(tmp);
            tmp = Converter.intToByteArray(START_OFFSET);
            outputStream.write(tmp);
            tmp = Converter.intToByteArray(READ_LENGTH);
            outputStream.write(tmp);
            outputStream.close();

            byte[] payload = outputStream.toByteArray();
            RacePacket cmd = new RacePacket((byte) 0x5a, 7426);
            cmd.setPayload(payload);
            placeCmd(cmd);
        } catch (Exception e) {
            gLogger.e(e);
        }
    }

    @Override
    protected void placeCmd(RacePacket cmd) {
        mCmdPacketQueue.offer(cmd);
        // Besides queuing, the command is kept in mCmdPacketMap under TAG, so a second call for
        // this stage replaces the first entry.
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public PacketStatusEnum parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
        gLogger.d(TAG, "resp status: " + status);
        int startIndex;
        LinkedList<Byte> version = new LinkedList<>();
        // On a non-zero status nothing is read, so an empty array is passed to the manager.
        if (status == 0) {
            // Version bytes start at index 7; for example, '1','.','0',0x00 from there yields a
            // three-byte version.
            startIndex = 7;
            // version string ends at the first 0x00 or 0xFF byte
            for (int i = startIndex; i < packet.length; i++) {
                if (packet[i] == 0x00 || packet[i] == (byte) 0xFF) {
                    break;
                }
                version.add(packet[i]);
            }
        }
        // The stage is marked done with status 0 even when the response status was non-zero.
        mStatusCode = 0;
        passToMgr(serialize(version.toArray()));
        return updatePacketStatus((byte) 0);
    }

    protected void passToMgr(byte[] version) {
        mOtaMgr.setAgentRofsVersion(version);
    }

    protected byte[] serialize(Object[] version) {
        byte[] ret = null;
        try {
            ret = new byte[version.length];
            for (int i = 0; i < version.length; i++) {
                // Each element is a boxed Byte from the list; the cast unboxes it.
                ret[i] = (byte) version[i];
            }
        } catch (Exception e) {
            gLogger.e(e);
        }
        return ret;
    }

}
