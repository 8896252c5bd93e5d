/* Host-side stand-in (tests and the phone run only): the firmware-update side of AB1568 earbuds. Each earbud keeps a
 * FOTA partition (flash that erase sets to 0xFF and program can only clear bits of), the FOTA state last written to it
 * and its version, across links. It answers the FOTA commands from the bytes the SDK sends: partition info, erase
 * status and SHA-256 from the flash content, erase and program on the flash (the agent passes both on to the partner in
 * a TWS update), integrity check, written states; after a commit each earbud whose image is complete (state 0x0311 or
 * 0x0211) reboots into state 0x0101 and the link drops. */
package standin;

import com.lorvevel.libutils.CRC8;
import com.lorvevel.libutils.Converter;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

public class Fota1568Race implements RaceHandler {
    static final int PARTITION_ADDR = 0x00100000;
    static final int PARTITION_LEN = 0x40000;
    static final byte STORAGE_TYPE = 0x00;
    static final int BLOCK = 4096;
    /** Transmit interval the earbuds report, in ms. */
    static final short TRANSMIT_INTERVAL = 20;

    /** One earbud's FOTA side. */
    static class Bud {
        final byte[] flash = new byte[PARTITION_LEN];
        int state = 0xFFFF;
        String version = "1.0.0";

        Bud() {
            // the running firmware's old update image still sits in the partition
            for (int i = 0; i < flash.length; i++) flash[i] = (byte) (i * 7 + 3);
        }
    }

    static class Pair {
        final Bud[] buds = {new Bud(), new Bud()};
        boolean tws;
    }

    private static final Map<Earbuds, Pair> PAIRS = new WeakHashMap<>();

    static synchronized Pair pair(Earbuds e) {
        return PAIRS.computeIfAbsent(e, k -> new Pair());
    }

    /** The FOTA state earbud {@code role} (0 agent, 1 partner) holds now. */
    public static int state(Earbuds e, int role) {
        return pair(e).buds[role].state;
    }

    /** The FOTA partition of earbud {@code role} (0 agent, 1 partner) as it is now. */
    public static byte[] flash(Earbuds e, int role) {
        return pair(e).buds[role].flash.clone();
    }

    @Override
    public boolean onCommand(RaceDevice dev, boolean partner, int type, int raceId, byte[] p) {
        Earbuds e = dev.earbuds;
        if (!(e.chip.startsWith("AB1568") || e.chip.startsWith("AB1565")) || type != 0x5A) return false;
        Pair pair = pair(e);
        synchronized (pair) {
            return answer(dev, pair, partner, raceId, p);
        }
    }

