/*
 * An abstract translucent dialog that shows a title and a message, asks the user to type a code
 * into a text field, and offers leave and OK buttons. Focusing the field posts a request to show
 * the soft keyboard, and onCreate ends by requesting that focus, so the keyboard comes up with the
 * dialog. Leave always runs its callback and dismisses. OK does so only when the field holds at
 * least one character. The layout, button ids and optional labels come from getters that
 * subclasses can override.
 */
package com.zennonix;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public abstract class VerificationCodeConfirmDialog extends Dialog {
	
	Context activity = null;
	
	public abstract String getTitle();
	public abstract String getMessage();
	public abstract void setLeaveButtonOnClick();
	public abstract void setOkButtonOnClick();
	
	
	public VerificationCodeConfirmDialog(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		this.activity = context;
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutRes());
		
		TextView title_textview = this.findViewById(R.id.title_textview);
		title_textview.setText(getTitle());
		
		TextView message_textview = this.findViewById(R.id.message0_textview);
		message_textview.setText(getMessage());
		
		final EditText message1_textview = this.findViewById(R.id.message1_textview);
		// hasFocus is not checked, so the keyboard request is also posted when the field loses
		// focus.
		message1_textview.setOnFocusChangeListener(new View.OnFocusChangeListener() {			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Posting defers the request to the view's message queue, so it runs after the
				// current focus change has finished.
				message1_textview.post(new Runnable() {					
					@Override
					public void run() {
						InputMethodManager inputMgr = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMgr.showSoftInput(message1_textview, InputMethodManager.SHOW_IMPLICIT);
					}
				});				
			}
		});
		
		Button leave_button = this.findViewById(getLeaveButtonRes());
		// A null label keeps the layout's button text.
		if (getLeaveButtonText() != null) {
			leave_button.setText(getLeaveButtonText());
		}
		
		leave_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setLeaveButtonOnClick(); VerificationCodeConfirmDialog.this.dismiss();
			}
		});
		Button ok_button = this.findViewById(getOkButtonRes());
		if (getOkButtonText() != null) {
			ok_button.setText(getOkButtonText());
		}
		ok_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TextView message_textview = VerificationCodeConfirmDialog.this.findViewById(R.id.message1_textview);
				// With no field or an empty field, OK returns early: the dialog stays open and
				// setOkButtonOnClick is not called.
				if (message_textview == null) {return;}
				if ("".equals(message_textview.getText())) {return;}
				if (message_textview.getText().length()<=0) {return;}
				setOkButtonOnClick(); VerificationCodeConfirmDialog.this.dismiss();
			}
		});
		// Focus is requested last, after the focus listener is attached, so this request itself
		// triggers the keyboard.
		message1_textview.requestFocus();
	}
	
	public int getLayoutRes() {
		return R.layout.verification_code_confirm_dialog;
	}
	
	public int getLeaveButtonRes() {
		return R.id.leave_button;
	}
	public String getLeaveButtonText() {
		return null;
	}
	public int getOkButtonRes() {
		return R.id.ok_button;
	}
	public String getOkButtonText() {
		return null;
	}
}
