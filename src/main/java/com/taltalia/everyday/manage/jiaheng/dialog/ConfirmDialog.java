/*
 * Wraps a message view and two buttons from its layout. The fields stay null until onCreate, which
 * Dialog runs on the first show(), so every setter and getter depends on that order.
 */
package com.taltalia.everyday.manage.jiaheng.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.taltalia.everyday.manage.jiaheng.R;

/**
 * A message with confirm and cancel buttons. The views are bound in onCreate, so callers set the
 * message and the button listeners after show(); they dismiss the dialog themselves.
 */
public class ConfirmDialog extends Dialog {

    private TextView messageView;
    private Button confirmButton;
    private Button cancelButton;

    public ConfirmDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_confirm);
        messageView = (TextView) findViewById(R.id.dialog_confirm_message);
        confirmButton = (Button) findViewById(R.id.dialog_confirm_confirm);
        cancelButton = (Button) findViewById(R.id.dialog_confirm_cancel);
    }

    /**
     * Two overloads: one takes a string resource id, the other takes text built at run time.
     */
    public void setMessage(int resId) {
        messageView.setText(resId);
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    public TextView getMessageView() {
        return messageView;
    }

    /**
     * No listener is set here, so a press does nothing and does not dismiss the dialog until the
     * caller adds one.
     */
    public Button getConfirmButton() {
        return confirmButton;
    }

    public Button getCancelButton() {
        return cancelButton;
    }
}
