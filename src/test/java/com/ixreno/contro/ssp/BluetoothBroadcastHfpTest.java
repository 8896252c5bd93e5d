package com.ixreno.contro.ssp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import com.ixreno.contro.blelibrary.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.Earbuds;
import standin.ShadowEarbudDevice;

/**
 * Boot: receiver → HFP service → (headset connected) SPP service → time sync and AT+SN to the headset; then the
 * earbuds' own lines, such as AT+ALARM.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothBroadcastHfpTest {

    @Test
    public void bootWithConnectedHeadsetSendsTimeSyncThenSn() throws Exception {
        byte[] sent = readTimeSyncAndSn(socket(bootToSppService()));
        // Only the ends are compared: the prefix must be B_MTIME and the suffix B_AT_SN, while the
        // bytes between are counted but not checked.
        assertArrayEquals(BtSocketRead.B_MTIME, Arrays.copyOf(sent, BtSocketRead.B_MTIME.length));
        assertArrayEquals(BtSocketRead.B_AT_SN, Arrays.copyOfRange(sent, sent.length - BtSocketRead.B_AT_SN.length, sent.length));
    }

    @Test
    public void alarmFromTheEarbudsPlaysTheAppSound() throws Exception {
        List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        // Records every MediaPlayer created from here on, so the test can count how many players
        // the alarm makes.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Gives every source a 300 ms length and no preparation delay, so a player can prepare and
        // reach STARTED.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0)); // the phone plays it
        BluetoothSppService service = bootToSppService();
        BluetoothSocket socket = socket(service);
        readTimeSyncAndSn(socket);

        // Bytes written into the socket's input feeder reach the service's read side as a line
        // sent by the earbuds.
        shadowOf(socket).getInputStreamFeeder().write("AT+ALARM\r\n".getBytes(StandardCharsets.UTF_8));
        // Polls for up to 100 × 50 ms = 5 s until the first recorded player reports STARTED.
        for (int i = 0; i < 100 && (players.isEmpty()
                || players.get(0).getState() != ShadowMediaPlayer.State.STARTED); i++) {
            Thread.sleep(50);
        }
        // Exactly one player: the alarm line must not create a second one.
        assertEquals(1, players.size());
        assertEquals(R.raw.sound, players.get(0).getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        // A short pause, so that a data thread which stops after handling the alarm would have
        // ended before the check below.
        Thread.sleep(100);
        // mBtDataThread is read by reflection; if it is still alive, handling the alarm did not
        // end the link.
        assertTrue("the link is still up", ((Thread) ReflectionHelpers.getField(service, "mBtDataThread")).isAlive());
    }

    /** Boots with the stand-in earbuds as a connected headset and returns the SPP service the chain starts. */
    private static BluetoothSppService bootToSppService() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEarbudDevice.pair(Earbuds.reset()); // a connected headset

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent hfp = nextStarted(app, BluetoothHfpService.class);
        // startCommand runs the HFP service's start logic, which is where it looks for the
        // connected headset.
        Robolectric.buildService(BluetoothHfpService.class, hfp).create().startCommand(0, 1);

        // the HFP service restarts the SPP service 3 s after it sees the headset
        Intent spp = nextStarted(app, BluetoothSppService.class);
        return Robolectric.buildService(BluetoothSppService.class, spp).create().get();
    }

    /** The socket that the service's connect thread opens to the earbuds, off the main thread. */
    private static BluetoothSocket socket(BluetoothSppService service) throws InterruptedException {
        // Reflection reaches the private connect thread; the loop waits up to 5 s and returns null
        // if no socket appears in time.
        BluetoothSppService.BtClientConnectThread connect = ReflectionHelpers.getField(service, "mClientConnectThread");
        for (int i = 0; i < 100 && connect.mClientSocket == null; i++) {
            Thread.sleep(50);
        }
        return connect.mClientSocket;
    }

    /** What the service sends first on the link: the time-sync frame, then AT+SN. */
    private static byte[] readTimeSyncAndSn(BluetoothSocket socket) throws Exception {
        // The size is one time-sync frame, a 28-byte middle part, B_D_A and AT+SN, so exactly the
        // opening exchange is consumed.
        byte[] sent = new byte[BtSocketRead.B_MTIME.length + 28 + BtSocketRead.B_D_A.length + BtSocketRead.B_AT_SN.length];
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        // read may return fewer bytes than asked, so the loop keeps filling from offset n until
        // the buffer is full.
        for (int n = 0; n < sent.length; ) n += sink.read(sent, n, sent.length - n);
        return sent;
    }

    private static Intent nextStarted(Application app, Class<?> service) throws InterruptedException {
        // Up to 200 rounds of about 50 ms each. Every round runs the due main-looper tasks, then
        // drains the started-service queue and drops any intent for another class.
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
