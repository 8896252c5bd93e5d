/*
 * Lets the user set up one earbud's key. The intent extra "earKey" selects the left ear when it is
 * 0 or absent and the right ear otherwise, and that choice decides every preference key and title
 * below. initContentView binds the views, restores this ear's stored level into the seek bar,
 * loads the four noise-control flags from the presenter and picks the noise-control or
 * voice-assistant mode. Releasing the seek bar stores the level and sends both ears' levels
 * through BtSppManager. Taps on the mode rows and on the four options store state through SPUtils
 * or the presenter and then call sendSoundData. The noise-control row is hidden when the stored
 * device version code contains "04" or "14".
 */
package com.ixreno.contro.gearphone.module.main.v;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixreno.contro.gearphone.R;
import com.ixreno.contro.gearphone.base.BasePresenterActivity;
import com.ixreno.contro.gearphone.manager.BtSppManager;
import com.ixreno.contro.gearphone.module.constant.EarPhoneWrite;
import com.ixreno.contro.gearphone.module.main.p.EarKeyPresenter;
import com.ixreno.contro.gearphone.utils.SPUtils;

import java.util.List;

public class EarKeyActivity extends BasePresenterActivity<EarKeyPresenter, EarKeyPresenter.IMainView> implements EarKeyPresenter.IMainView, View.OnClickListener {

