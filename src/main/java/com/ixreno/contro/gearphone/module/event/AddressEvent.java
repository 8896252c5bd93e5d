/*
 * Carries one int address in a public field set by the constructor.
 */
package com.ixreno.contro.gearphone.module.event;

public class AddressEvent {
    public int address;

    public AddressEvent(int address){
        this.address = address;
    }
}
