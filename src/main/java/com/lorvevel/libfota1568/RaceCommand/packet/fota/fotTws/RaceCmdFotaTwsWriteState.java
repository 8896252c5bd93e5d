/*
 * Builds a RACE packet with type byte 0x5A and id 0x1c13, handing the caller's payload to
 * RacePacket.
 */
package com.lorvevel.libfota1568.RaceCommand.packet.fota.fotTws;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;

public class RaceCmdFotaTwsWriteState extends RacePacket {
	public RaceCmdFotaTwsWriteState(byte[] payload )
	{
		super((byte) 0x5A, (0x1c13 ), payload );
	}
}
