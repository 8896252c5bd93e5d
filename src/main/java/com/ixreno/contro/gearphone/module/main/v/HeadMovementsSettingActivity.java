/*
 * Picker page for one head-gesture row. It shows the "label" extra as its title and marks nod (0)
 * or shake (1) from the "status" extra. On a tap it returns RESULT_OK with the same label and the
 * chosen status, then finishes. The caller matches the echoed label to decide which row the result
 * applies to.
 */
package com.ixreno.contro.gearphone.module.main.v;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixreno.contro.gearphone.R;
import com.ixreno.contro.gearphone.base.BaseUiActivity;

/**
 * @Description: 头部控制设置状态页
 */
public class HeadMovementsSettingActivity extends BaseUiActivity implements View.OnClickListener {

    private ConstraintLayout mClSettingNod;
    private ImageView mIvNodSelect;
    private ConstraintLayout mClSettingShake;
    private ImageView mIvShakeSelect;

    private String mTitle;

    @Override
    protected boolean isLightStatusBar() {
        return true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_head_movements_setting;
    }

    @Override
    protected void initContentView() {
        super.initContentView();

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
        mTitle = getIntent().getStringExtra("label");
        // A missing extra defaults to 0, which shows nod as selected.
        int status = getIntent().getIntExtra("status", 0);
        // The left toolbar text shows the head-movements screen's title in grey.
        getToolBar().setLeftTitleText(getString(R.string.head_movements_title));
        getToolBar().setLeftTitleColor(getColor(R.color.color_C4C4C4));

        setHeadTitle(mTitle);
        mClSettingNod = findViewById(R.id.cl_head_movements_setting_nod);
        mIvNodSelect = findViewById(R.id.iv_head_movements_setting_nod_select);
        mClSettingShake = findViewById(R.id.cl_head_movements_setting_shake);
        mIvShakeSelect = findViewById(R.id.iv_head_movements_setting_shake_select);
        setStatus(status);

        mClSettingNod.setOnClickListener(this);
        mClSettingShake.setOnClickListener(this);
    }

    /**
     * @Description: 设置选中按钮
     * @param: [type]//0为点头,1为摇头
     */
    private void setStatus(int type) {
        // Values other than 0 or 1 leave both icons as the layout sets them.
        switch (type) {
            case 0:
                mIvNodSelect.setVisibility(View.VISIBLE);
                mIvShakeSelect.setVisibility(View.INVISIBLE);
                break;
            case 1:
                mIvNodSelect.setVisibility(View.INVISIBLE);
                mIvShakeSelect.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.cl_head_movements_setting_nod:
                setStatus(0);
                // The choice is returned at once, with no separate confirm step; backing out
                // instead returns no data.
                setResultReturn(0);
                break;
            case R.id.cl_head_movements_setting_shake:
                setStatus(1);
                setResultReturn(1);
                break;
            default:
                break;
        }
    }

    /**
     * @Description: 传递回调
     * @param: [status]
     */
    private void setResultReturn(int status) {
        Intent intent = new Intent();
        // mTitle is echoed unchanged, so the caller can match it against its row labels.
        intent.putExtra("label", mTitle);
        intent.putExtra("status", status);
        setResult(RESULT_OK, intent);
        finish();
    }
}
