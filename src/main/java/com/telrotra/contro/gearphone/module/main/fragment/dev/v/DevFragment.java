/*
 * Drives a device screen that talks to a Bluetooth SPP link through the BtSppManager singleton and
 * a DevFragmentPresenter. Switch, tab and noise seek bar actions become "AT+..." commands, and
 * each value sent is also stored in SPUtils; incoming messages and presenter callbacks update the
 * views. initView builds the widgets and the Handler, initData registers this fragment as connect
 * and data listener and schedules an automatic reconnect, and onDestroy removes the listeners and
 * any pending messages. After a connect event the fragment sends "AT+CB" and starts a timed chain
 * on its Handler that ends in a disconnect unless isSelfConnect cancels it. KEY_CE_V holds the
 * selected noise tab index and is shared by the tab listener, the seek bar and the receive path,
 * with "key_CE" persisted alongside it.
 */
package com.telrotra.contro.gearphone.module.main.fragment.dev.v;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import app.akexorcist.bluetotohspp.library.BluetoothState;

import com.ixreno.contro.blelibrary.tool.LogUtil;
import com.google.android.material.tabs.TabLayout;
import com.telrotra.contro.gearphone.R;
import com.telrotra.contro.gearphone.base.BasePresenterFragment;
import com.telrotra.contro.gearphone.manager.BtSppManager;
import com.telrotra.contro.gearphone.module.constant.EarPhone;
import com.telrotra.contro.gearphone.module.main.bean.BtDevBean;
import com.telrotra.contro.gearphone.module.main.fragment.dev.p.DevFragmentPresenter;
import com.telrotra.contro.gearphone.module.main.v.DevListActivity;
import com.telrotra.contro.gearphone.module.main.v.EarKeyActivity;
import com.telrotra.contro.gearphone.module.main.v.SoundEffectActivity;
import com.telrotra.contro.gearphone.utils.AppTrace;
import com.telrotra.contro.gearphone.utils.DataUtils;
import com.telrotra.contro.gearphone.utils.SPUtils;
import com.telrotra.contro.gearphone.widget.CircularSeekBar;

import java.util.ArrayList;
import java.util.List;

