/*
 * Builds one request whose payload is a recipient count followed by the recipient bytes, and
 * queues it. When the response arrives, it updates that request's status. If exactly one recipient
 * is reported, it pulls out a length-prefixed version byte array and passes it to the listener
 * manager as a string, tagged with the role given at construction. genRacePackets must run before
 * parsePayloadAndCheckCompeted, because the parser reads back the request that genRacePackets
 * stored under TAG.
 */
package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class MmiStageGetFwVersion extends MmiStage {

    private AgentPartnerEnum mRole;
    /**
     * The constructor fixes this to the single byte 0xFF, so the length prefix written below is 1.
     */
    private byte[] mRecipients;

    public MmiStageGetFwVersion(LorvevelMmiMgr mgr, AgentPartnerEnum role) {
        super(mgr);
        byte[] recipients = {(byte) 0xFF};
        TAG = "00_GetFwVersion";

        mRaceId = 7175;
        mRaceRespType = 93;
        mRole = role;
        mRecipients = recipients;
    }

    @Override
    public void genRacePackets() {

        final byte team = 0x5A;
        final int raceId = 7175;
        byte[] payloadBytes;


        // Get payload bytes
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        // Add length
        outputStream.write(mRecipients.length);

        // Add array (recipients)
        try {
            // Writing an array to a ByteArrayOutputStream still declares IOException through
            // OutputStream's signature, so the catch is required; on failure it prints the trace
            // and continues.
            outputStream.write(mRecipients);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // With the single recipient 0xFF, the payload is the two bytes 01 FF.
        payloadBytes = outputStream.toByteArray();

        final RacePacket cmd = new RacePacket(team, raceId);
        cmd.setPayload(payloadBytes);

        // 放入 "這個" Stage 的 送出封包 Queue
        placeCmd(cmd);
    }

    @Override
    protected void placeCmd(RacePacket cmd) {
        // The request goes into both the send queue and the map keyed by TAG, so the response
        // parser can find the same object and set its status.
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
        gLogger.d(TAG, "resp status: " + status);

        RacePacket cmd = mCmdPacketMap.get(TAG);

        // 如果收到非0回應狀態碼, 直接return
        if (status != 0) {
            // A non-zero status marks the request NotSend and skips parsing, so no version is
            // reported.
            cmd.setPacketStatusEnum(PacketStatusEnum.NotSend);
            return;
        }

        // Race packet
        cmd.setPacketStatusEnum(PacketStatusEnum.Success);

        // Data starts at offset 7. Example: bytes 01 05 03 from offset 7 give count 1, recipient
        // id 5 and version length 3, and the three version bytes are copied from offset 10.
        int dataIdx = 7;

        // recipient count
        int recipientCount = packet[dataIdx++];

        // Only a single-recipient reply is parsed; with any other count the request stays Success
        // but nothing is notified.
        if (recipientCount == 1) {
            byte recipientId = packet[dataIdx++];

            //get array of firmware version
            int versionLength = packet[dataIdx++];
            byte[] version = new byte[versionLength];
            System.arraycopy(packet, dataIdx, version, 0, versionLength);

            dataIdx += versionLength;

            gLorvevelMmiListenerMgr.notifyFwVersion(mRole, Converter.hexToAsciiString(version));
        }
    }
}
