/*
 * Delivers a single string on success, or a ResponseStatus on failure.
 */
package com.taltalia.everyday.manage.jiaheng.api;

public interface StringCallback {
    void onSuccess(String s);

    void onError(ResponseStatus status);
}