public class DevFragment extends BasePresenterFragment<DevFragmentPresenter, DevFragmentPresenter.IView>
        implements DevFragmentPresenter.IView, View.OnClickListener, BtSppManager.SppConnectListener,
        BtSppManager.SppDataReceiveListener, CompoundButton.OnCheckedChangeListener, Handler.Callback {
    /**
     * Handler message codes: MSG_CB_RUN and MSG_DISCONNECT_RUN form a resend-then-disconnect
     * chain, MSG_CONNECT_AU is the delayed auto-reconnect from initData, and
     * MSG_CONNECT_INIT_CONNECT fills in stored defaults 1.5 s after initConnect.
     */
    private final static int MSG_CB_RUN = 1;
    private final static int MSG_DISCONNECT_RUN = 2;
    private final static int MSG_CONNECT_AU = 3;
    private final static int MSG_CONNECT_INIT_CONNECT = 4;
    Switch mSwAutoTest;
    Switch mSwSleepOut;
    Switch mSwGameModel;
    private ImageView mImHomeAddDev;
    private ImageView mImChangeName;
    private TextView mTvDevName;
    private TextView mTvIcName;
    private RelativeLayout mRlSelectEffect;
    private RelativeLayout mRlSelectLeft;
    private RelativeLayout mRlSelectRight;
    private CircularSeekBar mSbBaseInfo;
    private CircularSeekBar mSbLeftInfo;
    private CircularSeekBar mSbRightInfo;
    private TextView mTvBaseInfo;
    private TextView mTvLeftInfo;
    /**
     * Current noise level, set by user drags or loaded from "key_CF"/"key_CG" in setSbEnable;
     * onStopTrackingTouch sends this field rather than reading the bar.
     */
    int mSbValuse;
    private TextView mTvRightInfo;
    /**
     * devAddress and devName are filled from onConnect, the picker result, or preferences in
     * MSG_CONNECT_AU, and isSelfConnect reads both.
     */
    private String devAddress;
    private String devName;
    SeekBar sbNoiseValue;
    TextView tvSbNoiseValue;
    private TabLayout mTabs;
    /**
     * Selected noise mode: 0 and 2 enable the seek bar and tie it to "key_CF" and "key_CG", while
     * 1 disables it at 0%. Starts at 1 and is reloaded from "key_CE" in initTab.
     */
    int KEY_CE_V = 1;
    private TextView tvSelectLeftInfo;
    private TextView tvSelectLeftInfo02;
    private TextView tvSelectRightInfo;
    private TextView tvSelectRightInfo02;
    private TextView tvSelectEffectValue;

    /**
     * Rebuilt on each initTab call; titles are paired by index with tabResIds.
     */
    private static List<String> tabTitles;
    private static List<Integer> tabResIds;
    /**
     * Indexed by the stored "key_CM" value in MSG_CONNECT_INIT_CONNECT; all four entries are the
     * same resource.
     */
    private static final List<Integer> imagesList = new ArrayList<>();
    /**
     * Removed and re-added around selections made from device data, so those selections do not
     * send "AT+CE" back.
     */
    TabLayout.OnTabSelectedListener mTabSelectListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // false marks a user selection, so switchToTab sends the new mode to the device.
            switchToTab(tab.getPosition(), false);

        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
            LogUtil.d("this is ontable=====");
        }
    };

    static {
        imagesList.add(R.mipmap.add_dev_default);
        imagesList.add(R.mipmap.add_dev_default);
        imagesList.add(R.mipmap.add_dev_default);
        imagesList.add(R.mipmap.add_dev_default);
    }

    @Override
    protected DevFragmentPresenter initPresenter() {
        return new DevFragmentPresenter();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_dev;
    }

    @Override
    protected void initView(View view) {
        super.initView(view);
        // The fragment handles its own messages; the Handler must exist before initData posts
        // MSG_CONNECT_AU.
        mHandler = new Handler(this);
        mImHomeAddDev = view.findViewById(R.id.im_home_add_dev);
        mImHomeAddDev.setOnClickListener(this);
        mImChangeName = view.findViewById(R.id.im_change_name);
        mImChangeName.setOnClickListener(this);
        mTvDevName = view.findViewById(R.id.tv_dev_name);
        mRlSelectEffect = view.findViewById(R.id.rl_select_effect);
        mRlSelectEffect.setOnClickListener(this);
        mRlSelectLeft = view.findViewById(R.id.rl_select_left);
        mRlSelectLeft.setOnClickListener(this);
        mRlSelectRight = view.findViewById(R.id.rl_select_right);
        mRlSelectRight.setOnClickListener(this);
        mSbBaseInfo = view.findViewById(R.id.sb_base_info);
        mSbLeftInfo = view.findViewById(R.id.sb_left_info);
        mSbRightInfo = view.findViewById(R.id.sb_right_info);
        mTvBaseInfo = view.findViewById(R.id.tv_base_betty);
        mTvLeftInfo = view.findViewById(R.id.tv_left_betty);
        mTvRightInfo = view.findViewById(R.id.tv_right_betty);
        mSwAutoTest = view.findViewById(R.id.sw_autoTest);
        mSwAutoTest.setOnCheckedChangeListener(this);
        mSwSleepOut = view.findViewById(R.id.sw_sleepOut);
        mSwSleepOut.setOnCheckedChangeListener(this);
        mSwGameModel = view.findViewById(R.id.sw_gameModel);
        mSwGameModel.setOnCheckedChangeListener(this);
        TextView tvSelectVersionValue = view.findViewById(R.id.tv_select_version_value);
        tvSelectVersionValue.setText(DataUtils.getVersionName() + "");
        tvSelectLeftInfo = view.findViewById(R.id.tv_select_left_info);
        tvSelectLeftInfo02 = view.findViewById(R.id.tv_select_left_info02);
        tvSelectRightInfo = view.findViewById(R.id.tv_select_right_info);
        tvSelectRightInfo02 = view.findViewById(R.id.tv_select_right_info02);
        tvSelectEffectValue = view.findViewById(R.id.tv_select_effect_value);
        tvSbNoiseValue = view.findViewById(R.id.tv_sb_noise_value);

        sbNoiseValue = view.findViewById(R.id.sb_noise_value);
        mTvIcName = view.findViewById(R.id.tv_ic_name);
        initTab(view);
        sbNoiseValue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags update mSbValuse here; setProgress calls from setSbEnable set it
                // themselves.
                if (fromUser) {
                    DevFragment.this.mSbValuse = progress;
                    tvSbNoiseValue.setText(DevFragment.this.mSbValuse + "%");
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Sends once when the finger lifts; mode 1 sends nothing. Example: dragging to 40
                // in mode 0 sends "AT+CF=40" and stores 40 under "key_CF".
                if (KEY_CE_V == 0) {
                    BtSppManager.getInstance().sendData("AT+CF=" + mSbValuse, true);
                    SPUtils.put("key_CF", mSbValuse);
                } else if (KEY_CE_V == 2) {
                    BtSppManager.getInstance().sendData("AT+CG=" + mSbValuse, true);
                    SPUtils.put("key_CG", mSbValuse);
                }
            }
        });
        String[] sound_EQ_title = AppTrace.getContext().getResources().getStringArray(R.array.sound_EQ_title);
        // The stored sound-effect index is clamped to 0..6 before indexing the title array, so a
        // stored 9 shows entry 6; the array must hold at least seven titles. The same clamp is
        // repeated in onResume, initDefault and MSG_CONNECT_INIT_CONNECT.
        int num = (int) SPUtils.get(getActivity(), "key_CH", 0);
        if (num <= 0) {
            num = 0;
        }
        if (num >= 6) {
            num = 6;
        }

        tvSelectEffectValue.setText(sound_EQ_title[num]);
    }


    @Override
    protected void initData() {
        super.initData();
        // The presenter sets up SPP first, since the next line queries BtSppManager.getSPP().
        mPresenter.initSPP(getActivity());
        // The server is started only when Bluetooth is already on.
        if (BtSppManager.getInstance().getSPP().isBluetoothEnabled()) {
            BtSppManager.getInstance().startServer();
        }
        BtSppManager.getInstance().addConnectListener(this);
        BtSppManager.getInstance().addDataReceiveListener(this);
        // The auto-reconnect runs 1.5 s later as MSG_CONNECT_AU in handleMessage.
        mHandler.sendEmptyMessageDelayed(MSG_CONNECT_AU, 1500);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads stored values on every resume, so changes made while another screen was shown
        // appear here.
        tvSelectLeftInfo.setText(mPresenter.getLeftRightInfo().get(0));
        tvSelectRightInfo.setText(mPresenter.getLeftRightInfo().get(1));
        tvSelectLeftInfo02.setText(getString(R.string.noise_press_key_values, (int) SPUtils.get(getActivity(), "key_CJ_L", 0)));
        tvSelectRightInfo02.setText(getString(R.string.noise_press_key_values, (int) SPUtils.get(getActivity(), "key_CJ_R", 0)));
        String[] sound_EQ_title = AppTrace.getContext().getResources().getStringArray(R.array.sound_EQ_title);
        int num = (int) SPUtils.get(getActivity(), "key_CH", 0);
        if (num <= 0) {
            num = 0;
        }
        if (num >= 6) {
            num = 6;
        }

        tvSelectEffectValue.setText(sound_EQ_title[num]);

        // Reconnects only when the presenter returns a device with a non-empty address and the
        // manager reports no connection.
        BtDevBean bean = mPresenter.getConnectBLE();
        if (bean != null) {
            if (!TextUtils.isEmpty(bean.getBtMac())) {
                if (!BtSppManager.getInstance().isConnect()) {
                    mPresenter.connect(bean.getBtMac());
                }
            }
        }
    }

    private void initTab(View view) {
        // Restores the last noise mode, defaulting to 1; no tab is selected here.
        KEY_CE_V = (int) SPUtils.get("key_CE", 1);
        tabTitles = new ArrayList<>();
        tabTitles.add(getString(R.string.noise_down_title));
        tabTitles.add(getString(R.string.noise_close_title));
        tabTitles.add(getString(R.string.noise_full_title));
        tabResIds = new ArrayList<>();
        tabResIds.add(R.drawable.noise_down_bt);
        tabResIds.add(R.drawable.noise_close_bt);
        tabResIds.add(R.drawable.noise_well_bt);
        mTabs = (TabLayout) view.findViewById(R.id.tl_noise_tabs);
        mTabs.setTabMode(TabLayout.MODE_FIXED);
        for (int i = 0; i < tabTitles.size(); i++) {
            String title = tabTitles.get(i);
            int redId = tabResIds.get(i);
            View mView = getTabView(title, redId);
            mTabs.addTab(mTabs.newTab().setCustomView(mView), i);
        }
        // Added only after all tabs exist, so the automatic selection of the first added tab does
        // not reach switchToTab.
        mTabs.addOnTabSelectedListener(mTabSelectListener);
    }

    /**
     * Inflates one tab view with no parent and stores the title as its tag; an empty title or a
     * zero resource leaves the layout's defaults.
     */
    private View getTabView(String title, int imageSrc) {


        View v = LayoutInflater.from(AppTrace.getContext()).inflate(R.layout.item_bottom_tab, null);
        v.setTag(title);
        ImageView imageView = (ImageView) v.findViewById(R.id.tab_icon);
        TextView textView = (TextView) v.findViewById(R.id.tab_text);
        if (!TextUtils.isEmpty(title)) {
            textView.setText(title);

        }
        if (imageSrc != 0) imageView.setImageResource(imageSrc);
        return v;
    }

    /**
     * isFirstConnect true means the mode comes from the device: nothing is sent and the tab is
     * selected with the listener detached. false means a user choice: "AT+CE=" is sent. Example:
     * tapping tab 2 loads "key_CG" into the bar, stores 2 under "key_CE" and sends "AT+CE=2".
     */
    public void switchToTab(int tabIndex, boolean isFirstConnect) {
        KEY_CE_V = tabIndex;
        if (tabIndex == 0) {

            setSbEnable(0);
        } else if (tabIndex == 1) {

            setSbEnable(1);

        } else {
            // Any index other than 0 or 1 lands here, and setSbEnable sets KEY_CE_V to 2, which is
            // the value stored under "key_CE".
            setSbEnable(2);
        }
        SPUtils.put("key_CE", KEY_CE_V);
        LogUtil.d("this is switchToTab++++" + isFirstConnect);
        if (!isFirstConnect) {
            BtSppManager.getInstance().sendData("AT+CE=" + tabIndex, true);
        }
        // The range check keeps getTabAt from being asked for a tab that does not exist.
        if (tabIndex >= 0 && tabIndex < mTabs.getTabCount()) {
            if (isFirstConnect) {
                mTabs.removeOnTabSelectedListener(mTabSelectListener);
                mTabs.getTabAt(tabIndex).select();
                mTabs.addOnTabSelectedListener(mTabSelectListener);
            } else {
                mTabs.getTabAt(tabIndex).select();
            }

        }

    }

    /**
     * Modes 0 and 2 load their stored level, and mode 1 pins the bar at 0 and locks it. Any other
     * value leaves the progress unchanged and the bar enabled.
     */
    private void setSbEnable(int values) {
        boolean isOpen = true;
        KEY_CE_V = values;
        if (values == 0) {
            isOpen = true;
            mSbValuse = (int) SPUtils.get("key_CF", 0);
            sbNoiseValue.setProgress((int) SPUtils.get("key_CF", 0));
            tvSbNoiseValue.setText(mSbValuse + "%");
        } else if (values == 1) {
            isOpen = false;
            // mSbValuse keeps its previous value in mode 1.
            sbNoiseValue.setProgress(0);
            tvSbNoiseValue.setText("0%");

        } else if (values == 2) {
            isOpen = true;
            mSbValuse = (int) SPUtils.get("key_CG", 0);
            sbNoiseValue.setProgress(mSbValuse);
            tvSbNoiseValue.setText(mSbValuse + "%");
        }
        // All four flags follow isOpen, so in mode 1 the bar takes no input.
        sbNoiseValue.setClickable(isOpen);
        sbNoiseValue.setEnabled(isOpen);
        sbNoiseValue.setSelected(isOpen);
        sbNoiseValue.setFocusable(isOpen);
    }

    Handler mHandler;
    /**
     * Full status string from initConnect; it is set to null on disconnect, which makes
     * MSG_CONNECT_INIT_CONNECT reset all three stored defaults.
     */
    String initConnectStr = "";

    @Override
    public void showLoadingView() {
    }


    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.im_home_add_dev:
                intent = new Intent(getActivity(), DevListActivity.class);
                // 384 is the request code that onActivityResult checks.
                startActivityForResult(intent, 384);
                break;
            case R.id.im_change_name:

                // When goToSearch returns true, the click is abandoned; every action except adding
                // a device is guarded this way.
                if (mPresenter.goToSearch(getActivity()))
                    return;
                if (BtSppManager.getInstance().getSPP().isServiceAvailable()) {
                    // Passes the name stored under "key_CA" as the current name.
                    mPresenter.changeBtName(getActivity(), (String) SPUtils.get("key_CA", ""));
                } else {
                    Toast.makeText(getActivity(), "蓝牙未连接，请确认", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.rl_select_effect:
                if (mPresenter.goToSearch(getActivity()))
                    return;
                intent = new Intent(getActivity(), SoundEffectActivity.class);
                startActivity(intent);
                break;
            case R.id.rl_select_left:
                if (mPresenter.goToSearch(getActivity()))
                    return;
                intent = new Intent(getActivity(), EarKeyActivity.class);
                intent.putExtra("earKey", 0);
                startActivity(intent);
                break;
            case R.id.rl_select_right:
                if (mPresenter.goToSearch(getActivity()))
                    return;
                intent = new Intent(getActivity(), EarKeyActivity.class);
                intent.putExtra("earKey", 1);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 384) {
            if (resultCode == Activity.RESULT_OK) {
                // The picked device arrives as a parcelable under
                // BluetoothState.EXTRA_DEVICE_ADDRESS, so data must be non-null when the result is
                // RESULT_OK.
                BtDevBean mDevBean = (BtDevBean) data.getExtras().getParcelable(
                        BluetoothState.EXTRA_DEVICE_ADDRESS);
                if (mDevBean != null) {
                    LogUtil.d("this is result+++++" + mDevBean.getBtMac());
                    String address = (String) SPUtils.get("dev_address", devAddress);
                    // Picking the stored device again while its service state is 3 does nothing.
                    // Any other pick connects, saves name and address, and shows the connecting
                    // text.
                    if (address != null && address.equalsIgnoreCase(mDevBean.getBtMac())) {
                        if (mPresenter.getSPP().getServiceState() == 3) {//已经连接上,不作处理
                            return;
                        }
                    }
                    mPresenter.connect(mDevBean.getBtMac());
                    SPUtils.put("key_CA", mDevBean.getBtName());
                    SPUtils.put("dev_address", mDevBean.getBtMac());
                    devName = mDevBean.getBtName();
                    devAddress = mDevBean.getBtMac();
                    mTvDevName.setText(R.string.connect_doing);
                } else {
                    mTvDevName.setText(R.string.connect_tips);
                }
            } else if (requestCode == 385 && resultCode != Activity.RESULT_OK) {
                Toast.makeText(AppTrace.getContext(), "Bluetooth was not enabled.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After this, later connect and data events are not delivered to this fragment.
        BtSppManager.getInstance().removeConnectListener(this);
        BtSppManager.getInstance().removeDataReceiveListener(this);
        if (mHandler != null) {
            // Drops any pending reconnect, resend or disconnect message before the Handler is
            // released.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        mPresenter.disconnect();
    }

    /**
     * Each switch sends its command with 1 for on and 0 for off and stores the boolean under its
     * key. setChecked calls in initConnect and initDefault also reach here when they change the
     * state; onDateReceive detaches the listener for the game switch.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isCheck) {
        switch (buttonView.getId()) {
            case R.id.sw_autoTest:
                if (mPresenter.goToSearch(getActivity()))
                    return;
                int status = isCheck ? 1 : 0;
                BtSppManager.getInstance().sendData("AT+CD=" + status, true);
                SPUtils.put("key_CD", (Boolean) isCheck);
                break;
            case R.id.sw_gameModel:
                if (mPresenter.goToSearch(getActivity()))
                    return;
                int gameModelStatus = isCheck ? 1 : 0;
                BtSppManager.getInstance().sendData("AT+CL=" + gameModelStatus, true);
                SPUtils.put("key_CL", (Boolean) isCheck);
                break;
            case R.id.sw_sleepOut:
                if (mPresenter.goToSearch(getActivity()))
                    return;
                int sleepOutStatus = isCheck ? 1 : 0;
                BtSppManager.getInstance().sendData("AT+CK=" + sleepOutStatus, true);
                SPUtils.put("key_CK", (Boolean) isCheck);
                break;
            default:
                break;
        }

    }

    @Override
    public void onConnect(int status, String btName, String address) {
        // Status 1 starts the identity check: "AT+CB" is sent, and MSG_CB_RUN fires 3 s later
        // unless isSelfConnect removes it.
        if (status == 1) {
            devName = btName;
            devAddress = address;
            SPUtils.put("dev_address", address);
            mTvDevName.setText(getString(R.string.connect_doing));
            BtSppManager.getInstance().sendData("AT+CB", true);
            mHandler.sendEmptyMessageDelayed(MSG_CB_RUN, 3000);
            // Stored as "name,address", the same format isSelfConnect writes.
            SPUtils.put("dev_bean", btName + "," + address);

        } else if (status == 2) {
            mTvDevName.setText(R.string.connect_fail);
            mImHomeAddDev.setImageResource(R.mipmap.add_dev_icon);
            LogUtil.d("蓝牙连接失败，请重试");
            initDefault();
            for (int i = 0; i < mTabs.getTabCount(); i++) {
                View mView = mTabs.getTabAt(i).view;
                mView.setClickable(true);
            }
        } else {
            // null makes the next MSG_CONNECT_INIT_CONNECT reset "key_CM", "key_CN" and "key_VER";
            // the presenter's init state is cleared too.
            initConnectStr = null;
            mTvDevName.setText(R.string.connect_cut);
            mImHomeAddDev.setImageResource(R.mipmap.add_dev_icon);
            LogUtil.d("蓝牙已经断开");
            mPresenter.clearInitConnect();
            initDefault();
            for (int i = 0; i < mTabs.getTabCount(); i++) {
                View mView = mTabs.getTabAt(i).view;
                mView.setClickable(true);
            }
        }
    }

    @Override
    public void onDateReceive(byte[] data, String msg) {
        LogUtil.d("recervice+++++++" + msg + "****" + new String(data));
        // Messages holding "OK", "CC=", "CE=" or "CL=" are handled here, and everything else goes
        // to the presenter's initDefault parser. A message with "OK" but none of the three keys is
        // consumed with no effect.
        if (msg.contains("OK") || msg.contains("CC=") || msg.contains("CE=") || msg.contains("CL=")) {
            if (msg.contains("CC=")) {
                // The value is the text after the first "=", so "CC=80" stores "80" and then
                // redraws the progress rings.
                String[] name = msg.split("=");
                SPUtils.put("key_CC", name[1]);
                initEle();
            } else if (msg.contains("CE=")) {
                String[] name = msg.split("=");
                // Example: "CE=2" stores 2, selects tab 2 with the listener detached and loads
                // "key_CG" into the bar. A non-numeric value throws NumberFormatException.
                SPUtils.put("key_CE", Integer.parseInt(name[1]));
                KEY_CE_V = (int) SPUtils.get("key_CE", 1);
                mTabs.removeOnTabSelectedListener(mTabSelectListener);
                mTabs.getTabAt(KEY_CE_V).select();
                mTabs.addOnTabSelectedListener(mTabSelectListener);
                setSbEnable(KEY_CE_V);

            } else if (msg.contains("CL=")) {
                String[] name = msg.split("=");
                SPUtils.put("key_CL", Integer.parseInt(name[1]) == 1);
                // Detached so reflecting the device state does not send "AT+CL" back.
                mSwGameModel.setOnCheckedChangeListener(null);
                mSwGameModel.setChecked((boolean) SPUtils.get("key_CL", false));
                mSwGameModel.setOnCheckedChangeListener(this);
            }

        } else {
            mPresenter.initDefault(msg);
        }
    }


    @Override
    public void onChangeName(String name) {
        mTvDevName.setText(name);
    }

    /**
     * Compares the device key with the presenter's value for devAddress, left-padded to two
     * characters, so "5" becomes "05". A match restores OTA data, saves "dev_bean", cancels both
     * timed messages and shows the name; otherwise the chain continues to the disconnect.
     */
    @Override
    public void isSelfConnect(String key) {
        String appKey = mPresenter.isSelfDev(devAddress);
        if (appKey.length() == 1) {
            appKey = "0" + appKey;
        }
        LogUtil.d(key + "++isSelfConnect++++" + mPresenter.isSelfDev(devAddress) + "++++" + appKey);
        if (key.equalsIgnoreCase(appKey)) {


            String tmpName = devName + "," + devAddress;
            mPresenter.recoverOtaData(devAddress);
            SPUtils.put("dev_bean", tmpName);

            mHandler.removeMessages(MSG_CB_RUN);
            mTvDevName.setText("" + devName);
            mHandler.removeMessages(MSG_DISCONNECT_RUN);
        }
    }

    /**
     * Applies stored state to the views after the initial status arrives. Rescheduling
     * MSG_CONNECT_INIT_CONNECT means repeated calls finalise only once, 1.5 s after the last call.
     */
    @Override
    public void initConnect(String allStr) {
        initEle();
        mSwAutoTest.setChecked((boolean) SPUtils.get("key_CD", false));
        mSwSleepOut.setChecked((boolean) SPUtils.get("key_CK", false));

        tvSelectLeftInfo02.setText(getString(R.string.noise_press_key_values, mPresenter.getLeftRightInfo02().get(0)));
        tvSelectRightInfo02.setText(getString(R.string.noise_press_key_values, mPresenter.getLeftRightInfo02().get(1)));
        tvSelectLeftInfo.setText(mPresenter.getLeftRightInfo().get(0));
        tvSelectRightInfo.setText(mPresenter.getLeftRightInfo().get(1));
        initConnectStr = allStr;
        LogUtil.v(initConnectStr + "====this is connnect ");
        mHandler.removeMessages(MSG_CONNECT_INIT_CONNECT);
        mHandler.sendEmptyMessageDelayed(MSG_CONNECT_INIT_CONNECT, 1500);

        // The first comma-separated field of "key_CB" (default "02") is looked up in EarPhone's IC
        // map; an unknown key gives null text.
        String icStr = ((String) SPUtils.get("key_CB", "02")).split(",")[0];
        mTvIcName.setText(EarPhone.getIcMap().get(icStr));
    }

    /**
     * A value containing "04" forces tab 1 without sending and locks all tabs. One containing "03"
     * reselects the current mode and unlocks them. "04" is checked first, and other values change
     * nothing.
     */
    @Override
    public void onDevVersion(String num) {
        if (num.contains("04")) {
            LogUtil.d("this is 04");
            switchToTab(1, true);
            for (int i = 0; i < mTabs.getTabCount(); i++) {
                View mView = mTabs.getTabAt(i).view;
                mView.setClickable(false);
            }
        } else if (num.contains("03")) {
            LogUtil.d("this is 04");
            switchToTab(KEY_CE_V, true);
            for (int i = 0; i < mTabs.getTabCount(); i++) {
                View mView = mTabs.getTabAt(i).view;
                mView.setClickable(true);
            }
        }
    }

    /**
     * getEle order is left, right, base at indexes 0, 1, 2; each ring and its percent text read
     * the same entry.
     */
    private void initEle() {
        mSbBaseInfo.setProgress(mPresenter.getEle().get(2));
        mSbLeftInfo.setProgress(mPresenter.getEle().get(0));
        mSbRightInfo.setProgress(mPresenter.getEle().get(1));
        mTvBaseInfo.setText(String.valueOf(mPresenter.getEle().get(2)) + "%");
        mTvLeftInfo.setText(String.valueOf(mPresenter.getEle().get(0)) + "%");
        mTvRightInfo.setText(String.valueOf(mPresenter.getEle().get(1)) + "%");
    }

    /**
     * Restores the disconnected look: mode 1, zero rings, switches off. Selecting tab 1 goes
     * through the attached listener when it changes the selection, so switchToTab also sends
     * "AT+CE=1".
     */
    public void initDefault() {
        KEY_CE_V = 1;
        mTabs.getTabAt(1).select();
        setSbEnable(KEY_CE_V);
        mSbBaseInfo.setProgress(0);
        mSbLeftInfo.setProgress(0);
        mSbRightInfo.setProgress(0);
        mTvBaseInfo.setText("0%");
        mTvLeftInfo.setText("0%");
        mTvRightInfo.setText("0%");
        mSwAutoTest.setChecked(false);
        mSwSleepOut.setChecked(false);
        mSwGameModel.setChecked(false);
        String[] sound_EQ_title = AppTrace.getContext().getResources().getStringArray(R.array.sound_EQ_title);
        int num = (int) SPUtils.get(getActivity(), "key_CH", 0);
        if (num <= 0) {
            num = 0;
        }
        if (num >= 6) {
            num = 6;
        }

        tvSelectEffectValue.setText(sound_EQ_title[num]);
    }

    @Override
    public boolean handleMessage(@NonNull Message msg) {
        switch (msg.what) {
            case MSG_CB_RUN:
                // Resends "AT+CB" once and disconnects 2 s later, so a failed identity check drops
                // the link about 5 s after onConnect.
                LogUtil.d("this is ++++MSG_CB_RUN===");

                BtSppManager.getInstance().sendData("AT+CB", true);
                mHandler.sendEmptyMessageDelayed(MSG_DISCONNECT_RUN, 2000);//没有收到数据，就断开
                break;
            case MSG_DISCONNECT_RUN:
                LogUtil.d("this is ++++MSG_DISCONNECT_RUN===");
                mPresenter.disconnect();
                break;
            case MSG_CONNECT_AU:
                // The presenter's remembered device takes priority; otherwise a non-empty stored
                // address is connected directly, with the connecting text shown.
                devAddress = (String) SPUtils.get("dev_address", "");
                devName = (String) SPUtils.get("key_CA", "");
                BtDevBean bean = mPresenter.getConnectBLE();
                if (bean != null) {
                    if (!TextUtils.isEmpty(bean.getBtMac())) {
                        if (!BtSppManager.getInstance().isConnect()) {
                            mPresenter.connect(bean.getBtMac());
                        }
                    }
                } else {
                    if (!TextUtils.isEmpty(devAddress)) {
                        mTvDevName.setText(R.string.connect_doing);
                        mPresenter.connect(devAddress);
                    }



                }
                break;
            case MSG_CONNECT_INIT_CONNECT:
                // Stored defaults are written for values the status string did not include, or for
                // all three when initConnectStr is null.
                if (initConnectStr == null) {
                    SPUtils.put("key_CM", 0);
                    SPUtils.put("key_CN", 0);
                    SPUtils.put("key_VER", "1_1_1_1_1_100000_20220905_L");
                } else {
                    if (!initConnectStr.contains("CM=")) {
                        SPUtils.put("key_CM", 0);
                    }
                    if (!initConnectStr.contains("CN=")) {
                        SPUtils.put("key_CN", 0);
                    }
                    if (!initConnectStr.contains("VER=")) {
                        SPUtils.put("key_VER", "1_1_1_1_1_100000_20220905_L");
                    }
                }


                String[] sound_EQ_title = AppTrace.getContext().getResources().getStringArray(R.array.sound_EQ_title);
                int num = (int) SPUtils.get(getActivity(), "key_CH", 0);
                if (num <= 0) {
                    num = 0;
                }
                if (num >= 6) {
                    num = 6;
                }

                tvSelectEffectValue.setText(sound_EQ_title[num]);
                // Clamped to the last index, so a stored 7 uses index 3.
                int CM_NUM = (int) SPUtils.get("key_CM", 0);
                if (CM_NUM >= imagesList.size()) {
                    CM_NUM = imagesList.size() - 1;
                }
                mImHomeAddDev.setImageResource(imagesList.get(CM_NUM));
                break;
        }
        return false;
    }
}
