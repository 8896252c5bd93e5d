/*
 * Holds the read-only filesystem version string of the device and, through the two-argument
 * constructor only, of its partner; otherwise the partner version stays null.
 */
package com.lorvevel.sdk.api.ota;

public class RofsInfo {

    private String mRofsVer;
    private String mPartnerRofsVer;


    public RofsInfo(String fsVersion) {
        this.mRofsVer = fsVersion;
    }

    public RofsInfo(String fsVersion, String partnerFsVersion) {
        this.mRofsVer = fsVersion;
        this.mPartnerRofsVer = partnerFsVersion;
    }

    public String getRofsVersion() {
        return mRofsVer;
    }

    public String getPartnerRofsVersion() {
        return mPartnerRofsVer;
    }
}
