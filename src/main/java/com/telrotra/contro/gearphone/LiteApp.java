/*
 * Application subclass that, after the base setup, initializes an imported SDK's singleton with
 * this application.
 */
package com.telrotra.contro.gearphone;

import com.lorvevel.sdk.LorvevelSDK;
import com.telrotra.contro.gearphone.base.BaseApplication;

public class LiteApp extends BaseApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        LorvevelSDK.getInst().init(this);
    }
}
