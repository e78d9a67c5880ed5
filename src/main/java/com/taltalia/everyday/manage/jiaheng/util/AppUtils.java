/*
 * Gathers stateless static helpers: toasts and error messages, colours and screen metrics, network
 * type, bitmap sampling, list height, and date formatting and parsing in the local calendar. The
 * date helpers share the three patterns below and build a new SimpleDateFormat on every call. The
 * day, week, month and year starts all come from one startOf routine or from today's start. The
 * nested classes set how digit, decimal and id-card fields take and show input.
 */
package com.taltalia.everyday.manage.jiaheng.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.text.method.ReplacementTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.taltalia.everyday.manage.jiaheng.R;
import com.taltalia.everyday.manage.jiaheng.api.ResponseStatus;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers shared by the screens: toasts and error display, colours and sizes, and the
 * date and time formats. All times are milliseconds.
 */
public class AppUtils {
    private static final String DATE_FORMAT = "yyyy-MM-dd";
    private static final String TIME_FORMAT = "HH:mm";
    /**
     * Date and time joined by a space, so the output of formatDateTime parses back with
     * parseDateTime.
     */
    private static final String DATE_TIME_FORMAT = DATE_FORMAT + " " + TIME_FORMAT;

    /**
     * The application context is used, so the toast still shows after the calling screen
     * finishes.
     */
    public static void showToast(Context context, int resId) {
        Toast.makeText(context.getApplicationContext(), resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the status message; a code with no message shows the network failure text.
     */
    public static void showError(Activity activity, ResponseStatus status) {
        String message = status.getMessage();
        if (message == null)
            message = activity.getString(R.string.str_err_network_failure);
        // Like showToast, it uses the application context so the toast can outlive the activity.
        Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    public static int getColor(int colorRes, Context context) {
        return ContextCompat.getColor(context, colorRes);
    }

    /**
     * Text colour for a button on the main-colour background.
     */
    public static ColorStateList getMainButtonTextColor(Context context) {
        return ColorStateList.valueOf(getColor(R.color.white, context));
    }

    /**
     * Text colour for a button on the reverted (white) background.
     */
    public static ColorStateList getRevertButtonTextColor(Context context) {
        return ColorStateList.valueOf(getColor(R.color.main_color, context));
    }

    public static float dpToPx(float dp, Context context) {
        // Example: 16 dp at density 2.0 gives 32 px; the result is not rounded.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * 0 no network, 1 Wi-Fi, 2 mobile data, 3 any other connection.
     */
    public static int getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A network that is present but not connected counts as none.
        if (info == null || !info.isConnected())
            return 0;
        if (info.getType() == ConnectivityManager.TYPE_WIFI)
            return 1;
        if (info.getType() == ConnectivityManager.TYPE_MOBILE)
            return 2;
        return 3;
    }

    /**
     * The largest power of two that keeps both sides at least the requested size. A requested
     * size of 0 gives 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        if (reqWidth <= 0 || reqHeight <= 0)
            return inSampleSize;
        // Halves are compared, so the decoded image stays at least the requested size. For a
        // 4000x3000 image and a 1000x750 request, the sizes 1 and 2 pass, 1500/4 = 375 fails, and
        // the result is 4.
        int halfHeight = options.outHeight / 2;
        int halfWidth = options.outWidth / 2;
        while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth)
            inSampleSize *= 2;
        return inSampleSize;
    }

    /**
     * Makes the list as tall as all its rows, for a list inside a scrolling screen.
     */
    public static void setListViewHeight(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null)
            return;
        // Rows are measured at most as wide as the list, so wrapped text gives them their real
        // height.
        int width = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
        int height = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            // A new view is made for each row, without recycling, so every row is inflated again
            // for measuring.
            View item = adapter.getView(i, null, listView);
            item.measure(width, View.MeasureSpec.UNSPECIFIED);
            height += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers sit only between rows. Three rows of 40 px with a 2 px divider give 120 + 2 * 2
        // = 124, and an empty adapter gives 0.
        params.height = height + listView.getDividerHeight() * Math.max(adapter.getCount() - 1, 0);
        listView.setLayoutParams(params);
    }

    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }

    public static String formatDate(long millis) {
        return new SimpleDateFormat(DATE_FORMAT, Locale.getDefault()).format(new Date(millis));
    }

    public static String formatTime(long millis) {
        return new SimpleDateFormat(TIME_FORMAT, Locale.getDefault()).format(new Date(millis));
    }

    public static String formatDateTime(long millis) {
        return new SimpleDateFormat(DATE_TIME_FORMAT, Locale.getDefault()).format(new Date(millis));
    }

    /**
     * "Today" for a moment of today, otherwise the date.
     */
    public static String formatRelativeDate(Long millis, Context context) {
        // Both ends are inclusive, matching the last millisecond that getTodayEnd returns.
        if (millis >= getTodayStart() && millis <= getTodayEnd())
            return context.getString(R.string.text_time_today);
        return formatDate(millis);
    }

    /**
     * The inverse of formatTime: the time of day on 1 January 1970, local time. Null when the
     * text does not parse.
     */
    public static Long parseTime(String text) {
        return parse(text, TIME_FORMAT);
    }

    /**
     * The inverse of formatDateTime. Null when the text does not parse.
     */
    public static Long parseDateTime(String text) {
        return parse(text, DATE_TIME_FORMAT);
    }

    private static Long parse(String text, String format) {
        try {
            // DateFormat.parse reads from the start of the text and ignores anything after a
            // match, so "08:30abc" parses as 08:30.
            return new SimpleDateFormat(format, Locale.getDefault()).parse(text).getTime();
        } catch (ParseException e) {
            return null;
        }
    }

    public static long getTodayStart() {
        return startOf(Calendar.DAY_OF_MONTH);
    }

    /**
     * The last millisecond of today.
     */
    public static long getTodayEnd() {
        // Example: midnight plus 86,400,000 ms minus 1 gives 23:59:59.999 of the same day.
        return getTodayStart() + 24 * 3600 * 1000L - 1;
    }

    /**
     * Weeks start on Monday.
     */
    public static long getWeekStart() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(getTodayStart());
        // Calendar numbers Sunday 1 through Saturday 7, and adding 5 mod 7 maps Monday to 0 and
        // Sunday to 6. Example: on a Thursday (5), (5 + 5) % 7 = 3, so three days are subtracted.
        int daysFromMonday = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        // add rolls over month and year boundaries, so a Monday in the previous month is found.
        calendar.add(Calendar.DAY_OF_MONTH, -daysFromMonday);
        return calendar.getTimeInMillis();
    }

