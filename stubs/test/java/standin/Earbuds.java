/* Host-side stand-in (tests and the phone run only): the earbuds. Settings and state of one pair. */
package standin;

import java.util.HashMap;
import java.util.Map;

public class Earbuds {
    private static Earbuds current = new Earbuds();

    /** Chip the RACE side reports: "AB1568", "AB155x" or "AB1562" (setting). */
    public volatile String chip = "AB1568";
    /** Whether a partner earbud is there (setting). */
    public volatile boolean partner = true;
    /** Whether the agent (the earbud the phone links to) is the right one (setting). */
    public volatile boolean agentRight = false;
    public volatile String address = "00:11:22:33:44:55";
    public volatile String name = "Earbuds";
    /** Whether the earbuds are in reach of the phone; out of reach, no link to them connects (phone: earbuds off/on). */
    public volatile boolean inReach = true;
    /** Battery level in percent that both earbuds report to the firmware update (setting; low values test the threshold). */
    public volatile int batteryLevel = 90;
    /** NV values of each earbud, kept across links. */
    public final Map<Integer, byte[]> agentNv = new HashMap<>();
    public final Map<Integer, byte[]> partnerNv = new HashMap<>();
    /** Running PEQ group of each earbud (0 = EQ off), as set through RACE 0x0900. */
    public volatile int agentPeqGroup = 0;
    public volatile int partnerPeqGroup = 0;
    /** The AT side, handed every RFCOMM link that is not the RACE one. */
    public final AtDevice at = new AtDevice(this);

    public static Earbuds current() {
        return current;
    }

    /** Starts a new pair with default settings. */
    public static Earbuds reset() {
        current = new Earbuds();
        return current;
    }
}
