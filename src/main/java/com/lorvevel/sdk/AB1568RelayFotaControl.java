/*
 * Drives firmware-over-the-air updates through a relay manager by overriding the doMgr hooks of
 * AB1568FotaControl so each forwards to one LorvevelFotaMgr1568Relay. doMgrInit must run before
 * any other hook, since it creates that manager and registers both listeners, and the other hooks
 * use it without a null check. Before file paths reach the manager, checkProductCategory scans
 * each image header to confirm it names the expected chip. The multi-chip sync flag cleared by
 * requestDFUInfo is later passed to start.
 */
package com.lorvevel.sdk;

import com.lorvevel.libfota1568.fota.LorvevelFotaMgr1568Relay;
import com.lorvevel.libutils.Converter;
import com.lorvevel.sdk.api.ota.FotaInfo;
import com.lorvevel.sdk.api.ota.FotaSettings;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;

/**
 * Relay variant of the 1568 FOTA control: every manager hook is delegated to one
 * LorvevelFotaMgr1568Relay, created in doMgrInit.
 */
public class AB1568RelayFotaControl extends AB1568FotaControl {
    /**
     * Null until doMgrInit runs; every other hook and the getter read it.
     */
    LorvevelFotaMgr1568Relay mLorvevelFotaMgr1568Relay;

    public AB1568RelayFotaControl(LorvevelConnector lorvevelConnector) {
        super(lorvevelConnector);
        TAG = "AB1568RelayFotaControl";
    }

    @Override
    protected void doMgrInit() {
        mLorvevelFotaMgr1568Relay = new LorvevelFotaMgr1568Relay(mLorvevelLinker, mLinkParam);
        mLorvevelFotaMgr1568Relay.setBdAdress(mLorvevelDevice.getTargetAddr());
        mLorvevelFotaMgr1568Relay.registerLorvevelOtaListener(mLorvevelFotaListener);
        mLorvevelFotaMgr1568Relay.registerListener(mOnLorvevelFotaStatusClientAppListener);
    }

    @Override
    protected void doMgrGetFwVersion() {
        mLorvevelFotaMgr1568Relay.getSingleFwVersion();
    }

    @Override
    public FotaInfo requestDFUInfo(FotaSettings.FotaTargetEnum fotaTarget) {
        // The target argument is ignored; clearing the sync flag here means the next
        // doMgrStartFOTA passes false to start.
        mIsMCSyncFOTA = false;
        return requestDFUInfo();
    }

    @Override
    protected boolean doMgrSetFilePath(FotaSettings fotaSettings) {
        boolean ret = false;
        // A null settings object clears both paths and still counts as success.
        if (fotaSettings == null) {
            mLorvevelFotaMgr1568Relay.setFilePath(null, null);
            ret = true;
        } else {
            String filePath1565 = fotaSettings.getLeftBinFilePath();
            String filePath1568 = fotaSettings.getRightBinFilePath();
            // The left path must name ab1565_dual_chip and the right ab1568_dual_chip; if the left
            // check fails the right file is never opened, and the method returns false without
            // changing the manager's paths.
            if (checkProductCategory(filePath1565, "ab1565_dual_chip") && checkProductCategory(filePath1568, "ab1568_dual_chip")) {
                mLorvevelFotaMgr1568Relay.setFilePath(filePath1565, filePath1568);
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Returns true only when the first IC_name entry, found by walking type-length entries from
     * byte 256 of the first 4096 bytes, equals targetName ignoring case; a missing file, a null
     * path or any read error is logged and yields false.
     */
    boolean checkProductCategory(String filepath, String targetName) {
        boolean ret = false;
        try (FileInputStream fis = new FileInputStream(new File(filepath))) {
            byte[] header = new byte[4096];
            fis.read(header);
            int offset = 256;
            // Each entry has a two-byte type and a two-byte length, and only type[0] is compared.
            // Example: a PackageInfo entry at 256 with length 10 moves offset to 258, then 260,
            // then 270. Reads past the buffer end are zero-padded by copyOfRange, so a zero type
            // ends the walk through the final else.
            while (offset < header.length) {
                byte[] type = Arrays.copyOfRange(header, offset, offset + 2);
                offset += type.length;
                byte[] lengthBytes = Arrays.copyOfRange(header, offset, offset + 2);
                offset += lengthBytes.length;
                int length = Converter.bytesToShort(lengthBytes[1], lengthBytes[0]);
                if (FOTAHeaderType.PackageInfo.getValue() == type[0] ||
                        FOTAHeaderType.VersionInfo.getValue() == type[0]) {
                    offset += length;
                } else if (FOTAHeaderType.MoverInfo.getValue() == type[0]) {
                    byte[] count = Arrays.copyOfRange(header, offset, offset + 4);
                    offset += count.length;
                    offset += Converter.bytesToInt32(count) * 12;
                } else if (FOTAHeaderType.MoverSHA.getValue() == type[0]) {
                    byte[] count = Arrays.copyOfRange(header, offset, offset + 4);
                    offset += count.length;
                    offset += Converter.bytesToInt32(count) * 32;
                } else if (FOTAHeaderType.IC_name.getValue() == type[0] || FOTAHeaderType.FW_name.getValue() == type[0]) {
                    // Only IC_name is compared, and an FW_name entry is skipped like a plain
                    // entry; the walk stops at the first IC_name whether or not it matched.
                    if (type[0] == (byte) 0x20) {
                        byte[] value = Arrays.copyOfRange(header, offset, offset + length);
                        String chipName = Converter.hexToAsciiString(value, (byte) 0x0);
                        if (chipName.equalsIgnoreCase(targetName)) {
                            ret = true;
                        }
                        break;
                    } else {
                        offset += length;
                    }
                } else {
                    // An unrecognised type ends the scan with ret still false.
                    break;
                }
            }
            fis.close();
        } catch (Exception e) {
            gLogger.e(e);
        }
        return ret;
    }

    @Override
    protected void doMgrStartFOTA(int lowBatteryThreshold, boolean isBackground, boolean isAdaptiveMode, int partialReadFlashLengthKB) {
        // The address is read from the device again on every start rather than relying on the
        // value set in doMgrInit.
        mLorvevelFotaMgr1568Relay.setBdAdress(mLorvevelDevice.getTargetAddr());
        mLorvevelFotaMgr1568Relay.start(lowBatteryThreshold, isBackground, mIsMCSyncFOTA, isAdaptiveMode, partialReadFlashLengthKB);
    }

    @Override
    protected void doMgrCancelFOTA() {
        mLorvevelFotaMgr1568Relay.cancel();
    }

    @Override
    protected void doMgrCommit(int batteryLevelThrd) {
        mLorvevelFotaMgr1568Relay.startCommitProcess(batteryLevelThrd);
    }

    @Override
    protected void doMgrDestroy() {
        mLorvevelFotaMgr1568Relay.destroy();
    }

    public LorvevelFotaMgr1568Relay getLorvevelFotaMgr1568Realy() {
        return mLorvevelFotaMgr1568Relay;
    }

    /**
     * tag (Field)
     */
    enum FOTAHeaderType {
        PackageInfo(0x11),
        MoverInfo(0x12),
        VersionInfo(0x13),
        MoverSHA(0x14),
        IC_name(0x20),
        FW_name(0x21);
        private int mValue;

        FOTAHeaderType(int i) {
            this.mValue = i;
        }

        public int getValue() {
            return this.mValue;
        }
    }

}
