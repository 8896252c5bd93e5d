package com.lorvevel.libbase.relay;

/** Destination of a relayed command (from "get available dst" 0x0D00); Type 0x05 is the AWS peer (partner). */
public class Dst {
    public byte Type;
    public byte Id;

    /** The two bytes the relay command carries: type, id. */
    public byte[] toRaw() {
        return new byte[]{Type, Id};
    }
}
