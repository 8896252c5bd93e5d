/* Host-side stand-in (tests and the phone run only): placeholder, answers nothing yet. */
package standin;

public class MmiRace implements RaceHandler {
    @Override
    public boolean onCommand(RaceDevice dev, boolean partner, int type, int raceId, byte[] payload) {
        return false;
    }
}
