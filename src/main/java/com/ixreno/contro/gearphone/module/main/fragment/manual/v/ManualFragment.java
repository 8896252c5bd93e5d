/*
 * Fills the manual screen with a scrolling list of manual entries read from string-array
 * resources. initView picks one of two title and content array pairs based on the stored device
 * value. It pairs them index by index with the shared number array into ManualBean items and hands
 * the list to ManualListAdapter on the RecyclerView.
 */
package com.ixreno.contro.gearphone.module.main.fragment.manual.v;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.ixreno.contro.gearphone.R;
import com.ixreno.contro.gearphone.base.BasePresenterFragment;
import com.ixreno.contro.gearphone.module.main.adapter.FullyLinearLayout;
import com.ixreno.contro.gearphone.module.main.adapter.ManualListAdapter;
import com.ixreno.contro.gearphone.module.main.bean.ManualBean;
import com.ixreno.contro.gearphone.module.main.fragment.manual.p.ManualFragmentPresenter;
import com.ixreno.contro.gearphone.utils.SPUtils;

import java.util.ArrayList;
import java.util.List;

public class ManualFragment extends BasePresenterFragment<ManualFragmentPresenter, ManualFragmentPresenter.IView> implements ManualFragmentPresenter.IView, View.OnClickListener {

    ManualListAdapter<ManualBean> mAdapter;
    RecyclerView mRecyclerView;
    /**
     * Entries are appended in initView and never cleared, so each initView call adds another full
     * set of items.
     */
    List<ManualBean> mList = new ArrayList<>();

    @Override
    protected ManualFragmentPresenter initPresenter() {
        return new ManualFragmentPresenter();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_manual;
    }

    @Override
    protected void initView(View view) {
        super.initView(view);
        //添加数据到集合中
        String[] m_num_list = getResources().getStringArray(R.array.manual_num);
        String[] m_title_list;
        String[] m_context_list;
        // Takes the text before the first comma of the stored key_CB value, defaulting to "02"
        // when nothing is stored; for example "02,7" gives "02".
        String devVersion = ((String) SPUtils.get("key_CB", "02")).split(",")[0];
        // This is a substring test, so any version text containing 02 selects the _02 arrays.
        if (devVersion.contains("02")) {
            m_title_list = getResources().getStringArray(R.array.manual_title_02);
            m_context_list = getResources().getStringArray(R.array.manual_context_02);
        } else {
            m_title_list = getResources().getStringArray(R.array.manual_title);
            m_context_list = getResources().getStringArray(R.array.manual_context);
        }

        // The content array sets the count, so the number and title arrays must hold at least as
        // many items or the loop throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < m_context_list.length; i++) {
            ManualBean bean = new ManualBean(m_num_list[i], m_title_list[i], m_context_list[i]);
            mList.add(bean);
        }

        //创建适配器
        mAdapter = new ManualListAdapter<>(mList, getActivity());
        //获得控件
        mRecyclerView = view.findViewById(R.id.rv_manual_list);
        mRecyclerView.setLayoutManager(new FullyLinearLayout(getActivity()));
        //设置适配器
        mRecyclerView.setAdapter(mAdapter);

    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void showLoadingView() {
        showLoadingDialog();
    }

    @Override
    public void hideLoadingDialog() {
        super.hideLoadingDialog();
    }
}
