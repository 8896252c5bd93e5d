/*
 * Parcelable holder for the values saved before an OTA reboot: two integer keys, the Bluetooth
 * name and address, and three serial strings. It is filled through its setters and rebuilt from a
 * Parcel through CREATOR, which calls the Parcel constructor.
 */
package com.ixreno.contro.gearphone.module.main.fragment.ota.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class RecoverBean implements Parcelable {

    private int keyCN;
    private int keyCM;
    private String btName;
    private String btMac;
    private String keySN;
    private String keySNL;
    private String keySNR;

    public RecoverBean() {
    }

    public int getKeyCN() {
        return keyCN;
    }

    public void setKeyCN(int keyCN) {
        this.keyCN = keyCN;
    }

    public int getKeyCM() {
        return keyCM;
    }

    public void setKeyCM(int keyCM) {
        this.keyCM = keyCM;
    }

    public String getBtName() {
        return btName;
    }

    public void setBtName(String btName) {
        this.btName = btName;
    }

    public String getBtMac() {
        return btMac;
    }

    public void setBtMac(String btMac) {
        this.btMac = btMac;
    }

    public String getKeySN() {
        return keySN;
    }

    public void setKeySN(String keySN) {
        this.keySN = keySN;
    }

    public String getKeySNL() {
        return keySNL;
    }

    public void setKeySNL(String keySNL) {
        this.keySNL = keySNL;
    }

    public String getKeySNR() {
        return keySNR;
    }

    public void setKeySNR(String keySNR) {
        this.keySNR = keySNR;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them (two ints, then five
     * strings); changing one order without the other shifts every later field.
     */
    public RecoverBean(Parcel in) {
        keyCN = in.readInt();
        keyCM = in.readInt();
        btName = in.readString();
        btMac = in.readString();
        keySN = in.readString();
        keySNL = in.readString();
        keySNR = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Any field added to the class must be written here and read in the Parcel constructor at the
     * same position.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(keyCN);
        dest.writeInt(keyCM);
        dest.writeString(btName);
        dest.writeString(btMac);
        dest.writeString(keySN);
        dest.writeString(keySNL);
        dest.writeString(keySNR);
    }

    /**
     * Android uses this static CREATOR to recreate instances when unparcelling; newArray only
     * allocates an array of nulls.
     */
    public static final Parcelable.Creator<RecoverBean> CREATOR = new Parcelable.Creator<RecoverBean>() {
        @Override
        public RecoverBean createFromParcel(Parcel in) {
            return new RecoverBean(in);
        }

        @Override
        public RecoverBean[] newArray(int size) {
            return new RecoverBean[size];
        }
    };
}
