/*
 * Reads the firmware version of one earbud, chosen by agentClientEnum, and passes it to the
 * manager. genRacePackets sends the selector byte, and parsePayloadAndCheckCompeted reads role,
 * length and version bytes from the reply starting at offset 7. Role 0 is stored as the agent
 * version and role 1 as the client version.
 */
package com.lorvevel.libfota1568.fota.stage.forTws;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1568.RaceCommand.packet.fota.fotTws.RaceCmdFotaGetVersion;
import com.lorvevel.libfota1568.fota.LorvevelRaceOtaMgr;
import com.lorvevel.libfota1568.fota.stage.FotaStage;

public class FotaStage_00_GetAgentClientVersion extends FotaStage {
    private static final String TAG = "FotaStage_00_GetAgentClientVersion";
    private byte mAgentClientEnum = 0;

    public FotaStage_00_GetAgentClientVersion(LorvevelRaceOtaMgr otaMgr, byte agentClientEnum) {
        super(otaMgr);
        mAgentClientEnum = agentClientEnum;
        mRaceRespType = 0x5D;
    }

    @Override
    public void genRacePackets() {
        byte[] payload = {mAgentClientEnum};
        RacePacket cmdPacket = new RaceCmdFotaGetVersion(payload);
        mRaceId = cmdPacket.getRaceId();
        mCmdPacketQueue.offer(cmdPacket);
        mCmdPacketMap.put(TAG, cmdPacket);
    }

    @Override
    public boolean parsePayloadAndCheckCompeted(int raceId, byte[] packets, byte status, int raceType) {
        if (raceType != 0x5D) {
            gLogger.d(TAG, "raceType: " + raceType);
            return false;
        }

        gLogger.d(TAG, "resp status: " + status);
        if (status != 0) {
            return false;
        }

        RacePacket racePacket = mCmdPacketMap.get(TAG);
        if (racePacket.isRespStatusSuccess()) {
            return false;
        }

        // The packet is marked answered before the payload is checked, so a too-short reply still
        // counts as that packet's response.
        racePacket.setIsRespStatusSuccess();

        // payload: agent/client role, version length, version bytes
        byte offset = 7;
        // At least 9 bytes are needed to read the role at index 7 and the length at index 8.
        if (packets == null || packets.length < offset + 2) {
            return false;
        }
        int agentClient = packets[offset++];
        // The length is read unsigned, so 0xFF means 255 and never a negative size.
        int length = packets[offset++] & 0xFF;
        // For example, a 12-byte reply leaves offset 9, so a length of 3 is copied and a length of
        // 4 is refused.
        if (length == 0 || length > packets.length - offset) {
            return false;
        }
        byte[] version = new byte[length];
        System.arraycopy(packets, offset, version, 0, length);

        // Any role value other than 0 or 1 stores nothing yet still returns true.
        if (agentClient == 0) {
            mOtaMgr.setAgentVersion(version);
        } else if (agentClient == 1) {
            mOtaMgr.setClientVersion(version);
        }

        return true;
    }
}
