/* Host-side stand-in (tests and the phone run only): a Robolectric shadow of BluetoothDevice that hands each RFCOMM
 * socket the app opens to the stand-in earbuds (Earbuds.current()): the RACE UUID to a new RaceDevice, any other UUID
 * to the AT side. A socket to another address, or to earbuds out of reach, fails to connect. pair() makes the stand-in a
 * bonded, connected headset of Robolectric's Bluetooth adapter; dropLinks() ends every open link, as when the earbuds go
 * out of reach; send() sends a line of the earbuds' own on each open AT link. Use with
 * @Config(shadows = ShadowEarbudDevice.class). */
package standin;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothA2dp;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothHeadset;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@Implements(BluetoothDevice.class)
public class ShadowEarbudDevice extends ShadowBluetoothDevice {
    private static final UUID RACE_UUID = UUID.fromString("00000000-0000-0000-0099-AABBCCDDEEFF");
    /** Device class of a wearable headset, which the app's device list looks for. */
    private static final int WEARABLE_HEADSET = 1028;

    /** The open links to the stand-in earbuds. */
    private static final Set<Link> links = ConcurrentHashMap.newKeySet();

    @RealObject
    private BluetoothDevice device;

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ShadowBluetoothSocket shadow = Shadow.extract(socket);
        Earbuds earbuds = Earbuds.current();
        if (!earbuds.address.equalsIgnoreCase(device.getAddress()) || !earbuds.inReach) {
            shadow.setConnectException(new IOException("no device at " + device.getAddress()));
            socket.close(); // the shadow throws the exception only on a closed socket
            return socket;
        }
        Link link = new Link(shadow, RACE_UUID.equals(uuid));
        links.add(link);
        Thread t = new Thread(() -> {
            try {
                if (link.race) {
                    new RaceDevice(earbuds).serve(link.fromApp, link.toApp);
                } else {
                    earbuds.at.serve(link.fromApp, link.toApp);
                }
            } finally {
                links.remove(link);
                link.toApp.close();
            }
        }, "earbuds-" + uuid);
        t.setDaemon(true);
        t.start();
        return socket;
    }

    /**
     * Pairs the stand-in earbuds with Robolectric's Bluetooth adapter (switched on): bonded, named, class 1028,
     * connected. Returns the device the app will get for that address.
     */
    public static BluetoothDevice pair(Earbuds earbuds) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothAdapter shadowAdapter = Shadow.extract(adapter);
        shadowAdapter.setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(earbuds.address);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName(earbuds.name);
        shadow.setBluetoothClass(new BluetoothClass(WEARABLE_HEADSET));
        shadow.setBondState(BluetoothDevice.BOND_BONDED);
        shadow.setConnected(true);
        Set<BluetoothDevice> bonded = new HashSet<>();
        Set<BluetoothDevice> before = adapter.getBondedDevices();
        if (before != null) bonded.addAll(before);
        bonded.add(device);
        shadowAdapter.setBondedDevices(bonded);
        // A connected headset shows in the A2DP profile, where the SDK looks before it reconnects.
        BluetoothA2dp a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        ((ShadowBluetoothA2dp) Shadow.extract(a2dp)).addDevice(device, BluetoothProfile.STATE_CONNECTED);
        shadowAdapter.setProfileProxy(BluetoothProfile.A2DP, a2dp);
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        ((ShadowBluetoothHeadset) Shadow.extract(headset)).addConnectedDevice(device);
        shadowAdapter.setProfileProxy(BluetoothProfile.HEADSET, headset);
        return device;
    }

    /** Ends every open link to the stand-in earbuds from their side. */
    public static void dropLinks() {
        for (Link link : links) {
            link.fromApp.close();
            link.toApp.close();
        }
    }

    /** The earbuds send TEXT and CR LF on each open AT link, as when the user asks them to ring the phone. */
    public static void send(String text) throws IOException {
        for (Link link : links) {
            if (!link.race) link.toApp.write((text + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * One RFCOMM link. What the app writes goes straight into a queue (no pipe, so no 1 s pipe stalls and no
     * "write end dead" when an app thread that wrote ends); what the earbuds write reaches the app's pipe from one
     * thread that lives as long as the link, so the app's reads never see a dead writer. The link ends when either
     * side closes: the app's socket or output, or the earbuds' streams (drop()).
     */
    static final class Link {
        private static final byte[] END = new byte[0];
        private final ShadowBluetoothSocket socket;
        final boolean race;
        private final BlockingQueue<byte[]> written = new LinkedBlockingQueue<>();
        private final BlockingQueue<byte[]> toRead = new LinkedBlockingQueue<>();
        private volatile boolean appGone;
        final FromApp fromApp = new FromApp();
        final ToApp toApp = new ToApp();

        Link(ShadowBluetoothSocket socket, boolean race) {
            this.socket = socket;
            this.race = race;
            socket.setOutputStream(new AppOut());
            Thread pump = new Thread(this::pump, "earbuds-to-app");
            pump.setDaemon(true);
            pump.start();
        }

        private boolean socketClosed() {
            Object state = ReflectionHelpers.getField(socket, "state");
            return "CLOSED".equals(String.valueOf(state));
        }

        private void pump() {
            PipedOutputStream feeder = socket.getInputStreamFeeder();
            try {
                while (true) {
                    byte[] b = toRead.take();
                    if (b == END) break;
                    feeder.write(b);
                    feeder.flush();
                }
            } catch (IOException | InterruptedException e) {
                // the app's side is gone
            }
            appGone = true;
            try {
                feeder.close();
                // On Android a read on a socket the other side dropped throws.
                ((InputStream) ReflectionHelpers.getField(socket, "inputStream")).close();
            } catch (IOException e) {
                // already closed
            }
        }

        /** The stream the app writes to. */
        private final class AppOut extends PipedOutputStream {
            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                if (appGone || socketClosed()) throw new IOException("link closed");
                written.add(Arrays.copyOfRange(b, off, off + len));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
                written.add(END);
            }
        }

        /** What the app wrote, as the earbuds read it. */
        private final class FromApp extends InputStream {
            private byte[] cur = new byte[0];
            private int pos;
            private volatile boolean closed;

            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                while (pos >= cur.length) {
                    if (cur == END || closed) return -1;
                    try {
                        byte[] next = written.poll(50, TimeUnit.MILLISECONDS);
                        if (next != null) {
                            cur = next;
                            pos = 0;
                        } else if (socketClosed()) {
                            return -1;
                        }
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                }
                int n = Math.min(len, cur.length - pos);
                System.arraycopy(cur, pos, b, off, n);
                pos += n;
                return n;
            }

            @Override
            public void close() {
                closed = true;
            }
        }

        /** What the earbuds write, on its way to the app. */
        final class ToApp extends OutputStream {
            private volatile boolean closed;

            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                if (closed || appGone) throw new IOException("link closed");
                toRead.add(Arrays.copyOfRange(b, off, off + len));
            }

            @Override
            public void close() {
                if (closed) return;
                closed = true;
                toRead.add(END);
            }
        }
    }
}