    public static long getMonthStart() {
        return startOf(Calendar.MONTH);
    }

    public static long getYearStart() {
        return startOf(Calendar.YEAR);
    }

    /**
     * Midnight at the start of the current day, month or year.
     */
    private static long startOf(int field) {
        Calendar calendar = Calendar.getInstance();
        // The time of day is zeroed for every field; only after that are the day and, for YEAR,
        // the month reset.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // For MONTH only the day goes to 1. For YEAR both the day and the month are reset, so
        // startOf(YEAR) gives midnight on 1 January.
        if (field != Calendar.DAY_OF_MONTH)
            calendar.set(Calendar.DAY_OF_MONTH, 1);
        if (field == Calendar.YEAR)
            calendar.set(Calendar.MONTH, Calendar.JANUARY);
        return calendar.getTimeInMillis();
    }

    /**
     * Digits only (phone, height, lesson count).
     */
    public static class DigitKeyListener extends DigitsKeyListener {
        public DigitKeyListener() {
            // No sign and no decimal point: only the digits 0 to 9 are accepted.
            super(false, false);
        }
    }

    /**
     * A non-negative decimal number (prices).
     */
    public static class DecimalKeyListener extends DigitsKeyListener {
        public DecimalKeyListener() {
            // No sign, with a decimal point: digits and one point, no minus.
            super(false, true);
        }

        @Override
        public int getInputType() {
            // Declares a decimal number input type, so the keyboard offers the decimal point.
            return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
        }
    }

    /**
     * Shows the check character x of an id card number as X; the text read back is unchanged.
     */
    public static class IdCardTransformationMethod extends ReplacementTransformationMethod {
        @Override
        protected char[] getOriginal() {
            // Only a lower-case x is mapped; digits and an upper-case X show unchanged.
            return new char[]{'x'};
        }

        @Override
        protected char[] getReplacement() {
            return new char[]{'X'};
        }
    }
}
