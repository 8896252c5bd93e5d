/*
 * Runs a firmware update for a two-part headset over an SPP link opened through the Lorvevel SDK,
 * and passes the SDK's connection and FOTA callbacks on to this app's listeners. connectOTASpp
 * registers this object with the SDK connector and connects unless the address is already linked.
 * startOTA first runs initOta, then starts a dual-target transfer on an IO thread with this object
 * as the status listener, so later status and progress events reach the OTA listener list.
 * startRebootOTA and stopOTA go straight to the SDK's FOTA control, and the static battery
 * threshold is shared by the transfer and the reboot.
 */
package com.telrotra.contro.gearphone.manager;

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
import com.telrotra.contro.gearphone.module.main.fragment.ota.bean.OtaDeviceStrategy;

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
 * Bridges the Lorvevel SDK's connection and FOTA callbacks to this app's listeners. Every SDK event
 * is forwarded to each registered listener in the order it was added.
 */
public class BtOtaManager implements LorvevelFOTAControl.LorvevelFOTAStatusListener, LorvevelConnector.LorvevelConnectionListener  {
    /**
     * Passed to the connector as the SPP service identifier in connectOTASpp.
     */
    public static final UUID LORVEVEL_SPP_UUID = UUID.fromString("00000000-0000-0000-0099-AABBCCDDEEFF");
    /**
     * Set by initOta: three mode names when the SDK reports chip AB1568, two otherwise.
     */
    private String[] FOTA_MODE_ARRAY ;
    public static final String leftPath = "/sdcard/G3P_A17_V204_20220322_L_FotaPackage.bin";
    public static final String rightPath = "/sdcard/G3P_A17_V204_20220322_R_FotaPackage.bin";
    public static final int CONNECT_OK = 1;
    public static final int CONNECT_FAIL = 2;
    public static final int CONNECT_CUT = 3;
    LorvevelLogger gLogger;
    /**
     * DFU information for both sides, refreshed on every initOta call.
     */
    FotaInfo mFotaInfo;
    /**
     * Set in initOta; the startOTA worker fetches its own local control from the SDK instead of
     * reading this field.
     */
    LorvevelFOTAControl fotaControl;
    LorvevelConnector lorvevelDeviceConnector;
    /**
     * Static and shared by startOTA and startRebootOTA, so changing it affects later calls of
     * both.
     */
    public static int mBatteryLevelThrd=20;
    /**
     * A listener that removes itself inside its own callback would make the for-each loops throw
     * ConcurrentModificationException, so add and remove outside those callbacks.
     */
    List<SppOtaListener> mOtaListenerList = new ArrayList<>();
    List<SppOtaConnectListener> mOtaConnectListenerList = new ArrayList<>();
    /**
     * Captured only once, so later initOta calls keep chaining to the handler that existed before
     * the first wrapper rather than to a wrapper.
     */
    Thread.UncaughtExceptionHandler mPreviousHandler;

    /**
     * Holder class: the JVM creates the instance on the first getInstance call. The constructor is
     * public, so other instances with their own listener lists can still exist.
     */
    private static class BtOtaManagerInstance {
        private static final BtOtaManager mInstance = new BtOtaManager();
    }

    public static BtOtaManager getInstance() {
        return BtOtaManagerInstance.mInstance;
    }

    public BtOtaManager() {
        gLogger= LorvevelLogger.getInstance();
    }

    //Spp连接升级通道
    public void connectOTASpp(String btName,String address){
        // Each call fetches the connector and registers this object again; only the connect step
        // is skipped when the linker already reports the address as connected.
        lorvevelDeviceConnector = LorvevelSDK.getInst().getLorvevelDeviceConnector();
        lorvevelDeviceConnector.registerConnectionListener(this);

        //init a device
        LorvevelDevice lorvevelDevice = new LorvevelDevice();
        lorvevelDevice.setApiStrategy(new OtaDeviceStrategy());
        lorvevelDevice.setTargetAddr(address);
        lorvevelDevice.setDeviceName(btName);
        lorvevelDevice.setPreferredProtocol(ConnectionProtocol.PROTOCOL_SPP);
        ConnectionUUID connectionUUID;
        // Parses the constant's own string form, which gives a UUID equal to LORVEVEL_SPP_UUID.
        connectionUUID = new ConnectionUUID(UUID.fromString(LORVEVEL_SPP_UUID.toString()));
        if (!lorvevelDeviceConnector.getLorvevelLinker().isConnected(address)) {
            //if this device havent connect, connect it
            lorvevelDeviceConnector.connect(lorvevelDevice, connectionUUID);
        }
    }

