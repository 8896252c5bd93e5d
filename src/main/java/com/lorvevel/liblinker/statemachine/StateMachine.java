package com.lorvevel.liblinker.statemachine;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.lorvevel.liblogger.LorvevelLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Message-driven state machine on its own thread. Each message goes to the current state's
 * processMessage. A transitionTo asked for there takes place after it returns: exit() of the old
 * state, enter() of the new one, then the messages deferred meanwhile go to the front of the queue
 * in the order they were deferred. States are top level (callers add them without a parent).
 */
public class StateMachine {
    protected LorvevelLogger gLogger = LorvevelLogger.getInstance();

    private final String mName;
    private final Handler mHandler;
    private final List<Message> mDeferred = new ArrayList<>();
    private State mInitialState;
    private volatile State mCurrentState;
    private State mDestState;

    protected StateMachine(String name) {
        mName = name;
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        mHandler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                processMsg(msg);
            }
        };
    }

    /** Nothing to record: states are top level and transitionTo takes any state. */
    protected final void addState(State state, State parent) {
    }

    public final void setInitialState(State initialState) {
        mInitialState = initialState;
    }

    /** Enters the initial state on the machine's thread. */
    public void start() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mCurrentState = mInitialState;
                mCurrentState.enter();
            }
        });
    }

    public final State getCurrentState() {
        return mCurrentState;
    }

    public final Message obtainMessage(int what) {
        return Message.obtain(mHandler, what);
    }

    public void sendMessage(int what) {
        mHandler.sendMessage(obtainMessage(what));
    }

    public void sendMessage(Message msg) {
        mHandler.sendMessage(msg);
    }

    /** Keeps a copy of the message to be handled again after the next state change. */
    protected final void deferMessage(Message msg) {
        Message copy = obtainMessage(msg.what);
        copy.copyFrom(msg);
        mDeferred.add(copy);
    }

    /** Moves to the state once the current message is processed. */
    protected final void transitionTo(State destState) {
        mDestState = destState;
    }

    /** Called when the machine halts; subclasses may free resources here. */
    protected void onHalting() {
    }

    private void processMsg(Message msg) {
        State state = mCurrentState;
        if (state == null) {
            return;
        }
        if (!state.processMessage(msg)) {
            gLogger.d(mName, state.getName() + " did not handle message " + msg.what);
        }
        while (mDestState != null) {
            State dest = mDestState;
            mDestState = null;
            mCurrentState.exit();
            mCurrentState = dest;
            dest.enter();
            for (int i = mDeferred.size() - 1; i >= 0; i--) {
                mHandler.sendMessageAtFrontOfQueue(mDeferred.get(i));
            }
            mDeferred.clear();
        }
    }
}
