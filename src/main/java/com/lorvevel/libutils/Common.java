package com.lorvevel.libutils;

public class Common {
    /** A gesture and the action bound to it. */
    public static class LorvevelGestureInfo {
        private int mGestureId;
        private int mActionId;

        public LorvevelGestureInfo() {
        }

        public LorvevelGestureInfo(int gestureId, int actionId) {
            mGestureId = gestureId;
            mActionId = actionId;
        }

        public int getGestureId() {
            return mGestureId;
        }

        public void setGestureId(int gestureId) {
            mGestureId = gestureId;
        }

        public int getActionId() {
            return mActionId;
        }

        public void setActionId(int actionId) {
            mActionId = actionId;
        }
    }
}
