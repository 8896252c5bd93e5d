/*
 * Presenter of the main screen. grantPermission builds the list of Bluetooth, location and
 * notification permissions that apply to the running API level. It drops those already granted and
 * requests the rest in one call with request code 100. IMainView is the view it serves.
 */
package com.ixreno.contro.gearphone.module.main.p;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ixreno.contro.gearphone.base.mvp.BasePresenter;
import com.ixreno.contro.gearphone.base.mvp.IBaseView;

import java.util.ArrayList;
import java.util.List;

public class MainPresenter extends BasePresenter<MainPresenter.IMainView> {

    private static final int REQUEST_PERMISSION = 100;

    /**
     * Asks for the runtime permissions of the manifest that this Android version has and that are
     * not granted yet.
     */
    public void grantPermission(Activity activity) {
        List<String> wanted = new ArrayList<>();
        // From API 31, BLUETOOTH_CONNECT and BLUETOOTH_SCAN are runtime permissions; below that
        // they are not asked for.
        if (Build.VERSION.SDK_INT >= 31) {
            wanted.add(Manifest.permission.BLUETOOTH_CONNECT);
            wanted.add(Manifest.permission.BLUETOOTH_SCAN);
        }
        wanted.add(Manifest.permission.ACCESS_FINE_LOCATION);
        wanted.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        // POST_NOTIFICATIONS exists only from API 33.
        if (Build.VERSION.SDK_INT >= 33) {
            wanted.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        List<String> missing = new ArrayList<>();
        for (String permission : wanted) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // Nothing is requested when all are granted, so no permission dialog appears.
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_PERMISSION);
        }
    }

    public interface IMainView extends IBaseView {
        void bleConnect();
    }
}
