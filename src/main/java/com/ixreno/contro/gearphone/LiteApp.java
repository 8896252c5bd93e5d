/*
 * Application entry point that sets up crash reporting, tracing and the device SDK, stores the
 * Bluetooth context, and then starts the BLE service in the foreground.
 */
package com.ixreno.contro.gearphone;

import android.content.Intent;

import com.lorvevel.sdk.LorvevelSDK;
import com.ixreno.contro.blelibrary.BluetoothContext;
import com.ixreno.contro.blelibrary.tool.AppTrace;
import com.ixreno.contro.gearphone.base.BaseApplication;
import com.ixreno.contro.gearphone.module.main.service.BleLiteService;
import com.tencent.bugly.Bugly;

public class LiteApp extends BaseApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        Bugly.init(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
        AppTrace.init(this);
        LorvevelSDK.getInst().init(this);
        // The application context is stored here, before the service start request is made below.
        BluetoothContext.set(this);
        Intent mIntent = new Intent(this, BleLiteService.class);
        // Android requires a service started this way to call startForeground promptly, or the
        // system stops the app.
        startForegroundService(mIntent);
    }
}
