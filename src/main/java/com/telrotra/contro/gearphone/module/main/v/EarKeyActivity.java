/*
 * Sets up the left or right earbud key screen, chosen by the "earKey" intent extra, where the user
 * picks between noise control and voice assistant, ticks noise-control options and sets a
 * percentage with a seek bar. initContentView binds the views, restores the stored percentage and
 * option ticks through the presenter, and picks which panel to show. Every panel switch and option
 * tap saves state and calls the presenter's sendSoundData. Releasing the seek bar stores this
 * ear's value and sends one AT command carrying both ears' values over BtSppManager. Per-ear
 * settings live in SPUtils under keys ending in _L or _R.
 */
package com.telrotra.contro.gearphone.module.main.v;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telrotra.contro.gearphone.R;
import com.telrotra.contro.gearphone.base.BasePresenterActivity;
import com.telrotra.contro.gearphone.manager.BtSppManager;
import com.telrotra.contro.gearphone.module.constant.EarPhoneWrite;
import com.telrotra.contro.gearphone.module.main.p.EarKeyPresenter;
import com.telrotra.contro.gearphone.utils.SPUtils;

import java.util.List;

public class EarKeyActivity extends BasePresenterActivity<EarKeyPresenter, EarKeyPresenter.IMainView> implements EarKeyPresenter.IMainView, View.OnClickListener {


    TextView tv_noise_control;
    TextView tv_voice_assistant;
    RelativeLayout rl_noise_control;
    RelativeLayout rl_voice_assistant;
    RelativeLayout rl_key_down_noise;
    RelativeLayout rl_key_close_noise;
    RelativeLayout rl_key_full_noise;
    ImageView iv_key_down_noise;
    ImageView iv_key_close_noise;
    ImageView iv_key_full_noise;
    LinearLayout ll_noise_control_parent;
    TextView tv_sb_noise_value;
    ImageView iv_voice_assistant;
    ImageView iv_noise_control;


    SeekBar sb_noise_value;


    /**
     * Mirror the three option ticks and are always passed to saveNoiseControl together, in the
     * order full, down, close.
     */
    boolean isFullCheck;
    boolean isDownCheck;
    boolean isCloseCheck;

    /**
     * 0 selects the left earbud and any other value the right; a missing extra defaults to 0, so
     * left.
     */
    private int mEarValues;
    /**
     * Stored percentage for this ear, read from key_CJ_L or key_CJ_R.
     */
    private int mProgressValues = 0;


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
        iv_key_down_noise = findViewById(R.id.iv_key_down_noise);
        iv_key_close_noise = findViewById(R.id.iv_key_close_noise);
        iv_key_full_noise = findViewById(R.id.iv_key_full_noise);
        ll_noise_control_parent = findViewById(R.id.ll_noise_control_parent);
        iv_voice_assistant = findViewById(R.id.iv_voice_assistant);
        iv_noise_control = findViewById(R.id.iv_noise_control);
        tv_sb_noise_value = findViewById(R.id.tv_sb_noise_value);

