/*
 * Wraps an already inflated input bar so callers can use it without touching its layout. The
 * constructor looks up a text field and two image buttons by id and registers itself as their
 * click handler. onClick then turns a tap into a text-send or image-send callback on the listener.
 * Create it through init, then set the listener; until one is set, taps are ignored.
 */
package com.tordezo.coolchat.widget;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.tordezo.coolchat.R;

public class ChatingTypeView implements View.OnClickListener {
    private View rootView;
    private EditText editText;
    private ImageView buttonText;
    private ImageView buttonImage;
    private OnClickListener onClickListener;

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    /**
     * The root must contain views with these three ids, and the casts assume the matching widget
     * types.
     */
    private ChatingTypeView(View rootView) {
        this.rootView = rootView;
        buttonImage = (ImageView) this.rootView.findViewById(R.id.imageViewButtonImage);
        buttonText = (ImageView) this.rootView.findViewById(R.id.imageViewButton);
        editText = (EditText) this.rootView.findViewById(R.id.edittext);
        buttonText.setOnClickListener(this);
        buttonImage.setOnClickListener(this);
    }

    public static ChatingTypeView init(View rootView) {
        return new ChatingTypeView(rootView);
    }

    @Override
    public void onClick(View v) {
        // The handler dispatches on view id, so one instance serves both buttons.
        int id = v.getId();
        if (id == R.id.imageViewButton) {
            if (onClickListener != null) onClickListener.onSendTextClicked();
        } else if (id == R.id.imageViewButtonImage) {
            if (onClickListener != null) onClickListener.onSendImageClicked();
        }
    }


    public interface OnClickListener {

        void onSendTextClicked();

        void onSendImageClicked();
    }

    public int getVisibility() {
        return rootView.getVisibility();
    }

    public void setVisibility(int visibility) {
        rootView.setVisibility(visibility);
    }

    public ImageView getButtonImage() {
        return buttonImage;
    }

    public ImageView getButtonText() {
        return buttonText;
    }

    public EditText getEditText() {
        return editText;
    }
}
