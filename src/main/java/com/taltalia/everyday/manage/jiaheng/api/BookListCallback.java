/*
 * Delivers the UserInfo list from getCoachBookList, or a failure status.
 */
package com.taltalia.everyday.manage.jiaheng.api;

import java.util.ArrayList;

public interface BookListCallback {
    void onSuccess(ArrayList<UserInfo> list);

    void onError(ResponseStatus status);
}
