/*
 * Describes a search as an ordered list of timed scans. The Builder appends BLE or classic tasks,
 * and build hands a copy of that list to a new SearchRequest, so later builder calls do not change
 * requests already built. BluetoothSearchRequest then takes the tasks in the same order.
 */
package com.ixreno.contro.blelibrary.search;

import java.util.ArrayList;
import java.util.List;

/**
 * A search plan: BLE and classic scans, each for a given time, run one after the other.
 */
public class SearchRequest {

    public static final int SEARCH_TYPE_CLASSIC = 1;
    public static final int SEARCH_TYPE_BLE = 2;

    /** One scan of the plan. */
    public static class Task {
        public final int type;
        /**
         * Scan time in milliseconds; BluetoothClient posts its timeout with this value.
         */
        public final int duration;

        Task(int type, int duration) {
            this.type = type;
            this.duration = duration;
        }
    }

    private final List<Task> mTasks;

    private SearchRequest(List<Task> tasks) {
        mTasks = tasks;
    }

    public List<Task> getTasks() {
        return mTasks;
    }

    public static class Builder {
        private final List<Task> mTasks = new ArrayList<>();

        public Builder searchBluetoothLeDevice(int duration) {
            mTasks.add(new Task(SEARCH_TYPE_BLE, duration));
            return this;
        }

        /**
         * Adds times BLE scans of the same duration. For example, (5000, 3) adds three 5000 ms
         * scans, and a times of zero or less adds none.
         */
        public Builder searchBluetoothLeDevice(int duration, int times) {
            for (int i = 0; i < times; i++) {
                searchBluetoothLeDevice(duration);
            }
            return this;
        }

        public Builder searchBluetoothClassicDevice(int duration) {
            mTasks.add(new Task(SEARCH_TYPE_CLASSIC, duration));
            return this;
        }

        public SearchRequest build() {
            return new SearchRequest(new ArrayList<>(mTasks));
        }
    }
}
