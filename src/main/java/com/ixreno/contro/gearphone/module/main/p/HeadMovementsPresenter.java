package com.ixreno.contro.gearphone.module.main.p;

import android.app.Activity;
import android.content.Intent;

import com.ixreno.contro.gearphone.base.mvp.BasePresenter;
import com.ixreno.contro.gearphone.base.mvp.IBaseView;
import com.ixreno.contro.gearphone.manager.BtSppManager;
import com.ixreno.contro.gearphone.module.main.v.DevListActivity;

public class HeadMovementsPresenter extends BasePresenter<HeadMovementsPresenter.IView> {

    public interface IView extends IBaseView {
    }

    /**
     * Returns false when the SPP service is already available. Otherwise it opens DevListActivity
     * and returns true. The answer comes back to the caller's onActivityResult under request code
     * 384, which must match there.
     */
    public boolean goToSearch(Activity activity) {
        boolean isConnect = false;
        boolean serviceAvailable = BtSppManager.getInstance().getSPP().isServiceAvailable();
        if (!serviceAvailable) {
            Intent intent = new Intent(activity, DevListActivity.class);
            activity.startActivityForResult(intent, 384);
        } else {
            isConnect = true;
        }
        return !isConnect;
    }
}
