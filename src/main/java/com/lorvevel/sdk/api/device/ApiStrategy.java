package com.lorvevel.sdk.api.device;

import java.io.Serializable;

/**
 * Scan and connect timing an app hands to the SDK with a {@link LorvevelDevice}.
 */
public abstract class ApiStrategy implements Serializable {
    public abstract int getNextScanWindow();

    public abstract int getNextScanInterval();

    public abstract int getConnectTimeout();

    public abstract int getMaxRetryOnFail();

    public abstract int getOfflineTimeout();

    public abstract void reset();
}
