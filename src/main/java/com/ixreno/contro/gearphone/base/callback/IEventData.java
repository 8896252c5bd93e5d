/*
 * Marker type for event payloads, made Serializable.
 */
package com.ixreno.contro.gearphone.base.callback;

import java.io.Serializable;

public interface IEventData extends Serializable {
}
