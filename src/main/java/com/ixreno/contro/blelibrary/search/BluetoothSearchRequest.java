package com.ixreno.contro.blelibrary.search;

import java.util.LinkedList;

/**
 * A running search: the scans of a SearchRequest still to do.
 */
public class BluetoothSearchRequest {

    private final LinkedList<SearchRequest.Task> mTasks;

    public BluetoothSearchRequest(SearchRequest request) {
        mTasks = new LinkedList<>(request.getTasks());
    }

    /** The next scan, or null when none is left. */
    public SearchRequest.Task next() {
        return mTasks.poll();
    }
}
