package com.ixreno.contro.gearphone.base.mvp;

/**
 *
 * MVP Model 基类
 */

public interface IModel {

    /**
     * 解除绑定
     */
    void onDestroy();
}