    private boolean answer(RaceDevice dev, Pair pair, boolean relayed, int raceId, byte[] p) {
        Earbuds e = dev.earbuds;
        Bud self = pair.buds[relayed ? 1 : 0];
        switch (raceId) {
            case 0x0CD6: { // battery of role p[0]
                boolean there = p[0] == 0 || e.partner;
                dev.send(relayed, 0x5D, raceId, new byte[]{(byte) (there ? 0 : 0xFF), p[0], (byte) e.batteryLevel});
                return true;
            }
            case 0x1C07: { // version of role p[0]
                Bud bud = role(pair, e, p[0]);
                if (bud == null) {
                    dev.send(relayed, 0x5D, raceId, new byte[]{(byte) 0xFF, p[0]});
                    return true;
                }
                byte[] v = bud.version.getBytes();
                dev.send(relayed, 0x5D, raceId, concat(new byte[]{0, p[0], (byte) v.length}, v));
                return true;
            }
            case 0x1C04: // state of a single device
                dev.send(relayed, 0x5B, raceId, concat(new byte[]{0}, le16(self.state)));
                return true;
            case 0x1C12: { // states of agent and partner
                int ps = e.partner ? pair.buds[1].state : 0xFFFF;
                dev.send(relayed, 0x5D, raceId, concat(new byte[]{0}, le16(pair.buds[0].state), le16(ps)));
                return true;
            }
            case 0x1C00: // partition of a single device
                dev.send(relayed, 0x5B, raceId, concat(new byte[]{0, p[0], STORAGE_TYPE},
                        Converter.intToByteArray(PARTITION_ADDR), Converter.intToByteArray(PARTITION_LEN)));
                return true;
            case 0x1C14: { // partitions of both
                byte[] part = concat(Converter.intToByteArray(PARTITION_ADDR), Converter.intToByteArray(PARTITION_LEN));
                dev.send(relayed, 0x5D, raceId, concat(new byte[]{0, 0, STORAGE_TYPE}, part, new byte[]{(byte) (e.partner ? 0 : 0xFF)}, part));
                return true;
            }
            case 0x1C08: // start: recipient 0x01 single, 0x03 both; from now on on the FOTA channel
                pair.tws = p[0] == 0x03 && e.partner;
                dev.channel = 0x15;
                dev.send(relayed, 0x5D, raceId, new byte[]{0});
                return true;
            case 0x1C1C: // transmit interval
                dev.send(relayed, 0x5D, raceId, concat(new byte[]{0, p[0], p[1]}, le16(TRANSMIT_INTERVAL)));
                return true;
            case 0x0433: { // erase status: one bit per 4 KB block, most significant first, 1 = erased
                Bud bud = role(pair, e, p[1]);
                int addr = Converter.bytesToInt32(Arrays.copyOfRange(p, 2, 6));
                int len = Converter.bytesToInt32(Arrays.copyOfRange(p, 6, 10));
                if (bud == null || !inPartition(addr, len)) {
                    dev.send(relayed, 0x5D, raceId, concat(new byte[]{(byte) 0xFF}, Arrays.copyOfRange(p, 0, 10)));
                    return true;
                }
                int blocks = len / BLOCK;
                byte[] bitmap = new byte[(blocks + 7) / 8];
                for (int i = 0; i < blocks; i++) {
                    if (erased(bud, addr + i * BLOCK, BLOCK)) bitmap[i / 8] |= (byte) (0x80 >> (i % 8));
                }
                dev.send(relayed, 0x5D, raceId, concat(new byte[]{0}, Arrays.copyOfRange(p, 0, 10), le16(bitmap.length), bitmap));
                return true;
            }
            case 0x0431: { // SHA-256 of a flash range
                Bud bud = role(pair, e, p[1]);
                int addr = Converter.bytesToInt32(Arrays.copyOfRange(p, 2, 6));
                int len = Converter.bytesToInt32(Arrays.copyOfRange(p, 6, 10));
                if (bud == null || !inPartition(addr, len)) {
                    dev.send(relayed, 0x5D, raceId, concat(new byte[]{(byte) 0xFF}, Arrays.copyOfRange(p, 0, 10)));
                    return true;
                }
                int off = addr - PARTITION_ADDR;
                byte[] sha = sha256(Arrays.copyOfRange(bud.flash, off, off + len));
                dev.send(relayed, 0x5D, raceId, concat(new byte[]{0}, Arrays.copyOfRange(p, 0, 10), sha));
                return true;
            }
            case 0x1C0A: // start transaction
                dev.send(relayed, 0x5B, raceId, new byte[]{0});
                return true;
            case 0x1C10: // start transaction on both
                dev.send(relayed, 0x5D, raceId, new byte[]{0});
                return true;
            case 0x1C06: // write the state of this earbud
                self.state = u16(p, 0);
                dev.send(relayed, 0x5B, raceId, new byte[]{0});
                return true;
            case 0x1C13: // write the states of agent and partner
                pair.buds[0].state = u16(p, 0);
                if (e.partner) pair.buds[1].state = u16(p, 2);
                dev.send(relayed, 0x5D, raceId, new byte[]{0});
                return true;
            case 0x0404: { // erase: storage, length, address
                int len = Converter.bytesToInt32(Arrays.copyOfRange(p, 1, 5));
                int addr = Converter.bytesToInt32(Arrays.copyOfRange(p, 5, 9));
                boolean ok = inPartition(addr, len);
                if (ok) {
                    for (Bud bud : targets(pair, e, relayed)) {
                        Arrays.fill(bud.flash, addr - PARTITION_ADDR, addr - PARTITION_ADDR + len, (byte) 0xFF);
                    }
                }
                dev.send(relayed, 0x5D, raceId, concat(new byte[]{(byte) (ok ? 0 : 0xFF)}, Arrays.copyOfRange(p, 0, 9)));
                return true;
            }
            case 0x0402: { // program pages: storage, count, count x (crc, address, 256 bytes)
                int n = p[1] & 0xFF;
                ByteArrayOutputStream done = new ByteArrayOutputStream();
                boolean ok = p.length == 2 + n * 261;
                for (int i = 0; ok && i < n; i++) {
                    int o = 2 + i * 261;
                    byte[] addrBytes = Arrays.copyOfRange(p, o + 1, o + 5);
                    byte[] data = Arrays.copyOfRange(p, o + 5, o + 261);
                    int addr = Converter.bytesToInt32(addrBytes);
                    CRC8 crc = new CRC8((byte) 0);
                    crc.update(data);
                    ok = (byte) crc.getValue() == p[o] && inPartition(addr, data.length);
                    if (!ok) break;
                    for (Bud bud : targets(pair, e, relayed)) {
                        for (int k = 0; k < data.length; k++) bud.flash[addr - PARTITION_ADDR + k] &= data[k];
                    }
                    done.write(addrBytes, 0, 4);
                }
                byte[] addrs = done.toByteArray();
                dev.send(relayed, 0x5B, raceId, concat(new byte[]{(byte) (ok ? 0 : 0xFF), p[0], (byte) (addrs.length / 4)}, addrs));
                return true;
            }
            case 0x1C01: { // integrity check of role p[1] (this earbud when absent): a written image is there
                Bud bud = p.length > 1 ? role(pair, e, p[1]) : self;
                boolean ok = bud != null && !erased(bud, PARTITION_ADDR, BLOCK);
                dev.send(relayed, 0x5B, raceId, new byte[]{(byte) (ok ? 0 : 0x01), p[0]});
                return true;
            }
            case 0x1C1B: // ping
                dev.send(relayed, 0x5D, raceId, new byte[]{0});
                return true;
            case 0x1C03: // cancel from the phone
                dev.send(relayed, 0x5B, raceId, new byte[]{0});
                dev.channel = 0x05;
                return true;
            case 0x0CD7: { // role switch: the partner takes over as agent, the link drops
                dev.send(relayed, 0x5D, raceId, new byte[]{0});
                Bud a = pair.buds[0];
                pair.buds[0] = pair.buds[1];
                pair.buds[1] = a;
                e.agentRight = !e.agentRight;
                dev.drop();
                return true;
            }
            case 0x1C02: // commit of a single device
            case 0x1C11: // commit of both
                dev.send(relayed, 0x5B, raceId, new byte[]{0});
                for (int r = 0; r < (raceId == 0x1C11 && e.partner ? 2 : 1); r++) {
                    Bud bud = pair.buds[r];
                    if (bud.state == 0x0311 || bud.state == 0x0211) {
                        bud.state = 0x0101;
                        bud.version = "2.0.0";
                    }
                }
                dev.drop();
                return true;
            default:
                return false;
        }
    }

