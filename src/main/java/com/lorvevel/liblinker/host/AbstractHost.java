/*
 * Base for a per-address host. It holds the link parameters, a transport that starts as a bypass
 * transport, a physical layer, outgoing and incoming packet queues, a TxScheduler and two listener
 * managers. Subclasses provide opening and closing the bus, sending and scheduling. The
 * scheduler's listener sends updated data back through the subclass's send and passes timeouts to
 * the data listeners. Each queue accessor locks its own queue separately, so reading the front and
 * popping it are two separate steps.
 */
package com.lorvevel.liblinker.host;

import android.content.Context;

import com.lorvevel.liblinker.common.CircularArrayList;
import com.lorvevel.liblinker.model.LinkParam;
import com.lorvevel.liblinker.physical.AbstractPhysical;
import com.lorvevel.liblinker.transport.AbstractTransport;
import com.lorvevel.liblinker.transport.BypassTransport;
import com.lorvevel.liblinker.transport.H4Transport;
import com.lorvevel.liblinker.transport.NmeaTransport;
import com.lorvevel.liblogger.LorvevelLogger;

public abstract class AbstractHost {
	
	static final String TAG = "AbstractHost";
	
	protected Context mCtx;
	protected LinkParam mLinkParam;
	protected AbstractTransport mTransport;
	protected AbstractPhysical mPhysical;
	/**
	 * Both queues are built with MAX_QUEUE_BYTES as the CircularArrayList constructor argument.
	 */
	private CircularArrayList<byte[]> mTxIncome;
	private CircularArrayList<byte[]> mRxIncome;
	protected LorvevelLogger gLogger;
	
	protected int mMaxPacketLength;
	
	protected TxScheduler mTxScheduler;
	
	/**
	 * Defaults to true. LorvevelLinker sets it true after opening and false before closing.
	 */
	private boolean mIsReOpen = true;
	
	static final int MAX_QUEUE_BYTES = 5000;
	
	protected HostStateListenerMgr mHostStateListenerMgr;
	protected HostDataListenerMgr mHostDataListenerMgr; 
	
	/**
	 * Field initializers run before the constructor body, so this listener already exists when the
	 * constructor passes it to TxScheduler.
	 */
	protected TxScheduler.TxScheduleListener mTxScheduleListener = new TxScheduler.TxScheduleListener() {
		
		@Override
		public void onScheduleUpdated(byte[] data) {
			gLogger.d(TAG, "onScheduleUpdated");
			send(data);
		}

		@Override
		public void onScheduleTimeout(TxScheduler.ITxScheduledData freqPacket) {
			gLogger.d(TAG, "onScheduleTimeout");
			mHostDataListenerMgr.onHostScheduleTimeout(freqPacket);
		}
	};
	
	public AbstractHost(Context ctx) {
		this.mCtx = ctx;
		gLogger = LorvevelLogger.getInstance();
		this.mTxIncome = new CircularArrayList<byte[]>(MAX_QUEUE_BYTES);
		this.mRxIncome = new CircularArrayList<byte[]>(MAX_QUEUE_BYTES);
		
		mTxScheduler = new TxScheduler(mCtx, mTxScheduleListener);
		
		// Stays a bypass transport until changeTransport replaces it.
		this.mTransport = new BypassTransport();	

		this.mHostStateListenerMgr = new HostStateListenerMgr();
		this.mHostDataListenerMgr = new HostDataListenerMgr();
	}
	
	public boolean addHostStateListener(String id, HostStateListener listener) {
		return this.mHostStateListenerMgr.addListener(id, listener);
	}
	
	public boolean removeHostStateListener(String id) {
		return this.mHostStateListenerMgr.removeListener(id);
	}
	
	public void clearAllHostStateListener() {
		this.mHostStateListenerMgr.clearAllListener();
	}
	
	public boolean addHostDataListener(String id, HostDataListener listener) {
		return this.mHostDataListenerMgr.addListener(id, listener);
	}
	
	public boolean removeHostDataListener(String id) {
		return this.mHostDataListenerMgr.removeListener(id);
	}
	
	public void clearAllHostDataListener() {
		this.mHostDataListenerMgr.clearAllListener();
	}
	
	public void updateLinkParam(LinkParam param) {
		this.mLinkParam = param;
	}
	
