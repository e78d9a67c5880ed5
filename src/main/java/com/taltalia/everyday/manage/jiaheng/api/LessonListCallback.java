/*
 * Receives the Booking list from getCoachLessonList, or a failure status.
 */
package com.taltalia.everyday.manage.jiaheng.api;

import java.util.ArrayList;

public interface LessonListCallback {
    void onSuccess(ArrayList<Booking> list);

    void onError(ResponseStatus status);
}
