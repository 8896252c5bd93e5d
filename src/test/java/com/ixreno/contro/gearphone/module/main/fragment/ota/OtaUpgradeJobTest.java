/*
 * Runs the update tab end to end against paired earbuds and a local UpdateServer that serves
 * firmware files from a temp folder. setUp opens MainActivity, waits for the SPP link and a stored
 * version, taps the tab's left row and builds the OtaUpgradeActivity it starts. downloadAndUpgrade
 * writes a left and a right file to the server folder, checks online, downloads both in
 * UpdateAppDialog, takes them and taps upgrade. Tests then check status text, progress, toasts and
 * what each earbud's flash and state hold. waitFor and settle pump the main looper with short real
 * sleeps, since replies arrive asynchronously.
 */
package com.ixreno.contro.gearphone.module.main.fragment.ota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixreno.contro.gearphone.R;
import com.ixreno.contro.gearphone.manager.BtOtaManager;
import com.ixreno.contro.gearphone.manager.BtSppManager;
import com.ixreno.contro.gearphone.module.main.fragment.ota.v.OtaFragment;
import com.ixreno.contro.gearphone.module.main.fragment.ota.v.OtaUpgradeActivity;
import com.ixreno.contro.gearphone.module.main.fragment.ota.v.UpdateAppDialog;
import com.ixreno.contro.gearphone.module.main.v.MainActivity;
import com.ixreno.contro.gearphone.net.Net;
import com.ixreno.contro.gearphone.utils.SPUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;
import java.util.function.BooleanSupplier;

import standin.Earbuds;
import standin.Fota1568Race;
import standin.ShadowEarbudDevice;
import standin.UpdateServer;

