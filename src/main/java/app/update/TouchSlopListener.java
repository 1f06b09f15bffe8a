/*
 * Tracks one touch gesture through shared mutable holders for the start point and a moved flag,
 * and plays haptic feedback on release only when the finger stayed within touchSlop. onTouch
 * always returns false, so the view still gets every event for its own handling.
 */
package app.update;

import android.view.MotionEvent;
import android.view.View;

import com.zenrelin.original.MainActivity;

public final class TouchSlopListener implements View.OnTouchListener {
    public final a3.n_2 startX;
    public final a3.n_2 startY;
    public final a3.m_2 moved;
    public final int touchSlop;

    public TouchSlopListener(a3.n_2 startX, a3.n_2 startY, a3.m_2 moved, int touchSlop) {
        this.startX = startX;
        this.startY = startY;
        this.moved = moved;
        this.touchSlop = touchSlop;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        int initialFlag = MainActivity.INITIAL_FLAG;
        int actionMasked = motionEvent.getActionMasked();
        a3.n_2 startX = this.startX;
        a3.n_2 startY = this.startY;
        a3.m_2 moved = this.moved;
        // A down event resets the start point and clears moved, so each gesture is judged on its
        // own.
        if (actionMasked == 0) {
            startX.p = motionEvent.getX();
            startY.p = motionEvent.getY();
            moved.p = false;
        } else {
            if (actionMasked != 1) {
                if (actionMasked == 2) {
                    // Movement counts once either axis passes touchSlop: with a slop of 8, a
                    // 9-pixel horizontal move sets moved even when the vertical change is 0.
                    if (Math.abs(motionEvent.getX() - startX.p) > ((float) this.touchSlop) || Math.abs(motionEvent.getY() - startY.p) > ((float) this.touchSlop)) {
                        moved.p = true;
                    }
                } else if (actionMasked == 3) {
                    // A cancelled gesture is marked as moved, so no feedback follows it.
                    moved.p = true;
                }
            } else if (!moved.p) {
                view.performHapticFeedback(4);
            }
        }
        return false;
    }
}
