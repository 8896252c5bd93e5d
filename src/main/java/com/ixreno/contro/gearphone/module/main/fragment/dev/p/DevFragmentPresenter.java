/*
 * Presenter for a device screen that routes Bluetooth SPP connect, disconnect and send calls to
 * the BtSppManager singleton. It parses key=value replies from the device into SPUtils storage and
 * reads those stored values back as lists and display strings. initDefault is the inbound path:
 * each reply is matched to one key, saved, sometimes forwarded to IView, and appended to
 * dValuesAll, whose whole text then goes to initConnect. changeBtName, recoverOtaData and
 * sendSoundData are the outbound paths; they send AT+ commands and mirror the sent values into the
 * same storage keys.
 */
package com.ixreno.contro.gearphone.module.main.fragment.dev.p;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import app.akexorcist.bluetotohspp.library.BluetoothSPP;

import com.ixreno.contro.blelibrary.tool.LogUtil;
import com.ixreno.contro.gearphone.R;
import com.ixreno.contro.gearphone.base.CommonInputDialog;
import com.ixreno.contro.gearphone.base.mvp.BasePresenter;
import com.ixreno.contro.gearphone.base.mvp.IBaseView;
import com.ixreno.contro.gearphone.manager.BtSppManager;
import com.ixreno.contro.gearphone.module.main.bean.BtDevBean;
import com.ixreno.contro.gearphone.module.main.fragment.ota.bean.RecoverBean;
import com.ixreno.contro.gearphone.module.main.v.DevListActivity;
import com.ixreno.contro.gearphone.utils.AppTrace;
import com.ixreno.contro.gearphone.utils.DataUtils;
import com.ixreno.contro.gearphone.utils.SPUtils;
import com.ixreno.contro.gearphone.utils.SPXUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class DevFragmentPresenter extends BasePresenter<DevFragmentPresenter.IView> {

    private String TAG = DevFragmentPresenter.class.getSimpleName();

    Context mContext;

    /**
     * Accumulates every string passed to initDefault in arrival order, with no separator, until
     * clearInitConnect empties it.
     */
    StringBuffer dValuesAll = new StringBuffer();
    /**
     * Calling getInstance makes the BtSppManager singleton exist before any connect or send call;
     * the returned instance is not kept.
     */
    public void initSPP(Context context) {
        mContext = context;
        // SPP的实例化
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
     * After this, the next initDefault call starts a fresh initConnect payload.
     */
    public void clearInitConnect() {
        if (dValuesAll != null) {
            dValuesAll.delete(0, dValuesAll.length());
        }
    }

    public void sendData(byte[] data, boolean crlf) {
        BtSppManager.getInstance().sendData(data, crlf);
    }

    public void sendData(String data, boolean crlf) {
        BtSppManager.getInstance().sendData(data, crlf);
    }

    //修改Name
    public void changeBtName(final Context context,String devName) {
        CommonInputDialog dialog = null;
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // The negative-button listener needs a final reference so that it can dismiss the dialog.
        final CommonInputDialog finalDialog = new CommonInputDialog(context);
        dialog = finalDialog;

        dialog.setViewTitle(context.getString(R.string.change_dialog_title))
                .setViewContent(devName)
                .setPositiveButton(AppTrace.getContext().getString(R.string.change_dialog_open), new CommonInputDialog.OnClickListener() {
                    @Override
                    public void onClick(String str) {
                        // Empty input is ignored, so nothing is sent, stored or reported.
                        // Otherwise the name is sent as AT+CA=<name> with a line ending and saved
                        // under key_CA, the same key that initDefault fills from a CA= reply, and
                        // the view is told.
                        if (!TextUtils.isEmpty(str)) {
                            sendData("AT+CA=" + str, true);
                            //保存到本地
                            SPUtils.put("key_CA",str);
                            if (mView != null){
                                mView.onChangeName(str);
                            }
                        }
                    }
                }).setNegativeButton(AppTrace.getContext().getString(R.string.bt_dialog_cancel), new CommonInputDialog.OnClickListener() {
                    @Override
                    public void onClick(String str) {
                        finalDialog.dismiss();
                    }
                })
                .createDone()
                .show();
    }


    /**
     * 解析设备返回的参数并保存
     */
    public void initDefault(String dValue) {
        //=========================对SPP连接数据做处理=============================开始
        if (dValue.contains("CB=")) {
            // The branches test with contains, in order, and the first match wins. For CB=1.2,AB
            // the view gets "AB" through isSelfConnect and "1.2" through both onDevVersion and
            // onHeadMovements. The text after '=' needs at least two comma fields, or the indexing
            // throws ArrayIndexOutOfBoundsException.
            if (mView != null ) {
                mView.isSelfConnect(dValue.split("=")[1].split(",")[1]);
                mView.onDevVersion(dValue.split("=")[1].split(",")[0]);
                mView.onHeadMovements(dValue.split("=")[1].split(",")[0]);
            }
            // Stores the text between the first and second '=' signs, for example "1.2,AB".
            SPUtils.put("key_CB",  dValue.split("=")[1]);//保存到本地存储结构
        }else if (dValue.contains("CA=")){
            SPUtils.put("key_CA",  dValue.split("=")[1]);//保存到本地存储结构
        } else if (dValue.contains("CC=")) {
            SPUtils.put("key_CC",  dValue.split("=")[1]);//保存到本地存储结构
        } else if (dValue.contains("CE=")) {
            String[] name = dValue.split("=");
            // The integer branches use parseInt, so non-numeric text throws NumberFormatException
            // out of initDefault, and the reply is then never appended to dValuesAll.
            SPUtils.put("key_CE",  Integer.parseInt(name[1]));//保存到本地存储结构
        } else if (dValue.contains("CD=")) {
            String[] name = dValue.split("=");
            // Only the integer 1 is stored as true; 0, 2 and any other number are stored as false.
            SPUtils.put("key_CD",  Integer.parseInt(name[1]) == 1);//保存到本地存储结构
        } else if (dValue.contains("CF=")) {
            String[] name = dValue.split("=");
            SPUtils.put("key_CF",  Integer.parseInt(name[1]));//保存到本地存储结构
        } else if (dValue.contains("CG=")) {
            String[] name = dValue.split("=");
            SPUtils.put("key_CG",  Integer.parseInt(name[1]));//保存到本地存储结构
        } else if (dValue.contains("CH=")) {
            String[] name = dValue.split("=");
            // Stores the received value minus one, floored at zero: CH=3 stores 2, while CH=1 or
            // CH=0 stores 0.
            int data = Integer.parseInt(name[1]) - 1;
            if (data <= 0){
                data = 0;
            }
            SPUtils.put("key_CH", data);//保存到本地存储结构
        } else if (dValue.contains("CI=")) {
            String[] name = dValue.split("=");
            SPUtils.put("key_CI",  name[1]);//保存到本地存储结构
            // The raw text stays under key_CI, and the first three comma fields are also stored as
            // integers; CI=3,4,2 gives L=3, R=4 and K=2. Fewer than three fields throws when
            // indexed.
            SPUtils.put("key_CI_L", Integer.parseInt(name[1].split(",")[0]));//保存到本地存储结构//5,5,1
            SPUtils.put("key_CI_R",  Integer.parseInt(name[1].split(",")[1]));
            SPUtils.put("key_CI_K",  Integer.parseInt(name[1].split(",")[2]));
        } else if (dValue.contains("CJ=")) {
            SPUtils.put("key_CJ",  dValue.split("=")[1]);
        } else if (dValue.contains("CK=")) {
            String[] name = dValue.split("=");
            SPUtils.put("key_CK",  Integer.parseInt(name[1]) == 1);
        } else if (dValue.contains("CL=")) {
            String[] name = dValue.split("=");
            SPUtils.put("key_CL",  Integer.parseInt(name[1]) == 1);//保存到本地存储结构
        } else if (dValue.contains("CM=")) {
            String[] name = dValue.split("=");
            SPUtils.put("key_CM",  Integer.parseInt(name[1]));//保存到本地存储结构
        } else if (dValue.contains("CN=")) {
            String[] name = dValue.split("=");
            SPUtils.put("key_CN",  Integer.parseInt(name[1]));//保存到本地存储结构
        } else if (dValue.contains("VER=")) {
            SPUtils.put("key_VER",  dValue.split("=")[1]);//保存到本地存储结构
        } else if (dValue.contains("CO=")) {
            String[] name = dValue.split("=");
            SPUtils.put("key_CO",   Integer.parseInt(name[1]) == 1);
        } else if (dValue.contains("PRO=")) {
            String[] devName = dValue.split("=");
            if (devName.length > 1) {
                SPUtils.put("key_PRO",   devName[1]);
            }
        }  else if (dValue.startsWith("HD=")) {
            String[] devName = dValue.split("=");
            if (devName.length > 1) {
                SPUtils.put("key_HD",   devName[1]);
            }
        } else if (dValue.contains("MANU=")) {
            String[] devName = dValue.split("=");
            if (devName.length > 1) {
                SPUtils.put("key_MANU",   devName[1]);
            }
        }else if (dValue.contains("CHGHD=")) {
            String[] devName = dValue.split("=");
            if (devName.length > 1) {
                SPUtils.put("key_CHGHD",   devName[1]);
            }
        }else if (dValue.contains("CHGSF=")) {
            String[] devName = dValue.split("=");
            if (devName.length > 1) {
                SPUtils.put("key_CHGSF",   devName[1]);
            }
        }else if (dValue.contains("VAD=")) {
            String[] devName = dValue.split("=");
            if (devName.length > 1) {
                // Only the text "1", in any case, is stored and reported as enabled.
                SPUtils.put("KEY_VAD",   devName[1].equalsIgnoreCase("1"));
                mView.onConversationalAwareness(devName[1].equalsIgnoreCase("1"));
            }
        } else if (dValue.contains("HEADSHOW=")) {
            String[] devName = dValue.split("=");
            if (devName.length > 1) {
                SPUtils.put( "key_head_show",   devName[1].equalsIgnoreCase("1"));
            }
        }else if (dValue.contains("HEAD=")) {
            String[] devName = dValue.split("=");
            if (devName.length > 1) {
                SPUtils.put( "key_head_movements",   devName[1].equalsIgnoreCase("1"));
            }
        }else if (dValue.contains("YES=")) {//是否确定开关
            // split drops trailing empty strings, so a bare "YES=" gives a one-element array and
            // takes the else branch, which stores false.
            String[] devName = dValue.split("=");
            if (devName.length > 1) {
                LogUtil.d("ce===="+devName[1].equalsIgnoreCase("1"));
                SPUtils.put( "key_head_movements_yes",   devName[1].equalsIgnoreCase("1"));
            }else {
                SPUtils.put( "key_head_movements_yes",   false);
            }
        }else if (dValue.contains("NO=")) {//是否否定开关
            String[] devName = dValue.split("=");
            if (devName.length > 1) {
                SPUtils.put( "key_head_movements_no",   devName[1].equalsIgnoreCase("1"));
            }else {
                SPUtils.put( "key_head_movements_no",   false);
            }
        }

        //=========================对SPP连接数据做处理=============================结束

        dValuesAll.append(dValue);
        if (mView != null) {
            mView.initConnect(dValuesAll.toString());
        }

    }


    /**
     * 获取左右触摸
     *
     * @return
     */
    public List<Integer> getEle() {

        // Reads the comma fields of key_CC (default "0,0,0") and lowers any value of 128 or more
        // by 128, so 130 becomes 2 and 5 stays 5. The list has one entry per field.
        String[] mStrList = ((String) SPUtils.get("key_CC", "0,0,0")).split(",");
        List<Integer> mList = new ArrayList<>();
        for (int i = 0; i < mStrList.length; i++) {
            int vuales = Integer.parseInt(mStrList[i]);
            if (vuales >= 128) {//验证有效值数据处理
                vuales = vuales - 128;
            }
            mList.add(vuales);
        }
        return mList;
    }

    /**
     * 获取左右触摸
     *
     * @return
     */
    public List<Integer> getKeyPress() {
        // Runs the same computation over key_CC as getEle and returns an identical list.
        String[] mStrList = ((String) SPUtils.get("key_CC", "0,0,0")).split(",");
        List<Integer> mList = new ArrayList<>();
        for (int i = 0; i < mStrList.length; i++) {

            int vuales = Integer.parseInt(mStrList[i]);
            if (vuales >= 128) {//验证有效值数据处理
                vuales = vuales - 128;
            }
            mList.add(vuales);
        }
        return mList;
    }

    /**
     * 转换降噪数据
     *
     * @param value
     * @return
     */
    public List<Integer> getNoiseControlValues(int value) {
        // Splits the digit string from DataUtils.decimal2Scale(value, 2) into four single-digit
        // entries, padding with leading zeros when the string is shorter; "101" gives [0,1,0,1].
        // For longer strings only the first four characters are used, and each of those characters
        // must parse as an integer.
        String mStr = DataUtils.decimal2Scale(value, 2);
        List<Integer> mList = new ArrayList<>();
        if (mStr.length() == 0) {
            mList.add(0);
            mList.add(0);
            mList.add(0);
            mList.add(0);
        } else if (mStr.length() == 1) {
            mList.add(0);
            mList.add(0);
            mList.add(0);
            mList.add(Integer.parseInt(mStr.substring(0, 1)));
        } else if (mStr.length() == 2) {
            mList.add(0);
            mList.add(0);
            mList.add(Integer.parseInt(mStr.substring(0, 1)));
            mList.add(Integer.parseInt(mStr.substring(1, 2)));
        } else if (mStr.length() == 3) {
            mList.add(0);
            mList.add(Integer.parseInt(mStr.substring(0, 1)));
            mList.add(Integer.parseInt(mStr.substring(1, 2)));
            mList.add(Integer.parseInt(mStr.substring(2, 3)));
        } else {
            mList.add(Integer.parseInt(mStr.substring(0, 1)));
            mList.add(Integer.parseInt(mStr.substring(1, 2)));
            mList.add(Integer.parseInt(mStr.substring(2, 3)));
            mList.add(Integer.parseInt(mStr.substring(3, 4)));
        }
        return mList;
    }


    public List<Integer> getLeftRightInfo02() {
        // Requires at least two comma fields in key_CJ (default "0,0"). Both are parsed and, as a
        // side effect, also saved under key_CJ_L and key_CJ_R.
        String[] mStrList = ((String) SPUtils.get("key_CJ", "0,0")).split(",");//1,2
        List<Integer> mList = new ArrayList<>();
        mList.add(Integer.parseInt(mStrList[0]));
        mList.add(Integer.parseInt(mStrList[1]));

        SPUtils.put("key_CJ_L",  mList.get(0));
        SPUtils.put("key_CJ_R",  mList.get(1));

        return mList;
    }

    /**
     * 获取左右耳降噪信息
     *
     * @return
     */
    public List<String> getLeftRightInfo() {
        // Builds one label per ear from the first two key_CI fields. A field of "1" uses tips[0];
        // any other value uses tips[1] plus the mode names from the third field. For "1,3,5" the
        // result is [tips[0], tips[1]+":"+getNoiseControl("5")].
        String[] noise_control_title_tips = AppTrace.getContext().getResources().getStringArray(R.array.noise_control_title_tips);
        String[] mStrList = ((String) SPUtils.get("key_CI", "5,5,1")).split(",");//5,5,1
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

    public String getLeftRightInfo02(boolean isLeft) {
        String tmpStr = AppTrace.getContext().getString(R.string.voice_assistant_title);
        // Maps the stored key_CI_L or key_CI_R value to a string resource: 1 is
        // voice_assistant_title, 2 is ear_key_playPause, 3 is ear_next and 4 is ear_preview. Any
        // other value keeps the voice_assistant_title text set before the switch.
        int num = 0;
        if (isLeft) {
            num = (int) SPUtils.get("key_CI_L",1);
        } else {
            num = (int) SPUtils.get("key_CI_R",1);
        }
        switch (num){
            case 1:
                tmpStr = AppTrace.getContext().getString(R.string.voice_assistant_title);
                break;
            case 2:
                tmpStr = AppTrace.getContext().getString(R.string.ear_key_playPause);
                break;
            case 3:
                tmpStr = AppTrace.getContext().getString(R.string.ear_next);
                break;
            case 4:
                tmpStr = AppTrace.getContext().getString(R.string.ear_preview);
                break;
        }
        return tmpStr;
    }

    /**
     * 获取降噪模式的显示名称
     *
     * @param value
     * @return
     */
    public String getNoiseControl(String value) {
        // Collects the noise_control_title names at the positions where getNoiseControlValues
        // gives 1, each followed by two spaces. [0,1,0,1] yields names 1 and 3, and all zeros
        // yields an empty string.
        int mValuse = Integer.parseInt(value);
        List<Integer> mList = getNoiseControlValues(mValuse);
        StringBuffer mStr = new StringBuffer();
        String[] noise_control_title = AppTrace.getContext().getResources().getStringArray(R.array.noise_control_title);
        if (mList.get(0) == 1) {
            mStr.append(noise_control_title[0] + "  ");
        }
        if (mList.get(1) == 1) {
            mStr.append(noise_control_title[1] + "  ");
        }
        if (mList.get(2) == 1) {
            mStr.append(noise_control_title[2] + "  ");
        }
        if (mList.get(3) == 1) {
            mStr.append(noise_control_title[3] + "  ");
        }
        return mStr.toString();
    }


    public boolean goToSearch(Activity activity) {
        // When the SPP service is not available, this opens DevListActivity with request code 384
        // and returns true, so the activity's result arrives under that code. Otherwise nothing is
        // started and the method returns false.
        if (!BtSppManager.getInstance().getSPP().isServiceAvailable()) {
            Intent intent = new Intent(activity, DevListActivity.class);
            activity.startActivityForResult(intent, 384);
            return true;
        } else {
            return false;
        }
    }


    /**
     * 返回设备MAC地址的加密值
     *
     * @param address
     * @return
     */
    public String isSelfDev(String address) {
        return DataUtils.getMacEncryPt(address);
    }

    /**
     * Gap in milliseconds between consecutive AT commands in recoverOtaData; the first command
     * waits twice as long, 800 ms.
     */
    int delayTime = 400;

    /**
     * 连接已连接到系统的耳机设备
     */
    public void connect() {
        List<BtDevBean> beanList = getConnectBLE();
        for (BtDevBean bean : beanList) {
            // 1028: 穿戴式耳机设备类型
            if (!BtSppManager.getInstance().isConnect() && bean.getBtType() == 1028) {
                BtSppManager.getInstance().connect(bean.getBtMac());
            }
        }
    }

    /**
     * @return 获取已经连接的设备
     */
    public List<BtDevBean> getConnectBLE() {
        // Returns an empty list when the phone has no Bluetooth adapter. On Android 12 and later,
        // getBondedDevices needs the BLUETOOTH_CONNECT permission or it throws SecurityException.
        BluetoothAdapter bond = BluetoothAdapter.getDefaultAdapter();
        List<BtDevBean> devBeanList = new ArrayList<>();
        if (bond != null) {
            Set<BluetoothDevice> devices = bond.getBondedDevices();
            for (BluetoothDevice device : devices) {
                boolean isConnect = false;
                try {
                    // BluetoothDevice.isConnected is reached by reflection. If the lookup or the
                    // call fails, isConnect stays false and the device is skipped.
                    Method isConnectedMethod = device.getClass().getMethod("isConnected");
                    isConnect = (boolean) isConnectedMethod.invoke(device);
                } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                    e.printStackTrace();
                }
                if (isConnect) {
                    BtDevBean mBean = new BtDevBean();
                    mBean.setBtMac(device.getAddress());
                    mBean.setBtName(device.getName());
                    // This class-of-device value is the one that connect() compares with 1028.
                    mBean.setBtType(device.getBluetoothClass().getDeviceClass());
                    devBeanList.add(mBean);
                    LogUtil.d("markTest", "device2=" + device.getAddress());
                }
                LogUtil.d("markTest", "device1=" + device.getName());
            }
        }
        return devBeanList;
    }

    /**
     * OTA 后恢复保存的设备数据
     *
     * @param devMac
     */
    public void recoverOtaData(String devMac) {
        // Does nothing when no RecoverBean is stored under key_save_ota or when devMac differs
        // from the saved address, compared ignoring case.
        RecoverBean bean = (RecoverBean) SPXUtils.getInstance().get("key_save_ota", RecoverBean.class);
        if (bean == null) {
            return;
        }
        if (devMac.equalsIgnoreCase(bean.getBtMac())) {

            // A background thread waits 2×delayTime, then sends six AT commands (SNR, SN, SNL, CA,
            // ICON, EQE) spaced delayTime apart, and mirrors each value into SPUtils. If the
            // thread is interrupted, the remaining commands are not sent.
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    try {
                        Thread.sleep(delayTime * 2);

                        //SNR
                        BtSppManager.getInstance().sendData("AT+SNR=" + bean.getKeySNR(), true);
                        SPUtils.put( "key_SNR",bean.getKeySNR());
                        Thread.sleep(delayTime);

                        //SN
                        BtSppManager.getInstance().sendData("AT+SN=" + bean.getKeySN(), true);
                        SPUtils.put( "key_SN",bean.getKeySN());
                        Thread.sleep(delayTime);

                        //SNL
                        BtSppManager.getInstance().sendData("AT+SNL=" + bean.getKeySNL(), true);
                        SPUtils.put( "key_SNL",bean.getKeySNL());
                        Thread.sleep(delayTime);

                        //名字恢复
                        BtSppManager.getInstance().sendData("AT+CA=" + bean.getBtName(), true);
                        SPUtils.put( "key_CA",bean.getBtName());
                        Thread.sleep(delayTime);

                        //图片
                        BtSppManager.getInstance().sendData("AT+ICON=" + bean.getKeyCM(), true);
                        SPUtils.put( "key_CM",bean.getKeyCM());
                        Thread.sleep(delayTime);

                        //均衡
                        BtSppManager.getInstance().sendData("AT+EQE=" + bean.getKeyCN(), true);
                        SPUtils.put( "key_CN",bean.getKeyCN());

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }.start();
            // Runs at once on the calling thread, before the background thread has sent anything;
            // the thread keeps using the bean it already holds.
            SPXUtils.getInstance().put("key_save_ota", "");//保存到本地存储结构
        }
    }

    /**
     * 发送声音数据(左右耳)
     */
    public void sendSoundData() {
        // Rebuilds the L,R,K triple from the separately stored integers (defaults 5, 5 and 1),
        // sends it as AT+CI=, and rewrites key_CI so that it matches those per-field keys.
        int CI_L = (int) SPUtils.get( "key_CI_L",5);
        int CI_R = (int) SPUtils.get( "key_CI_R",5);
        int CI_K = (int) SPUtils.get( "key_CI_K",1);
        String tmpStr = CI_L + "," + CI_R + "," + CI_K;
        BtSppManager.getInstance().sendData("AT+CI=" + tmpStr, true);
        SPUtils.put( "key_CI",tmpStr);//保存到本地存储结构

    }



    /**
     * These are the callbacks the presenter makes into the screen. initDefault drives initConnect,
     * onDevVersion, isSelfConnect, onHeadMovements and onConversationalAwareness, and changeBtName
     * drives onChangeName.
     */
    public interface IView extends IBaseView {
        void initConnect(String data);

        void onDevVersion(String version);
        void onChangeName(String devName);

        void isSelfConnect(String address);

        void onHeadMovements(String address);

        void onConversationalAwareness(boolean enabled);
    }

}
