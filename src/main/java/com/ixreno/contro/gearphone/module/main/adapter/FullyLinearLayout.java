package com.ixreno.contro.gearphone.module.main.adapter;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * Vertical list layout for a list that shows all its rows (the manual list).
 */
public class FullyLinearLayout extends LinearLayoutManager {

    public FullyLinearLayout(Context context) {
        super(context);
    }
}
