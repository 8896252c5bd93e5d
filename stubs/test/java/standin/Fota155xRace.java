/* Host-side stand-in (tests and the phone run only): the firmware-update side of AB155x earbuds. Each earbud keeps
 * its FOTA partition (4 KB blocks, erased = all 0xFF), its FOTA state and version; the agent answers for both by role
 * byte. Erase, program, hash and erase-bitmap replies are worked out from the flash; a role switch swaps the agent and
 * drops the link, a commit boots the checked image (state 0x0101, next version) and drops the link. */
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

public class Fota155xRace implements RaceHandler {
    public static final int PARTITION_ADDR = 0x00200000;
    static final int PARTITION_LEN = 0x00100000;
    static final byte STORAGE = 0x00;

    /** One earbud's FOTA side; kept across links. */
    public static class Bud {
        final boolean right;
        final Map<Integer, byte[]> blocks = new HashMap<>();
        public volatile int state = 0xFFFF;
        public volatile String version = "1.0.0";
        boolean checked;

        Bud(boolean right) {
            this.right = right;
        }

        /** A 4 KB block; one never written holds the old firmware. */
        byte[] block(int addr) {
            int base = addr & ~0xFFF;
            return blocks.computeIfAbsent(base, a -> {
                byte[] b = new byte[4096];
                new Random(a * 31L + (right ? 1 : 0)).nextBytes(b);
                return b;
            });
        }

        /** The first {@code len} bytes of the FOTA partition. */
        public byte[] partition(int len) {
            return read(PARTITION_ADDR, len);
        }

        byte[] read(int addr, int len) {
            byte[] out = new byte[len];
            for (int i = 0; i < len; ) {
                int a = addr + i;
                int n = Math.min(len - i, 4096 - (a & 0xFFF));
                System.arraycopy(block(a), a & 0xFFF, out, i, n);
                i += n;
            }
            return out;
        }

        public void write(int addr, byte[] data, int off, int len) {
            for (int i = 0; i < len; ) {
                int a = addr + i;
                int n = Math.min(len - i, 4096 - (a & 0xFFF));
                System.arraycopy(data, off + i, block(a), a & 0xFFF, n);
                i += n;
            }
            checked = false;
        }

        public void erase(int addr, int len) {
            for (int a = addr & ~0xFFF; a < addr + len; a += 4096) {
                Arrays.fill(block(a), (byte) 0xFF);
            }
            checked = false;
        }

        boolean erased(int addr) {
            for (byte x : block(addr)) {
                if (x != (byte) 0xFF) return false;
            }
            return true;
        }

        /** Bitmap of erased 4 KB blocks over a range, MSB first. */
        byte[] eraseBitmap(int addr, int len) {
            int bits = len / 4096;
            byte[] map = new byte[(bits + 7) / 8];
            for (int i = 0; i < bits; i++) {
                if (erased(addr + i * 4096)) map[i / 8] |= (byte) (0x80 >> (i % 8));
            }
            return map;
        }

        byte[] sha256(int addr, int len) {
            try {
                return MessageDigest.getInstance("SHA-256").digest(read(addr, len));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        /** The integrity check passes when the partition starts with a written block. */
        boolean check() {
            checked = !erased(PARTITION_ADDR);
            return checked;
        }

        /** Reboot: a checked image in state 0x0311 (TWS) or 0x0211 (single) becomes the running firmware. */
        void commit() {
            if (checked && (state == 0x0311 || state == 0x0211)) {
                String[] v = version.split("\\.");
                v[v.length - 1] = String.valueOf(Integer.parseInt(v[v.length - 1]) + 1);
                version = String.join(".", v);
                state = 0x0101;
                checked = false;
            }
        }
    }

    /** Both earbuds of a pair; which one is the agent is the Earbuds agentRight setting (a role switch flips it). */
    public static class Pair {
        public final Bud left = new Bud(false);
        public final Bud right = new Bud(true);
        final Earbuds earbuds;

        Pair(Earbuds earbuds) {
            this.earbuds = earbuds;
        }

        public Bud agent() {
            return earbuds.agentRight ? right : left;
        }

        public Bud partner() {
            return earbuds.agentRight ? left : right;
        }

        Bud role(int role) {
            return role == 0 ? agent() : partner();
        }
    }

    private static final Map<Earbuds, Pair> PAIRS = new WeakHashMap<>();

    public static synchronized Pair pair(Earbuds earbuds) {
        return PAIRS.computeIfAbsent(earbuds, Pair::new);
    }

    static int le32(byte[] b, int off) {
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | (b[off + 3] & 0xFF) << 24;
    }

    static byte[] le32(int v) {
        return new byte[]{(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }

    static byte[] bytes(Object... parts) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (Object p : parts) {
            if (p instanceof byte[]) b.write((byte[]) p, 0, ((byte[]) p).length);
            else b.write(((Number) p).intValue());
        }
        return b.toByteArray();
    }

    /** Drops the link a little after the last answer went out, as the earbuds do when they reboot. */
    static void dropSoon(RaceDevice dev) {
        Thread t = new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                return;
            }
            dev.channel = 0x05;
            dev.drop();
        });
        t.setDaemon(true);
        t.start();
    }

    @Override
    public boolean onCommand(RaceDevice dev, boolean partner, int type, int raceId, byte[] payload) {
        if (!"AB155x".equals(dev.earbuds.chip) || partner) return false;
        Pair pair = pair(dev.earbuds);
        // The model-name record (NV 0xF500) the update reads: model name and customized name, 20 bytes each.
        byte[] model = new byte[40];
        byte[] name = dev.earbuds.name.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(name, 0, model, 0, Math.min(20, name.length));
        System.arraycopy(name, 0, model, 20, Math.min(20, name.length));
        dev.nv(false).putIfAbsent(0xF500, model);
        return answer(dev, pair, pair.agent(), raceId, payload);
    }

