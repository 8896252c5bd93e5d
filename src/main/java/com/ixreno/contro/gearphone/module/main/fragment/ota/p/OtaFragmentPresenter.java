/*
 * Presenter for the OTA connection screen that forwards connect, disconnect and upgrade commands
 * to the BtOtaManager singleton. It registers itself as a connection listener when it is
 * constructed and passes each status change to the attached view. disConnect removes that listener
 * before disconnecting, so after a disconnect this presenter stops receiving status changes.
 */
package com.ixreno.contro.gearphone.module.main.fragment.ota.p;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.ixreno.contro.blelibrary.tool.LogUtil;
import com.ixreno.contro.gearphone.base.mvp.BasePresenter;
import com.ixreno.contro.gearphone.base.mvp.IBaseView;
import com.ixreno.contro.gearphone.manager.BtOtaManager;

import java.util.List;

public class OtaFragmentPresenter extends BasePresenter<OtaFragmentPresenter.IView> implements BtOtaManager.SppOtaConnectListener {

    private String TAG = OtaFragmentPresenter.class.getSimpleName();

    public OtaFragmentPresenter() {
        BtOtaManager.getInstance().addOtaConnectListener(this);
    }

    /**
     * Returns the class name of the top activity of the first task from getRunningTasks(1); an
     * empty task list makes get(0) throw.
     */
    public String getCurrentActivityName(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = am.getRunningTasks(1);
        ComponentName componentInfo = runningTaskInfos.get(0).topActivity;
        return componentInfo.getClassName();
    }


    public interface IView extends IBaseView {

        void connectStatus(int status);

        void dataReceived(LorvevelBaseMsg baseMsg);
    }


    @Override
    public void onOtaConnectChanged(int newStatus) {
        LogUtil.d("this is +onStatusChanged++" + newStatus);
        // Status changes can arrive while no view is attached, and they are dropped then.
        if (mView != null) {
            mView.connectStatus(newStatus);
        }
    }

    public void connect(String btName, String address) {
        BtOtaManager.getInstance().connectOTASpp(btName, address);
    }

    public void disConnect() {
        BtOtaManager.getInstance().removeOtaConnectListener(this);
        BtOtaManager.getInstance().disconnect();
    }

    /**
     * OTA 升级
     */
    public void startOta(String leftPath, String rightPath) {
        // initOta is called before startOTA on each upgrade, and the file paths are passed left
        // first.
        BtOtaManager.getInstance().initOta();
        BtOtaManager.getInstance().startOTA(leftPath, rightPath);
    }

    /**
     * OTA 升级 停止
     */
    public void stopOta() {
        BtOtaManager.getInstance().stopOTA();
    }
}
