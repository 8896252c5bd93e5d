package com.ixreno.contro.gearphone.base.mvp;

/**
 *
 * MVP View 基类
 */

public interface IView {
}
