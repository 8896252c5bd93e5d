/*
 * Keeps one SppListener per address string and passes each SPP event on to every registered
 * listener. Registration, removal and every broadcast lock on the manager itself, so the set of
 * listeners cannot change from another thread while an event is being delivered. Callbacks run on
 * the thread that raised the event, with that lock held.
 */
package com.lorvevel.liblinker.physical.spp;

import java.util.Iterator;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

class SppListenerMgr {

	private ConcurrentHashMap<String, SppListener> mAddrListenerMap; 
	
	public SppListenerMgr(){
		mAddrListenerMap = new ConcurrentHashMap<String, SppListener>();
	}
	
	/**
	 * The first registration for an address wins: with add("A", l1) then add("A", l2), l1 stays
	 * registered and l2 is dropped. A null address or listener is ignored silently.
	 */
	public void addListener(String bdAddr, SppListener listener){
		synchronized (this){
			if(bdAddr == null || listener == null){
				return ;
			}

			if(mAddrListenerMap.containsKey(bdAddr)){
				return ;
			}
			
			mAddrListenerMap.put(bdAddr, listener);
		}
	}

	/**
	 * A null or unknown address does nothing.
	 */
	public void removeListener(String bdAddr){
		synchronized (this){
			if(bdAddr == null){
				return ;
			}

			mAddrListenerMap.remove(bdAddr);
		}
	}
	
	public void clearListener(){
		synchronized (this){
			mAddrListenerMap.clear();
		}
	}
	
	/**
	 * Calls each listener in the map's iteration order, which is unspecified. If one listener
	 * throws, the listeners after it are not called. The other broadcast methods below work the
	 * same way.
	 */
	public void onSppConnected(){
		synchronized (this){
			Iterator<Entry<String, SppListener>> iter = mAddrListenerMap.entrySet().iterator();
			while (iter.hasNext()) {
				Entry<String, SppListener> entry = iter.next();
				SppListener listener = entry.getValue();
				listener.onSppConnected();
			}
		}
	}

	public void onSppInitialized(){
		synchronized (this){
			Iterator<Entry<String, SppListener>> iter = mAddrListenerMap.entrySet().iterator();
			while (iter.hasNext()) {
				Entry<String, SppListener> entry = iter.next();
				SppListener listener = entry.getValue();
				listener.onSppInitialized();
			}
		}
	}

	public void onSppDisconnected(){
		synchronized (this){
			Iterator<Entry<String, SppListener>> iter = mAddrListenerMap.entrySet().iterator();
			while (iter.hasNext()) {
				Entry<String, SppListener> entry = iter.next();
				SppListener listener = entry.getValue();
				listener.onSppDisconnected();
			}
		}
	}

	/**
	 * The same array is handed to every listener, so a listener that changes it changes what later
	 * listeners see.
	 */
	public void onSppDataReceived(byte[] data){
		synchronized (this){
			Iterator<Entry<String, SppListener>> iter = mAddrListenerMap.entrySet().iterator();
			while (iter.hasNext()) {
				Entry<String, SppListener> entry = iter.next();
				SppListener listener = entry.getValue();
				listener.onSppDataReceived(data);
			}
		}
	}

	public void onSppReadyToReconnect(){
		synchronized (this){
			Iterator<Entry<String, SppListener>> iter = mAddrListenerMap.entrySet().iterator();
			while (iter.hasNext()) {
				Entry<String, SppListener> entry = iter.next();
				SppListener listener = entry.getValue();
				listener.onSppReadyToReconnect();
			}
		}
	}
	
	public void onSppError(int err){
		synchronized (this){
			Iterator<Entry<String, SppListener>> iter = mAddrListenerMap.entrySet().iterator();
			while (iter.hasNext()) {
				Entry<String, SppListener> entry = iter.next();
				SppListener listener = entry.getValue();
				listener.onSppError(err);
			}
		}
	}
	
	public void onSppWaitingReady(){
		synchronized (this){
			Iterator<Entry<String, SppListener>> iter = mAddrListenerMap.entrySet().iterator();
			while (iter.hasNext()) {
				Entry<String, SppListener> entry = iter.next();
				SppListener listener = entry.getValue();
				listener.onSppWaitingReady();
			}
		}
	}
}
