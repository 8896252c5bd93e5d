/*
 * Edits a set of EQ bands shown side by side in a horizontal RecyclerView. mGainList is the one
 * list shared with the adapter: setDefaultSb fills it from the parallel lists in EQConstant,
 * showDefaultEq refills it with bands from the presenter, and the seek-bar callback changes a
 * band's gain in place. The reset button asks the presenter to apply the default EQ and reloads
 * the local defaults, while the confirm button sends the edited list through the presenter. Both
 * buttons then store 6 under key_CH.
 */
package com.ixreno.contro.gearphone.module.main.v;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixreno.contro.blelibrary.tool.LogUtil;
import com.ixreno.contro.gearphone.R;
import com.ixreno.contro.gearphone.base.BasePresenterActivity;
import com.ixreno.contro.gearphone.module.constant.EQConstant;
import com.ixreno.contro.gearphone.module.main.adapter.EqSelfListAdapter;
import com.ixreno.contro.gearphone.module.main.bean.EQBean;
import com.ixreno.contro.gearphone.module.main.p.EQSelfPresenter;
import com.ixreno.contro.gearphone.utils.SPUtils;

import java.util.ArrayList;
import java.util.List;

public class EQSelfActivity extends BasePresenterActivity<EQSelfPresenter, EQSelfPresenter.IMainView>
        implements EQSelfPresenter.IMainView, View.OnClickListener {



    /**
     * This list object is never replaced, only cleared and refilled, so the reference the adapter
     * got in its constructor stays current.
     */
    List<EQBean> mGainList = new ArrayList<>();

    EqSelfListAdapter<EQBean> mAdapter;
    RecyclerView mRecyclerView;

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
        mToolBar.setBgColor(R.color.all_bg);
        mToolBar.setTitle("EQ设置");
        mAdapter = new EqSelfListAdapter<>(mGainList, this);
        mRecyclerView = (RecyclerView) findViewById(R.id.rv_eq_list);
        // The seek-bar listener is attached to the adapter before the adapter is set on the
        // RecyclerView, so the listener is in place before any item is bound.
        changeEqValues();
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);

        findViewById(R.id.tv_eq_reset).setOnClickListener(this);
        findViewById(R.id.tv_eq_set_ok).setOnClickListener(this);
        setDefaultSb();
    }

    /**
     * Builds one EQBean per index of EQConstant.freqList. The default, gain, frequency-string and
     * Q lists are read at the same index, so each must be at least as long as freqList, or get(i)
     * throws IndexOutOfBoundsException.
     */
    public void setDefaultSb(){
        mGainList.clear();
        for(int i = 0; i<EQConstant.freqList.size(); i++){
            EQBean eqBean = new EQBean(EQConstant.sbDefaultList.get(i).floatValue(),EQConstant.gainList.get(i).floatValue(),EQConstant.freqList.get(i).floatValue(),EQConstant.freqListStr.get(i),EQConstant.qList.get(i).floatValue());
            mGainList.add(eqBean);
        }
        // The adapter is handed the list again and told that the whole data set changed, because
        // both the contents and the size may differ.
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
        // An empty result leaves the bands currently shown unchanged, for example the defaults
        // from setDefaultSb.
        if(list.isEmpty()){
            return;
        }
        // The list and the adapter are changed only on the UI thread, because the presenter may
        // call back from another thread.
        runOnUiThread(() -> {
            mGainList.clear();
            mGainList.addAll(list);
            mAdapter.setDate(mGainList);
            mAdapter.notifyDataSetChanged();
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.tv_eq_reset:
                mPresenter.setDefaultEq();
                // Resets the local bands too, so the screen matches the defaults the presenter
                // just applied.
                setDefaultSb();
                SPUtils.put("key_CH", 6);
                break;
            case R.id.tv_eq_set_ok:
                // Sends the list with every gain changed by the sliders since the last load.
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
            public void onRangeChanged(float leftValues, float rightValues, boolean isFromUser,
                                       int whichPos) {//单独获取第一个值
                LogUtil.d(leftValues + "===this is onRangeChanged===" + whichPos);
                // The slider value is turned into a gain by subtracting 12. For example, 15 gives
                // +3 and 0 gives -12.
                mGainList.get(whichPos).setGainValues(leftValues - 12.0F);
                mGainList.get(whichPos).setFreqValues(leftValues);

            }

            @Override
            public void onStartTrackingTouch(boolean isLeft, int whichPos) {
            }

            @Override
            public void onStopTrackingTouch(boolean isLeft, int whichPos) {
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
