package com.lorvevel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.utils.ChipType;
import com.lorvevel.sdk.api.utils.ConnectionProtocol;
import com.lorvevel.sdk.api.utils.ConnectionUUID;
import com.lorvevel.sdk.api.utils.DeviceType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.Earbuds;
import standin.ShadowEarbudDevice;

/** The RACE link the update tab opens: SPP connect, device type and chip name read from the earbuds, CONNECTED. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowEarbudDevice.class)
public class SppConnectTest {
    private LorvevelConnector connector;

    @After
    public void tearDown() {
        // The connector is null when the test failed before getting it; disconnecting keeps a live
        // link from reaching the next test.
        if (connector != null) connector.disconnect();
    }

    @Test
    public void sppConnectReachesConnectedWithTheChipTheEarbudsReport() throws Exception {
        Earbuds earbuds = Earbuds.reset();
        // CoreRace hands this string out under the chip name key (NV 0x1002), which the later
        // check expects back as ChipType.AB1568.
        earbuds.chip = "AB1568";
        ShadowEarbudDevice.pair(earbuds);

        // as BtOtaManager.connectOTASpp does it
        List<Integer> status = new CopyOnWriteArrayList<>();
        connector = LorvevelSDK.getInst().getLorvevelDeviceConnector();
        connector.registerConnectionListener(new LorvevelConnector.LorvevelConnectionListener() {
            @Override public void onStatusChanged(int connStatus) { status.add(connStatus); }
            @Override public void onDataReceived(LorvevelBaseMsg msg) { }
        });
        LorvevelDevice device = new LorvevelDevice();
        device.setTargetAddr(earbuds.address);
        device.setDeviceName(earbuds.name);
        device.setPreferredProtocol(ConnectionProtocol.PROTOCOL_SPP);
        connector.connect(device, new ConnectionUUID(UUID.fromString("00000000-0000-0000-0099-AABBCCDDEEFF")));

        // The loop runs at most 1000 rounds of 10 ms looper time plus 10 ms real sleep. Idling
        // runs the callbacks posted to the main looper, and sleeping lets the link's own threads
        // work.
        for (int i = 0; i < 1000 && !status.contains(LorvevelConnector.CONNECTED); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue("status: " + status, status.contains(LorvevelConnector.CONNECTED));
        assertEquals(ChipType.AB1568, LorvevelSDK.getInst().getChipType());
        // With no value written, the earbuds' device type key (NV 0xF2B0) reads as the earbuds
        // value 0x01.
        assertEquals(DeviceType.EARBUDS, LorvevelSDK.getInst().getDeviceType());
    }
}
