package com.ixreno.contro.gearphone.base;

import android.os.Bundle;

import com.ixreno.contro.gearphone.base.mvp.BasePresenter;
import com.ixreno.contro.gearphone.base.mvp.IView;

/**
 * The presenter is made and attached before super.onCreate, because initContentView (run from
 * there) already uses it. It is detached in onDestroy but kept, so code after super.onDestroy can
 * still reach it.
 */
public abstract class BasePresenterActivity<P extends BasePresenter<V>, V extends IView> extends BaseUiActivity {

    protected P mPresenter;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        mPresenter = initPresenter();
        if (mPresenter != null) {
            mPresenter.onAttachView((V) this);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        if (mPresenter != null) {
            mPresenter.onDetachView();
        }
        super.onDestroy();
    }

    protected abstract P initPresenter();
}
