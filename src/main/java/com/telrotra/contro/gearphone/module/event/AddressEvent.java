/*
 * Carries one int address in a public, non-final field set by the constructor.
 */
package com.telrotra.contro.gearphone.module.event;

public class AddressEvent {

    public int address;

    public AddressEvent(int address) {
        this.address = address;
    }
}
