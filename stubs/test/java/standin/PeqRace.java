/* Host-side stand-in (tests and the phone run only): the PEQ RACE commands of the stand-in earbuds beyond CoreRace's
 * NV read/write (which keeps the PEQ NV values: subset list, UI data, UI ext data, coefficients): the running PEQ group
 * (module 0 of 0x0900 set / 0x0901 get), kept per earbud, and the host audio save status (0x09FD), which takes a
 * coefficient NV key and succeeds only when that key holds coefficients. */
package standin;

public class PeqRace implements RaceHandler {
    static final int SET_MODULE = 0x0900;
    static final int GET_MODULE = 0x0901;
    static final int HOST_AUDIO_SAVE_STATUS = 0x09FD;
    static final int MODULE_PEQ = 0x0000;

    @Override
    public boolean onCommand(RaceDevice dev, boolean partner, int type, int raceId, byte[] payload) {
        switch (raceId) {
            case SET_MODULE:
                if (payload.length < 3 || u16(payload, 0) != MODULE_PEQ) return false;
                if (partner) dev.earbuds.partnerPeqGroup = payload[2] & 0xFF;
                else dev.earbuds.agentPeqGroup = payload[2] & 0xFF;
                dev.send(partner, 0x5B, raceId, new byte[]{payload[0], payload[1], 0x00});
                return true;
            case GET_MODULE:
                if (payload.length < 2 || u16(payload, 0) != MODULE_PEQ) return false;
                int group = partner ? dev.earbuds.partnerPeqGroup : dev.earbuds.agentPeqGroup;
                dev.send(partner, 0x5B, raceId, new byte[]{payload[0], payload[1], 0x00, (byte) group});
                return true;
            case HOST_AUDIO_SAVE_STATUS:
                if (payload.length < 3) return false;
                byte[] coef = dev.nv(partner).get(u16(payload, 1));
                dev.send(partner, 0x5B, raceId, new byte[]{(byte) (coef != null && coef.length > 0 ? 0x00 : 0x01)});
                return true;
            default:
                return false;
        }
    }

    private static int u16(byte[] p, int i) {
        return (p[i] & 0xFF) | (p[i + 1] & 0xFF) << 8;
    }
}
