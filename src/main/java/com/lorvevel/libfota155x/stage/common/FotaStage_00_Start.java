/*
 * Sends the command that starts the update on one or both earbuds, and on reply checks that the
 * firmware images fit the device partitions. genRacePackets picks the recipient and mode, sets the
 * global started flag, then queues the packet keyed by TAG. parsePayloadAndCheckCompeted compares
 * each side's image size, rounded up to 4 KB, with its partition length less 0x1000. An oversize
 * image or an exception sets the error flag and code and clears the started flag before the reply
 * status is even examined.
 */
package com.lorvevel.libfota155x.stage.common;

import com.lorvevel.libbase.RaceCommand.constant.FotaModeId;
import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota155x.LorvevelRaceOtaMgr;
import com.lorvevel.libfota155x.constant.FotaErrorEnum;
import com.lorvevel.libfota155x.constant.FotaStageEnum;
import com.lorvevel.libfota155x.stage.FotaStage;

import java.io.InputStream;

public class FotaStage_00_Start extends FotaStage {
    private boolean mIsTws = false;

    public FotaStage_00_Start(LorvevelRaceOtaMgr otaMgr, boolean isTws) {
        super(otaMgr);

        TAG = "00_Start";
        mRaceId = 7176;
        mIsTws = isTws;
        mRaceRespType = 93;
        mFotaStageIndex = FotaStageEnum.Start;
    }

    @Override
    public void genRacePackets() {
        // start command
        byte recipient;
        if(mIsTws == true)
            recipient = 3;
        else
            recipient = 1;

        byte fotaMode;

        // Long-packet mode selects Background mode; otherwise Active mode is used.
        if(mOtaMgr.isLongPacketMode())
            fotaMode = (byte)FotaModeId.Background.getValue();
        else
            fotaMode = (byte)FotaModeId.Active.getValue();

        // The payload is [recipient, mode], with recipient 3 for TWS and 1 otherwise.
        byte[] startPayload = new byte[2];
        startPayload[0] = recipient;
        startPayload[1] = fotaMode;

        RacePacket startCommand = new RacePacket((byte) 90, mRaceId, startPayload);
        // The flag is set while the packet is built, so it is already on while the command is in
        // flight; every failure path in the reply handler turns it off again.
        RacePacket.setIsFotaStarted(true);
        mCmdPacketQueue.offer(startCommand);
        mCmdPacketMap.put(TAG, startCommand);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int race_id, byte[] response_packet, byte status_code, int race_type) {
        gLogger.d(TAG, "resp status: " + status_code);
        RacePacket cmdPkt = mCmdPacketMap.get(TAG);
        InputStream ios = mOtaMgr.getFotaInputStream();
        InputStream ios_Agent = mOtaMgr.getFotaInputStreamAgent();
        InputStream ios_Partner = mOtaMgr.getmFotaInputStream_Partner();

        int leftBinRemainingBytes, rightBinRemainingBytes;

        int maxLeftBinFileSize, maxRightBinFileSize;

        // Agent and partner partition lengths are mapped to right and left according to which side
        // the agent is. Subtracting 0x1000 reserves one 4 KB block. A result of 0 or less disables
        // that side's size check below.
        if(mOtaMgr.checkAgentIsRight()){
            maxRightBinFileSize = mOtaMgr.getFotaAgentPartitionLength()-0x1000;
            maxLeftBinFileSize = mOtaMgr.getFotaPartnerPartitionLength()-0x1000;
        }else {
            maxLeftBinFileSize = mOtaMgr.getFotaAgentPartitionLength()-0x1000;
            maxRightBinFileSize = mOtaMgr.getFotaPartnerPartitionLength()-0x1000;
        }

        try {
            // If a single combined stream is present, it supplies both sizes. Otherwise the agent
            // and partner streams are mapped to right and left the same way as the partitions.
            // Each byte count comes from available().
            if(ios != null){
                rightBinRemainingBytes = ios.available();
                leftBinRemainingBytes = ios.available();
            }else {
                if(mOtaMgr.checkAgentIsRight()){
                    rightBinRemainingBytes = ios_Agent.available();
                    leftBinRemainingBytes = ios_Partner.available();
                }else {
                    leftBinRemainingBytes = ios_Agent.available();
                    rightBinRemainingBytes = ios_Partner.available();
                }
            }

            // round up to whole 4 KB blocks
            if (rightBinRemainingBytes % 4096 != 0) {
                // For example, 10000 bytes is not a multiple of 4096, so it becomes (2 + 1) * 4096
                // = 12288.
                rightBinRemainingBytes = (rightBinRemainingBytes / 4096 + 1) * 4096;
            }

            if (leftBinRemainingBytes % 4096 != 0) {
                leftBinRemainingBytes = (leftBinRemainingBytes / 4096 + 1) * 4096;
            }

            // The right side is checked first, so if both images are too large only the right-side
            // message is logged.
            if (maxRightBinFileSize > 0 && rightBinRemainingBytes > maxRightBinFileSize){
                gLogger.e(TAG, "Right Bin File Size is too large");
                mIsErrorOccurred = true;
                mErrorCode = FotaErrorEnum.FOTA_BIN_FILE_SIZE_TOO_LARGE;
                RacePacket.setIsFotaStarted(false);
                return;
            }else if (maxLeftBinFileSize > 0 && leftBinRemainingBytes > maxLeftBinFileSize){
                gLogger.e(TAG, "Left Bin File Size is too large");
                mIsErrorOccurred = true;
                mErrorCode = FotaErrorEnum.FOTA_BIN_FILE_SIZE_TOO_LARGE;
                RacePacket.setIsFotaStarted(false);
                return;
            }
        } catch (Exception ex) {
            // Any exception aborts with the EXCEPTION code. This includes the NullPointerException
            // raised when there is no combined stream and either the agent or the partner stream
            // is null.
            gLogger.e(ex);
            mIsErrorOccurred = true;
            mErrorCode = FotaErrorEnum.EXCEPTION;
            RacePacket.setIsFotaStarted(false);
            return;
        }

        // This is reached only when both size checks pass. A non-zero status sets the error flag
        // without an error code and leaves the packet status untouched.
        if(status_code == 0) {
            cmdPkt.setPacketStatusEnum(PacketStatusEnum.Success);
            mIsRespSuccess = true;
        }
        else {
            mIsErrorOccurred = true;
            RacePacket.setIsFotaStarted(false);
        }
    }
}
