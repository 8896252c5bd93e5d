/*
 * Presenter for the manual screen that adds nothing to BasePresenter; its view contract declares
 * no methods beyond IBaseView.
 */
package com.ixreno.contro.gearphone.module.main.fragment.manual.p;

import com.ixreno.contro.gearphone.base.mvp.BasePresenter;
import com.ixreno.contro.gearphone.base.mvp.IBaseView;

public class ManualFragmentPresenter extends BasePresenter<ManualFragmentPresenter.IView> {

    private String TAG = ManualFragmentPresenter.class.getSimpleName();

    public interface IView extends IBaseView {

    }
}
