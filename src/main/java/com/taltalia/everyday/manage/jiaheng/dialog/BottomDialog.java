/*
 * Inflates four action buttons when the dialog is created and exposes them to the caller, who
 * shows or hides them and attaches its own listeners. The views exist only after onCreate, which
 * Dialog runs on the first show(). The setters and getters therefore must be called after show().
 */
package com.taltalia.everyday.manage.jiaheng.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.Button;

import com.taltalia.everyday.manage.jiaheng.R;

/**
 * A sheet of notice actions: push, edit, open the link and delete. The caller hides the buttons
 * that don't apply, places the window at the bottom after show() and handles every click.
 */
public class BottomDialog extends Dialog {

    private Button pushButton;
    private Button editButton;
    private Button linkButton;
    private Button deleteButton;

    /**
     * themeResId is passed straight to Dialog.
     */
    public BottomDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_bottom);
        pushButton = (Button) findViewById(R.id.dialog_bottom_push);
        editButton = (Button) findViewById(R.id.dialog_bottom_edit);
        linkButton = (Button) findViewById(R.id.dialog_bottom_link);
        deleteButton = (Button) findViewById(R.id.dialog_bottom_delete);
    }

    /**
     * visibility takes View.VISIBLE, INVISIBLE or GONE. The delete button has no setter here and
     * shows as the layout defines it.
     */
    public void setPushVisibility(int visibility) {
        pushButton.setVisibility(visibility);
    }

    public void setEditVisibility(int visibility) {
        editButton.setVisibility(visibility);
    }

    public void setLinkVisibility(int visibility) {
        linkButton.setVisibility(visibility);
    }

    public Button getPushButton() {
        return pushButton;
    }

    public Button getEditButton() {
        return editButton;
    }

    public Button getLinkButton() {
        return linkButton;
    }

    public Button getDeleteButton() {
        return deleteButton;
    }
}
