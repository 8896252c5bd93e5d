/*
 * Runs a firmware-update dialog that shows the upgrade notes, starts a download through a
 * presenter, shows progress, failure or completion by switching view visibility, and passes the
 * final install request to a listener supplied by the caller. onCreate inflates the layout,
 * creates the presenter and attaches the dialog to it as its view. onAttachedToWindow sizes the
 * window and draws the initial screen, and onDetachedFromWindow detaches the presenter again. The
 * view-contract methods (progress, failure, success, installOta) are how the attached presenter
 * can update the dialog. currDialogDisplayStatus records the last download outcome so a failure
 * screen can be redrawn when the dialog regains focus.
 */
package com.ixreno.contro.gearphone.module.main.fragment.ota.v;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixreno.contro.gearphone.R;
import com.ixreno.contro.gearphone.module.main.fragment.ota.p.UpdateAppContract;
import com.ixreno.contro.gearphone.module.main.fragment.ota.p.UpdateAppPresenter;
import com.ixreno.contro.gearphone.net.UpgradeInfo;

import java.io.File;

/**
 * 升级弹窗
 */
public class UpdateAppDialog extends Dialog implements View.OnClickListener, UpdateAppContract.View {

    /**
     * Display states. Only FAILURE changes behaviour, in onWindowFocusChanged; SUCCESS is recorded
     * but not otherwise acted on.
     */
    private static final int DIALOG_DISPLAY_INIT_STATUS = 0;
    private static final int DIALOG_DISPLAY_SUCCESS_STATUS = 1;
    private static final int DIALOG_DISPLAY_FAILURE_STATUS = 2;
    /**
     * Starts at INIT and is moved to FAILURE or SUCCESS by the matching show methods; nothing in
     * this class sets it back to INIT.
     */
    private int currDialogDisplayStatus = DIALOG_DISPLAY_INIT_STATUS;
    private TextView tvUpdateApp;
    /**
     * The constructor casts the context to this type, so the dialog must be built with an Activity
     * or the cast throws; it is needed for runOnUiThread in showUpdatingView.
     */
    private Activity mContext;
    protected TextView tvTitle;
    protected LinearLayout llProgress;
    private ProgressBar mUpdateAppProgress;
    protected TextView tvProgress;
    protected TextView tvTip;
    private ScrollView slDescription;
    private TextView tvDescription;

    private TextView tvInstallApk;

    private TextView tvRetryUpdateApp;
    private TextView tvDelayToUpgrade;
    private TextView tvDelayToRetryUpgrade;

    /**
     * Upgrade metadata: applyType chooses an optional or a forced upgrade, remark fills the
     * description, and the object is handed to the presenter at creation and on each download
     * request.
     */
    private UpgradeInfo mUpdateAppBean;
    private UpdateAppContract.Presenter mUpdateAppPresenter;

    /**
     * The constructor only stores its arguments; the view fields stay null until onCreate, so the
     * show methods can only work once the dialog has been shown.
     */
    public UpdateAppDialog(Context context, UpgradeInfo updateAppBean,UpdateOnListent mListener) {
        super(context, R.style.dialog);
        mContext = (Activity) context;
        this.mUpdateAppBean = updateAppBean;
        this.mListener=mListener;
    }

    /**
     * applyType 0 means optional: the dialog can be cancelled and offers a delay button. Any other
     * value is treated as forced: back and outside touches are ignored and the update button text
     * is replaced.
     */
    @Override
    public void showInitView() {
        //applyType 0
        if (mUpdateAppBean.getApplyType() == 0) {
            setCancelable(true);
            setCanceledOnTouchOutside(true);
            //可以延迟升级
            tvDelayToUpgrade.setVisibility(View.VISIBLE);
        } else {
            //强制升级
            setCancelable(false);
            setCanceledOnTouchOutside(false);
            tvDelayToUpgrade.setVisibility(View.GONE);
            tvUpdateApp.setText("立即升级");
        }
        // Initial screen: only the description and the update button (plus delay when optional)
        // are visible; progress, retry and install are hidden.
        slDescription.setVisibility(View.VISIBLE);
        tvTitle.setText("固件更新");
        tvDescription.setText(mUpdateAppBean.getRemark());
        tvUpdateApp.setVisibility(View.VISIBLE);

        llProgress.setVisibility(View.GONE);

        mUpdateAppProgress.setVisibility(View.GONE);

        tvDelayToRetryUpgrade.setVisibility(View.GONE);
        tvRetryUpdateApp.setVisibility(View.GONE);

        tvInstallApk.setVisibility(View.GONE);

    }

