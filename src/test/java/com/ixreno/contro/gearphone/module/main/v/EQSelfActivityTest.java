package com.ixreno.contro.gearphone.module.main.v;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixreno.contro.gearphone.R;
import com.ixreno.contro.gearphone.manager.BtSppManager;
import com.lorvevel.libpeq.model.PeqBandInfo;
import com.lorvevel.libpeq.model.PeqUiDataStru;
import com.lorvevel.libutils.Converter;
import com.lorvevel.sdk.LorvevelSDK;
import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.message.LorvevelEQSettings;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.Earbuds;
import standin.ShadowEarbudDevice;

/**
 * The custom EQ job: from the sound-effect screen over the RACE link to the stand-in earbuds, two band sliders are
 * moved and set; the reopened screen reads the gains back from the earbuds, and the SDK their master gain; reset
 * writes every band back to 0 dB.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowEarbudDevice.class)
public class EQSelfActivityTest {
    /** NV key of the first custom EQ's UI data (category 101, slot 0). */
    private static final int UI_DATA_KEY = 0xEF00;
    /** NV key of its UI ext data, whose last four bytes hold the master gain in hundredths of a dB. */
    private static final int UI_EXT_DATA_KEY = 0xEF10;
    private Earbuds earbuds;
    private SoundEffectActivity soundEffect;
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() {
        earbuds = Earbuds.reset();
        ShadowEarbudDevice.pair(earbuds);
        // the AT link the device tab opens; the EQ row then opens the RACE link itself
        BtSppManager.getInstance().startServer();
        BtSppManager.getInstance().connect(earbuds.address);
        assertTrue("AT link up", waitFor(() -> BtSppManager.getInstance().isConnect(), 10_000));
        ActivityController<SoundEffectActivity> c = Robolectric.buildActivity(SoundEffectActivity.class).setup();
        opened.add(c);
        soundEffect = c.get();
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : opened) {
            c.pause().stop().destroy();
        }
        BtSppManager.getInstance().disconnect();
    }

    @Test
    public void setGainsReadBackAndResetToZero() {
        EQSelfActivity eq = openEq();
        // saving on earbuds needs the partner, which the RACE link finds after it is up
        assertTrue("partner found", waitFor(() -> LorvevelSDK.getInst().isPartnerExisting(), 10_000));
        drag(band(eq, 0), true);   // top: +12 dB
        drag(band(eq, 3), false);  // bottom: -12 dB
        eq.findViewById(R.id.tv_eq_set_ok).performClick();
        assertTrue("set on both earbuds", waitFor(() -> gains(earbuds.partnerNv.get(UI_DATA_KEY)) != null, 30_000));
        close(eq);

        EQSelfActivity reopened = openEq();
        String[] expected = {"12", "0", "0", "-12", "0", "0", "0", "0"};
        assertTrue("gains read back", waitFor(() -> shown(reopened).equals(String.join(",", expected)), 20_000));
        // a master gain with hundredths that the earbuds hold is read as it is, not cut to whole dB
        byte[] ext = earbuds.agentNv.get(UI_EXT_DATA_KEY);
        System.arraycopy(Converter.intToByteArray(-450), 0, ext, ext.length - 4, 4);
        assertEquals(-4.5f, readMasterGain(), 0.001f);

        reopened.findViewById(R.id.tv_eq_reset).performClick();
        float[] zeros = new float[8];
        assertTrue("reset on both earbuds", waitFor(() -> java.util.Arrays.equals(zeros, gains(earbuds.agentNv.get(UI_DATA_KEY)))
                && java.util.Arrays.equals(zeros, gains(earbuds.partnerNv.get(UI_DATA_KEY))), 30_000));
        close(reopened);
        EQSelfActivity afterReset = openEq();
        waitFor(() -> false, 3_000);
        assertEquals("0,0,0,0,0,0,0,0", shown(afterReset));
    }

    /** The master gain of the custom EQ as the SDK reads it from the earbuds. */
    @SuppressWarnings("unchecked")
    private static float readMasterGain() {
        float[] gain = {Float.NaN};
        LorvevelSDK.getInst().getLorvevelEQControl().getAllEQSettings(new LorvevelDeviceListener() {
            @Override
            public void onRead(LorvevelStatusCode code, LorvevelBaseMsg msg) {
                for (LorvevelEQSettings s : (List<LorvevelEQSettings>) msg.getMsgContent()) {
                    if (s.getCategoryId() == 101) gain[0] = s.getEqPayload().getLeftGain();
                }
            }

            @Override
            public void onChanged(LorvevelStatusCode code, LorvevelBaseMsg msg) {
            }
        });
        assertTrue("EQ read", waitFor(() -> !Float.isNaN(gain[0]), 20_000));
        return gain[0];
    }

    /** Taps the custom-EQ row as the user does and starts the EQ screen it asks for. */
    private EQSelfActivity openEq() {
        soundEffect.findViewById(R.id.rl_select_eq).performClick();
        Intent[] next = new Intent[1];
        assertTrue("EQ screen asked for", waitFor(() -> (next[0] = shadowOf(soundEffect).getNextStartedActivity()) != null, 20_000));
        assertEquals(EQSelfActivity.class.getName(), next[0].getComponent().getClassName());
        ActivityController<EQSelfActivity> c = Robolectric.buildActivity(EQSelfActivity.class, next[0]).setup();
        opened.add(c);
        waitFor(() -> false, 200);
        return c.get();
    }

    private void close(EQSelfActivity eq) {
        eq.finish();
        waitFor(() -> false, 200);
        // past the row's fast-click guard, which reads the wall clock
        waitFor(() -> false, 1100);
    }

    private static View band(EQSelfActivity eq, int i) {
        RecyclerView rv = eq.findViewById(R.id.rv_eq_list);
        View item = rv.getLayoutManager().findViewByPosition(i);
        assertNotNull("band " + i + " shown", item);
        return item.findViewById(R.id.sb_vertical);
    }

    /** Drags the thumb to the top or the bottom end of the bar. */
    private static void drag(View bar, boolean up) {
        float x = bar.getWidth() / 2f;
        float from = bar.getHeight() / 2f;
        float to = up ? -10f : bar.getHeight() + 10f;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, (from + to) / 2, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, to, 0));
    }

    /** The gain labels of the eight bands, comma-separated. */
    private static String shown(EQSelfActivity eq) {
        RecyclerView rv = eq.findViewById(R.id.rv_eq_list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            View item = rv.getLayoutManager().findViewByPosition(i);
            out.add(item == null ? "?" : ((TextView) item.findViewById(R.id.tv_sb_value)).getText().toString());
        }
        return String.join(",", out);
    }

    /** The gains of the enabled bands in an earbud's UI data NV value, or null when it holds none. */
    private static float[] gains(byte[] nv) {
        PeqUiDataStru ui = PeqUiDataStru.fromRaw(nv);
        if (ui == null) return null;
        List<PeqBandInfo> bands = ui.getPeqBandInfoList();
        float[] g = new float[8];
        for (int i = 0; i < 8; i++) g[i] = bands.get(i).getGain();
        return g;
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