	/**
	 * The queue helpers log exceptions from the list instead of throwing them. They report failure
	 * as false, or as null from the front getters.
	 */
	protected boolean clearTxIncome() {
		synchronized (mTxIncome) {
			try {
				this.mTxIncome.clear();
			} catch (Exception e) {
				gLogger.e(e);
				return false;
			}			
		}
		return true;
	}
	
	protected boolean addTxIncome(byte[] packet) {
		synchronized (mTxIncome) {
			try {
				this.mTxIncome.add(packet);
			} catch (Exception e) {
				gLogger.e(e);
				return false;
			}			
		}
		return true;
	}
	
	public int getTxIncomeQueueSize() {
		synchronized (mTxIncome) {
			return this.mTxIncome.size();
		}
	}
	
	/**
	 * Reads without removing; popTxIncomeFront must be called separately to advance the queue.
	 */
	public byte[] getTxIncomeFront() {
		byte[] packet = null;
		synchronized (mTxIncome) {
			try {
				packet = this.mTxIncome.get(0);
			} catch (Exception e) {
				gLogger.e(e);
				return null;
			}			
		}
		return packet;
	}
	
	/**
	 * Errors are only logged, so the caller cannot tell whether an element was removed.
	 */
	public void popTxIncomeFront() {
		synchronized (mTxIncome) {
			try {
				this.mTxIncome.remove(0);
			} catch (Exception e) {
				gLogger.e(e);
			}						
		}
	}
	
	protected boolean clearRxIncome() {
		synchronized (mRxIncome) {
			try {
				this.mRxIncome.clear();
			} catch (Exception e) {
				gLogger.e(e);
				return false;
			}			
		}
		return true;
	}
	
	protected boolean addRxIncome(byte[] packet) {
		synchronized (mRxIncome) {
			try {
				this.mRxIncome.add(packet);
			} catch (Exception e) {
				gLogger.e(e);
				return false;
			}			
		}
		return true;
	}
	
	public int getRxIncomeQueueSize() {
		synchronized (mRxIncome) {
			return this.mRxIncome.size();
		}
	}
	
	public byte[] getRxIncomeFront() {
		byte[] packet = null;
		synchronized (mRxIncome) {
			try {
				packet = this.mRxIncome.get(0);
			} catch (Exception e) {
				gLogger.e(e);
				return null;
			}			
		}
		return packet;
	}
	
	public void popRxIncomeFront() {
		synchronized (mRxIncome) {
			try {
				this.mRxIncome.remove(0);
			} catch (Exception e) {
				gLogger.e(e);
			}						
		}
	}
	
	public abstract boolean openBus();
	
	public abstract boolean closeBus();
	
	public abstract boolean reopen();
	
	public abstract void releaseResource();
	
	public abstract boolean init();
	
	public abstract boolean send(byte[] packet);
	
	public abstract boolean isOpened();
	
	public abstract void sendToScheduler(TxScheduler.ITxScheduledData packet);
	
	public abstract void unlockScheduler(String id);
	
	/**
	 * Each case builds a new transport instance, so any state held by the previous transport is
	 * dropped. H5 and Ascii only log and keep the current transport.
	 */
	public void changeTransport(AbstractTransport.Type transportType) {
		switch (transportType) {
		case Bypass:
			this.mTransport = new BypassTransport();
			break;
		case Nmea:
			this.mTransport = new NmeaTransport();
			break;
		case H4:
			this.mTransport = new H4Transport();
			break;
		case H5:
		case Ascii:
			gLogger.e(TAG, "not implement yet!!!!!!!!!");
			break;
		default:
			break;
		}
	}
	
	/**
	 * Does nothing until a subclass assigns mPhysical.
	 */
	public void setReconnectParam(int periodMS, int maxLoopCount, int reconnectDelayMS) {
		if (null != this.mPhysical) {
			this.mPhysical.setReconnectParam(periodMS, maxLoopCount, reconnectDelayMS);
		}
	}
	
	public void setReopenFlag(boolean isReopen) {
		this.mIsReOpen = isReopen;
	}
	
	public boolean getReopenFlag() {
		return this.mIsReOpen;
	}
	
	public LinkParam getLinkParam() {
		return this.mLinkParam;
	}
}
