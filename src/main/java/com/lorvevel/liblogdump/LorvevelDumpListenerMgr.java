/*
 * Process-wide registry of dump listeners keyed by string id, used to broadcast dump and log
 * events. Listeners are added once per id and removed by id or all at once; each notify method
 * walks the current map and calls one callback per listener. Most broadcasts reach every listener,
 * but notifyUpdateLog and notifyBootReason skip ids containing "OnlineLogTabFragment", and
 * notifyUpdateOnlineLog reaches only the listener under exactly that id. Notify methods take no
 * lock and rely on ConcurrentHashMap iteration, so they can run while listeners are added or
 * removed.
 */
package com.lorvevel.liblogdump;

import com.lorvevel.liblogdump.offlinedump.DumpTypeEnum;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class LorvevelDumpListenerMgr {
	private static LorvevelDumpListenerMgr gSingletonInstance;
    private static Object gSingletonLock = new Object();

	/**
	 * ConcurrentHashMap rejects null keys and values, which is why addListener filters both before
	 * put.
	 */
	private ConcurrentHashMap<String, LorvevelDumpListener> mAddrListenerMap;

	private LorvevelDumpListenerMgr()
	{
		mAddrListenerMap = new ConcurrentHashMap<String, LorvevelDumpListener>();
	}

	public static LorvevelDumpListenerMgr getInstance()
	{
		// Check and creation both run under the lock, so concurrent first calls still get one
		// instance.
		synchronized (gSingletonLock) {
            if(gSingletonInstance==null)
            {
                gSingletonInstance = new LorvevelDumpListenerMgr();
            }
        }

		return gSingletonInstance;
	}

	public void addListener(String id, LorvevelDumpListener listener)
	{
		synchronized(this)
		{
			if(id == null || listener == null) return;
			// A second registration under an existing id is ignored rather than replacing the
			// first listener; remove the id first to swap listeners.
			if(mAddrListenerMap.containsKey(id)) return;

			mAddrListenerMap.put(id, listener);
		}
	}
	public void removeListener(String id)
	{
		synchronized(this)
		{
			if(id == null) return;
            mAddrListenerMap.remove(id);
		}
	}
	public void removeAllListener()
	{
		synchronized (this) {
			// ConcurrentHashMap's weakly consistent iterators allow removal during this loop
			// without ConcurrentModificationException.
			for (String listenerKey: mAddrListenerMap.keySet())
            {
                mAddrListenerMap.remove(listenerKey);
            }
		}
	}
	public void notifyAppListenersSuccess(String action) {
        // Iteration is weakly consistent: a listener added or removed during the loop may or may
        // not be called.
        Collection<LorvevelDumpListener> collection = mAddrListenerMap.values();

        for (LorvevelDumpListener listener : collection) {
            if (listener != null) {
                listener.OnRespSuccess(action);
            }
        }
	}
    public void notifyUpdateLog(String msg) {
        Set<Map.Entry<String, LorvevelDumpListener>> entries = mAddrListenerMap.entrySet();

        for (Map.Entry<String, LorvevelDumpListener> listener : entries) {
            // Matching is by substring, so any id containing "OnlineLogTabFragment" is skipped,
            // while notifyUpdateOnlineLog needs the exact id.
            if (listener != null && !listener.getKey().contains("OnlineLogTabFragment")) {
                listener.getValue().OnUpdateLog(msg);
            }
        }
	}

    public void notifyUpdateOnlineLog(String log) {
        // Exact-key lookup; when no listener has this id the log is dropped without notice.
        LorvevelDumpListener listener = mAddrListenerMap.get("OnlineLogTabFragment");

        if (listener != null) {
            listener.OnUpdateLog(log);
        }
    }

    public void notifyUpdateLogCount() {
        Collection<LorvevelDumpListener> collection = mAddrListenerMap.values();

        for (LorvevelDumpListener listener : collection) {
            if (listener != null) {
                listener.OnUpdateLogCount();
            }
        }
    }

	public void notifyRespSuccess(String action) {
        Collection<LorvevelDumpListener> collection = mAddrListenerMap.values();

        for (LorvevelDumpListener listener : collection) {
            if (listener != null) {
                listener.OnRespSuccess(action);
            }
        }
	}

	public void notifyRespError(String action, String error) {
        Collection<LorvevelDumpListener> collection = mAddrListenerMap.values();

        for (LorvevelDumpListener listener : collection) {
            if (listener != null) {
                listener.OnNotifyError(action, error);
            }
        }
	}

	public void notifyOfflineLogStatus(byte status) {
        Collection<LorvevelDumpListener> collection = mAddrListenerMap.values();

        for (LorvevelDumpListener listener : collection) {
            if (listener != null) {
                listener.OnUpdateOfflineLogStatus(status);
            }
        }
	}
    public void notifyExceptionStatus(byte status) {
        Collection<LorvevelDumpListener> collection = mAddrListenerMap.values();

        for (LorvevelDumpListener listener : collection) {
            if (listener != null) {
                listener.OnUpdateExceptionStatus(status);
            }
        }
	}
	public void notifyBootReason(String msg) {
        Set<Map.Entry<String, LorvevelDumpListener>> entries = mAddrListenerMap.entrySet();

        for (Map.Entry<String, LorvevelDumpListener> listener : entries) {
            // Same substring exclusion as notifyUpdateLog, so boot reasons never reach an id
            // containing "OnlineLogTabFragment".
            if (listener != null && !listener.getKey().contains("OnlineLogTabFragment")) {
                listener.getValue().OnUpdateBootReason(msg);
            }
        }
	}
	public void notifyUpdateDumpAddrLength(int start, int length, DumpTypeEnum dumpTypeEnum, int region_id) {
        Collection<LorvevelDumpListener> collection = mAddrListenerMap.values();

        for (LorvevelDumpListener listener : collection) {
            if (listener != null) {
                // All four values are forwarded unchanged to each listener.
                listener.OnUpdateDumpAddrLength(start, length, dumpTypeEnum, region_id);
            }
        }
	}

	public void notifyOfflineLogRegion(int region_id1,
									   int region_id2, DumpTypeEnum dumpTypeEnum) {
        Collection<LorvevelDumpListener> collection = mAddrListenerMap.values();

        for (LorvevelDumpListener listener : collection) {
            if (listener != null) {
                listener.OnUpdateOfflineLogRegion(region_id1, region_id2, dumpTypeEnum);
            }
        }
	}

	public void notifyUpdateModuleInfo(byte[] arrayOfByte, boolean bool) {
        Collection<LorvevelDumpListener> collection = mAddrListenerMap.values();

        for (LorvevelDumpListener listener : collection) {
            if (listener != null) {
                listener.OnUpdateModuleInfo(arrayOfByte, bool);
            }
        }
	}

	public void notifyCpuFilterInfo(byte cpuId, byte offset, byte len) {
        Collection<LorvevelDumpListener> collection = mAddrListenerMap.values();

        for (LorvevelDumpListener listener : collection) {
            if (listener != null) {
                listener.OnUpdateCpuFilterInfo(cpuId, offset, len);
            }
        }
	}

	public void notifyResponseTimeout(String action) {
        Collection<LorvevelDumpListener> collection = mAddrListenerMap.values();

        for (LorvevelDumpListener listener : collection) {
            if (listener != null) {
                listener.OnResponseTimeout(action);
            }
        }
	}

    public void onStopped(String action) {
        Collection<LorvevelDumpListener> collection = mAddrListenerMap.values();

        for (LorvevelDumpListener listener : collection) {
            if (listener != null) {
                listener.onStopped(action);
            }
        }
    }
}
