/*
 * Drives the main headset screen: it connects to a Bluetooth SPP device through the BtSppManager
 * singleton, shows battery levels, the noise-control mode and feature switches, and sends text
 * commands such as "AT+CE=2" when the user changes a control. Each value sent or received is also
 * written to SPUtils, and the screen is rebuilt from those stored values on resume, on connect and
 * on reset. Replies arrive in two ways: raw messages come through onDateReceive, and parsed
 * results come through the presenter's IView callbacks. A Handler on this fragment runs timed
 * steps: auto-connect after startup, repeated identity checks after a connection, and deferred
 * defaults after initConnect. initView must run before initData, because initData schedules a
 * message on the handler that initView creates.
 */
package com.ixreno.contro.gearphone.module.main.fragment.dev.v;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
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

import app.akexorcist.bluetotohspp.library.BluetoothState;

import com.ixreno.contro.blelibrary.tool.LogUtil;
import com.ixreno.contro.gearphone.R;
import com.ixreno.contro.gearphone.base.BasePresenterFragment;
import com.ixreno.contro.gearphone.manager.BtSppManager;
import com.ixreno.contro.gearphone.module.constant.EarPhone;
import com.ixreno.contro.gearphone.module.main.bean.BtDevBean;
import com.ixreno.contro.gearphone.module.main.fragment.dev.p.DevFragmentPresenter;
import com.ixreno.contro.gearphone.module.main.v.DevInfoActivity;
import com.ixreno.contro.gearphone.module.main.v.DevListActivity;
import com.ixreno.contro.gearphone.module.main.v.EarKey02Activity;
import com.ixreno.contro.gearphone.module.main.v.EarKeyActivity;
import com.ixreno.contro.gearphone.module.main.v.HeadMovementsActivity;
import com.ixreno.contro.gearphone.module.main.v.SoundEffectActivity;
import com.ixreno.contro.gearphone.utils.AppTrace;
import com.ixreno.contro.gearphone.utils.SPUtils;
import com.ixreno.contro.gearphone.widget.CircularSeekBar;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the presenter's view, the click and switch listener, the SPP connection and data
 * listener, and the Handler callback, so all device events and timers come back to this one
 * object.
 */
public class DevFragment extends BasePresenterFragment<DevFragmentPresenter, DevFragmentPresenter.IView> implements DevFragmentPresenter.IView, View.OnClickListener, BtSppManager.SppConnectListener, BtSppManager.SppDataReceiveListener, CompoundButton.OnCheckedChangeListener, Handler.Callback {
    /**
     * What codes handled in handleMessage; MSG_CB_RUN and MSG_DISCONNECT_RUN form the post-connect
     * identity check, and the other two are one-shot delayed steps.
     */
    private static final int MSG_CB_RUN = 1;
    private static final int MSG_DISCONNECT_RUN = 2;
    private static final int MSG_CONNECT_AU = 3;
    private static final int MSG_CONNECT_INIT_CONNECT = 4;
    private ImageView mImHomeAddDev, mImChangeName;
    Handler mHandler;
    private TextView tv_ic_name;
    private TextView mTvDevName, tv_select_left_title, tv_select_right_title;
    private RelativeLayout mRlSelectEffect, rl_select_version, mRlConversationalAwareness, mRlHeadMovements;
    Switch mSWConversationalAwareness;
    TextView iv_open_uncap_title_tip, tvSbNoiseValue;
    private RelativeLayout mRlSelectLeft;
    private RelativeLayout mRlSelectRight;
    private TextView mTvBaseInfo;
    private TextView mTvLeftInfo;
    private TextView mTvRightInfo;
    Switch mSwAutoTest;
    private TextView tvSelectEffectValue;
    private TextView tvSelectLeftInfo;
    private TextView tvSelectLeftInfo02;
    private TextView tvSelectRightInfo;
    private TextView tvSelectRightInfo02;
    private String devName, devAddress;
    /**
     * Current noise-control mode as the device numbers it (0 to 3), the value sent after "AT+CE=";
     * modes 0 and 2 are the only ones that enable the slider and choose its storage key.
     */
    int KEY_CE_V = 1;
    private TabLayout mTabs;
    private CircularSeekBar mSbBaseInfo, mSbLeftInfo, mSbRightInfo;
    Switch mSwSleepOut, mSwGameModel, mSwOpenUncap;
    /**
     * Parallel lists, the same index gives a tab's title and icon; both are rebuilt on every
     * initTab call.
     */
    private static List<String> tabTitles;
    private static List<Integer> tabResIds;
    SeekBar sbNoiseValue;
    /**
     * Slider value waiting to be sent; it is set by user drags or loaded from key_CF or key_CG,
     * and sent when the drag ends.
     */
    int mSbValuse;
    /**
     * Home icon images indexed by the stored key_CM value, which handleMessage clamps to the last
     * index.
     */
    private static final List<Integer> imagesList = new ArrayList<>();