        sb_noise_value = findViewById(R.id.sb_noise_value);
        // sbValues is shared across these callbacks and holds the value that onStopTrackingTouch
        // sends.
        sb_noise_value.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int values, boolean fromUser) {
                // Only user drags update sbValues and the label; the programmatic setProgress
                // below reports fromUser false, so the label is set there by hand.
                if (fromUser) {
                    sbValues = values;
                    tv_sb_noise_value.setText(values + "%");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Seeds sbValues on touch so that a tap with no drag still sends the current
                // progress instead of a stale value.
                sbValues = seekBar.getProgress();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                sendNoiseValue(sbValues);
            }
        });

        Intent intent = getIntent();
        mEarValues = intent.getIntExtra("earKey", 0);
        if (mEarValues == 0) {
            setHeadTitle(R.string.ear_key_left_title);
            mProgressValues = (int) SPUtils.get(this, "key_CJ_L", 0);
        } else {
            setHeadTitle(R.string.ear_key_right_title);
            mProgressValues = (int) SPUtils.get(this, "key_CJ_R", 0);
        }
        // Restores the saved value before the listener can act on it. setProgress is not from the
        // user, so nothing is sent here.
        sb_noise_value.setProgress(mProgressValues);
        tv_sb_noise_value.setText(mProgressValues + "%");

        initNoiseControl();

        // The presenter decides the starting panel for this ear. showNoiseControl then writes
        // key_CI and calls sendSoundData, so opening the screen already sends data.
        boolean isShow = mPresenter.showNoiseControl(mEarValues==0);
        showNoiseControl(isShow);
        // Noise control entry is disabled when the first key_CB value contains "04"
        String cbValues = (String) SPUtils.get("key_CB", "03");
        String[] cbValueList = cbValues.split(",");
        boolean is04 = cbValueList[0].contains("04");
        if(is04){
            rl_noise_control.setEnabled(false);
        }else {
            rl_noise_control.setEnabled(true);
        }
    }

    @Override
    protected void initData() {
        super.initData();
    }

    /**
     * Index 0 of the presenter's list is the full option, 1 is down and 2 is close. A 1 ticks the
     * option and a 0 clears it. Any other value leaves the flag and icon unchanged. The list must
     * hold at least three entries.
     */
    public void initNoiseControl() {
        List<Integer> mList = mPresenter.getNoiseControlValues();
        if (mList.get(0) == 1) {
            isFullCheck = true;
            iv_key_full_noise.setImageResource(R.mipmap.select_p);
        } else if (mList.get(0) == 0) {
            isFullCheck = false;
            iv_key_full_noise.setImageResource(R.mipmap.select_n);
        }
        if (mList.get(1) == 1) {
            isDownCheck = true;
            iv_key_down_noise.setImageResource(R.mipmap.select_p);
        } else if (mList.get(1) == 0) {
            isDownCheck = false;
            iv_key_down_noise.setImageResource(R.mipmap.select_n);
        }
        if (mList.get(2) == 1) {
            isCloseCheck = true;
            iv_key_close_noise.setImageResource(R.mipmap.select_p);
        } else if (mList.get(2) == 0) {
            isCloseCheck = false;
            iv_key_close_noise.setImageResource(R.mipmap.select_n);
        }
    }

    /**
     * Last value taken from the seek bar, written by the listener and read when the drag ends.
     */
    int sbValues;


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_key_full_noise:
                // Unticking first saves the reduced set. If saveNoiseControl returns true, the
                // flag goes back to true, the icon stays ticked and the break skips sending.
                // Otherwise the tick is cleared, then saved and sent below. Ticking always
                // succeeds.
                if (isFullCheck) {
                    isFullCheck = false;
                    boolean isSuccess = mPresenter.saveNoiseControl(isFullCheck, isDownCheck, isCloseCheck);
                    if (isSuccess) {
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
                // Persists the final three flags and then sends them. The save runs again even
                // after the check above, so the stored state always matches the flags sent.
                mPresenter.saveNoiseControl(isFullCheck, isDownCheck, isCloseCheck);
                mPresenter.sendSoundData();
                break;
            case R.id.rl_key_down_noise:
                if (isDownCheck) {
                    isDownCheck = false;
                    boolean isSuccess = mPresenter.saveNoiseControl(isFullCheck, isDownCheck, isCloseCheck);
                    if (isSuccess) {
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
                mPresenter.saveNoiseControl(isFullCheck, isDownCheck, isCloseCheck);
                mPresenter.sendSoundData();
                break;
            case R.id.rl_key_close_noise:
                if (isCloseCheck) {
                    isCloseCheck = false;
                    boolean isSuccess = mPresenter.saveNoiseControl(isFullCheck, isDownCheck, isCloseCheck);
                    if (isSuccess) {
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
                mPresenter.saveNoiseControl(isFullCheck, isDownCheck, isCloseCheck);
                mPresenter.sendSoundData();
                break;
            // These two rows act as a radio pair: each one calls showNoiseControl, which also
            // saves and sends.
            case R.id.rl_noise_control:
                showNoiseControl(true);
                break;
            case R.id.rl_voice_assistant:
                showNoiseControl(false);
                break;
        }
    }

    private void showNoiseControl(boolean isShow) {
        // Stores 5 when noise control is shown, 1 for voice assistant
        if (mEarValues == 0) {
            if (isShow) {
                SPUtils.put("key_CI_L", 5);
            } else {
                SPUtils.put("key_CI_L", 1);
            }
        } else {
            if (isShow) {
                SPUtils.put("key_CI_R", 5);
            } else {
                SPUtils.put("key_CI_R", 1);
            }
        }
        // The noise-control options panel is GONE in voice-assistant mode. Only one of the two
        // indicator icons is visible at a time; the other is INVISIBLE, so the row layout does not
        // shift.
        if (isShow) {
            ll_noise_control_parent.setVisibility(View.VISIBLE);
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
     * Writes this ear's value, reads the other ear's stored value and sends both, left first. For
     * example, if the left ear is released at 40 and key_CJ_R holds 70, sendAT_CJ(40, 70) is sent.
     */
    private void sendNoiseValue(int values) {
        if (mEarValues == 0) {
            SPUtils.put(this, "key_CJ_L", values);
            int mR = (int) SPUtils.get("key_CJ_R", 0);
            String atData = EarPhoneWrite.sendAT_CJ(values, mR);
            BtSppManager.getInstance().sendData(atData, true);
        } else {
            SPUtils.put(this, "key_CJ_R", values);
            int mL = (int) SPUtils.get("key_CJ_L", 0);
            String atData = EarPhoneWrite.sendAT_CJ(mL, values);
            BtSppManager.getInstance().sendData(atData, true);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the title and stored percentage on every resume, in case the value changed
        // while the screen was in the background.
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
