/*
 * Delivers a single GymInfo on success, or a ResponseStatus on failure.
 */
package com.taltalia.everyday.manage.jiaheng.api;

public interface ObjectCallback {
    void onSuccess(GymInfo gymInfo);
    void onError(ResponseStatus status);
}
