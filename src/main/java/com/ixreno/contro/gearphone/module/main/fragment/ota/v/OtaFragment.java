/*
 * Entry fragment for the earbud upgrade: it shows the stored firmware version, and a tap routes
 * the user by connection state. With no SPP link it opens the device list; with SPP up but no OTA
 * link it asks the presenter to connect OTA; otherwise it opens OtaUpgradeActivity directly. A
 * device picked in the list comes back through onActivityResult, which starts the OTA connection
 * and stores the name and address. connectStatus then opens the upgrade screen when status 1012
 * arrives. Every launch uses request code 384.
 */
package com.ixreno.contro.gearphone.module.main.fragment.ota.v;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import app.akexorcist.bluetotohspp.library.BluetoothState;

import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.ixreno.contro.blelibrary.tool.LogUtil;
import com.ixreno.contro.gearphone.R;
import com.ixreno.contro.gearphone.base.BasePresenterFragment;
import com.ixreno.contro.gearphone.manager.BtOtaManager;
import com.ixreno.contro.gearphone.manager.BtSppManager;
import com.ixreno.contro.gearphone.module.main.bean.BtDevBean;
import com.ixreno.contro.gearphone.module.main.fragment.ota.p.OtaFragmentPresenter;
import com.ixreno.contro.gearphone.module.main.v.DevListActivity;
import com.ixreno.contro.gearphone.module.main.v.MainActivity;
import com.ixreno.contro.gearphone.utils.SPUtils;

public class OtaFragment extends BasePresenterFragment<OtaFragmentPresenter, OtaFragmentPresenter.IView> implements OtaFragmentPresenter.IView, View.OnClickListener {

    TextView tv_select_left_info;
    String leftPath = "/sdcard/G3P_A17_V204_20220322_L_FotaPackage.bin";
    String rightPath = "/sdcard/G3P_A17_V204_20220322_R_FotaPackage.bin";
    @Override
    protected OtaFragmentPresenter initPresenter() {
        return new OtaFragmentPresenter();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_ota;
    }

    @Override
    protected void initView(View view) {
        super.initView(view);
        // The stored value is split on underscores and field index 5 is shown; with the fallback
        // default that field is 100000, giving "V100000".
        String version = (String) SPUtils.get("key_VER", "1_1_1_1_1_100000_20220905_L");
        view.findViewById(R.id.rl_select_left).setOnClickListener(this);

        tv_select_left_info = view.findViewById(R.id.tv_select_left_info);
        // The stored string must have at least six underscore-separated fields, or indexing field
        // 5 throws.
        tv_select_left_info.setText("V"+version.split("_")[5]);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_select_left:
                /**
                 * 连接成功进行升级界面
                 */
                if(BtSppManager.getInstance().isConnect()){
                    // The SPP link is up; the OTA link is checked separately for the same address,
                    // so an existing OTA link goes straight to the upgrade screen.
                    if (BtOtaManager.getInstance().isConnectOTA(BtSppManager.getInstance().getSPP().getConnectedDeviceAddress())){
                        Intent intent = new Intent(getActivity(),OtaUpgradeActivity.class);
                        startActivityForResult(intent,384);
                    }else{
                        // The upgrade screen is not opened here; connectStatus opens it once
                        // status 1012 is reported.
                        mPresenter.connect(BtSppManager.getInstance().getSPP().getConnectedDeviceName(), BtSppManager.getInstance().getSPP().getConnectedDeviceAddress());
                    }
                }else {
                    // With no SPP link the user picks a device first, and the chosen BtDevBean
                    // returns through onActivityResult.
                    Intent intent = new Intent(getActivity(),DevListActivity.class);
                    startActivityForResult(intent,384);
                }
                break;
        }
    }

    @Override
    public void connectStatus(final int status) {
        // Statuses 1001, 1011 and 1021 are only logged as in progress and 1022 as a failure; any
        // other value is ignored.
        switch (status) {
            case 1001:
            case 1011:
            case 1021:
                LogUtil.d("ota connect doing。。。。。");
                break;
            case 1022:
                LogUtil.d("ota connect fail");
                break;
            case 1012:
                // On 1012 nothing happens if OtaUpgradeActivity is already in front, and the
                // screen is launched only when MainActivity is the current activity.
                if (mPresenter.getCurrentActivityName(getActivity()).equals(OtaUpgradeActivity.class.getName())) {
                    return;
                }
                if (mPresenter.getCurrentActivityName(getActivity()).equals(MainActivity.class.getName())) {
                    LogUtil.d("ota connect ok");
                    Intent intent = new Intent(getActivity(), OtaUpgradeActivity.class);
                    startActivityForResult(intent, 384);
                }
                break;
        }
    }


    @Override
    public void dataReceived(LorvevelBaseMsg lorvevelBaseMsg) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any RESULT_OK under 384 is treated as a device pick and must carry a BtDevBean
        // parcelable under EXTRA_DEVICE_ADDRESS.
        if (requestCode == 384 && resultCode == Activity.RESULT_OK) {
            BtDevBean mDevBean = data.getExtras().getParcelable(BluetoothState.EXTRA_DEVICE_ADDRESS);
            LogUtil.d("this is result+++++" + mDevBean.getBtMac());
            mPresenter.connect(mDevBean.getBtName(), mDevBean.getBtMac());
            // The name and address are saved right after the connect call is issued, independent
            // of whether that connection succeeds.
            SPUtils.put("key_CA", mDevBean.getBtName());
            SPUtils.put("dev_address", mDevBean.getBtMac());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void showLoadingView() {
        showLoadingDialog();
    }

}
