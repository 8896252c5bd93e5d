/*
 * View contract adding calls to show and hide loading UI.
 */
package com.ixreno.contro.gearphone.base.mvp;

/**
 *
 * MVP View 基类
 */

public interface IBaseView extends IView {

    void showLoadingView();

    void hideLoadingDialog();
}
