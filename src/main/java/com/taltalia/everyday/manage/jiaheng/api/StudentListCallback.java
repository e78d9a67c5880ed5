/*
 * Receives the Member list from getCoachStudentList, or a failure status.
 */
package com.taltalia.everyday.manage.jiaheng.api;

import java.util.ArrayList;

public interface StudentListCallback {
    void onSuccess(ArrayList<Member> list);

    void onError(ResponseStatus status);
}
