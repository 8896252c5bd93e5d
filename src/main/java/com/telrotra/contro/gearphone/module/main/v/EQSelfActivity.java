/*
 * Edits a custom EQ as a horizontal list of per-band sliders that share one bean list, mGainList.
 * setDefaultSb fills the list from the EQConstant tables. showDefaultEq replaces its contents when
 * the presenter, asked from initData, returns a non-empty list. Moving a slider rewrites that
 * band's bean in place. OK hands the list to the presenter. Reset asks the presenter for defaults
 * and rebuilds the list locally. Both buttons store 6 under key_CH.
 */
package com.telrotra.contro.gearphone.module.main.v;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixreno.contro.blelibrary.tool.LogUtil;
import com.telrotra.contro.gearphone.R;
import com.telrotra.contro.gearphone.base.BasePresenterActivity;
import com.telrotra.contro.gearphone.module.constant.EQConstant;
import com.telrotra.contro.gearphone.module.main.adapter.EqSelfListAdapter;
import com.telrotra.contro.gearphone.module.main.bean.EQBean;
import com.telrotra.contro.gearphone.module.main.p.EQSelfPresenter;
import com.telrotra.contro.gearphone.utils.SPUtils;

import java.util.ArrayList;
import java.util.List;

public class EQSelfActivity extends BasePresenterActivity<EQSelfPresenter, EQSelfPresenter.IMainView> implements EQSelfPresenter.IMainView, View.OnClickListener {

    RecyclerView mRecyclerView;

    List<EQBean> mGainList = new ArrayList<>();


    EqSelfListAdapter<EQBean> mAdapter;

    @Override
    protected EQSelfPresenter initPresenter() {
        return new EQSelfPresenter();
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
        return R.layout.activity_eq_self;
    }

    @Override
    protected void initContentView() {
        super.initContentView();
        unImmerse();
        mToolBar.setBgColor(R.color.all_bg);//设置ToolBar  背景色
        mToolBar.setTitle("EQ设置");//设置ToolBar标题
        // The adapter is created first because changeEqValues and setDefaultSb both use it.
        mAdapter = new EqSelfListAdapter<>(mGainList, this);
        mRecyclerView = findViewById(R.id.rv_eq_list);

        changeEqValues();
        LinearLayoutManager lm = new LinearLayoutManager(this);
        // ！！！设置成横向布局（相当于 RecyclerView.HORIZONTAL  为0）
        lm.setOrientation(RecyclerView.HORIZONTAL);

        mRecyclerView.setLayoutManager(lm);
        mRecyclerView.setAdapter(mAdapter);
        findViewById(R.id.tv_eq_reset).setOnClickListener(this);
        findViewById(R.id.tv_eq_set_ok).setOnClickListener(this);

        setDefaultSb();


    }


    /**
     * Rebuilds one bean for each entry of EQConstant.freqList, taking the i-th element from each
     * parallel constant list. Each of those lists must therefore be at least as long as freqList.
     */
    public void setDefaultSb() {
        mGainList.clear();
        for (int i = 0; i < EQConstant.freqList.size(); i++) {
            EQBean mBean = new EQBean(EQConstant.sbDefaultList.get(i), EQConstant.gainList.get(i), EQConstant.freqList.get(i), EQConstant.freqListStr.get(i), EQConstant.qList.get(i));
            mGainList.add(mBean);
        }
        mAdapter.setDate(mGainList);
        mAdapter.notifyDataSetChanged();

    }


    @Override
    protected void initData() {
        super.initData();

        mPresenter.getDefaultEq();
    }


    @Override
    public void showDefaultEq(List<EQBean> list) {
        // An empty result leaves the current values in place.
        if (list.isEmpty()) {
            return;
        }
        // Posts the update to the UI thread, so the list and the adapter change only there,
        // whichever thread calls this method.
        runOnUiThread(() -> {
            mGainList.clear();
            // Refills the same list object instead of replacing it. The slider callback and
            // setSelfEq then keep using the list the adapter shows.
            mGainList.addAll(list);
            mAdapter.setDate(mGainList);
            mAdapter.notifyDataSetChanged();
        });

    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_eq_reset:
                mPresenter.setDefaultEq();
                // Besides the presenter call, the local list is reset at once, so the sliders show
                // the defaults without waiting for a callback.
                setDefaultSb();
                SPUtils.put("key_CH", 6);
                break;
            case R.id.tv_eq_set_ok:
                mPresenter.setSelfEq(mGainList);
                SPUtils.put("key_CH", 6);
                break;
            default:
                break;
        }
    }

    private void changeEqValues() {
        mAdapter.setOnSeekBarListener(new EqSelfListAdapter.OnSeekBarListener() {
            @Override
            public void onStartTrackingTouch(boolean isLeft, int position) {

            }

            @Override
            public void onStopTrackingTouch(boolean isLeft, int position) {

            }

            @Override
            public void onRangeChanged(float leftValue, float rightValue, boolean isFromUser, int position) {
                LogUtil.d(leftValue + "===this is onRangeChanged===" + position);
                // position indexes mGainList directly, so adapter rows must stay in list order.
                // The gain is stored as the slider value minus 12, so a slider at 12 gives 0 and a
                // slider at 0 gives -12. The unshifted value goes to setFreqValues.
                mGainList.get(position).setGainValues(leftValue-12);
                mGainList.get(position).setFreqValues(leftValue);
            }
        });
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
}
