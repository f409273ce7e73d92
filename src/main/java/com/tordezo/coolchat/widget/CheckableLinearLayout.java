package com.tordezo.coolchat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Checkable;
import android.widget.LinearLayout;

/**
 * A checkable row for CheckableGroup: a tap checks it and lets the group uncheck the others.
 */
public class CheckableLinearLayout extends LinearLayout implements Checkable {

    private static final int[] CHECKED_STATE = {android.R.attr.state_checked};

    private boolean checked;

    public CheckableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    /**
     * Until the row is checked, a tap goes to the row itself, not to a child such as a text field.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return !checked || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean performClick() {
        setChecked(true);
        if (getParent() instanceof CheckableGroup) {
            ((CheckableGroup) getParent()).onChildCheck(this);
        }
        return super.performClick();
    }

    @Override
    public void setChecked(boolean checked) {
        if (this.checked != checked) {
            this.checked = checked;
            refreshDrawableState();
        }
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (checked) {
            mergeDrawableStates(state, CHECKED_STATE);
        }
        return state;
    }
}
