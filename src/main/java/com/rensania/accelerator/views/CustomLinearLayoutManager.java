/*
 * A LinearLayoutManager with the default vertical orientation and no changed behavior; it only
 * passes on its context.
 */
package com.rensania.accelerator.views;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * The home list's vertical LinearLayoutManager.
 */
public class CustomLinearLayoutManager extends LinearLayoutManager {

    public CustomLinearLayoutManager(Context context) {
        super(context);
    }
}
