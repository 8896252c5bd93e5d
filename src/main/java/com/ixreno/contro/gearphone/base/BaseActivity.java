package com.ixreno.contro.gearphone.base;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.ixreno.contro.gearphone.R;
import com.ixreno.contro.gearphone.base.callback.IEventData;
import com.ixreno.contro.gearphone.base.callback.IEventListener;

/**
 * Root of the app's activities: a loading dialog, and events handed on to its fragments.
 */
public abstract class BaseActivity extends AppCompatActivity implements IEventListener {

    private ProgressDialog mLoadingDialog;

    public void showLoadingView() {
        if (mLoadingDialog == null) {
            mLoadingDialog = new ProgressDialog(this, getString(R.string.uc_loading_title));
        }
        if (!mLoadingDialog.isShowing() && !isFinishing()) {
            mLoadingDialog.show();
        }
    }

    public void hideLoadingDialog() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }

    /**
     * Hands an event to each fragment of this activity that takes it as its target.
     */
    public void dispatchActivityEvent(int event, IEventData data) {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof IEventListener && ((IEventListener) fragment).isEventTarget(event, data)) {
                ((IEventListener) fragment).onEvent(event, data);
            }
        }
    }

    @Override
    public boolean onEvent(int what, IEventData data) {
        return false;
    }

    @Override
    public boolean isEventTarget(int what, IEventData data) {
        return true;
    }
}
