/*
 * Event callback contract taking an int code and an IEventData payload.
 */
package com.ixreno.contro.gearphone.base.callback;

public interface IEventListener {

    boolean onEvent(int what, IEventData data);

    boolean isEventTarget(int what, IEventData data);

}
