/*
 * Sets up one earbud key: the left one when the "earKey" extra is 0 or missing, otherwise the
 * right one. The user picks one of four actions for that key, and a single visible icon marks the
 * choice. A seek bar sets a percentage. The choice is saved per side under key_CI_L or key_CI_R,
 * and the slider value under key_CJ_L or key_CJ_R. defInit restores both from initContentView and
 * again in every onResume, so the screen shows the saved values whenever the user returns to it.
 * When the slider is released, both sides' slider values are saved together and sent to the device
 * through BtSppManager.
 */
package com.ixreno.contro.gearphone.module.main.v;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixreno.contro.gearphone.R;
import com.ixreno.contro.gearphone.base.BasePresenterActivity;
import com.ixreno.contro.gearphone.manager.BtSppManager;
import com.ixreno.contro.gearphone.module.constant.EarPhoneWrite;
import com.ixreno.contro.gearphone.module.main.p.EarKeyPresenter;
import com.ixreno.contro.gearphone.utils.SPUtils;

public class EarKey02Activity extends BasePresenterActivity<EarKeyPresenter, EarKeyPresenter.IMainView>
        implements EarKeyPresenter.IMainView, View.OnClickListener {

    RelativeLayout rl_play_pause;
    ImageView iv_play_pause, iv_voice_assistant, iv_key_next, iv_key_preview;
    RelativeLayout rl_voice_assistant, rl_key_preview, rl_key_next;
    TextView tv_sb_noise_value;
    SeekBar sb_noise_value;
    /**
     * Slider value loaded from storage for the current side.
     */
    private int mProgressValues = 0;
    /**
     * 0 selects the left earbud's keys and any other value the right one's.
     */
    private int mEarValues;
    /**
     * Last slider value set by the user, or the loaded value. It is sent when the user releases
     * the slider.
     */
    int sbValues;

    @Override
    protected boolean isLightStatusBar() {
        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_ear_key02;
    }

    @Override
    protected void initContentView() {
        super.initContentView();
        unImmerse();
        mToolBar.setBgColor(R.color.all_bg);
        rl_play_pause = (RelativeLayout) findViewById(R.id.rl_play_pause);
        rl_play_pause.setOnClickListener(this);
        rl_voice_assistant = (RelativeLayout) findViewById(R.id.rl_voice_assistant);
        rl_voice_assistant.setOnClickListener(this);
        rl_key_preview = (RelativeLayout) findViewById(R.id.rl_key_preview);
        rl_key_preview.setOnClickListener(this);
        rl_key_next = (RelativeLayout) findViewById(R.id.rl_key_next);
        rl_key_next.setOnClickListener(this);
        iv_play_pause = (ImageView) findViewById(R.id.iv_play_pause);
        iv_voice_assistant = (ImageView) findViewById(R.id.iv_voice_assistant);
        iv_key_next = (ImageView) findViewById(R.id.iv_key_next);
        iv_key_preview = (ImageView) findViewById(R.id.iv_key_preview);
        tv_sb_noise_value = (TextView) findViewById(R.id.tv_sb_noise_value);
        sb_noise_value = (SeekBar) findViewById(R.id.sb_noise_value);
        sb_noise_value.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Only changes made by the user update sbValues and the label. The setProgress
                // call in defInit has fromUser false, which is why defInit sets both itself.
                if (b) {
                    sbValues = i;
                    tv_sb_noise_value.setText(i + "%");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Sends one command when the drag ends, not one per step.
                sendNoiseValue(sbValues);

            }
        });
        // A missing extra gives 0, so this screen defaults to the left earbud.
        mEarValues = getIntent().getIntExtra("earKey", 0);
        defInit();
    }


    private void defInit() {
        int setValues = 0;
        if (mEarValues == 0) {
            setHeadTitle(R.string.ear_key_left_title);
            // With nothing stored yet, the slider starts at 0 and the key choice starts at 1, the
            // voice-assistant icon.
            mProgressValues = (int) SPUtils.get(this, "key_CJ_L", 0);
            setValues = (int) SPUtils.get(this, "key_CI_L", 1);

        } else {
            setHeadTitle(R.string.ear_key_right_title);
            mProgressValues = (int) SPUtils.get(this, "key_CJ_R", 0);
            setValues = (int) SPUtils.get(this, "key_CI_R", 1);
        }
        // This also writes the choice back to storage, so a default of 1 gets saved the first time
        // the screen opens.
        setEarKey02(setValues);
        sb_noise_value.setProgress(mProgressValues);
        // Keeps sbValues in step with the loaded value, because setProgress here does not count as
        // a user change.
        sbValues = mProgressValues;
        tv_sb_noise_value.setText(mProgressValues + "%");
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
    public void onClick(View v) {
        // Each row maps to a choice code: 4 is the previous-track icon, 3 next, 1 voice assistant,
        // 2 play/pause. The choice is shown and saved before sendSoundData is called.
        switch (v.getId()) {

            case R.id.rl_key_preview:
                setEarKey02(4);
                mPresenter.sendSoundData();
                break;
            case R.id.rl_key_next:
                setEarKey02(3);
                mPresenter.sendSoundData();
                break;
            case R.id.rl_voice_assistant:
                setEarKey02(1);
                mPresenter.sendSoundData();
                break;
            case R.id.rl_play_pause:
                setEarKey02(2);
                mPresenter.sendSoundData();
                break;
            default:
                break;
        }
    }


    /**
     * Shows only the icon that matches num and saves num for the current side. A value outside 1
     * to 4 leaves the icons as they are but is still saved.
     */
    private void setEarKey02(int num) {
        boolean isLeft = mEarValues == 0;
        if (num * 1 == 1) {
            iv_voice_assistant.setVisibility(View.VISIBLE);
            iv_play_pause.setVisibility(View.INVISIBLE);
            iv_key_preview.setVisibility(View.INVISIBLE);
            iv_key_next.setVisibility(View.INVISIBLE);
        } else if (num * 1 == 2) {

            iv_voice_assistant.setVisibility(View.INVISIBLE);
            iv_play_pause.setVisibility(View.VISIBLE);
            iv_key_preview.setVisibility(View.INVISIBLE);
            iv_key_next.setVisibility(View.INVISIBLE);
        } else if (num * 1 == 3) {
            iv_voice_assistant.setVisibility(View.INVISIBLE);
            iv_play_pause.setVisibility(View.INVISIBLE);
            iv_key_preview.setVisibility(View.INVISIBLE);
            iv_key_next.setVisibility(View.VISIBLE);
        } else if (num * 1 == 4) {
            iv_voice_assistant.setVisibility(View.INVISIBLE);
            iv_play_pause.setVisibility(View.INVISIBLE);
            iv_key_preview.setVisibility(View.VISIBLE);
            iv_key_next.setVisibility(View.INVISIBLE);
        }

        if (isLeft) {
            SPUtils.put("key_CI_L", num);
        } else {
            SPUtils.put("key_CI_R", num);
        }
    }


    /**
     * Saves this side's value, then reads the other side's saved value (0 if it was never set). It
     * builds the pair in left,right order, both for key_CJ and for the command. For example, the
     * left screen sending 40 while 70 is saved for the right gives "40,70" and sendAT_CJ(40, 70).
     * The right screen sending 70 while 40 is saved for the left gives the same result.
     */
    private void sendNoiseValue(int values) {

        if (mEarValues == 0) {
            SPUtils.put(this, "key_CJ_L", values);
            int mR = (int) SPUtils.get("key_CJ_R", 0);
            SPUtils.put("key_CJ", values + "," + mR);
            BtSppManager.getInstance().sendData(EarPhoneWrite.sendAT_CJ(values, mR), true);
        } else {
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
        // Reloads the saved choice and slider so the screen matches storage after the user returns
        // to it.
        defInit();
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
