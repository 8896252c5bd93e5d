/*
 * Keeps one host per Bluetooth address in a map. The first connect for an address creates the
 * host, and later connects reuse it. Both public connect overloads pass into one private path.
 * That path checks the address, gets the BluetoothManager and adapter, updates the host's
 * parameters, opens its bus and sets its reopen flag. The other methods look up the host by
 * address and delegate to it. Connect, disconnect and the release methods lock mConnectionLock.
 * The release methods close open buses with the reopen flag cleared and then drop map entries, so
 * a later connect builds new hosts.
 */
package com.lorvevel.liblinker;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.lorvevel.liblinker.constant.LinkTypeEnum;
import com.lorvevel.liblinker.host.AbstractHost;
import com.lorvevel.liblinker.host.GeneralHost;
import com.lorvevel.liblinker.host.HostStateListener;
import com.lorvevel.liblinker.model.GattLinkParam;
import com.lorvevel.liblinker.model.LinkParam;
import com.lorvevel.liblinker.model.SppLinkParam;
import com.lorvevel.liblinker.transport.AbstractTransport;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libutils.Converter;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class LorvevelLinker {
	
	static final String TAG = "LorvevelLinker";

	/**
	 * Keyed by the address string exactly as callers pass it. Entries stay after disconnect and
	 * are removed only by the release methods.
	 */
	private HashMap<String, AbstractHost> mNameHostMap;

	/**
	 * Fetched on the first connect and kept; the adapter is read again from it on every connect.
	 */
	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	
	private final Context mCtx;
	
	/**
	 * Holds the lookup, create and open sequence in connect together, so it does not interleave
	 * with disconnect or release calls.
	 */
	private final Object mConnectionLock = new Object();
	
	private LorvevelLogger gLogger = LorvevelLogger.getInstance();
	
	public LorvevelLinker(Context ctx) {
		gLogger.i(TAG, "Ver:3.0.4.2021102210");
		this.mCtx = ctx;
		this.mNameHostMap = new HashMap<String, AbstractHost>();
	}
	
	/**
	 * Both public overloads only limit the accepted parameter types; the cast selects the private
	 * overload.
	 */
	public GeneralHost connect(SppLinkParam param, HashMap<String, HostStateListener> stateListeners) {

		return connect((LinkParam) param, stateListeners);
		
	}
	
	public GeneralHost connect(GattLinkParam param, HashMap<String, HostStateListener> stateListeners) {
		
		return connect((LinkParam) param, stateListeners);
	}
	
	private GeneralHost connect(LinkParam param, HashMap<String, HostStateListener> stateListeners) {
			
		gLogger.d(TAG, "connect(), bdAddr= " + param.getLinkAddress() + 
			      ", linkType= " + param.getLinkType());
		
		synchronized (mConnectionLock) {
			AbstractHost host = null;
			
			String bdAddress = param.getLinkAddress();
			
			// Each early exit returns null: an invalid address, no manager, no adapter or no
			// device. Callers must check for null.
			if (!BluetoothAdapter.checkBluetoothAddress(bdAddress)) {  
	            gLogger.d(TAG, bdAddress + " is not a valid Bluetooth address");  
	            return null;  
	        }  
			
			
			if (null == mBluetoothManager) {
	            mBluetoothManager = (BluetoothManager) 
	            		mCtx.getSystemService(Context.BLUETOOTH_SERVICE);
	            if (null == mBluetoothManager) {
	                gLogger.e(TAG, "Unable to obtain BluetoothManager.");  
	                return null;  
	            }
	        }
			
			mBluetoothAdapter = mBluetoothManager.getAdapter();

			if (null == mBluetoothAdapter) {  
	            gLogger.e(TAG, "Unable to obtain a BluetoothAdapter.");  
	            return null;  
	        }
			
			BluetoothDevice btDevice = mBluetoothAdapter.getRemoteDevice(bdAddress);
			
			if (null == btDevice) {  
	            gLogger.e(TAG, "Device not found.  Unable to connect.");  
	            return null;  
	        }
			
			// A closed host is reused with the new parameters. An opened host makes connect return
			// null, so null does not always mean the link is down.
			host = mNameHostMap.get(bdAddress);
			
			if (null == host) {				
				gLogger.d(TAG, "create a new host");
				host = new GeneralHost(mCtx, param); 
				mNameHostMap.put(bdAddress, host);
			} else if (null != host && host.isOpened()) {
				gLogger.d(TAG, bdAddress + " is already connected");
				return null;
			}

			// Register the listeners even when the host already exists.
	  		for (Map.Entry<String, HostStateListener> entry : stateListeners.entrySet()) {
	  			host.addHostStateListener(entry.getKey(), entry.getValue());
			}
			
	  		// Runs before openBus so a reused host opens with this call's parameters. For example,
	  		// a GATT parameter replaces an earlier SPP one for the same address.
	  		host.updateLinkParam(param);
			host.openBus();		
			
			// Set whatever openBus returned; disconnect clears it again before closing.
			this.setReopenFlag(bdAddress, true);

			// Only this method puts entries into the map, and it always creates a GeneralHost, so
			// the cast holds.
			return (GeneralHost) host;
		}
		
	}

	/**
	 * Needs a prior connect to have created the host; it returns false for an invalid or unknown
	 * address.
	 */
	public boolean init(String bdAddr) {
		if (!BluetoothAdapter.checkBluetoothAddress(bdAddr)) {  
            gLogger.d(TAG, bdAddr + " is not a valid Bluetooth address");  
            return false;  
        }  
		
		if (!mNameHostMap.containsKey(bdAddr)) {
			gLogger.d(TAG, bdAddr + " doesn't exist in connected device list.");
			return false;
		}
		
		return mNameHostMap.get(bdAddr).init();
	}
	
	public boolean disconnect(String bdAddr) {
		synchronized (mConnectionLock) {

			if (!BluetoothAdapter.checkBluetoothAddress(bdAddr)) {  
	            gLogger.d(TAG, bdAddr + " is not a valid Bluetooth address");  
	            return false;  
	        }  

			if (!mNameHostMap.containsKey(bdAddr)) {
				gLogger.d(TAG, bdAddr + " doesn't exist in connected device list.");
				return false;
			}

			// The entry stays in the map after closing, so the next connect reuses this host
			// instead of creating one.
			setReopenFlag(bdAddr, false);		
			
			return mNameHostMap.get(bdAddr).closeBus();
		}
	}

	/**
	 * Returns false for an invalid address, for an address with no host, or when the host's bus is
	 * closed.
	 */
	public boolean isConnected(String bdAddr) {
		if (!BluetoothAdapter.checkBluetoothAddress(bdAddr)) {  
            gLogger.d(TAG, bdAddr + " is not a valid Bluetooth address");  
            return false;  
        }  
		
		if (!mNameHostMap.containsKey(bdAddr)) {
			gLogger.d(TAG, bdAddr + " doesn't exist in connected device list.");
			return false;
		}
		
		return mNameHostMap.get(bdAddr).isOpened();
	}
	
	/**
	 * Only checks that a host exists in the map, whether or not its bus is open; the log text says
	 * "not connected" either way.
	 */
	public boolean addHostListener(String bdAddr, String id, HostStateListener stateListener) {
		AbstractHost host = mNameHostMap.get(bdAddr);
		if (null != host) {
			return host.addHostStateListener(id, stateListener);
		} else {
			gLogger.d(TAG, bdAddr + " is not connected");
			return false;
		}
	}
	
	public boolean removeHostListener(String bdAddr, String id) {
		AbstractHost host = mNameHostMap.get(bdAddr);
		if (null != host) {
			return host.removeHostStateListener(id);
		} else {
			gLogger.d(TAG, bdAddr + " is not connected");
			return false;
		}
	}
	
	public AbstractHost getHost(String bdAddr) {
		return (mNameHostMap.get(bdAddr));
	}
	
	/**
	 * Reports UNKNOWN when no host exists, otherwise the link type of the host's most recent
	 * parameters.
	 */
	public LinkTypeEnum getLinkType(String bdAddr) {
		AbstractHost host = mNameHostMap.get(bdAddr);
		
		if (null == host) {
			return LinkTypeEnum.UNKNOWN;
		} else {
			return host.getLinkParam().getLinkType();
		}
	}
	
	public Context getContext() {
		return mCtx;
	}
	
	/**
	 * Does nothing when no host exists for the address.
	 */
	public void changeTransport(String bdAddr, AbstractTransport.Type transportType) {
		AbstractHost host = mNameHostMap.get(bdAddr);	
		
		if (null != host) {			
			host.changeTransport(transportType);
		}
	}
	
	/**
	 * Returns false for an invalid, unknown or closed address. The packet is logged in full as hex
	 * before the host sends it.
	 */
	public boolean send(String bdaddr, byte[] packet) {
		gLogger.d(TAG, "send()");

		synchronized (mNameHostMap) {
			if (!isConnected(bdaddr)) {
				return false;
			}
			
			AbstractHost host = getHost(bdaddr);
			
			gLogger.d(TAG, "Send: " + Converter.byte2HexStr(packet));
			
			return host.send(packet);
		}
		
	}
	
	public void releaseAllResource() {
		gLogger.d(TAG, "releaseAllResource()");
		synchronized (mConnectionLock) {
		
		synchronized (mNameHostMap) {
			Collection<AbstractHost> hostSet = mNameHostMap.values();
	    	
	    	// Each host is handled in its own try block, so an exception from one host is logged
	    	// and the loop continues. The map is cleared afterwards in all cases.
	    	for (AbstractHost host : hostSet) {
	    		try {
	    			if (null == host) {
		    			gLogger.d(TAG, "host == null");
		    			continue;
		    		}
		    		host.clearAllHostDataListener();
		    		host.clearAllHostStateListener();
		    		
		    		if (host.isOpened()) {
		    			host.setReopenFlag(false);
		        		host.closeBus();
		        	}
		    		
		    		host.releaseResource();
	    		} catch (Exception e) {
	    			gLogger.e(e);
	    		}
	    	}
	    	
	    	mNameHostMap.clear();
		}
		}
	}
	
	/**
	 * Applies the same steps as releaseAllResource to one address, under the same locks. Removing
	 * the entry makes the next connect build a new host.
	 */
	public void releaseResource(String bdAddr) {
		gLogger.d(TAG, "releaseResource(): " + bdAddr);
		synchronized (mConnectionLock) {
		synchronized (mNameHostMap) {
		
		AbstractHost host = mNameHostMap.get(bdAddr);
		
		if (null == host) {
			gLogger.d(TAG, "host == null");
			return;
		}
		
		host.clearAllHostDataListener();
		host.clearAllHostStateListener();

		if (host.isOpened()) {
			host.setReopenFlag(false);
			host.closeBus();
		}
		
		host.releaseResource();
		
		mNameHostMap.remove(bdAddr);
		}
		}
	}
	
	/**
	 * Assumes the address is already in the map; both callers reach it only after finding or
	 * storing the host.
	 */
	private void setReopenFlag(String bdAddr, boolean isReopen) {
		AbstractHost host = mNameHostMap.get(bdAddr);
		host.setReopenFlag(isReopen);
	}	
}
