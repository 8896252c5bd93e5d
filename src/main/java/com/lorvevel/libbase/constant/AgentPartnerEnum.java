/*
 * Three targets, agent, partner and both, each tagged with a byte id from 0 to 2.
 */
package com.lorvevel.libbase.constant;

public enum AgentPartnerEnum {
    AGENT(0),
    PARTNER(1),
    BOTH(2);

    private final byte id;

    AgentPartnerEnum(int id) {
        this.id = (byte) id;
    }

    public byte getId() {
        return id;
    }
}
