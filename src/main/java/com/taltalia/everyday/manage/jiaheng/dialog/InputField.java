/*
 * Wraps one EditText found under a root view and reads and writes its text as plain strings. It
 * can also wire a separate view that empties the field when tapped.
 */
package com.taltalia.everyday.manage.jiaheng.dialog;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

/**
 * The EditText with the given id under root. A tap on the cancel area, when there is one, clears
 * it.
 */
public class InputField {

    private EditText valueInput;

    /**
     * A cancelAreaId of 0 means the field has no cancel area.
     */
    public InputField(int valueViewId, int cancelAreaId, ViewGroup root) {
        valueInput = (EditText) root.findViewById(valueViewId);
        if (cancelAreaId != 0) {
            root.findViewById(cancelAreaId).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // After this clear, getText returns an empty string and isEmpty is true.
                    valueInput.setText("");
                }
            });
        }
    }

    public String getText() {
        return valueInput.getText().toString();
    }

    public boolean isEmpty() {
        return getText().isEmpty();
    }

    public void setText(String text) {
        valueInput.setText(text);
    }
}
