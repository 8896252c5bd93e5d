package com.ixreno.contro.gearphone.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.lorvevel.sdk.LorvevelConnector;
import com.lorvevel.sdk.api.utils.FotaStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.Earbuds;
import standin.Fota155xRace;
import standin.ShadowEarbudDevice;
import standin.ShadowRealSleepClock;

/**
 * The firmware update as the upgrade screen runs it through BtOtaManager (start with the left and the right file,
 * apply the new firmware 2 s after STATUS_REBOOT, done on STATUS_SUCCEED) for the chips the update tab's test
 * (AB1568) does not cover: AB155x earbuds (each programmed while it is the agent, with a role switch between) and
 * AB1562 earbuds (the partner programmed through the relay).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowEarbudDevice.class)
public class BtOtaManagerFotaTest {
    private final List<FotaStatus> statuses = new CopyOnWriteArrayList<>();
    private final List<Integer> connection = new CopyOnWriteArrayList<>();

    private final BtOtaManager.SppOtaListener listener = new BtOtaManager.SppOtaListener() {
        @Override
        public void onFotaStatusChanged(FotaStatus newStatus) {
            statuses.add(newStatus);
            // as OtaUpgradeActivity: apply the new firmware 2 s after the transfer is done
            if (newStatus == FotaStatus.STATUS_REBOOT) {
                new Handler(Looper.getMainLooper()).postDelayed(() -> BtOtaManager.getInstance().startRebootOTA(), 2000);
            }
        }

        @Override
        public void onFotaProgressChanged(int level) {
        }
    };
    private final BtOtaManager.SppOtaConnectListener connectListener = connection::add;
    private int imageSize = 2 * 4096 + 1500;

    @After
    public void tearDown() {
        BtOtaManager.getInstance().removeOtaListener(listener);
        BtOtaManager.getInstance().removeOtaConnectListener(connectListener);
        BtOtaManager.getInstance().disconnect();
    }

    @Test
    @Config(shadows = ShadowRealSleepClock.class)
    public void updatesAB155xPairWithRoleSwitch() throws IOException {
        Earbuds earbuds = connect("AB155x");
        start();
        assertSucceeded();
        Fota155xRace.Pair pair = Fota155xRace.pair(earbuds);
        // each earbud was programmed as agent: the role switched once
        assertTrue(earbuds.agentRight);
        assertEquals(0x0101, pair.left.state);
        assertEquals(0x0101, pair.right.state);
        assertEquals("1.0.1", pair.left.version);
        assertEquals("1.0.1", pair.right.version);
        // each earbud holds its own file
        assertArrayEquals(image(1), pair.left.partition(image(1).length));
        assertArrayEquals(image(2), pair.right.partition(image(2).length));
    }

    @Test
    @Config(shadows = ShadowRealSleepClock.class)
    public void resumedAB155xUpdateWritesTheBlocksAfterAnErasedOne() throws IOException {
        imageSize = 3 * 4096 + 1500;
        Earbuds earbuds = connect("AB155x");
        Fota155xRace.Pair pair = Fota155xRace.pair(earbuds);
        // the left earbud holds the new image, except its second block, which is erased
        pair.left.write(Fota155xRace.PARTITION_ADDR, image(1), 0, imageSize);
        pair.left.erase(Fota155xRace.PARTITION_ADDR + 4096, 4096);
        start();
        assertSucceeded();
        assertArrayEquals(image(1), pair.left.partition(imageSize));
        assertArrayEquals(image(2), pair.right.partition(imageSize));
    }

    @Test
    public void updatesAB1562PairThroughRelay() throws IOException {
        Earbuds earbuds = connect("AB1562");
        start();
        assertSucceeded();
        Fota155xRace.Pair pair = Fota155xRace.pair(earbuds);
        assertEquals(0x0101, pair.left.state);
        assertEquals(0x0101, pair.right.state);
        assertEquals("1.0.1", pair.right.version);
        // the agent (left) got the left file, the partner its own through the relay
        assertArrayEquals(image(1), pair.left.partition(image(1).length));
        assertArrayEquals(image(2), pair.right.partition(image(2).length));
    }

    private Earbuds connect(String chip) {
        Earbuds earbuds = Earbuds.reset();
        earbuds.chip = chip;
        earbuds.partner = true;
        ShadowEarbudDevice.pair(earbuds);
        BtOtaManager.getInstance().addOtaConnectListener(connectListener);
        BtOtaManager.getInstance().connectOTASpp(earbuds.name, earbuds.address);
        assertTrue("RACE link up", waitFor(() -> connection.contains(LorvevelConnector.CONNECTED), 20_000));
        return earbuds;
    }

    /** OtaUpgradePresenter.startOTA(rightFile, leftFile): listener, then BtOtaManager.startOTA(left, right). */
    private void start() throws IOException {
        BtOtaManager.getInstance().addOtaListener(listener);
        BtOtaManager.getInstance().startOTA(firmware("left", 1).getAbsolutePath(), firmware("right", 2).getAbsolutePath());
    }

    private void assertSucceeded() {
        boolean succeeded = waitFor(() -> statuses.contains(FotaStatus.STATUS_SUCCEED), 120_000);
        assertTrue("update succeeded: " + statuses, succeeded);
        assertTrue(statuses.indexOf(FotaStatus.STATUS_REBOOT) < statuses.indexOf(FotaStatus.STATUS_SUCCEED));
    }

    private byte[] image(long seed) {
        byte[] image = new byte[imageSize];
        new Random(seed).nextBytes(image);
        return image;
    }

    private File firmware(String side, long seed) throws IOException {
        File f = File.createTempFile(side + "_FotaPackage", ".bin");
        f.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(image(seed));
        }
        return f;
    }

    /** Runs the main looper (advancing its clock) until the condition holds or the real-time limit passes. */
    private static boolean waitFor(BooleanSupplier condition, long limitMs) {
        long end = System.currentTimeMillis() + limitMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }
}
