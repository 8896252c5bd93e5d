/*
 * Carries firmware facts reported for a FOTA update: the device's and its partner's firmware
 * version strings, the flash size and whether the filesystem is ready to update. Four constructors
 * cover each mix of the optional values, and state is read only through getters, so an instance
 * does not change after construction.
 */
package com.lorvevel.sdk.api.ota;

/**
 * To store FOTA side information
 *
 */
public class FotaInfo {

    public enum FlashSizeEnum {
        FLASH_2M, FLASH_4M, UNKNOWN
    }
    private String mFwVer;
    private String mPartnerFwVer;
    /**
     * Stays UNKNOWN unless a constructor taking a FlashSizeEnum is used; those store the argument
     * as passed, null included.
     */
    private FlashSizeEnum mFlashSize;
    /**
     * False in the two constructors without an isReadyToUpdateFS argument, because Java defaults
     * boolean fields to false.
     */
    private boolean mIsReadyToUpdateFS;


    public FotaInfo(String fwVersion, String partnerFwVersion) {
        this.mFwVer = fwVersion;
        this.mPartnerFwVer = partnerFwVersion;
        mFlashSize = FlashSizeEnum.UNKNOWN;
    }

    public FotaInfo(String fwVersion, String partnerFwVersion,boolean isReadyToUpdateFS) {
        this.mFwVer = fwVersion;
        this.mPartnerFwVer = partnerFwVersion;
        mFlashSize = FlashSizeEnum.UNKNOWN;
        this.mIsReadyToUpdateFS = isReadyToUpdateFS;

    }

    public FotaInfo(String fwVersion, String partnerFwVersion, FlashSizeEnum flashsize) {
        this.mFwVer = fwVersion;
        this.mPartnerFwVer = partnerFwVersion;
        mFlashSize = flashsize;
    }

    public FotaInfo(String fwVersion, String partnerFwVersion, FlashSizeEnum flashsize,boolean isReadyToUpdateFS) {
        this.mFwVer = fwVersion;
        this.mPartnerFwVer = partnerFwVersion;
        mFlashSize = flashsize;
        this.mIsReadyToUpdateFS = isReadyToUpdateFS;
    }

    public String getFwVersion() {
        return mFwVer;

    }

    public String getPartnerFwVersion() {
        return mPartnerFwVer;

    }

    public FlashSizeEnum getFlashSize() {
        return mFlashSize;
    }

    public boolean isReadyToUpdateFileSystem() {
        return mIsReadyToUpdateFS;
    }
}
