/* Host-side stand-in (tests and the phone run only): the MMI side of the stand-in earbuds. CoreRace answers the agent
 * channel query (0x0CD4), the partner query (0x0D00) and NV reads; the FOTA stand-ins answer the battery (0x0CD6).
 * What is left here: the AB1562 learns the agent's side from the audio channel NV key 0xF2B5 (status byte 0, then the
 * channel, 0x02 = right), which this fills from the Earbuds agentRight setting before CoreRace reads it out. */
package standin;

public class MmiRace implements RaceHandler {
    static final int NV_READ = 0x0A00;
    static final int KEY_AUDIO_CHANNEL = 0xF2B5;
    static final byte CHANNEL_LEFT = 0x01;
    static final byte CHANNEL_RIGHT = 0x02;

    @Override
    public boolean onCommand(RaceDevice dev, boolean partner, int type, int raceId, byte[] payload) {
        if (raceId == NV_READ && payload.length >= 2 && ((payload[0] & 0xFF) | (payload[1] & 0xFF) << 8) == KEY_AUDIO_CHANNEL) {
            // the partner sits on the other side
            boolean right = dev.earbuds.agentRight != partner;
            dev.nv(partner).putIfAbsent(KEY_AUDIO_CHANNEL, new byte[]{0x00, right ? CHANNEL_RIGHT : CHANNEL_LEFT, 0x00, 0x00, 0x00});
        }
        return false;
    }
}
