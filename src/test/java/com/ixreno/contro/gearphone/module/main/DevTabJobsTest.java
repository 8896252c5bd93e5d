/*
 * Drives MainActivity's device tab (DevFragment) and the screens it opens against paired shadowed
 * earbuds on the AT channel, checking that taps and slider moves reach the earbuds' AT state (CE,
 * CF, CH, CI, CJ, CK, HEAD) and that reported values show in the views. setUp resets and pairs the
 * earbuds; connect() opens the main screen and waits for the handshake to finish; open() builds
 * whichever screen the last tap started. waitFor and settle interleave main looper idles with
 * short real sleeps so asynchronous replies can land. tearDown destroys the activity and cuts the
 * BtSppManager link, which is a singleton shared by all tests.
 */
package com.ixreno.contro.gearphone.module.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.ixreno.contro.gearphone.R;
import com.ixreno.contro.gearphone.manager.BtSppManager;
import com.ixreno.contro.gearphone.module.main.fragment.dev.v.DevFragment;
import com.ixreno.contro.gearphone.module.main.service.BleLiteService;
import com.ixreno.contro.gearphone.module.main.v.DevInfoActivity;
import com.ixreno.contro.gearphone.module.main.v.DevListActivity;
import com.ixreno.contro.gearphone.module.main.v.EarKey02Activity;
import com.ixreno.contro.gearphone.module.main.v.EarKeyActivity;
import com.ixreno.contro.gearphone.module.main.v.HeadMovementsActivity;
import com.ixreno.contro.gearphone.module.main.v.MainActivity;
import com.ixreno.contro.gearphone.module.main.v.SoundEffectActivity;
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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.Earbuds;
import standin.ShadowEarbudDevice;

