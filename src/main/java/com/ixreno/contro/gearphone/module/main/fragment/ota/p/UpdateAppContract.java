/*
 * Defines the contract between the firmware download screen and its presenter. The view shows
 * progress, success and failure for the left or right tag and receives the files to install, while
 * the presenter starts downloads and triggers installation.
 */
package com.ixreno.contro.gearphone.module.main.fragment.ota.p;

import com.ixreno.contro.gearphone.base.mvp.BasePresenter;
import com.ixreno.contro.gearphone.base.mvp.IBaseView;
import com.ixreno.contro.gearphone.net.UpgradeInfo;

import java.io.File;

public interface UpdateAppContract {

    interface View extends IBaseView {
        /**
         * 创建Presenter
         */
        void createPresenter();

        /**
         * 获取Presenter
         */
        Presenter getPresenter();

        /**
         * 更新显示
         */
        void showUpdatingView(String tag, int percent);

        /**
         * 下载失败提示
         */
        void showDownLoadFailedView();

        /**
         * 下载完成显示
         */
        void showDownLoadSuccessView(String tag, File file);

        /**
         * 没有新版本显示
         */
        void showInitView();

        /**
         * Receives the right and left files in that order, together with the code passed to the
         * presenter's installOta.
         */
        void installOta(int rightCode, File rightFile, File leftFIle);
    }

    abstract class Presenter extends BasePresenter<View> {

        /**
         * 下载apk
         */
        public abstract void downLoadApk();

        /**
         * 下载left或者right的bin文件
         */
        public abstract void downLoadBin(UpgradeInfo info);

        /**
         * 安装ota升级
         */
        public abstract void installOta(int code);

    }

}
