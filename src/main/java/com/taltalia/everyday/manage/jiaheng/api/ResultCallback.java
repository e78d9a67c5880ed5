/*
 * Delivers an AppVersion on success, or a ResponseStatus on failure.
 */
package com.taltalia.everyday.manage.jiaheng.api;

public interface ResultCallback {
    void onSuccess(AppVersion version);
    void onError(ResponseStatus status);
}
