package com.ixreno.contro.gearphone.base.mvp;

/**
 * Presenter base: keeps the view between onAttachView and onDetachView.
 */
public class BasePresenter<V extends IView> implements IBasePresenter<V> {

    protected V mView;

    @Override
    public void onAttachView(V view) {
        mView = view;
    }

    @Override
    public void onDetachView() {
        mView = null;
    }
}
