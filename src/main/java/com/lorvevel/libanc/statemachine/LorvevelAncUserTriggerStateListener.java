package com.lorvevel.libanc.statemachine;

import com.lorvevel.libanc.model.AncUserTriggerSettings;

/**
 * Progress of the ANC user-trigger state machine: each step's name, then the result.
 */
public interface LorvevelAncUserTriggerStateListener {
    void onStateUpdate(String state);

    void onResultUpdate(AncUserTriggerSettings settings);
}
