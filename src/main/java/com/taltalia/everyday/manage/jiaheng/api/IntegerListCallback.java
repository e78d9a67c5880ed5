/*
 * Delivers a list of Integer values, or a ResponseStatus on failure.
 */
package com.taltalia.everyday.manage.jiaheng.api;

import java.util.ArrayList;

public interface IntegerListCallback {
    void onSuccess(ArrayList<Integer> list);

    void onError(ResponseStatus status);
}
