package com.taltalia.everyday.manage.jiaheng.api;

/**
 * Success delivers four strings in order: key, token, uploadBase, imageBase.
 */
public interface TokenCallback {
    void onSuccess(String key, String token, String uploadBase, String imageBase);

    void onError(ResponseStatus status);
}
