/*
 * A FrameLayout row that inflates its record layout as its own child and caches the avatar image
 * and four text views once. Callers fill the texts through setInfo and load the avatar through
 * getImageView.
 */
package com.tordezo.coolchat.widget;

import android.content.Context;
import android.support.annotation.StringRes;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordezo.coolchat.R;

public class ItemTeacherTable extends FrameLayout {
	// 要添加的控件
	private ImageView imageView;
	private TextView textViewUsername;
	private TextView textViewTime;
	private TextView textViewDate;
	private TextView textViewStatus;

	public ItemTeacherTable(Context context) {
		this(context, null);
	}

	public ItemTeacherTable(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Both shorter constructors chain here with null attributes and style 0, so init runs once on
	 * every creation path.
	 */
	public ItemTeacherTable(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	private void init(Context context, AttributeSet attrs, int defStyle) {
		// attachToRoot is true, so the inflated layout becomes this view's child and the lookups
		// below search inside it.
		View view = LayoutInflater.from(context).inflate(
				R.layout.item_incoming_record, this, true);
		imageView = (ImageView) view.findViewById(R.id.iv_avatar);
		textViewUsername = (TextView) view.findViewById(R.id.tv_username);
		textViewTime = (TextView) view.findViewById(R.id.tv_time);
		textViewDate = (TextView) view.findViewById(R.id.tv_date);
		textViewStatus = (TextView) view.findViewById(R.id.tv_status);

	}

	public void setInfo(CharSequence username, CharSequence time,
			CharSequence date, @StringRes int status) {
		textViewUsername.setText(username);
		textViewTime.setText(time);
		textViewDate.setText(date);
		// status is a string resource id, and setText(int) resolves it to its text.
		textViewStatus.setText(status);

	}

	public ImageView getImageView() {
		return imageView;
	}
}
