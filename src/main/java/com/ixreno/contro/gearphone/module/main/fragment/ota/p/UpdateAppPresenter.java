/*
 * Downloads the right and then the left firmware binaries for an UpgradeInfo and reports progress
 * to the contract view. downLoadBin starts the right download, and its success stores the file and
 * starts the left one, so if the right download fails the left never starts. installOta hands both
 * stored files to the view. Every view call needs onAttachView to have run first.
 */
package com.ixreno.contro.gearphone.module.main.fragment.ota.p;

import android.content.Context;

import com.ixreno.contro.gearphone.net.FileDownLoadObserver;
import com.ixreno.contro.gearphone.net.Net;
import com.ixreno.contro.gearphone.net.UpgradeInfo;

import java.io.File;

public class UpdateAppPresenter extends UpdateAppContract.Presenter {

    private static final String TAG = "UpdateAppPresenter";
    /**
     * Set in onAttachView; any callback before attachment throws NullPointerException.
     */
    private UpdateAppContract.View mView;
    private final UpgradeInfo mUpdateAppBean;
    private String downloadFilePath;
    public final static String leftTag = "left";
    public final static String rightTag = "right";

    public UpdateAppPresenter(Context context, UpgradeInfo updateAppBean) {
        mUpdateAppBean = updateAppBean;
        // getExternalFilesDir can return null when shared storage is unavailable, which makes this
        // constructor throw.
        downloadFilePath = context.getExternalFilesDir("").getPath() + "/express/app/";
    }


    String apkFileName;

    @Override
    public void downLoadApk() {
    }

    File leftFile;
    File rightFile;

    @Override
    public void downLoadBin(UpgradeInfo info) {
        downloadOtaFile(info, rightTag);
        mView.showUpdatingView(rightTag, 0);
    }

    public void downloadOtaFile(UpgradeInfo info, String tag) {
        String destDir = downloadFilePath;
        String url;
        boolean ifRightTag = tag.equals(rightTag);
        if (ifRightTag) {
            url = info.getRightUrl();
        } else {
            url = info.getLeftRul();
        }
        // The saved file name is the last path segment of the URL, so "a/b/fw.bin" gives "fw.bin".
        String[] fileName = url.split("/");
        Net net = new Net();
        net.downloadFile(url, destDir, fileName[fileName.length - 1], new FileDownLoadObserver<File>() {
            @Override
            public void onDownLoadSuccess(File file) {
                if (ifRightTag) {
                    rightFile = file;
                    downloadOtaFile(info, leftTag);
                } else {
                    leftFile = file;
                }
                mView.showDownLoadSuccessView(tag, file);
            }

            @Override
            public void onDownLoadFail(Throwable throwable) {
                mView.showDownLoadFailedView();
            }

            @Override
            public void onProgress(int progress, long total) {
                mView.showUpdatingView(tag, progress);
            }
        });
    }

    @Override
    public void installOta(int code) {
        // Either file is null if its download has not finished.
        mView.installOta(code, rightFile, leftFile);
    }


    @Override
    public void onAttachView(UpdateAppContract.View view) {
        super.onAttachView(view);
        this.mView = view;
    }
}
