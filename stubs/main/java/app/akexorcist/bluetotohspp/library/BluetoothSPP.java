/* Stand-in for the SPP library's BluetoothSPP (app.akexorcist.bluetotohspp.library), which no registry serves.
 * A working client over the platform Bluetooth API with only the members the app calls: it opens an RFCOMM socket
 * to a device, reads what the device sends line by line (CR and/or LF end a line) on its own thread, writes with an
 * optional CRLF, keeps the service state, and reports connected / disconnected / failed on the main thread. */
package app.akexorcist.bluetotohspp.library;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BluetoothSPP {
    private static final String TAG = "BluetoothSPP";
    /** Service record of a peer that runs the same kind of service on Android. */
    private static final UUID UUID_ANDROID_DEVICE = UUID.fromString("fa87c0d0-afac-11de-8a39-0800200c9a66");
    /** The serial port profile, for any other peer. */
    private static final UUID UUID_OTHER_DEVICE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public interface OnDataReceivedListener {
        void onDataReceived(byte[] data, String message);
    }

    public interface BluetoothConnectionListener {
        void onDeviceConnected(String name, String address);

        void onDeviceDisconnected();

        void onDeviceConnectionFailed();
    }

    private OnDataReceivedListener mDataListener;
    private BluetoothConnectionListener mConnectionListener;
    private boolean mServiceSetUp;
    private boolean mAndroidTarget;
    private volatile int mState = BluetoothState.STATE_NONE;
    /** The link being opened or open; null when there is none. */
    private Link mLink;

    public BluetoothSPP(Context context) {
    }

    public boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public boolean isServiceAvailable() {
        return mServiceSetUp;
    }

    /** true: the peer runs this service on Android; false: any other serial port device. */
    public void setDeviceTarget(boolean isAndroid) {
        mAndroidTarget = isAndroid;
    }

    public synchronized void setupService() {
        mServiceSetUp = true;
        mState = BluetoothState.STATE_NONE;
    }

    public synchronized void startService(boolean isAndroid) {
        mAndroidTarget = isAndroid;
        if (mLink == null) {
            mState = BluetoothState.STATE_LISTEN;
        }
    }

    public int getServiceState() {
        return mState;
    }

    public boolean isConnect() {
        return mState == BluetoothState.STATE_CONNECTED;
    }

    public synchronized String getConnectedDeviceName() {
        return mLink != null && mLink.connected ? mLink.name : null;
    }

    public synchronized String getConnectedDeviceAddress() {
        return mLink != null && mLink.connected ? mLink.address : null;
    }

    public void setOnDataReceivedListener(OnDataReceivedListener listener) {
        mDataListener = listener;
    }

    public void setBluetoothConnectionListener(BluetoothConnectionListener listener) {
        mConnectionListener = listener;
    }

    /** Opens a link to the device; a link to another device is closed first, one to this device is kept. */
    public synchronized void connect(String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            postFailed();
            return;
        }
        if (mLink != null) {
            if (mLink.address.equalsIgnoreCase(address)) return;
            mLink.close();
        }
        mLink = new Link(adapter, adapter.getRemoteDevice(address), mAndroidTarget ? UUID_ANDROID_DEVICE : UUID_OTHER_DEVICE);
        mState = BluetoothState.STATE_CONNECTING;
        mLink.start();
    }

    /** Closes the open link (the disconnected callback follows) or stops a connect in progress. */
    public synchronized void disconnect() {
        if (mLink != null) {
            Link link = mLink;
            mLink = null;
            mState = mServiceSetUp ? BluetoothState.STATE_LISTEN : BluetoothState.STATE_NONE;
            link.close();
        }
    }

    public void send(String data, boolean crlf) {
        send(data.getBytes(StandardCharsets.UTF_8), crlf);
    }

    /** Sends when a link is open, else drops the data. */
    public void send(byte[] data, boolean crlf) {
        Link link;
        synchronized (this) {
            link = mLink;
        }
        if (link == null || !link.connected) return;
        byte[] out = data;
        if (crlf) {
            out = new byte[data.length + 2];
            System.arraycopy(data, 0, out, 0, data.length);
            out[data.length] = 0x0D;
            out[data.length + 1] = 0x0A;
        }
        link.write(out);
    }

    private void postFailed() {
        onMain(() -> {
            if (mConnectionListener != null) mConnectionListener.onDeviceConnectionFailed();
        });
    }

    private static void onMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** One RFCOMM link: its thread connects, then reads lines until the link ends; writes go through one
     * writer thread per link so they keep their order and never block the caller. */
    private class Link extends Thread {
        final BluetoothAdapter adapter;
        final BluetoothDevice device;
        final String address;
        final UUID uuid;
        final ExecutorService writer = Executors.newSingleThreadExecutor();
        volatile boolean connected;
        volatile boolean closed;
        String name;
        BluetoothSocket socket;
        InputStream in;
        OutputStream out;

        Link(BluetoothAdapter adapter, BluetoothDevice device, UUID uuid) {
            super("BluetoothSPP-" + device.getAddress());
            this.adapter = adapter;
            this.device = device;
            this.address = device.getAddress();
            this.uuid = uuid;
            setDaemon(true);
        }

        @Override
        public void run() {
            try {
                adapter.cancelDiscovery();
                socket = device.createRfcommSocketToServiceRecord(uuid);
                socket.connect();
                in = socket.getInputStream();
                out = socket.getOutputStream();
                name = device.getName();
            } catch (IOException | SecurityException e) {
                Log.e(TAG, "connect " + address + " failed: " + e);
                boolean current = ended();
                close();
                if (current) postFailed();
                return;
            }
            synchronized (BluetoothSPP.this) {
                if (closed) {
                    close();
                    return;
                }
                connected = true;
                mState = BluetoothState.STATE_CONNECTED;
            }
            onMain(() -> {
                if (mConnectionListener != null) mConnectionListener.onDeviceConnected(name, address);
            });
            readLines();
            ended();
            close();
            onMain(() -> {
                if (mConnectionListener != null) mConnectionListener.onDeviceDisconnected();
            });
        }

        private void readLines() {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            try {
                int b;
                while (!closed && (b = in.read()) >= 0) {
                    if (b != 0x0D && b != 0x0A) {
                        line.write(b);
                    } else if (line.size() > 0) {
                        byte[] data = line.toByteArray();
                        line.reset();
                        String message = new String(data, StandardCharsets.UTF_8);
                        onMain(() -> {
                            if (mDataListener != null) mDataListener.onDataReceived(data, message);
                        });
                    }
                }
            } catch (IOException e) {
                // link lost or closed
            }
        }

        /** Drops this link from the service if it is still the current one; true if it was. */
        private boolean ended() {
            synchronized (BluetoothSPP.this) {
                if (mLink != this) return false;
                mLink = null;
                mState = mServiceSetUp ? BluetoothState.STATE_LISTEN : BluetoothState.STATE_NONE;
                return true;
            }
        }

        void write(byte[] data) {
            writer.execute(() -> {
                try {
                    out.write(data);
                    out.flush();
                } catch (IOException e) {
                    Log.e(TAG, "send to " + address + " failed: " + e);
                }
            });
        }

        void close() {
            closed = true;
            writer.shutdown();
            try {
                if (in != null) in.close();
                if (out != null) out.close();
                if (socket != null) socket.close();
            } catch (IOException e) {
                // already closed
            }
            if (Thread.currentThread() != this) interrupt();
        }
    }
}
