/*
 * Delivers a list of TryBooking objects, or a ResponseStatus on failure.
 */
package com.taltalia.everyday.manage.jiaheng.api;

import java.util.ArrayList;

public interface ClassListCallback {
    void onSuccess(ArrayList<TryBooking> list);

    void onError(ResponseStatus status);
}
