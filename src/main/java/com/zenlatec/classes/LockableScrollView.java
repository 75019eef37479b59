/*
 * Extends ScrollView so scrolling can be switched off with lock and back on with unlock. While
 * locked, it neither takes over child touches nor scrolls on down or move events.
 */
package com.zenlatec.classes;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class LockableScrollView extends ScrollView {

    private boolean locked;
    private int firstPointer;

    public LockableScrollView(Context context) {
        super(context);
    }

    public LockableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LockableScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public LockableScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void lock() {
        locked = true;
    }

    public void unlock() {
        locked = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        // getAction includes the pointer index for secondary touches, so only the first finger's
        // down records firstPointer. Later events whose first pointer differs are never
        // intercepted.
        if(ev.getAction() == MotionEvent.ACTION_DOWN)
            firstPointer = ev.getPointerId(0);
        else
        if(ev.getPointerId(0) != firstPointer)
            return false;

        if(locked)
            return false;
        else
            return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Events other than down and move reach ScrollView even when locked.
        if(ev.getAction() == MotionEvent.ACTION_DOWN || ev.getAction() == MotionEvent.ACTION_MOVE) {
            if (locked) {
                return false;
            } else {
                return super.onTouchEvent(ev);
            }
        } else
            return super.onTouchEvent(ev);
    }
}
