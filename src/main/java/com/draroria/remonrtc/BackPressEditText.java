/*
 * An EditText that calls a listener when Back is pressed while it holds the keyboard, before the
 * input method handles the key. This lets a screen react to Back, such as by closing an input
 * panel, while the key's normal handling still goes ahead.
 */
package com.draroria.remonrtc;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.KeyEvent;

public class BackPressEditText extends AppCompatEditText {

    private OnBackPressListener _listener;

    public interface OnBackPressListener {
        void onBackPress();
    }

    public BackPressEditText(Context context) {
        super(context);
    }

    public BackPressEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BackPressEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Fires once per press, on the down event of Back; the event still goes on to super.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN && _listener != null)
            _listener.onBackPress();

        return super.onKeyPreIme(keyCode, event);
    }

    /**
     * Holds one listener at a time and replaces any earlier one. Passing null turns the callback
     * off, which the null check in onKeyPreIme allows.
     */
    public void setOnBackPressListener(OnBackPressListener listener) {
        this._listener = listener;
    }
}
