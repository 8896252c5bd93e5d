/*
 * Lets the user pick a Bluetooth device from a scan and hand it back to the calling screen. The
 * scan button asks the presenter to scan, shows the spinner and disables itself. A receiver
 * registered in initContentView appends each matching device it hears about to mBeanList, which
 * backs the list adapter. When discovery finishes, the receiver re-enables the button. Tapping a
 * row returns that bean as the activity result and closes the screen. The presenter can also
 * replace the whole list through onScanResult. onDestroy stops scanning and unregisters the
 * receiver.
 */
package com.ixreno.contro.gearphone.module.main.v;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.akexorcist.bluetotohspp.library.BluetoothState;

import com.ixreno.contro.blelibrary.tool.LogUtil;
import com.ixreno.contro.gearphone.R;
import com.ixreno.contro.gearphone.base.BasePresenterActivity;
import com.ixreno.contro.gearphone.module.main.adapter.DevListAdapter;
import com.ixreno.contro.gearphone.module.main.adapter.MyItemDecoration;
import com.ixreno.contro.gearphone.module.main.bean.BtDevBean;
import com.ixreno.contro.gearphone.module.main.p.DevListPresenter;
import com.ixreno.contro.gearphone.utils.KLog;

import java.util.ArrayList;
import java.util.List;

public class DevListActivity extends BasePresenterActivity<DevListPresenter, DevListPresenter.IMainView> implements DevListPresenter.IMainView {

    RecyclerView mRvDevList;

    DevListAdapter<BtDevBean> mAdapter;

     ProgressBar mProgressBar;

    Button mBtScan;

    List<BtDevBean> mBeanList = new ArrayList<>();

    /**
     * Handles the two actions added to the filter in initContentView. Because it is registered
     * without a handler, onReceive runs on the main thread, so it can touch the views and the
     * adapter directly.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Devices that are already bonded are skipped, so only devices not yet paired can
                // be listed.
                if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    BluetoothClass btClass = device.getBluetoothClass();
                    int deviceClassType = btClass.getDeviceClass();
                    // A device is kept only when it reports a name and its class equals one of the
                    // two accepted values. Repeated ACTION_FOUND broadcasts for the same address
                    // are not filtered, so the same device can be added more than once.
                    if (device.getName() != null && (deviceClassType == 1028 || deviceClassType == 1048)) {
                        BtDevBean mBean = new BtDevBean();
                        mBean.setBtMac(device.getAddress());
                        mBean.setBtName(device.getName());
                        mBean.setBtType(deviceClassType);
                        LogUtil.d(mBean.getBtName() + "%%%%" + mBean.getBtMac());
                        mBeanList.add(mBean);
                        // Redraws the whole list after each single addition.
                        mAdapter.notifyDataSetChanged();
                    }
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // End of discovery hides the spinner, hands the collected list to the adapter, and
                // re-enables the scan button that its click handler disabled.
                mProgressBar.setVisibility(View.INVISIBLE);
                LogUtil.d(mBeanList.size() + "===finish===");
                mAdapter.setDate(mBeanList);
                mBtScan.setEnabled(true);
            }
        }
    };

    @Override
    protected DevListPresenter initPresenter() {
        return new DevListPresenter();
    }

    @Override
    protected boolean isLightStatusBar() {
        return false;
    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_dev_list;
    }


    @Override
    protected boolean showToolbar() {
        return true;
    }

    @Override
    protected void initData() {
        super.initData();

    }

    @Override
    protected void initContentView() {
        super.initContentView();
        unImmerse();
        setHeadTitle(R.string.connect_list_title);
        mToolBar.setBgColor(com.ixreno.contro.gearphone.R.color.all_bg);//设置ToolBar  背景色
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // This registration is paired with the unregisterReceiver call in onDestroy, so the two
        // must stay matched.
        registerReceiver(mReceiver, filter);
        mProgressBar = findViewById(R.id.progress_view);
        // The spinner stays hidden until a scan is started from the button.
        mProgressBar.setVisibility(View.INVISIBLE);
        mPresenter.initBt(this);
        mBtScan = findViewById(R.id.bt_scan);
        mBtScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button stays disabled until ACTION_DISCOVERY_FINISHED arrives, so it cannot
                // start a second scan while one is running.
                mProgressBar.setVisibility(View.VISIBLE);
                mPresenter.scanDev();
                mBtScan.setEnabled(false);
            }
        });
        // The adapter is built on mBeanList, the same list the receiver appends to.
        mAdapter = new DevListAdapter<>(mBeanList, this);
        mRvDevList = findViewById(R.id.rv_dev_list);
        mRvDevList.setAdapter(mAdapter);
        mRvDevList.setLayoutManager(new LinearLayoutManager(this));
        mRvDevList.addItemDecoration(new MyItemDecoration());


        mAdapter.setOnItemClickListener(new DevListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BtDevBean bean) {

                Intent intent = new Intent();
                // The whole BtDevBean is put under the address extra key, not a plain address
                // string, so the caller must read it back as that bean type.
                intent.putExtra(BluetoothState.EXTRA_DEVICE_ADDRESS, bean);
                setResult(Activity.RESULT_OK, intent);
                finish();

            }

            @Override
            public boolean onItemLongClick(BtDevBean data) {

                // Returning false leaves long presses unhandled.
                return false;
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        KLog.e("onActivityResult requestCode=" + requestCode + ",resultCode=" + resultCode);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Scanning is stopped through the presenter before the receiver is removed.
        if (mPresenter != null) {
            mPresenter.disScanDev();
        }
        unregisterReceiver(mReceiver);

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    @Override
    public void onScanResult(List<BtDevBean> list) {

        LogUtil.d(list.size() + "****" + list.get(0).getBtName());
        // Replaces mBeanList with the presenter's list. Later ACTION_FOUND additions and the
        // finish handler then work on that list. The null check skips the adapter when this
        // callback comes before initContentView has created it.
        mBeanList = list;
        if (null != mAdapter) {
            mAdapter.setDate(list);
        }
    }
}
