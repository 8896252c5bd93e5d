/*
 * Builds a list of the phone's bonded Bluetooth devices as BtDevBean rows for a view and starts
 * classic Bluetooth discovery. initBt must run first: it stores the adapter and the bonded-device
 * snapshot that scanDev reuses, and it is the only method that pushes the list to the view. Both
 * methods clear and refill the same mBeanList, inserting one "No devices found" placeholder row
 * when nothing is bonded.
 */
package com.ixreno.contro.gearphone.module.main.p;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.ixreno.contro.blelibrary.tool.LogUtil;
import com.ixreno.contro.gearphone.base.mvp.BasePresenter;
import com.ixreno.contro.gearphone.base.mvp.IBaseView;
import com.ixreno.contro.gearphone.base.mvp.IView;
import com.ixreno.contro.gearphone.module.main.bean.BtDevBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class DevListPresenter extends BasePresenter<DevListPresenter.IMainView>{

    /**
     * Snapshot taken in initBt; scanDev reuses it without asking the adapter again.
     */
    private Set<BluetoothDevice> pairedDevices;
    private Context mContext;

    private BluetoothAdapter mBtAdapter;

    /**
     * Shared list rebuilt in place by both methods; the same instance is handed to the view.
     */
    List<BtDevBean> mBeanList=new ArrayList<>();

    /**
     * Requires a device with Bluetooth: getDefaultAdapter returns null when the hardware is
     * absent, and the adapter is dereferenced straight away.
     */
    public void initBt(Context mContext){
        this.mContext=mContext;
        mBtAdapter=BluetoothAdapter.getDefaultAdapter();
        pairedDevices = mBtAdapter.getBondedDevices();
        mBeanList.clear();
        // If there are paired devices
        if (pairedDevices.size() > 0) {
            // Loop through paired devices
            for (BluetoothDevice device : pairedDevices) {
                BtDevBean mBean=new BtDevBean();
                mBean.setBtName(device.getName());
                mBean.setBtMac(device.getAddress());
                // When the device reports no Bluetooth class, the bean's type is left at its
                // default.
                if (device.getBluetoothClass()!=null)
                    mBean.setBtType(device.getBluetoothClass().getDeviceClass());
                mBeanList.add(mBean);
            }
        }else{
            // A placeholder row with an empty MAC and type 0 makes the view still receive a
            // one-row list.
            String noDevices = "No devices found";
            BtDevBean mBean=new BtDevBean();
            mBean.setBtName(noDevices);
            mBean.setBtMac("");
            mBean.setBtType(0);
            mBeanList.add(mBean);
        }
        // Only this method notifies the view; scanDev rebuilds the list silently.
        if (mView!=null){
            mView.onScanResult(mBeanList);
        }
    }

    /**
     * Rebuilds the list from the stored snapshot, then cancels any running discovery and starts a
     * new one. Devices found by discovery arrive as system broadcasts, which this class does not
     * handle.
     */
    public void scanDev(){
        LogUtil.d("scanDev()");
        mBeanList.clear();
        // If there are paired devices
        if (pairedDevices.size() > 0) {
            // Loop through paired devices
            for (BluetoothDevice device : pairedDevices) {
                BtDevBean mBean=new BtDevBean();
                mBean.setBtName(device.getName());
                mBean.setBtMac(device.getAddress());
                if (device.getBluetoothClass()!=null)
                    mBean.setBtType(device.getBluetoothClass().getDeviceClass());
                mBeanList.add(mBean);
            }
        }else {
            String noDevices = "No devices found";
            LogUtil.d(noDevices);
            BtDevBean mBean=new BtDevBean();
            mBean.setBtName(noDevices);
            mBean.setBtMac("");
            mBean.setBtType(0);
            mBeanList.add(mBean);
        }
        if (mBtAdapter.isDiscovering()) {
            mBtAdapter.cancelDiscovery();
        }
        // Request discover from BluetoothAdapter
        mBtAdapter.startDiscovery();
    }

    /**
     * Does nothing if initBt has not run yet.
     */
    public void disScanDev(){
        if (mBtAdapter!=null){
            mBtAdapter.cancelDiscovery();
        }
    }

    public interface IMainView extends IView,IBaseView{
        void onScanResult(List<BtDevBean> mDevList);
    }

    public BluetoothAdapter getBtAdapter(){
        return mBtAdapter;
    }

}
