/*
 * Presenter for the firmware upgrade screen, linking the view to BtOtaManager for local upgrades,
 * BtSppManager for serial queries and Net for the online version check. It registers for SPP data
 * in its constructor, so the replies to getSnInfo's three AT commands reach onDateReceive and are
 * stored in SPUtils. saveRebootValues later copies those stored values into a RecoverBean. OTA
 * callbacks reach the view only between startOTA and stopOTA.
 */
package com.ixreno.contro.gearphone.module.main.fragment.ota.p;

import android.content.Context;

import com.lorvevel.sdk.api.utils.FotaStatus;
import com.ixreno.contro.blelibrary.tool.LogUtil;
import com.ixreno.contro.gearphone.base.mvp.BasePresenter;
import com.ixreno.contro.gearphone.base.mvp.IBaseView;
import com.ixreno.contro.gearphone.manager.BtOtaManager;
import com.ixreno.contro.gearphone.manager.BtSppManager;
import com.ixreno.contro.gearphone.module.main.fragment.ota.bean.RecoverBean;
import com.ixreno.contro.gearphone.net.BaseResponseEntity;
import com.ixreno.contro.gearphone.net.Net;
import com.ixreno.contro.gearphone.net.UpgradeInfo;
import com.ixreno.contro.gearphone.utils.SPUtils;
import com.ixreno.contro.gearphone.utils.SPXUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class OtaUpgradePresenter extends BasePresenter<OtaUpgradePresenter.IMainView> implements BtOtaManager.SppOtaListener, BtSppManager.SppDataReceiveListener {

    private String TAG = OtaUpgradePresenter.class.getSimpleName();

    String leftPath = "/sdcard/G3P_A17_V204_20220322_L_FotaPackage.bin";
    String rightPath = "/sdcard/G3P_A17_V204_20220322_R_FotaPackage.bin";
    private Context mContext;

    /**
     * Pause in milliseconds before each AT command in getSnInfo, so the three sends span about
     * 1200 ms.
     */
    int delayTime = 400;

    public OtaUpgradePresenter() {
        BtSppManager.getInstance().addDataReceiveListener(this);
    }

    /**
     * Undoes the registration made in the constructor; without it the BtSppManager singleton keeps
     * calling this presenter.
     */
    public void removeDataReceiver(){
        BtSppManager.getInstance().removeDataReceiveListener(this);
    }

    public interface IMainView extends IBaseView {

        void onOnlineVersionCheck(int code, String desc, BaseResponseEntity<UpgradeInfo> response);

        void onOnlineProgress(String tag, int progress, long max);

        void onOnlineDownloadStatus(int code, String desc, File file);

        void onLocalDownloadStatus(FotaStatus newStatus);

        void onLocalProgress(int newProgress);
    }


    @Override
    public void onFotaStatusChanged(FotaStatus newStatus) {
        if (mView != null) {
            mView.onLocalDownloadStatus(newStatus);
        }
    }

    @Override
    public void onFotaProgressChanged(int newProgress) {
        LogUtil.d("this is presenter++===" + newProgress);
        if (mView != null) {
            mView.onLocalProgress(newProgress);
        }
    }

    /**
     * Only the first matching prefix is handled, and "SNL=" and "SNR=" do not contain "SN=". The
     * stored value is the text between the first and second "=": "SN=AB=C" stores "AB", and "SN="
     * alone splits to one item and stores nothing.
     */
    @Override
    public void onDateReceive(byte[] data, String message) {
        if (message.contains("SN=")) {
            String[] name = message.split("=");
            if (name.length > 1) {
                SPUtils.put("key_SN", name[1]);
            }
        } else if (message.contains("SNL=")) {
            String[] name = message.split("=");
            if (name.length > 1) {
                SPUtils.put("key_SNL", name[1]);
            }
        } else if (message.contains("SNR=")) {
            String[] name = message.split("=");
            if (name.length > 1) {
                SPUtils.put("key_SNR", name[1]);
            }
        }
    }


    /**
     * The listener is added before the upgrade starts so early status changes reach the view; the
     * parameters come right then left, while the manager receives left then right.
     */
    public void startOTA(File rightFile, File leftFile) {
        BtOtaManager.getInstance().addOtaListener(this);
        BtOtaManager.getInstance().startOTA(leftFile.getAbsolutePath(), rightFile.getAbsolutePath());
    }

    /**
     * The listener is removed first, so status changes raised while stopping are not forwarded to
     * the view.
     */
    public void stopOTA() {
        BtOtaManager.getInstance().removeOtaListener(this);
        BtOtaManager.getInstance().stopOTA();
    }

    public void startRebootOTA() {
        BtOtaManager.getInstance().startRebootOTA();
    }

    /**
     * Snapshots the stored device values into a RecoverBean under key_save_ota; key_CM and key_CN
     * must be stored as Integer or the casts throw ClassCastException.
     */
    public void saveRebootValues() {
        RecoverBean bean = new RecoverBean();
        String btName = (String) SPUtils.get("key_CA", "");
        bean.setBtName(btName);
        bean.setKeyCM((Integer) SPUtils.get("key_CM", 0));
        bean.setKeyCN((Integer) SPUtils.get("key_CN", 0));
        bean.setBtMac((String) SPUtils.get("dev_address", ""));
        bean.setKeySN((String) SPUtils.get("key_SN", "TH54W71MW1"));
        bean.setKeySNL((String) SPUtils.get("key_SNL", "H6NDJ2HGJQH4"));
        bean.setKeySNR((String) SPUtils.get("key_SNR", "H6NDJ2HGJQH4"));
        SPXUtils.getInstance().put("key_save_ota", bean);
    }

    public void getSnInfo() {
        // Runs on its own thread because of the sleeps; an interrupt skips any commands not yet
        // sent.
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    Thread.sleep(delayTime);
                    BtSppManager.getInstance().sendData("AT+SN", true);
                    Thread.sleep(delayTime);
                    BtSppManager.getInstance().sendData("AT+SNL", true);
                    Thread.sleep(delayTime);
                    BtSppManager.getInstance().sendData("AT+SNR", true);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }


    /**
     * Shows the loading view first and hides it on both outcomes; success reports code 0 with
     * "ok", and failure reports -1 with the error text and a null response.
     */
    public void checkOTAOnline(Context context, String devId, String ver) {
        if (mView != null) {
            mView.showLoadingView();
        }
        new Net().getUpgradeInfo(context, devId, ver, new Net.Callback() {
            @Override
            public void onSuccess(BaseResponseEntity<UpgradeInfo> netBean) {
                if (mView != null) {
                    mView.onOnlineVersionCheck(0, "ok", netBean);
                    mView.hideLoadingDialog();
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                if (mView != null) {
                    mView.onOnlineVersionCheck(-1, errorMessage, null);
                    mView.hideLoadingDialog();
                }
            }
        });
    }

    public int getVersion() {
        // The sixth underscore-separated field is parsed, and the default gives 100000. A value
        // with fewer than six fields throws ArrayIndexOutOfBoundsException, and a non-numeric
        // field throws NumberFormatException.
        String version = (String) SPUtils.get("key_VER", "1_1_1_1_1_100000_20220905_L");
        String[] vesionSplit = version.split("_");
        return Integer.parseInt(vesionSplit[5]);
    }

    public List<Integer> getEle() {
        String ele = (String) SPUtils.get("key_CC", "0,0,0");
        String[] eleList = ele.split(",");
        List<Integer> mList = new ArrayList<>();
        for (int i = 0; i < eleList.length; i++) {
            int num = Integer.parseInt(eleList[i]);
            // Values of 128 or more lose 128 once: "130,50,0" gives [2, 50, 0], and 300 gives 172.
            if (num >= 128) {
                num -= 128;
            }
            mList.add(num);
        }
        return mList;
    }
}
