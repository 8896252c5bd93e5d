/*
 * Starts BluetoothHfpService, tagged with its custom action string, when a boot-completed
 * broadcast arrives; any other action is only logged. The action is compared case-insensitively,
 * and every exception raised while handling is caught and dropped, so onReceive does not throw.
 */
package com.ixreno.contro.ssp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixreno.contro.blelibrary.tool.LogUtil;

public class BluetoothBroadcastHfp extends BroadcastReceiver {
	private final String ACTIVITY_INIT = "com.iLing.watch.activityInit";
	private final String ACTION_BOOT="android.intent.action.BOOT_COMPLETED";
	public final int NOTIFY_ID=834;
	private static final int STATE_DISCONNECTED  = 0;
    private static final int STATE_CONNECTED     = 2;
    private static final String HFP_SERVICE = "com.iLing.watch.HfpService";
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			String mAction = intent.getAction();
			// Intents without an action are ignored; checking first keeps equalsIgnoreCase from
			// being called on null.
			if (mAction == null)
				return;
			LogUtil.v("&&&BluetoothBroadcastHfp&&&"+mAction);
			if (mAction.equalsIgnoreCase(ACTION_BOOT))
				startHfpService(context);
		} catch (Exception e) {
		}

	}
	private void startHfpService(Context mContext){
		Intent intent = new Intent(mContext, BluetoothHfpService.class);
		intent.setAction(HFP_SERVICE);
		mContext.startService(intent);
	}
	private void stopHfpService(Context mContext){
		Intent intent = new Intent(mContext, BluetoothHfpService.class);
		intent.setAction(HFP_SERVICE);
		mContext.stopService(intent);
	}
}
