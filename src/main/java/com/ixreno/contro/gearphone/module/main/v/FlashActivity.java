/*
 * Splash screen that shows the app's version name, then after 1500 ms opens MainActivity and
 * finishes itself so that back does not return here.
 */
package com.ixreno.contro.gearphone.module.main.v;

import android.content.Intent;
import android.os.Handler;
import android.widget.TextView;

import com.ixreno.contro.gearphone.R;
import com.ixreno.contro.gearphone.base.BaseUiActivity;
import com.ixreno.contro.gearphone.utils.DataUtils;

public class FlashActivity extends BaseUiActivity {

    /**
     * Created on the main thread, so the delayed launch runs on that thread.
     */
    private final Handler mHandler = new Handler();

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
        TextView tv_flash_version = findViewById(R.id.tv_flash_version);
        tv_flash_version.setText(getString(R.string.app_version, DataUtils.getVersionName()));

        mHandler.postDelayed(() -> {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        }, 1500);
    }

    @Override
    protected void onDestroy() {
        // Drops the pending launch, so leaving before 1500 ms does not start MainActivity from a
        // destroyed screen.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
