/*
 * Runs a two-state machine to pin down the order of messages around a transition. first defers
 * message 1, moves to second on message 2, and sends message 3 from its exit. The log records each
 * step, and the latch releases the waiting test once second handles 3.
 */
package com.lorvevel.liblinker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import com.lorvevel.liblinker.statemachine.State;
import com.lorvevel.liblinker.statemachine.StateMachine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The state machine the link states run on: exit before enter, deferred messages handled right after the move. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StateMachineTest {

    static class Machine extends StateMachine {
        /**
         * The log and the latch are filled as the machine handles messages and read by the test
         * after the latch opens.
         */
        final List<String> log = new CopyOnWriteArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        final State second = new State() {
            @Override public void enter() { log.add("enter second"); }
            @Override public boolean processMessage(Message m) {
                log.add("second " + m.what);
                if (m.what == 3) done.countDown();
                return true;
            }
        };
        final State first = new State() {
            // Message 3 is sent during exit, so it queues behind the message deferred earlier.
            @Override public void exit() { log.add("exit first"); sendMessage(obtainMessage(3)); }
            @Override public boolean processMessage(Message m) {
                log.add("first " + m.what);
                // The deferred message is held back and given to whichever state is current after
                // the next transition.
                if (m.what == 1) deferMessage(m);
                else transitionTo(second);
                return true;
            }
        };

        Machine() {
            super("test");
            addState(first, null);
            addState(second, null);
            setInitialState(first);
            start();
        }
    }

    @Test
    public void deferredMessageComesRightAfterTheTransition() throws InterruptedException {
        Machine m = new Machine();
        m.sendMessage(1);
        m.sendMessage(2);
        assertTrue(m.done.await(5, TimeUnit.SECONDS));
        // Trace: 1 is deferred and 2 triggers the move; exit runs before enter; then the deferred
        // 1 reaches second ahead of 3, which was sent during exit.
        assertEquals(List.of("first 1", "first 2", "exit first", "enter second", "second 1", "second 3"), m.log);
        assertEquals(m.second, m.getCurrentState());
    }
}
