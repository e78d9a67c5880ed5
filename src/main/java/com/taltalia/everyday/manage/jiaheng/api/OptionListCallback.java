/*
 * Delivers a list of Lesson objects, or a ResponseStatus on failure.
 */
package com.taltalia.everyday.manage.jiaheng.api;

import java.util.ArrayList;

public interface OptionListCallback {
    void onSuccess(ArrayList<Lesson> list);

    void onError(ResponseStatus status);
}
