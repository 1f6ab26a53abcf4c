/*
 * Base for single-button translucent full-screen dialogs: onCreate inflates getLayoutRes, fills
 * the title and message from the abstract getters, and wires the OK button to run the subclass
 * action and then dismiss.
 */
package com.zennonix;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public abstract class CustomAlertDialog extends Dialog {

	Context activity = null;
	
	public CustomAlertDialog(Context activity) {
		super(activity, android.R.style.Theme_Translucent_NoTitleBar);
		this.activity = activity;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(this.getLayoutRes());

		TextView titleTextView = findViewById(R.id.title_textview);
		titleTextView.setText(getTitle());
		
		TextView messageTextView = findViewById(R.id.message_textview);
		messageTextView.setText(getMessage());
		
		// A layout swapped in through getLayoutRes must still contain title_textview,
		// message_textview and the OK id.
		View okButton = findViewById(this.getOkButtonRes());
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setOkButtonOnClick();
				dismiss();
			}
		});
		
		getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;  //设置对话框动画样式
	}
	
	public abstract String getTitle();
	
	public abstract String getMessage();
	
	public abstract void setOkButtonOnClick();
	
	public int getLayoutRes() {
		return R.layout.custom_alert_dialog;
	}
	
	/**
	 * Not read by this class's onCreate.
	 */
	public int getLeaveButtonRes() {
		return R.id.leave_button;
	}
	
	public int getOkButtonRes() {
		return R.id.ok_button;
	}
}
