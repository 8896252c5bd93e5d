/*
 * Connects to the device over SPP through the SDK and runs a dual-target firmware update, passing
 * SDK callbacks on to the app's listeners. connectOTASpp registers this object as the connection
 * listener and connects with an SPP transport, and each status change goes to every
 * SppOtaConnectListener. startOTA first runs initOta, then starts the transfer on an IO thread
 * with this object as the FOTA status listener, so status and progress reach every SppOtaListener.
 * After the transfer, startRebootOTA applies the firmware, while stopOTA and disconnect end the
 * transfer and the connection.
 */
package com.ixreno.contro.gearphone.manager;

import android.util.Log;

import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.sdk.LorvevelConnector;
import com.lorvevel.sdk.LorvevelSDK;
import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.message.LorvevelBatteryInfo;
import com.lorvevel.sdk.api.ota.LorvevelFOTAControl;
import com.lorvevel.sdk.api.ota.FotaInfo;
import com.lorvevel.sdk.api.ota.FotaSettings;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;
import com.lorvevel.sdk.api.utils.ChipType;
import com.lorvevel.sdk.api.utils.ConnectionProtocol;
import com.lorvevel.sdk.api.utils.ConnectionUUID;
import com.lorvevel.sdk.api.utils.FotaStatus;
import com.ixreno.contro.blelibrary.tool.LogUtil;
import com.ixreno.contro.gearphone.module.main.fragment.ota.bean.OtaDeviceStrategy;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Singleton that passes Lorvevel SDK connection and FOTA callbacks on to the app's registered
 * listeners.
 */
public class BtOtaManager implements LorvevelFOTAControl.LorvevelFOTAStatusListener, LorvevelConnector.LorvevelConnectionListener {
    public static final String leftPath ="/sdcard/G3P_A17_V204_20220322_L_FotaPackage.bin";
    public static final String rightPath ="/sdcard/G3P_A17_V204_20220322_R_FotaPackage.bin";
    public static final int CONNECT_OK = 0x01;
    public static final int CONNECT_FAIL = 0x02;
    public static final int CONNECT_CUT = 0x03;
    /**
     * Static and shared: startOTA puts it into the transfer settings and startRebootOTA passes it
     * to applyNewFirmware, so changing it affects both steps.
     */
    public static int mBatteryLevelThrd = 20;  //Battery threshold 20%
    FotaInfo mFotaInfo;
    LorvevelConnector lorvevelDeviceConnector;
    LorvevelFOTAControl fotaControl;
    LorvevelLogger gLogger = LorvevelLogger.getInstance();
    private String[] FOTA_MODE_ARRAY;
    public static final UUID LORVEVEL_SPP_UUID = UUID.fromString("00000000-0000-0000-0099-AABBCCDDEEFF");
    /**
     * The callbacks iterate this plain list directly, so a listener must not add or remove
     * listeners during its own callback, or a ConcurrentModificationException is thrown.
     */
    List<SppOtaListener> mOtaListenerList = new ArrayList<>();
    List<SppOtaConnectListener> mOtaConnectListenerList = new ArrayList<>();
    /**
     * Captured only while still null, so the repeated initOta calls made by each startOTA keep the
     * original handler rather than chaining one logging wrapper onto the next.
     */
    Thread.UncaughtExceptionHandler mPreviousHandler;

    /**
     * The holder class creates the instance on the first getInstance call, and the JVM's class
     * initialisation makes that creation happen once.
     */
    private static class BtOtaManagerInstance {
        private static final BtOtaManager mInstance = new BtOtaManager();
    }

    public static BtOtaManager getInstance() {
        return BtOtaManagerInstance.mInstance;
    }

