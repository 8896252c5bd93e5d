/*
 * Shows six device values saved in SPUtils (product, manufacturer, two hardware values, a charging
 * value and the device address), one row each, and hides any row whose value is empty. In
 * initContentView the activity registers itself with the BtOtaManager singleton as an OTA connect
 * listener, and onDestroy removes it again. When a result with request code 384 and RESULT_OK
 * comes back, it reads a BtDevBean from the intent, asks BtOtaManager to open an OTA SPP
 * connection to that device, and saves the device's name and MAC under key_CA and dev_address.
 */
package com.ixreno.contro.gearphone.module.main.v;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import app.akexorcist.bluetotohspp.library.BluetoothState;

import com.ixreno.contro.blelibrary.tool.LogUtil;
import com.ixreno.contro.gearphone.R;
import com.ixreno.contro.gearphone.base.BaseUiActivity;
import com.ixreno.contro.gearphone.manager.BtOtaManager;
import com.ixreno.contro.gearphone.module.main.bean.BtDevBean;
import com.ixreno.contro.gearphone.utils.SPUtils;

public class DevInfoActivity extends BaseUiActivity implements BtOtaManager.SppOtaConnectListener {

    @Override
    protected boolean isLightStatusBar() {
        return true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_dev_info;
    }

    @Override
    protected void initContentView() {
        super.initContentView();
        setHeadTitle(R.string.dev_info_title);
        mToolBar.setBgColor(R.color.all_bg);
        unImmerse();

        // Registration here is paired with removal in onDestroy, so the singleton stops calling
        // back into a destroyed activity.
        BtOtaManager.getInstance().addOtaConnectListener(this);
    }

    @Override
    protected boolean showToolbar() {
        return true;
    }


    @Override
    protected void initData() {
        super.initData();
        // Every key is read with an empty-string default, so a key that was never saved takes the
        // empty branch below and its row is hidden. The cast to String requires that these keys
        // were saved as strings.
        String product_v = (String)SPUtils.get("key_PRO","");
        String KEY_MANU = (String) SPUtils.get("key_MANU", "");
        String KEY_HD = (String) SPUtils.get("key_HD", "");
        String KEY_CHGHD = (String) SPUtils.get("key_CHGHD", "");
        String KEY_CHGSF_v = (String) SPUtils.get("key_CHGSF", "");
        String dev_address = (String) SPUtils.get("dev_address", "");

        // The same pattern repeats for all six rows: GONE takes the row out of the layout, and
        // VISIBLE shows it with the saved text.
        if (TextUtils.isEmpty(product_v)) {
            findViewById(R.id.rl_product_version).setVisibility(View.GONE);
        } else {
            findViewById(R.id.rl_product_version).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tv_product_v)).setText(product_v);
        }

        if (TextUtils.isEmpty(KEY_MANU)) {
            findViewById(R.id.rl_manufacturerl).setVisibility(View.GONE);
        } else {
            findViewById(R.id.rl_manufacturerl).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tv_manufacturerl_v)).setText(KEY_MANU);
        }

        if (TextUtils.isEmpty(KEY_HD)) {
            findViewById(R.id.rl_hd_version).setVisibility(View.GONE);
        } else {
            findViewById(R.id.rl_hd_version).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tv_hd_version_v)).setText(KEY_HD);
        }

        if (TextUtils.isEmpty(KEY_CHGHD)) {
            findViewById(R.id.rl_chghd_version).setVisibility(View.GONE);
        } else {
            findViewById(R.id.rl_chghd_version).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tv_chghd_version_v)).setText(KEY_CHGHD);
        }

        if (TextUtils.isEmpty(KEY_CHGSF_v)) {
            findViewById(R.id.rl_chgsf_version).setVisibility(View.GONE);
        } else {
            findViewById(R.id.rl_chgsf_version).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tv_chgsf_version_v)).setText(KEY_CHGSF_v);
        }

        // dev_address is also written by onActivityResult, so a device picked there appears in
        // this row the next time initData runs.
        if (TextUtils.isEmpty(dev_address)) {
            findViewById(R.id.rl_mac_version).setVisibility(View.GONE);
        } else {
            findViewById(R.id.rl_mac_version).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tv_mac_version_v)).setText(dev_address);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code, or a cancelled result, is passed only to super and otherwise
        // ignored.
        if (requestCode == 384 &&
                resultCode == Activity.RESULT_OK) {
            // The picked device comes back as a Parcelable BtDevBean stored under
            // BluetoothState.EXTRA_DEVICE_ADDRESS, not as a plain address string.
            BtDevBean mDevBean = data.getExtras()
                    .getParcelable(BluetoothState.EXTRA_DEVICE_ADDRESS);
            LogUtil.d("this is result+++++" + mDevBean.getBtMac());
            // The OTA SPP connection is started with the bean's name and MAC before either value
            // is saved below.
            BtOtaManager.getInstance().connectOTASpp(mDevBean.getBtName(), mDevBean.getBtMac());

            SPUtils.put("key_CA", mDevBean.getBtName());
            SPUtils.put("dev_address", mDevBean.getBtMac());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the registration made in initContentView.
        BtOtaManager.getInstance().removeOtaConnectListener(this);
    }

    @Override
    public void onOtaConnectChanged(int connectStatus) {

    }
}
