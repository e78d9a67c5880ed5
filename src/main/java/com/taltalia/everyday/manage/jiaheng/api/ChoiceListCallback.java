/*
 * Delivers a list of Member2 objects, or a ResponseStatus on failure.
 */
package com.taltalia.everyday.manage.jiaheng.api;

import java.util.ArrayList;

public interface ChoiceListCallback {
    void onSuccess(ArrayList<Member2> list);

    void onError(ResponseStatus status);
}