    /**
     * Fetches the connector again on each call, because disconnect nulls the field. It builds a
     * device using OtaDeviceStrategy with the given name and address and connects only when the
     * linker does not already report that address connected.
     */
    public void connectOTASpp(String btName, String address) {
        lorvevelDeviceConnector = LorvevelSDK.getInst().getLorvevelDeviceConnector();
        // Registered before connecting so the first status change after connect reaches
        // onStatusChanged.
        lorvevelDeviceConnector.registerConnectionListener(this);
        ///setup agent target device
        LorvevelDevice lorvevelDevice = new LorvevelDevice();
        lorvevelDevice.setApiStrategy(new OtaDeviceStrategy());
        lorvevelDevice.setTargetAddr(address);
        lorvevelDevice.setDeviceName(btName);
        lorvevelDevice.setPreferredProtocol(ConnectionProtocol.PROTOCOL_SPP); // use spp to transport data.
        ConnectionUUID connectionUUID = new ConnectionUUID(UUID.fromString(LORVEVEL_SPP_UUID.toString()));
        if (!lorvevelDeviceConnector.getLorvevelLinker().isConnected(address)) {
            lorvevelDeviceConnector.connect(lorvevelDevice, connectionUUID);
        }
    }

    @Override
    public void onStatusChanged(final int status) {
        LogUtil.d("this is connect status++++" + status);
        // The SDK status value is passed through unchanged to every connect listener, in
        // registration order.
        for (SppOtaConnectListener mL : mOtaConnectListenerList) {
            mL.onOtaConnectChanged(status);
        }
    }

    @Override
    public void onDataReceived(LorvevelBaseMsg lorvevelBaseMsg) {
    }

    /**
     * Unregisters this object first, then disconnects and destroys the connector. Nulling the
     * field makes a second call do nothing and makes connectOTASpp fetch the connector anew.
     */
    public void disconnect() {
        if (lorvevelDeviceConnector != null) {
            lorvevelDeviceConnector.unregisterConnectionListener(this);
            lorvevelDeviceConnector.disconnect();
            lorvevelDeviceConnector.destroy();
            lorvevelDeviceConnector = null;
        }
    }

