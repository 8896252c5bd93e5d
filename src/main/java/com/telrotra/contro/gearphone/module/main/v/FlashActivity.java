/*
 * Splash screen that shows the app version and, after 1500 ms, opens MainActivity and finishes
 * itself. The delayed launch is cancelled in onStop so that a hidden splash does not start the
 * main screen. onRestart clears any pending post and schedules a fresh full delay.
 */
package com.telrotra.contro.gearphone.module.main.v;

import android.content.Intent;
import android.os.Handler;
import android.widget.TextView;

import com.telrotra.contro.gearphone.R;
import com.telrotra.contro.gearphone.base.BaseUiActivity;
import com.telrotra.contro.gearphone.utils.DataUtils;

public class FlashActivity extends BaseUiActivity {

    /**
     * The no-argument Handler uses the looper of the thread that creates the activity, so
     * mOpenMain runs on the UI thread.
     */
    private final Handler mHandler = new Handler();

    private final Runnable mOpenMain = () -> {
        Intent intent = new Intent(FlashActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_flash;
    }

    @Override
    protected boolean showToolbar() {
        return false;
    }

    @Override
    protected boolean isLightStatusBar() {
        return false;
    }

    @Override
    protected void initContentView() {
        super.initContentView();
        immerse();
        TextView appV = findViewById(R.id.tv_flash_version);
        appV.setText(getString(R.string.app_version,DataUtils.getVersionName()));

        mHandler.postDelayed(mOpenMain, 1500);

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Removing first ensures only one launch is ever pending.
        mHandler.removeCallbacks(mOpenMain);
        mHandler.postDelayed(mOpenMain, 1500);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mHandler.removeCallbacks(mOpenMain);
    }




}
