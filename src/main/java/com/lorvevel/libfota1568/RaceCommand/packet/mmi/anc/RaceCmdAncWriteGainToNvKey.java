/*
 * Builds a RACE packet with type byte 0x5A and id 0x1205, then sets a two-byte payload:
 * feed-forward byte first, feed-back byte second.
 */
package com.lorvevel.libfota1568.RaceCommand.packet.mmi.anc;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;

public class RaceCmdAncWriteGainToNvKey extends RacePacket
{
	public RaceCmdAncWriteGainToNvKey(byte feedForward, byte feedBack)
	{
		super((byte) 0x5A, (0x1205));
		byte[] payload = { feedForward, feedBack };
		super.setPayload(payload);
	}
}
