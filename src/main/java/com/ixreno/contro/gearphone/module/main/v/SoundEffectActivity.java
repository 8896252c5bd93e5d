/*
 * Lists six EQ presets taken from the sound_EQ_title array, and a tap sends "AT+CH=<index>" over
 * the Bluetooth SPP link and stores the index under key_CH, which changeSelect reads back to
 * highlight the row. The EQ row starts one of three paths: open EQSelfActivity if the connected
 * device also has its OTA link, start that OTA link if not, or open DevListActivity when nothing
 * is connected. The activity registers as an OTA connect listener in initContentView and
 * unregisters in onDestroy, and when told the link is up it opens EQSelfActivity. Both launched
 * screens share request code 384.
 */
package com.ixreno.contro.gearphone.module.main.v;

import android.content.Intent;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.akexorcist.bluetotohspp.library.BluetoothState;

import com.ixreno.contro.blelibrary.tool.LogUtil;
import com.ixreno.contro.gearphone.R;
import com.ixreno.contro.gearphone.base.BaseUiActivity;
import com.ixreno.contro.gearphone.manager.BtOtaManager;
import com.ixreno.contro.gearphone.manager.BtSppManager;
import com.ixreno.contro.gearphone.module.main.adapter.SoundEffectListAdapter;
import com.ixreno.contro.gearphone.module.main.bean.BtDevBean;
import com.ixreno.contro.gearphone.module.main.bean.SoundEffectBean;
import com.ixreno.contro.gearphone.utils.AppTrace;
import com.ixreno.contro.gearphone.utils.ClickUtil;
import com.ixreno.contro.gearphone.utils.SPUtils;

import java.util.ArrayList;
import java.util.List;

public class SoundEffectActivity extends BaseUiActivity implements BtOtaManager.SppOtaConnectListener {

    SoundEffectListAdapter<SoundEffectBean> mAdapter;
    List<String> mData;
    List<SoundEffectBean> mDataList;
    RecyclerView mRecyclerView;
    RelativeLayout mRlSelectEq;
    @Override
    protected boolean isLightStatusBar() {
        return true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_sound_effect;
    }

    @Override
    protected void initContentView() {
        super.initContentView();
        setHeadTitle(R.string.effect_title);
        mToolBar.setBgColor(R.color.all_bg);
        unImmerse();
        BtOtaManager.getInstance().addOtaConnectListener(this);
    }

    @Override
    protected boolean showToolbar() {
        return true;
    }

    @Override
    protected void initData() {
        super.initData();

        mDataList = new ArrayList<>();
        String[] sound_EQ_title = AppTrace.getContext().getResources().getStringArray(R.array.sound_EQ_title);
        // The preset index stored in each bean equals its row position, so the position in the
        // click callback is also the index that is sent.
        mDataList.add(new SoundEffectBean(sound_EQ_title[0],0,false));
        mDataList.add(new SoundEffectBean(sound_EQ_title[1],1,false));
        mDataList.add(new SoundEffectBean(sound_EQ_title[2],2,false));
        mDataList.add(new SoundEffectBean(sound_EQ_title[3],3,false));
        mDataList.add(new SoundEffectBean(sound_EQ_title[4],4,false));
        mDataList.add(new SoundEffectBean(sound_EQ_title[5],5,false));

        mAdapter = new SoundEffectListAdapter<>(mDataList ,this);
        mRecyclerView = findViewById(R.id.rv_sound_effect);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter.setOnItemClickListener(new SoundEffectListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Example: tapping the third row sends "AT+CH=2" and stores 2, which changeSelect
                // highlights on the next onResume.
                BtSppManager.getInstance().sendData("AT+CH="+position,true);
                SPUtils.put(SoundEffectActivity.this,"key_CH",position);
            }
        });
        changeSelect();
        mRlSelectEq = findViewById(R.id.rl_select_eq);
        mRlSelectEq.setOnClickListener(v -> {
             // The OTA connect only goes ahead when ClickUtil.isFastClick returns true.
             if (!ClickUtil.isFastClick()) {
                 return;
             }
            connectOtaSpp();
        });
    }

    private void changeSelect() {
        // Stored preset index, 0 when nothing has been saved yet.
        int num = (int) SPUtils.get(this,"key_CH",0);
        // Values 6 and above match none of the six rows, so every row is cleared; otherwise only
        // that row is set, e.g. 3 selects the fourth preset.
        if (num >= 6){
            for (SoundEffectBean bean : mDataList){
                bean.setSelect(false);
            }
        }else {
            mDataList.get(num).setSelect(true);
        }
        mAdapter.setDate(mDataList);
        mAdapter.notifyDataSetChanged();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 384 is shared by DevListActivity and EQSelfActivity; either must return a
        // BtDevBean under BluetoothState.EXTRA_DEVICE_ADDRESS, since the data is read without a
        // null check.
        if (requestCode == 384 && resultCode == RESULT_OK){
            BtDevBean mDevBean = (BtDevBean) data.getExtras().getParcelable(BluetoothState.EXTRA_DEVICE_ADDRESS);
            LogUtil.d("this is result+++++"+mDevBean.getBtMac());
            // The OTA link is opened to the returned device, and its name and MAC are saved under
            // key_CA and dev_address.
            BtOtaManager.getInstance().connectOTASpp(mDevBean.getBtName(),mDevBean.getBtMac());
            SPUtils.put("key_CA",mDevBean.getBtName());
            SPUtils.put("dev_address",mDevBean.getBtMac());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads key_CH so the highlight follows a preset chosen on another screen.
        changeSelect();
    }

    public void connectOtaSpp() {
        if (BtSppManager.getInstance().isConnect()){
            // The OTA check uses the address of the device already connected over SPP.
            if (BtOtaManager.getInstance().isConnectOTA(BtSppManager.getInstance().getSPP().getConnectedDeviceAddress())){
                Intent intent = new Intent(SoundEffectActivity.this, EQSelfActivity.class);
                startActivityForResult(intent,384);
            }else {
                // When the link comes up, the listener opens EQSelfActivity instead of this
                // branch.
                BtOtaManager.getInstance().connectOTASpp(BtSppManager.getInstance().getSPP().getConnectedDeviceName(),BtSppManager.getInstance().getSPP().getConnectedDeviceAddress());
            }
        }else {
            Intent intent=new Intent(SoundEffectActivity.this, DevListActivity.class);
            startActivityForResult(intent, 384);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the listener added in initContentView so the manager no longer calls this
        // finished activity.
        BtOtaManager.getInstance().removeOtaConnectListener(this);
    }

    @Override
    public void onOtaConnectChanged(int newStatus) {
        switch (newStatus) {
            // These statuses and 1022 are only logged; 1012 is the one that changes the screen.
            case 1001:
            case 1011:
            case 1021:
                LogUtil.d("ota connect doing。。。。。");
                break;
            case 1012:
                LogUtil.d("ota connect ok");
                // EQSelfActivity is opened only when this activity is the current one, so a status
                // that arrives while another screen is in front starts nothing.
                if (AppTrace.getCurrentActivityName().equals(SoundEffectActivity.class.getName())) {
                    Intent intent = new Intent(this, EQSelfActivity.class);
                    startActivityForResult(intent, 384);
                }
                break;
            case 1022:

                LogUtil.d("ota connect fail");
                break;
            default:
                break;
        }
    }
}
