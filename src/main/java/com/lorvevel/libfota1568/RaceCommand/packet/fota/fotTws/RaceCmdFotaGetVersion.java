/*
 * Builds a RACE packet with type byte 0x5A and id 0x1c07, handing the caller's payload to
 * RacePacket.
 */
package com.lorvevel.libfota1568.RaceCommand.packet.fota.fotTws;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;

public class RaceCmdFotaGetVersion extends RacePacket {
	public RaceCmdFotaGetVersion(byte[] payLoad)
	{
		super((byte) 0x5A, (0x1c07 ), payLoad );
	}
}
