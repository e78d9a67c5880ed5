// Stand-in for the Android-PickerView library's OptionsPickerView (3.2.5), which the registry does not
// serve: a dialog built from the framework's NumberPicker, with only the members the app calls, under
// their real names.
package com.bigkoo.pickerview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.NumberPicker;

import com.bigkoo.pickerview.listener.OnDismissListener;

import java.util.List;

/**
 * A one-column option picker dialog. The index of the option picked is handed to the
 * OnOptionsSelectListener as options1 when the user confirms (options2 and options3 are 0).
 */
public class OptionsPickerView<T> {

    public interface OnOptionsSelectListener {
        void onOptionsSelect(int options1, int options2, int options3, View v);
    }

    public static class Builder {
        private final Context context;
        private final OnOptionsSelectListener optionsSelectListener;
        private String title = "";
        private boolean cancelable = true;
        // colour resource ids, 0 for the dialog's own colours
        private int submitColor;
        private int cancelColor;
        private int titleColor;
        private int titleSize = 18;

        public Builder(Context context, OnOptionsSelectListener listener) {
            this.context = context;
            this.optionsSelectListener = listener;
        }

        public Builder setTitleText(String text) {
            this.title = text;
            return this;
        }

        public Builder setOutSideCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /**
         * The library's colour setters take colour values and use them as given. This stub
         * resolves them as colour resource ids through ContextCompat.
         */
        public Builder setSubmitColor(int color) {
            this.submitColor = color;
            return this;
        }

        public Builder setCancelColor(int color) {
            this.cancelColor = color;
            return this;
        }

        public Builder setTitleColor(int color) {
            this.titleColor = color;
            return this;
        }

        public Builder setTitleSize(int size) {
            this.titleSize = size;
            return this;
        }

        public <T> OptionsPickerView<T> build() {
            return new OptionsPickerView<T>(this);
        }
    }

    private final Builder builder;
    private final AlertDialog dialog;
    private final NumberPicker numberPicker;
    private OnDismissListener onDismissListener;

    private OptionsPickerView(final Builder builder) {
        this.builder = builder;
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(builder.context, AlertDialog.THEME_HOLO_LIGHT);
        Context context = dialogBuilder.getContext();
        numberPicker = new NumberPicker(context);
        numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        dialog = dialogBuilder.setCustomTitle(TimePickerView.titleView(context, builder.title, builder.titleColor, builder.titleSize))
                .setView(numberPicker)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // The library hands the listener the view that was clicked and the other
                        // columns' indices. This stub passes null and zeros.
                        builder.optionsSelectListener.onOptionsSelect(numberPicker.getValue(), 0, 0, null);
                    }
                })
                .setNegativeButton("取消", null)
                .create();
        dialog.setCanceledOnTouchOutside(builder.cancelable);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (onDismissListener != null) {
                    onDismissListener.onDismiss(OptionsPickerView.this);
                }
            }
        });
    }

    public void setPicker(List<T> options) {
        String[] texts = new String[options.size()];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = String.valueOf(options.get(i));
        }
        numberPicker.setMinValue(0);
        numberPicker.setMaxValue(texts.length - 1);
        numberPicker.setDisplayedValues(texts);
    }

    public void setSelectOptions(int option1) {
        numberPicker.setValue(option1);
    }

    public void setOnDismissListener(OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    public void show() {
        dialog.show();
        TimePickerView.colourButtons(dialog, builder.context, builder.submitColor, builder.cancelColor);
    }
}
