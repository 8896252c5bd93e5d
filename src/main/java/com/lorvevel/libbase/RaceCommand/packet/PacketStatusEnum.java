package com.lorvevel.libbase.RaceCommand.packet;

/** Where a command packet stands: not (yet) sent or to be sent again, sent, answered OK, failed. */
public enum PacketStatusEnum {
    NotSend,
    Sent,
    Success,
    Error
}
