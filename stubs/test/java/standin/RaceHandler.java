/* Host-side stand-in (tests and the phone run only): one part of the earbuds' RACE side. */
package standin;

/** Answers the RACE commands of one part of the protocol. */
public interface RaceHandler {
    /**
     * Called for each command frame the app sends. {@code partner} is true when it came relayed (0x0D01) for the
     * partner earbud. Answer through {@link RaceDevice#send}; return true when handled.
     */
    boolean onCommand(RaceDevice dev, boolean partner, int type, int raceId, byte[] payload);
}