    /**
     * When the dialog regains window focus, only the FAILURE state redraws its screen; INIT and
     * SUCCESS leave the views as they are.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus){
            if (DIALOG_DISPLAY_SUCCESS_STATUS!=currDialogDisplayStatus){
                if (DIALOG_DISPLAY_FAILURE_STATUS==currDialogDisplayStatus){
                    showDownLoadFailedView();
                }
            }
        }
    }

    /**
     * Posts to the Activity's UI thread, so this may be called from a background thread. The bar's
     * max is 100, so progress is a percentage; for example, 42 sets the bar to 42/100 and shows
     * "42%". A tag of "right" selects the right-side tip, and any other non-null tag selects the
     * left-side one.
     */
    @Override
    public void showUpdatingView(final String tag,final int progress) {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mUpdateAppProgress.setMax(100);
                mUpdateAppProgress.setProgress(progress);
                mUpdateAppProgress.setVisibility(View.VISIBLE);
                llProgress.setVisibility(View.VISIBLE);
                tvProgress.setText(progress + "%");
                tvTip.setVisibility(View.VISIBLE);
                if (tag.equals("right")){
                    tvTip.setText(getContext().getString(R.string.downloadconfigutils_downloading_right));
                }else{
                    tvTip.setText(getContext().getString(R.string.downloadconfigutils_downloading_left));
                }
                // While downloading, the description and every action button are hidden, so the
                // only content is the progress area.
                slDescription.setVisibility(View.GONE);
                tvDelayToUpgrade.setVisibility(View.GONE);
                tvDelayToRetryUpgrade.setVisibility(View.GONE);
                tvUpdateApp.setVisibility(View.GONE);
                tvRetryUpdateApp.setVisibility(View.GONE);
                tvInstallApk.setVisibility(View.GONE);

            }
        });

    }

    /**
     * Unlike showUpdatingView, this touches views directly, so the caller must already be on the
     * UI thread.
     */
    @Override
    public void showDownLoadFailedView() {
        slDescription.setVisibility(View.VISIBLE);
        llProgress.setVisibility(View.GONE);
        tvDescription.setText(getContext().getString(R.string.courier_main_update_failed_tip));
        tvRetryUpdateApp.setVisibility(View.VISIBLE);
        //applyType 0
        if (mUpdateAppBean.getApplyType() == 0) {
            tvDelayToRetryUpgrade.setVisibility(View.VISIBLE);
        } else {
            tvDelayToRetryUpgrade.setVisibility(View.GONE);
        }
        llProgress.setVisibility(View.GONE);
        tvDelayToUpgrade.setVisibility(View.GONE);
        tvUpdateApp.setVisibility(View.GONE);
        mUpdateAppProgress.setVisibility(View.GONE);
        tvInstallApk.setVisibility(View.GONE);
        // Recorded so onWindowFocusChanged can restore this screen after focus returns.
        currDialogDisplayStatus = DIALOG_DISPLAY_FAILURE_STATUS;
    }

    /**
     * A step of "right" means only the right-side image finished, so the install button stays
     * hidden; any other step shows the "all" tip and the install button. Views are touched
     * directly, so this must run on the UI thread.
     */
    @Override
    public void showDownLoadSuccessView(String step,File file){
        slDescription.setVisibility(View.GONE);
        llProgress.setVisibility(View.VISIBLE);
        tvTip.setVisibility(View.VISIBLE);
        if (step.equals("right")){
            tvTip.setText(getContext().getString(R.string.courier_main_download_finish_tip_right));
            tvInstallApk.setVisibility(View.GONE);
        }else{
            tvTip.setText(getContext().getString(R.string.courier_main_download_finish_tip_all));
            tvInstallApk.setVisibility(View.VISIBLE);
        }
        // Forces the bar to full regardless of the last progress value reported.
        tvProgress.setText("100%");
        mUpdateAppProgress.setMax(100);
        mUpdateAppProgress.setProgress(100);
        mUpdateAppProgress.setVisibility(View.VISIBLE);
        tvDelayToUpgrade.setVisibility(View.GONE);
        tvUpdateApp.setVisibility(View.GONE);
        tvRetryUpdateApp.setVisibility(View.GONE);
        tvDelayToRetryUpgrade.setVisibility(View.GONE);
        currDialogDisplayStatus=DIALOG_DISPLAY_SUCCESS_STATUS;
    }

    /**
     * The presenter is created before the views are looked up, and attachment comes last, once
     * every view field and click listener is set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_ota_update);
        createPresenter();
        tvTitle = (TextView) findViewById(R.id.update_dialog_title);

        llProgress = (LinearLayout)findViewById(R.id.ll_progress);
        tvProgress = (TextView) findViewById(R.id.tv_progress);
        tvTip = (TextView) findViewById(R.id.tv_tip);
        slDescription = (ScrollView)findViewById(R.id.courierm_update_scrl);
        tvDescription = (TextView) findViewById(R.id.tv_description);

        tvUpdateApp = (TextView) findViewById(R.id.tv_update_app);
        tvRetryUpdateApp = (TextView) findViewById(R.id.tv_retry_update_app);
        tvInstallApk = (TextView) findViewById(R.id.tv_install_apk);

        tvDelayToUpgrade = (TextView) findViewById(R.id.tv_delay_to_upgrade);
        tvDelayToRetryUpgrade= (TextView) findViewById(R.id.tv_delay_to_retry_upgrade);

        mUpdateAppProgress = (ProgressBar) findViewById(R.id.pb_update_app_progress);

        tvUpdateApp.setOnClickListener(this);
        tvRetryUpdateApp.setOnClickListener(this);
        tvInstallApk.setOnClickListener(this);
        tvDelayToUpgrade.setOnClickListener(this);
        tvDelayToRetryUpgrade.setOnClickListener(this);

        getPresenter().onAttachView(UpdateAppDialog.this);

    }

    /**
     * Stretches the dialog to full screen width with content height. The initial screen is redrawn
     * each time the window attaches, while currDialogDisplayStatus keeps its earlier value.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window w = getWindow();
        WindowManager.LayoutParams lp = w.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        w.setAttributes(lp);
        showInitView();
    }

    /**
     * Update and retry both make the dialog cancellable, even for a forced upgrade, before asking
     * the presenter to download the bin for the stored upgrade info. Install asks the presenter to
     * install with argument 0 and closes the dialog, and either delay button just closes it.
     */
    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.tv_update_app || i == R.id.tv_retry_update_app) {
            setCancelable(true);
            setCanceledOnTouchOutside(true);
            getPresenter().downLoadBin(mUpdateAppBean);
        } else if (i == R.id.tv_install_apk) {
            getPresenter().installOta(0);
            this.dismiss();
        } else if (i == R.id.tv_delay_to_upgrade||i == R.id.tv_delay_to_retry_upgrade) {
            this.dismiss();
        }
    }

    /**
     * The presenter is detached before the superclass handles the detach.
     */
    @Override
    public void onDetachedFromWindow() {
        getPresenter().onDetachView();
        super.onDetachedFromWindow();
    }

    /**
     * Loading only toggles the progress container; the bar and buttons keep their current
     * visibility.
     */
    @Override
    public void showLoadingView() {
        llProgress.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideLoadingDialog() {
        llProgress.setVisibility(View.GONE);
    }

    /**
     * Set by the constructor; it may be null, in which case install requests are dropped.
     */
    public UpdateOnListent mListener;
    public interface UpdateOnListent {
        public void onUpdate(int i,File rightOrAllFile,File leftFile);
    }

    /**
     * Forwards the install request and both files to the caller's listener, or does nothing when
     * no listener was given.
     */
    @Override
    public void installOta(int i,final File rightOrAllFile,final File leftFile){
        if (mListener!=null){
            mListener.onUpdate(i,rightOrAllFile,leftFile);
        }
    }

    /**
     * Called from onCreate, so a new presenter built from the stored upgrade info replaces any
     * earlier one each time the dialog is created.
     */
    @Override
    public void createPresenter() {
        mUpdateAppPresenter = new UpdateAppPresenter(getContext(),mUpdateAppBean);
    }

    @Override
    public UpdateAppContract.Presenter getPresenter() {
        return mUpdateAppPresenter;
    }
}
