/*
 * Shows a full-screen translucent dialog with a title, an HTML message and two buttons. Subclasses
 * supply the texts and click actions through abstract hooks, and can override the layout, button
 * ids and labels. onCreate sets the title at once, but builds the message on a background thread
 * and posts it back through the owning activity's UI thread. The leave button runs its hook and
 * then dismisses; the ok button only runs its hook, so closing the dialog is up to the subclass.
 */
package com.zennonix;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public abstract class NoticeDialog extends Dialog {

    /**
     * Kept so the message thread can post back with runOnUiThread; set only by the constructor.
     */
    Activity activity = null;

    public abstract String getTitle();

    /**
     * Called on a worker thread, not the UI thread, and its result is parsed as HTML before
     * display.
     */
    public abstract String getMessage();

    public abstract void setLeaveButtonOnClick();

    public abstract void setOkButtonOnClick();

    public int getLayoutRes() {
        return R.layout.notice_dialog;
    }

    public int getOkButtonRes() {
        return R.id.ok_button;
    }

    /**
     * Returning null keeps the label given in the layout; getLeaveButtonText works the same way.
     */
    public String getOkButtonText() {
        return null;
    }

    public int getLeaveButtonRes() {
        return R.id.leave_button;
    }

    public String getLeaveButtonText() {
        return null;
    }

    public NoticeDialog(Activity act) {
        super(act, android.R.style.Theme_Translucent_NoTitleBar);
        activity = act;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutRes());

        TextView titleTextView = findViewById(R.id.title_textview);
        titleTextView.setText(getTitle());

        final Activity uiActivity = activity;
        // The message is built off the UI thread, then shown on it
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String msg = getMessage();
                uiActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TextView message0 = findViewById(R.id.message0_textview);
                        // The layout from getLayoutRes must contain message0_textview, or this
                        // lookup returns null when the message arrives.
                        message0.setText(Html.fromHtml(msg));
                    }
                });
            }
        }).start();

        Button btn = findViewById(getLeaveButtonRes());
        if (getLeaveButtonText() != null)
            btn.setText(getLeaveButtonText());
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setLeaveButtonOnClick();
                dismiss();
            }

        });

        btn = findViewById(getOkButtonRes());
        if (getOkButtonText() != null)
            btn.setText(getOkButtonText());
        // Unlike the leave button, nothing dismisses the dialog here after the hook runs.
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setOkButtonOnClick();
            }

        });

    }

}