    /**
     * Refreshes the FOTA control and dual-target info, picks the mode names by chip type, and
     * installs a process-wide crash logger. startOTA calls this before every transfer.
     */
    public void initOta() {
        fotaControl = LorvevelSDK.getInst().getLorvevelFotaControl();
        mFotaInfo = fotaControl.requestDFUInfo(FotaSettings.FotaTargetEnum.Dual);
        // The AB1568 chip gets three mode names, adding Adaptive, and every other chip gets two.
        if(LorvevelSDK.getInst().getChipType() == ChipType.AB1568) {
            FOTA_MODE_ARRAY = new String[]{"Active", "Background", "Adaptive"};
        } else {
            FOTA_MODE_ARRAY = new String[]{"Active", "Background"};
        }
        // This replaces the process-wide default handler, so every uncaught exception on any
        // thread ends up in this logger, then in the handler that was set before the first call.
        if (mPreviousHandler == null) mPreviousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                try {
                    StringWriter stringWriter = new StringWriter();
                    PrintWriter writer =  new PrintWriter(stringWriter);
                    throwable.printStackTrace(writer);
                    // Any failure while logging is swallowed so the previous handler still runs
                    // below.
                    gLogger.e("hede",stringWriter.toString());
                }catch (Exception e){
                }
                if (mPreviousHandler != null) {
                    mPreviousHandler.uncaughtException(thread, throwable);
                }
            }
        });
    }
    /**
     * The result only reaches BatteryInfoListener, which logs it, and nothing is returned to the
     * caller.
     */
    public void getBatteryInfo(){
        LorvevelSDK.getInst().getLorvevelDeviceControl().getBatteryInfo(new BatteryInfoListener());
    }
    public void startOTA(String leftFileName,String rightFileName){
        initOta();
        // subscribeOn(io) keeps the settings and the start call off the calling thread, and
        // observeOn sends the boolean result to the main thread. One value is emitted per call.
        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> observableEmitter) throws Exception {
                LorvevelFOTAControl fotaControl = LorvevelSDK.getInst().getLorvevelFotaControl();
                FotaSettings fotaSettings = new FotaSettings(FotaSettings.FotaTypeEnum.Typical, FotaSettings.FotaTargetEnum.Dual,leftFileName,rightFileName);
                fotaSettings.setBackgroundFOTA(true);
                fotaSettings.setBatteryLevelThrd(mBatteryLevelThrd);
                // Passing this object as the listener is what routes status and progress to
                // onFotaStatusChanged and onFotaProgressChanged.
                boolean isOk = fotaControl.startDataTransfer(fotaSettings, BtOtaManager.this);
                observableEmitter.onNext(isOk);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Boolean>() {
            @Override
            public void onSubscribe(Disposable disposable) {
            }
            @Override
            public void onNext(Boolean s) {
                // The start result is only logged; callers learn progress through the
                // SppOtaListener callbacks.
                android.util.Log.d("RXJava2", "welcome: "+s);
                android.util.Log.d("RxJava2", "This msg from work thread :"
                        + Thread.currentThread().getName());
            }
            @Override
            public void onError(Throwable throwable) {
                android.util.Log.d("hede",throwable.getClass()+"+++++");
            }

            @Override
            public void onComplete() {

            }
        });
    }
    /**
     * Asks the SDK's connector directly, so it works after disconnect has nulled the field or
     * before connectOTASpp was ever called.
     */
    public boolean isConnectOTA(String addr){
       return  LorvevelSDK.getInst().getLorvevelDeviceConnector().getLorvevelLinker().isConnected(addr);
    }

    public void stopOTA() {
        LorvevelSDK.getInst().getLorvevelFotaControl().stopDataTransfer();
    }

    public void startRebootOTA(){
        LorvevelSDK.getInst().getLorvevelFotaControl().applyNewFirmware(mBatteryLevelThrd);
    }

    /**
     * Logs the master and slave battery levels from a successful read. Other status codes produce
     * no log at all.
     */
    class BatteryInfoListener implements  LorvevelDeviceListener{

        @Override
        public void onRead(final LorvevelStatusCode code, final LorvevelBaseMsg msg) {
            if (code == LorvevelStatusCode.STATUS_SUCCESS) {
                if (msg != null) {
                    // On success the message content is cast to LorvevelBatteryInfo.
                    LorvevelBatteryInfo batteryInfo = (LorvevelBatteryInfo) msg.getMsgContent();
                    gLogger.d("hede",batteryInfo.getMasterLevel()+"++++");
                    gLogger.d("hede",batteryInfo.getSlaveLevel()+"+++++");
                }
                // Logged on success even when msg is null and no levels were printed.
                gLogger.d("hede", "GetBatteryInfo: " + code.getDescription());
            }
        }

        @Override
        public void onChanged(LorvevelStatusCode lorvevelStatusCode, LorvevelBaseMsg lorvevelBaseMsg) {

        }
    }

    @Override
    public void onFotaStatusChanged(final FotaStatus newStatus) {
        // Listeners are told before the status is logged. The switch below only reaches its
        // default branch.
        for (SppOtaListener mL : mOtaListenerList) {
            mL.onFotaStatusChanged(newStatus);
        }

        Log.v("hede", "this is onFotaStatusChanged +++" + newStatus.getName());
        switch (newStatus) {
            default:
                break;
        }


    }

    /*
        Call back function when APK applies FOTA data to Soc and finishes, the real-time
        progress will be notified through this
    */
    @Override
    public void onFotaProgressChanged(final int level) {
        Log.v("hede", "this is onFotaProgressChanged +++" + level);
        // The progress level goes to each listener unchanged.
        for (SppOtaListener mL : mOtaListenerList) {
            mL.onFotaProgressChanged(level);
        }

    }

    /**
     * Removes only the first matching entry, so a listener added twice still gets one copy of each
     * callback.
     */
    public void removeOtaListener(SppOtaListener ml) {
        mOtaListenerList.remove(ml);
    }

    /**
     * No duplicate check, so adding the same listener twice delivers each callback to it twice.
     */
    public void addOtaListener(SppOtaListener ml) {
        mOtaListenerList.add(ml);
    }

    public  interface SppOtaListener {
         void onFotaStatusChanged(final FotaStatus newStatus);
         void onFotaProgressChanged(final int level);
    }

    public interface SppOtaConnectListener {
        void onOtaConnectChanged(final int status);
    }
    public void removeOtaConnectListener(SppOtaConnectListener ml) {
        mOtaConnectListenerList.remove(ml);
    }

    public void addOtaConnectListener(SppOtaConnectListener ml) {
        mOtaConnectListenerList.add(ml);
    }
}
