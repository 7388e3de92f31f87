package com.material.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import hider.calculator.photovault.CalculatorActivity;

/**
 * A calculator key: a Button with a long-press listener and a one-shot press effect.
 */
public class PaperButton extends Button {

    public PaperButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The listener fires once on a long press; the click that would follow is consumed.
     */
    public void setOnLongTouchListener(final CalculatorActivity.OnLongTouchListener listener) {
        setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listener.onLongTouch();
                return true;
            }
        });
    }

    /**
     * Plays the key's press effect once: a short shrink and back.
     */
    public void playPressEffect() {
        animate().cancel();
        animate().scaleX(0.85f).scaleY(0.85f).setDuration(120).withEndAction(new Runnable() {
            @Override
            public void run() {
                animate().scaleX(1f).scaleY(1f).setDuration(120);
            }
        });
    }
}