    static {
        imagesList.add(R.mipmap.add_dev_default);
        imagesList.add(R.mipmap.add_dev_default);
        imagesList.add(R.mipmap.add_dev_default);
        imagesList.add(R.mipmap.add_dev_default);
    }

    /**
     * 初始化Presenter
     *
     * @return BasePresenter
     */
    @Override
    protected DevFragmentPresenter initPresenter() {
        return new DevFragmentPresenter();
    }

    /**
     * 获取布局文件资源
     *
     * @return 布局文件layoutId
     */
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_dev;
    }

    /**
     * 初始化组件
     *
     * @param view rootView
     */
    @Override
    protected void initView(View view) {
        super.initView(view);
        // The Handler uses the looper of the thread that runs initView, and this fragment is its
        // callback; initData and onConnect post to it, so it must exist before either runs.
        mHandler = new Handler(this);
        mImHomeAddDev = (ImageView) view.findViewById(R.id.im_home_add_dev);
        mImHomeAddDev.setOnClickListener(this);

        mImChangeName = (ImageView) view.findViewById(R.id.im_change_name);
        mImChangeName.setOnClickListener(this);
        mTvDevName = view.findViewById(R.id.tv_dev_name);
        mRlSelectEffect = view.findViewById(R.id.rl_select_effect);
        mRlSelectEffect.setOnClickListener(this);
        mRlSelectLeft = view.findViewById(R.id.rl_select_left);
        mRlSelectLeft.setOnClickListener(this);
        mRlSelectRight = view.findViewById(R.id.rl_select_right);
        mRlSelectRight.setOnClickListener(this);
        rl_select_version = view.findViewById(R.id.rl_select_version);
        mRlConversationalAwareness = view.findViewById(R.id.rl_conversational_awareness);
        mSWConversationalAwareness = view.findViewById(R.id.sw_conversational_awareness);
        mRlHeadMovements = view.findViewById(R.id.rl_head_movements);
        rl_select_version.setOnClickListener(this);
        mRlConversationalAwareness.setOnClickListener(this);
        mRlHeadMovements.setOnClickListener(this);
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
        mSwOpenUncap = view.findViewById(R.id.sw_open_uncap);
        iv_open_uncap_title_tip = view.findViewById(R.id.iv_open_uncap_title_tip);
        tvSelectLeftInfo = view.findViewById(R.id.tv_select_left_info);
        tvSelectLeftInfo02 = view.findViewById(R.id.tv_select_left_info02);
        tv_select_left_title = view.findViewById(R.id.tv_select_left_title);
        tv_select_right_title = view.findViewById(R.id.tv_select_right_title);
        tvSelectRightInfo = view.findViewById(R.id.tv_select_right_info);
        tvSelectRightInfo02 = view.findViewById(R.id.tv_select_right_info02);
        tvSelectEffectValue = view.findViewById(R.id.tv_select_effect_value);
        tvSbNoiseValue = view.findViewById(R.id.tv_sb_noise_value);
        sbNoiseValue = view.findViewById(R.id.sb_noise_value);
        // initTab restores KEY_CE_V from storage, so the slider listener below sees the stored
        // mode from the start.
        initTab(view);

        sbNoiseValue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Only user drags update mSbValuse; setProgress calls from setSbEnable pass false
                // here and leave the label as setSbEnable writes it.
                if (b) {
                    mSbValuse = i;
                    tvSbNoiseValue.setText(mSbValuse + "%");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The value goes to the device only in modes 0 and 2; for example, in mode 2 a
                // drag ending at 40 sends "AT+CG=40" and stores 40 under key_CG. In other modes
                // setSbEnable has disabled the slider.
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
        // Clamps the stored effect index to 0..6 before indexing, so sound_EQ_title must hold at
        // least seven entries.
        int num = (int) SPUtils.get(getActivity(), "key_CH", 0);
        if (num <= 0) num = 0;
        if (num >= 6) num = 6;
        tvSelectEffectValue.setText(sound_EQ_title[num]);

        tv_ic_name = view.findViewById(R.id.tv_ic_name);
        // Clears the head-movement flag each time the view is built; initConnect shows that row
        // only if the flag has been set true again since.
        SPUtils.put("key_head_show", false);
    }

    /**
     * 初始化数据
     */
    @Override
    protected void initData() {
        super.initData();
        mPresenter.initSPP(getActivity());
        // The SPP server is started only when the Bluetooth adapter is on; the listeners below are
        // registered either way.
        if (BtSppManager.getInstance().getSPP().isBluetoothEnabled()) {
            BtSppManager.getInstance().startServer();
        }
        BtSppManager.getInstance().addConnectListener(this);

        BtSppManager.getInstance().addDataReceiveListener(this);
        // Auto-connect is deferred 1.5 seconds through MSG_CONNECT_AU rather than called directly.
        mHandler.sendEmptyMessageDelayed(MSG_CONNECT_AU, 1500);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the stored titles, key texts and effect name on each resume, so values stored
        // while another screen was on top are shown.
        changeEffectTitle();
        String[] sound_EQ_title = AppTrace.getContext().getResources().getStringArray(R.array.sound_EQ_title);
        int num = (int) SPUtils.get(getActivity(), "key_CH", 0);
        if (num <= 0) num = 0;
        if (num >= 6) num = 6;
        tvSelectEffectValue.setText(sound_EQ_title[num]);
        mPresenter.connect();
    }

    /**
     * 按设备版本刷新左右耳按键的标题与说明
     */
    private void changeEffectTitle() {
        mPresenter.getLeftRightInfo02();
        // key_CB holds comma-separated fields and the first is the device version; with nothing
        // stored, the default "02" selects the 02 layout.
        String[] ss = ((String) SPUtils.get("key_CB", "02")).split(",");
        String mDevVersion = ss[0];
        String tmpLTitle, tmpRTitle, tmpLStr, tmpRStr;
        // Any version containing "02" uses the 02 titles and a per-ear text from
        // getLeftRightInfo02; other versions take the two texts from the list at indices 0 (left)
        // and 1 (right).
        if (mDevVersion.contains("02")) {
            tmpLTitle = getString(R.string.ear_key_left_title_02);
            tmpRTitle = getString(R.string.ear_key_right_title_02);
            tmpLStr = getString(R.string.noise_press_key_values_02, (int) SPUtils.get(getActivity(), "key_CJ_L", 0));
            tmpRStr = getString(R.string.noise_press_key_values_02, (int) SPUtils.get(getActivity(), "key_CJ_R", 0));
            tvSelectLeftInfo.setText(mPresenter.getLeftRightInfo02(true));
            tvSelectRightInfo.setText(mPresenter.getLeftRightInfo02(false));
            iv_open_uncap_title_tip.setText(getString(R.string.iv_open_uncap_title_tip_02));
        } else {
            tmpLTitle = getString(R.string.ear_key_left_title);
            tmpRTitle = getString(R.string.ear_key_right_title);
            tmpLStr = getString(R.string.noise_press_key_values, (int) SPUtils.get(getActivity(), "key_CJ_L", 0));
            tmpRStr = getString(R.string.noise_press_key_values, (int) SPUtils.get(getActivity(), "key_CJ_R", 0));
            iv_open_uncap_title_tip.setText(getString(R.string.iv_open_uncap_title_tip_03));
            tvSelectLeftInfo.setText(mPresenter.getLeftRightInfo().get(0));
            tvSelectRightInfo.setText(mPresenter.getLeftRightInfo().get(1));
        }
        tv_select_left_title.setText(tmpLTitle);
        tv_select_right_title.setText(tmpRTitle);
        tvSelectLeftInfo02.setText(tmpLStr);
        tvSelectRightInfo02.setText(tmpRStr);
    }

    private void initTab(View view) {
        // Restores the last mode, defaulting to 1, which getTabIndexByATCEKey maps to tab 0.
        KEY_CE_V = (int) SPUtils.get("key_CE", 1);
        tabTitles = new ArrayList<>();
        tabTitles.add(getString(R.string.noise_close_title));
        tabTitles.add(getString(R.string.noise_full_title));
        tabTitles.add(getString(R.string.noise_adapter_title));
        tabTitles.add(getString(R.string.noise_down_title));

        tabResIds = new ArrayList<>();
        tabResIds.add(R.drawable.noise_close_bt);
        tabResIds.add(R.drawable.noise_well_bt);
        tabResIds.add(R.drawable.noise_adapter_bt);
        tabResIds.add(R.drawable.noise_down_bt);
        mTabs = view.findViewById(R.id.tl_noise_tabs);
        mTabs.setTabMode(TabLayout.MODE_FIXED);

        // Tabs are added in list order, so a tab's position is the index that getATCEKeyByTabIndex
        // converts to a device mode.
        for (int i = 0; i < tabTitles.size(); i++) {
            String file_name = tabTitles.get(i);
            int res = tabResIds.get(i);
            View _view = getTabView(file_name, res);
            mTabs.addTab(mTabs.newTab().setCustomView(_view), i);
        }
        // The listener is attached only after all tabs exist, so the first tab, which TabLayout
        // selects on its own when it is added, sends no command.
        mTabs.addOnTabSelectedListener(mTabSelectListener);
    }

    TabLayout.OnTabSelectedListener mTabSelectListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // A user tap reaches switchToTab with b false, so the new mode is sent to the device.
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

    private View getTabView(String file_name, int res_id) {
        // Inflates with no parent; the tab itself sizes the view once it is set as the custom
        // view.
        View view = LayoutInflater.from(AppTrace.getContext()).inflate(R.layout.item_bottom_tab, null);
        view.setTag(file_name);
        ImageView tab_icon = view.findViewById(R.id.tab_icon);
        TextView tab_text = view.findViewById(R.id.tab_text);
        if (!TextUtils.isEmpty(file_name)) {
            tab_text.setText(file_name);
        }
        if (res_id != 0) {
            tab_icon.setImageResource(res_id);
        }
        return view;
    }

    /**
     * With b false, for a user tap, the new mode is sent as "AT+CE=<mode>"; with b true, only the
     * UI is synced and the listener is detached during select so onTabSelected does not fire and
     * send again. For example, position 1 becomes mode 2, and the slider is enabled with the
     * key_CG value. Out-of-range positions throw in getATCEKeyByTabIndex before the bounds check
     * is reached.
     */
    public void switchToTab(int position, boolean b) {
        KEY_CE_V = getATCEKeyByTabIndex(position);
        setSbEnable(KEY_CE_V);
        SPUtils.put("key_CE", KEY_CE_V);
        LogUtil.d("this is switchToTab++++" + b);
        if (!b) {
            BtSppManager.getInstance().sendData("AT+CE=" + KEY_CE_V, true);
        }
        if (position >= 0 && position < mTabs.getTabCount()) {
            if (b) {
                mTabs.removeOnTabSelectedListener(mTabSelectListener);
                mTabs.getTabAt(position).select();
                mTabs.addOnTabSelectedListener(mTabSelectListener);
            } else {
                // When called from the listener, the tab is already selected, so this select only
                // reaches onTabReselected, which only logs.
                mTabs.getTabAt(position).select();
            }

        }
    }

    /**
     * Sets the mode, then loads the slider from key_CF for mode 0 or key_CG for mode 2; every
     * other mode shows 0% and disables the slider in each input-related state.
     */
    private void setSbEnable(int values) {
        KEY_CE_V = values;
        boolean isOpen = false;
        LogUtil.d("this is setSbEnable=======CE=" + values);
        if (KEY_CE_V == 0) {
            isOpen = true;
            mSbValuse = (int) SPUtils.get("key_CF", 0);
            sbNoiseValue.setProgress((int) SPUtils.get("key_CF", 0));
            tvSbNoiseValue.setText(mSbValuse + "%");
        } else if (KEY_CE_V == 2) {
            isOpen = true;
            mSbValuse = (int) SPUtils.get("key_CG", 0);
            sbNoiseValue.setProgress(mSbValuse);
            tvSbNoiseValue.setText(mSbValuse + "%");
        } else {
            isOpen = false;
            sbNoiseValue.setProgress(0);
            tvSbNoiseValue.setText("0%");
        }
        sbNoiseValue.setClickable(isOpen);
        sbNoiseValue.setEnabled(isOpen);
        sbNoiseValue.setSelected(isOpen);
        sbNoiseValue.setFocusable(isOpen);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {

            case R.id.im_home_add_dev:
                intent = new Intent(getActivity(), DevListActivity.class);
                // Request code 384 is the one onActivityResult checks for the chosen device.
                startActivityForResult(intent, 384);
                break;
            case R.id.im_change_name:
                // When goToSearch returns true, the click ends here without acting; the same guard
                // comes before most actions below.
                if (mPresenter.goToSearch(getActivity())) return;
                // Renaming is offered only while the SPP service reports available, starting from
                // the stored key_CA name.
                if (BtSppManager.getInstance().getSPP().isServiceAvailable()) {
                    mPresenter.changeBtName(getActivity(), (String) SPUtils.get("key_CA", ""));

                } else {
                    Toast.makeText(getActivity(), "蓝牙未连接，请确认", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.rl_select_effect://音效选择
                if (mPresenter.goToSearch(getActivity())) return;
                intent = new Intent(getActivity(), SoundEffectActivity.class);
                startActivity(intent);
                break;
            case R.id.rl_select_left:
                if (mPresenter.goToSearch(getActivity())) return;
                // The version field of key_CB picks the key-setting screen; the "earKey" extra is
                // 0 for the left ear and 1 for the right.
                String mDevVersionLeft = ((String) SPUtils.get("key_CB", "02")).split(",")[0];
                if (mDevVersionLeft.contains("02")) {
                    intent = new Intent(getActivity(), EarKey02Activity.class);
                } else {
                    intent = new Intent(getActivity(), EarKeyActivity.class);
                }
                intent.putExtra("earKey", 0);
                startActivity(intent);
                break;
            case R.id.rl_select_right:
                if (mPresenter.goToSearch(getActivity())) return;
                String mDevVersionRight = ((String) SPUtils.get("key_CB", "02")).split(",")[0];
                if (mDevVersionRight.contains("02")) {
                    intent = new Intent(getActivity(), EarKey02Activity.class);
                } else {
                    intent = new Intent(getActivity(), EarKeyActivity.class);
                }
                intent.putExtra("earKey", 1);
                startActivity(intent);
                break;
            case R.id.rl_head_movements:
                // The head-movement screen opens without the goToSearch guard.
                intent = new Intent(getActivity(), HeadMovementsActivity.class);
                startActivity(intent);
                break;
            case R.id.rl_select_version://版本信息
                if (mPresenter.goToSearch(getActivity())) return;
                String mDevVersion = ((String) SPUtils.get("key_CB", "02")).split(",")[0];
                intent = new Intent(getActivity(), DevInfoActivity.class);
                intent.putExtra("earKey", 1);
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 384 matches the request code used to open DevListActivity.
        if (requestCode == 384) {
            if (resultCode == Activity.RESULT_OK) {
                Bundle result = data.getExtras();
                // A RESULT_OK reply must carry extras, since getExtras() is read without a null
                // check; the chosen device is a BtDevBean parcel under
                // BluetoothState.EXTRA_DEVICE_ADDRESS.
                BtDevBean mDevBean = result.getParcelable(BluetoothState.EXTRA_DEVICE_ADDRESS);
                if (mDevBean != null) {
                    LogUtil.d("this is result+++++" + mDevBean.getBtMac());
                    // Falls back to the address from the last onConnect when none is stored.
                    String address = (String) SPUtils.get("dev_address", devAddress);
                    int mSPPConnectState = mPresenter.getSPP().getServiceState();
                    // No reconnect when the chosen MAC matches the saved address (ignoring case)
                    // and the service is already connected.
                    if (address != null && address.equalsIgnoreCase(mDevBean.getBtMac()) && (mSPPConnectState == BluetoothState.STATE_CONNECTED)) {
                        return;
                    } else {
                        // Stores the new device's name and MAC right after asking the presenter to
                        // connect; the label shows "connecting" until onConnect reports a result.
                        mPresenter.connect(mDevBean.getBtMac());
                        SPUtils.put("key_CA", mDevBean.getBtName());
                        SPUtils.put("dev_address", mDevBean.getBtMac());
                        devName = mDevBean.getBtName();
                        devAddress = mDevBean.getBtMac();
                        mTvDevName.setText(R.string.connect_doing);
                    }
                } else {
                    mTvDevName.setText(R.string.connect_tips);
                }
            } else if (requestCode == 385) {
                if (resultCode != Activity.RESULT_OK) {
                    Toast.makeText(AppTrace.getContext(), "Bluetooth was not enabled.", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing both listeners from the singleton stops it calling back into this destroyed
        // fragment.
        BtSppManager.getInstance().removeConnectListener(this);
        BtSppManager.getInstance().removeDataReceiveListener(this);
        if (mHandler != null) {
            // Drops any pending connect, identity-check or disconnect messages so none run after
            // destroy.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        mPresenter.disconnect();
    }

    @Override
    public void showLoadingView() {

    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isCheck) {
        switch (compoundButton.getId()) {
            case R.id.sw_autoTest:
                if (mPresenter.goToSearch(getActivity())) return;
                // Each switch sends its command with 1 for on and 0 for off, and stores the
                // boolean under its own key; for example, turning on sleep-out sends "AT+CK=1" and
                // stores true under key_CK.
                int status = isCheck ? 1 : 0;
                BtSppManager.getInstance().sendData("AT+CD=" + status, true);
                SPUtils.put("key_CD", isCheck);
                break;
            case R.id.sw_sleepOut:
                if (mPresenter.goToSearch(getActivity())) return;
                status = isCheck ? 1 : 0;
                BtSppManager.getInstance().sendData("AT+CK=" + status, true);
                SPUtils.put("key_CK", isCheck);
                break;
            case R.id.sw_gameModel:
                if (mPresenter.goToSearch(getActivity())) return;
                status = isCheck ? 1 : 0;
                BtSppManager.getInstance().sendData("AT+CL=" + status, true);
                SPUtils.put("key_CL", isCheck);
                break;
            // This switch and the conversational-awareness switch get their listener only in
            // initConnect and initDefault, not in initView.
            case R.id.sw_open_uncap:
                if (mPresenter.goToSearch(getActivity())) return;
                status = isCheck ? 1 : 0;
                BtSppManager.getInstance().sendData("AT+CO=" + status, true);
                SPUtils.put("key_CO", isCheck);
                break;
            case R.id.sw_conversational_awareness://对话感知
                if (mPresenter.goToSearch(getActivity())) return;
                status = isCheck ? 1 : 0;
                BtSppManager.getInstance().sendData("AT+VAD=" + status, true);
                SPUtils.put("KEY_VAD", isCheck);
                break;
        }
    }


    @Override
    public void onConnect(int state, String name, String address) {
        // After a connection, the fragment asks for the version with "AT+CB" and starts a 3-second
        // timer. If isSelfConnect matches the device first, it cancels the timers; if not,
        // MSG_CB_RUN asks again and disconnects 5 seconds later.
        if (state == BtSppManager.CONNECT_OK) {
            devName = name;
            devAddress = address;
            SPUtils.put("dev_address", devAddress);
            mTvDevName.setText(getString(R.string.connect_doing));
            BtSppManager.getInstance().sendData("AT+CB", true);
            mHandler.sendEmptyMessageDelayed(MSG_CB_RUN, 3000);
            SPUtils.put("dev_bean", name + "," + address);
        } else if (state == BtSppManager.CONNECT_FAIL) {
            mTvDevName.setText(R.string.connect_fail);
            mImHomeAddDev.setImageResource(R.mipmap.add_dev_icon);
            LogUtil.d("蓝牙连接失败，请重试");
            initDefault();
            for (int i = 0; i < mTabs.getTabCount(); i++) {
                mTabs.getTabAt(i).view.setClickable(true);
            }
        } else {
            // A null initConnectStr makes the next MSG_CONNECT_INIT_CONNECT store default values
            // for every key.
            initConnectStr = null;
            mTvDevName.setText(R.string.connect_cut);
            mImHomeAddDev.setImageResource(R.mipmap.add_dev_icon);
            LogUtil.d("蓝牙已经断开");
            mPresenter.clearInitConnect();
            initDefault();
            for (int i = 0; i < mTabs.getTabCount(); i++) {
                mTabs.getTabAt(i).view.setClickable(true);
            }
        }
    }

    @Override
    public void onDateReceive(byte[] data, String msg) {

        LogUtil.d("receive cmd=" + msg + "data=" + new String(data));
        // Replies containing "OK", "CC=", "CE=" or "AT+CL=" are handled here, and every other
        // message goes to the presenter; a plain "OK" with none of the keys is dropped. The text
        // after the first '=' must be present, and for CE and CL it must be an integer, or split
        // or parseInt throws.
        if (msg.contains("OK") || msg.contains("CC=") || msg.contains("CE=") || msg.contains("AT+CL=")) {
            if (msg.contains("CC=")) {
                String[] name = msg.split("=");
                // Stores the battery reply text; initEle then redraws the three battery bars from
                // presenter.getEle().
                SPUtils.put("key_CC", name[1]);
                initEle();
            } else if (msg.contains("CE=")) {
                String[] name = msg.split("=");
                // For example, "CE=0" stores 0, selects tab 3 without sending a command (listener
                // detached), and enables the slider with the key_CF value.
                SPUtils.put("key_CE", Integer.parseInt(name[1]));
                KEY_CE_V = (int) SPUtils.get("key_CE", 1);
                LogUtil.d("this is setSbEnable===2222====CE=" + KEY_CE_V);
                mTabs.removeOnTabSelectedListener(mTabSelectListener);
                mTabs.getTabAt(getTabIndexByATCEKey(KEY_CE_V)).select();
                mTabs.addOnTabSelectedListener(mTabSelectListener);

                setSbEnable(KEY_CE_V);
            } else if (msg.contains("AT+CL=")) {
                String[] name = msg.split("=");
                SPUtils.put("key_CL", Integer.parseInt(name[1]) == 1);
                // The listener is detached so the device's own state is not sent back as a new
                // "AT+CL" command.
                mSwGameModel.setOnCheckedChangeListener(null);
                mSwGameModel.setChecked((boolean) SPUtils.get("key_CL", false));
                mSwGameModel.setOnCheckedChangeListener(this);
            }

        } else {
            mPresenter.initDefault(msg);
        }
    }

    private int processKeyCeVValue(int value) {
        LogUtil.d("this is processKeyCeVValue=======CE=" + value);
        switch (value) {
            case 0:
                return 3;
            case 1:
                return 0;
            case 2:
                return 1;
            case 3:
                return 2;
            default:
                throw new IllegalArgumentException("Invalid KEY_CE_V value: " + value);

        }
    }

    private int tabKeyCeVValue(int value) {
        LogUtil.d("this is tabKeyCeVValue=======CE=" + value);
        switch (value) {
            case 0:
                return 1;
            case 1:
                return 2;
            case 2:
                return 3;
            case 3:
                return 0;
            default:
                throw new IllegalArgumentException("Invalid KEY_CE_V value: " + value);

        }
    }

    /**
     * Maps a tab position to a device mode: tab 0 gives 1, 1 gives 2, 2 gives 3, and 3 gives 0.
     * Other values throw.
     */
    private int getATCEKeyByTabIndex(int tabIndex) {
        switch (tabIndex) {
            case 0:
                return 1;
            case 1:
                return 2;
            case 2:
                return 3;
            case 3:
                return 0;
            default:
                throw new IllegalArgumentException("Invalid index value: " + tabIndex);

        }
    }

    /**
     * The inverse of getATCEKeyByTabIndex, for example mode 0 gives tab 3. Values outside 0..3
     * throw, so a stored or received mode must stay in that range.
     */
    private int getTabIndexByATCEKey(int ATCEKey) {
        switch (ATCEKey) {
            case 0:
                return 3;
            case 1:
                return 0;
            case 2:
                return 1;
            case 3:
                return 2;
            default:
                throw new IllegalArgumentException("Invalid ATCEKey value: " + ATCEKey);

        }
    }

    @Override
    public void onChangeName(String name) {
        mTvDevName.setText(name);
    }

    @Override
    public void isSelfConnect(String icVison) {
        //if matched then save the device and show its name
        String appKey = mPresenter.isSelfDev(devAddress);
        if (appKey.length() == 1) {
            appKey = "0" + appKey;
        }
        LogUtil.d(icVison + "++isSelfConnect++++" + mPresenter.isSelfDev(devAddress) + "++++" + appKey);
        if (icVison.equalsIgnoreCase(appKey)) {
            String tmpName = devName + "," + devAddress;
            mPresenter.recoverOtaData(devAddress);
            SPUtils.put("dev_bean", tmpName);
            mHandler.removeMessages(MSG_CB_RUN);

            mTvDevName.setText("" + devName);
            mHandler.removeMessages(MSG_DISCONNECT_RUN);
        }
    }

    /**
     * Holds "" before the first initConnect, the last string passed to initConnect, or null after
     * a disconnect; MSG_CONNECT_INIT_CONNECT reads it.
     */
    String initConnectStr = "";

    @Override
    public void initConnect(String str) {
        initEle();
        // These two switches keep their listeners, so a changed state here goes through
        // onCheckedChanged and sends "AT+CD" or "AT+CK".
        mSwAutoTest.setChecked((boolean) SPUtils.get("key_CD", false));
        mSwSleepOut.setChecked((boolean) SPUtils.get("key_CK", false));
        mSwOpenUncap.setOnCheckedChangeListener(null);
        mSwOpenUncap.setChecked((boolean) SPUtils.get("key_CO", false));
        mSwOpenUncap.setOnCheckedChangeListener(this);

        mSWConversationalAwareness.setOnCheckedChangeListener(null);
        mSWConversationalAwareness.setChecked((boolean) SPUtils.get("KEY_VAD", false));
        mSWConversationalAwareness.setOnCheckedChangeListener(this);
        changeEffectTitle();
        initConnectStr = str;
        LogUtil.v(initConnectStr + "====this is connnect ");
        // Removing the pending message first means several initConnect calls within 1.5 seconds
        // lead to one deferred run.
        mHandler.removeMessages(MSG_CONNECT_INIT_CONNECT);
        mHandler.sendEmptyMessageDelayed(MSG_CONNECT_INIT_CONNECT, 1500);

        String icStr = ((String) SPUtils.get("key_CB", "02")).split(",")[0];
        // The IC label and the conversational-awareness row both depend on the version field of
        // key_CB.
        tv_ic_name.setText(EarPhone.getIcMap().get(icStr));
        setRlHeadMovementsVisibility(icStr);
        boolean isHeadShow = (boolean) SPUtils.get("key_head_show", false);
        mRlHeadMovements.setVisibility(isHeadShow ? View.VISIBLE : View.GONE);
    }

    private void setRlHeadMovementsVisibility(String icStr) {
        if (TextUtils.isEmpty(icStr)) return;
        // Chooses the conversational-awareness row from the IC code; empty codes return early, and
        // codes not listed leave the row unchanged.
        switch (icStr) {
            case "02E":
            case "04E":
            case "03E":
                mRlConversationalAwareness.setVisibility(View.GONE);
                break;
            case "05E":
            case "03M":
            case "06E":
                mRlConversationalAwareness.setVisibility(View.VISIBLE);
                break;
            case "14E":
                mRlConversationalAwareness.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onDevVersion(String version) {
        // Versions containing "04" or "02" force tab 1 (mode 2) and lock all tabs. Versions with
        // "03", "05" or "06" restore the stored mode and unlock them. Any other version leaves the
        // tabs unchanged.
        if (version.contains("04") || version.contains("02")) {
            LogUtil.d("this is 04");
            switchToTab(1, true);
            for (int i = 0; i < mTabs.getTabCount(); i++) {
                mTabs.getTabAt(i).view.setClickable(false);
            }
        } else if (version.contains("03") || version.contains("05")||version.contains("06")) {
            LogUtil.d("this is 03");
            switchToTab(getTabIndexByATCEKey(KEY_CE_V), true);
            for (int i = 0; i < mTabs.getTabCount(); i++) {
                mTabs.getTabAt(i).view.setClickable(true);
            }
        }
    }

    @Override
    public void onConversationalAwareness(boolean isOpen) {
        // A hidden row ignores the device state, and nothing is stored.
        if (mRlConversationalAwareness.getVisibility() == View.VISIBLE) {
            mSWConversationalAwareness.setChecked(isOpen);
            SPUtils.put("KEY_VAD", isOpen);
        }
    }

    @Override
    public void onHeadMovements(String open) {
        mRlHeadMovements.getVisibility();
    }

    private void initEle() {
        // presenter.getEle() holds left at index 0, right at 1 and the base at 2.
        mSbBaseInfo.setProgress((int) mPresenter.getEle().get(2));
        mSbLeftInfo.setProgress((int) mPresenter.getEle().get(0));
        mSbRightInfo.setProgress((int) mPresenter.getEle().get(1));
        mTvBaseInfo.setText(mPresenter.getEle().get(2) + "%");
        mTvLeftInfo.setText(mPresenter.getEle().get(0) + "%");
        mTvRightInfo.setText(mPresenter.getEle().get(1) + "%");
    }

    public void initDefault() {
        // The mode resets to 2, shown on tab 1; this select keeps the tab listener, so if the tab
        // actually changes, onTabSelected sends "AT+CE=2".
        KEY_CE_V = 2;
        mTabs.getTabAt(getTabIndexByATCEKey(KEY_CE_V)).select();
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
        mSwOpenUncap.setOnCheckedChangeListener(null);
        mSwOpenUncap.setChecked(false);
        mSwOpenUncap.setOnCheckedChangeListener(this);
        mSWConversationalAwareness.setOnCheckedChangeListener(null);
        mSWConversationalAwareness.setChecked(false);
        mSWConversationalAwareness.setOnCheckedChangeListener(this);

        String[] sound_EQ_title = AppTrace.getContext().getResources().getStringArray(R.array.sound_EQ_title);
        int num = (int) SPUtils.get(getActivity(), "key_CH", 0);
        if (num <= 0) num = 0;
        if (num >= 6) num = 6;
        tvSelectEffectValue.setText(sound_EQ_title[num]);

        String key_manu = (String) SPUtils.get("key_MANU", "");
        // The version row is shown only when key_MANU holds text.
        if (TextUtils.isEmpty(key_manu)) {
            rl_select_version.setVisibility(View.GONE);
        } else {
            rl_select_version.setVisibility(View.VISIBLE);
        }

        boolean isOpen = (boolean) SPUtils.get("KEY_VAD", false);
        // After being cleared above, this switch is set again from the stored KEY_VAD with its
        // listener attached, so a change sends "AT+VAD".
        mSWConversationalAwareness.setChecked(isOpen);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_CB_RUN:
                LogUtil.d("this is ++++MSG_CB_RUN===");
                BtSppManager.getInstance().sendData("AT+CB", true);
                mHandler.sendEmptyMessageDelayed(MSG_DISCONNECT_RUN, 5000);
                break;
            case MSG_DISCONNECT_RUN:
                LogUtil.d("this is ++++MSG_DISCONNECT_RUN===");
                mPresenter.disconnect();
                break;
            case MSG_CONNECT_AU:
                mPresenter.connect();
                break;
            case MSG_CONNECT_INIT_CONNECT:
                // Each of key_CM, key_CN and key_VER gets a default value unless its "CM=", "CN="
                // or "VER=" tag is in the last initConnect string; after a disconnect, all three
                // are reset.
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
                if (num <= 0) num = 0;
                if (num >= 6) num = 6;
                tvSelectEffectValue.setText(sound_EQ_title[num]);
                int CM_NUM = (int) SPUtils.get("key_CM", 0);
                // Clamps the icon index to the last image, so a stored key_CM of 7 uses index 3.
                if (CM_NUM >= imagesList.size()) CM_NUM = imagesList.size() - 1;
                mImHomeAddDev.setImageResource(imagesList.get(CM_NUM));
                break;
        }
        return false;
    }
}