    /** The earbuds an erase or program reaches: this one, and in a TWS update also the partner the agent passes it to. */
    private static Bud[] targets(Pair pair, Earbuds e, boolean relayed) {
        if (relayed) return new Bud[]{pair.buds[1]};
        return pair.tws && e.partner ? pair.buds : new Bud[]{pair.buds[0]};
    }

    private static Bud role(Pair pair, Earbuds e, byte role) {
        if (role == 0) return pair.buds[0];
        return role == 1 && e.partner ? pair.buds[1] : null;
    }

    private static boolean inPartition(int addr, int len) {
        return len >= 0 && addr >= PARTITION_ADDR && (long) addr + len <= (long) PARTITION_ADDR + PARTITION_LEN;
    }

    private static boolean erased(Bud bud, int addr, int len) {
        for (int i = addr - PARTITION_ADDR; i < addr - PARTITION_ADDR + len; i++) {
            if (bud.flash[i] != (byte) 0xFF) return false;
        }
        return true;
    }

    private static int u16(byte[] p, int o) {
        return (p[o] & 0xFF) | (p[o + 1] & 0xFF) << 8;
    }

    private static byte[] le16(int v) {
        return new byte[]{(byte) v, (byte) (v >> 8)};
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (byte[] part : parts) b.write(part, 0, part.length);
        return b.toByteArray();
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }
}
