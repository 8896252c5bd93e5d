/*
 * Presents device state over a Bluetooth SPP link. Connect, disconnect and send calls go to the
 * BtSppManager singleton. initDefault parses "KEY=value" replies from the device into SPUtils
 * preferences and notifies the attached view, and the getters read those stored strings back into
 * lists and labels for the UI. dValuesAll collects each reply handled by initDefault until
 * clearInitConnect empties it. The class also shows a rename dialog that sends AT+CA, finds a
 * bonded device that reports itself connected, and replays a saved recovery record to the device
 * on a background thread with fixed pauses.
 */
package com.telrotra.contro.gearphone.module.main.fragment.dev.p;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import app.akexorcist.bluetotohspp.library.BluetoothSPP;

import com.ixreno.contro.blelibrary.tool.LogUtil;
import com.telrotra.contro.gearphone.R;
import com.telrotra.contro.gearphone.base.CommonInputDialog;
import com.telrotra.contro.gearphone.base.mvp.BasePresenter;
import com.telrotra.contro.gearphone.base.mvp.IBaseView;
import com.telrotra.contro.gearphone.manager.BtSppManager;
import com.telrotra.contro.gearphone.module.main.bean.BtDevBean;
import com.telrotra.contro.gearphone.module.main.fragment.ota.bean.RecoverBean;
import com.telrotra.contro.gearphone.module.main.v.DevListActivity;
import com.telrotra.contro.gearphone.utils.AppTrace;
import com.telrotra.contro.gearphone.utils.DataUtils;
import com.telrotra.contro.gearphone.utils.SPUtils;
import com.telrotra.contro.gearphone.utils.SPXUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class DevFragmentPresenter extends BasePresenter<DevFragmentPresenter.IView> {
    private String TAG = DevFragmentPresenter.class.getSimpleName();
    Context mContext;

    /**
     * The getInstance result is discarded; the call is made here only for whatever getInstance
     * does on its own.
     */
    public void initSPP(Context context) {
        mContext = context;

        BtSppManager.getInstance();
    }

    public BluetoothSPP getSPP() {
        return BtSppManager.getInstance().getSPP();
    }

    public void connect(String address) {
        BtSppManager.getInstance().connect(address);
    }

    public void disconnect() {
        BtSppManager.getInstance().disconnect();
    }

    /**
     * After this, the next initDefault call hands the view only the replies received from then on.
     */
    public void clearInitConnect() {
        if (dValuesAll != null) {
            dValuesAll.delete(0, dValuesAll.length());
        }
    }

    /**
     * Both overloads pass the CRLF flag unchanged to the manager; the rename and recovery flows
     * below send their AT commands with it set to true.
     */
    public void sendData(byte[] data, boolean CRLF) {
        BtSppManager.getInstance().sendData(data, CRLF);
    }

    public void sendData(String data, boolean CRLF) {
        BtSppManager.getInstance().sendData(data, CRLF);
    }

    public void changeBtName(final Context context, String devName) {

        final CommonInputDialog[] dialog = {null};
        if (dialog[0] != null && dialog[0].isShowing()) {
            dialog[0].dismiss();
        }

        // finalDialog is the reference the cancel listener captures so it can dismiss this same
        // dialog.
        final CommonInputDialog finalDialog = new CommonInputDialog(context);
        dialog[0] = finalDialog;
        dialog[0]
                .setViewTitle(context.getString(R.string.change_dialog_title))
                .setViewContent(devName)
                .setPositiveButton(AppTrace
                        .getContext()
                        .getString(R.string.change_dialog_open), new CommonInputDialog.OnClickListener() {
                    @Override
                    public void onClick(String ret) {
                        // Empty or null input is ignored. Otherwise the name is sent as
                        // AT+CA=<name>, stored under key_CA so later reads match it, and reported
                        // to the view if one is attached.
                        if (!TextUtils.isEmpty(ret)) {
                            sendData("AT+CA=" + ret, true);
                            SPUtils.put("key_CA", ret);
                            if (mView != null) {
                                mView.onChangeName(ret);
                            }
                        }
                    }
                })
                .setNegativeButton(AppTrace
                        .getContext()
                        .getString(R.string.bt_dialog_cancel), new CommonInputDialog.OnClickListener() {
                    @Override
                    public void onClick(String ret) {

                        finalDialog.dismiss();
                    }
                })
                .createDone()
                .show();
    }

    /**
     * Replies are concatenated here without separators, so the view sees one continuous string.
     */
    StringBuffer dValuesAll = new StringBuffer();

    /**
     * The reply is handled by the first key in this chain whose "XX=" text it contains, so order
     * matters: a reply holding both CB= and CA= is handled only as CB. The value is the second
     * piece after splitting on "=". Numeric keys go through Integer.parseInt, which throws
     * NumberFormatException on any non-digit text, including trailing whitespace. dValue must be
     * non-null.
     */
    public void initDefault(String dValue) {
        if (dValue.contains("CB=")) {
            if (mView != null) {
                // The CB value is read as "<version>,<flag>": for example "CB=1.2,1" gives
                // isSelfConnect("1") then onDevVersion("1.2"). Without a comma, index [1] throws
                // ArrayIndexOutOfBoundsException.
                mView.isSelfConnect(dValue.split("=")[1].split(",")[1]);
                mView.onDevVersion(dValue.split("=")[1].split(",")[0]);
            }
            SPUtils.put("key_CB", dValue.split("=")[1]);
        } else if (dValue.contains("CA=")) {
            String[] name = dValue.split("=");
            SPUtils.put("key_CA", name[1]);
        } else if (dValue.contains("CC=")) {
            String[] name = dValue.split("=");
            SPUtils.put("key_CC", name[1]);
        } else if (dValue.contains("CE=")) {
            String[] name = dValue.split("=");
            SPUtils.put("key_CE", Integer.parseInt(name[1]));
        } else if (dValue.contains("CD=")) {
            String[] name = dValue.split("=");
            // Only a value of exactly 1 stores true, so "CD=2" stores false.
            SPUtils.put("key_CD", Integer.parseInt(name[1]) == 1);
        } else if (dValue.contains("CF=")) {
            String[] name = dValue.split("=");
            SPUtils.put("key_CF", Integer.parseInt(name[1]));
        } else if (dValue.contains("CG=")) {
            String[] name = dValue.split("=");
            SPUtils.put("key_CG", Integer.parseInt(name[1]));
        } else if (dValue.contains("CH=")) {
            String[] name = dValue.split("=");
            // The value is stored one lower than received and floored at zero: "CH=3" stores 2,
            // while "CH=1", "CH=0" and "CH=-4" all store 0.
            int num = Integer.parseInt(name[1]) - 1;
            if (num <= 0) {
                num = 0;
            }
            SPUtils.put("key_CH", num);
        } else if (dValue.contains("CI=")) {
            String[] name = dValue.split("=");
            SPUtils.put("key_CI", name[1]);
        } else if (dValue.contains("CJ=")) {
            String[] name = dValue.split("=");
            SPUtils.put("key_CJ", name[1]);
        } else if (dValue.contains("CK=")) {
            String[] name = dValue.split("=");
            // As with CD, only a value of 1 stores true, and the same holds for CL below.
            SPUtils.put("key_CK", Integer.parseInt(name[1]) == 1);
        } else if (dValue.contains("CL=")) {
            String[] name = dValue.split("=");
            SPUtils.put("key_CL", Integer.parseInt(name[1]) == 1);
        } else if (dValue.contains("CM=")) {
            String[] name = dValue.split("=");
            SPUtils.put("key_CM", Integer.parseInt(name[1]));
        } else if (dValue.contains("CN=")) {
            String[] name = dValue.split("=");
            SPUtils.put("key_CN", Integer.parseInt(name[1]));
        } else if (dValue.contains("VER=")) {
            String[] name = dValue.split("=");
            SPUtils.put("key_VER", name[1]);
        }
        // The reply is appended whichever branch ran, or if none did, and the view receives the
        // full accumulated text rather than just this reply.
        dValuesAll.append(dValue);
        if (mView != null) {
            mView.initConnect(dValuesAll.toString());
        }
    }

    /**
     * Reads key_CC (default "0,0,0") as comma-separated integers and subtracts 128 from any value
     * of 128 or more: "130,5,128" gives [2,5,0]. A value of 256 or more loses 128 only once (300
     * gives 172), and a non-integer item throws NumberFormatException.
     */
    public List<Integer> getEle() {
        String CC = (String) SPUtils.get("key_CC", "0,0,0");
        String[] eleList = CC.split(",");
        List<Integer> mList = new ArrayList<>();
        for (int i = 0; i < eleList.length; i++) {
            int num = Integer.parseInt(eleList[i]);
            if (num >= 128) {
                num = num - 128;
            }
            mList.add(num);
        }
        return mList;
    }

    /**
     * Uses the same key and the same steps as getEle, so both return equal lists.
     */
    public List<Integer> getKeyPress() {
        String CC = (String) SPUtils.get("key_CC", "0,0,0");
        String[] eleList = CC.split(",");
        List<Integer> mList = new ArrayList<>();
        for (int i = 0; i < eleList.length; i++) {
            int num = Integer.parseInt(eleList[i]);
            if (num >= 128) {
                num = num - 128;
            }
            mList.add(num);
        }
        return mList;
    }

    /**
     * Splits the text returned by DataUtils.decimal2Scale(values, 2) into three digits, padding on
     * the left with zeros when the text is shorter than three characters: "1" gives [0,0,1] and
     * "10" gives [0,1,0]. Longer text keeps only its first three characters, and each kept
     * character must parse as an int.
     */
    public List<Integer> getNoiseControlValues(int values) {
        String mStr = DataUtils.decimal2Scale(values, 2);
        List<Integer> mList = new ArrayList<>();
        if (mStr.length() == 0) {
            mList.add(0);
            mList.add(0);
            mList.add(0);
        } else if (mStr.length() == 1) {
            mList.add(0);
            mList.add(0);
            mList.add(Integer.parseInt(mStr.substring(0, 1)));
        } else if (mStr.length() == 2) {
            mList.add(0);
            mList.add(Integer.parseInt(mStr.substring(0, 1)));
            mList.add(Integer.parseInt(mStr.substring(1, 2)));
        } else {
            mList.add(Integer.parseInt(mStr.substring(0, 1)));
            mList.add(Integer.parseInt(mStr.substring(1, 2)));
            mList.add(Integer.parseInt(mStr.substring(2, 3)));
        }
        return mList;
    }

    /**
     * Parses key_CJ (default "0,0") into left and right integers, writes them back as key_CJ_L and
     * key_CJ_R, and returns them in that order. A stored value with fewer than two items throws at
     * index 1.
     */
    public List<Integer> getLeftRightInfo02() {
        String strCJ = (String) SPUtils.get("key_CJ", "0,0");
        String[] mStrList = strCJ.split(",");
        List<Integer> mList = new ArrayList<>();
        mList.add(Integer.parseInt(mStrList[0]));
        mList.add(Integer.parseInt(mStrList[1]));

        SPUtils.put("key_CJ_L", mList.get(0));
        SPUtils.put("key_CJ_R", mList.get(1));
        return mList;
    }

    /**
     * Builds one label per side from key_CI (default "5,5,1"), with item 0 for the left and item 1
     * for the right. A side equal to "1" gets tip 0. Any other side gets tip 1, then ":", then
     * getNoiseControl(item 2), so both sides share item 2. With the default value, both labels
     * become tip 1 + ":" + getNoiseControl("1").
     */
    public List<String> getLeftRightInfo() {
        String[] noise_control_title_tips = AppTrace
                .getContext()
                .getResources()
                .getStringArray(R.array.noise_control_title_tips);
        String strCI = (String) SPUtils.get("key_CI", "5,5,1");
        String[] mStrList = strCI.split(",");
        List<String> mInfo = new ArrayList<>();
        if (mStrList[0].equals("1")) {
            mInfo.add(noise_control_title_tips[0]);
        } else {
            String tmpL = noise_control_title_tips[1] + ":" + getNoiseControl(mStrList[2]);
            mInfo.add(tmpL);
        }

        if (mStrList[1].equals("1")) {
            mInfo.add(noise_control_title_tips[0]);
        } else {
            String tmp = noise_control_title_tips[1] + ":" + getNoiseControl(mStrList[2]);
            mInfo.add(tmp);
        }
        return mInfo;
    }

    /**
     * Appends title i followed by two spaces for each flag equal to 1: flags [1,0,1] give title 0
     * and title 2, each followed by two spaces. All-zero flags give an empty string.
     */
    public String getNoiseControl(String values) {
        int mValuse = Integer.parseInt(values);
        List<Integer> mList = getNoiseControlValues(mValuse);
        StringBuffer mStr = new StringBuffer();

        String[] noise_control_title = AppTrace
                .getContext()
                .getResources()
                .getStringArray(R.array.noise_control_title);

        if (mList.get(0) == 1) {
            mStr.append(noise_control_title[0] + "  ");
        }

        if (mList.get(1) == 1) {
            mStr.append(noise_control_title[1] + "  ");
        }

        if (mList.get(2) == 1) {
            mStr.append(noise_control_title[2] + "  ");
        }
        return mStr.toString();
    }

    /**
     * Starts DevListActivity for a result with request code 384, and returns true, only when the
     * SPP service is not available. Otherwise nothing is started and it returns false. The
     * caller's result handling must match code 384.
     */
    public boolean goToSearch(Activity activity) {
        boolean isAvailble = BtSppManager.getInstance().getSPP().isServiceAvailable();
        if (!isAvailble) {
            Intent intent = new Intent(activity, DevListActivity.class);
            activity.startActivityForResult(intent, 384);
            return true;
        }
        return false;
    }

    /**
     * Returns DataUtils.getMacEncryPt(address) unchanged; any comparison is left to the caller.
     */
    public String isSelfDev(String address) {
        String soft_mac = DataUtils.getMacEncryPt(address);
        return soft_mac;
    }

    /**
     * isConnected is found and called through reflection. If the lookup or the call fails, the
     * stack trace is printed and the device counts as not connected. When several bonded devices
     * are connected, each one overwrites mBean, so the last one in the set's iteration order is
     * returned. The result is null when none is connected or there is no default adapter.
     */
    public BtDevBean getConnectBLE() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        BtDevBean mBean = null;
        if (bluetoothAdapter != null) {
            Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();
            for (BluetoothDevice btd : devices) {
                boolean isConnect = false;
                try {
                    Method method = btd.getClass().getMethod("isConnected");
                    isConnect = (boolean) method.invoke(btd);
                } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                    e.printStackTrace();
                }
                if (isConnect) {
                    mBean = new BtDevBean();
                    mBean.setBtMac(btd.getAddress());
                    mBean.setBtName(btd.getName());
                    mBean.setBtType(btd.getBluetoothClass().getDeviceClass());
                    LogUtil.d("markTest", "device2=" + btd.getAddress());
                }
                LogUtil.d("markTest", "device1=" + btd.getName());
            }
        }
        return mBean;
    }

    /**
     * Pause in milliseconds between recovery commands; the first command waits twice this, 800 ms.
     */
    int delayTime = 400;
    /**
     * Returns at once when no RecoverBean is saved under key_save_ota, and acts only when the
     * saved MAC equals name2mac ignoring case. name2mac must be non-null, since equalsIgnoreCase
     * is called on it.
     */
    public void recoverOtaData(String name2mac) {
         RecoverBean bean = SPXUtils
                 .getInstance()
                 .get("key_save_ota", RecoverBean.class);
        if (null == bean){
            return;
        }
        if (name2mac.equalsIgnoreCase(bean.getBtMac())){
            // The sleeps run on a new thread. It sends AT+SNR, SN, SNL, CA, ICON and EQE in that
            // order with CRLF, and stores each value in SPUtils right after its send. The first
            // send comes after 800 ms and each later one 400 ms after the previous, about 2.8 s in
            // all. An interrupt skips every step not yet reached.
            new Thread(){
                @Override
                public void run() {
                    super.run();
                    try {
                        Thread.sleep(delayTime*2);
                        BtSppManager.getInstance().sendData("AT+SNR=" + bean.getKeySNR(), true);
                        SPUtils.put("key_SNR", bean.getKeySNR());
                        Thread.sleep(delayTime);
                        BtSppManager.getInstance().sendData("AT+SN=" + bean.getKeySN(), true);
                        SPUtils.put("key_SN", bean.getKeySN());
                        Thread.sleep(delayTime);
                        BtSppManager.getInstance().sendData("AT+SNL=" + bean.getKeySNL(), true);
                        SPUtils.put("key_SNL", bean.getKeySNL());
                        Thread.sleep(delayTime);
                        BtSppManager.getInstance().sendData("AT+CA=" + bean.getBtName(), true);
                        SPUtils.put("key_CA", bean.getBtName());
                        Thread.sleep(delayTime);
                        BtSppManager.getInstance().sendData("AT+ICON=" + bean.getKeyCM(), true);
                        SPUtils.put("key_CM", bean.getKeyCM());
                        Thread.sleep(delayTime);
                        BtSppManager.getInstance().sendData("AT+EQE=" + bean.getKeyCN(), true);
                        SPUtils.put("key_CN", bean.getKeyCN());
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }.start();
            // The saved record is overwritten as soon as the thread starts, before any command has
            // been sent.
            SPXUtils.getInstance().put("key_save_ota","");
        }
    }

    /**
     * Every call this presenter makes on these methods is guarded by a null check on mView.
     * onChangeName follows a rename, initConnect receives the accumulated replies, and
     * isSelfConnect and onDevVersion receive the two parts of a CB reply.
     */
    public interface IView extends IBaseView {
        void onChangeName(String name);

        void initConnect(String data);

        void isSelfConnect(String mac);

        void onDevVersion(String dValue);

    }
}
