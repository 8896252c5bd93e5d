/*
 * Head-gesture settings screen. The switch sends "AT+HEAD=1" or "AT+HEAD=0" and stores
 * key_head_movements. The receive and reject rows each show nod or shake from mStatusArray, and
 * tapping a row opens HeadMovementsSettingActivity with that row's label and current gesture. The
 * returned choice goes to that row and the other row gets the opposite gesture; then the AT+YES=
 * and AT+NO= commands are both sent and stored. Each send is skipped when the presenter's
 * goToSearch returns true.
 */
package com.ixreno.contro.gearphone.module.main.v;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixreno.contro.gearphone.R;
import com.ixreno.contro.gearphone.base.BasePresenterActivity;
import com.ixreno.contro.gearphone.manager.BtSppManager;
import com.ixreno.contro.gearphone.module.main.p.HeadMovementsPresenter;
import com.ixreno.contro.gearphone.utils.SPUtils;

/**
 * @Description: 头部控制界面
 */
public class HeadMovementsActivity extends BasePresenterActivity<HeadMovementsPresenter, HeadMovementsPresenter.IView>
        implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Identifies the result from HeadMovementsSettingActivity in onActivityResult.
     */
    private static final int REQUEST_CODE = 1;

    private ConstraintLayout mClSettingReceive;
    private TextView mTvSettingReceive;
    private TextView mTvSettingReceiveSet;

    private ConstraintLayout mClSettingReject;
    private TextView mTvSettingReject;
    private TextView mTvSettingRejectSet;

    private Switch mSWHeadMovements;
    /**
     * Index 0 is the receive row and 1 the reject row; 0 means nod and 1 means shake. Each result
     * with status 0 or 1 leaves the two entries opposite.
     */
    private int[] mStatusArray = {0, 1};


    @Override
    protected boolean isLightStatusBar() {
        return true;
    }

    @Override
    protected HeadMovementsPresenter initPresenter() {
        return new HeadMovementsPresenter();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_head_movements;
    }

    @Override
    protected void initContentView() {
        super.initContentView();
        setHeadTitle(R.string.head_movements_title);
        mToolBar.setBgColor(R.color.all_bg);
        unImmerse();
    }

    @Override
    protected boolean showToolbar() {
        return true;
    }

    @Override
    protected void initData() {
        super.initData();
        mSWHeadMovements = findViewById(R.id.sw_head_movements);
        mClSettingReceive = findViewById(R.id.cl_head_movements_setting_receive);
        mTvSettingReceive = findViewById(R.id.tv_head_movements_setting_receive);
        mTvSettingReceiveSet = findViewById(R.id.tv_head_movements_setting_receive_set);

        mClSettingReject = findViewById(R.id.cl_head_movements_setting_reject);
        mTvSettingReject = findViewById(R.id.tv_head_movements_setting_reject);
        mTvSettingRejectSet = findViewById(R.id.tv_head_movements_setting_reject_set);

        /* 初始化数据 */
        boolean isCheck = (boolean) SPUtils.get("key_head_movements", false);
        // setChecked runs before the listener is attached at the end of initData, so restoring the
        // state sends nothing.
        mSWHeadMovements.setChecked(isCheck);

        // A stored true means nod. key_head_movements_yes defaults to true (receive nods) and
        // key_head_movements_no defaults to false (reject shakes), which matches the initial
        // array.
        boolean isCheckY = (boolean) SPUtils.get("key_head_movements_yes", true);
        if (isCheckY) mStatusArray[0] = 0;
        else mStatusArray[0] = 1;

        boolean isCheckN = (boolean) SPUtils.get("key_head_movements_no", false);
        if (isCheckN) mStatusArray[1] = 0;
        else mStatusArray[1] = 1;

        /* 设置默认是状态 */
        setStatus(mTvSettingReceiveSet, mStatusArray[0], "AT+YES=", true);
        // With isDefault true, these two calls only set text, so loading the screen sends no
        // command.
        setStatus(mTvSettingRejectSet, mStatusArray[1], "AT+NO=", true);

        /* 添加监听器 */
        mSWHeadMovements.setOnCheckedChangeListener(this);
        mClSettingReceive.setOnClickListener(this);
        mClSettingReject.setOnClickListener(this);
    }

    /**
     * @Description: 设置状态文本
     * @param: [textView, status, data, isDefault]
     */
    private void setStatus(TextView textView, int status, String data, boolean isDefault) {
        // A status other than 0 or 1 leaves the text unchanged, but it is still passed to setAT
        // when isDefault is false.
        switch (status) {
            case 0:
                textView.setText(getString(R.string.nod));
                break;
            case 1:
                textView.setText(getString(R.string.shake_your_head));
                break;
            default:
                break;
        }
        if (!isDefault) {
            setAT(data, status);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cl_head_movements_setting_receive:
                // Passes the row's current gesture so the setting page can preselect it.
                startHeadMovementsSettingActivity(true, mStatusArray[0]);
                break;
            case R.id.cl_head_movements_setting_reject:
                startHeadMovementsSettingActivity(false, mStatusArray[1]);
                break;
        }
    }

    /**
     * @Description: 进入头部设置页
     * @param: [isReceiver , status]
     */
    private void startHeadMovementsSettingActivity(boolean isReceiver , int status) {
        // The row's label doubles as the key that onActivityResult compares to find which row the
        // result belongs to.
        String label;
        if (isReceiver) {
            label = mTvSettingReceive.getText().toString();
        } else {
            label = mTvSettingReject.getText().toString();
        }
        Intent intent = new Intent(this, HeadMovementsSettingActivity.class);
        intent.putExtra("label", label);
        intent.putExtra("status", status);
        startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int noticeId = buttonView.getId();
        switch (noticeId) {
            case R.id.sw_head_movements: {
                boolean isCheck = mSWHeadMovements.isChecked();
                // If goToSearch returns true, nothing is sent or stored.
                if (mPresenter.goToSearch(this)) return;
                int statusAT = isCheck ? 1 : 0;
                // Sends before storing; the stored value is what initData restores.
                BtSppManager.getInstance().sendData("AT+HEAD=" + statusAT, true);
                SPUtils.put("key_head_movements", isCheck);
            }
            break;
            default:
                break;
        }

    }

    /**
     * @Description: 设置头部功能设置AT指令
     * @param: [data, status]
     */
    private void setAT(String data, int status) {
        if (mPresenter.goToSearch(this)) return;
        // The command value is the inverse of status. Nod (0) sends "AT+YES=1" or "AT+NO=1" and
        // stores true; shake (1) sends 0 and stores false.
        int statusAT = status == 0 ? 1 : 0;
        BtSppManager.getInstance().sendData(data + statusAT, true);
        // Any prefix other than "AT+YES=" is stored under key_head_movements_no.
        if (data.equals("AT+YES=")) {
            SPUtils.put("key_head_movements_yes", statusAT == 1);
        } else {
            SPUtils.put("key_head_movements_no", statusAT == 1);
        }
    }

    /**
     * @Description: 子界面跳转到回调
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // No data arrives when the setting page closes without a selection, because it only calls
        // setResult on a tap.
        if (data == null) {
            return;
        }
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE) {
            String label = data.getStringExtra("label");
            int status = data.getIntExtra("status", 0);

            // Example: the receive row picks shake (1), so the array becomes {1, 0} and the calls
            // below send "AT+YES=0" and "AT+NO=1".
            if (TextUtils.equals(label, mTvSettingReceive.getText().toString())) {
                switch (status) {
                    case 0:
                        mStatusArray[0] = 0;
                        mStatusArray[1] = 1;
                        break;
                    case 1:
                        mStatusArray[0] = 1;
                        mStatusArray[1] = 0;
                        break;
                    default:
                        break;
                }
                setStatus(mTvSettingReceiveSet, mStatusArray[0], "AT+YES=", false);
                setStatus(mTvSettingRejectSet, mStatusArray[1], "AT+NO=", false);
            }

            // Checked separately rather than with else. The reject row picking nod (0) also gives
            // {1, 0}.
            if (TextUtils.equals(label, mTvSettingReject.getText().toString())) {
                switch (status) {
                    case 0:
                        mStatusArray[0] = 1;
                        mStatusArray[1] = 0;
                        break;
                    case 1:
                        mStatusArray[0] = 0;
                        mStatusArray[1] = 1;
                        break;
                    default:
                        break;
                }
                setStatus(mTvSettingReceiveSet, mStatusArray[0], "AT+YES=", false);
                setStatus(mTvSettingRejectSet, mStatusArray[1], "AT+NO=", false);
            }


        }
    }
}
