/*
 * Result listener for admin requests; modifyPassword calls onSuccess with null.
 */
package com.taltalia.everyday.manage.jiaheng.api;

public interface AdminCallback {
    void onSuccess(Admin admin);
    void onError(ResponseStatus status);
}
