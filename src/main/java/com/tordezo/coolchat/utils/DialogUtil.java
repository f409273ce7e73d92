/*
 * Static helpers that build MaterialDialog dialogs through the MDialog subclass, which keeps
 * button text from being forced to capitals. Each group of overloads fills in defaults and
 * delegates to its longest form: the confirm or cancel string, the warning title, and cancelable
 * true. The longest form silently skips a null context or a finishing Activity, then builds and
 * shows the dialog. Progress dialogs differ: they are built but not shown, and returned so the
 * caller controls when they show and dismiss.
 */
package com.tordezo.coolchat.utils;

import android.app.Activity;
import android.content.Context;

import com.tordezo.coolchat.R;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.List;

public class DialogUtil {
    private static final String TAG = DialogUtil.class.getName();

    /**
     * 最基础的提示框，只有一个确定,默认是public_confirm
     *
     * @param context
     * @param msg
     */
    public static void makeSingleDialog(Context context, String msg) {
        // The context is read here, before the null guard further down the chain, so a null
        // context throws NullPointerException instead of returning quietly.
        makeSingleDialog(context, msg, context.getString(R.string.public_confirm));
    }

    /**
     * 最基础的提示框，只有一个确定
     *
     * @param context
     * @param msg
     */
    public static void makeSingleDialog(Context context, String msg, String positiveText) {
        // This callback adds nothing to the base onPositive; the button only closes the dialog.
        makeSingleDialog(context, msg, positiveText, new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                super.onPositive(dialog);
            }
        });
    }

    /**
     * 最基础的提示框，只有一个确定
     *
     * @param context
     * @param msg
     * @param positiveText
     * @param buttonCallback 点击回调
     */
    public static void makeSingleDialog(Context context, String msg, String positiveText, MaterialDialog.ButtonCallback buttonCallback) {
        makeSingleDialog(context, msg, positiveText, buttonCallback, true);
    }

    /**
     * 最基础的提示框，只有一个确定
     *
     * @param context
     * @param msg
     * @param positiveText
     * @param buttonCallback 点击回调
     * @param cancelable     是否可以点击界面以外的地方消失
     */
    public static void makeSingleDialog(Context context, String msg, String positiveText, MaterialDialog.ButtonCallback buttonCallback, boolean cancelable) {

        // The title defaults to the dialog_title_warn string.
        makeSingleDialog(context, context.getString(R.string.dialog_title_warn), msg, positiveText, buttonCallback, cancelable);
    }

    /**
     * 最基础的提示框，只有一个确定
     *
     * @param context
     * @param msg
     * @param positiveText
     * @param buttonCallback 点击回调
     * @param cancelable     是否可以点击界面以外的地方消失
     */
    public static void makeSingleDialog(Context context, String title, String msg, String positiveText, MaterialDialog.ButtonCallback buttonCallback, boolean cancelable) {

        // A null context shows nothing and reports nothing to the caller.
        if (context == null) {
            return;
        }
        // Showing a window for an Activity that is finishing can raise a BadTokenException, so the
        // dialog is skipped.
        if (context instanceof Activity) {
            if (((Activity) context).isFinishing()) {
                return;
            }
        }
        // MDialog.Builder overrides build(), so show() here creates an MDialog with mixed-case
        // buttons.
        new MDialog.Builder(context)
                .title(title)
                .content(msg)
                .positiveText(positiveText)
                .callback(buttonCallback)
                .cancelable(cancelable).show();
    }

    /**
     * 带取消按钮的提示框
     *  @param context
     * @param msg
     * @param positiveText
     * @param buttonCallback
     */
    public static void makeDialog(Context context, String msg, String positiveText, MaterialDialog.ButtonCallback buttonCallback) {
        // The negative button defaults to public_cancel; the chain then uses the warning title and
        // cancelable true.
        makeDialog(context, msg, positiveText, context.getString(R.string.public_cancel), buttonCallback);
    }

    /**
     * 带取消按钮的提示框
     *  @param context
     * @param msg
     * @param positiveText
     * @param buttonCallback
     */
    public static void makeDialog(Context context, String msg, String positiveText, MaterialDialog.ButtonCallback buttonCallback, boolean cancelable) {
        // Like the overload above, but the caller's cancelable value passes through.
        makeDialog(context, msg, positiveText, context.getString(R.string.public_cancel), buttonCallback, cancelable);
    }

    /**
     * 带取消按钮的提示框
     *
     * @param context
     * @param msg
     * @param positiveText
     * @param negativeText
     * @param buttonCallback
     */
    public static void makeDialog(Context context, String msg, String positiveText, String negativeText, MaterialDialog.ButtonCallback buttonCallback) {
        // This is the point where the default warning title and cancelable true are filled in.
        makeDialog(context, context.getString(R.string.dialog_title_warn), msg, positiveText, negativeText, buttonCallback, true);
    }

    /**
     * 带取消按钮的提示框
     *
     * @param context
     * @param msg
     * @param positiveText
     * @param negativeText
     * @param buttonCallback
     */
    public static void makeDialog(Context context, String msg, String positiveText, String negativeText, MaterialDialog.ButtonCallback buttonCallback, boolean cancelable) {
        makeDialog(context, context.getString(R.string.dialog_title_warn), msg, positiveText, negativeText, buttonCallback, cancelable);
    }


    /**
     * 带取消按钮的提示框
     *
     * @param context
     * @param msg
     * @param positiveText
     * @param negativeText
     * @param buttonCallback
     */
    public static void makeDialog(Context context, String title, String msg, String positiveText, String negativeText, MaterialDialog.ButtonCallback buttonCallback, boolean cancelable) {
        // This guard repeats the one in makeSingleDialog; a null context or finishing Activity
        // shows nothing.
        if (context == null) {
            return;
        }
        if (context instanceof Activity) {
            if (((Activity) context).isFinishing()) {
                return;
            }
        }
        // Both button taps go to the same ButtonCallback, which tells them apart by its onPositive
        // and onNegative overrides.
        new MDialog.Builder(context)
                .title(title)
                .content(msg)
                .positiveText(positiveText)
                .negativeText(negativeText)
                .callback(buttonCallback)
                .cancelable(cancelable).show();
    }

    /**
     * 带列表的Dialog
     *
     * @param context
     * @param titleRes
     * @param items
     * @param listCallback
     */
    public static void makeListDialog(Context context, String titleRes, String[] items, MaterialDialog.ListCallback listCallback) {
        // This list dialog sets no cancelable value, so it keeps the library default.
        if (context == null) {
            return;
        }
        if (context instanceof Activity) {
            if (((Activity) context).isFinishing()) {
                return;
            }
        }
        // An item tap is reported to listCallback with the item's index and text.
        new MDialog.Builder(context)
                .title(titleRes)
                .items(items)
                .itemsCallback(listCallback).show();
    }

    /**
     * 带列表的Dialog
     *
     * @param context
     * @param title
     * @param items
     * @param listCallback
     */
    public static void makeListDialog(Context context, String title, List<String> items, MaterialDialog.ListCallback listCallback) {
        if (context == null) {
            return;
        }
        if (context instanceof Activity) {
            if (((Activity) context).isFinishing()) {
                return;
            }
        }
        // The list is copied into an array for items(); a null list throws here, after the context
        // checks pass.
        String values[] =new String[items.size()];
        for(int i = 0; i < items.size(); i++) {
            values[i] = items.get(i);
        }
        new MDialog.Builder(context)
                .title(title)
                .items(values)
                .itemsCallback(listCallback).show();
    }

    /**
     * 加载请求的提示框
     * 默认提示语为正在请求中
     * 默认不可以取消
     *
     * @param context
     */
    public static MaterialDialog makeProgressDialog(Context context) {
        // There is no null check on this path; a null context throws NullPointerException at
        // getString.
        return makeProgressDialog(context, context.getString(R.string.dialog_message_asking));
    }

    /**
     * 加载请求的提示框
     * 默认不可以取消
     *
     * @param context
     * @param message 提示语
     */
    public static MaterialDialog makeProgressDialog(Context context, String message) {
        return makeProgressDialog(context, message, false);
    }

    /**
     * 加载请求的提示框
     *
     * @param context
     * @param message    提示语
     * @param cancelable 是否可以点击外部取消
     */
    public static MaterialDialog makeProgressDialog(Context context, String message, boolean cancelable) {

        // progress(true, 0) makes an indeterminate spinner, so the max of 0 is unused. build() is
        // called instead of show(), so the caller must show and dismiss the dialog.
        return new MDialog.Builder(context)
                .content(message)
                .cancelable(cancelable)
                .progress(true, 0).build();
    }

    /**
     * The constructor runs after MaterialDialog has created the button views, which is why the
     * buttons can be adjusted here.
     */
    public static class MDialog extends MaterialDialog {
        protected MDialog(Builder builder) {
            super(builder);
            positiveButton.setAllCapsCompat(false);
            neutralButton.setAllCapsCompat(false);
            negativeButton.setAllCapsCompat(false);
        }

        public static class Builder extends MaterialDialog.Builder {

            public Builder(Context context) {
                super(context);
            }

            @Override
            public MaterialDialog build() {
                // Every helper creates its dialog through this override, because the base
                // Builder's show() calls build().
                return new MDialog(this);
            }
        }
    }


}
