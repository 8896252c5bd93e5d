/*
 * Base activity that wraps each subclass layout in a shared frame with a toolbar and offers common
 * dialogs. onCreate builds the frame and puts the getLayoutId content into its container. It then
 * sets the frame as the content view, creates the loading dialog and wires the toolbar, and only
 * after that calls the initContentView and initData hooks. The permission and notice dialogs are
 * built with CommonDialog, and each replaces any copy of itself that is still showing.
 */
package com.telrotra.contro.gearphone.base;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.telrotra.contro.gearphone.R;
import com.telrotra.contro.gearphone.base.mvp.IBaseView;

public abstract class BaseUiActivity extends BaseActivity implements IBaseView {

    protected FrameLayout containerView;
    protected EGToolBar mToolBar;

    protected View emptyView;
    protected View errorView;

    protected ViewGroup baseRootView;

    protected LoadingDialog loadingDialog;

    /**
     * 该 Activity 内容区域的布局 ID，由子类进行实现
     */
    protected abstract int getLayoutId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initLayout runs first, so the views, mToolBar and loadingDialog already exist when the
        // subclass's initData uses them.
        initLayout();
        initData();
    }


    private void initLayout() {
        // 初始化基类布局
        baseRootView = (ViewGroup) View.inflate(this, R.layout.base_layout, null);
        // Inflated with no parent and then added to the base layout's content container, so the
        // subclass content sits below the shared toolbar frame.
        View contentView = View.inflate(this, getLayoutId(), null);
        containerView = baseRootView.findViewById(R.id.content_container);
        containerView.addView(contentView);

        setContentView(baseRootView);

        loadingDialog = LoadingDialog.loading(this, "加载中");
        initHeader();
        // Runs after initHeader, so subclass content setup can use both the content views and
        // mToolBar.
        initContentView();
    }

    protected boolean showToolbar() {
        return true;
    }

    protected void setHeadTitle(int resId) {
        setHeadTitle(getString(resId));
    }

    /**
     * Uses mToolBar, which is assigned during onCreate, so titles can be set only from onCreate
     * onwards.
     */
    protected void setHeadTitle(String title) {
        mToolBar.setTitle(title);
    }

    private void initHeader() {
        mToolBar = (EGToolBar) baseRootView.findViewById(R.id.tool_bar);
        mToolBar.setLeftTitleClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onHeadLeftClicked();
            }
        });
        // GONE removes the toolbar from the layout so it takes no space; its click listener stays
        // attached.
        if(!showToolbar())
            mToolBar.setVisibility(View.GONE);
    }

    public EGToolBar getToolBar() {
        return mToolBar;
    }

    protected void initContentView() {

    }

    protected boolean isLightStatusBar() {
        return true;
    }

    protected void onHeadLeftClicked() {
        finish();
    }

    protected void initData() {

    }

    public void immerse() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        View decorView = getWindow().getDecorView();
        int uiFlag = decorView.getSystemUiVisibility();
        // ORs one flag bit into the current system UI flags and keeps any bits already set;
        // unImmerse resets all flags to 0, not just this one.
        uiFlag |= 0x00000400;
        decorView.setSystemUiVisibility(uiFlag);
    }
    public void unImmerse() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(0);
    }

    CommonDialog dialog;

    /**
     * 显示权限缺失的提示弹窗
     */
    protected void showPermissionDeniedDialog(String des) {
        if (dialog != null && dialog.isShowing()) {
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
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                        dialog.dismiss();

                    }
                })
                .setNegativeButton("取消", new CommonDialog.OnClickListener() {
                    @Override
                    public void onClick() {
                        dialog.dismiss();
                        onPermissionDialogNegativeClick();
                    }
                })
                .createDone().show();
    }

    protected void onPermissionDialogNegativeClick() {
    }

    CommonDialog toastDialog;

    /**
     * Sets no negative title, so CommonDialog hides its negative button and this is a one-button
     * notice.
     */
    protected void showToastDialog(String des) {
        if (toastDialog != null && toastDialog.isShowing()) {
            toastDialog.dismiss();
        }
        toastDialog = new CommonDialog(this);
        toastDialog.setViewTitle("温馨提示").setViewContent(des).setPositiveButton("知道了", new CommonDialog.OnClickListener() {
            @Override
            public void onClick() {
                toastDialog.dismiss();
            }
        }).createDone().show();
    }

    @Override
    public void showLoadingView() {
        super.showLoadingView();
    }

    @Override
    public void hideLoadingDialog() {
        super.hideLoadingDialog();
    }
}
