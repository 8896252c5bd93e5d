/*
 * Screen that drives a two-sided firmware upgrade. It shows each side's battery and version from
 * the presenter, checks the server for a newer package, and runs the local OTA transfer. The
 * online check compares field 5 of the stored version with the server's left version. When an
 * update is needed, UpdateAppDialog or onOnlineDownloadStatus supplies the right and left files,
 * and holding both enables the upgrade button. A click passes both files to startOTA. The progress
 * and FotaStatus callbacks then update the title, bar and LoadingOtaDialog on the UI thread, and
 * STATUS_REBOOT schedules a save and reboot step two seconds later.
 */
package com.ixreno.contro.gearphone.module.main.fragment.ota.v;

import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvevel.sdk.api.utils.FotaStatus;
import com.ixreno.contro.blelibrary.tool.LogUtil;
import com.ixreno.contro.gearphone.R;
import com.ixreno.contro.gearphone.base.BasePresenterActivity;
import com.ixreno.contro.gearphone.module.main.fragment.ota.p.OtaUpgradePresenter;
import com.ixreno.contro.gearphone.net.BaseResponseEntity;
import com.ixreno.contro.gearphone.net.UpgradeInfo;
import com.ixreno.contro.gearphone.utils.SPUtils;

import java.io.File;

/**
 * Ota升级界面
 */
public class OtaUpgradeActivity extends BasePresenterActivity<OtaUpgradePresenter, OtaUpgradePresenter.IMainView> implements OtaUpgradePresenter.IMainView, View.OnClickListener {

    TextView tvOtaCheckOnline;
    TextView tvUpgradeStatusTitle;
    TextView tv_ota_battery_left_values;
    TextView tv_ota_battery_right_values;
    TextView tv_ota_version_left_values;
    TextView tv_ota_version_right_values;
    Button btOtaUpgrade;
    ProgressBar sbUpgradeStatus;
    /**
     * These are filled by the online download paths and handed to startOTA in right, left order.
     */
    File rightOtaFile;
    File leftOtaFile;
    /**
     * Created in initContentView but only shown from onOnlineDownloadStatus once both files exist;
     * the success, low-battery and cancel statuses dismiss it.
     */
    LoadingOtaDialog mLoadingOtaDialog;

    @Override
    protected OtaUpgradePresenter initPresenter() {
        return new OtaUpgradePresenter();
    }

    @Override
    protected boolean isLightStatusBar() {
        return false;
    }

    @Override
    protected boolean showToolbar() {
        return true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_ota_upgrade;
    }

    @Override
    protected void initContentView() {
        super.initContentView();
        unImmerse();
        mToolBar.setBgColor(R.color.all_bg);
        setHeadTitle(R.string.ota_upgrade_title);
        btOtaUpgrade = findViewById(R.id.bt_ota_upgrade);
        // The button stays disabled until both package files are held.
        btOtaUpgrade.setEnabled(false);
        btOtaUpgrade.setOnClickListener(this);
        tvOtaCheckOnline = findViewById(R.id.tv_ota_check_online);
        tvOtaCheckOnline.setOnClickListener(this);
        tvUpgradeStatusTitle = findViewById(R.id.tv_upgrade_status_title);
        sbUpgradeStatus = findViewById(R.id.sb_upgrade_status);
        tv_ota_battery_left_values = findViewById(R.id.tv_ota_battery_left_values);
        tv_ota_battery_right_values = findViewById(R.id.tv_ota_battery_right_values);
        tv_ota_version_left_values = findViewById(R.id.tv_ota_version_left_values);
        tv_ota_version_right_values = findViewById(R.id.tv_ota_version_right_values);

        // Both sides display the same presenter version.
        tv_ota_version_left_values.setText("V" + mPresenter.getVersion());
        tv_ota_version_right_values.setText("V" + mPresenter.getVersion());
        mLoadingOtaDialog = new LoadingOtaDialog(this, getString(R.string.ota_upgrade_title));
    }

