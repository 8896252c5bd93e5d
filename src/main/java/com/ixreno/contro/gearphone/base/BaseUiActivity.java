/*
 * Activity base that wraps each subclass layout inside a shared frame holding a toolbar and a
 * content container, then runs the initContentView and initData hooks. The toolbar's left click
 * goes to onHeadLeftClicked, which finishes the activity by default. It also offers status-bar
 * immersion switches and two CommonDialog helpers: one sends the user to the app's system settings
 * page after a permission is denied, and one shows a single-button notice.
 */
package com.ixreno.contro.gearphone.base;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ixreno.contro.gearphone.R;
import com.ixreno.contro.gearphone.base.mvp.IBaseView;

/**
 * 统一的BaseActivity
 *
 */

public abstract class BaseUiActivity extends BaseActivity implements IBaseView {
    /**
     * Holds the view inflated from getLayoutId as its only child.
     */
    protected FrameLayout containerView;
    protected ViewGroup baseRootView;
    protected EGToolBar mToolBar;
    CommonDialog dialog;
    CommonDialog toastDialog;
    protected View emptyView;
    /**
     * Created during initLayout, so it exists from onCreate on; this class does not show it.
     */
    protected LoadingDialog loadingDialog;
    protected View errorView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is built first so that initData can already reach the toolbar and content
        // views.
        initLayout();
        initData();
    }

    /**
     * 初始化布局
     */
    private void initLayout() {
        // base_layout is the outer frame; it must contain both the tool_bar and content_container
        // ids that are looked up below.
        baseRootView = (ViewGroup) View.inflate(this, R.layout.base_layout, null);
        View contentView = View.inflate(this, getLayoutId(), null);

        containerView = baseRootView.findViewById(R.id.content_container);
        // Added without layout params, so the content view gets the container's default layout
        // params.
        containerView.addView(contentView);
        setContentView(baseRootView);
        loadingDialog = LoadingDialog.loading(this,"加载中");
        // The header is set up after setContentView, and initContentView runs last so subclasses
        // see a complete view tree.
        initHeader();
        initContentView();
    }

    /**
     * Returning false hides the toolbar while keeping it in the layout, so setHeadTitle still
     * works.
     */
    protected boolean showToolbar(){
        return true;
    }

    protected void setHeadTitle(int stringId) {
        setHeadTitle(getString(stringId));
    }

    /**
     * Needs initHeader to have run, which happens in onCreate; before that mToolBar is null.
     */
    protected void setHeadTitle(String str) {
        mToolBar.setTitle(str);
    }

    private void initHeader() {
        mToolBar = baseRootView.findViewById(R.id.tool_bar);
        mToolBar.setLeftTitleClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onHeadLeftClicked();
            }
        });
        // The toolbar is hidden with GONE, so it takes no space in the layout.
        if (!showToolbar()) {
            mToolBar.setVisibility(View.GONE);
        }

    }

    public EGToolBar getToolBar() {
        return mToolBar;
    }

    /**
     * 初始化内容布局
     *
     */
    protected void initContentView() {

    }

    protected abstract int getLayoutId();

    protected boolean isLightStatusBar() {
        return true;
    }

    /**
     * Default back action for the toolbar's left click; subclasses override it to do something
     * other than finish.
     */
    protected void onHeadLeftClicked() {
        finish();
    }

    protected void initData() {

    }

    public void immerse() {
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        View decorView = getWindow().getDecorView();
        int systemUiVisibility = decorView.getSystemUiVisibility();
        // ORs the fullscreen-layout flag into the existing flags, so content draws under the now
        // transparent status bar and other bits are kept.
        systemUiVisibility |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        decorView.setSystemUiVisibility(systemUiVisibility);
    }

    public void unImmerse() {
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        View decorView = getWindow().getDecorView();
        // Replaces every flag with VISIBLE, which is zero, so any flag set earlier is cleared, not
        // just the one immerse adds.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }





    protected void showPermissionDeniedDialog(String des) {
        // Only one permission dialog is kept: an open one is dismissed before a new one replaces
        // it.
        if (dialog!=null&&dialog.isShowing()){
            dialog.dismiss();
        }
        dialog = new CommonDialog(this);
        dialog.setViewTitle("权限申请")
                .setViewContent(des)
                .setPositiveButton("去设置", new CommonDialog.OnClickListener() {
                    @Override
                    public void onClick() {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // The package URI opens this app's own details page in system settings.
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                        // CommonDialog already dismisses itself before it calls a listener, so
                        // this call finds it closed.
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("取消", new CommonDialog.OnClickListener() {
                    @Override
                    public void onClick() {
                        dialog.dismiss();
                        // Hook for subclasses to react when the user turns down going to settings.
                        onPermissionDialogNegativeClick();
                    }
                })
                .createDone()
                .show();
    }

    protected void onPermissionDialogNegativeClick() {

    }

    protected void showToastDialog(String des) {
        if (toastDialog!=null&&toastDialog.isShowing()){
            toastDialog.dismiss();
        }
        toastDialog = new CommonDialog(this);
        // No negative button is set, so CommonDialog hides it and the notice shows one button.
        toastDialog.setViewTitle("温馨提示")
                .setViewContent(des)
                .setPositiveButton("知道了", new CommonDialog.OnClickListener() {
                    @Override
                    public void onClick() {
                        toastDialog.dismiss();
                    }
                })
                .createDone()
                .show();
    }

    /**
     * Both overrides only pass through to the BaseActivity versions.
     */
    @Override
    public void showLoadingView() {
        super.showLoadingView();
    }

    @Override
    public void hideLoadingDialog() {
        super.hideLoadingDialog();
    }
}
