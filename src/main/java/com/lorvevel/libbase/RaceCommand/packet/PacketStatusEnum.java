package com.lorvevel.libbase.RaceCommand.packet;

/** Where a command packet stands: not (yet) sent or to be sent again, answered OK, failed. */
public enum PacketStatusEnum {
    NotSend,
    Success,
    Error
}