    @Override
    protected void initData() {
        super.initData();
        // getEle() must hold at least two entries: index 0 is shown for the left side and index 1
        // for the right.
        tv_ota_battery_left_values.setText(String.valueOf(mPresenter.getEle().get(0)) + "%");
        tv_ota_battery_right_values.setText(String.valueOf(mPresenter.getEle().get(1)) + "%");
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bt_ota_upgrade:
                // The button is disabled before the transfer starts so a second tap cannot start
                // another; only BATTERY_LOW or USER_CANCELLED re-enable it.
                btOtaUpgrade.setEnabled(false);
                mPresenter.startOTA(rightOtaFile, leftOtaFile);
                break;
            case R.id.tv_ota_check_online:
                String s = (String) SPUtils.get("key_CB", "");
                String verStr = (String) SPUtils.get("key_VER", "1_1_1_1_1_100000_20220905_L");
                // A value still equal to the default means no version was stored, so the check is
                // refused with a toast.
                if (verStr.equals("1_1_1_1_1_100000_20220905_L")) {
                    Toast.makeText(OtaUpgradeActivity.this, "未能获取到固件版本，请退出重试！", Toast.LENGTH_SHORT).show();
                    return;
                }
                String[] verStrList = verStr.split("_");
                StringBuffer verBuf = new StringBuffer();
                // The first five fields are joined and the trailing underscore is cut; for example
                // "a_b_c_d_e_123_x_L" becomes "a_b_c_d_e".
                for (int i = 0; i < 5; i++) {
                    verBuf.append(verStrList[i] + "_");
                }
                String strVer = verBuf.toString().substring(0, verBuf.toString().length() - 1);
                LogUtil.d("this is path " + strVer);
                mPresenter.checkOTAOnline(OtaUpgradeActivity.this, strVer, "");
                mPresenter.getSnInfo();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Created during construction on the UI thread, so the delayed reboot step runs there.
     */
    private Handler mHandler = new Handler();

    @Override
    public void onLocalProgress(int pro) {
        LogUtil.d("this is onProgress++===" + pro);
        // View updates run inside runOnUiThread, so this callback may be called from any thread; a
        // pro of 37 shows 37% in the title, bar and dialog.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvUpgradeStatusTitle.setText("升级进度：" + pro + "%");
                sbUpgradeStatus.setProgress(pro);
                mLoadingOtaDialog.setLoadValues(pro);
            }
        });
    }

    @Override
    public void onLocalDownloadStatus(FotaStatus newStatus) {
        LogUtil.d(newStatus.getName() + "this is onLocalDownloadStatus");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (newStatus) {
                    case STATUS_STARTED:
                        tvUpgradeStatusTitle.setTextColor(getResources().getColor(R.color.color_ota_textview));
                        tvUpgradeStatusTitle.setText("正在更新版本");
                        mLoadingOtaDialog.setMessage("正在更新版本");
                        break;
                    case STATUS_REBOOT:
                        tvUpgradeStatusTitle.setText("版本更新完成，请重启设备");
                        mLoadingOtaDialog.setMessage("版本更新完成，请重启设备");
                        // The 2000 ms delay keeps the reboot prompt visible; after it, the
                        // presenter saves the reboot values before starting the reboot-phase OTA.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mPresenter.saveRebootValues();
                                tvUpgradeStatusTitle.setTextColor(getResources().getColor(R.color.color_ota_textview));
                                tvUpgradeStatusTitle.setText("设备正在重启更新，请稍等");
                                mPresenter.startRebootOTA();
                            }
                        }, 2000);
                        break;
                    case STATUS_SUCCEED:
                        tvUpgradeStatusTitle.setTextColor(getResources().getColor(R.color.color_ota_textview));
                        tvUpgradeStatusTitle.setText("版本更新成功");
                        sbUpgradeStatus.setVisibility(View.INVISIBLE);
                        mLoadingOtaDialog.setMessage("版本更新成功");
                        // The dialog is dismissed only if it is showing, since dismissing is the
                        // only way it closes.
                        if (mLoadingOtaDialog != null && mLoadingOtaDialog.isShowing()) {
                            mLoadingOtaDialog.dismiss();
                        }
                        break;
                    // Both statuses re-enable the button, and the held files stay set so the
                    // upgrade can be retried.
                    case BATTERY_LOW:
                    case USER_CANCELLED:
                        btOtaUpgrade.setEnabled(true);
                        tvUpgradeStatusTitle.setTextColor(getResources().getColor(R.color.color_ota_low));
                        tvUpgradeStatusTitle.setText("电量过低，取消更新");
                        if (mLoadingOtaDialog != null && mLoadingOtaDialog.isShowing()) {
                            mLoadingOtaDialog.dismiss();
                        }
                        break;
                }
            }
        });
    }

    @Override
    public void onOnlineVersionCheck(int code, String msg, BaseResponseEntity<UpgradeInfo> upgradeInfoEntity) {
        // The update path needs code 0 and a response carrying a right URL; otherwise code 0 means
        // there is nothing new and any other code means a network error.
        if (code == 0 && upgradeInfoEntity != null && upgradeInfoEntity.getData() != null && upgradeInfoEntity.getData().getRightUrl() != null) {
            //判断是否需要升级
            int versionNum =Integer.parseInt(((String) SPUtils.get("key_VER", "1_1_1_1_1_100000_20220905_L")).split("_")[5]);

            // There is no update when the device number is at least the server's left version,
            // except for 100000, which always opens the dialog. For example, device 205 against
            // server 204 gives the toast, and 204 against 205 opens the dialog.
            if (versionNum >= upgradeInfoEntity.getData().getLeftVersion() && versionNum != 100000) {
                Toast.makeText(OtaUpgradeActivity.this, "暂无版本更新！", Toast.LENGTH_SHORT).show();
            } else {
                new UpdateAppDialog(this, upgradeInfoEntity.getData(), new UpdateAppDialog.UpdateOnListent() {
                    @Override
                    public void onUpdate(int code, File rightFile, File leftFile) {
                        // Only code 0 from the dialog stores both files and enables the button.
                        if (code == 0) {
                            btOtaUpgrade.setEnabled(true);
                            rightOtaFile = rightFile;
                            leftOtaFile = leftFile;
                        }
                    }
                }).show();
            }
        } else {
            if (code == 0) {
                Toast.makeText(OtaUpgradeActivity.this, "暂无版本更新！", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(OtaUpgradeActivity.this, "网络错误，请重试", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onOnlineProgress(String tag,int progress, long total) {
    }

    @Override
    public void onOnlineDownloadStatus(int code, String tag, File file) {
        // A file is kept only when code is 0 and the tag is "right" or "left"; otherwise the held
        // file is unchanged.
        if (code == 0 && "right".equals(tag)) {
            rightOtaFile = file;
        } else if (code == 0 && "left".equals(tag)) {
            leftOtaFile = file;
        }
        // While either side is still missing, the button stays disabled and the dialog is not
        // shown.
        if (rightOtaFile == null || leftOtaFile == null) {
            btOtaUpgrade.setEnabled(false);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    btOtaUpgrade.setEnabled(false);
                    if (mLoadingOtaDialog != null && !mLoadingOtaDialog.isShowing()) {
                        mLoadingOtaDialog.show();
                    }
                }
            });
            btOtaUpgrade.setEnabled(true);
        }
        LogUtil.e("TAG", "download error =");

    }
}
