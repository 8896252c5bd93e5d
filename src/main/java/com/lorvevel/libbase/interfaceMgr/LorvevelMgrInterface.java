package com.lorvevel.libbase.interfaceMgr;

/** A manager bound to one link; destroy() detaches it from the host and drops its listeners. */
public interface LorvevelMgrInterface {
    void destroy();
}
