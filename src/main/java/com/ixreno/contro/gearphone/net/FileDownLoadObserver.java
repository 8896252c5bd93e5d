package com.ixreno.contro.gearphone.net;

/**
 * Callbacks of {@link Net#downloadFile}, on the main thread.
 */
public abstract class FileDownLoadObserver<T> {

    public abstract void onDownLoadSuccess(T t);

    public abstract void onDownLoadFail(Throwable throwable);

    public abstract void onProgress(int progress, long total);
}
