/*
 * Binds a header, a content view and two buttons from its layout when Dialog first creates it,
 * which happens on show(). Before that, every setter would reach a null field.
 */
package com.taltalia.everyday.manage.jiaheng.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.taltalia.everyday.manage.jiaheng.R;

/**
 * A question as header, the item it is about as content, and confirm and cancel buttons. The
 * views are bound in onCreate, so callers fill them after show() and dismiss the dialog
 * themselves.
 */
public class ConfirmDialog2 extends Dialog {

    private TextView headerView;
    private TextView contentView;
    private Button confirmButton;
    private Button cancelButton;

    public ConfirmDialog2(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_confirm2);
        headerView = (TextView) findViewById(R.id.dialog_confirm2_header);
        contentView = (TextView) findViewById(R.id.dialog_confirm2_content);
        confirmButton = (Button) findViewById(R.id.dialog_confirm2_confirm);
        cancelButton = (Button) findViewById(R.id.dialog_confirm2_cancel);
    }

    /**
     * The header takes only a resource id, while the content takes text made at run time, such as
     * the name of the item.
     */
    public void setHeaderText(int resId) {
        headerView.setText(resId);
    }

    public void setContentText(String text) {
        contentView.setText(text);
    }

    /**
     * Neither button gets a listener here, so neither dismisses the dialog until the caller adds
     * one.
     */
    public Button getConfirmButton() {
        return confirmButton;
    }

    public Button getCancelButton() {
        return cancelButton;
    }
}
