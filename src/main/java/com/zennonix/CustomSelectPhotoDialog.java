/*
 * Base for a dialog offering camera or gallery: onCreate fills the title and message from the
 * abstract getters and wires the camera and gallery buttons, each running its subclass action and
 * then dismissing. The button ids are fixed, so a layout swapped in through getLayoutRes must keep
 * them.
 */
package com.zennonix;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public abstract class CustomSelectPhotoDialog extends Dialog {

	Context activity = null;
	
	public CustomSelectPhotoDialog(Context activity) {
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
		
		View cameraButton = findViewById(R.id.camera_button);
		cameraButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setCameraButtonOnClick();
				dismiss();
			}
		});
		
		View galleryButton = findViewById(R.id.gallery_button);
		galleryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Like the camera button, the action runs before the dialog dismisses.
				setGalleryButtonOnClick();
				
				dismiss();
			}
		});
		
		getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;  //设置对话框动画样式
	}
	
	public abstract String getTitle();
	
	public abstract String getMessage();
	
	public abstract void setCameraButtonOnClick();
	
	public abstract void setGalleryButtonOnClick();
	
	/**
	 * These label getters are not read by this class's onCreate.
	 */
	public String getLeaveButtonText() {
		return null;
	}
	
	public String getOkButtonText() {
		return null;
	}
	
	public int getLayoutRes() {
		return R.layout.custom_select_photo_dialog;
	}
}
