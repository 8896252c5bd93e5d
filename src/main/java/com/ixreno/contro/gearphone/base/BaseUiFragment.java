package com.ixreno.contro.gearphone.base;

import android.view.LayoutInflater;
import android.view.View;

/**
 * A fragment whose view is its layout resource.
 */
public abstract class BaseUiFragment extends BaseFragment {

    protected abstract int getLayoutId();

    @Override
    protected View getBaseView() {
        return LayoutInflater.from(getContext()).inflate(getLayoutId(), null);
    }
}
