/*
 * Drives the app's start-up with the earbud shadow installed. Each test opens the splash screen
 * and moves the main looper ahead until the splash starts the main screen. It then builds that
 * screen from the very intent the splash sent. The tab test reads each tab's title from its custom
 * view. The manual test binds every row of the manual list against the string arrays. The
 * Bluetooth test disables the shadow adapter before start-up, so the main screen raises its
 * dialog.
 */
package com.ixreno.contro.gearphone.module.main.v;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.ixreno.contro.gearphone.BuildConfig;
import com.ixreno.contro.gearphone.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import standin.Earbuds;
import standin.ShadowEarbudDevice;

/** The start: splash, main screen with its three tabs, the manual tab, and the Bluetooth-off dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowEarbudDevice.class)
public class MainScreenTest {
    /**
     * Set by openFromSplash so that tearDown can close whichever screen a test reached; it stays
     * null if a splash assertion fails first.
     */
    private ActivityController<MainActivity> main;

    @After
    public void tearDown() {
        // the device tab stays registered with the app-wide SPP manager until its screen is destroyed
        if (main != null) main.pause().stop().destroy();
    }

    private MainActivity openFromSplash() {
        FlashActivity flash = Robolectric.buildActivity(FlashActivity.class).setup().get();
        assertEquals(flash.getString(R.string.app_version, BuildConfig.VERSION_NAME),
                ((TextView) flash.findViewById(R.id.tv_flash_version)).getText().toString());
        // Moves the looper clock 1.5 s ahead so the splash's delayed hand-off runs; without it
        // getNextStartedActivity returns null and the next line throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Intent next = shadowOf(flash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(flash.isFinishing());
        // Building the main screen from the splash's own intent keeps whatever extras the splash
        // put in it.
        main = Robolectric.buildActivity(MainActivity.class, next).setup();
        return main.get();
    }

    @Test
    public void splashOpensMainScreenWithThreeTitledTabs() {
        ShadowEarbudDevice.pair(Earbuds.reset());
        MainActivity main = openFromSplash();
        TabLayout tabs = main.findViewById(R.id.tabs);
        int[] titles = {R.string.main_dev_title, R.string.main_ota_title, R.string.main_manual_title};
        // The titles array fixes both the count of three and the order: device, OTA, then manual.
        assertEquals(titles.length, tabs.getTabCount());
        for (int i = 0; i < titles.length; i++) {
            TextView title = tabs.getTabAt(i).getCustomView().findViewById(R.id.tv_title);
            assertEquals(main.getString(titles[i]), title.getText().toString());
        }
    }

    @Test
    public void manualTabListsEveryNumberedInstruction() {
        ShadowEarbudDevice.pair(Earbuds.reset());
        MainActivity main = openFromSplash();
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(2).select();
        // Runs the pending work of the tab switch so the manual page is attached before its list
        // is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = main.findViewById(R.id.rv_manual_list);
        String[] num = main.getResources().getStringArray(R.array.manual_num);
        // nothing reported yet: the default version "02" takes the _02 instructions
        String[] title = main.getResources().getStringArray(R.array.manual_title_02);
        String[] text = main.getResources().getStringArray(R.array.manual_context_02);
        assertEquals(text.length, list.getAdapter().getItemCount());
        for (int i = 0; i < text.length; i++) {
            // Each position is bound into a fresh holder of view type 0, so every row is checked,
            // including any the list has not laid out.
            RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
            list.getAdapter().bindViewHolder(row, i);
            assertEquals(num[i], ((TextView) row.itemView.findViewById(R.id.tv_manual_num)).getText().toString());
            assertEquals(title[i], ((TextView) row.itemView.findViewById(R.id.tv_manual_title)).getText().toString());
            assertEquals(text[i], ((TextView) row.itemView.findViewById(R.id.tv_manual_context)).getText().toString());
        }
    }

    @Test
    public void bluetoothOffDialogOpensBluetoothSettings() {
        // No earbuds are paired in this test; only the disabled adapter decides what the main
        // screen shows.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        MainActivity main = openFromSplash();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The dialog's positive button must start the system Bluetooth settings screen, checked
        // through the next started activity.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, settings.getAction());
    }
}
