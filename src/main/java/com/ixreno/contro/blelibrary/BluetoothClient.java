/*
 * Drives a device search as a chain of timed scans. startSearch cancels any running search, stores
 * the plan and its response, reports the start and calls nextTask. nextTask takes the plan's next
 * scan and starts it: classic discovery with a found-device receiver, or a BLE scan with a
 * callback. It then posts mTaskTimeout for that scan's duration, and the timeout ends the scan and
 * starts the next one. An empty plan, or Bluetooth being off or absent, ends the search with
 * onSearchStopped; stopSearch ends the current scan and reports onSearchCanceled. A null mResponse
 * means no search is running.
 */
package com.ixreno.contro.blelibrary;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.ixreno.contro.blelibrary.search.BluetoothSearchRequest;
import com.ixreno.contro.blelibrary.search.IBluetoothSearchHelper;
import com.ixreno.contro.blelibrary.search.SearchRequest;
import com.ixreno.contro.blelibrary.search.SearchResult;
import com.ixreno.contro.blelibrary.search.response.BluetoothSearchResponse;
import com.ixreno.contro.blelibrary.search.response.SearchResponse;

/**
 * Runs the scans of a SearchRequest one after the other (classic discovery or BLE scan, each for
 * its time) and reports each device found.
 */
public class BluetoothClient implements IBluetoothSearchHelper {

    private final Context mContext;
    /**
     * Handler on the main looper, so scan timeouts, and with them nextTask, run on the main
     * thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private BluetoothSearchRequest mRequest;
    private BluetoothSearchResponse mResponse;
    /**
     * The scan in progress, or null between scans; endTask reads its type to decide whether to
     * cancel discovery or stop a BLE scan.
     */
    private SearchRequest.Task mTask;

    public BluetoothClient(Context context) {
        // The application context is kept; it registers and unregisters the discovery receiver
        // across scans.
        mContext = context.getApplicationContext();
    }

    public void search(SearchRequest request, final SearchResponse response) {
        // Wraps the caller's response in a BluetoothSearchResponse that forwards each of the four
        // callbacks unchanged.
        startSearch(new BluetoothSearchRequest(request), new BluetoothSearchResponse() {
            @Override
            public void onSearchStarted() {
                response.onSearchStarted();
            }

            @Override
            public void onDeviceFounded(SearchResult device) {
                response.onDeviceFounded(device);
            }

            @Override
            public void onSearchStopped() {
                response.onSearchStopped();
            }

            @Override
            public void onSearchCanceled() {
                response.onSearchCanceled();
            }
        });
    }

    @Override
    public void startSearch(BluetoothSearchRequest request, BluetoothSearchResponse response) {
        // Any running search is cancelled first, so its response gets onSearchCanceled before this
        // one gets onSearchStarted.
        stopSearch();
        mRequest = request;
        mResponse = response;
        response.onSearchStarted();
        nextTask();
    }

    @Override
    public void stopSearch() {
        if (mResponse == null) {
            return;
        }
        // The response is copied and the fields cleared before onSearchCanceled, so a callback
        // that starts a new search finds no old state and its own stopSearch returns at once.
        BluetoothSearchResponse response = mResponse;
        endTask();
        mRequest = null;
        mResponse = null;
        response.onSearchCanceled();
    }

    private final Runnable mTaskTimeout = new Runnable() {
        @Override
        public void run() {
            endTask();
            nextTask();
        }
    };

    private void nextTask() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Polling removes the scan from the plan. For example, a plan of BLE 3000 then classic
        // 5000 yields the BLE task now, the classic one on the next timeout, then null.
        mTask = mRequest.next();
        // With Bluetooth absent or off, the rest of the plan is dropped and the search ends as
        // stopped, not cancelled.
        if (mTask == null || adapter == null || !adapter.isEnabled()) {
            BluetoothSearchResponse response = mResponse;
            mTask = null;
            mRequest = null;
            mResponse = null;
            response.onSearchStopped();
            return;
        }
        if (mTask.type == SearchRequest.SEARCH_TYPE_CLASSIC) {
            mContext.registerReceiver(mFoundReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
            adapter.startDiscovery();
        } else {
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            // If the BLE scanner is unavailable no scan starts, but the timeout is still posted,
            // so the plan moves on after the duration.
            if (scanner != null) {
                scanner.startScan(mLeCallback);
            }
        }
        // duration is in milliseconds, the unit postDelayed takes.
        mHandler.postDelayed(mTaskTimeout, mTask.duration);
    }

    private void endTask() {
        // The timeout is removed first, so ending a scan early cannot be followed by a late
        // nextTask from the old timer.
        mHandler.removeCallbacks(mTaskTimeout);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Without a current scan there is nothing to stop; clearing mTask at the end also keeps a
        // second call from unregistering the receiver again.
        if (mTask == null || adapter == null) {
            return;
        }
        if (mTask.type == SearchRequest.SEARCH_TYPE_CLASSIC) {
            mContext.unregisterReceiver(mFoundReceiver);
            adapter.cancelDiscovery();
        } else if (adapter.getBluetoothLeScanner() != null) {
            adapter.getBluetoothLeScanner().stopScan(mLeCallback);
        }
        mTask = null;
    }

    private final BroadcastReceiver mFoundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reports only while a search is running; a classic result carries no advertising
            // record.
            if (intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE) != null && mResponse != null) {
                mResponse.onDeviceFounded(new SearchResult(null));
            }
        }
    };

    private final ScanCallback mLeCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (mResponse != null) {
                // BLE results pass the raw advertising bytes, or null when the result has no scan
                // record.
                byte[] record = result.getScanRecord() == null ? null : result.getScanRecord().getBytes();
                mResponse.onDeviceFounded(new SearchResult(record));
            }
        }
    };
}
