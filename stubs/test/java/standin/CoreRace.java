/* Host-side stand-in (tests and the phone run only): the core RACE commands of the stand-in earbuds — NV read (0x0A00)
 * and write (0x0A01) on each earbud's NV map, the agent channel query (0x0CD4) and the available relay destinations
 * (0x0D00). The chip name key (NV 0x1002) starts from the Earbuds chip setting, the device type key (NV 0xF2B0) as earbuds. */
package standin;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

public class CoreRace implements RaceHandler {
    static final int NV_READ = 0x0A00;
    static final int NV_WRITE = 0x0A01;
    static final int AGENT_CHANNEL = 0x0CD4;
    static final int AVAILABLE_DST = 0x0D00;
    static final int KEY_DEVICE_TYPE = 0xF2B0;
    static final int KEY_CHIP_NAME = 0x1002;
    /** Device type value of earbuds (0 would be a headset). */
    static final byte DEVICE_TYPE_EARBUDS = 0x01;

    @Override
    public boolean onCommand(RaceDevice dev, boolean partner, int type, int raceId, byte[] payload) {
        switch (raceId) {
            case NV_READ:
                if (payload.length < 4) return false;
                answer(dev, partner, type, raceId, readNv(dev, partner, key(payload), u16(payload, 2)));
                return true;
            case NV_WRITE:
                if (payload.length < 2) return false;
                dev.nv(partner).put(key(payload), Arrays.copyOfRange(payload, 2, payload.length));
                answer(dev, partner, type, raceId, new byte[]{0x00});
                return true;
            case AGENT_CHANNEL:
                answer(dev, partner, type, raceId, new byte[]{0x00, (byte) (dev.earbuds.agentRight ? 1 : 0)});
                return true;
            case AVAILABLE_DST:
                // (type, id) pairs; type 0x05 is the AWS peer, listed only while the partner is there
                answer(dev, partner, type, raceId, dev.earbuds.partner ? new byte[]{0x05, 0x00} : new byte[0]);
                return true;
            default:
                return false;
        }
    }

    /** NV read answer: data length (LE) then at most {@code max} data bytes; an unknown key reads as empty. */
    private static byte[] readNv(RaceDevice dev, boolean partner, int key, int max) {
        Map<Integer, byte[]> nv = dev.nv(partner);
        if (key == KEY_DEVICE_TYPE) nv.putIfAbsent(key, new byte[]{DEVICE_TYPE_EARBUDS});
        if (key == KEY_CHIP_NAME) nv.putIfAbsent(key, dev.earbuds.chip.getBytes(StandardCharsets.US_ASCII));
        byte[] data = nv.getOrDefault(key, new byte[0]);
        int n = Math.min(data.length, max);
        byte[] out = new byte[2 + n];
        out[0] = (byte) n;
        out[1] = (byte) (n >> 8);
        System.arraycopy(data, 0, out, 2, n);
        return out;
    }

    /** Commands of type 0x5A get a 0x5B response; 0x5C ones get none. */
    private static void answer(RaceDevice dev, boolean partner, int type, int raceId, byte[] payload) {
        if (type == 0x5A) dev.send(partner, 0x5B, raceId, payload);
    }

    private static int key(byte[] p) {
        return u16(p, 0);
    }

    private static int u16(byte[] p, int i) {
        return (p[i] & 0xFF) | (p[i + 1] & 0xFF) << 8;
    }
}