    /** Commands of the FOTA path the 155x and 1562 flows share; {@code bud} is the earbud addressed. */
    static boolean answer(RaceDevice dev, Pair pair, Bud bud, int raceId, byte[] p) {
        boolean relayed = bud != pair.agent();
        switch (raceId) {
            case 0x0CD4: // agent channel
                dev.send(relayed, 0x5B, raceId, bytes(0, pair.earbuds.agentRight ? 1 : 0));
                return true;
            case 0x1C14: // TWS partition info
                dev.send(false, 0x5D, raceId, bytes(0, 0, STORAGE, le32(PARTITION_ADDR), le32(PARTITION_LEN),
                        0, le32(PARTITION_ADDR), le32(PARTITION_LEN)));
                return true;
            case 0x1C00: // single partition info
                dev.send(relayed, 0x5D, raceId, bytes(0, p.length > 0 ? p[0] : 0, STORAGE, le32(PARTITION_ADDR), le32(PARTITION_LEN)));
                return true;
            case 0x1C07: { // version of a role
                Bud b = relayed ? bud : pair.role(p[0]);
                byte[] v = b.version.getBytes(StandardCharsets.US_ASCII);
                dev.send(relayed, 0x5D, raceId, bytes(0, p[0], v.length, v));
                return true;
            }
            case 0x0CD6: // battery of a role
                dev.send(relayed, 0x5D, raceId, bytes(0, p[0], pair.earbuds.batteryLevel));
                return true;
            case 0x1C12: // TWS state
                dev.send(false, 0x5D, raceId, bytes(0, pair.agent().state, pair.agent().state >> 8,
                        pair.partner().state, pair.partner().state >> 8));
                return true;
            case 0x1C04: // single state
                dev.send(relayed, 0x5B, raceId, bytes(0, bud.state, bud.state >> 8));
                return true;
            case 0x1C08: // start
                dev.channel = 0x15;
                dev.send(false, 0x5D, raceId, bytes(0));
                return true;
            case 0x1C0A: // start transaction
                dev.send(relayed, 0x5B, raceId, bytes(0));
                return true;
            case 0x1C10: // TWS start transaction
                dev.send(false, 0x5D, raceId, bytes(0));
                return true;
            case 0x1C06: // write state
                bud.state = (p[0] & 0xFF) | (p[1] & 0xFF) << 8;
                dev.send(relayed, 0x5B, raceId, bytes(0));
                return true;
            case 0x1C13: // TWS write state
                pair.agent().state = (p[0] & 0xFF) | (p[1] & 0xFF) << 8;
                pair.partner().state = (p[2] & 0xFF) | (p[3] & 0xFF) << 8;
                dev.send(false, 0x5D, raceId, bytes(0));
                return true;
            case 0x0433: { // erase bitmap: storage, role, addr, len
                Bud b = relayed ? bud : pair.role(p[1]);
                int addr = le32(p, 2), len = le32(p, 6);
                byte[] map = b.eraseBitmap(addr, len);
                dev.send(relayed, 0x5D, raceId, bytes(0, p[0], p[1], Arrays.copyOfRange(p, 2, 10),
                        map.length, map.length >> 8, map));
                return true;
            }
            case 0x0431: { // SHA-256 of a range: storage, role, addr, len
                Bud b = relayed ? bud : pair.role(p[1]);
                dev.send(relayed, 0x5D, raceId, bytes(0, p[0], p[1], Arrays.copyOfRange(p, 2, 10),
                        b.sha256(le32(p, 2), le32(p, 6))));
                return true;
            }
            case 0x0404: // erase: storage, len, addr
                bud.erase(le32(p, 5), le32(p, 1));
                dev.send(relayed, 0x5D, raceId, bytes(0, Arrays.copyOfRange(p, 0, 9)));
                return true;
            case 0x0402: { // program: storage, n, n x (crc, addr, 256 bytes)
                int n = p[1] & 0xFF;
                ByteArrayOutputStream addrs = new ByteArrayOutputStream();
                for (int i = 0; i < n; i++) {
                    int off = 2 + i * 261;
                    bud.write(le32(p, off + 1), p, off + 5, 256);
                    addrs.write(p, off + 1, 4);
                }
                dev.send(relayed, 0x5B, raceId, bytes(0, p[0], n, addrs.toByteArray()));
                return true;
            }
            case 0x1C01: // integrity check
                dev.send(relayed, 0x5B, raceId, bytes(bud.check() ? 0 : 1, p.length > 0 ? p[0] : 0));
                return true;
            case 0x1C1B: // ping
                dev.send(false, 0x5D, raceId, bytes(0));
                return true;
            case 0x1C03: // cancel
                dev.channel = 0x05;
                dev.send(false, 0x5B, raceId, bytes(0));
                return true;
            case 0x0CD7: // role switch
                dev.send(false, 0x5D, raceId, bytes(0));
                pair.earbuds.agentRight = !pair.earbuds.agentRight;
                dropSoon(dev);
                return true;
            case 0x1C11: // TWS commit
                dev.send(false, 0x5B, raceId, bytes(0));
                pair.agent().commit();
                pair.partner().commit();
                dropSoon(dev);
                return true;
            case 0x1C05: // reset: the update is dropped and the earbuds restart
                pair.agent().state = 0xFFFF;
                pair.partner().state = 0xFFFF;
                dev.send(false, 0x5B, raceId, bytes(0));
                dropSoon(dev);
                return true;
            case 0x1C02: // single commit (sent without response wanted)
                bud.commit();
                dropSoon(dev);
                return true;
            default:
                return false;
        }
    }
}
