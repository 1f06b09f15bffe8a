/*
 * Tracks one touch gesture through shared mutable holders for the start point and a moved flag,
 * and plays haptic feedback on release only when the finger stayed within touchSlop. onTouch
 * always returns false, so the view still gets every event for its own handling.
 */
package app.update;

import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import kotlin.jvm.internal.Ref;

public final class TouchSlopListener implements View.OnTouchListener {
    public final Ref.FloatRef startX;
    public final Ref.FloatRef startY;
    public final Ref.BooleanRef moved;
    public final int touchSlop;

    public TouchSlopListener(Ref.FloatRef startX, Ref.FloatRef startY, Ref.BooleanRef moved, int touchSlop) {
        this.startX = startX;
        this.startY = startY;
        this.moved = moved;
        this.touchSlop = touchSlop;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        int actionMasked = motionEvent.getActionMasked();
        Ref.FloatRef startX = this.startX;
        Ref.FloatRef startY = this.startY;
        Ref.BooleanRef moved = this.moved;
        // A down event resets the start point and clears moved, so each gesture is judged on its
        // own.
        if (actionMasked == MotionEvent.ACTION_DOWN) {
            startX.element = motionEvent.getX();
            startY.element = motionEvent.getY();
            moved.element = false;
        } else {
            if (actionMasked != MotionEvent.ACTION_UP) {
                if (actionMasked == MotionEvent.ACTION_MOVE) {
                    // Movement counts once either axis passes touchSlop: with a slop of 8, a
                    // 9-pixel horizontal move sets moved even when the vertical change is 0.
                    if (Math.abs(motionEvent.getX() - startX.element) > ((float) this.touchSlop) || Math.abs(motionEvent.getY() - startY.element) > ((float) this.touchSlop)) {
                        moved.element = true;
                    }
                } else if (actionMasked == MotionEvent.ACTION_CANCEL) {
                    // A cancelled gesture is marked as moved, so no feedback follows it.
                    moved.element = true;
                }
            } else if (!moved.element) {
                view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
            }
        }
        return false;
    }
}
