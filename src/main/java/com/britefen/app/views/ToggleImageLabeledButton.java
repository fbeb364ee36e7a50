/*
 * A compound view built in code from a TextView and an ImageView in a horizontal row. setState
 * changes the arrow and the label together. The view keeps no boolean of its own, so any code that
 * needs the current state must track it.
 */
package com.britefen.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.britefen.app.R;

/**
 * An image with a label beside it that shows an on or off state: on shows an up arrow and "HIDE",
 * off a down arrow and "SHOW". It starts off. It takes no clicks itself, so a tap reaches the view
 * that holds it, which sets the state.
 */
public class ToggleImageLabeledButton extends LinearLayout {
    private final ImageView imageView;
    private final TextView labelView;

    public ToggleImageLabeledButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        labelView = new TextView(context);
        imageView = new ImageView(context);
        // The label is added first, so it sits left of the arrow.
        addView(labelView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(imageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        setState(false);
    }

    public void setState(boolean on) {
        // Both arrows are platform drawables from android.R, not drawables of this app.
        imageView.setImageResource(on ? android.R.drawable.arrow_up_float : android.R.drawable.arrow_down_float);
        labelView.setText(on ? R.string.toggle_label_on : R.string.toggle_label_off);
    }
}
