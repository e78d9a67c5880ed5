package com.taltalia.everyday.manage.jiaheng.api;

/**
 * Success delivers four strings in order: session, uid, gid, token.
 */
public interface TokenCallback {
    void onSuccess(String session, String uid, String gid, String token);

    void onError(ResponseStatus status);
}
