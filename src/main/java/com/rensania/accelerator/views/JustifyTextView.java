package com.rensania.accelerator.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The declaration text of the download dialog. The dialog breaks its text into lines itself, so
 * this is a plain TextView.
 */
public class JustifyTextView extends TextView {

    public JustifyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
