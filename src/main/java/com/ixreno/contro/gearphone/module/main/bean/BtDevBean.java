package com.ixreno.contro.gearphone.module.main.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One Bluetooth device as the device list and the device tab use it: name, MAC address and the
 * device class (1028 for a wearable headset). Parcelable, so a picked device can travel in an
 * Intent result.
 */
public class BtDevBean implements Parcelable {
    private String btName;
    private String btMac;
    private int btType;

    public BtDevBean() {
    }

    protected BtDevBean(Parcel in) {
        btName = in.readString();
        btMac = in.readString();
        btType = in.readInt();
    }

    public static final Creator<BtDevBean> CREATOR = new Creator<BtDevBean>() {
        @Override
        public BtDevBean createFromParcel(Parcel in) {
            return new BtDevBean(in);
        }

        @Override
        public BtDevBean[] newArray(int size) {
            return new BtDevBean[size];
        }
    };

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

    public int getBtType() {
        return btType;
    }

    public void setBtType(int btType) {
        this.btType = btType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(btName);
        dest.writeString(btMac);
        dest.writeInt(btType);
    }
}