/** The device tab's jobs from the main screen, with the stand-in earbuds on the AT channel. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowEarbudDevice.class)
public class DevTabJobsTest {
    /**
     * Reset in each setUp; tests change fields such as at.version or at.code before the main
     * screen connects.
     */
    private Earbuds earbuds;
    private BluetoothDevice device;
    /**
     * Stays null in tests that never open the main screen, which tearDown checks for.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        earbuds = Earbuds.reset();
        // Pairing returns the Bluetooth device used for the connection state and for the ACL
        // broadcasts.
        device = ShadowEarbudDevice.pair(earbuds);
    }

    @After
    public void tearDown() throws InterruptedException {
        if (main != null) main.pause().stop().destroy();
        // The SPP manager is a singleton, so its link is cut even in tests where no activity was
        // built.
        BtSppManager.getInstance().disconnect();
        // A short real pause and an idle let callbacks posted by the disconnect run before the
        // next test starts.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pickFromDeviceListConnectsAndShowsNameAndBatteries() {
        ((ShadowBluetoothDevice) Shadow.extract(device)).setConnected(false); // no auto-connect
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // The add button starts the device list for a result, which the test captures and replays
        // by hand.
        dev().findViewById(R.id.im_home_add_dev).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(DevListActivity.class.getName(), pick.intent.getComponent().getClassName());

        Activity list = Robolectric.buildActivity(DevListActivity.class, pick.intent).setup().get();
        RecyclerView rv = list.findViewById(R.id.rv_dev_list);
        // The list gets an explicit 1000 × 1000 measure and layout so its rows exist as child
        // views before one is clicked.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 1000);
        rv.getChildAt(0).performClick();
        // Picking a row finishes the list screen.
        assertTrue(list.isFinishing());
        // The list's result intent is delivered to the main screen by hand, as the framework would
        // do on finish.
        shadowOf(main.get()).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(list).getResultIntent());

        // Name and case battery show up together once the connect and its reads complete; the
        // other fields are then checked without waiting.
        waitFor(() -> earbuds.name.equals(text(R.id.tv_dev_name)) && "60%".equals(text(R.id.tv_base_betty)));
        assertEquals("80%", text(R.id.tv_left_betty));
        assertEquals("75%", text(R.id.tv_right_betty));
        assertEquals("1562AE", text(R.id.tv_ic_name));
    }

    @Test
    public void renameSendsTheNameAndRefusesAnEmptyOne() {
        connect();
        dev().findViewById(R.id.im_change_name).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.et_content)).setText("  ");
        dialog.findViewById(R.id.btn_positive).performClick();
        assertEquals("Earbuds", text(R.id.tv_dev_name));

        dev().findViewById(R.id.im_change_name).performClick();
        dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.et_content)).setText("Studio Buds");
        dialog.findViewById(R.id.btn_positive).performClick();
        // The label changes at once; the earbuds receive the new name asynchronously, hence the
        // wait below.
        assertEquals("Studio Buds", text(R.id.tv_dev_name));
        waitFor(() -> "Studio Buds".equals(earbuds.name));
    }

    @Test
    public void noiseTabAndItsLevelReachTheEarbuds() {
        connect();
        TabLayout tabs = dev().findViewById(R.id.tl_noise_tabs);
        tabs.getTabAt(3).select(); // noise cancelling: CE 0, level AT+CF
        waitFor(() -> "0".equals(earbuds.at.state.get("CE")));
        SeekBar level = dev().findViewById(R.id.sb_noise_value);
        // In the noise cancelling tab the level slider is expected to be enabled.
        assertTrue(level.isEnabled());
        SeekBar.OnSeekBarChangeListener l = shadowOf(level).getOnSeekBarChangeListener();
        // The listener is called directly with a user move to 70 and then the end of the touch, as
        // a drag would produce.
        l.onProgressChanged(level, 70, true);
        l.onStopTrackingTouch(level);
        assertEquals("70%", text(R.id.tv_sb_noise_value));
        waitFor(() -> "70".equals(earbuds.at.state.get("CF")));
    }

    @Test
    public void sleepSwitchReachesTheEarbuds() {
        connect();
        dev().findViewById(R.id.sw_sleepOut).performClick();
        waitFor(() -> "1".equals(earbuds.at.state.get("CK")));
    }

    @Test
    public void presetPickedOnTheSoundEffectScreenReachesTheEarbuds() {
        connect();
        dev().findViewById(R.id.rl_select_effect).performClick();
        Activity effects = open(SoundEffectActivity.class);
        RecyclerView rv = effects.findViewById(R.id.rv_sound_effect);
        // A 2000 px tall layout makes room for at least three preset rows; the third row (index 2)
        // is expected to set CH to 2.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 2000);
        rv.getChildAt(2).performClick();
        waitFor(() -> "2".equals(earbuds.at.state.get("CH")));
    }

    @Test
    public void keyScreenSetsTheVoiceAssistantKey() {
        connect();
        dev().findViewById(R.id.rl_select_left).performClick();
        Activity keys = open(EarKeyActivity.class);
        // Choosing voice assistant on the left key screen is expected to send CI as "1,5,1".
        keys.findViewById(R.id.rl_voice_assistant).performClick();
        waitFor(() -> "1,5,1".equals(earbuds.at.state.get("CI")));
        touchLevelWithoutDrag(keys);
    }

    @Test
    public void twoFunctionKeyScreenSetsTheNextTrackKey() {
        // With this version the right key row opens the two-function key screen instead of
        // EarKeyActivity.
        earbuds.at.version = "02E";
        connect();
        dev().findViewById(R.id.rl_select_right).performClick();
        Activity keys = open(EarKey02Activity.class);
        keys.findViewById(R.id.rl_key_next).performClick();
        waitFor(() -> "5,3,1".equals(earbuds.at.state.get("CI")));
        touchLevelWithoutDrag(keys);
    }

    /** A touch on the key level's slider that moves nothing keeps the level that the earbuds reported (40, 40). */
    private void touchLevelWithoutDrag(Activity keys) {
        SeekBar level = keys.findViewById(R.id.sb_noise_value);
        SeekBar.OnSeekBarChangeListener l = shadowOf(level).getOnSeekBarChangeListener();
        // Start and stop with no onProgressChanged between them, as a tap that does not drag.
        l.onStartTrackingTouch(level);
        l.onStopTrackingTouch(level);
        // The saved pair under key_CJ stays at the reported 40,40.
        assertEquals("40,40", SPUtils.get("key_CJ", ""));
        // After the reply settles, the earbuds' CJ still holds 40,40, so nothing changed it.
        settle();
        assertEquals("40,40", earbuds.at.state.get("CJ"));
    }

    @Test
    public void headMovementsSwitchedOn() {
        connect();
        View row = dev().findViewById(R.id.rl_head_movements);
        // The row only matters once it is visible; connect() waits for that before the test clicks
        // it.
        assertEquals(View.VISIBLE, row.getVisibility());
        row.performClick();
        Activity head = open(HeadMovementsActivity.class);
        head.findViewById(R.id.sw_head_movements).performClick();
        waitFor(() -> "1".equals(earbuds.at.state.get("HEAD")));
    }

    @Test
    public void deviceInfoShowsWhatTheEarbudsReported() {
        connect();
        dev().findViewById(R.id.rl_select_version).performClick();
        Activity info = open(DevInfoActivity.class);
        // Each field shows what the earbuds model reports; the MAC field shows the paired address.
        assertEquals("EB-100", ((TextView) info.findViewById(R.id.tv_product_v)).getText().toString());
        assertEquals("Earbud Works", ((TextView) info.findViewById(R.id.tv_manufacturerl_v)).getText().toString());
        assertEquals("H1.2", ((TextView) info.findViewById(R.id.tv_hd_version_v)).getText().toString());
        assertEquals("C1.0", ((TextView) info.findViewById(R.id.tv_chghd_version_v)).getText().toString());
        assertEquals("C1.4", ((TextView) info.findViewById(R.id.tv_chgsf_version_v)).getText().toString());
        assertEquals(earbuds.address, ((TextView) info.findViewById(R.id.tv_mac_version_v)).getText().toString());
    }

    @Test
    public void aclBroadcastsConnectAndDisconnectSppThroughTheService() {
        // Only the service is created, without any activity, so the ACL broadcasts alone must
        // start and stop the SPP link.
        Robolectric.buildService(BleLiteService.class).create();
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // idleFor advances the looper clock by 1 s, running work the broadcast posts with a delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        waitFor(() -> BtSppManager.getInstance().isConnect());
        assertEquals(earbuds.address, BtSppManager.getInstance().getSPP().getConnectedDeviceAddress());

        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // After one idle the disconnect broadcast has already cut the link.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(BtSppManager.getInstance().isConnect());
    }

    @Test
    public void earbudsWithAnotherHandshakeCodeAreCut() {
        // The earbuds answer the handshake with a code the app does not accept.
        earbuds.at.code = "7e";
        main = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> BtSppManager.getInstance().isConnect());
        // The link is up, but the label still shows the connecting text while the handshake is
        // unresolved.
        assertEquals(main.get().getString(R.string.connect_doing), text(R.id.tv_dev_name));
        // AT+CB again 3 s after the connect, then the cut 5 s later
        waitFor(() -> {
            // waitFor's idle() runs only due tasks, so each round also moves the clock 100 ms; the
            // 3 s retry plus the 5 s cut need about 80 rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return main.get().getString(R.string.connect_cut).equals(text(R.id.tv_dev_name));
        });
        assertFalse(BtSppManager.getInstance().isConnect());
    }

    /** Opens the main screen; the device tab connects to the paired earbuds and shakes hands. */
    private void connect() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Both the name and the visible head movements row must appear, so the handshake has
        // finished before a test acts.
        waitFor(() -> earbuds.name.equals(text(R.id.tv_dev_name))
                && dev().findViewById(R.id.rl_head_movements).getVisibility() == View.VISIBLE);
        // Extra idles let the tail of the handshake replies land, so later assertions see a quiet
        // state.
        settle();
    }

    /** Builds the activity the app started last. */
    private Activity open(Class<? extends Activity> type) {
        // Takes the next started intent, checks that it targets the expected screen and builds
        // that screen from it.
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(type, started).setup().get();
    }

    private View dev() {
        // Searches the attached fragments for the device tab and throws AssertionError if it is
        // not attached.
        for (Fragment f : main.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof DevFragment) return f.getView();
        }
        throw new AssertionError("no device tab");
    }

    private String text(int id) {
        return ((TextView) dev().findViewById(id)).getText().toString();
    }

    private static void waitFor(BooleanSupplier done) {
        // Up to 1000 rounds of idle plus a 10 ms sleep, about 10 s of real time; idle() does not
        // advance the clock, so delayed posts stay pending.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    /** Lets the rest of a reply arrive and be handled. */
    private static void settle() {
        // Runs 20 rounds of idle and a 10 ms sleep, about 200 ms, with no condition to end early.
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
