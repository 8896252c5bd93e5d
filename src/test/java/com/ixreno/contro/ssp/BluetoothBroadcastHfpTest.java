package com.ixreno.contro.ssp;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.util.Arrays;

import standin.Earbuds;
import standin.ShadowEarbudDevice;

/** Boot: receiver → HFP service → (headset connected) SPP service → time sync and AT+SN to the headset. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothBroadcastHfpTest {

    @Test
    public void bootWithConnectedHeadsetSendsTimeSyncThenSn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEarbudDevice.pair(Earbuds.reset()); // a connected headset

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent hfp = nextStarted(app, BluetoothHfpService.class);
        Robolectric.buildService(BluetoothHfpService.class, hfp).create().startCommand(0, 1);

        // the HFP service restarts the SPP service 3 s after it sees the headset
        Intent spp = nextStarted(app, BluetoothSppService.class);
        BluetoothSppService service = Robolectric.buildService(BluetoothSppService.class, spp).create().get();

        Object connect = ReflectionHelpers.getField(service, "mClientConnectThread");
        BluetoothSocket socket = ((BluetoothSppService.BtClientConnectThread) connect).mClientSocket;
        byte[] sent = new byte[BtSocketRead.B_MTIME.length + 28 + BtSocketRead.B_D_A.length + BtSocketRead.B_AT_SN.length];
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        for (int n = 0; n < sent.length; ) n += sink.read(sent, n, sent.length - n);
        assertArrayEquals(BtSocketRead.B_MTIME, Arrays.copyOf(sent, BtSocketRead.B_MTIME.length));
        assertArrayEquals(BtSocketRead.B_AT_SN, Arrays.copyOfRange(sent, sent.length - BtSocketRead.B_AT_SN.length, sent.length));
    }

    private static Intent nextStarted(Application app, Class<?> service) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                if (started.getComponent().getClassName().equals(service.getName())) return started;
            }
            Thread.sleep(50);
        }
        throw new AssertionError(service.getSimpleName() + " not started");
    }
}
