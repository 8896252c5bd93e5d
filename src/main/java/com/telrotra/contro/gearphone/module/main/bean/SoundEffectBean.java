/*
 * Holds one selectable sound effect (a display name, an int value and a selected flag) so it can
 * travel between Android components as a Parcelable. The write and read orders match: string, int,
 * then boolean.
 */
package com.telrotra.contro.gearphone.module.main.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class SoundEffectBean implements Parcelable {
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

    public void setSelect(boolean select) {
        isSelect = select;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any new field must be added at the same position here and in the Parcel constructor, or
        // unparcelling shifts every later value.
        dest.writeString(this.effectName);
        dest.writeInt(this.effectValue);
        dest.writeBoolean(this.isSelect);
    }

    /**
     * The no-argument constructor leaves the name null, the value zero and the flag false until
     * the setters are called.
     */
    public SoundEffectBean() {
    }

    public SoundEffectBean(String effectName, int effectValue, boolean isSelect) {
        this.effectName = effectName;
        this.effectValue = effectValue;
        this.isSelect = isSelect;
    }

    protected SoundEffectBean(Parcel in) {
        this.effectName = in.readString();
        this.effectValue = in.readInt();
        this.isSelect = in.readBoolean();
    }

    /**
     * Android rebuilds instances from a parcel through this creator, which calls the protected
     * Parcel constructor.
     */
    public static final Creator<SoundEffectBean> CREATOR = new Creator<SoundEffectBean>() {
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
