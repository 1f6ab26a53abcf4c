/*
 * Base for two-button confirm dialogs built the same way as the alert dialog: onCreate fills the
 * title and message, then wires a leave button and an OK button, each running its abstract action
 * before dismissing. Button labels come from the layout unless getLeaveButtonText or
 * getOkButtonText returns non-null text.
 */
package com.zennonix;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public abstract class CustomConfirmDialog extends Dialog {

	Context activity = null;
	
	public CustomConfirmDialog(Context activity) {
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
		
		Button leaveButton = findViewById(this.getLeaveButtonRes());
		// A null label keeps the text set in the layout; an empty string would still replace it.
		if (getLeaveButtonText() != null ) {
			leaveButton.setText(this.getLeaveButtonText());
		}
		leaveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setLeaveButtonOnClick();
				dismiss();
			}
		});
		
		// The OK id must resolve to a Button, since it is cast to one and may have setText called
		// on it.
		Button okButton = findViewById(this.getOkButtonRes());
		if (getOkButtonText() != null) {
			okButton.setText(getOkButtonText());
		}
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
	
	public abstract void setLeaveButtonOnClick();
	
	public abstract void setOkButtonOnClick();
	
	public String getLeaveButtonText() {
		return null;
	}
	
	public String getOkButtonText() {
		return null;
	}
	
	public int getLayoutRes() {
		return R.layout.custom_confirm_dialog;
	}
	
	public int getLeaveButtonRes() {
		return R.id.leave_button;
	}
	
	public int getOkButtonRes() {
		return R.id.ok_button;
	}
}
