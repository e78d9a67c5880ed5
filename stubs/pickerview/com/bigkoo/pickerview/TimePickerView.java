// Stand-in for the Android-PickerView library's TimePickerView (3.2.5), which the registry does not
// serve: a dialog built from the framework's DatePicker and TimePicker, with only the members the app
// calls, under their real names.
package com.bigkoo.pickerview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.bigkoo.pickerview.listener.OnDismissListener;

import java.util.Calendar;
import java.util.Date;

/**
 * A date and/or time picker dialog. The date picked is handed to the OnTimeSelectListener when the
 * user confirms; for {@link Type#YEAR_MONTH_DAY} it is that day at 00:00:00.000.
 */
public class TimePickerView {

    public enum Type {
        YEAR_MONTH_DAY, HOURS_MINS, YEAR_MONTH_DAY_HOUR_MIN
    }

    public interface OnTimeSelectListener {
        void onTimeSelect(Date date, View v);
    }

    public static class Builder {
        private final Context context;
        private final OnTimeSelectListener timeSelectListener;
        private Type type = Type.YEAR_MONTH_DAY_HOUR_MIN;
        private String title = "";
        private boolean cancelable = true;
        // colour resource ids, 0 for the dialog's own colours
        private int submitColor;
        private int cancelColor;
        private int titleColor;
        private int titleSize = 18;
        private Calendar startDate;
        private Calendar endDate;

        public Builder(Context context, OnTimeSelectListener listener) {
            this.context = context;
            this.timeSelectListener = listener;
        }

        public Builder setType(Type type) {
            this.type = type;
            return this;
        }

        public Builder setTitleText(String text) {
            this.title = text;
            return this;
        }

        /** The framework's pickers wrap around by themselves. */
        public Builder isCyclic(boolean cyclic) {
            return this;
        }

        public Builder setOutSideCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /**
         * The library takes a colour value here and uses it as given. This stub treats it as a
         * colour resource id, resolved in colourButtons.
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

        /** The framework's pickers keep their own text size. */
        public Builder setContentSize(int size) {
            return this;
        }

        public Builder setRangDate(Calendar startDate, Calendar endDate) {
            this.startDate = startDate;
            this.endDate = endDate;
            return this;
        }

        public TimePickerView build() {
            return new TimePickerView(this);
        }
    }

    private final Builder builder;
    private final Calendar date = Calendar.getInstance();
    private final AlertDialog dialog;
    private DatePicker datePicker;
    private TimePicker timePicker;
    private OnDismissListener onDismissListener;

    private TimePickerView(final Builder builder) {
        this.builder = builder;
        // The Holo theme gives the pickers their spinner (wheel) form.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(builder.context, AlertDialog.THEME_HOLO_LIGHT);
        Context context = dialogBuilder.getContext();
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        if (builder.type != Type.HOURS_MINS) {
            datePicker = new DatePicker(context);
            datePicker.setCalendarViewShown(false);
            if (builder.startDate != null) {
                datePicker.setMinDate(builder.startDate.getTimeInMillis());
                datePicker.setMaxDate(builder.endDate.getTimeInMillis());
            }
            content.addView(datePicker);
        }
        if (builder.type != Type.YEAR_MONTH_DAY) {
            timePicker = new TimePicker(context);
            timePicker.setIs24HourView(true);
            content.addView(timePicker);
        }
        showDate();

        dialog = dialogBuilder.setCustomTitle(titleView(context, builder.title, builder.titleColor, builder.titleSize))
                .setView(content)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // The library passes the view that was clicked. This stub always passes
                        // null, so a listener that reads v gets null.
                        builder.timeSelectListener.onTimeSelect(selectedDate(), null);
                    }
                })
                .setNegativeButton("取消", null)
                .create();
        dialog.setCanceledOnTouchOutside(builder.cancelable);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (onDismissListener != null) {
                    onDismissListener.onDismiss(TimePickerView.this);
                }
            }
        });
    }

    static TextView titleView(Context context, String title, int color, int size) {
        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextSize(size);
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        titleView.setPadding(padding, padding, padding, padding);
        if (color != 0) {
            titleView.setTextColor(ContextCompat.getColor(context, color));
        }
        return titleView;
    }

    static void colourButtons(AlertDialog dialog, Context context, int submitColor, int cancelColor) {
        if (submitColor != 0) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, submitColor));
        }
        if (cancelColor != 0) {
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, cancelColor));
        }
    }

    // The current-hour/minute calls, unlike setHour and getHour, exist below API 23 too.
    private void showDate() {
        if (datePicker != null) {
            datePicker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        }
        if (timePicker != null) {
            timePicker.setCurrentHour(date.get(Calendar.HOUR_OF_DAY));
            timePicker.setCurrentMinute(date.get(Calendar.MINUTE));
        }
    }

    private Date selectedDate() {
        Calendar selected = (Calendar) date.clone();
        if (datePicker != null) {
            selected.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), 0, 0);
        }
        if (timePicker != null) {
            selected.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
            selected.set(Calendar.MINUTE, timePicker.getCurrentMinute());
        }
        selected.set(Calendar.SECOND, 0);
        selected.set(Calendar.MILLISECOND, 0);
        return selected.getTime();
    }

    public void setDate(Calendar date) {
        this.date.setTimeInMillis(date.getTimeInMillis());
        showDate();
    }

    public void setOnDismissListener(OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    public void show() {
        dialog.show();
        colourButtons(dialog, builder.context, builder.submitColor, builder.cancelColor);
    }
}
