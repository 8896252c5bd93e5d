package com.ixreno.contro.gearphone.base.mvp;

/**
 *
 * 功能描述：MVP Pattern Presenter 基类
 */

public interface IBasePresenter<V extends IView> {

    /**
     * 将 Presenter 与 View 关联起来
     * @param view
     */
    void onAttachView(V view);

    /**
     * 与 View 解除关联
     */
    void onDetachView();
}