    @Override
    public void onStatusChanged(int status) {
        LogUtil.d("this is connect status++++"+status);
        // The SDK's raw status int is passed on unchanged; it is not mapped to the CONNECT_*
        // constants.
        for (SppOtaConnectListener otaConnectListener : mOtaConnectListenerList) {
            otaConnectListener.onOtaConnectChanged(status);
        }
    }
    //断开连接
    public void disconnect(){
        // Clearing the field makes a second call do nothing; isConnectOTA still works afterwards
        // because it asks the SDK for the connector again.
        if (lorvevelDeviceConnector!=null){
            lorvevelDeviceConnector.unregisterConnectionListener(this);
            lorvevelDeviceConnector.disconnect();
            lorvevelDeviceConnector.destroy();
            lorvevelDeviceConnector=null;
        }
    }
    //接收到数据
    @Override
    public void onDataReceived(LorvevelBaseMsg lorvevelBaseMsg) {
    }
    
    /**
     * Requests DFU info, picks the mode list and wraps the default uncaught-exception handler so
     * crash stack traces go to the SDK logger first.
     */
    public void initOta(){
        fotaControl = LorvevelSDK.getInst().getLorvevelFotaControl();
        //Request DFU information
        mFotaInfo = fotaControl.requestDFUInfo(FotaSettings.FotaTargetEnum.Dual);
        if(LorvevelSDK.getInst().getChipType()== ChipType.AB1568){
            FOTA_MODE_ARRAY = new String[]{"Active","Background","Adaptive"};
        }else{
            FOTA_MODE_ARRAY = new String[]{"Active","Background"};
        }
        if (mPreviousHandler == null) mPreviousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                // The empty catch makes sure a logging failure never stops the call to the earlier
                // handler below.
                try {
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    e.printStackTrace(pw);
                    gLogger.e("hede", sw.toString());
                } catch (Exception ex) {
                }
                // Hands the crash on so the platform's usual crash handling still happens after
                // logging.
                if (mPreviousHandler != null) {
                    mPreviousHandler.uncaughtException(t, e);
                }
            }
        });
    }
    
    //Get battery info
    public void getBatteryInfo() {
        // The reply arrives later in BatteryInfoListener and is only logged.
        LorvevelSDK.getInst().getLorvevelDeviceControl().getBatteryInfo(new BatteryInfoListener());
    }

    class BatteryInfoListener implements LorvevelDeviceListener {
        @Override
        public void onRead(final LorvevelStatusCode code, final LorvevelBaseMsg msg) {
            if(code == LorvevelStatusCode.STATUS_SUCCESS){
                if(msg!= null){
                    // The cast assumes a battery request always carries LorvevelBatteryInfo
                    // content.
                    LorvevelBatteryInfo batteryInfo = (LorvevelBatteryInfo)msg.getMsgContent();
                    gLogger.d("hede",batteryInfo.getMasterLevel()+"++++");
                    gLogger.d("hede",batteryInfo.getSlaveLevel()+"+++++");
                }
                // Logged on success even when msg is null.
                gLogger.d("hede", "GetBatteryInfo: " + code.getDescription());
            }
        }

        @Override
        public void onChanged(LorvevelStatusCode lorvevelStatusCode, LorvevelBaseMsg lorvevelBaseMsg) {}
    }

    //Start transferring the left and right BIN files
    public void startOTA(String leftFileName,String rightFileName) {
        // Runs initOta on every start, so DFU info is requested again and a new handler wrapper is
        // installed.
        initOta();
        // Emits one boolean and never calls onComplete; the Disposable from onSubscribe is not
        // kept, so the work cannot be cancelled from here.
        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> observableEmitter) throws Exception {
                LorvevelFOTAControl fotaControl = LorvevelSDK.getInst().getLorvevelFotaControl();
                // Dual target: the left and right file names feed the same settings object.
                FotaSettings fotaSettings = new FotaSettings(FotaSettings.FotaTypeEnum.Typical, FotaSettings.FotaTargetEnum.Dual, leftFileName, rightFileName);
                fotaSettings.setBackgroundFOTA(true);
                fotaSettings.setBatteryLevelThrd(mBatteryLevelThrd);
                // Passing BtOtaManager.this routes the SDK's status and progress callbacks to
                // onFotaStatusChanged and onFotaProgressChanged.
                boolean isOk = fotaControl.startDataTransfer(fotaSettings, BtOtaManager.this);
                observableEmitter.onNext(isOk);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()
        ).subscribe(new Observer<Boolean>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(Boolean s) {
                // The start result is only logged here on the main thread; no listener is told
                // whether the transfer started.
                Log.d("RXJava2", "welcome: " + s);
                Log.d("RxJava2", "This msg from work thread :" + Thread.currentThread().getName());
            }

            @Override
            public void onError(Throwable e) {
                // If startDataTransfer throws, RxJava routes the exception here and only its class
                // is logged.
                Log.d("hede", e.getClass() + "+++++");
            }

            @Override
            public void onComplete() {

            }
        });
    }


    public boolean isConnectOTA(String addr){
       // Fetches the connector from the SDK anew, so it works even after disconnect has cleared
       // the field.
       return LorvevelSDK.getInst().getLorvevelDeviceConnector().getLorvevelLinker().isConnected(addr);
    }

    public void stopOTA(){
        LorvevelSDK.getInst().getLorvevelFotaControl().stopDataTransfer();
    }

    public void startRebootOTA() {
        // Uses the same battery threshold that startOTA put into the transfer settings.
        LorvevelSDK.getInst().getLorvevelFotaControl().applyNewFirmware(mBatteryLevelThrd);
    }

    //FOTA update status
    @Override
    public void onFotaStatusChanged(final FotaStatus newStatus) {
        // Listeners are notified before the status is logged.
        for (SppOtaListener otaListener : mOtaListenerList) {
            otaListener.onFotaStatusChanged(newStatus);
        }
        Log.v("hede", "this is onFotaStatusChanged +++"+newStatus.getName());
        switch (newStatus) {
            default:
                break;
        }
    }
    //FOTA update progress
    @Override
    public void onFotaProgressChanged(final int progress) {
        Log.v("hede", "this is onFotaProgressChanged +++"+progress);
        // The progress value is forwarded exactly as the SDK reports it.
        for (SppOtaListener otaListener : mOtaListenerList) {
            otaListener.onFotaProgressChanged(progress);
        }
    }

    public interface SppOtaListener{
        void onFotaProgressChanged(final int progress);

        void onFotaStatusChanged(final FotaStatus newStatus);
    }

    public interface SppOtaConnectListener{
        void onOtaConnectChanged(final int status);
    }


    /**
     * Removes one occurrence; a listener added twice gets each event twice until it is removed
     * twice.
     */
    public void removeOtaListener(SppOtaListener sppOtaListener){
        mOtaListenerList.remove(sppOtaListener);
    }

    public void addOtaListener(SppOtaListener sppOtaListener){
        mOtaListenerList.add(sppOtaListener);
    }

    public void removeOtaConnectListener(SppOtaConnectListener sppOtaConnectListener){
        mOtaConnectListenerList.remove(sppOtaConnectListener);
    }

    public void addOtaConnectListener(SppOtaConnectListener sppOtaConnectListener){
        mOtaConnectListenerList.add(sppOtaConnectListener);
    }
}
