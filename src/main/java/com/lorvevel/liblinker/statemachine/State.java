package com.lorvevel.liblinker.statemachine;

import android.os.Message;

/** One state of a {@link StateMachine}. */
public class State {
    /** Called on the state machine's thread when the machine moves into this state. */
    public void enter() {
    }

    /** Called on the state machine's thread when the machine leaves this state. */
    public void exit() {
    }

    /** Handles a message in this state; false means not handled. */
    public boolean processMessage(Message msg) {
        return false;
    }

    /** The simple class name, e.g. "CheckReadyState". */
    public String getName() {
        return getClass().getSimpleName();
    }
}
