/*
 * Reads the partner earbud's battery level by reusing the single-device battery stage. The
 * constructor points the inherited fields at the partner and at the relay IDs. placeCmd wraps each
 * command in a relay packet before queueing it, and response parsing is left to the parent.
 */
package com.lorvevel.libfota1562.stage.forTws;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_00_GetBattery;

/**
 * Purpose<br>
 * Using Relay to get wireless headset battery level.<br>
 *
 */
public class FotaStage_00_GetBatteryRelay extends FotaStage_00_GetBattery {
    /**
     * These assignments run after super(controller), so they replace the values the parent
     * constructor set.
     */
    public FotaStage_00_GetBatteryRelay(Lorvevel1562FotaMgr controller) {
        super(controller);
        TAG = "00_GetBatteryRelay";
        mAgentOrClient = AgentPartnerEnum.PARTNER.getId();
        mRaceId = 0x0D01;
        mRaceRespType = 0x5D;
        mRelayRaceId = 0x0CD6;
        mRelayRaceRespType = 0x5D;
        mIsRelay = true;
    }

    @Override
    protected void placeCmd(RacePacket packet) {
         // The wrapped packet, not the original, is both queued and stored under TAG, so a lookup
         // by stage name finds the relay form.
         RacePacket packet2 = createWrappedRelayPacket(packet);

        // place command to cmd queue
        mCmdPacketQueue.offer(packet2);

        // put stage name and command to map
        mCmdPacketMap.put(TAG, packet2);
    }

    @Override
    public PacketStatusEnum parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte s, int type) {

        return super.parsePayloadAndCheckCompeted(raceId,payload,s,type);
    }
}
