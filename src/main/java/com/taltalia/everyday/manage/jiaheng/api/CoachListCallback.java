/*
 * Receives the ClassSchedule list parsed by getCoachList, or a failure status.
 */
package com.taltalia.everyday.manage.jiaheng.api;

import java.util.ArrayList;

public interface CoachListCallback {
    void onSuccess(ArrayList<ClassSchedule> list);

    void onError(ResponseStatus status);
}
