package com.lorvevel.libpeq.model;

/**
 * One PEQ group of the audio path, in the order the device keeps them. catID 1..100 is a preset,
 * above 100 a custom EQ whose UI data sits in NV slot offset.
 */
public class AudioPathRecord {
    public int catID;
    public int offset;

    public AudioPathRecord(int catID, int offset) {
        this.catID = catID;
        this.offset = offset;
    }
}
