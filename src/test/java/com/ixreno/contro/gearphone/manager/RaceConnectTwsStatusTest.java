/*
 * Connects to paired shadowed earbuds through BtOtaManager.connectOTASpp and checks the content of
 * the first successful TWS_STATUS read: Boolean.TRUE for an AB1568 pair, Boolean.FALSE when the
 * earbuds have no partner. The shared helper registers a global device listener from the connect
 * callback, pumps the main looper until a status arrives or about 10 s pass, and removes both
 * listeners before it returns.
 */
package com.ixreno.contro.gearphone.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lorvevel.sdk.LorvevelConnector;
import com.lorvevel.sdk.LorvevelSDK;
import com.lorvevel.sdk.api.control.LorvevelBaseControl;
import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import standin.Earbuds;
import standin.ShadowEarbudDevice;

/** The RACE connect the update tab starts ends in the TWS status, which carries the partner the earbuds report. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowEarbudDevice.class)
public class RaceConnectTwsStatusTest {

    /**
     * BtOtaManager is a shared singleton, so the link is dropped after each test to keep it out of
     * the next one.
     */
    @After
    public void tearDown() {
        BtOtaManager.getInstance().disconnect();
    }

    @Test
    public void ab1568PairReportsItsPartner() throws Exception {
        Earbuds.reset().chip = "AB1568";
        assertEquals(Boolean.TRUE, connectAndAwaitTwsStatus());
    }

    @Test
    public void earbudWithoutPartnerReportsNone() throws Exception {
        Earbuds buds = Earbuds.reset();
        buds.chip = "AB1568";
        // The earbuds still answer, but the content is FALSE rather than there being no status at
        // all.
        buds.partner = false;
        assertEquals(Boolean.FALSE, connectAndAwaitTwsStatus());
    }

    /** Connects as the update tab does and returns the content of the first TWS status read, or null. */
    private Object connectAndAwaitTwsStatus() throws InterruptedException {
        Earbuds buds = Earbuds.current();
        ShadowEarbudDevice.pair(buds);
        AtomicReference<Object> partner = new AtomicReference<>();
        LorvevelDeviceListener tws = new LorvevelDeviceListener() {
            @Override
            public void onRead(LorvevelStatusCode code, LorvevelBaseMsg msg) {
                // Failed reads and other message ids are ignored, so only a good TWS status ends
                // the wait.
                if (code == LorvevelStatusCode.STATUS_SUCCESS && msg.getMsgID() == LorvevelMessageID.TWS_STATUS) {
                    // compareAndSet keeps the first status, so later reads cannot replace the
                    // value the test returns.
                    partner.compareAndSet(null, msg.getMsgContent());
                }
            }

            @Override
            public void onChanged(LorvevelStatusCode code, LorvevelBaseMsg msg) {
            }
        };
        // CONNECTED is reported before the connector asks for the TWS status, so the listener is in place in time.
        BtOtaManager.SppOtaConnectListener connected = status -> {
            if (status == LorvevelConnector.CONNECTED) {
                ((LorvevelBaseControl) LorvevelSDK.getInst().getLorvevelDeviceControl()).registerGlobalListener(tws);
            }
        };
        BtOtaManager.getInstance().addOtaConnectListener(connected);
        try {
            BtOtaManager.getInstance().connectOTASpp(buds.name, buds.address);
            // At most 200 rounds of 50 ms looper time and a 50 ms real sleep: 200 × 50 ms gives
            // about 10 s of real waiting.
            for (int i = 0; i < 200 && partner.get() == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(50);
            }
        } finally {
            // Runs even when the connect or the wait throws, so neither listener stays on the
            // shared instances for later tests.
            BtOtaManager.getInstance().removeOtaConnectListener(connected);
            // Without this check a null control would throw NullPointerException inside finally
            // and hide the original failure.
            if (LorvevelSDK.getInst().getLorvevelDeviceControl() != null) {
                ((LorvevelBaseControl) LorvevelSDK.getInst().getLorvevelDeviceControl()).unregisterGlobalListener(tws);
            }
        }
        assertNotNull("no TWS status within 10 s", partner.get());
        return partner.get();
    }
}
