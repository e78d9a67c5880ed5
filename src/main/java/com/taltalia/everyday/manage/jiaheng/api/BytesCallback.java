/*
 * Delivers a raw byte array on success, or a ResponseStatus on failure.
 */
package com.taltalia.everyday.manage.jiaheng.api;

public interface BytesCallback {
    void onSuccess(byte[] bytes);
    void onError(ResponseStatus status);
}
