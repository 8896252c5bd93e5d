/* Host-side stand-in (tests and the phone run only): the AT channel of the stand-in earbuds. It reads the AT commands
 * the app writes (one per CR/LF line) and keeps what they set (one AtDevice per Earbuds, so across links):
 * "AT+XX=value" stores the value and answers OK, "AT+XX" answers "XX=value", and the handshake "AT+CB" answers
 * "CB=<version>,<code of its own address>" followed by one "XX=value" line for everything it reports, in the form
 * DevFragmentPresenter.initDefault parses. Bad values answer ERROR, and the line is kept in hex in {@link #refused}. */
package standin;

import com.ixreno.contro.gearphone.utils.DataUtils;
import com.lorvevel.libutils.Converter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AtDevice {
    /** What the handshake reply reports after CB, in this order. */
    private static final String[] REPORTED = {"CA", "CC", "CE", "CD", "CF", "CG", "CH", "CI", "CJ", "CK", "CL", "CM",
            "CN", "VER", "CO", "PRO", "HD", "MANU", "CHGHD", "CHGSF", "VAD", "HEADSHOW", "HEAD", "YES", "NO"};
    /** Switches: 0 or 1. */
    private static final String[] SWITCHES = {"CD", "CK", "CL", "CO", "VAD", "HEAD", "YES", "NO"};

    private final Earbuds earbuds;
    /** Version field of the handshake reply; one containing "02" has the two-function keys (setting). */
    public volatile String version = "05E";
    /** Handshake code reported; null reports the code of its own address (setting). */
    public volatile String code;
    /**
     * Values by reply key: CC batteries "left,right,case", CE noise mode 0..3, CF/CG noise levels, CH the preset
     * index as the app sets it, CI keys "left,right,noise modes", CJ key levels "left,right", CM/CN icon and EQ
     * picture, VER firmware version, PRO/HD/MANU/CHGHD/CHGSF product strings, HEADSHOW head-movement support,
     * SN/SNL/SNR serial numbers. The name is Earbuds.name.
     */
    public final Map<String, String> state = new ConcurrentHashMap<>();
    /** Every line (or frame ending in CR/LF) that reached the earbuds and that they refused, in hex. */
    public final List<String> refused = new CopyOnWriteArrayList<>();

    public AtDevice(Earbuds earbuds) {
        this.earbuds = earbuds;
        String[][] defaults = {{"CC", "80,75,60"}, {"CE", "1"}, {"CF", "50"}, {"CG", "30"}, {"CH", "0"},
                {"CI", "5,5,1"}, {"CJ", "40,40"}, {"CM", "0"}, {"CN", "0"}, {"VER", "1_1_1_1_1_100100_20240105_L"},
                {"PRO", "EB-100"}, {"HD", "H1.2"}, {"MANU", "Earbud Works"}, {"CHGHD", "C1.0"}, {"CHGSF", "C1.4"},
                {"HEADSHOW", "1"}, {"SN", "TH54W71MW1"}, {"SNL", "H6NDJ2HGJQH4"}, {"SNR", "H6NDJ2HGJQH5"}};
        for (String[] d : defaults) state.put(d[0], d[1]);
        for (String s : SWITCHES) state.put(s, "0");
        state.put("YES", "1"); // nod answers a call, shake declines it
    }

    /** Reads until the app closes the link. */
    public void serve(InputStream fromApp, OutputStream toApp) {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        try {
            int b;
            while ((b = fromApp.read()) >= 0) {
                if (b != '\r' && b != '\n') {
                    line.write(b);
                } else if (line.size() > 0) {
                    String command = new String(line.toByteArray(), StandardCharsets.UTF_8);
                    String[] replies = answer(command);
                    if (replies[0].equals("ERROR")) refused.add(Converter.bytes2HexStrWithoutSeparator(line.toByteArray()));
                    line.reset();
                    for (String reply : replies) {
                        toApp.write((reply + "\r\n").getBytes(StandardCharsets.UTF_8));
                    }
                    toApp.flush();
                }
            }
        } catch (IOException e) {
            // link closed
        }
    }

    private String[] answer(String command) {
        if (!command.startsWith("AT+")) return new String[]{"ERROR"};
        int eq = command.indexOf('=');
        String key = eq < 0 ? command.substring(3) : command.substring(3, eq);
        if (eq < 0) return query(key);
        return set(key, command.substring(eq + 1)) ? new String[]{"OK"} : new String[]{"ERROR"};
    }

    private String[] query(String key) {
        if (key.equals("CB")) {
            String[] lines = new String[REPORTED.length + 1];
            String own = code != null ? code : DataUtils.getMacEncryPt(earbuds.address);
            lines[0] = "CB=" + version + "," + own;
            for (int i = 0; i < REPORTED.length; i++) lines[i + 1] = REPORTED[i] + "=" + value(REPORTED[i]);
            return lines;
        }
        String v = value(key);
        return v == null ? new String[]{"ERROR"} : new String[]{key + "=" + v};
    }

    /** The value as reported: the preset goes out counted from 1. */
    private String value(String key) {
        if (key.equals("CA")) return earbuds.name;
        if (key.equals("CH")) return String.valueOf(Integer.parseInt(state.get("CH")) + 1);
        return state.get(key);
    }

    private boolean set(String key, String v) {
        switch (key) {
            case "CA":
                if (v.isEmpty()) return false;
                earbuds.name = v;
                return true;
            case "CE":
                return setInt(key, v, 0, 3);
            case "CF":
            case "CG":
                return setInt(key, v, 0, 100);
            case "CH":
                return setInt(key, v, 0, 6);
            case "CI":
                return setList(key, v, 3, 15);
            case "CJ":
                return setList(key, v, 2, 100);
            case "ICON":
                return setInt("CM", v, 0, 99);
            case "EQE":
                return setInt("CN", v, 0, 99);
            case "SN":
            case "SNL":
            case "SNR":
                if (v.isEmpty()) return false;
                state.put(key, v);
                return true;
            default:
                for (String s : SWITCHES) {
                    if (s.equals(key)) return setInt(key, v, 0, 1);
                }
                return false;
        }
    }

    private boolean setInt(String key, String v, int min, int max) {
        try {
            int n = Integer.parseInt(v);
            if (n < min || n > max) return false;
            state.put(key, String.valueOf(n));
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private boolean setList(String key, String v, int count, int max) {
        String[] parts = v.split(",");
        if (parts.length != count) return false;
        for (String p : parts) {
            try {
                int n = Integer.parseInt(p);
                if (n < 0 || n > max) return false;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        state.put(key, v);
        return true;
    }
}
