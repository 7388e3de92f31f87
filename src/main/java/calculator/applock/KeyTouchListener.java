package calculator.applock;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a key of the PIN pad as pressed while it is touched. The click sound and the vibration
 * come from AppLockActivity's own listeners ("sound_flag_app", "vib_flag_app"), so none here.
 * Returns false so the key's click listener still runs.
 */
public class KeyTouchListener implements View.OnTouchListener {
    /**
     * The callers pass the application context; the press effect needs nothing from it.
     */
    public KeyTouchListener(Context context) {
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                view.setAlpha(0.5f);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                view.setAlpha(1f);
                break;
        }
        return false;
    }
}
