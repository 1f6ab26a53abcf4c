/*
 * Shows a full-screen translucent confirmation dialog whose layout, button ids and button labels
 * come from overridable getters, while a subclass supplies the title, message and button actions.
 * onCreate inflates the layout and sets the title, then loads the message HTML on a worker thread
 * and posts it back to the UI thread through the stored Activity. The leave button runs its
 * subclass callback and then dismisses the dialog. The ok button runs only its callback, so the
 * dialog stays open unless the subclass closes it.
 */
package com.zennonix;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public abstract class AgreementConfirmDialog extends Dialog {
    Activity activity = null;
    public int getLayoutRes() {
        return R.layout.agreement_confirm_dialog;
    }
    public int getLeaveButtonRes() {
        return R.id.leave_button;
    }
    /**
     * Returning null keeps whatever label the layout gives the leave button; getOkButtonText works
     * the same way for the ok button.
     */
    public String getLeaveButtonText() {
        return null;
    }
    public int getOkButtonRes() {
        return R.id.ok_button;
    }
    public String getOkButtonText() {
        return null;
    }
    public abstract String getTitle();
    public abstract String getMessage();
    public abstract void setOkButtonOnClick();
    public abstract void setLeaveButtonOnClick();
    public AgreementConfirmDialog(Activity activity) {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutRes());
        TextView titleTextView = findViewById(R.id.title_textview);
        titleTextView.setText(getTitle());
        final Activity dialogActivity = activity;
        // The message is fetched off the UI thread, then shown on it
        new Thread(new Runnable() {
            @Override
            public void run() {
                // getMessage runs on this worker thread, so a subclass may do slow work in it but
                // must not touch views there.
                final String html = getMessage();
                dialogActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((TextView)findViewById(R.id.message0_textview)).setText(Html.fromHtml(html));
                    }
                });
            }
        }).start();

        Button leaveButton = findViewById(getLeaveButtonRes());
        if (getLeaveButtonText() != null)
            leaveButton.setText(getLeaveButtonText());
        leaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLeaveButtonOnClick();
                // dismiss comes after the callback, so the callback still runs while the dialog is
                // showing.
                dismiss();
            }
        });

        Button okButton = findViewById(getOkButtonRes());
        if (getOkButtonText() != null)
            okButton.setText(getOkButtonText());
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setOkButtonOnClick();
            }
        });
    }
}
