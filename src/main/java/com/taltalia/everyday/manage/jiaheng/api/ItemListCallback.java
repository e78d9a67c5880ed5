/*
 * Delivers a list of GymRoom objects, or a ResponseStatus on failure.
 */
package com.taltalia.everyday.manage.jiaheng.api;

import java.util.ArrayList;

public interface ItemListCallback {
    void onSuccess(ArrayList<GymRoom> list);

    void onError(ResponseStatus status);
}
