/*
 * Holds an effect's name, integer value and selected flag, and round-trips them through an Android
 * Parcel in that order using the CREATOR field.
 */
package com.ixreno.contro.gearphone.module.main.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class SoundEffectBean  implements Parcelable {
    private String effectName;
    private int effectValue;
    private boolean isSelect;


    public String getEffectName() {
        return effectName;
    }

    public void setEffectName(String effectName) {
        this.effectName = effectName;
    }

    public int getEffectValue() {
        return effectValue;
    }

    public void setEffectValue(int effectValue) {
        this.effectValue = effectValue;
    }

    public boolean isSelect() {
        return isSelect;
    }

    /**
     * The parameter is named select, but it writes the isSelect field that isSelect() returns.
     */
    public void setSelect(boolean select) {
        isSelect = select;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.effectName);
        dest.writeInt(this.effectValue);
        // Parcel.writeBoolean and readBoolean exist only from Android API level 29, so this class
        // needs that level at runtime.
        dest.writeBoolean(this.isSelect);
    }

    /**
     * Leaves effectName null, effectValue 0 and isSelect false until the setters are called.
     */
    public SoundEffectBean() {
    }

    public SoundEffectBean(String name, int effectValue,boolean isSelect) {
        this.effectName = name;
        this.effectValue = effectValue;
        this.isSelect = isSelect;
    }

    protected SoundEffectBean(Parcel in) {
        this.effectName = in.readString();
        this.effectValue = in.readInt();
        // Reads must mirror writeToParcel's order exactly: string, int, then boolean.
        this.isSelect = in.readBoolean();
    }

    public static final Parcelable.Creator<SoundEffectBean> CREATOR = new Parcelable.Creator<SoundEffectBean>() {
        @Override
        public SoundEffectBean createFromParcel(Parcel source) {
            return new SoundEffectBean(source);
        }

        @Override
        public SoundEffectBean[] newArray(int size) {
            return new SoundEffectBean[size];
        }
    };
}
