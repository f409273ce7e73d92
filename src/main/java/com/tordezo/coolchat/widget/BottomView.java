/*
 * Wraps a themed Dialog around one inflated layout: the constructor builds both, callers fetch the
 * view to wire its rows, and each show pins the window to the bottom at full width before opening
 * it.
 */
package com.tordezo.coolchat.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * A dialog that slides up from the bottom of the screen with the given layout.
 */
public class BottomView {

    private final Dialog dialog;
    private final View view;

    public BottomView(Context context, int theme, int layout) {
        dialog = new Dialog(context, theme);
        // With a null parent the layout's root loses its XML layout params, so the window size set
        // in showBottomView decides the size instead.
        view = LayoutInflater.from(context).inflate(layout, null);
        dialog.setContentView(view);
    }

    public void setAnimation(int animationStyle) {
        dialog.getWindow().setWindowAnimations(animationStyle);
    }

    public View getView() {
        return view;
    }

    public void showBottomView(boolean cancelableOutside) {
        dialog.setCanceledOnTouchOutside(cancelableOutside);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.show();
    }

    public void dismissBottomView() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
