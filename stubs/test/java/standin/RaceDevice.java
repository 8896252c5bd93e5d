/* Host-side stand-in (tests and the phone run only): the RACE channel of the stand-in earbuds. It reads the frames
 * the app writes on the RACE socket, unwraps relayed ones (0x0D01) for the partner, hands each to the handlers and
 * frames their answers. Each earbud keeps its NV values in a map. */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RaceDevice {
    private static final int RELAY = 0x0D01;
    public final Earbuds earbuds;
    /** Channel byte of the frames sent: 0x05, or 0x15 while a firmware update runs. */
    public volatile int channel = 0x05;
    private final List<RaceHandler> handlers = new ArrayList<>();
    private OutputStream toApp;
    private InputStream fromApp;

    public RaceDevice(Earbuds earbuds) {
        this.earbuds = earbuds;
        handlers.add(new MmiRace());
        handlers.add(new PeqRace());
        handlers.add(new Fota1568Race());
        handlers.add(new Fota155xRace());
        handlers.add(new Fota1562Race());
        handlers.add(new CoreRace());
    }

    /** The NV store of the agent (false) or the partner (true) earbud; kept across links. */
    public Map<Integer, byte[]> nv(boolean partner) {
        return partner ? earbuds.partnerNv : earbuds.agentNv;
    }

    /** Reads frames until the app closes the link or {@link #drop()} is called. */
    public void serve(InputStream in, OutputStream out) {
        fromApp = in;
        toApp = out;
        try {
            while (true) {
                int ch = in.read();
                if (ch < 0) return;
                byte[] head = readFully(in, 3);
                int len = (head[1] & 0xFF) | (head[2] & 0xFF) << 8;
                byte[] body = readFully(in, len);
                int type = head[0] & 0xFF;
                int id = (body[0] & 0xFF) | (body[1] & 0xFF) << 8;
                byte[] payload = java.util.Arrays.copyOfRange(body, 2, body.length);
                if (id == RELAY && payload.length >= 6) {
                    byte[] inner = java.util.Arrays.copyOfRange(payload, 2, payload.length);
                    int innerId = (inner[4] & 0xFF) | (inner[5] & 0xFF) << 8;
                    dispatch(true, inner[1] & 0xFF, innerId, java.util.Arrays.copyOfRange(inner, 6, inner.length));
                } else {
                    dispatch(false, type, id, payload);
                }
            }
        } catch (IOException e) {
            // link closed
        }
    }

    private void dispatch(boolean partner, int type, int id, byte[] payload) {
        for (RaceHandler h : handlers) {
            if (h.onCommand(this, partner, type, id, payload)) return;
        }
    }

    /** Sends one frame; for the partner it goes wrapped in a relay indication as the agent passes it on. */
    public synchronized void send(boolean partner, int type, int raceId, byte[] payload) {
        byte[] frame = frame(channel, type, raceId, payload);
        if (partner) {
            byte[] relay = new byte[2 + frame.length];
            relay[0] = 0x05; // destination type: the AWS peer
            relay[1] = 0x00; // destination id
            System.arraycopy(frame, 0, relay, 2, frame.length);
            frame = frame(channel, 0x5D, RELAY, relay);
        }
        try {
            toApp.write(frame);
            toApp.flush();
        } catch (IOException e) {
            // link gone
        }
    }

    /** Closes the link, as the earbuds do when they reboot. */
    public void drop() {
        try {
            toApp.close();
            fromApp.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private static byte[] frame(int channel, int type, int raceId, byte[] payload) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int len = payload.length + 2;
        b.write(channel);
        b.write(type);
        b.write(len & 0xFF);
        b.write(len >> 8);
        b.write(raceId & 0xFF);
        b.write(raceId >> 8);
        b.write(payload, 0, payload.length);
        return b.toByteArray();
    }

    private static byte[] readFully(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        int off = 0;
        while (off < n) {
            int r = in.read(b, off, n - off);
            if (r < 0) throw new IOException("closed");
            off += r;
        }
        return b;
    }
}