    TextView tv_noise_control, tv_voice_assistant;
    RelativeLayout rl_noise_control, rl_voice_assistant;
    RelativeLayout rl_key_down_noise, rl_key_close_noise, rl_key_full_noise, rl_key_adapter_noise;
    ImageView iv_key_down_noise, iv_key_close_noise, iv_key_full_noise, iv_key_adapter_noise, iv_voice_assistant, iv_noise_control;
    LinearLayout ll_noise_control_parent;
    TextView tv_sb_noise_value;
    SeekBar sb_noise_value;
    /**
     * 0 selects the left ear and any other value selects the right. It comes from the "earKey"
     * extra, which defaults to 0.
     */
    private int mEarValues;
    /**
     * Stored level for this ear, read from key_CJ_L or key_CJ_R. Only initContentView copies it
     * into the seek bar and label; onResume refreshes only the field.
     */
    private int mProgressValues = 0;
    /**
     * These mirror the four option icons. initNoiseControl fills them from list indices 0 adapter,
     * 1 full, 2 down and 3 close, while saveNoiseControl receives them in the order full, down,
     * close, adapter.
     */
    boolean isAdapterCheck, isFullCheck, isDownCheck, isCloseCheck;
    /**
     * Holds the last progress set by a user drag. It starts at 0, not at the restored level, so
     * onStopTrackingTouch sends the bar's current progress instead.
     */
    int sbValues;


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
        return R.layout.activity_ear_key;
    }

    @Override
    protected void initContentView() {
        super.initContentView();

        unImmerse();
        mToolBar.setBgColor(R.color.all_bg);
        tv_noise_control = findViewById(R.id.tv_noise_control);
        tv_voice_assistant = findViewById(R.id.tv_voice_assistant);
        rl_noise_control = findViewById(R.id.rl_noise_control);
        rl_noise_control.setOnClickListener(this);
        rl_voice_assistant = findViewById(R.id.rl_voice_assistant);
        rl_voice_assistant.setOnClickListener(this);
        rl_key_down_noise = findViewById(R.id.rl_key_down_noise);
        rl_key_down_noise.setOnClickListener(this);
        rl_key_close_noise = findViewById(R.id.rl_key_close_noise);
        rl_key_close_noise.setOnClickListener(this);
        rl_key_full_noise = findViewById(R.id.rl_key_full_noise);
        rl_key_full_noise.setOnClickListener(this);
        rl_key_adapter_noise = findViewById(R.id.rl_key_adapter_noise);
        rl_key_adapter_noise.setOnClickListener(this);

        iv_key_down_noise = findViewById(R.id.iv_key_down_noise);
        iv_key_close_noise = findViewById(R.id.iv_key_close_noise);
        iv_key_full_noise = findViewById(R.id.iv_key_full_noise);
        iv_key_adapter_noise = findViewById(R.id.iv_key_adapter_noise);
        ll_noise_control_parent = findViewById(R.id.ll_noise_control_parent);
        iv_voice_assistant = findViewById(R.id.iv_voice_assistant);
        iv_noise_control = findViewById(R.id.iv_noise_control);

        tv_sb_noise_value = findViewById(R.id.tv_sb_noise_value);
        sb_noise_value = findViewById(R.id.sb_noise_value);
        sb_noise_value.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags update sbValues and the label. The setProgress call further down does
                // not pass this check, so the label is set there by hand.
                if (fromUser) {
                    sbValues = progress;
                    tv_sb_noise_value.setText(progress + "%");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The level is sent once, on release, rather than on every step of the drag.
                sendNoiseValue(seekBar.getProgress());
            }
        });

        Intent intent = getIntent();
        mEarValues = intent.getIntExtra("earKey", 0);
        if (mEarValues == 0) {
            setHeadTitle(R.string.ear_key_left_title);
            // The stored level is read as an int; sendNoiseValue writes this same key.
            mProgressValues = (int) SPUtils.get(this, "key_CJ_L", 0);
        } else {
            setHeadTitle(R.string.ear_key_right_title);
            mProgressValues = (int) SPUtils.get(this, "key_CJ_R", 0);
        }

        // Restores the saved level; for example, a stored 35 puts the thumb at 35 and the label
        // reads "35%".
        sb_noise_value.setProgress(mProgressValues);
        tv_sb_noise_value.setText(mProgressValues + "%");

        // Must run after the option image views are bound above, because it sets their icons.
        initNoiseControl();

        // showNoiseControl also writes key_CI_L or key_CI_R and calls sendSoundData, so opening
        // the screen sends sound data once.
        boolean isShow = mPresenter.showNoiseControl(mEarValues == 0);
        showNoiseControl(isShow);
        // Only the first comma-separated field of key_CB is checked, with "02" used when nothing
        // is stored. For example, "14,03" gives "14" and hides the row, and because contains
        // matches anywhere, "140" hides it too.
        String mDevVersion = ((String) SPUtils.get("key_CB", "02")).split(",")[0];
        if (mDevVersion.contains("04") || mDevVersion.contains("14")) {
            rl_noise_control.setEnabled(false);
            rl_noise_control.setVisibility(View.GONE);
        } else {
            rl_noise_control.setVisibility(View.VISIBLE);
            rl_noise_control.setEnabled(true);
        }
    }

    @Override
    protected void initData() {
        super.initData();
    }

    /**
     * Expects at least four entries from the presenter. A value other than 0 or 1 leaves that flag
     * and its icon as they were.
     */
    public void initNoiseControl() {
        List<Integer> mList = mPresenter.getNoiseControlValues();
        if (mList.get(0) == 1) { // 自适应降噪 - 》 打开
            isAdapterCheck = true;
            iv_key_adapter_noise.setImageResource(R.mipmap.select_p);
        } else if (mList.get(0) == 0) { // 自适应降噪 - 》 关闭
            isAdapterCheck = false;
            iv_key_adapter_noise.setImageResource(R.mipmap.select_n);
        }

        if (mList.get(1) == 1) { // 全程降噪 - 》 打开
            isFullCheck = true;
            iv_key_full_noise.setImageResource(R.mipmap.select_p);
        } else if (mList.get(1) == 0) { // 全程降噪 - 》 关闭
            isFullCheck = false;
            iv_key_full_noise.setImageResource(R.mipmap.select_n);
        }

        if (mList.get(2) == 1) {
            isDownCheck = true;
            iv_key_down_noise.setImageResource(R.mipmap.select_p);
        } else if (mList.get(2) == 0) {
            isDownCheck = false;
            iv_key_down_noise.setImageResource(R.mipmap.select_n);
        }

        if (mList.get(3) == 1) { // 关闭降噪 - 》 打开
            isCloseCheck = true;
            iv_key_close_noise.setImageResource(R.mipmap.select_p);
        } else if (mList.get(3) == 0) { // 关闭降噪 - 》 关闭
            isCloseCheck = false;
            iv_key_close_noise.setImageResource(R.mipmap.select_n);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Both mode rows go through showNoiseControl, which stores the mode and sends sound
            // data.
            case R.id.rl_noise_control: // 降噪控制
                showNoiseControl(true);
                break;

            case R.id.rl_voice_assistant: // 语音助手
                showNoiseControl(false);
                break;

            case R.id.rl_key_down_noise:
                // Unchecking first calls saveNoiseControl with the flag already cleared. A true
                // result puts the flag back and leaves through break, so the icon stays selected
                // and nothing is sent. Checking skips that test.
                if (isDownCheck) {
                    isDownCheck = false;
                    if (mPresenter.saveNoiseControl(isFullCheck, isDownCheck, isCloseCheck, isAdapterCheck)) {
                        // 回滚
                        isDownCheck = true;
                        break;
                    } else {
                        isDownCheck = false;
                        iv_key_down_noise.setImageResource(R.mipmap.select_n);
                    }
                } else {
                    isDownCheck = true;
                    iv_key_down_noise.setImageResource(R.mipmap.select_p);
                }
                // Runs in both directions and is followed by sendSoundData. On the uncheck path it
                // is the second saveNoiseControl call with the same four flags.
                mPresenter.saveNoiseControl(isFullCheck, isDownCheck, isCloseCheck, isAdapterCheck);
                mPresenter.sendSoundData();
                break;
            // The close, full and adapter cases below repeat the down option's flow, each with its
            // own flag and icon.
            case R.id.rl_key_close_noise:
                if (isCloseCheck) {
                    isCloseCheck = false;
                    if (mPresenter.saveNoiseControl(isFullCheck, isDownCheck, isCloseCheck, isAdapterCheck)) {
                        // 回滚
                        isCloseCheck = true;
                        break;
                    } else {
                        isCloseCheck = false;
                        iv_key_close_noise.setImageResource(R.mipmap.select_n);
                    }
                } else {
                    isCloseCheck = true;
                    iv_key_close_noise.setImageResource(R.mipmap.select_p);
                }
                mPresenter.saveNoiseControl(isFullCheck, isDownCheck, isCloseCheck, isAdapterCheck);
                mPresenter.sendSoundData();
                break;
            case R.id.rl_key_full_noise:
                if (isFullCheck) {
                    isFullCheck = false;
                    if (mPresenter.saveNoiseControl(isFullCheck, isDownCheck, isCloseCheck, isAdapterCheck)) {
                        // 回滚
                        isFullCheck = true;
                        break;
                    } else {
                        isFullCheck = false;
                        iv_key_full_noise.setImageResource(R.mipmap.select_n);
                    }
                } else {
                    isFullCheck = true;
                    iv_key_full_noise.setImageResource(R.mipmap.select_p);
                }
                mPresenter.saveNoiseControl(isFullCheck, isDownCheck, isCloseCheck, isAdapterCheck);
                mPresenter.sendSoundData();
                break;
            case R.id.rl_key_adapter_noise:
                if (isAdapterCheck) {
                    isAdapterCheck = false;
                    if (mPresenter.saveNoiseControl(isFullCheck, isDownCheck, isCloseCheck, isAdapterCheck)) {
                        // 回滚
                        isAdapterCheck = true;
                        break;
                    } else {
                        isAdapterCheck = false;
                        iv_key_adapter_noise.setImageResource(R.mipmap.select_n);
                    }
                } else {
                    isAdapterCheck = true;
                    iv_key_adapter_noise.setImageResource(R.mipmap.select_p);
                }
                mPresenter.saveNoiseControl(isFullCheck, isDownCheck, isCloseCheck, isAdapterCheck);
                mPresenter.sendSoundData();
                break;
        }
    }

    /**
     * Stores the mode for this ear (5 for noise control, 1 for voice assistant) before changing
     * any view. It calls sendSoundData last on every call, including the first call from
     * initContentView.
     */
    private void showNoiseControl(boolean isShow) {
        if (mEarValues == 0) {
            if (isShow) SPUtils.put("key_CI_L", 5);
            else SPUtils.put("key_CI_L", 1);
        } else {
            if (isShow) SPUtils.put("key_CI_R", 5);
            else SPUtils.put("key_CI_R", 1);
        }

        if (isShow) {
            ll_noise_control_parent.setVisibility(View.VISIBLE);
            // INVISIBLE keeps the indicator's space so the row does not shift, while the panel
            // uses GONE to collapse entirely.
            iv_voice_assistant.setVisibility(View.INVISIBLE);
            iv_noise_control.setVisibility(View.VISIBLE);

            tv_noise_control.setTextColor(getColor(R.color.title_color));
            tv_voice_assistant.setTextColor(getColor(R.color.color_FF747474));
        } else {
            iv_voice_assistant.setVisibility(View.VISIBLE);
            iv_noise_control.setVisibility(View.INVISIBLE);
            ll_noise_control_parent.setVisibility(View.GONE);

            tv_noise_control.setTextColor(getColor(R.color.color_FF747474));
            tv_voice_assistant.setTextColor(getColor(R.color.title_color));
        }
        mPresenter.sendSoundData();
    }

    /**
     * Stores this ear's level, reads the other ear's stored level with 0 as the default, and keeps
     * left before right in both key_CJ and the frame. Example: releasing the right ear at 40 with
     * 25 stored for the left writes key_CJ_R 40 and key_CJ "25,40", then sends sendAT_CJ(25, 40).
     */
    private void sendNoiseValue(int values) {
        if (mEarValues == 0) { // 左耳
            SPUtils.put(this, "key_CJ_L", values);
            int mR = (int) SPUtils.get("key_CJ_R", 0);
            SPUtils.put("key_CJ", values + "," + mR);
            BtSppManager.getInstance().sendData(EarPhoneWrite.sendAT_CJ(values, mR), true);
        } else { // 右耳
            SPUtils.put(this, "key_CJ_R", values);
            int mL = (int) SPUtils.get("key_CJ_L", 0);
            SPUtils.put("key_CJ", mL + "," + values);
            BtSppManager.getInstance().sendData(EarPhoneWrite.sendAT_CJ(mL, values), true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-reads the stored level when the screen returns; the seek bar keeps whatever progress
        // it already shows.
        if (mEarValues == 0) {
            setHeadTitle(R.string.ear_key_left_title);
            mProgressValues = (int) SPUtils.get(this, "key_CJ_L", 0);
        } else {
            setHeadTitle(R.string.ear_key_right_title);
            mProgressValues = (int) SPUtils.get(this, "key_CJ_R", 0);
        }
    }

    @Override
    protected EarKeyPresenter initPresenter() {
        return new EarKeyPresenter();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
