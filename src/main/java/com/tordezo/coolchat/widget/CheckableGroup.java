/*
 * Keeps a single checked child among a FrameLayout's Checkable children. A child reports its own
 * check through onChildCheck, which unchecks the other Checkable children and tells the listener
 * the child's index. getCheckedPosition and getCheckedView read the state back by scanning the
 * children in order.
 */
package com.tordezo.coolchat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.FrameLayout;

public class CheckableGroup extends FrameLayout {


    public CheckableGroup(Context context) {
        super(context);
    }

    public CheckableGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckableGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnItemCheckListener(OnItemCheckListener listener) {
        this.listener = listener;
    }

    /**
     * The index also counts non-Checkable children, so it matches getChildAt; the result is -1
     * when nothing is checked.
     */
    public int getCheckedPosition() {
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            if (v instanceof Checkable) {
                Checkable chechable = (Checkable) v;
                if (chechable.isChecked()) {
                    return i;
                }
            }
        }
        return -1;
    }

    public View getCheckedView(){

        View view = null;
        try {
            // With nothing checked this asks for child -1; any exception leaves view null.
            view = getChildAt(getCheckedPosition());
        } catch (Exception e) {
        }

        return view;
    }

    /**
     * This does not check v itself. If v is not a Checkable child here, every Checkable child ends
     * up unchecked and no callback fires.
     */
    public void onChildCheck(View v) {
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            if (view instanceof Checkable) {
                if (!view.equals(v)) {
                    ((Checkable) view).setChecked(false);
                } else {
                    if (listener != null) {
                        listener.onCheck(i, v);
                    }
                }
            }
        }
    }
    private OnItemCheckListener listener;

    @Override
    public void addView(View child) {
        // Only this one-argument overload rejects children that are not Checkable.
        if (!(child instanceof Checkable)) {
            throw new IllegalArgumentException("CheckableGroup can addView just Checkable");
        }
        super.addView(child);
    }

    public interface OnItemCheckListener {
        void onCheck(int position, View v);
    }
}
