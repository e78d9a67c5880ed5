/*
 * Delivers a list of Coach objects, or a ResponseStatus on failure.
 */
package com.taltalia.everyday.manage.jiaheng.api;

import java.util.ArrayList;

public interface RecordListCallback {
    void onSuccess(ArrayList<Coach> list);

    void onError(ResponseStatus status);
}