/**
 * The update tab: RACE link, online check, download of both files and the firmware update to success or a stop on low
 * battery; no newer firmware; the server down. Against the stand-in earbuds (AB1568 pair) and update server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowEarbudDevice.class)
public class OtaUpgradeJobTest {
    private Earbuds earbuds;
    private File folder;
    private UpdateServer server;
    private ActivityController<MainActivity> main;
    /**
     * Built in setUp from the intent the update tab started, so each test begins on the upgrade
     * screen.
     */
    private OtaUpgradeActivity ota;

    @Before
    public void setUp() throws IOException {
        earbuds = Earbuds.reset();
        ShadowEarbudDevice.pair(earbuds);
        folder = Files.createTempDirectory("firmware").toFile();
        server = new UpdateServer(folder);
        // Stored before MainActivity opens, pointing Net.KEY_BASE_URL at the local server.
        SPUtils.put(Net.KEY_BASE_URL, server.baseUrl());
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Robolectric keeps no task list: the one the update tab reads names the main screen on top.
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(main.get(), MainActivity.class);
        shadowOf((ActivityManager) main.get().getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(top));
        // While key_VER is unset the getter returns its default, which equals the compared string,
        // so the wait lasts until the app stores another version.
        waitFor(() -> BtSppManager.getInstance().isConnect() && !"1_1_1_1_1_100000_20220905_L".equals(SPUtils.get("key_VER", "1_1_1_1_1_100000_20220905_L")), 10_000);
        settle();
        for (Fragment f : main.get().getSupportFragmentManager().getFragments()) {
            // Tapping the tab's left row is expected to start OtaUpgradeActivity.
            if (f instanceof OtaFragment) f.getView().findViewById(R.id.rl_select_left).performClick();
        }
        // A one-element array lets the lambda hand the intent out.
        Intent[] started = new Intent[1];
        waitFor(() -> {
            // Each round drains every started intent and keeps the one for OtaUpgradeActivity,
            // skipping other screens the main activity launched.
            for (Intent i; (i = shadowOf(main.get()).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && OtaUpgradeActivity.class.getName().equals(i.getComponent().getClassName())) {
                    started[0] = i;
                }
            }
            return started[0] != null;
        }, 20_000);
        ota = Robolectric.buildActivity(OtaUpgradeActivity.class, started[0]).setup().get();
    }

    @After
    public void tearDown() {
        // The server stops first, then both manager singletons drop their links, then the main
        // screen is destroyed.
        server.stop();
        BtOtaManager.getInstance().disconnect();
        BtSppManager.getInstance().disconnect();
        main.pause().stop().destroy();
    }

    @Test
    public void newerFirmwareIsDownloadedAndUpdatesTheEarbuds() throws IOException {
        byte[] right = downloadAndUpgrade();
        TextView status = ota.findViewById(R.id.tv_upgrade_status_title);
        // The status title must reach the success text within 2 minutes of real time.
        waitFor(() -> "版本更新成功".equals(status.getText().toString()), 120_000);
        assertEquals(100, ((ProgressBar) ota.findViewById(R.id.sb_upgrade_status)).getProgress());
        // AB1568 earbuds take the right file as the image of both, and rebooted into it
        for (int role = 0; role < 2; role++) {
            // Each earbud's flash is cut to the right file's length, and both roles must hold the
            // right file.
            assertArrayEquals(right, Arrays.copyOf(Fota1568Race.flash(earbuds, role), right.length));
            assertEquals(0x0101, Fota1568Race.state(earbuds, role));
        }
    }

    @Test
    public void lowBatteryStopsTheUpdate() throws IOException {
        // Five below the manager's threshold makes the upgrade stop on battery.
        earbuds.batteryLevel = BtOtaManager.mBatteryLevelThrd - 5;
        downloadAndUpgrade();
        TextView status = ota.findViewById(R.id.tv_upgrade_status_title);
        waitFor(() -> "电量过低，取消更新".equals(status.getText().toString()), 30_000);
        // The upgrade button is enabled again after the stop.
        assertTrue(ota.findViewById(R.id.bt_ota_upgrade).isEnabled());
        // nothing was written to the earbuds
        assertEquals(0xFFFF, Fota1568Race.state(earbuds, 0));
        assertEquals(0xFFFF, Fota1568Race.state(earbuds, 1));
    }

    @Test
    public void noNewerFirmwareAndServerDownAreShown() throws IOException {
        // Files versioned 100100 are not taken as newer, so the check only shows a toast.
        firmware("1_1_1_1_1_100100_20240105_L_FotaPackage.bin", 1);
        firmware("1_1_1_1_1_100100_20240105_R_FotaPackage.bin", 2);
        ota.findViewById(R.id.tv_ota_check_online).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 10_000);
        assertEquals("暂无版本更新！", ShadowToast.getTextOfLatestToast());

        server.stop();
        // Clearing the toast makes the wait below see the new one, not the earlier message.
        ShadowToast.reset();
        ota.findViewById(R.id.tv_ota_check_online).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 10_000);
        // With the server stopped the check fails and shows the network error toast.
        assertEquals("网络错误，请重试", ShadowToast.getTextOfLatestToast());
    }

    /** Checks online, downloads both files in the update dialog, takes them and taps upgrade; returns the right file. */
    private byte[] downloadAndUpgrade() throws IOException {
        firmware("1_1_1_1_1_100200_20241201_L_FotaPackage.bin", 1);
        // Version 100200 is expected to count as newer, so the check offers the update dialog.
        byte[] right = firmware("1_1_1_1_1_100200_20241201_R_FotaPackage.bin", 2);
        ota.findViewById(R.id.tv_ota_check_online).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof UpdateAppDialog, 10_000);
        UpdateAppDialog dialog = (UpdateAppDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.tv_update_app).performClick();
        View install = dialog.findViewById(R.id.tv_install_apk);
        // The install button appears once the download completes.
        waitFor(() -> install.getVisibility() == View.VISIBLE, 10_000);
        install.performClick();
        View upgrade = ota.findViewById(R.id.bt_ota_upgrade);
        // Taking the files enables upgrade.
        assertTrue(upgrade.isEnabled());
        upgrade.performClick();
        return right;
    }

    private byte[] firmware(String name, long seed) throws IOException {
        // 3 × 4096 + 700 = 12988 bytes: three full 4096-byte chunks and a 700-byte tail.
        byte[] image = new byte[3 * 4096 + 700];
        // Fixed seeds give the same bytes each run; seed 1 for left and 2 for right keeps the
        // files distinct.
        new Random(seed).nextBytes(image);
        Files.write(new File(folder, name).toPath(), image);
        return image;
    }

    private static void waitFor(BooleanSupplier done, long limitMs) {
        // The limit is real time; each round advances the looper clock 50 ms, runs what is due,
        // then sleeps 20 ms.
        long end = System.currentTimeMillis() + limitMs;
        while (!done.getAsBoolean()) {
            // Fails the test with "timed out" once the limit passes.
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void settle() {
        // About 200 ms of idles and sleeps, letting pending replies settle after the connect.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
