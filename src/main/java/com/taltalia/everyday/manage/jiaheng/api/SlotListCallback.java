/*
 * Delivers a list of CardType objects, or a ResponseStatus on failure.
 */
package com.taltalia.everyday.manage.jiaheng.api;

import java.util.ArrayList;

public interface SlotListCallback {
    void onSuccess(ArrayList<CardType> list);

    void onError(ResponseStatus status);
}
