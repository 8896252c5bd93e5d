/* Host-side stand-in (tests and the phone run only): the firmware-update side of AB1562 earbuds. The same earbud
 * model as Fota155xRace (flash blocks, FOTA state, version per earbud, kept across links), but the app reaches the
 * partner through relayed (0x0D01) commands, which the partner itself answers. */
package standin;

public class Fota1562Race implements RaceHandler {
    @Override
    public boolean onCommand(RaceDevice dev, boolean partner, int type, int raceId, byte[] payload) {
        if (!dev.earbuds.chip.startsWith("AB1562")) return false;
        Fota155xRace.Pair pair = Fota155xRace.pair(dev.earbuds);
        return Fota155xRace.answer(dev, pair, partner ? pair.partner() : pair.agent(), raceId, payload);
    }
}
