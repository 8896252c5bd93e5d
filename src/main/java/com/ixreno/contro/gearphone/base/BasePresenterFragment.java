/*
 * Ties a presenter's lifetime to the fragment's attachment. onAttach builds a presenter through
 * the subclass's initPresenter and hands it this fragment as its view, and onDetach detaches the
 * presenter and drops it.
 */
package com.ixreno.contro.gearphone.base;

import android.content.Context;

import com.ixreno.contro.gearphone.base.mvp.BasePresenter;
import com.ixreno.contro.gearphone.base.mvp.IView;

public abstract class BasePresenterFragment<P extends BasePresenter<V>, V extends IView> extends BaseUiFragment {

    protected P mPresenter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A new presenter is built on every attach, so a fragment that is attached again after
        // onDetach gets a fresh presenter, not the old one.
        mPresenter = initPresenter();
        if (mPresenter != null) {
            mPresenter.onAttachView((V) this);
        }
    }

    @Override
    public void onDetach() {
        if (mPresenter != null) {
            mPresenter.onDetachView();
            mPresenter = null;
        }
        super.onDetach();
    }

    /**
     * 每个presenter元素不一样的时候，子类必须实现的方法，提供不同的presenter对象
     */
    protected abstract P initPresenter();

    @Override
    public void showLoadingDialog() {
        super.showLoadingDialog();
    }


    @Override
    public void hideLoadingDialog() {
        super.hideLoadingDialog();
    }
}
